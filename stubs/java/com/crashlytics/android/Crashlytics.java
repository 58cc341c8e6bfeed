// Stand-in for Crashlytics (com.crashlytics.android): keeps the custom keys in a map and logs
// them and the logged exceptions. Nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = Collections.synchronizedMap(new HashMap<>());

    public static void setString(String key, String value) {
        keys.put(key, value);
        Log.d(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        setString(key, Long.toString(value));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Logged exception", throwable);
    }
}
