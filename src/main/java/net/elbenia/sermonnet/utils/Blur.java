package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes blurred backgrounds: the image is drawn into a small copy, box blurred there, and stretched
 * back by the view that shows it.
 */
public class Blur {

    private static final int MAX_SIDE = 160;
    private static final int RADIUS = 4;
    private static final int PASSES = 3;

    /**
     * Returns a blurred copy of the bitmap as a drawable; the bitmap itself is left unchanged.
     */
    public static Drawable blur(Bitmap bitmap, Context context) {
        Bitmap small = createSmall(bitmap.getWidth(), bitmap.getHeight());
        new Canvas(small).drawBitmap(bitmap, null, new Rect(0, 0, small.getWidth(), small.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return blurSmall(small, context);
    }

    /**
     * Returns a blurred copy of the drawable's image. A drawable without an intrinsic size, such as
     * a colour, is drawn at the largest blurred size.
     */
    public static Drawable blur(Drawable drawable, Context context) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : MAX_SIDE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : MAX_SIDE;
        Bitmap small = createSmall(width, height);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, small.getWidth(), small.getHeight());
        drawable.draw(new Canvas(small));
        drawable.setBounds(bounds);
        return blurSmall(small, context);
    }

    /**
     * An empty ARGB bitmap of the same proportions whose longer side is at most MAX_SIDE.
     */
    private static Bitmap createSmall(int width, int height) {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(1, Math.max(width, height)));
        return Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)),
                Bitmap.Config.ARGB_8888);
    }

    private static Drawable blurSmall(Bitmap small, Context context) {
        int width = small.getWidth();
        int height = small.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Three box passes each way come close to a gaussian blur.
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), small);
    }

    /**
     * Averages each pixel with its RADIUS neighbours along one direction, using a running sum per
     * channel. Lines are length pixels long, step apart inside a line and lineStep apart from each
     * other; edge pixels are repeated past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int window = RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                int add = in[start + clamp(i + RADIUS + 1, length) * step];
                int remove = in[start + clamp(i - RADIUS, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
