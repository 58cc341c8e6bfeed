/*
 * Drives the episode screens end to end under Robolectric by tapping real views: each test starts
 * the app through AppHost.launch, moves through the studio screen, a playlist and an episode, and
 * checks texts, visibility and the requests logged by AppHost.server(). Request checks take the
 * log size before an action and read only later entries, so earlier traffic cannot satisfy an
 * assertion. Every wait goes through waitFor, which hands a condition and a 20000 limit to
 * AppHost.idleUntil. The player is a separate MediaActivity built from the intent the episode page
 * starts. Tests that set the cast-device property or the default time zone restore them in finally
 * blocks.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.cast.StandInCastDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.NewSubscriptionEpisodes;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.activities.MediaActivity;
import net.elbenia.sermonnet.ui.fragments.EpisodeListFragment;
import net.elbenia.sermonnet.ui.fragments.NewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A playlist's episodes, an episode's page, the player, live and PDF, each reached from
 * the launcher by tapping a playlist on the studio screen and then an episode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, which "Read more" rests on
public class EpisodeScreensTest {

    @Test
    public void playlistListsEpisodesAndLoadsTheNextPageOnScroll() {
        MainActivity activity = AppHost.launch();
        // The log size before opening the playlist marks where this test's requests begin;
        // requestsSince(from) reads only entries made after it.
        int from = AppHost.server().log().size();
        final RecyclerView list = openPlaylist(activity, "Sunday Sermons");
        // Opening the playlist fetches page 0 alone; page 1 must wait for a scroll to the end.
        assertTrue(AppHost.requestsSince(from).contains("GET /api/getPlaylistPostings?playlistId=201&page=0"));
        assertFalse(AppHost.requestsSince(from).contains("GET /api/getPlaylistPostings?playlistId=201&page=1"));
        assertTrue(AppHost.texts(list).contains("Grace That Holds"));

        // Each poll scrolls to the current last row again, because the second page only extends
        // the list after it arrives; the wait ends once its last episode, First Light, is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return AppHost.texts(list).contains("First Light");
            }
        });
        assertTrue(AppHost.requestsSince(from).contains("GET /api/getPlaylistPostings?playlistId=201&page=1"));
        // The two pages together give 12 rows.
        assertEquals(12, list.getAdapter().getItemCount());

        // An episode list made for another screen, with no listener yet, leaves this list's taps here.
        new RecyclerViewEpisodeAdapter(EpisodeList.getInstance()).setOnItemClickListener(null);
        // Back from an episode gives a new list view over the kept list; scrolling on asks for no page it holds.
        AppHost.row(list, "First Light").performClick();
        waitForTitle(activity, "First Light");
        // The log position is taken again so that only requests made after going back are checked.
        from = AppHost.server().log().size();
        activity.onBackPressed();
        RecyclerView again = waitForView(activity, R.id.episodeList);
        again.scrollToPosition(again.getAdapter().getItemCount() - 1);
        // Gives a page request, if one were made, a second to show up in the log.
        AppHost.idleFor(1000);
        // Page 1 is already held, so reaching the end again must not fetch it, and the count stays
        // 12 with no rows doubled.
        assertFalse(AppHost.requestsSince(from).contains("GET /api/getPlaylistPostings?playlistId=201&page=1"));
        assertEquals(12, again.getAdapter().getItemCount());
    }

    @Test
    public void playlistWithABrokenOrNoArtworkStillListsItsEpisodes() {
        MainActivity activity = AppHost.launch();
        // Waiting for a playlist title means the studio screen has loaded before its fragment is
        // replaced.
        AppHost.waitForText(activity, "Sunday Sermons");
        Bundle args = new Bundle(); // as the studio screen opens a playlist that has no artwork
        args.putLong("PLAYLIST_ID", 211);
        args.putString("PLAYLIST_NAME", "Romans: Faith at Work");
        EpisodeListFragment playlist = new EpisodeListFragment();
        playlist.setArguments(args);
        // Shows the playlist as the current screen; its first episode appearing proves it listed
        // without artwork.
        activity.setCurrentFragment(playlist, true);
        AppHost.waitForText(activity, "Romans 1: Not Ashamed");

        // The server has no file at this series' artwork address; offline it comes from the cache.
        activity.onBackPressed();
        // The first open runs online, so the series' artwork address is tried and its episodes
        // still load.
        openSeries(activity, "Psalms of Ascent", "Psalm 121: My Help");
        activity.onBackPressed();
        // A null active network makes the connectivity service report no connection, so the second
        // open runs offline and must still list Psalm 121.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openSeries(activity, "Psalms of Ascent", "Psalm 121: My Help");
    }

    @Test
    public void episodeShowsItsDetailsReadMoreAndShare() {
        MainActivity activity = openEpisode(AppHost.launch(), "Sunday Sermons", "Grace That Holds");
        List<String> texts = AppHost.texts(activity);
        // The episode's date is expected two days before now (86400000 ms per day), formatted in
        // the device's own short date format so the check follows the locale.
        String date = android.text.format.DateFormat.getDateFormat(activity)
                .format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        // Each of these must be the whole text of some view; the scripture text ends each
        // reference with a newline.
        for (String text : new String[]{"Grace That Holds", date, "Pastor Daniel Reyes",
                "Romans: Faith at Work 3", "Romans 5:1-5\nJohn 3:16\n", "Audio", "Video", "PDF"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // Category labels and their values sit in two multi-line texts, one line per category.
        assertTrue(texts.toString(), texts.contains("Audience:\nTopic:\n") && texts.contains("Everyone\nGrace\n"));
        // This is not a live episode, so the live button stays hidden.
        assertFalse(activity.findViewById(R.id.liveBtn).isShown());
        assertEquals("Grace That Holds", activity.getSupportActionBar().getTitle());

        // The description is long enough to be cut, so Read more shows; tapping it swaps in the
        // full description and relabels the button.
        TextView more = activity.findViewById(R.id.readMoreBtn);
        assertTrue(more.isShown());
        more.performClick();
        // Half a second lets the toggle's layout changes run before they are checked.
        AppHost.idleFor(500);
        assertEquals("Read less", more.getText().toString());
        assertTrue(activity.findViewById(R.id.episodeDescription).isShown());
        assertFalse(activity.findViewById(R.id.episodeShortDescription).isShown());

        // The share menu's provider keeps its intent in the library's (hidden) chooser model.
        Object model = ReflectionHelpers.callStaticMethod(ShareActionProvider.class.getClassLoader(),
                "android.support.v7.widget.ActivityChooserModel", "get", ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // The shared text quotes the title and links the server's page for episode 3001.
        assertEquals("I'm listening to \"Grace That Holds\" " + AppHost.server().root()
                + "/files/page.html?episode=3001\nusing SermonNet app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeWithoutOptionalPartsHidesTheirRows() {
        MainActivity activity = openEpisode(AppHost.launch(), "Sunday Sermons", "The Good Shepherd");
        List<String> texts = AppHost.texts(activity);
        assertTrue(texts.toString(), texts.contains("Elder Maria Chen") && texts.contains("John 10 and the voice we follow."));
        // This episode has no series, scripture, categories, PDF or long description, so each of
        // those rows must be hidden while audio and video stay.
        for (int id : new int[]{R.id.readMoreBtn, R.id.seriesTv, R.id.scriptureTv, R.id.categoriesContentTv,
                R.id.pdfBtn, R.id.liveBtn}) {
            // The resource name in the failure message tells which row was shown.
            assertFalse(activity.getResources().getResourceEntryName(id) + " in " + texts,
                    activity.findViewById(id).isShown());
        }
        assertTrue(activity.findViewById(R.id.audioBtn).isShown() && activity.findViewById(R.id.videoBtn).isShown());
    }

    @Test
    public void videoPlaysWithQualityMenuControlsShareStatsAndCasting() {
        MainActivity activity = openEpisode(AppHost.launch(), "Sunday Sermons", "Grace That Holds");
        int from = AppHost.server().log().size();
        // The cast device name is read from this system property; clearing it in finally keeps
        // later tests from seeing a device.
        System.setProperty(MediaRouter.CAST_DEVICE_PROPERTY, "Living Room TV");
        try {
            // The player first plays the auto-quality stream.
            Activity player = openPlayer(activity, R.id.videoBtn, "stream.m3u8?q=auto\nplaying");
            assertTrue(AppHost.texts(player.findViewById(R.id.titleBar)).contains("Grace That Holds"));
            Spinner quality = player.findViewById(R.id.mediaQuality);
            // Four quality choices in this order, so index 3 below is Low.
            assertEquals(Arrays.asList("Auto", "High", "Medium", "Low"), items(quality));
            // Starting video counts one VIDEO view of episode 3001 with the server.
            AppHost.waitForRequest(from, "GET /api/incrementMediaStats?type=VIDEO&postingId=3001");

            quality.setSelection(3);
            // Picking Low switches the source to q=low and playback continues.
            waitForPlayer(player, "stream.m3u8?q=low\nplaying");
            player.findViewById(R.id.pauseButton).performClick();
            assertTrue(videoLabel(player).contains("paused") && player.findViewById(R.id.playButton).isShown());
            player.findViewById(R.id.playButton).performClick();
            assertTrue(videoLabel(player).contains("playing") && player.findViewById(R.id.pauseButton).isShown());

            SeekBar seek = player.findViewById(R.id.player_seek_bar);
            // A press and release at three quarters of the bar seeks there; in a 10:00 video that
            // is about 7:30, so progress must exceed 5:00 (300000 ms).
            touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() * 3 / 4);
            touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 3 / 4);
            int at = seek.getProgress(); // the video starts at 0, so progress is the playhead
            assertTrue(at > 300000);
            // The label's time is rebuilt from the bar: for at = 450000 ms, at / 60000 = 7 and at
            // / 1000 % 60 = 30, giving "playing 7:30 / 10:00".
            assertTrue(videoLabel(player).endsWith(String.format("playing %d:%02d / 10:00", at / 60000, at / 1000 % 60)));

            player.findViewById(R.id.full_screen_btn).performClick();
            assertTrue(player.findViewById(R.id.full_screen_exit_btn).isShown());
            // Full screen shows the exit button and sets the fullscreen system UI flag on the
            // window.
            assertTrue((player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

            player.findViewById(R.id.shareBtn).performClick();
            // Share starts a chooser whose EXTRA_INTENT holds the share intent, with the same text
            // as the episode page's share.
            Intent chooser = shadowOf(player).getNextStartedActivity();
            assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                    .startsWith("I'm listening to \"Grace That Holds\" " + AppHost.server().root()));

            View castButton = player.findViewById(R.id.mediaButton);
            assertTrue(castButton.isShown());
            // Casting hands playback to the device named by the property.
            castButton.performClick();
            waitForPlayer(player, "Now playing on Living Room TV");
            // The device connected last is the one the player cast to; the wait ends once it
            // reports playing.
            final StandInCastDevice tv = StandInCastDevice.getLastConnected();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return tv.getState() == StandInCastDevice.STATE_PLAYING;
                }
            });
            // The device gets the Low stream chosen before casting, not the auto one.
            assertEquals(AppHost.server().root() + "/files/stream.m3u8?q=low", tv.getUrl());
            assertEquals("Grace That Holds", tv.getTitle());
        } finally {
            System.clearProperty(MediaRouter.CAST_DEVICE_PROPERTY);
        }
    }

    @Test
    public void videoWithAStartTimeShowsTimesFromItInAnyZoneAndResumesWhereCastingLeftOff() {
        // The default zone is saved for the finally block; a zone with a half-hour offset shows
        // whether the player's times move with the zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        System.setProperty(MediaRouter.CAST_DEVICE_PROPERTY, "Living Room TV");
        try {
            MainActivity activity = openEpisode(AppHost.launch(), "Sunday Sermons", "The Good Shepherd");
            Activity player = openPlayer(activity, R.id.videoBtn, "stream.m3u8?q=auto\nplaying");
            // The video starts at 1:00 of its 10:00.
            assertEquals("09:00", ((TextView) player.findViewById(R.id.end_seek_bar_position)).getText().toString());
            player.findViewById(R.id.mediaButton).performClick();
            // Waits until the last connected device plays this episode, not one left from an
            // earlier test.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    StandInCastDevice tv = StandInCastDevice.getLastConnected();
                    return "The Good Shepherd".equals(tv.getTitle()) && tv.getState() == StandInCastDevice.STATE_PLAYING;
                }
            });
            player.findViewById(R.id.mediaButton).performClick(); // stop casting
            // Ending the cast pauses locally at the playhead the device had, which must read as a
            // time beginning 1:0, next to the start time.
            assertTrue(videoLabel(player), videoLabel(player).contains("paused 1:0"));
        } finally {
            System.clearProperty(MediaRouter.CAST_DEVICE_PROPERTY);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void leavingAnEpisodeBeforeItGoesLiveStopsItsCountdown() {
        MainActivity activity = openEpisode(AppHost.launch(), "Live Services", "Evening Prayer Live");
        assertTrue(activity.findViewById(R.id.episodeLive).isShown()); // counting down to its start in 3 hours
        // Back leaves the page while its countdown is still running.
        activity.onBackPressed();
        int from = AppHost.server().log().size();
        // Moves the main looper four hours on, past the broadcast's start, so any timer still
        // posted would fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        AppHost.idleFor(1000);
        // The page's info request for posting 3022 must not be made once the page is gone.
        assertFalse(AppHost.requestsSince(from).toString(),
                AppHost.requestsSince(from).contains("GET /api/getPostingInfo?playlistId=203&postingId=3022"));
    }

    @Test
    public void liveOpensThePlayerOnlyWhenOnAir() {
        MainActivity activity = AppHost.launch();
        RecyclerView live = openPlaylist(activity, "Live Services");
        // The row's countdown label is kept so it can be read after its list is left.
        final TextView countdown = AppHost.row(live, "Evening Prayer Live").findViewById(R.id.episodeLiveIndicate);
        // The list's countdowns write a text starting "Live: " once they run.
        waitFor(() -> countdown.getText().toString().startsWith("Live: "));
        AppHost.row(live, "Evening Prayer Live").performClick();
        waitForTitle(activity, "Evening Prayer Live");
        // The list's countdowns stop with its screen.
        String left = countdown.getText().toString();
        AppHost.idleFor(2000);
        // Two seconds of idling must leave the label as it was.
        assertEquals(left, countdown.getText().toString());
        activity.findViewById(R.id.liveBtn).performClick();
        AppHost.idleFor(300);
        // A broadcast not yet on air only shows a toast, and no activity is started.
        assertEquals("This broadcast is not on air right now.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        RecyclerView list = waitForView(activity, R.id.episodeList);
        AppHost.row(list, "Sunday Worship Live").performClick();
        waitForTitle(activity, "Sunday Worship Live");
        // This broadcast is on air, so its page shows ON AIR and the live button opens the player.
        assertTrue(AppHost.texts(activity).contains("ON AIR"));
        int from = AppHost.server().log().size();
        // The live stream is asked for with live=1.
        Activity player = openPlayer(activity, R.id.liveBtn, "stream.m3u8?live=1\nplaying");
        assertTrue(AppHost.texts(player.findViewById(R.id.control_panel)).contains("LIVE"));
        // The stats count a LIVE view of posting 3021.
        AppHost.waitForRequest(from, "GET /api/incrementMediaStats?type=LIVE&postingId=3021");
    }

    @Test
    public void newEpisodesListStopsItsCountdownsWithItsScreen() {
        // The list of a subscription's new episodes, shown when the app serves many studios.
        MainActivity activity = AppHost.launch();
        // Subscribing to studio 101118 must succeed; the wait then lasts until its new episodes
        // are counted, so the new-episodes screen has rows to show.
        assertTrue(SubscribeStudio.subscribe(101118, activity));
        waitFor(() -> NewSubscriptionEpisodes.getAllTotals() > 0);
        activity.setCurrentFragment(new NewFragment(), true);
        RecyclerView list = waitForView(activity, R.id.episodeList);
        final TextView countdown = AppHost.row(list, "Evening Prayer Live").findViewById(R.id.episodeLiveIndicate);
        waitFor(() -> countdown.getText().toString().startsWith("Live: "));
        // Back leaves the new-episodes screen; its row's countdown label must then stop changing.
        activity.onBackPressed();
        String left = countdown.getText().toString();
        AppHost.idleFor(2000);
        assertEquals(left, countdown.getText().toString());
    }

    @Test
    public void pdfLoadsInTheWebViewAndIsCounted() {
        MainActivity activity = openEpisode(AppHost.launch(), "Sunday Sermons", "Grace That Holds");
        int from = AppHost.server().log().size();
        activity.findViewById(R.id.pdfBtn).performClick();
        WebView web = waitForView(activity, R.id.pdfView);
        // The PDF is shown through Google Docs' embedded viewer, with the file's address
        // URL-encoded as the url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(AppHost.server().root() + "/files/notes.pdf"),
                shadowOf(web).getLastLoadedUrl());
        // Opening it counts a pdf view, in lower case in the request, of episode 3001.
        AppHost.waitForRequest(from, "GET /api/incrementMediaStats?type=pdf&postingId=3001");
    }

    // ---- helpers ----

    private static void waitFor(Callable<Boolean> condition) {
        // All waits share the 20000 limit passed to AppHost.idleUntil.
        AppHost.idleUntil(condition, 20000);
    }

    private static <T extends View> T waitForView(final Activity activity, final int id) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View v = activity.findViewById(id);
                // A RecyclerView also needs at least one child, so callers can look up its rows
                // right away.
                return v != null && v.isShown() && (!(v instanceof RecyclerView) || ((RecyclerView) v).getChildCount() > 0);
            }
        });
        // Looked up again after the wait; the result is cast to the caller's view type.
        return activity.findViewById(id);
    }

    /** Idles until the player's window shows a text that holds this part. */
    private static void waitForPlayer(final Activity player, final String part) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The texts are joined by List.toString with ", " between them, so a part holding
                // a newline, such as "stream.m3u8?q=auto\nplaying", must sit within one text.
                return AppHost.texts(player.getWindow().getDecorView()).toString().contains(part);
            }
        });
    }

    private static void waitForTitle(final Activity activity, final String title) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView t = activity.findViewById(R.id.episodeTitle);
                // Only a shown title equal to the wanted one counts, so a page left from an
                // earlier episode does not end the wait.
                return t != null && t.isShown() && t.getText().toString().equals(title);
            }
        });
    }

    /** Taps the playlist row with this title on the studio screen and waits for its episodes. */
    private static RecyclerView openPlaylist(MainActivity activity, String title) {
        AppHost.waitForText(activity, title);
        // Playlists are rows of the playLists ListView on the studio screen.
        AppHost.tapRow((ListView) activity.findViewById(R.id.playLists), title);
        return waitForView(activity, R.id.episodeList);
    }

    private static void openSeries(MainActivity activity, String series, String episode) {
        AppHost.waitForText(activity, "Sunday Sermons");
        // Series have their own list, seriesLists, on the same studio screen.
        AppHost.tapRow((ListView) activity.findViewById(R.id.seriesLists), series);
        AppHost.waitForText(activity, episode);
    }

    private static MainActivity openEpisode(MainActivity activity, String playlist, String episode) {
        AppHost.row(openPlaylist(activity, playlist), episode).performClick();
        waitForTitle(activity, episode);
        return activity;
    }

    /** Taps a media button on the episode page and starts the player it asks for. */
    private static Activity openPlayer(MainActivity activity, int button, String playing) {
        activity.findViewById(button).performClick();
        // Robolectric records the started intent instead of launching it, and the test builds the
        // player activity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and shown.
        final Activity player = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        waitForPlayer(player, playing);
        waitFor(new Callable<Boolean>() { // the controls are set up on the first progress event
            public Boolean call() {
                // 100 is a SeekBar's default maximum, so any other maximum means the player has
                // set the bar to the media's length.
                return ((SeekBar) player.findViewById(R.id.player_seek_bar)).getMax() != 100;
            }
        });
        return player;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its label, such as "Auto" for the first.
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    /** The stand-in player's own label: source, play state and playhead. */
    private static String videoLabel(Activity player) {
        // The first text inside the video view is that label.
        return AppHost.texts(player.findViewById(R.id.brightcove_video_view)).get(0);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event is placed at mid-height, so only x chooses the position along the bar.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, which returns the obtained event to its pool.
        event.recycle();
    }
}
