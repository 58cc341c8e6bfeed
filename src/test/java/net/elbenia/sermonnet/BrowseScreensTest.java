/*
 * Drives the app from launch through its drawer screens and checks both what they show and what
 * they ask of the stub server. Each test starts with start(), which waits for the first screen's
 * "Sunday Sermons". Request checks take the log's size before an action and look only at later
 * lines, so earlier requests cannot match. Some tests build a new Studio from JSON and then expect
 * the drawer and screens to follow that data.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.SearchFragment;
import net.elbenia.sermonnet.ui.fragments.WebViewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Started from the launcher and reached through the drawer: search, blog,
 * lives and broadcasts, about and links, donate.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {

    @Test
    public void searchListsPostingsAndAnswersQueries() {
        MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "Search");
        AppHost.waitForText(activity, "Sunday Worship Live");

        // The SearchView is the toolbar item's action view, and setQuery with true submits as the
        // search key does.
        SearchView search = (SearchView) AppHost.menuItem(activity, R.id.search_btn_active_bar).getActionView();
        search.setQuery("shepherd", true);
        AppHost.waitForText(activity, "The Good Shepherd");
        assertFalse(AppHost.texts(activity).contains("Sunday Worship Live"));
        // A log line is the method, the path and the query string in the order sent. The drawer's
        // search adds studioId.
        assertTrue(AppHost.server().log().contains("GET /api/searchPosting?query=shepherd&page=0&studioId=101118"));

        search.setQuery("zebra", true);
        AppHost.waitForText(activity, "Nothing matches your search.");

        // A query submitted while the one before is still running replaces its results.
        int before = AppHost.server().log().size();
        // There is no idling between the two submits, so the "shepherd" reply can arrive after
        // "zebra" was asked. Only the zebra results, which are none, may stay.
        search.setQuery("shepherd", true);
        search.setQuery("zebra", true);
        AppHost.waitForRequest(before, "GET /api/searchPosting?query=zebra&page=0&studioId=101118");
        AppHost.idleFor(500);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.itemsList)).getAdapter().getItemCount());
    }

    /** The sermons search, the first screen of a build without its own studio. */
    @Test
    public void sermonsSearchKeepsTheLatestQueryAndListsStoredEpisodesOffline() {
        MainActivity activity = start();
        Bundle args = new Bundle();
        // Built by hand with menu position 0 instead of through the drawer.
        args.putInt("MENU_POSITION", 0);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        activity.setCurrentFragment(fragment, false);
        AppHost.waitForText(activity, "Sunday Worship Live");

        SearchView search = (SearchView) AppHost.menuItem(activity, R.id.search_btn_active_bar).getActionView();
        int before = AppHost.server().log().size();
        search.setQuery("shepherd", true);
        search.setQuery("zebra", true);
        // Unlike the drawer's search, this request carries no studioId.
        AppHost.waitForRequest(before, "GET /api/searchPosting?query=zebra&page=0");
        AppHost.idleFor(500);
        RecyclerView list = activity.findViewById(R.id.itemsList);
        assertEquals(0, list.getAdapter().getItemCount());

        // Offline every stored episode is listed.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, as set above, a query is expected to list stored episodes. The
        // wait only checks that some row appears.
        search.setQuery("grace", true);
        AppHost.idleUntil(() -> list.getChildCount() > 0, 10000);
    }

    @Test
    public void searchPagesOnScrollAndRefreshesOnPull() {
        final MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "Search");
        AppHost.waitForText(activity, "Sunday Worship Live");
        final RecyclerView list = activity.findViewById(R.id.itemsList);
        // 22 postings: pages 0 and 1 hold ten each, page 2 the last two.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scrolling to the last item on every poll pulls in the next page until the last
                // posting, "First Light", is shown.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return AppHost.texts(activity).contains("First Light");
            }
        }, 15000);
        // 22 = 10 + 10 + 2 across pages 0, 1 and 2.
        assertEquals(22, list.getAdapter().getItemCount());

        ((SearchView) AppHost.menuItem(activity, R.id.search_btn_active_bar).getActionView()).setQuery("zebra", true);
        AppHost.waitForText(activity, "Nothing matches your search.");
        // The pull should drop the "zebra" query as well as reload.
        pullDown(activity, (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout));
        AppHost.waitForText(activity, "Sunday Worship Live");
        assertFalse(AppHost.texts(activity).contains("Nothing matches your search."));
        // Later pages of the refreshed list are unfiltered too.
        int before = AppHost.server().log().size();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Page 1 with no query parameter shows the refresh cleared the filter.
        AppHost.waitForRequest(before, "GET /api/searchPosting?page=1&studioId=101118");
    }

    @Test
    public void blogListsPostsAndOpensOne() {
        MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "Blog");
        AppHost.waitForText(activity, "Advent Readings for Families");
        // The dates are the app's formatting of the feed's post dates.
        assertTrue(AppHost.texts(activity).containsAll(Arrays.asList("Welcome to Our Blog", "01/12/25", "07/09/25")));

        ListView list = activity.findViewById(R.id.RSSList);
        // Position 1 and id 1 with a row built by the adapter, as a tap on the second row gives.
        // The post should open in the WebViewer.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(AppHost.server().root() + "/files/page.html?post=3", loadedUrl(activity));
    }

    @Test
    public void livesTabsListBroadcastsAndOpenOne() {
        MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "Lives & Broadcasts");
        AppHost.waitForText(activity, "Sunday Worship Live");
        assertFalse(AppHost.menuItem(activity, R.id.calendarWidget).isEnabled());
        RecyclerView list = activity.findViewById(R.id.liveList);
        // An array, because the anonymous observer can only capture an effectively final local,
        // yet must count.
        final int[] inserted = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });

        activity.findViewById(R.id.upcommingBtn).performClick();
        AppHost.waitForText(activity, "Midweek Service Live");
        assertTrue(AppHost.texts(activity).contains("Evening Prayer Live"));
        // Only onItemRangeInserted is counted, so switching tabs must insert the upcoming tab's
        // two items rather than reset the whole list.
        assertEquals(2, inserted[0]);
        assertFalse(AppHost.texts(activity).contains("Sunday Worship Live"));
        // The calendar is disabled on the live tab and enabled once the upcoming tab is chosen.
        assertTrue(AppHost.menuItem(activity, R.id.calendarWidget).isEnabled());

        activity.findViewById(R.id.nowOverBtn).performClick();
        AppHost.waitForText(activity, "Thanksgiving Service");
        assertTrue(AppHost.texts(activity).contains("Yesterday's Youth Night"));

        int before = AppHost.server().log().size();
        // The second row of the now-over tab should request its posting with its playlist and open
        // an EpisodeFragment.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.waitForRequest(before, "GET /api/getPostingInfo?playlistId=203&postingId=3025");
        assertTrue(AppHost.current(activity) instanceof EpisodeFragment);
    }

    @Test
    public void livesDatePickerShowsNoBroadcastsForTheDay() {
        MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "Lives & Broadcasts");
        AppHost.waitForText(activity, "Sunday Worship Live");
        activity.findViewById(R.id.nowOverBtn).performClick();
        AppHost.waitForText(activity, "Thanksgiving Service");

        // Runs the calendar item's action as a tap would; it returns true when the item is
        // handled.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.calendarWidget, 0));
        AppHost.idleFor(300);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January: 2000-01-01, shown as "01/01/2000".
        dialog.updateDate(2000, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitForText(activity, "No broadcasts for 01/01/2000");
        assertFalse(AppHost.texts(activity).contains("Thanksgiving Service"));

        // Turned while the picker is open, the screen is rebuilt with the picker and its limit.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.calendarWidget, 0));
        AppHost.idleFor(300);
        // The limit is read before recreate() so the rebuilt picker can be compared with it.
        long maxDate = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate();
        // recreate() destroys and rebuilds the activity as a configuration change does, so the
        // dialog must come back from saved state.
        activity.recreate();
        AppHost.idleFor(300);
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(maxDate, dialog.getDatePicker().getMaxDate());
    }

    @Test
    public void aboutShowsContactsMapAndLinks() {
        MainActivity activity = start();
        AppHost.tapDrawerRow(activity, "About & Links");
        AppHost.waitForText(activity, "Small Groups");
        String root = AppHost.server().root();
        // All of these come from the stub studio's data, with coordinates shown to five decimals.
        assertTrue(AppHost.texts(activity).containsAll(Arrays.asList(root + "/files/page.html?site",
                "+1 503 555 0142", "office@graceharbor.example", "120 Harbor Street, Portland, OR 97201",
                "45.51520, -122.67840", "Reading Plan", "Plan a Visit")));

        // The link row is tapped through its clickable ancestor, and its page should load in the
        // WebViewer.
        tapText(activity.findViewById(R.id.container), "Small Groups");
        assertEquals(root + "/files/page.html?groups", loadedUrl(activity));
    }

    @Test
    public void donateOpensPayPalWithTheStudiosEmailAndCurrency() {
        MainActivity activity = start();
        AppHost.openDrawer(activity);
        // The donate control lives in the drawer, so the drawer is opened first.
        View donate = activity.findViewById(R.id.custom_donation);
        assertTrue(donate.isShown());
        donate.performClick();
        // The studio's address has its '@' encoded as %40, and the item name's spaces as '+'.
        assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=give%40graceharbor.example"
                + "&currency_code=USD&item_name=Give+to+Grace+Harbor", loadedUrl(activity));
    }

    /** The studio's answer changed to one without blog, lives, events, donate and links. */
    @Test
    public void studioWithoutOptionalPartsDropsTheirRows() throws Exception {
        MainActivity activity = start();
        // org.json accepts the single-quoted keys and strings. This studio has no blogUrl, no
        // donate, and no lives or events.
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + AppHost.server().root() + "/files/art/dark.png', "
                + "'phone': '+1 503 555 0142', 'donate': null, 'hasLives': false, 'hasEvents': false}"));
        AppHost.openDrawer(activity);
        assertFalse(activity.findViewById(R.id.custom_donation).isShown());
        ListView drawer = activity.findViewById(R.id.navigation_list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(drawer.getAdapter().getItem(i));
        }
        // Rows are compared by equals with these strings, so only the four titles may remain.
        assertEquals(Arrays.asList("Media", "Search", "About & Links", "Settings"), rows);

        AppHost.tapDrawerRow(activity, "About & Links");
        AppHost.waitForText(activity, "+1 503 555 0142");
        assertFalse(AppHost.texts(activity).contains("Small Groups"));
    }

    @Test
    public void blogFeedThatFailsToLoadListsNothingAndSaysSo() throws Exception {
        final MainActivity activity = start();
        String root = AppHost.server().root();
        // The stub server is expected not to serve gone.xml, so the feed fails to load.
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + root + "/files/art/dark.png', 'blogUrl': '" + root + "/files/gone.xml'}"));
        AppHost.tapDrawerRow(activity, "Blog");
        // The wait is for the list to show, since an empty list has no text to wait for.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.RSSList).isShown();
            }
        }, 15000);
        ListView list = activity.findViewById(R.id.RSSList);
        assertEquals(0, list.getCount());
        // The failure is reported only by the toast; the list stays empty.
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /** The studio's artwork cannot be had: search, blog and about show without it. */
    @Test
    public void screensShowWhenTheArtworkFailsToLoad() throws Exception {
        MainActivity activity = start();
        String root = AppHost.server().root();
        // The artwork URL points to gone.png while the other fields still hold data the screens
        // show.
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + root + "/files/art/gone.png', "
                + "'phone': '+1 503 555 0142', 'blogUrl': '" + root + "/files/blog.xml'}"));
        AppHost.tapDrawerRow(activity, "Search");
        AppHost.waitForText(activity, "Sunday Worship Live");
        AppHost.tapDrawerRow(activity, "Blog");
        AppHost.waitForText(activity, "Advent Readings for Families");
        AppHost.tapDrawerRow(activity, "About & Links");
        AppHost.waitForText(activity, "+1 503 555 0142");
    }

    // ---- helpers

    private static MainActivity start() {
        MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, "Sunday Sermons");
        return activity;
    }

    /** A finger dragged down the pull-to-refresh view from its top, then lifted. */
    private static void pullDown(MainActivity activity, SwipeRefreshLayout view) {
        // One down time for the whole gesture, with event times 20 ms apart.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // i=0 is DOWN at y=10, i=1..9 MOVE down to y=550, and i=10 is UP still at 550 because
            // min(10, 9) is 9: a 540 px drag.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
                    i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    view.getWidth() / 2f, 10 + Math.min(i, 9) * 60, 0));
        }
        // Refreshing right after the lift means the drag passed the trigger distance.
        assertTrue(view.isRefreshing());
        // Twenty drawn frames with 20 ms idles let the view's animations run, since they advance
        // only as the window is drawn.
        for (int i = 0; i < 20; i++) {
            AppHost.draw(activity);
            AppHost.idleFor(20);
        }
    }

    /** Taps the shown text, through the nearest view that takes the click. */
    private static boolean tapText(View view, String text) {
        // Depth first, so the first matching text in layout order is tapped.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        } else if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            // The tap goes to the nearest ancestor with a click listener, starting at the text
            // itself.
            for (View v = view; ; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        return false;
    }

    private static String loadedUrl(MainActivity activity) {
        // Idles so the fragment change and page load happen first. The cast means it is used only
        // where a WebViewer is expected.
        AppHost.idleFor(300);
        return shadowOf(((WebViewer) AppHost.current(activity)).getWebView()).getLastLoadedUrl();
    }
}
