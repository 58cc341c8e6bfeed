// Stand-in for Maps' UiSettings (com.google.android.gms.maps): the stand-in map has no gestures,
// so nothing is kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
