// Stand-in for Maps' CameraUpdate (com.google.android.gms.maps): a new centre and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;  // null keeps the centre
    final float zoom;     // NaN keeps the zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
