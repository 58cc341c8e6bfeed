/*
 * Shows the studio's events as a paged list or, in calendar mode, as a month picker with marked
 * days above a list limited to one picked day, and copies events into the device calendar through
 * CalendarContract. onCreate checks the calendar permission and builds the adapter over
 * eventsList, so it must run before onCreateView, which wires the picker, loads the artwork and
 * asks for the first unfiltered page. A month change calls getDatesWithEvents to mark days. A
 * picked day sets startDateForList and reloads page 0, and scrolling appends later pages for the
 * same start. The menu toggles isCalendarMode, and isPermissionGranted gates every calendar insert
 * and delete.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEventsAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of all available events and an ability to add all of them to
 * the system calendar, if the appropriate permission has been granted.
 */
public class EventsListFragment extends BaseFragment {
    public final static String TAG = "EventsListFragment";


    /**
     * Built over eventsList itself, so the list changes made by loadEvents become visible once
     * notifyDataSetChanged is called.
     */
    private RecyclerViewEventsAdapter adapter;

    /**
     * Filled only by loadEvents. Adapter positions index straight into it, so its order must match
     * what the adapter shows.
     */
    private List<Event> eventsList;

    private DatePicker picker;
    /**
     * Keys in year-month-day form with no zero padding: the fifth day of the third month ends in
     * "-3-5". Entries are only appended, so days from months shown earlier stay in the list.
     */
    private List<String> datesWithEvents = new ArrayList<>();
    /**
     * The first and last day of the month shown in the picker, in UTC milliseconds. The time of
     * day is whatever the Calendar held when onMonthChange ran, and getDatesWithEvents resets it.
     */
    private long pickerStartDate;
    private long pickerEndDate;
    private RecyclerView eventsListView;
    private AppBarLayout appBarLayout;
    /**
     * Starts in the device zone holding the current moment, which picks the picker's opening
     * month. onDatePicked switches it to UTC for good.
     */
    private Calendar calendar;
    /**
     * Unix seconds for the start of the list window. Zero means no date filter: loadEvents then
     * sends no dates at all.
     */
    private long startDateForList;

    /**
     * False at start, so the list mode comes first. Only the menu item flips it.
     */
    private boolean isCalendarMode;
    private TextView addAllEventsBtn;
    private ProgressBar progressBar;
    private boolean isPermissionGranted;
    /**
     * Only the newest loadEvents task is kept. onDetach cancels it, and the getDatesWithEvents
     * tasks are not stored here.
     */
    private AsyncTask loadEventsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to user's calendar, we need to request it.
            String[] requestPermissions = new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
            // Request code 0 is the one matched in onRequestPermissionsResult. Until the user
            // answers, isPermissionGranted stays false.
            this.requestPermissions(requestPermissions, 0);
        } else {
            // We already have permission to write.
            isPermissionGranted = true;
        }
        eventsList = new ArrayList<>();
        adapter = new RecyclerViewEventsAdapter(eventsList);
        // Reads the theme flag from the activity's private preferences. It falls back to false
        // when the flag has never been written.
        boolean isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);
        adapter.setDark(isDark);
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The title is set only when both the activity and its action bar exist.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.custom_menu_events));
        }
        final View rootView = inflater.inflate(R.layout.fragment_events_list, container, false);
        // The root stays hidden until the blurred studio artwork arrives, or fails to, and fades
        // it in over 1000 ms. Without a studio it is shown at once.
        rootView.setVisibility(View.GONE);
        appBarLayout = rootView.findViewById(R.id.app_bar);
        picker = rootView.findViewById(R.id.event_calendar_view);
        // Each month shown in the picker sets the UTC bounds of that month and requests the days
        // with events.
        picker.setOnMonthChangeListener(new DatePicker.OnMonthChangeListener() {

            @Override
            public void onMonthChange(int year, int month) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Picker months are 1-based and Calendar months 0-based, so 1 is subtracted here
                // and added back in setDate below.
                calendar.set(year, month - 1, 1);
                // The minimum is always 1, and the maximum follows the month. Picker month 4
                // becomes Calendar month 3, and lastDay comes out as 30.
                int firstDay = calendar.getActualMinimum(Calendar.DATE);
                int lastDay = calendar.getActualMaximum(Calendar.DATE);
                calendar.set(Calendar.DATE, firstDay);
                pickerStartDate = calendar.getTimeInMillis();
                calendar.set(Calendar.DATE, lastDay);
                pickerEndDate = calendar.getTimeInMillis();
                getDatesWithEvents();
            }
        });
        picker.setFestivalDisplay(false);
        picker.setDeferredDisplay(false);
        picker.setHolidayDisplay(false);
        picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        // Single mode lets one day be picked at a time, which is the string onDatePicked receives.
        picker.setMode(DPMode.SINGLE);
        // Marks each day passed to setDaysWithDecorT with a filled aquamarine circle whose radius
        // is a quarter of the cell width. An 80 px cell gets a 20 px dot.
        picker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorT(Canvas canvas, Rect rect, Paint paint) {
                paint.setColor(getResources().getColor(R.color.aquamarine));
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 4, paint);
            }
        });

        // The same studio id is sent with both event queries.
        Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
        if (studio != null) {
            // The artwork is fetched at its original size as a bitmap. Both callbacks fade the
            // root in, so it never stays hidden once Glide answers.
            Glide.with(this)
                    .load(studio.getArtwork())
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                GlideAnimation<? super Bitmap> glideAnimation) {
                            // The bitmap, passed through Blur.blur, becomes the whole fragment's
                            // background.
                            rootView.setBackgroundDrawable(Blur.blur(bitmap, getContext()));
                            AnimationUtils.showViewWithDuration(rootView, 1000);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the view is still faded in, only without the background.
                            AnimationUtils.showViewWithDuration(rootView, 1000);
                        }
                    });
        }
        else {
            rootView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
        }

        addAllEventsBtn = rootView.findViewById(R.id.add_all_events);
        eventsListView = rootView.findViewById(R.id.events_list);
        progressBar = rootView.findViewById(R.id.progressBar);
        eventsListView.setHasFixedSize(false);
        eventsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        eventsListView.setItemAnimator(new DefaultItemAnimator());
        eventsListView.setAdapter(adapter);
        eventsListView.setItemAnimator(new DefaultItemAnimator());

        startDateForList = 0;
        // Page 0 with no start date asks for the unfiltered first page, which replaces the empty
        // list.
        loadEvents(startDateForList, 0);

        // Must follow the findViewById calls above, because the listeners reach the picker, list
        // and button through these fields.
        setListeners();
        setHasOptionsMenu(true);

        // isCalendarMode is false on the first run, so the app bar gets zero height. A recreated
        // view keeps whatever mode the fragment instance held.
        setCalendarModeAppBar();
        return rootView;
    }

    /**
     * Asks the server which days of the picker's current month have events, turns each start time
     * into a day key and marks those days in the picker.
     */
    private void getDatesWithEvents() {
        new AsyncTask<Void, List<String>, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                ArrayList<String> params = new ArrayList<>();
                params.add("studioId");
                params.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));
                params.add("startDate");
                // The month bounds are rebuilt in UTC, where onMonthChange made them: the first
                // day's start at 00:00:00 and, below, the last day's end at 23:59:59, both sent as
                // Unix seconds. Milliseconds are not reset; the division by 1000 drops them.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(pickerStartDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                params.add(String.valueOf(calendar.getTimeInMillis() / 1000L));
                params.add("endDate");
                calendar.setTimeInMillis(pickerEndDate);
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                params.add(String.valueOf(calendar.getTimeInMillis() / 1000L));
                // The array alternates names and values: studioId, the id, startDate and endDate,
                // each followed by its value.
                return API.execute(API.HttpMethod.GET,
                        API.Query.GET_EVENT_DAYS.format(),
                        params.toArray(new String[params.size()])
                );
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);
                // Only a response without errors changes anything. Any other error leaves the
                // picker's marks as they were.
                if (serverResponse.getError() == API.Error.NO_ERROR) {
                    try {
                        JSONArray resultsJSON = serverResponse.getJson().getJSONArray("result");
                        Calendar c = Calendar.getInstance();
                        long startMillis;
                        for (int i = 0; i < resultsJSON.length(); ++i) {
                            // Seconds become milliseconds, and then the device offset is
                            // subtracted, so the local fields read below equal the UTC date,
                            // except near DST changes. At UTC+2, 01:00 UTC on day D minus two
                            // hours is 23:00 UTC on day D-1. That reads as 01:00 on day D locally,
                            // so the key names day D.
                            startMillis = resultsJSON.getJSONObject(i).getLong("startDate") * 1000L;
                            startMillis -= TimeZone.getDefault().getOffset(startMillis);
                            c.setTimeZone(TimeZone.getDefault());
                            c.setTimeInMillis(startMillis);
                            // The month is 0-based in Calendar, hence the +1. The parts are joined
                            // without padding, in the same form onDatePicked splits.
                            datesWithEvents.add(String.valueOf(c.get(Calendar.YEAR)) + "-" +
                                    String.valueOf(c.get(Calendar.MONTH) + 1) + "-" +
                                    String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
                        }
                        // The whole accumulated list is handed over each time, and invalidate
                        // redraws the marks.
                        picker.getMonthView().setDaysWithDecorT(datesWithEvents);
                        picker.invalidate();
                    } catch (JSONException e) {
                        // A parse error skips the picker update. Keys added before the bad entry
                        // stay in datesWithEvents and are drawn on the next successful call.
                        Log.d("Events adapter", "Error while parsing JSON " + e.getMessage());
                    }
                }
            }
        }.execute();
    }

    /**
     * Wires the day picker, endless scrolling, the add-all button and the adapter's row actions.
     * Every one of them reads or changes startDateForList or eventsList.
     */
    private void setListeners() {
        // Date selected in the calendar
        picker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                String[] splitedDate = date.split("-");
                // Fields not set below keep their earlier values, including the milliseconds,
                // which the division by 1000 drops. Picking day 5 of month 3 gives midnight UTC of
                // that day in seconds.
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.set(Integer.valueOf(splitedDate[0]),
                        Integer.valueOf(splitedDate[1]) - 1,
                        Integer.valueOf(splitedDate[2]),
                        0,
                        0,
                        0);
                Log.d("EVENT_LIST", "startDateForList changed");
                startDateForList = calendar.getTimeInMillis() / 1000L;
                // Page 0 clears and replaces the list with the picked day's events.
                loadEvents(startDateForList, 0);
            }
        });
        // load data when reached the end of the list
        eventsListView.addOnScrollListener(new EndlessRecyclerViewScrollListener
                ((LinearLayoutManager) (eventsListView.getLayoutManager())) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Each further page uses the current startDateForList, so scrolling stays inside
                // the same day window.
                loadEvents(startDateForList, page);
            }
        });
        addAllEventsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null entries are skipped. addEventToSystemCalendar leaves alone any event
                // already in the calendar, so pressing twice adds nothing new.
                for (int i = 0; i < eventsList.size(); i++) {
                    if (eventsList.get(i) != null) {
                        addEventToSystemCalendar(eventsList.get(i));
                    }
                }
                // Redraws every row after the events' calendar URIs may have changed.
                adapter.notifyDataSetChanged();
                Toast.makeText(getContext(), getString(R.string.events_have_been_added), Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setOnItemClickListener(new RecyclerViewEventsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Log.d("EVENT_LIST", "startDateForList changed");
                // Sets the window start to the current moment rather than midnight, so later
                // scrolls and calendar-mode loads ask from now to the end of that UTC day.
                startDateForList = Calendar.getInstance().getTimeInMillis() / 1000L;
                Fragment eventFragment = new EventFragment();
                Bundle eventInfo = new Bundle();
                // EventFragment receives only the event's id under the key EVENT_ID.
                eventInfo.putInt("EVENT_ID", eventsList.get(position).getEventId());
                eventFragment.setArguments(eventInfo);
                getMainActivity().setCurrentFragment(eventFragment, true);
            }

            @Override
            public void onAddEventClick(View itemView, int position) {
                addEventToSystemCalendar(eventsList.get(position));
                Toast.makeText(getContext(), getString(R.string.event_has_been_added), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRemoveEventClick(View itemView, int position) {
                // Deletes through the URI saved when the event was added.
                removeEventFromSystemCalendar(eventsList.get(position));
            }
        });
    }

    /**
     * Fetches one page of events. A startDate of zero sends no date range. Otherwise the range
     * runs from startDate to the end of that UTC day: midnight of day D gives an endDate of D
     * 23:59:59, that is startDate + 86399.
     */
    private void loadEvents(final long startDate, final int page) {
        loadEventsTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                // Shown before the request, and onPostExecute hides it again whatever the outcome.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                ArrayList<String> params = new ArrayList<>();
                params.add("studioId");
                params.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));
                if (startDate != 0L) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Seconds to milliseconds and back, so startDate is sent unchanged, and only
                    // endDate is moved to the day's last second.
                    calendar.setTimeInMillis(startDate * 1000L);
                    params.add("startDate");
                    params.add(String.valueOf(calendar.getTimeInMillis() / 1000L));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    params.add("endDate");
                    params.add(String.valueOf(calendar.getTimeInMillis() / 1000L));
                }
                params.add("page");
                params.add(String.valueOf(page));
                return API.execute(API.HttpMethod.GET,
                        API.Query.GET_EVENTS.format(),
                        params.toArray(new String[params.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);
                API.Error error = serverResponse.getError();
                if (error == API.Error.NO_ERROR) {
                    try {
                        JSONObject rootJSON = serverResponse.getJson();
                        JSONArray eventsJSON = rootJSON.getJSONArray("result");
                        // Page 0 replaces the list once its answer has been read. Later pages come
                        // from the endless scroll listener and are appended.
                        if (page == 0) {
                            eventsList.clear();
                        }
                        for (int i = 0; i < eventsJSON.length(); i++) {
                            Event event = new Event(eventsJSON.getJSONObject(i));
                            eventsList.add(event);
                        }
                        // In calendar mode the button is hidden. In list mode it is shown only
                        // when events exist, and an empty result leaves its visibility as it was.
                        if (isCalendarMode) {
                            addAllEventsBtn.setVisibility(View.GONE);
                        } else if (!eventsList.isEmpty()) {
                            addAllEventsBtn.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.d(getTag(), "JSON parse exception!");
                    }
                }
                // Hidden for success, server error and parse error alike.
                progressBar.setVisibility(View.GONE);

            }
        }.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) interrupts the background request, and a cancelled AsyncTask skips
        // onPostExecute, so no view is touched after detach.
        if (loadEventsTask != null)
            loadEventsTask.cancel(true);

    }

    /**
     * Adds an event to the system calendar.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addEventToSystemCalendar(Event event) {
        // Skips events already in the calendar. Otherwise it builds the row with times in
        // milliseconds, the chosen calendar id and the device zone's ID.
        if (!event.isInCalendar()) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            // The server times are Unix seconds, and CalendarContract expects milliseconds.
            values.put(CalendarContract.Events.DTSTART, event.getStartDate() * 1000L);
            values.put(CalendarContract.Events.DTEND, event.getEndDate() * 1000L);
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            values.put(CalendarContract.Events.CALENDAR_ID, getActualCalendarId());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            try {
                if (isPermissionGranted) {
                    // The insert runs only when the permission flag is set. The returned URI is
                    // kept on the event so that removeEventFromSystemCalendar can delete that row
                    // later.
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    event.setCalendarUri(uri);
                    getActualCalendarId();
                    Log.d(TAG, "Calendar event added");
                }
            } catch (SecurityException e) {
                Log.d(TAG, "Calendar event not added, permission denied");
            }
        } else {
            Log.d(TAG, "Calendar event not added, already there");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getActualCalendarId() {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };

        int calendarId = 1;
        ContentResolver cr = getContext().getContentResolver();
        Cursor calendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
        if (calendarCursor != null && calendarCursor.getCount() > 0) {
            while (calendarCursor.moveToNext()) {
                calendarId = calendarCursor.getInt(0);
                // Prefer the calendar owned by its own account
                if (calendarCursor.getString(1).equals(calendarCursor.getString(2))) {
                    calendarId = calendarCursor.getInt(0);
                    break;
                }
                Log.d("CALENDAR", calendarCursor.getString(1));

            }
        }
        // The cursor is closed whether or not a match was found.
        if (calendarCursor != null)
            calendarCursor.close();
        return calendarId;


    }

    /**
     * Removes an event from the system calendar.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void removeEventFromSystemCalendar(Event event) {
        try {
            if (isPermissionGranted) {
                // Deletes the exact row whose URI was stored when the event was added.
                int rows = getActivity().getContentResolver().delete(event.getCalendarUri(), null, null);
                if (rows > 0)
                    Log.d(TAG, "Calendar event removed");
                else
                    Log.d(TAG, "Calendar event not removed removed");
                // The URI is cleared even when no row was deleted, but only while the permission
                // flag is set.
                event.setCalendarUri(null);
            }
        } catch (SecurityException e) {
            Log.d(TAG, "Calendar event not removed, permission denied");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult");
        // This method is called when the user clicks or dismisses the permission dialog.
        // We should handle both cases.
        if (requestCode == 0) {
            // Only the first result is checked. It belongs to WRITE_CALENDAR, the first entry of
            // the array requested in onCreate. The READ_CALENDAR result is ignored.
            // An interrupted request answers with empty arrays.
            isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_widget, menu);
        // The first item of calendar_widget shows the mode it switches to: the today icon in list
        // mode and the list icon in calendar mode.
        MenuItem item = menu.getItem(0);
        if (!isCalendarMode)
            item.setIcon(R.drawable.ic_today_black_24dp);
        else
            item.setIcon(R.drawable.ic_list_black_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except home counts as handled. Home is passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.calendarWidget:
                // The flag flips first, so the app bar height and the adapter both follow the new
                // mode.
                isCalendarMode = !isCalendarMode;
                setCalendarModeAppBar();
                adapter.setCalendarMode(isCalendarMode);
                if (!isCalendarMode) {
                    item.setIcon(R.drawable.ic_today_black_24dp);
                    addAllEventsBtn.setVisibility(View.VISIBLE);
                    // Going back to the list asks for the unfiltered first page. startDateForList
                    // keeps its value for the next calendar mode.
                    loadEvents(0L, 0);
                }
                else {
                    // Today at 00:00:00 UTC, with the current milliseconds left in place. At
                    // 14:30:12.345 UTC on day D this gives D 00:00:00.345, and the division drops
                    // the .345.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    // A day picked earlier, or the moment set by a row click, is kept. Only an
                    // unset start becomes today.
                    if (startDateForList == 0) {
                        Log.d("EVENT_LIST", "startDateForList changed");
                        startDateForList = calendar.getTimeInMillis() / 1000L;
                    }
                    item.setIcon(R.drawable.ic_list_black_24dp);
                    addAllEventsBtn.setVisibility(View.GONE);
                    loadEvents(startDateForList, 0);
                }

                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Gives the app bar zero height in list mode, which hides its content, and WRAP_CONTENT in
     * calendar mode. The width always matches the parent.
     */
    private void setCalendarModeAppBar() {
        int height = 0;
        if (isCalendarMode)
            height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout
                .LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height);
        appBarLayout.setLayoutParams(lp);
    }
}
