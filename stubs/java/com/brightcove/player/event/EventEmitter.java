// Stand-in for the Brightcove player's EventEmitter (com.brightcove.player.event): listeners by
// event type, called in the order added on the emitting thread; a once listener is dropped
// before its first call.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventEmitter {

    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final Set<EventListener> onceOnly = new HashSet<>();

    public void on(String type, EventListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public void once(String type, EventListener listener) {
        on(type, listener);
        onceOnly.add(listener);
    }

    public void emit(String type) {
        List<EventListener> forType = listeners.getOrDefault(type, new ArrayList<>());
        Event event = new Event();
        for (EventListener listener : new ArrayList<>(forType)) {
            if (onceOnly.remove(listener)) {
                forType.remove(listener);
            }
            listener.processEvent(event);
        }
    }
}
