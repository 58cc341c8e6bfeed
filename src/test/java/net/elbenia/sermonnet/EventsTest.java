/*
 * Tests the events screens through real taps: openEvents launches the app, waits for the studio
 * and opens Events from the drawer, and the tests then add and remove events in the system
 * calendar, switch to calendar mode, open an event page and answer the calendar permission
 * request. Calendar writes are checked on the content resolver's shadow, which records inserts and
 * deletes. The month view is read by drawing it onto a canvas that catches circles in the mark
 * colour, and tapped at cells worked out on a grid of seven columns and eight rows, with day rows
 * starting at the third. Geocoding goes through PortlandGeocoder, installed as a shadow by the
 * class configuration.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.aigestudio.datepicker.views.DatePicker;
import cn.aigestudio.datepicker.views.MonthView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.elbenia.sermonnet.adapter.RecyclerViewEventsAdapter;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.fragments.EventFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Events: the drawer's Events row, the list with its calendar buttons, the calendar mode
 * and the event page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = EventsTest.PortlandGeocoder.class)
public class EventsTest {

    /**
     * Two results, one for each of the two permissions the screen asks for;
     * answerCalendarPermission compares by reference, so only this very array grants.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * Denial for both; unlike GRANTED it leaves the permissions ungranted.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void listAddsAndRemovesEventsInTheSystemCalendar() {
        MainActivity activity = openEvents();
        // An events list made for another screen, with no listener yet, leaves this list's buttons here.
        new RecyclerViewEventsAdapter(new ArrayList<Event>()).setOnItemClickListener(null);
        // The list asked for calendar access when it opened; granting it lets the row buttons
        // write.
        answerCalendarPermission(activity, GRANTED);
        ShadowContentResolver calendar = shadowOf(activity.getContentResolver());

        View row = eventRow(activity, "Prayer Evening");
        row.findViewById(R.id.add_event_button).performClick();
        assertEquals(Arrays.asList("Prayer Evening"), insertedTitles(calendar));
        // The event's start is expected two days from today at 19:00 UTC, in epoch seconds;
        // DTSTART holds milliseconds, hence the factor of 1000.
        long start = LocalDate.now(ZoneOffset.UTC).plusDays(2).atTime(19, 0).toEpochSecond(ZoneOffset.UTC);
        assertEquals(start * 1000, (long) calendar.getInsertStatements().get(0).getContentValues().getAsLong(Events.DTSTART));
        // The stored time zone is the device's default zone.
        assertEquals(TimeZone.getDefault().getID(), calendar.getInsertStatements().get(0).getContentValues().getAsString(Events.EVENT_TIMEZONE));
        // An added event swaps its row's Add button for Remove.
        assertEquals(View.VISIBLE, row.findViewById(R.id.remove_event_button).getVisibility());

        row.findViewById(R.id.remove_event_button).performClick();
        // Removing deletes one calendar row and brings the Add button back.
        assertEquals(1, calendar.getDeletedUris().size());
        assertEquals(View.VISIBLE, row.findViewById(R.id.add_event_button).getVisibility());

        // Events earlier this month may still be ahead too; each listed event is added once.
        activity.findViewById(R.id.add_all_events).performClick();
        AppHost.idleFor(200);
        // Skips the single insert made above, keeping only those from add-all.
        List<String> all = insertedTitles(calendar).subList(1, calendar.getInsertStatements().size());
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Prayer Evening", "Baptism Sunday", "Family Picnic")));
        // A set of the titles as large as the list proves no title was inserted twice.
        assertEquals(all.size(), new TreeSet<>(all).size());
        assertEquals("All events have been added to your calendar.", ShadowToast.getTextOfLatestToast());
        // Add-all also switches each row to its Remove button.
        assertEquals(View.VISIBLE, eventRow(activity, "Family Picnic").findViewById(R.id.remove_event_button).getVisibility());
    }

    @Test
    public void calendarModeMarksEventDaysAndFiltersTheListByThePickedDay() {
        final MainActivity activity = openEvents();
        activity.findViewById(R.id.calendarWidget).performClick();
        final DatePicker picker = activity.findViewById(R.id.event_calendar_view);
        // Waits for the picker to be laid out with a height, since the cell arithmetic below
        // divides its size.
        AppHost.idleUntil(() -> picker.isShown() && picker.getHeight() > 0, 10000);
        // Calendar mode hides the add-all button.
        assertFalse(activity.findViewById(R.id.add_all_events).isShown());

        // Events 401 and 402 fall on the 3rd and 17th of this month, 403 two days from today.
        MonthView month = picker.getMonthView();
        // Marked days are drawn as circles in this colour.
        int mark = activity.getResources().getColor(R.color.aquamarine);
        Set<Integer> expected = new TreeSet<>(Arrays.asList(3, 17));
        LocalDate inTwoDays = LocalDate.now(ZoneOffset.UTC).plusDays(2);
        // Event 403 is marked in this month only if two days from today still falls in it.
        if (inTwoDays.getMonthValue() == month.getMonth()) {
            expected.add(inTwoDays.getDayOfMonth());
        }
        assertEquals(expected, markedDays(month, mark));

        // The next-month arrow, at the right of the title row: Baptism Sunday and Family Picnic are marked.
        LocalDate next = LocalDate.now(ZoneOffset.UTC).plusMonths(1).withDayOfMonth(1);
        // x at 13/14 of the width is the middle of the last of seven columns; y at 1/16 of the
        // height is the middle of the first of eight rows.
        tap(month, month.getWidth() * 13 / 14f, month.getHeight() / 16f);
        // Waits for the month to change and for the new month's days, fetched from the server, to
        // be marked.
        AppHost.idleUntil(() -> month.getMonth() == next.getMonthValue()
                && markedDays(month, mark).contains(21), 20000);
        List<java.util.Map<String, List<String>>> asked = AppHost.server().received("getEventDays");
        // The day request for the new month starts at its first day's midnight UTC, in epoch
        // seconds.
        assertEquals(String.valueOf(next.atStartOfDay().toEpochSecond(ZoneOffset.UTC)), asked.get(asked.size() - 1).get("startDate").get(0));
        expected = new TreeSet<>(Arrays.asList(8, 21));
        if (inTwoDays.getMonthValue() == next.getMonthValue()) {
            expected.add(inTwoDays.getDayOfMonth());
        }
        assertEquals(expected, markedDays(month, mark));
        // The left arrow, in the first column of the title row, returns to this month, so day 3
        // below is this month's.
        tap(month, month.getWidth() / 14f, month.getHeight() / 16f);

        tapDay(month, 3);
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.events_list)).contains("Community Breakfast"), 20000);
        assertFalse(AppHost.texts(activity.findViewById(R.id.events_list)).contains("Family Picnic"));
        long day3 = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(3).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        List<java.util.Map<String, List<String>>> received = AppHost.server().received("getEvents");
        // The list is filtered by asking the server for events starting at the picked day's
        // midnight UTC.
        assertEquals(String.valueOf(day3), received.get(received.size() - 1).get("startDate").get(0));

        // Tapping the widget again leaves calendar mode: the whole list returns, the picker is
        // hidden and add-all shows again.
        activity.findViewById(R.id.calendarWidget).performClick();
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.events_list)).contains("Family Picnic"), 20000);
        assertFalse(picker.isShown() && picker.getHeight() > 0);
        assertTrue(activity.findViewById(R.id.add_all_events).isShown());
    }

    @Test
    public void eventPageShowsDetailsAndGeocodedMapAndTogglesTheCalendar() {
        final MainActivity activity = openEvents();
        // Denied on the list, the permission is asked again on the event page and granted there.
        answerCalendarPermission(activity, DENIED);
        eventRow(activity, "Baptism Sunday").performClick();
        // Waits for the event's loaded description before answering the page's request.
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Register with the office."), 30000);
        answerCalendarPermission(activity, GRANTED);

        List<String> texts = AppHost.texts(activity.findViewById(R.id.container));
        // PortlandGeocoder turns the address into 45.52 and -122.67, which the page shows with
        // five decimals.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Baptism Sunday", "Celebrating new life together.",
                "Willamette Riverbank, Portland, OR", "45.52000, -122.67000", "Add to your calendar")));

        TextView button = activity.findViewById(R.id.add_event_button);
        ShadowContentResolver calendar = shadowOf(activity.getContentResolver());
        // On the event page one button toggles, and its label names the action that comes next.
        button.performClick();
        assertEquals(Arrays.asList("Baptism Sunday"), insertedTitles(calendar));
        assertEquals("Remove from your calendar", button.getText().toString());
        button.performClick();
        assertEquals(1, calendar.getDeletedUris().size());
        assertEquals("Add to your calendar", button.getText().toString());
    }

    @Test
    public void listOutlivesAnInterruptedPermissionRequestAndAFailedLoad() {
        final MainActivity activity = openEvents();
        // An empty result array is what an interrupted request delivers; it neither grants nor
        // denies.
        answerCalendarPermission(activity, new int[0]);
        // Blocks studio 101118 on the server so the events load fails; the finally block unblocks
        // it for other tests.
        AppHost.server().setBlocked(101118, true);
        try {
            int before = AppHost.server().log().size();
            activity.findViewById(R.id.calendarWidget).performClick();
            // Waits for the getEvents request that calendar mode sends.
            AppHost.idleUntil(() -> AppHost.requestsSince(before).toString().contains("/api/getEvents?"), 20000);
            AppHost.idleFor(300);
            // After the failed load the progress bar must be hidden, not left showing.
            assertFalse(activity.findViewById(R.id.progressBar).isShown());
        } finally {
            AppHost.server().setBlocked(101118, false);
        }
    }

    @Test
    public void eventScreensShowWithoutStudioArtworkOrEvent() throws Exception {
        final MainActivity activity = AppHost.launch();
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Grace Harbor Church"), 30000);
        // Builds a studio from JSON with this id, an artwork address under /files/art and
        // hasEvents true; the object itself is not kept.
        new Studio(new JSONObject("{'id': 101118, 'artwork': '" + AppHost.server().root() + "/files/art/gone.png', 'hasEvents': true}"));
        AppHost.tapDrawerRow(activity, "Events");
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Family Picnic"), 30000);
        eventRow(activity, "Baptism Sunday").performClick();
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Register with the office."), 30000);

        // An id that no stored event has: the page shows, empty.
        Fragment none = new EventFragment();
        Bundle args = new Bundle();
        args.putInt("EVENT_ID", 999);
        none.setArguments(args);
        activity.setCurrentFragment(none, true);
        // The empty page counts as shown once its view is on screen and its progress bar is
        // hidden.
        AppHost.idleUntil(() -> none.getView() != null && none.getView().isShown()
                && !none.getView().findViewById(R.id.progressBar).isShown(), 30000);
    }

    /** Geocodes the one address that event 404 has. */
    @Implements(Geocoder.class)
    public static class PortlandGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Any other address yields no results, as a geocoder that found nothing would.
            if (!name.startsWith("Willamette Riverbank")) {
                return Collections.emptyList();
            }
            // One address at fixed coordinates, which the event page shows as 45.52000,
            // -122.67000.
            Address address = new Address(Locale.US);
            address.setLatitude(45.52);
            address.setLongitude(-122.67);
            return Collections.singletonList(address);
        }
    }

    private static MainActivity openEvents() {
        final MainActivity activity = AppHost.launch();
        // Grace Harbor Church appearing means the studio has loaded, so the drawer's Events row
        // can be tapped.
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Grace Harbor Church"), 30000);
        AppHost.tapDrawerRow(activity, "Events");
        // Family Picnic in the list means the events have loaded.
        AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.container)).contains("Family Picnic"), 30000);
        return activity;
    }

    /** The user answers the calendar permission dialog that the screen opened. */
    private static void answerCalendarPermission(MainActivity activity, int[] results) {
        // The request the screen made most recently must include WRITE_CALENDAR.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // Reference comparison: only the GRANTED constant grants the permissions to the
        // application, while DENIED and an empty array leave them ungranted.
        if (results == GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // What the framework does when the dialog is answered: the next request may be made.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Delivers the answer with the request's own code and permissions, as the dialog's result
        // would arrive.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static View eventRow(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.events_list);
        // Only rows currently attached to the list are searched, so the wanted row must be laid
        // out, or the test fails naming the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.event_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("No event row " + title);
    }

    private static List<String> insertedTitles(ShadowContentResolver calendar) {
        List<String> titles = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : calendar.getInsertStatements()) {
            // Every insert must go to the calendar's events table.
            assertEquals(Events.CONTENT_URI, insert.getUri());
            titles.add(insert.getContentValues().getAsString(Events.TITLE));
        }
        return titles;
    }

    /** The days of the shown month over which the month view draws a circle in the given colour. */
    private static Set<Integer> markedDays(MonthView month, final int color) {
        final Set<Integer> days = new TreeSet<>();
        final int offset = firstWeekday(month);
        final float w = month.getWidth() / 7f;
        final float h = month.getHeight() / 8f;
        // Drawing onto a canvas that overrides drawCircle records each circle's centre instead of
        // painting it.
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (paint.getColor() == color) {
                    // Cells are 1/7 of the width and 1/8 of the height, with day rows starting at
                    // row 2. For a month starting on Wednesday (offset 3), day 3 sits in row 2,
                    // column 5, so (2 - 2) * 7 + 5 - 3 + 1 = 3.
                    days.add(((int) (cy / h) - 2) * 7 + (int) (cx / w) - offset + 1);
                }
            }
        });
        return days;
    }

    private static void tapDay(MonthView month, int day) {
        // The same grid as markedDays, run backwards: with offset 3, day 3 is cell 5, tapped at x
        // = 5.5 columns and y = 2.5 rows, the middle of that cell.
        int cell = firstWeekday(month) + day - 1;
        tap(month, (cell % 7 + 0.5f) * month.getWidth() / 7f, (cell / 7 + 2.5f) * month.getHeight() / 8f);
    }

    private static void tap(MonthView month, float x, float y) {
        // A press and a release at the same point, 10 ms apart, read as a tap.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int firstWeekday(MonthView month) {
        // Gives 0 for Sunday up to 6 for Saturday, the column of the 1st. The month view counts
        // months from 1 and GregorianCalendar from 0, hence the - 1.
        return new GregorianCalendar(month.getYear(), month.getMonth() - 1, 1).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }
}
