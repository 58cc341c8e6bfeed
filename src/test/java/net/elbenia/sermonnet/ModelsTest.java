/*
 * Checks the model classes against JSON fetched from the stub API server, then reads back what was
 * stored through ActiveAndroid Select queries and the models' own lookups. Most tests build a
 * model more than once from the same JSON and count rows, showing that a repeat replaces the
 * stored row instead of adding one. Tests share the database and the server reached through
 * AppHost. The subscription test also launches MainActivity and polls with idleUntil while
 * background work updates the new-episode totals and the badge preference.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.NewSubscriptionEpisodes;
import net.elbenia.sermonnet.model.Scripture;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models' parsing of the server's JSON and their storage through the ORM: one row per unique
 * id (REPLACE), chained where clauses joined with AND, order and single-row queries.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** The "result" of a GET from the stub server. */
    private static Object result(String query, String... params) throws Exception {
        // Only the call matters here; its return value is dropped before the request goes out
        // through API.execute.
        AppHost.server();
        API.ServerResponse response = API.execute(API.HttpMethod.GET, query, params);
        // The query name is the assertion message, so a failed request names its endpoint.
        assertTrue(query, response.isSuccess());
        // Returns the untyped "result" member, which callers cast to JSONObject or JSONArray
        // depending on the endpoint.
        return response.getJson().get("result");
    }

    @Test
    public void studioIsParsedAndStoredOnce() throws Exception {
        // The parsed object is kept so the same studio can be stored again and edited at the end
        // of the test.
        JSONObject json = (JSONObject) result("getStudioInfo", "studioId", "101118");
        new Studio(json);
        // The constructor and fromJSON both store 101118, and one more studio follows, so the
        // count below must be 2, not 3.
        Studio.fromJSON(json);
        new Studio((JSONObject) result("getStudioInfo", "studioId", "101119"));
        assertEquals(2, new Select().from(Studio.class).execute().size());

        Studio studio = Studio.fromId(101118);
        assertEquals("Grace Harbor Church", studio.getOrganization());
        assertEquals("Pastor Daniel Reyes", studio.getSpeaker());
        assertEquals("office@graceharbor.example", studio.getEmail());
        // Coordinates are doubles, so they are compared within 1e-9.
        assertEquals(45.5152, studio.getLatlng().latitude, 1e-9);
        assertEquals(3, studio.getCustomLinks().size());
        // Custom links and the RSS link come back as absolute URLs under the stub server's root.
        assertEquals(AppHost.server().root() + "/files/page.html?groups", studio.getCustomLinks().get("Small Groups"));
        assertEquals(AppHost.server().root() + "/files/blog.xml", studio.getRssLink());
        assertTrue(studio.hasEvents());
        assertEquals("Give to Grace Harbor", studio.getDonateFromDB().getTitle());
        assertEquals("give@graceharbor.example", studio.getDonateFromDB().getEmail());
        assertEquals("USD", studio.getDonateFromDB().getCurrency());

        Studio other = Studio.fromId(101119);
        // 101119's JSON carries no links, location, events or donate block, so these getters give
        // null or false rather than empty values.
        assertNull(other.getCustomLinks());
        assertNull(other.getLatlng());
        assertFalse(other.hasEvents());
        assertNull(other.getDonateFromDB());
        // An id that was never stored gives null instead of throwing.
        assertNull(Studio.fromId(5));

        // Setting donate to JSONObject.NULL and storing the studio again clears the donate record
        // kept for 101118.
        json.put("donate", JSONObject.NULL);
        new Studio(json);
        assertNull(Studio.fromId(101118).getDonateFromDB());
    }

    @Test
    public void episodeKeepsItsScriptures() throws Exception {
        JSONArray page = (JSONArray) result("getPlaylistPostings", "playlistId", "201", "page", "0");
        // Stores the playlist page from its last entry back to its first.
        for (int i = page.length() - 1; i >= 0; i--) {
            new Episode(page.getJSONObject(i));
        }
        JSONObject json = (JSONObject) result("getPostingInfo", "postingId", "3001");
        new Episode(json);
        // Storing the full posting 3001 a second time must add neither an episode row nor
        // scripture rows.
        new Episode(json);
        // Ten distinct episodes in all; the two scripture rows show the repeat replaced 3001's
        // scriptures instead of doubling them to four.
        assertEquals(10, new Select().from(Episode.class).execute().size());
        assertEquals(2, new Select().from(Scripture.class).execute().size());

        // Episodes are looked up by episode id and playlist id together; the same episode under
        // playlist 202 gives null further down.
        Episode episode = Episode.fromId(3001, 201);
        assertEquals("Grace That Holds", episode.getTitle());
        assertEquals("Pastor Daniel Reyes", episode.getSpeaker());
        assertEquals("Romans: Faith at Work", episode.getSeriesTitle());
        assertEquals(3, (int) episode.getSeriesPart());
        assertEquals("Grace", episode.getCategory().get("Topic"));
        List<Scripture> scriptures = episode.getScripture();
        assertEquals(2, scriptures.size());
        // Joins title, chapter and verse range into one string, for example "Romans 5:1-5", so all
        // four fields are checked at once.
        assertEquals("Romans 5:1-5", scriptures.get(0).getTitle() + " " + scriptures.get(0).getChapter() + ":"
                + scriptures.get(0).getVerseFrom() + "-" + scriptures.get(0).getVerseTo());
        assertEquals("JHN", scriptures.get(1).getAbbreviation());
        // A scripture with no end verse gives null, not 0.
        assertNull(scriptures.get(1).getVerseTo());
        // 3002 was stored only from the playlist page, so page entries carry title and speaker
        // too.
        assertEquals("The Good Shepherd", Episode.fromId(3002, 201).getTitle());
        assertEquals("Elder Maria Chen", Episode.fromId(3002, 201).getSpeaker());
        assertNull(Episode.fromId(3001, 202));
    }

    @Test
    public void eventKeepsItsCalendarLink() throws Exception {
        JSONArray events = (JSONArray) result("getEvents", "studioId", "101118", "page", "0");
        JSONObject json = null;
        // Picks event 403 from page 0; json stays null if that id is missing.
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("id") == 403) {
                json = events.getJSONObject(i);
            }
        }
        Event event = new Event(json);
        assertFalse(event.isInCalendar());
        Uri uri = Uri.parse("content://com.android.calendar/events/7");
        // Stores the calendar link on the event's row.
        event.setCalendarUri(uri);

        // The server JSON has no calendar link, yet storing the event again keeps the one already
        // saved.
        Event again = new Event(json);
        assertEquals(uri, again.getCalendarUri());
        assertEquals(uri, Event.findEventById(403).getCalendarUri());
        assertEquals("Prayer Evening", Event.findEventById(403).getTitle());
        // The stored start date is read as a long and compared with the JSON's value.
        assertEquals(json.getLong("startDate"), (long) Event.findEventById(403).getStartDate());
        // Three constructions of event 403 still leave one row.
        assertEquals(1, new Select().from(Event.class).execute().size());

        again.setCalendarUri(null);
        // Clearing the link with null persists, so a fresh build from the same JSON is not in the
        // calendar.
        assertFalse(new Event(json).isInCalendar());
        assertNull(Event.findEventById(404));
    }

    @Test
    public void subscriptionsKeepPositionsAndTotals() throws Exception {
        MainActivity activity = AppHost.launch();
        new Studio((JSONObject) result("getStudioInfo", "studioId", "101119"));
        // The start stores 101118's new episodes, which count only once it is subscribed.
        AppHost.idleUntil(() -> new Select().from(NewSubscriptionEpisodes.class).execute().size() == 1, 20000);
        assertEquals(0, NewSubscriptionEpisodes.getAllTotals());
        // With no subscriptions the default studio id is -1.
        assertEquals(-1, SubscribeStudio.getDefaultStudioId());

        // Subscriptions take positions in order: 101118 at 1 and 101119 at 2.
        assertTrue(SubscribeStudio.subscribe(101118, activity));
        assertTrue(SubscribeStudio.subscribe(101119, activity));
        // The total is the sum over subscribed studios, 22 for 101118 plus 2 for 101119, and
        // arrives asynchronously.
        AppHost.idleUntil(() -> NewSubscriptionEpisodes.getAllTotals() == 22 + 2, 20000);
        assertEquals(101118, SubscribeStudio.getDefaultStudioId());
        assertEquals(101119, SubscribeStudio.getStudioId(2));

        // Nothing new for 101119 leaves 101118's count as it is.
        NewSubscriptionEpisodes.updateStudioEpisodesInBase(new ArrayList<Episode>(), 101119, 0);
        assertEquals(22, NewSubscriptionEpisodes.getAllTotals());
        // Subscribed again after leaving, 101118 goes after 101119.
        SubscribeStudio.unsubscribe(101118, activity);
        assertTrue(SubscribeStudio.subscribe(101118, activity));
        // Positions are not compacted: 101119 stays at 2, 101118 now sits at 3 and position 1
        // stays empty.
        assertEquals(101118, SubscribeStudio.getStudioId(3));
        AppHost.idleUntil(() -> NewSubscriptionEpisodes.getAllTotals() == 22, 20000);
        // Gone from the cache, each subscribed studio is asked for on its own.
        new Delete().from(Studio.class).execute();
        // The log size marks where to start looking, so both waits see only requests made by
        // cacheSubscribedStudios.
        int from = AppHost.server().log().size();
        SubscribeStudio.cacheSubscribedStudios();
        AppHost.waitForRequest(from, "GET /api/getStudioInfo?studioId=101119");
        AppHost.waitForRequest(from, "GET /api/getStudioInfo?studioId=101118");
        AppHost.idleUntil(() -> Studio.fromId(101118) != null && Studio.fromId(101119) != null, 20000);

        SubscribeStudio.setPosition(101118, 3);
        // The default studio is the one at the lowest occupied position; position 1 is empty and
        // gives -1.
        assertEquals(101119, SubscribeStudio.getDefaultStudioId());
        assertEquals(-1, SubscribeStudio.getStudioId(1));
        // New-episode entries come out in position order, so 101119's is first.
        assertEquals(101119, NewSubscriptionEpisodes.getNewEpisodes().get(0).getStudioId());

        Studio.removeBlockedStudio(101119, false);
        // The blocked studio keeps its row, marked deleted, and loses its subscription; the
        // default moves to 101118.
        assertTrue(Studio.fromId(101119).isDeleted());
        assertFalse(SubscribeStudio.isSubscribed(101119));
        assertEquals(101118, SubscribeStudio.getDefaultStudioId());
        // Dropping 101119 leaves the total at 22, since its count was already 0.
        assertEquals(22, NewSubscriptionEpisodes.getAllTotals());

        // Nothing new since now: every stored total drops to 0, and so does the badge.
        SubscribeStudio.getSubscriptionUpdates(System.currentTimeMillis() / 1000 + 60,
                activity.getPreferences(Context.MODE_PRIVATE));
        // lastUpdate is in seconds and 60 ahead of now, so the server has nothing newer and every
        // total falls to 0.
        AppHost.idleUntil(() -> NewSubscriptionEpisodes.getAllTotals() == 0, 20000);
        // The -1 default tells a missing badge key apart from one that was written as 0.
        AppHost.idleUntil(() -> activity.getPreferences(Context.MODE_PRIVATE)
                .getInt(API.BADGE_TOTAL_NEW_EPISODE_KEY, -1) == 0, 20000);
    }
}
