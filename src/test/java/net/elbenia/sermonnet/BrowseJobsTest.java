package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.WebViewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 7 to 10 and 13, started from the launcher and reached through the drawer: search, blog,
 * lives and broadcasts, about and links, donate.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    @Test
    public void searchListsPostingsAndAnswersQueries() {
        MainActivity activity = start();
        tapRow(activity, "Search");
        waitFor(activity, "Sunday Worship Live");

        SearchView search = (SearchView) menuItem(activity, R.id.search_btn_active_bar).getActionView();
        search.setQuery("shepherd", true);
        waitFor(activity, "The Good Shepherd");
        assertFalse(texts(activity).contains("Sunday Worship Live"));
        assertTrue(AppHost.server().log().contains("GET /api/searchPosting?query=shepherd&page=0&studioId=101118"));

        search.setQuery("zebra", true);
        waitFor(activity, "Nothing matches your search.");
    }

    @Test
    public void searchPagesOnScrollAndRefreshesOnPull() {
        final MainActivity activity = start();
        tapRow(activity, "Search");
        waitFor(activity, "Sunday Worship Live");
        final RecyclerView list = activity.findViewById(R.id.itemsList);
        // 22 postings: pages 0 and 1 hold ten each, page 2 the last two.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return texts(activity).contains("First Light");
            }
        }, 15000);
        assertEquals(22, list.getAdapter().getItemCount());

        ((SearchView) menuItem(activity, R.id.search_btn_active_bar).getActionView()).setQuery("zebra", true);
        waitFor(activity, "Nothing matches your search.");
        pullDown(activity, (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout));
        waitFor(activity, "Sunday Worship Live");
        assertFalse(texts(activity).contains("Nothing matches your search."));
    }

    @Test
    public void blogListsPostsAndOpensOne() {
        MainActivity activity = start();
        tapRow(activity, "Blog");
        waitFor(activity, "Advent Readings for Families");
        assertTrue(texts(activity).containsAll(Arrays.asList("Welcome to Our Blog", "01/12/25", "07/09/25")));

        ListView list = activity.findViewById(R.id.RSSList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(AppHost.server().root() + "/files/page.html?post=3", loadedUrl(activity));
    }

    @Test
    public void livesTabsListBroadcastsAndOpenOne() {
        MainActivity activity = start();
        tapRow(activity, "Lives & Broadcasts");
        waitFor(activity, "Sunday Worship Live");
        assertFalse(menuItem(activity, R.id.calendarWidget).isEnabled());

        activity.findViewById(R.id.upcommingBtn).performClick();
        waitFor(activity, "Midweek Service Live");
        assertTrue(texts(activity).contains("Evening Prayer Live"));
        assertFalse(texts(activity).contains("Sunday Worship Live"));
        assertTrue(menuItem(activity, R.id.calendarWidget).isEnabled());

        activity.findViewById(R.id.nowOverBtn).performClick();
        waitFor(activity, "Thanksgiving Service");
        assertTrue(texts(activity).contains("Yesterday's Youth Night"));

        RecyclerView list = activity.findViewById(R.id.liveList);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.server().log().contains("GET /api/getPostingInfo?playlistId=203&postingId=3025");
            }
        }, 15000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EpisodeFragment);
    }

    @Test
    public void livesDatePickerShowsNoBroadcastsForTheDay() {
        MainActivity activity = start();
        tapRow(activity, "Lives & Broadcasts");
        waitFor(activity, "Sunday Worship Live");
        activity.findViewById(R.id.nowOverBtn).performClick();
        waitFor(activity, "Thanksgiving Service");

        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.calendarWidget, 0));
        AppHost.idleFor(300);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2000, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, "No broadcasts for 01/01/2000");
        assertFalse(texts(activity).contains("Thanksgiving Service"));
    }

    @Test
    public void aboutShowsContactsMapAndLinks() {
        MainActivity activity = start();
        tapRow(activity, "About & Links");
        waitFor(activity, "Small Groups");
        String root = AppHost.server().root();
        assertTrue(texts(activity).containsAll(Arrays.asList(root + "/files/page.html?site",
                "+1 503 555 0142", "office@graceharbor.example", "120 Harbor Street, Portland, OR 97201",
                "45.51520, -122.67840", "Reading Plan", "Plan a Visit")));

        tapText(activity.findViewById(R.id.container), "Small Groups");
        assertEquals(root + "/files/page.html?groups", loadedUrl(activity));
    }

    @Test
    public void donateOpensPayPalWithTheStudiosEmailAndCurrency() {
        MainActivity activity = start();
        openDrawer(activity);
        View donate = activity.findViewById(R.id.custom_donation);
        assertTrue(donate.isShown());
        donate.performClick();
        assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=give%40graceharbor.example"
                + "&currency_code=USD&item_name=Give+to+Grace+Harbor", loadedUrl(activity));
    }

    /** The studio's answer changed to one without blog, lives, events, donate and links. */
    @Test
    public void studioWithoutOptionalPartsDropsTheirRows() throws Exception {
        MainActivity activity = start();
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + AppHost.server().root() + "/files/art/dark.png', "
                + "'phone': '+1 503 555 0142', 'donate': null, 'hasLives': false, 'hasEvents': false}"));
        openDrawer(activity);
        assertFalse(activity.findViewById(R.id.custom_donation).isShown());
        ListView drawer = activity.findViewById(R.id.navigation_list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(drawer.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Media", "Search", "About & Links", "Settings"), rows);

        tapRow(activity, "About & Links");
        waitFor(activity, "+1 503 555 0142");
        assertFalse(texts(activity).contains("Small Groups"));
    }

    @Test
    public void blogFeedThatFailsToLoadLeavesTheListEmpty() throws Exception {
        final MainActivity activity = start();
        String root = AppHost.server().root();
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + root + "/files/art/dark.png', 'blogUrl': '" + root + "/files/gone.xml'}"));
        tapRow(activity, "Blog");
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.RSSList).isShown();
            }
        }, 15000);
        ListView list = activity.findViewById(R.id.RSSList);
        assertEquals(0, list.getCount());
    }

    // ---- helpers

    private static MainActivity start() {
        MainActivity activity = AppHost.launch();
        waitFor(activity, "Sunday Sermons");
        return activity;
    }

    private static List<String> texts(View view) {
        return AppHost.texts(view);
    }

    private static List<String> texts(MainActivity activity) {
        return AppHost.texts(activity.findViewById(R.id.container));
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Draws the window, which moves the drawer and swipe animations on. */
    private static void draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // What the window's own frame would set: the time that view animations run by.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /** Taps the toolbar's nav icon and draws frames while the drawer slides open. */
    private static void openDrawer(final MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                draw(activity);
                return activity.findViewById(R.id.navigation).getLeft() == 0;
            }
        }, 5000);
    }

    private static void tapRow(MainActivity activity, String title) {
        openDrawer(activity);
        ListView list = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No drawer row " + title);
    }

    /** A finger dragged down the pull-to-refresh view from its top, then lifted. */
    private static void pullDown(MainActivity activity, SwipeRefreshLayout view) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
                    i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    view.getWidth() / 2f, 10 + Math.min(i, 9) * 60, 0));
        }
        assertTrue(view.isRefreshing());
        for (int i = 0; i < 20; i++) {
            draw(activity);
            AppHost.idleFor(20);
        }
    }

    /** Taps the shown text, through the nearest view that takes the click. */
    private static boolean tapText(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        } else if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; ; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        return false;
    }

    private static void waitFor(final MainActivity activity, final String text) {
        try {
            AppHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(activity).contains(text);
                }
            }, 15000);
        } catch (AssertionError e) {
            throw new AssertionError("Not shown: " + text + " in " + texts(activity));
        }
    }

    private static String loadedUrl(MainActivity activity) {
        AppHost.idleFor(300);
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return shadowOf(((WebViewer) f).getWebView()).getLastLoadedUrl();
    }
}
