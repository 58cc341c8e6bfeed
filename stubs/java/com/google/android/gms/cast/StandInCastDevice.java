// Stand-in only, no counterpart in the Cast SDK: the in-process cast receiver behind a CastDevice.
// It keeps the loaded media (url, title), the play state and the position, which advances with
// SystemClock.uptimeMillis() while playing. Status changes reach the connected listeners through
// the main looper, as a remote device's status would.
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
    private static final long BUFFERING_MS = 500;

    public interface Listener {
        void onStatusUpdated(StandInCastDevice device);
    }

    private static final String TAG = "StandInCastDevice";
    private static final Map<String, StandInCastDevice> devices = new HashMap<>();
    private static StandInCastDevice lastConnected;

    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private String url;
    private String title;
    private int state = STATE_IDLE;
    private long position;
    private long positionTakenAt;
    private int loadCount;

    private StandInCastDevice(String name) {
        this.name = name;
    }

    /** The same device for the same device id. */
    public static StandInCastDevice of(CastDevice castDevice) {
        return devices.computeIfAbsent(castDevice.getDeviceId(),
                id -> new StandInCastDevice(castDevice.getFriendlyName()));
    }

    /** The device a sender connected to last, or null. */
    public static StandInCastDevice getLastConnected() {
        return lastConnected;
    }

    public void connect(Listener listener) {
        listeners.add(listener);
        lastConnected = this;
        Log.i(TAG, name + " connected");
    }

    /** The last sender leaving stops the media. */
    public void disconnect(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    /** Loads media and plays it from positionMs after BUFFERING_MS; a null url leaves it idle. */
    public void load(String url, String title, long positionMs) {
        this.url = url;
        this.title = title;
        this.position = Math.max(0, positionMs);
        final int load = ++loadCount;
        Log.i(TAG, name + " load " + url + " at " + positionMs + " ms");
        if (url == null) {
            setState(STATE_IDLE);
            return;
        }
        setState(STATE_BUFFERING);
        handler.postDelayed(() -> {
            if (load == loadCount && state == STATE_BUFFERING) {
                setState(STATE_PLAYING);
            }
        }, BUFFERING_MS);
    }

    /** False when the device takes no command: nothing loaded or no sender connected. */
    public boolean play() {
        return command(STATE_PLAYING);
    }

    public boolean pause() {
        return command(STATE_PAUSED);
    }

    private boolean command(int newState) {
        if (!takesCommands()) {
            return false;
        }
        if (state != newState) {
            setState(newState);
        }
        return true;
    }

    public void seek(long positionMs) {
        if (takesCommands()) {
            position = Math.max(0, positionMs);
            positionTakenAt = SystemClock.uptimeMillis();
            notifyStatus();
        }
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

    private boolean takesCommands() {
        return url != null && !listeners.isEmpty();
    }

    private void setState(int newState) {
        position = getPosition();
        positionTakenAt = SystemClock.uptimeMillis();
        state = newState;
        Log.i(TAG, name + " state " + newState + " at " + position + " ms");
        notifyStatus();
    }

    private void notifyStatus() {
        handler.post(() -> {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onStatusUpdated(this);
            }
        });
    }
}
