package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, the studio screen (Media), Settings, and back/home, driven from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndStudioTest {

    private static final String ORGANIZATION = "Grace Harbor Church";

    @Test
    public void startFetchesStudioAndBuildsDrawerFromConfig() {
        int before = AppHost.server().log().size();
        MainActivity activity = AppHost.launch();
        waitForStudio(activity);
        // The launcher asks for the studio before anything else, as it is not cached yet.
        assertTrue(AppHost.server().log().get(before).startsWith("GET /api/getStudioInfo?studioId=101118"));
        assertTrue(shown(activity).containsAll(Arrays.asList(ORGANIZATION, "Pastor Daniel Reyes",
                "Sunday Sermons", "Midweek Bible Study", "Live Services")));
        assertEquals(ORGANIZATION, activity.getSupportActionBar().getTitle());

        navIcon(activity).performClick();
        drawFrames(activity);
        assertTrue(activity.getDrawerlayout().isDrawerOpen(Gravity.START));
        ListView rows = activity.findViewById(R.id.navigation_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.menuItemTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("Media", "Search", "Blog", "Lives & Broadcasts", "About & Links", "Events",
                "Settings"), titles);
    }

    @Test
    public void studioTabsSchemeDescriptionAndSearch() {
        final MainActivity activity = AppHost.launch();
        waitForStudio(activity);
        View screen = activity.findViewById(R.id.container);

        // Dark artwork gives the dark scheme: white text.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.studioTitle)).getCurrentTextColor());

        screen.findViewById(R.id.series_btn).performClick();
        idle();
        assertTrue(shown(activity).containsAll(Arrays.asList("Romans: Faith at Work", "Psalms of Ascent")));
        assertFalse(shown(activity).contains("Sunday Sermons"));
        screen.findViewById(R.id.playlists_btn).performClick();
        idle();
        assertTrue(shown(activity).contains("Sunday Sermons"));
        assertFalse(shown(activity).contains("Psalms of Ascent"));

        TextView more = screen.findViewById(R.id.showHideMoreBtn);
        assertEquals("Show more", more.getText().toString());
        more.performClick();
        AppHost.idleFor(500);
        assertEquals("Show less", more.getText().toString());
        assertTrue(screen.findViewById(R.id.studioDescription).isShown());
        assertFalse(screen.findViewById(R.id.studioShortDescription).isShown());
        more.performClick();
        AppHost.idleFor(500);
        assertEquals("Show more", more.getText().toString());
        assertFalse(screen.findViewById(R.id.studioDescription).isShown());
        assertTrue(screen.findViewById(R.id.studioShortDescription).isShown());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_btn_active_bar).getActionView();
        final int before = AppHost.server().log().size();
        search.findViewById(search.getResources().getIdentifier("android:id/search_button", null, null))
                .performClick();
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof PlaylistSearchFragment
                        && requestsSince(before, "searchPosting?").size() > 0;
            }
        }, 20000);
    }

    @Test
    public void mediaRowOfflineShowsCachedStudio() {
        final MainActivity activity = AppHost.launch();
        waitForStudio(activity);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        tapDrawerRow(activity, "About & Links");
        // A new studio screen built from the cache, while the artwork is in memory, comes before
        // its menu: it must neither hang nor lose the search action.
        tapDrawerRow(activity, "Media");
        waitForStudio(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.search_btn_active_bar).isVisible());
    }

    @Test
    public void settingsSwitchStopsRefreshOnNextStart() {
        MainActivity activity = AppHost.launch();
        waitForStudio(activity);
        tapDrawerRow(activity, "Settings");
        RecyclerView list = findRecycler(activity.findViewById(R.id.container));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("Refresh on launch")) {
                row = list.getChildAt(i);
            }
        }
        Checkable toggle = findCheckable(row);
        assertTrue(toggle.isChecked());
        row.performClick();
        idle();
        assertFalse(toggle.isChecked());

        int before = AppHost.server().log().size();
        MainActivity again = AppHost.launch();
        waitForStudio(again);
        assertEquals(new ArrayList<String>(), requestsSince(before, "getSubscriptionUpdates"));
    }

    @Test
    public void backFromPushedScreenAndDoubleBackToLeave() {
        final MainActivity activity = AppHost.launch();
        waitForStudio(activity);
        ListView playlists = activity.findViewById(R.id.playLists);
        playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof EpisodeListFragment && !shown(activity).contains(ORGANIZATION);
            }
        }, 20000);
        activity.onBackPressed();
        waitForStudio(activity);
        assertTrue(current(activity) instanceof StudioFragment);
        assertFalse(activity.isFinishing());

        AppHost.idleFor(2100);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_from_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Helpers

    private static void idle() {
        AppHost.idleFor(100);
    }

    private static List<String> shown(MainActivity activity) {
        return AppHost.texts(activity.findViewById(R.id.container));
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> requestsSince(int from, String part) {
        List<String> log = AppHost.server().log();
        List<String> found = new ArrayList<>();
        for (String line : log.subList(from, log.size())) {
            if (line.contains(part)) {
                found.add(line);
            }
        }
        return found;
    }

    private static void waitForStudio(final MainActivity activity) {
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = shown(activity);
                return texts.contains(ORGANIZATION) && texts.contains("Sunday Sermons");
            }
        }, 30000);
    }

    /**
     * Idles while drawing the window, as the screen would: the drawer slides only as it is drawn.
     */
    private static void drawFrames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            AppHost.idleFor(40);
            decor.draw(canvas);
        }
    }

    private static View navIcon(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("No navigation icon");
    }

    private static void tapDrawerRow(MainActivity activity, String title) {
        activity.getDrawerlayout().openDrawer(Gravity.START, false);
        idle();
        ListView list = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No drawer row " + title);
    }

    private static Checkable findCheckable(View view) {
        if (view instanceof Checkable) {
            return (Checkable) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Checkable found = findCheckable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
