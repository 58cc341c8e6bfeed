// Stand-in for the Brightcove player's BrightcoveVideoView (com.brightcove.player.view): a
// FrameLayout that keeps its videos, the current one, a play state and a playhead that advances
// with SystemClock.uptimeMillis() while playing. Nothing is decoded; a TextView shows the source,
// state and position. Events (see EventType), all on the main thread:
//   setVideo (posted after add() makes a video current; "video"), sourceNotFound (posted, for a
//   video without url; "video"), didPlay / didPause (start / pause; "playheadPosition"),
//   didSeekTo ("seekPosition"), progress (every PROGRESS_INTERVAL_MS while playing;
//   "playheadPosition", "duration"), completed (the playhead reached the duration; playing stops).
// The duration is the video's Video.Fields.DURATION property, else DEFAULT_DURATION_MS.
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
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BrightcoveVideoView extends FrameLayout {

    public static final int DEFAULT_DURATION_MS = 10 * 60 * 1000;
    public static final long PROGRESS_INTERVAL_MS = 500;

    private final EventEmitter eventEmitter = new EventEmitter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Video> videos = new ArrayList<>();
    private TextView label;
    private MediaController mediaController;
    private Video currentVideo;
    private int duration = -1;
    private int position;
    private long positionTakenAt;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            Video video = currentVideo;
            int playhead = getCurrentPosition();
            boolean atEnd = playhead >= duration;
            show();
            emit(EventType.PROGRESS, "playheadPosition", playhead, "duration", duration);
            if (atEnd && currentVideo == video) {
                // A listener may already have paused at the end; playing stops either way.
                stopTicking();
                playing = false;
                position = duration;
                show();
                emit(EventType.COMPLETED, "playheadPosition", position);
            } else if (playing) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BrightcoveVideoView(Context context) {
        super(context);
        init(context);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    /** Adds a video; the first one added to an empty view becomes current. */
    public void add(final Video video) {
        if (video.getUrl() == null || video.getUrl().isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    emit(EventType.SOURCE_NOT_FOUND, "video", video);
                }
            });
            return;
        }
        videos.add(video);
        if (currentVideo == null) {
            setCurrentVideo(video);
        }
    }

    public List<Video> getList() {
        return new ArrayList<>(videos);
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    /** Stops and forgets every video. */
    public void clear() {
        stopTicking();
        playing = false;
        videos.clear();
        currentVideo = null;
        duration = -1;
        position = 0;
        show();
    }

    public void start() {
        if (currentVideo == null || playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        positionTakenAt = SystemClock.uptimeMillis();
        playing = true;
        show();
        emit(EventType.DID_PLAY, "playheadPosition", position);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PROGRESS_INTERVAL_MS);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        stopTicking();
        show();
        emit(EventType.DID_PAUSE, "playheadPosition", position);
    }

    /** Stops without an event, keeping the video and position. */
    public void stopPlayback() {
        position = getCurrentPosition();
        playing = false;
        stopTicking();
        show();
    }

    public void seekTo(int msec) {
        if (currentVideo == null) {
            return;
        }
        position = Math.max(0, Math.min(msec, duration));
        positionTakenAt = SystemClock.uptimeMillis();
        show();
        emit(EventType.DID_SEEK_TO, "seekPosition", position);
    }

    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - positionTakenAt;
        return (int) Math.min(now, duration);
    }

    /** The current video's duration in ms, or -1 without one. */
    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, PROGRESS_INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTicking();
        super.onDetachedFromWindow();
    }

    private void setCurrentVideo(final Video video) {
        currentVideo = video;
        Object d = video.getProperties().get(Video.Fields.DURATION);
        duration = d instanceof Number && ((Number) d).intValue() > 0
                ? ((Number) d).intValue() : DEFAULT_DURATION_MS;
        position = 0;
        show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentVideo == video) {
                    emit(EventType.SET_VIDEO, "video", video);
                }
            }
        });
    }

    private void stopTicking() {
        handler.removeCallbacks(tick);
    }

    private void emit(String type, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        eventEmitter.emit(type, properties);
    }

    private void show() {
        if (currentVideo == null) {
            label.setText("");
            return;
        }
        label.setText(String.format(Locale.US, "%s\n%s %s / %s", currentVideo.getUrl(),
                playing ? "playing" : "paused", time(getCurrentPosition()), time(duration)));
    }

    private static String time(int ms) {
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
