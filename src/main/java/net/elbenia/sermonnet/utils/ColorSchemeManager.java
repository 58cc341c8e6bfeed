package net.elbenia.sermonnet.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Chooses light or dark text for an artwork, and styles the toolbar's search field.
 */
public class ColorSchemeManager {

    private static final int SAMPLES = 20;

    /**
     * True when the bitmap's average luminance, sampled on a 20 by 20 grid, is below one half, so
     * that text over it should be light.
     */
    public static boolean isDark(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return false;
        }
        double sum = 0;
        for (int i = 0; i < SAMPLES; i++) {
            for (int j = 0; j < SAMPLES; j++) {
                int pixel = bitmap.getPixel((2 * i + 1) * bitmap.getWidth() / (2 * SAMPLES),
                        (2 * j + 1) * bitmap.getHeight() / (2 * SAMPLES));
                sum += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
            }
        }
        return sum / (SAMPLES * SAMPLES * 255) < 0.5;
    }

    /**
     * Gives the search field dark text and a grey hint, to match the toolbar's black icons.
     */
    public static void customizeSearchView(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView text = searchView.findViewById(id);
        if (text != null) {
            text.setTextColor(Color.BLACK);
            text.setHintTextColor(Color.GRAY);
        }
    }
}
