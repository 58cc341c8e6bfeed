// Stand-in for the Brightcove player's Event (com.brightcove.player.event): a type and properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public final Map<String, Object> properties;
    private final String type;

    public Event(String type) {
        this(type, null);
    }

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties != null ? new HashMap<>(properties) : new HashMap<String, Object>();
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** The property as an int; 0 when absent or not a number. */
    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public String toString() {
        return type + properties;
    }
}
