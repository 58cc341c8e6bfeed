/*
 * Runs the app under Robolectric against the stub server and checks the work around the studio
 * screen. It covers the new-episode badge counted from getSubscriptionUpdates, device registration
 * through RegistrationIntentService, notifications from SermonGcmListenerService and the screens
 * their intents open. It also covers a studio, playlist and episode read from the cache with no
 * network, and a studio the server reports blocked in the subscription list. Helpers at the end
 * drive the UI, read drawer badges and row names, and fake a GCM message. Several checks note the
 * size of AppHost's shared server log first, so later checks see only the requests made after that
 * point.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.iid.InstanceID;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.fragments.AboutFragment;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.ui.fragments.SubscriptionFragment;
import net.elbenia.sermonnet.utils.services.RegistrationIntentService;
import net.elbenia.sermonnet.utils.services.SermonGcmListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The new-episode badge, push registration and notifications, the offline cache and
 * the blocked studio.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The action of the badge broadcast; the receiver registered below filters on it.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void newEpisodeCountShowsOnTheSearchRowAndTheAppIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launcher that shows icon badges listens for the badge broadcast.
        ComponentName launcher = new ComponentName(app.getPackageName(), "BadgeReceiver");
        // Adds a receiver component to the test package and gives it a filter for the badge
        // action, so the package holds a receiver for that broadcast.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));
        // Asks the server directly with lastUpdate=0 for 101118, which gives the count the app
        // should show.
        final int total = new JSONObject(get("/getSubscriptionUpdates?lastUpdate=0&studioIds[]=101118"))
                .getJSONArray("result").getJSONObject(0).getInt("total");
        assertTrue(total > 0);

        final MainActivity activity = AppHost.launch();
        // The app has stored its count once this preference key exists.
        AppHost.idleUntil(() -> activity.getPreferences(Context.MODE_PRIVATE).contains("BADGE_TOTAL_NEW_EPISODE"), 30000);
        activity.getDrawerlayout().openDrawer(Gravity.START);
        // The drawer badge is text, so the expected number is compared as a string.
        AppHost.idleUntil(() -> String.valueOf(total).equals(drawerBadge(activity, "Search")), 10000);

        Intent badge = null;
        // Keeps the last badge broadcast, so the value checked is the latest one sent; with none,
        // badge stays null and the check fails.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_ACTION.equals(broadcast.getAction())) {
                badge = broadcast;
            }
        }
        assertEquals(total, badge.getIntExtra("badge_count", -1));

        // The next start asks only for what is new since this one, in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Counts the earlier requests so the wait below passes only on a new one.
        final int asked = AppHost.server().received("getSubscriptionUpdates").size();
        AppHost.launch();
        AppHost.idleUntil(() -> AppHost.server().received("getSubscriptionUpdates").size() > asked, 30000);
        // received gives one parameter map per request; the last is from the second launch.
        long lastUpdate = Long.parseLong(last(AppHost.server().received("getSubscriptionUpdates")).get("lastUpdate").get(0));
        // The stored lastUpdate must be in seconds, not later than now and at most 120 seconds
        // before it, that is from the first launch.
        assertTrue(lastUpdate > now - 120 && lastUpdate <= now);
    }

    @Test
    public void pushRegistersTheDeviceAndItsNotificationOpensTheEpisode() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launch();
        // Launching starts the registration service, but Robolectric does not run it, so the test
        // builds it and handles the intent itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        Map<String, List<String>> saved = last(AppHost.server().received("saveDevice"));
        // The saved token must equal the one InstanceID gives for the same project number and
        // "GCM" scope.
        assertEquals(token(app), saved.get("device[token]").get(0));
        assertEquals("101118", saved.get("device[studioId]").get(0));

        // A push for a studio other than 101118 shows no notification.
        push(app, 101119L, 3001);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        push(app, 101118L, 3001);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A new sermon", shadowOf(shown.get(0)).getContentTitle().toString());

        // getSavedIntent recovers the intent inside the notification's PendingIntent, which
        // targets MainActivity.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Starting the activity with that intent must land on EpisodeFragment for posting 3001.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Grace That Holds"), 30000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EpisodeFragment);

        // commit writes synchronously, so the next push already sees push notifications switched
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_push", false).commit();
        // Clears the earlier notification, so the zero count below comes from the setting alone.
        app.getSystemService(NotificationManager.class).cancelAll();
        push(app, 101118L, 3001);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void eachPushOpensItsEpisodeAndTheOpenedScreenSurvivesRecreation() {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the studio screen before any push arrives.
        AppHost.waitForText(AppHost.launch(), "Sunday Sermons");
        push(app, 101118L, 3001);
        push(app, 101118L, 3002);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(2, notifications.getAllNotifications().size());
        // Each notification is stored under its episode id, so 3002's intent is fetched by that
        // number and carries its own episode JSON.
        Intent open = shadowOf(notifications.getNotification(3002).contentIntent).getSavedIntent();
        assertTrue(open.getStringExtra("episode").contains("\"id\":3002"));

        // Opened from the push, moved on to About, then turned with the drawer open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        AppHost.tapDrawerRow(controller.get(), "About & Links");
        AppHost.openDrawer(controller.get());
        // After moving to About and opening the drawer, recreation must keep About rather than
        // reopen the episode from the push intent.
        MainActivity activity = controller.recreate().get();
        AppHost.idleFor(200);
        assertTrue(AppHost.current(activity) instanceof AboutFragment);
        // The drawer still works after recreation: Blog loads the feed's first item.
        AppHost.tapRow((ListView) activity.findViewById(R.id.navigation_list), "Blog");
        AppHost.waitForText(activity, "Advent Readings for Families");
    }

    @Test
    public void offlineTheStudioPlaylistAndEpisodeComeFromTheCache() {
        MainActivity online = AppHost.launch();
        // The first, online pass fills the cache.
        openStudioPlaylistAndEpisode(online);

        // Started again without a connection, as a new process: no images in memory.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clearing Glide's memory cache means images must come from disk, as in a new process.
        Glide.get(online).clearMemory();
        int requestsBefore = AppHost.server().log().size();
        MainActivity offline = AppHost.launch();
        openStudioPlaylistAndEpisode(offline);
        for (String request : AppHost.requestsSince(requestsBefore)) {
            // None of the four data endpoints may be asked for while offline; other requests are
            // allowed.
            assertFalse(request, request.matches(".*(getStudioInfo|getPlaylists|getPlaylistPostings|getPostingInfo).*"));
        }
    }

    @Test
    public void blockedStudioGivesWayToSubscriptionsThatReorderByDragging() throws Exception {
        final MainActivity activity = AppHost.launch();
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Grace Harbor Church"), 30000);
        // Stores 101119 in the database, which the overwrite below relies on.
        StudioFragment.loadStudioInfo(101119L);
        AppHost.idleUntil(() -> Studio.fromId(101119L) != null, 10000);
        // Riverside without artwork: its rows show the placeholder, not a recycled row's artwork.
        new Studio(new JSONObject(get("/getStudioInfo?studioId=101119")).getJSONObject("result").put("artwork", ""));
        assertTrue(SubscribeStudio.subscribe(101118L, activity));
        assertTrue(SubscribeStudio.subscribe(101119L, activity));

        // 101118 is reported blocked only while Media loads; finally unblocks it even if the wait
        // fails, so the server returns to normal.
        AppHost.server().setBlocked(101118L, true);
        try {
            AppHost.tapDrawerRow(activity, "Media");
            AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SubscriptionFragment, 30000);
            // Gives the toast and list time to appear after the fragment is shown.
            AppHost.idleFor(500);
        } finally {
            AppHost.server().setBlocked(101118L, false);
        }
        assertEquals("This ministry is no longer available.", ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.itemsList);
        assertEquals(Arrays.asList("Grace Harbor Church", "Riverside Fellowship"), studioNames(list));
        // The blocked studio stays in the list, first, with its indicator shown.
        assertTrue(list.getChildAt(0).findViewById(R.id.blockedIndicator).isShown());
        // Binds row 0 (101118, with artwork) and then row 1 (101119, without), so a wrong icon
        // would be the one left by row 0.
        assertTrue(AppHost.rebind((BaseAdapter) list.getAdapter(), list, R.id.studioIcon, 0, 1) instanceof BitmapDrawable);

        // Long-press the second row and drag it above the first.
        View second = list.getChildAt(1);
        float x = list.getWidth() / 2f;
        // from and to are the vertical centres of the second and first rows; x is the list's
        // horizontal centre.
        float from = second.getTop() + second.getHeight() / 2f;
        float to = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding for 1000 ms of idle time before moving makes the press a long-press that starts
        // the drag.
        AppHost.idleFor(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, to, 0));
        AppHost.idleFor(200);
        assertEquals(Arrays.asList("Riverside Fellowship", "Grace Harbor Church"), studioNames(list));
        // Dragging 101119 to the top makes it the default studio.
        assertEquals(101119L, SubscribeStudio.getDefaultStudioId());

        // Both match the search: Riverside first, then Grace Harbor.
        ((SearchView) AppHost.menuItem(activity, R.id.search_btn_active_bar).getActionView()).setQuery("r", false);
        ListView found = activity.findViewById(R.id.searchList);
        // In the search list 101119 comes first, so rows are bound 1 then 0 to put the row without
        // artwork after the one with artwork.
        assertTrue(AppHost.rebind((BaseAdapter) found.getAdapter(), found, R.id.studioIcon, 1, 0) instanceof BitmapDrawable);
    }

    /**
     * Waits for the studio screen, opens the first playlist, scrolls to "The Good Shepherd" and
     * taps it, then waits until that episode's screen shows its text. If no row matches, nothing
     * is tapped and the final wait times out.
     */
    private static void openStudioPlaylistAndEpisode(final MainActivity activity) {
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).containsAll(
                Arrays.asList("Grace Harbor Church", "Sunday Sermons")), 30000);
        ListView playlists = activity.findViewById(R.id.playLists);
        // Clicks row 0 with a view freshly built by the adapter, not an on-screen child.
        playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
        AppHost.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.episodeList)).getChildCount() > 0, 30000);
        // Scroll the list to the episode and tap it.
        RecyclerView episodes = activity.findViewById(R.id.episodeList);
        for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
            // A RecyclerView holds views only for laid-out positions, so each position is scrolled
            // to and given 50 ms before its holder is read.
            episodes.scrollToPosition(i);
            AppHost.idleFor(50);
            View row = episodes.findViewHolderForAdapterPosition(i).itemView;
            if (AppHost.texts(row).contains("The Good Shepherd")) {
                row.performClick();
                break;
            }
        }
        AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EpisodeFragment
                && AppHost.texts(activity.findViewById(R.id.container)).contains("John 10 and the voice we follow."), 30000);
    }

    /**
     * Builds a message in the extras the listener reads and runs the service's start command
     * directly. The episode JSON always names playlist 201.
     */
    private static void push(Application app, long studioId, int episodeId) {
        // GCM hands every data field over as a string.
        Intent message = new Intent(app, SermonGcmListenerService.class)
                .putExtra("from", "1234567890")
                .putExtra("title", "A new sermon")
                .putExtra("text", "Grace That Holds")
                .putExtra("type", "push_new_episode")
                .putExtra("id", String.valueOf(episodeId))
                .putExtra("episode", "{\"id\":" + episodeId + ",\"playlistId\":201,\"studioId\":" + studioId + "}");
        Robolectric.buildService(SermonGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private static String token(Application app) {
        try {
            // The same token request the device registration sends; the IOException is rethrown
            // unchecked because the helper declares none.
            return InstanceID.getInstance(app).getToken(app.getString(R.string.project_number), "GCM", null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the first adapter item equal to the title and builds a fresh row view to read its
     * badge; no match throws AssertionError.
     */
    private static String drawerBadge(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                View row = list.getAdapter().getView(i, null, list);
                return ((TextView) row.findViewById(R.id.menuItemBadge)).getText().toString();
            }
        }
        throw new AssertionError("No drawer row " + title);
    }

    /**
     * Reads only the rows currently laid out as children, in screen order.
     */
    private static List<String> studioNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.studioName)).getText().toString());
        }
        return names;
    }

    /**
     * Throws on an empty list.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Reads the raw response body as UTF-8 text, for answers taken from the server directly.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(AppHost.server().url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
