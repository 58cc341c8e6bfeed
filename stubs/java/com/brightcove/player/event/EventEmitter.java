// Stand-in for the Brightcove player's EventEmitter (com.brightcove.player.event): listeners by
// event type; on/once return a token for off. Events are delivered on the emitting thread.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {

    private final Map<String, Map<Integer, EventListener>> listeners = new HashMap<>();
    private final Map<Integer, Boolean> onceTokens = new HashMap<>();
    private int nextToken = 1;

    public synchronized int on(String type, EventListener listener) {
        int token = nextToken++;
        Map<Integer, EventListener> forType = listeners.get(type);
        if (forType == null) {
            forType = new LinkedHashMap<>();
            listeners.put(type, forType);
        }
        forType.put(token, listener);
        return token;
    }

    /** Like on, but the listener is removed before it is called the first time. */
    public synchronized int once(String type, EventListener listener) {
        int token = on(type, listener);
        onceTokens.put(token, Boolean.TRUE);
        return token;
    }

    public synchronized void off(String type, int token) {
        Map<Integer, EventListener> forType = listeners.get(type);
        if (forType != null) {
            forType.remove(token);
        }
        onceTokens.remove(token);
    }

    public synchronized void off() {
        listeners.clear();
        onceTokens.clear();
    }

    public void emit(String type) {
        emit(type, null);
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(type, properties);
        List<EventListener> toCall = new ArrayList<>();
        synchronized (this) {
            Map<Integer, EventListener> forType = listeners.get(type);
            if (forType == null) {
                return;
            }
            for (Map.Entry<Integer, EventListener> entry : new ArrayList<>(forType.entrySet())) {
                toCall.add(entry.getValue());
                if (onceTokens.remove(entry.getKey()) != null) {
                    forType.remove(entry.getKey());
                }
            }
        }
        for (EventListener listener : toCall) {
            listener.processEvent(event);
        }
    }
}
