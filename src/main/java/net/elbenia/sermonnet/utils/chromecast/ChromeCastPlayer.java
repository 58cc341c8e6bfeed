package net.elbenia.sermonnet.utils.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.StandInCastDevice;

import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

/**
 * Plays media on a cast device. The connection is made on the main looper after construction,
 * so the callbacks can be set first; once connected, loadMediaWhenConnected() asks the owner to
 * load. The device's state and playhead come back through ChromeCastPlayerCallbacks.
 */
public class ChromeCastPlayer implements StandInCastDevice.Listener {

    private static final String TAG = "ChromeCastPlayer";
    private static final long POSITION_INTERVAL_MS = 1000;

    private final StandInCastDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChromeCastPlayerCallbacks callbacks;
    private boolean connected;
    private boolean tornDown;
    private boolean loaded;
    private boolean disconnectReported;
    private int lastState;

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (connected && device.getState() == StandInCastDevice.STATE_PLAYING) {
                if (callbacks != null) {
                    callbacks.onSeekBarChangeChromeCast(device.getPosition());
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public ChromeCastPlayer(CastDevice castDevice, Context context) {
        device = StandInCastDevice.of(castDevice);
        handler.post(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    public void setChromeCastPlayerCallbacks(ChromeCastPlayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void connect() {
        if (tornDown) {
            return;
        }
        if (!device.connect(this)) {
            Log.w(TAG, "Could not connect to " + device.getCastDevice());
            disconnected();
            return;
        }
        connected = true;
        Log.i(TAG, "Connected to " + device.getCastDevice());
        if (callbacks != null) {
            callbacks.loadMediaWhenConnected();
        }
    }

    /**
     * Loads the media on the device and plays it from position (ms). Live media is a live stream.
     */
    public void setupMediaMetaDataAndLoad(String name, String url, String artwork,
                                          MediaPlayerFragment.MediaType mediaType, int position) {
        if (!connected) {
            return;
        }
        String contentType;
        if (mediaType == MediaPlayerFragment.MediaType.AUDIO) {
            contentType = "audio/*";
        } else if (url != null && url.contains(".m3u8")) {
            contentType = "application/x-mpegurl";
        } else {
            contentType = "video/mp4";
        }
        loaded = true;
        device.load(url, name, artwork, contentType, Math.max(0, position));
    }

    /** True when the device took the command. */
    public boolean playRemotePlayer() {
        return connected && device.play();
    }

    /** True when the device took the command. */
    public boolean pauseRemotePlayer() {
        return connected && device.pause();
    }

    public void seek(int position) {
        if (connected) {
            device.seek(position);
        }
    }

    /** Leaves the device (which stops its media) and reports the disconnection once. */
    public void teardown() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        if (connected) {
            device.disconnect(this);
        }
        disconnected();
    }

    @Override
    public void onStatusUpdated(StandInCastDevice device) {
        if (!connected || callbacks == null) {
            return;
        }
        int state = device.getState();
        if (state != lastState) {
            lastState = state;
            switch (state) {
                case StandInCastDevice.STATE_PLAYING:
                    callbacks.playChromeCast();
                    handler.removeCallbacks(positionUpdate);
                    handler.postDelayed(positionUpdate, POSITION_INTERVAL_MS);
                    break;
                case StandInCastDevice.STATE_PAUSED:
                    callbacks.pauseChromeCast();
                    break;
                case StandInCastDevice.STATE_BUFFERING:
                    callbacks.bufferingChromeCast();
                    break;
                case StandInCastDevice.STATE_IDLE:
                    if (loaded) {
                        callbacks.idleChromeCast();
                    }
                    return;
                default:
                    break;
            }
        }
        if (connected && callbacks != null) {
            callbacks.onSeekBarChangeChromeCast(device.getPosition());
        }
    }

    @Override
    public void onDisconnected(StandInCastDevice device) {
        disconnected();
    }

    private void disconnected() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
        if (!disconnectReported) {
            disconnectReported = true;
            if (callbacks != null) {
                callbacks.disconnectChromeCast();
            }
        }
    }
}
