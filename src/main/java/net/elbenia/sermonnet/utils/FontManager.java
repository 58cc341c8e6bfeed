package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets folder, each path only once, and hands out the cached copy
 * afterwards.
 */
public class FontManager {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    /**
     * Returns the typeface at the given assets path, for example "fonts/roboto_regular.ttf".
     */
    public static Typeface get(Context context, String path) {
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(path);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                CACHE.put(path, typeface);
            }
            return typeface;
        }
    }
}
