// Stand-in for Fabric (io.fabric.sdk.android): with() marks the kits started (they need no start
// here) and isInitialized() tells whether that has happened.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static volatile boolean initialized;

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initialized " + kit.getClass().getName());
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
