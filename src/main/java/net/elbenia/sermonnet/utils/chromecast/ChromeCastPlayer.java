package net.elbenia.sermonnet.utils.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.StandInCastDevice;

import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

/**
 * Plays media on a cast device. The connection is made on the main looper after construction,
 * so the callbacks can be set first; once connected, loadMediaWhenConnected() asks the owner to
 * load. The device's state and playhead come back through ChromeCastPlayerCallbacks.
 */
public class ChromeCastPlayer implements StandInCastDevice.Listener {

    private static final long POSITION_INTERVAL_MS = 1000;

    private final StandInCastDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ChromeCastPlayerCallbacks callbacks;
    private boolean tornDown;
    private int lastState;

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (device.getState() == StandInCastDevice.STATE_PLAYING) {
                callbacks.onSeekBarChangeChromeCast(device.getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public ChromeCastPlayer(CastDevice castDevice, Context context) {
        device = StandInCastDevice.of(castDevice);
        handler.post(new Runnable() {
            @Override
            public void run() {
                device.connect(ChromeCastPlayer.this);
                callbacks.loadMediaWhenConnected();
            }
        });
    }

    public void setChromeCastPlayerCallbacks(ChromeCastPlayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Loads the media on the device and plays it from position (ms). The name is its title there.
     */
    public void setupMediaMetaDataAndLoad(String name, String url, String artwork,
                                          MediaPlayerFragment.MediaType mediaType, int position) {
        device.load(url, name, position);
    }

    /** True when the device took the command. */
    public boolean playRemotePlayer() {
        return device.play();
    }

    /** True when the device took the command. */
    public boolean pauseRemotePlayer() {
        return device.pause();
    }

    public void seek(int position) {
        device.seek(position);
    }

    /**
     * Leaves the device (which stops its media; a connection not yet made is not made) and
     * reports the disconnection once.
     */
    public void teardown() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        handler.removeCallbacksAndMessages(null);
        device.disconnect(this);
        callbacks.disconnectChromeCast();
    }

    @Override
    public void onStatusUpdated(StandInCastDevice device) {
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
                default: // idle: the device holds no media
                    callbacks.idleChromeCast();
                    return;
            }
        }
        callbacks.onSeekBarChangeChromeCast(device.getPosition());
    }
}
