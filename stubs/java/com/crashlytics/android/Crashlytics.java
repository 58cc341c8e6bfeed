// Stand-in for Crashlytics (com.crashlytics.android): keeps the custom keys in a map and the
// logged exceptions in a list, and logs both. Nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new HashMap<>();
    private static final List<Throwable> exceptions = new ArrayList<>();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setLong(String key, long value) {
        put(key, Long.toString(value));
    }

    public static void setInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public static void setBool(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
        }
        Log.w(TAG, "Logged exception", throwable);
    }

    /** A copy of the custom keys set so far. */
    public static Map<String, String> getKeys() {
        synchronized (keys) {
            return new HashMap<>(keys);
        }
    }

    /** The exceptions logged so far, oldest first. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<>(exceptions);
        }
    }

    private static void put(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.d(TAG, key + " = " + value);
    }
}
