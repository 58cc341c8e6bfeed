// Stand-in for the Brightcove player's BrightcovePlayerFragment (com.brightcove.player.appcompat):
// a support Fragment whose view is baseVideoView, which a subclass inflates and assigns before
// calling super.onCreateView.
package com.brightcove.player.appcompat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.view.BrightcoveVideoView;

public class BrightcovePlayerFragment extends Fragment {

    protected BrightcoveVideoView baseVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return baseVideoView;
    }
}
