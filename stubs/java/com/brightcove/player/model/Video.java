// Stand-in for the Brightcove player's Video (com.brightcove.player.model): a media source as
// properties (url, delivery type, and optionally its duration in ms).
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

import java.util.HashMap;
import java.util.Map;

public class Video {

    public static final class Fields {
        public static final String URL = "url";
        public static final String DELIVERY_TYPE = "deliveryType";
        /** Duration in ms (a Number); without it the video view assumes its default. */
        public static final String DURATION = "duration";

        private Fields() {
        }
    }

    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public static Video createVideo(String url) {
        return createVideo(url, url != null && url.contains(".m3u8") ? DeliveryType.HLS : DeliveryType.MP4);
    }

    public static Video createVideo(String url, DeliveryType deliveryType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Fields.URL, url);
        properties.put(Fields.DELIVERY_TYPE, deliveryType);
        return new Video(properties);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getUrl() {
        Object url = properties.get(Fields.URL);
        return url != null ? url.toString() : null;
    }

    public DeliveryType getDeliveryType() {
        Object type = properties.get(Fields.DELIVERY_TYPE);
        return type instanceof DeliveryType ? (DeliveryType) type : DeliveryType.UNKNOWN;
    }

    @Override
    public String toString() {
        return "Video" + properties;
    }
}
