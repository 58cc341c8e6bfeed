// Stand-in only, no counterpart in the Cast SDK: the in-process cast receiver behind a CastDevice.
// It keeps the loaded media (url, title, artwork, content type), the play state and the position,
// which advances with SystemClock.uptimeMillis() while playing. Status changes reach the connected
// listeners through the main looper, as a remote device's status would. stop() and powerOff()
// act as the receiver's own side (a remote control, another sender, the device going away).
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInCastDevice {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFERING = 4;

    /** Time from a load to playing. */
    public static final long BUFFERING_MS = 500;

    public interface Listener {
        void onStatusUpdated(StandInCastDevice device);

        void onDisconnected(StandInCastDevice device);
    }

    private static final String TAG = "StandInCastDevice";
    private static final Map<String, StandInCastDevice> devices = new HashMap<>();
    private static StandInCastDevice lastConnected;

    private final CastDevice castDevice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private String url;
    private String title;
    private String artwork;
    private String contentType;
    private int state = STATE_IDLE;
    private long position;
    private long positionTakenAt;
    private int loadCount;

    private StandInCastDevice(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public static synchronized StandInCastDevice of(CastDevice castDevice) {
        StandInCastDevice device = devices.get(castDevice.getDeviceId());
        if (device == null) {
            device = new StandInCastDevice(castDevice);
            devices.put(castDevice.getDeviceId(), device);
        }
        return device;
    }

    /** The device a sender connected to last, or null. */
    public static synchronized StandInCastDevice getLastConnected() {
        return lastConnected;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public boolean connect(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        synchronized (StandInCastDevice.class) {
            lastConnected = this;
        }
        Log.i(TAG, castDevice + " connected");
        return true;
    }

    /** The last sender leaving stops the media. */
    public void disconnect(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public boolean isConnected() {
        return !listeners.isEmpty();
    }

    /** Loads media and plays it from positionMs after BUFFERING_MS; a null url leaves it idle. */
    public void load(String url, String title, String artwork, String contentType, long positionMs) {
        this.url = url;
        this.title = title;
        this.artwork = artwork;
        this.contentType = contentType;
        this.position = Math.max(0, positionMs);
        final int load = ++loadCount;
        Log.i(TAG, castDevice + " load " + url + " at " + positionMs + " ms");
        if (url == null) {
            setState(STATE_IDLE);
            return;
        }
        setState(STATE_BUFFERING);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (load == loadCount && state == STATE_BUFFERING) {
                    setState(STATE_PLAYING);
                }
            }
        }, BUFFERING_MS);
    }

    public boolean play() {
        if (url == null || !isConnected()) {
            return false;
        }
        if (state != STATE_PLAYING) {
            setState(STATE_PLAYING);
        }
        return true;
    }

    public boolean pause() {
        if (url == null || !isConnected()) {
            return false;
        }
        if (state != STATE_PAUSED) {
            setState(STATE_PAUSED);
        }
        return true;
    }

    public boolean seek(long positionMs) {
        if (url == null || !isConnected()) {
            return false;
        }
        position = Math.max(0, positionMs);
        positionTakenAt = SystemClock.uptimeMillis();
        notifyStatus();
        return true;
    }

    /** The receiver stops playing on its own side. */
    public void stop() {
        setState(STATE_IDLE);
    }

    /** The device goes away: every sender is told it is disconnected. */
    public void powerOff() {
        final List<Listener> gone = new ArrayList<>(listeners);
        listeners.clear();
        setState(STATE_IDLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : gone) {
                    listener.onDisconnected(StandInCastDevice.this);
                }
            }
        });
    }

    public long getPosition() {
        if (state == STATE_PLAYING) {
            return position + SystemClock.uptimeMillis() - positionTakenAt;
        }
        return position;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getContentType() {
        return contentType;
    }

    private void setState(int newState) {
        position = getPosition();
        positionTakenAt = SystemClock.uptimeMillis();
        state = newState;
        Log.i(TAG, castDevice + " state " + newState + " at " + position + " ms");
        notifyStatus();
    }

    private void notifyStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onStatusUpdated(StandInCastDevice.this);
                }
            }
        });
    }
}
