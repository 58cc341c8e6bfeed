// Stand-in for Maps' GoogleMap (com.google.android.gms.maps): shows in the TextView of its
// SupportMapFragment the camera centre "lat, lng", with the (last) marker's image above. No tiles
// are drawn.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private LatLng centre = new LatLng(0, 0);
    private int pin;
    private TextView view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        pin = options.getIcon().getResourceId();
        show();
    }

    public void moveCamera(CameraUpdate update) {
        centre = update.target;
        show();
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    void attach(TextView textView) {
        view = textView;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        view.setText(String.format(Locale.US, "%.5f, %.5f", centre.latitude, centre.longitude));
        view.setCompoundDrawablesWithIntrinsicBounds(0, pin, 0, 0);
    }
}
