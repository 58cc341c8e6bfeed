// Stand-in for Fabric's Kit (io.fabric.sdk.android): the base type of what Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with. */
    protected void onInitialize(Context context) {
    }

    public abstract String getIdentifier();
}
