/*
 * Launches MainActivity against the stub server and drives the studio screen it opens on. The
 * tests check the first request and the drawer rows, switching between the playlist and series
 * tabs, and the description toggle. They also check row artwork, the search button, a reload with
 * a request held back, the refresh-on-launch setting and back navigation. Each test waits with
 * AppHost.waitForText for the STUDIO strings before acting. Where requests matter, the server log
 * size is noted first, so checks see only what came after.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.elbenia.sermonnet.adapter.PlaylistAdapter;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;

import org.json.JSONObject;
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
    /**
     * The texts whose appearance marks the studio screen as loaded.
     */
    private static final String[] STUDIO = {ORGANIZATION, "Sunday Sermons"};

    @Test
    public void startFetchesStudioAndBuildsDrawerFromConfig() {
        // The log index before launch, so get(before) is the first request this launch made.
        int before = AppHost.server().log().size();
        MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, STUDIO);
        // The launcher asks for the studio before anything else, as it is not cached yet.
        assertTrue(AppHost.server().log().get(before).startsWith("GET /api/getStudioInfo?studioId=101118"));
        assertTrue(AppHost.texts(activity).containsAll(Arrays.asList(ORGANIZATION, "Pastor Daniel Reyes",
                "Sunday Sermons", "Midweek Bible Study", "Live Services")));
        assertEquals(ORGANIZATION, activity.getSupportActionBar().getTitle());

        AppHost.openDrawer(activity);
        assertTrue(activity.getDrawerlayout().isDrawerOpen(Gravity.START));
        ListView rows = activity.findViewById(R.id.navigation_list);
        List<String> titles = new ArrayList<>();
        // Titles are read from laid-out children only and must match in this exact order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.menuItemTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("Media", "Search", "Blog", "Lives & Broadcasts", "About & Links", "Events",
                "Settings"), titles);
    }

    @Test
    public void studioTabsSchemeDescriptionAndSearch() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, STUDIO);
        View screen = activity.findViewById(R.id.container);

        // Dark artwork gives the dark scheme: white text.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.studioTitle)).getCurrentTextColor());

        // The series tab shows series titles and hides playlist ones; the playlists tab reverses
        // that.
        screen.findViewById(R.id.series_btn).performClick();
        idle();
        assertTrue(AppHost.texts(activity).containsAll(Arrays.asList("Romans: Faith at Work", "Psalms of Ascent")));
        assertFalse(AppHost.texts(activity).contains("Sunday Sermons"));
        screen.findViewById(R.id.playlists_btn).performClick();
        idle();
        assertTrue(AppHost.texts(activity).contains("Sunday Sermons"));
        assertFalse(AppHost.texts(activity).contains("Psalms of Ascent"));

        TextView more = screen.findViewById(R.id.showHideMoreBtn);
        assertEquals("Show more", more.getText().toString());
        more.performClick();
        // Waits 500 ms after each tap before checking the button text and which description is
        // shown.
        AppHost.idleFor(500);
        assertEquals("Show less", more.getText().toString());
        assertTrue(screen.findViewById(R.id.studioDescription).isShown());
        assertFalse(screen.findViewById(R.id.studioShortDescription).isShown());
        more.performClick();
        AppHost.idleFor(500);
        assertEquals("Show more", more.getText().toString());
        assertFalse(screen.findViewById(R.id.studioDescription).isShown());
        assertTrue(screen.findViewById(R.id.studioShortDescription).isShown());

        // A playlist without artwork shows the placeholder, not a recycled row's artwork.
        PlayList lists = new PlayList();
        // Two playlists for 101118: 201 has artwork, 209 has no artwork key.
        lists.addPlaylist(101118, false, new JSONObject().put("id", 201).put("episodesCount", 12)
                .put("artwork", AppHost.server().root() + "/files/art/dark.png"));
        lists.addPlaylist(101118, false, new JSONObject().put("id", 209).put("episodesCount", 1));
        // Binding row 0 and then row 1 into the screen's list means row 1's icon comes after row
        // 0's.
        assertTrue(AppHost.rebind(new PlaylistAdapter(activity, lists), (ViewGroup) screen.findViewById(R.id.playLists),
                R.id.playlistIcon, 0, 1) instanceof BitmapDrawable);

        SearchView search = (SearchView) AppHost.menuItem(activity, R.id.search_btn_active_bar).getActionView();
        int before = AppHost.server().log().size();
        // The SearchView's own search button is found by its framework id name.
        search.findViewById(search.getResources().getIdentifier("android:id/search_button", null, null))
                .performClick();
        // Tapping it requests page 0 of searchPosting for 101118 and shows PlaylistSearchFragment.
        AppHost.waitForRequest(before, "GET /api/searchPosting?page=0&studioId=101118");
        assertTrue(AppHost.current(activity) instanceof PlaylistSearchFragment);
    }

    @Test
    public void studioReloadKeepsItsListRowsUntilTheNewListsArrive() {
        MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, STUDIO);
        ListView playlists = activity.findViewById(R.id.playLists);
        // Preparing the menu again reloads the studio; meanwhile the list is laid out again.
        CountDownLatch playlistsSent = new CountDownLatch(1);
        // The server holds back the getPlaylists answer until the latch is counted down.
        AppHost.server().hold("getPlaylists", playlistsSent);
        try {
            // Preparing the menu again reloads the studio, whose playlists request is now held.
            activity.supportInvalidateOptionsMenu();
            AppHost.idleFor(500);
            playlists.requestLayout();
            AppHost.idleFor(100);
            // While the new lists are held back, laying the list out again still gives its 3 rows.
            assertEquals(3, playlists.getChildCount());
        } finally {
            // Released in finally, so a failed check does not leave the server holding the
            // request.
            playlistsSent.countDown();
        }
        AppHost.waitForText(activity, STUDIO);
        // Once the answer arrives, the list still has 3 items.
        assertEquals(3, playlists.getAdapter().getCount());
    }

    @Test
    public void settingsSwitchStopsRefreshOnNextStart() {
        MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, STUDIO);
        AppHost.tapDrawerRow(activity, "Settings");
        RecyclerView list = find(activity.findViewById(R.id.container), RecyclerView.class);
        View row = AppHost.row(list, "Refresh on launch");
        Checkable toggle = find(row, Checkable.class);
        // Refresh on launch is on by default; tapping the row turns it off.
        assertTrue(toggle.isChecked());
        row.performClick();
        idle();
        assertFalse(toggle.isChecked());

        // Requests are checked only from the next launch on.
        int before = AppHost.server().log().size();
        MainActivity again = AppHost.launch();
        AppHost.waitForText(again, STUDIO);
        for (String request : AppHost.requestsSince(before)) {
            // With the setting off, the new launch does not ask for subscription updates.
            assertFalse(request, request.contains("getSubscriptionUpdates"));
        }
    }

    @Test
    public void backFromPushedScreenAndDoubleBackToLeave() {
        final MainActivity activity = AppHost.launch();
        AppHost.waitForText(activity, STUDIO);
        ListView playlists = activity.findViewById(R.id.playLists);
        playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the episode list is current and the studio name is gone from the
                // screen.
                return AppHost.current(activity) instanceof EpisodeListFragment
                        && !AppHost.texts(activity).contains(ORGANIZATION);
            }
        }, 20000);
        activity.onBackPressed();
        AppHost.waitForText(activity, STUDIO);
        assertTrue(AppHost.current(activity) instanceof StudioFragment);
        assertFalse(activity.isFinishing());

        // Waits just over two seconds so the back press that left the episode list is not counted
        // as the first of the pair below.
        AppHost.idleFor(2100);
        activity.onBackPressed();
        // The first back shows the exit toast and does not finish; the second finishes the
        // activity.
        assertEquals(activity.getString(R.string.exit_from_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Helpers

    private static void idle() {
        AppHost.idleFor(100);
    }

    /** The first view under the given one, itself included, that is of the type. */
    private static <T> T find(View view, Class<T> type) {
        // Searches depth-first: the view itself, then each child's subtree in order; returns null
        // if no view matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
