// Stand-in for the Brightcove player's DeliveryType (com.brightcove.player.media).
package com.brightcove.player.media;

public enum DeliveryType {
    MP4, HLS
}
