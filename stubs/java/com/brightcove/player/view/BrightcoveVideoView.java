// Stand-in for the Brightcove player's BrightcoveVideoView (com.brightcove.player.view): a
// FrameLayout with a current video, a play state and a playhead that advances with
// SystemClock.uptimeMillis() while playing; every video lasts DURATION_MS. Nothing is decoded; a
// TextView shows the source, state and position ("playing 0:05 / 10:00"). Events, all on the main
// thread: setVideo (posted after add() makes a video current), sourceNotFound (posted, for a video
// without url), didPlay / didPause (start / pause), progress (every PROGRESS_INTERVAL_MS while
// playing), completed (the playhead reached the duration; playing stops).
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.Locale;

public class BrightcoveVideoView extends FrameLayout {

    private static final int DURATION_MS = 10 * 60 * 1000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final EventEmitter eventEmitter = new EventEmitter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private Video currentVideo;
    private int position;
    private long positionTakenAt;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            boolean atEnd = getCurrentPosition() >= DURATION_MS;
            show();
            eventEmitter.emit("progress");
            handler.removeCallbacks(this);
            if (atEnd) {
                // A listener may already have paused at the end; playing stops either way.
                playing = false;
                position = DURATION_MS;
                show();
                eventEmitter.emit("completed");
            } else if (playing) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /** The app passes null to drop the stock controller; the stand-in has none. */
    public void setMediaController(MediaController controller) {
    }

    /** Makes the video current when none is. */
    public void add(final Video video) {
        if (video.getUrl() == null || video.getUrl().isEmpty()) {
            handler.post(() -> eventEmitter.emit("sourceNotFound"));
            return;
        }
        if (currentVideo != null) {
            return;
        }
        currentVideo = video;
        position = 0;
        show();
        handler.post(() -> {
            if (currentVideo == video) {
                eventEmitter.emit("setVideo");
            }
        });
    }

    /** Stops and forgets the video. */
    public void clear() {
        handler.removeCallbacks(tick);
        playing = false;
        currentVideo = null;
        position = 0;
        show();
    }

    public void start() {
        if (currentVideo == null || playing) {
            return;
        }
        if (position >= DURATION_MS) {
            position = 0;
        }
        positionTakenAt = SystemClock.uptimeMillis();
        playing = true;
        show();
        eventEmitter.emit("didPlay");
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PROGRESS_INTERVAL_MS);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
        show();
        eventEmitter.emit("didPause");
    }

    public void seekTo(int msec) {
        if (currentVideo == null) {
            return;
        }
        position = Math.max(0, Math.min(msec, DURATION_MS));
        positionTakenAt = SystemClock.uptimeMillis();
        show();
    }

    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return (int) Math.min(position + SystemClock.uptimeMillis() - positionTakenAt, DURATION_MS);
    }

    public int getDuration() {
        return DURATION_MS;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void show() {
        if (currentVideo == null) {
            label.setText("");
            return;
        }
        label.setText(String.format(Locale.US, "%s\n%s %s / %s", currentVideo.getUrl(),
                playing ? "playing" : "paused", time(getCurrentPosition()), time(DURATION_MS)));
    }

    private static String time(int ms) {
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
