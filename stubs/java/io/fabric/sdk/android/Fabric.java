// Stand-in for Fabric (io.fabric.sdk.android): with() starts the given kits in process and
// isInitialized() tells whether that has happened.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            List<Kit> list = new ArrayList<>(Arrays.asList(kits));
            for (Kit kit : list) {
                kit.onInitialize(context);
                Log.i("Fabric", "Initialized " + kit.getIdentifier());
            }
            singleton = new Fabric(list);
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public List<Kit> getKits() {
        return new ArrayList<>(kits);
    }
}
