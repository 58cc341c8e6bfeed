// Stand-in for the Brightcove player's Video (com.brightcove.player.model): a media source's url
// (the delivery type is taken and not kept: the stand-in view plays nothing).
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

public class Video {

    private final String url;

    private Video(String url) {
        this.url = url;
    }

    public static Video createVideo(String url, DeliveryType deliveryType) {
        return new Video(url);
    }

    public String getUrl() {
        return url;
    }
}
