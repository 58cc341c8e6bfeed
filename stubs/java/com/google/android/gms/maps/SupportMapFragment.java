// Stand-in for Maps' SupportMapFragment (com.google.android.gms.maps): a support Fragment whose
// GoogleMap exists from construction and whose view is a TextView that the map keeps up to date.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFFE5E3DF);
        view.setTextColor(Color.DKGRAY);
        map.attach(view);
        return view;
    }
}
