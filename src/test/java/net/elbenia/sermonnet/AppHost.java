package net.elbenia.sermonnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import api.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app here: the stub API server that the app is pointed at, the
 * launcher started the way a user starts it, the main looper idled while background work
 * finishes, what the screen shows, and the taps a user makes on it.
 */
public final class AppHost {

    private static final long TIMEOUT = 30000;

    private static ApiServer server;

    private AppHost() {
    }

    /**
     * Starts the stub server once per JVM and points the app at it before API is loaded.
     */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("sermon.api.url", server.url());
        }
        return server;
    }

    /**
     * Starts the launcher and follows the activity it starts into MainActivity. The system's
     * sticky connectivity broadcast is in place first, as it is on a device.
     */
    public static MainActivity launch() {
        server();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity splash = Robolectric.buildActivity(
                net.elbenia.sermonnet.ui.activities.SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Idles the main looper, moving its clock on with real time so that animations and delayed
     * posts run, until the condition holds, or fails after the timeout.
     */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
                // Not ready yet.
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Idles the main looper for the given time, so that background work started meanwhile ends.
     */
    public static void idleFor(long millis) {
        final long end = System.currentTimeMillis() + millis;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        }, millis + 1000);
    }

    /**
     * The texts of every shown, non-empty TextView under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The texts shown on MainActivity's screen below the toolbar (its fragment container).
     */
    public static List<String> texts(MainActivity activity) {
        return texts(activity.findViewById(R.id.container));
    }

    /**
     * Idles until the screen below the toolbar shows each of the texts whole, or fails naming what
     * it shows.
     */
    public static void waitForText(final MainActivity activity, final String... wanted) {
        try {
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(activity).containsAll(Arrays.asList(wanted));
                }
            }, TIMEOUT);
        } catch (AssertionError e) {
            throw new AssertionError("Not shown: " + Arrays.asList(wanted) + " in " + texts(activity));
        }
    }

    /**
     * The fragment that MainActivity's container holds.
     */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The toolbar's menu item with this id.
     */
    public static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Draws the activity's window once, as a frame at the looper's time does: the drawer slides
     * and view animations run only as the window is drawn.
     */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // What the window's own frame would set: the time that view animations run by.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Opens the drawer as a user does: taps the toolbar's navigation icon, then draws frames until
     * the drawer has slid open.
     */
    public static void openDrawer(final MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View icon = null;
        for (int i = 0; i < toolbar.getChildCount() && icon == null; i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                icon = toolbar.getChildAt(i);
            }
        }
        if (icon == null) {
            throw new AssertionError("No navigation icon");
        }
        icon.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                draw(activity);
                return activity.getDrawerlayout().isDrawerOpen(Gravity.START);
            }
        }, TIMEOUT);
    }

    /**
     * Opens the drawer, taps its row with this title and idles briefly while the screen changes.
     */
    public static void tapDrawerRow(MainActivity activity, String title) {
        openDrawer(activity);
        tapRow((ListView) activity.findViewById(R.id.navigation_list), title);
        idleFor(100);
    }

    /**
     * Taps the list's row that shows this text, as the list takes a tap: through its item click
     * with the row its adapter builds. Fails when no row shows it.
     */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collectAll(row, texts);
            if (texts.contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    // Every text under the view, shown or not: a row an adapter builds is not attached.
    private static void collectAll(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The list's laid-out row (a direct child) that shows this text, or fails naming the list's
     * texts.
     */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * Binds the adapter's item at position from into a new row and waits for its artwork, then
     * binds the item at position to into that row, as a list does with a row scrolled away, and
     * returns the image the row shows after a while. A placeholder from the resources is a
     * BitmapDrawable; Glide's artwork is not.
     */
    public static Drawable rebind(BaseAdapter adapter, ViewGroup list, int imageId, int from, int to) {
        View row = adapter.getView(from, null, list);
        final ImageView image = row.findViewById(imageId);
        idleUntil(() -> !(image.getDrawable() instanceof BitmapDrawable), TIMEOUT);
        adapter.getView(to, row, list);
        idleFor(500);
        return image.getDrawable();
    }

    /**
     * The requests the server logged (as in ApiServer.log()) since its log held this many lines.
     */
    public static List<String> requestsSince(int from) {
        List<String> log = server().log();
        return log.subList(from, log.size());
    }

    /**
     * Idles until the server logs this request, a whole log line, after its log held this many
     * lines; or fails naming the requests it got.
     */
    public static void waitForRequest(final int from, final String request) {
        try {
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return requestsSince(from).contains(request);
                }
            }, TIMEOUT);
        } catch (AssertionError e) {
            throw new AssertionError("Not requested: " + request + " in " + requestsSince(from));
        }
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
