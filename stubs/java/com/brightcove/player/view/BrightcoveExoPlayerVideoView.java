// Stand-in for the Brightcove player's BrightcoveExoPlayerVideoView (com.brightcove.player.view):
// the same stand-in player as BrightcoveVideoView.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;

public class BrightcoveExoPlayerVideoView extends BrightcoveVideoView {

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
