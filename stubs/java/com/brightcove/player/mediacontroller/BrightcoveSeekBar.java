// Stand-in for the Brightcove player's BrightcoveSeekBar (com.brightcove.player.mediacontroller):
// a plain SeekBar with the platform seek bar style.
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BrightcoveSeekBar extends SeekBar {

    public BrightcoveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.seekBarStyle);
    }
}
