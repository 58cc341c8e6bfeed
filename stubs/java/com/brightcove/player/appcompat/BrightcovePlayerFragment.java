// Stand-in for the Brightcove player's BrightcovePlayerFragment (com.brightcove.player.appcompat):
// a support Fragment around baseVideoView, which a subclass inflates and assigns before calling
// super.onCreateView. Playback stops when the view is destroyed.
package com.brightcove.player.appcompat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.view.BrightcoveVideoView;

public class BrightcovePlayerFragment extends Fragment {

    protected BrightcoveVideoView baseVideoView;

    public BrightcoveVideoView getBaseVideoView() {
        return baseVideoView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (baseVideoView == null) {
            throw new IllegalStateException("baseVideoView must be set before super.onCreateView");
        }
        return baseVideoView;
    }

    @Override
    public void onDestroyView() {
        if (baseVideoView != null) {
            baseVideoView.stopPlayback();
        }
        super.onDestroyView();
    }
}
