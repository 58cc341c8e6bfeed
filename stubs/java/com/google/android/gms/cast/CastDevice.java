// Stand-in for Cast's CastDevice (com.google.android.gms.cast): names a cast device. The route of
// a device carries it in its extras (putInBundle), and getFromBundle reads it back. The device
// itself is the in-process StandInCastDevice.of(castDevice).
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    private static final String KEY_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String KEY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return new CastDevice(extras.getString(KEY_ID), extras.getString(KEY_NAME));
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString(KEY_ID, deviceId);
        bundle.putString(KEY_NAME, friendlyName);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
