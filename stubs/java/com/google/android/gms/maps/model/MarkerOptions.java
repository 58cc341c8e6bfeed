// Stand-in for Maps' MarkerOptions (com.google.android.gms.maps.model): keeps only the icon,
// which the stand-in map shows; the position and anchor are taken and not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
