/*
 * Shows one event's details and lets the user add it to, or remove it from, the device calendar.
 * onCreate resolves the event from the id in the arguments and checks the calendar permission.
 * onCreateView inflates a hidden layout and asks Glide for the studio artwork, and either Glide
 * callback starts setupEventPage. That AsyncTask geocodes the event address in the background,
 * then fills, themes and wires the views on the main thread. The fields event, location and
 * isPermissionGranted are shared across these callbacks, and onDetach cancels the task so its
 * main-thread step cannot run late.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Event;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.FontManager;

/**
 * Shows one event by the id in its arguments. The page stays hidden until the blurred studio
 * artwork has loaded, or failed to, and the address has been geocoded. Then it fades in.
 */
public class EventFragment extends BaseFragment {

    /**
     * Log tag for the geocoding and calendar messages written by this class.
     */
    public static final String TAG = "EventFragment";

    /**
     * Read once in onCreate from the activity's preferences under "IS_DARK", and consulted only by
     * updateColorTheme.
     */
    private boolean isDark = false;
    /**
     * Set in onCreate when WRITE_CALENDAR is already held, else by the answer to the permission
     * request. While it is false, adding to or removing from the calendar does nothing.
     */
    private boolean isPermissionGranted = false;

    /**
     * Kept so onDetach can cancel it; each call to setupEventPage replaces it with a new task.
     */
    private AsyncTask<Void, Void, Void> setupEventPageTask;

    /**
     * Bound in onCreateView, so they are non-null only after it has run, which the task's
     * onPostExecute relies on.
     */
    private TextView tvDateOfPassing, tvEventTitle, tvAddEventButton, tvEventDescription,
                     tvEventLocation, tvEventPhone, tvEventEmail, tvEventNotes, tvEventNotesTitle;
    private View vEventLocationSeparator, vEventPhoneSeparator, vEventEmailSeparator;
    private ProgressBar progressBar;
    private GoogleMap googleMap;
    /**
     * Stays null when there are no arguments; every use below sits behind an event != null check
     * or is reached only from code that made one.
     */
    private Event event;
    /**
     * Written by doInBackground on a worker thread and read on the main thread; AsyncTask runs
     * onPostExecute after doInBackground returns, so the write is visible there. A value of (0,0)
     * means geocoding found nothing.
     */
    private LatLng location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The answer comes back asynchronously to onRequestPermissionsResult under request code 0,
        // so the flag stays false until the user responds.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 0);
        } else {
            isPermissionGranted = true;
        }

        isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // getInt yields 0 when EVENT_ID is absent, and that 0 is passed on to findEventById as
            // it is.
            int eventId = bundle.getInt("EVENT_ID");
            event = Event.findEventById(eventId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup cont, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_event, cont, false);

        // Kept hidden so the user never sees empty fields; onPostExecute reveals it.
        rootView.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.progressBar);
        tvDateOfPassing = rootView.findViewById(R.id.date_of_passing);
        tvEventTitle = rootView.findViewById(R.id.event_title);
        tvAddEventButton = rootView.findViewById(R.id.add_event_button);
        tvEventDescription = rootView.findViewById(R.id.event_description);
        tvEventLocation = rootView.findViewById(R.id.event_location);
        tvEventPhone = rootView.findViewById(R.id.event_phone);
        tvEventEmail = rootView.findViewById(R.id.event_email);
        tvEventNotes = rootView.findViewById(R.id.event_notes);
        vEventEmailSeparator = rootView.findViewById(R.id.separator_event_email);
        vEventLocationSeparator = rootView.findViewById(R.id.separator_event_location);
        vEventPhoneSeparator = rootView.findViewById(R.id.separator_event_phone);
        tvEventNotesTitle = rootView.findViewById(R.id.event_notes_title);
        // The map lives in the layout as a nested fragment, so it is looked up through the child
        // fragment manager and only after inflation.
        googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.event_google_map)).getMap();

        tvDateOfPassing.setTypeface(FontManager.get(getContext(), "fonts/roboto_light.ttf"));
        tvEventTitle.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvAddEventButton.setTypeface(FontManager.get(getContext(), "fonts/roboto_medium.ttf"));
        tvEventDescription.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventLocation.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventPhone.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventEmail.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
        tvEventNotesTitle.setTypeface(FontManager.get(getContext(), "fonts/roboto_medium.ttf"));
        tvEventNotes.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));

        // If no studio matches, Glide gets a null model and reports a failure, so the page is
        // still built, just without the blurred background.
        Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);

        // The 1000 by 1000 target makes Glide decode a bitmap scaled to about that size before it
        // is blurred.
        Glide.with(this)
                .load(studio != null ? studio.getArtwork() : null)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(1000, 1000) {
                    @Override
                    public void onResourceReady(Bitmap myBitmap, GlideAnimation anim) {
                        // The background is set before setupEventPage runs, so it is already in
                        // place when the page fades in.
                        rootView.setBackgroundDrawable(Blur.blur(myBitmap, getContext()));
                        setupEventPage(rootView);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed load still builds the page; without this call the root would
                        // stay GONE for good.
                        setupEventPage(rootView);
                    }
                });

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Starts a new task on each call: geocoding on a worker thread, then theming, fields and
     * listeners on the main thread.
     */
    private void setupEventPage(final View rootView) {

        setupEventPageTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... unused) {

                // location stays null when there is no event or it has no address. showEventFields
                // reads location only when the address is non-empty.
                if (event != null && event.getLocation() != null)
                    location = getLocationFromAddress(event.getLocation());
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // By this point doInBackground has finished, so showEventFields sees location in
                // its final state.
                updateColorTheme();
                showEventFields(rootView);
                setListeners();

                progressBar.setVisibility(View.GONE);
                AnimationUtils.showViewWithDuration(rootView, 1000);
            }
        }.execute();
    }

    private void setListeners() {
        // Event times are Unix seconds, so the current millis are divided by 1000 before
        // comparing. An ended event's button gets no click listener and only shows the ended text,
        // and without an event there is nothing to add.
        if (event != null && event.getEndDate() > (Calendar.getInstance().getTimeInMillis() / 1000))
            tvAddEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch is chosen again on each click, so the button toggles, and each
                    // branch gives it the opposite label and style. For example, with an end of
                    // 5000 s and a clock reading 4,000,000 ms (4000 s), the listener exists. The
                    // first click adds the event and shows the delete label; the next click
                    // removes it.
                    if (event.isInCalendar()) {
                        removeEventFromSystemCalendar(event);
                        tvAddEventButton.setText(getString(R.string.add_to_your_calendar));
                        tvAddEventButton.setBackgroundResource(R.drawable.orange_button);
                        tvAddEventButton.setTextColor(Color.WHITE);
                    } else {
                        addEventToSystemCalendar(event);
                        tvAddEventButton.setText(getString(R.string.delete_from_your_calendar));
                        tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                        tvAddEventButton.setTextColor(Color.BLACK);

                        // Only adding shows a toast; removing changes the button alone.
                        Toast.makeText(getContext(),
                                getString(R.string.event_has_been_added), Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    /**
     * Dark mode turns every text white, swaps in white icons and sets dark separators. Light mode
     * only swaps the three icons for dark ones and keeps the layout's own text colors.
     */
    private void updateColorTheme() {
        if (isDark) {
            tvDateOfPassing.setTextColor(Color.WHITE);
            tvEventTitle.setTextColor(Color.WHITE);
            tvEventDescription.setTextColor(Color.WHITE);
            tvEventLocation.setTextColor(Color.WHITE);
            tvEventLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_on_white_24dp, 0, 0, 0);
            tvEventPhone.setTextColor(Color.WHITE);
            tvEventPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local_phone_white_24dp, 0, 0, 0);
            tvEventEmail.setTextColor(Color.WHITE);
            tvEventEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white_24dp, 0, 0, 0);
            tvEventNotes.setTextColor(Color.WHITE);
            tvEventNotesTitle.setTextColor(Color.WHITE);
            vEventPhoneSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
            vEventEmailSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
            vEventLocationSeparator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
        } else {
            tvEventEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_black_24dp, 0, 0, 0);
            tvEventPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_more_phone, 0, 0, 0);
            tvEventLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_more_map_pin, 0, 0, 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the nested map fragment when this view goes away. commitAllowingStateLoss lets
        // this go through even after the state has been saved, where commit would throw.
        Fragment googleMapFragment = getChildFragmentManager().findFragmentById(R.id.event_google_map);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.remove(googleMapFragment);

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // An interrupted request answers with empty arrays.
            isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Handles no items of its own and leaves every choice to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each optional field shows its text when the value is non-null and non-empty; otherwise it is
     * hidden, together with its separator or title where there is one.
     */
    private void showEventFields(View rootView) {
        if (event != null) {

            if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
                getMainActivity().getSupportActionBar().setTitle(event.getTitle());

            // Times are compared in seconds. An end of 100 against a clock of 200,000 ms (200 s)
            // counts as ended.
            if (event.getEndDate() < (Calendar.getInstance().getTimeInMillis() / 1000)) {
                tvAddEventButton.setText(getString(R.string.ended_event_text));
                tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                tvAddEventButton.setTextColor(Color.BLACK);
            } else if (event.isInCalendar()) {
                tvAddEventButton.setText(getString(R.string.delete_from_your_calendar));
                tvAddEventButton.setBackgroundResource(R.drawable.unsubscribe_button);
                tvAddEventButton.setTextColor(Color.BLACK);
            }

            tvDateOfPassing.setText(processDatesOfEvent());

            if (event.getTitle() != null)
                tvEventTitle.setText(event.getTitle());
            else
                tvEventTitle.setVisibility(View.GONE);


            if (event.getDescription() != null && !event.getDescription().equals(""))
                tvEventDescription.setText(event.getDescription());
            else
                tvEventDescription.setVisibility(View.GONE);

            if (event.getLocation() != null && !event.getLocation().equals("")) {

                googleMap.setBuildingsEnabled(true);
                // With scroll gestures off, the map stays on the marker the camera moves to below.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);

                // Geocoding that failed left (0,0), which is no place to show.
                if (!event.isShowMap() || (location.latitude == 0 && location.longitude == 0)) {
                    rootView.findViewById(R.id.event_google_map).setVisibility(View.GONE);
                } else {
                    googleMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.sermon_map_pin))
                            .position(location)
                            .anchor(0, 1));
                    // Zoom level 17 frames the surrounding streets.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
                }
                tvEventLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        String geoUriString = "geo:";

                        // A double converts to text such as "52.5", so the result reads like
                        // "geo:52.5,13.4". A failed lookup gives "geo:0.0,0.0", and the query
                        // below still carries the address text.
                        geoUriString += location.latitude + "," + location.longitude;

                        // Uri.encode escapes the address for the query part; for example "Main St"
                        // becomes "Main%20St".
                        Uri gmmIntentUri = Uri.parse(geoUriString + "?q=" + Uri.encode(event.getLocation()));
                        intent.setData(gmmIntentUri);

                        // resolveActivity returns null when no app handles the intent; skipping
                        // startActivity then avoids an ActivityNotFoundException.
                        if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });
                tvEventLocation.setText(event.getLocation());
            } else {
                rootView.findViewById(R.id.event_google_map).setVisibility(View.GONE);
                tvEventLocation.setVisibility(View.GONE);
                vEventLocationSeparator.setVisibility(View.GONE);
            }

            // The email field is not used
            tvEventEmail.setVisibility(View.GONE);
            vEventEmailSeparator.setVisibility(View.GONE);

            if (event.getContacts() != null && !event.getContacts().equals("")) {
                tvEventPhone.setText(event.getContacts());
                tvEventPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed. The contacts string is appended after "tel:"
                        // unchanged.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + event.getContacts()));
                        if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });
            } else {
                tvEventPhone.setVisibility(View.GONE);
                vEventPhoneSeparator.setVisibility(View.GONE);
            }

            if (event.getNotes() != null && !event.getNotes().equals(""))
                tvEventNotes.setText(event.getNotes());
            else {
                tvEventNotes.setVisibility(View.GONE);
                tvEventNotesTitle.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Asks Geocoder for at most one match and returns its coordinates. A null or empty result, or
     * an IOException, gives (0,0) instead. It does a blocking lookup, which is why only
     * doInBackground calls it.
     */
    private LatLng getLocationFromAddress(String strAddress) {

        Geocoder coder = new Geocoder(getContext());
        List<Address> addresses;

        try {
            addresses = coder.getFromLocationName(strAddress, 1);

            // With maxResults set to 1, a size of 1 means a match was found; an empty list falls
            // through to (0,0).
            if (addresses != null && addresses.size() == 1) {
                Address match = addresses.get(0);

                return new LatLng(match.getLatitude(), match.getLongitude());
            }
        } catch (IOException ex) {

            android.util.Log.d(TAG, "Error while parsing address from location " + ex.getMessage());
        }

        return new LatLng(0, 0);
    }

    /**
     * Joins start and end as "date HH:mm - date HH:mm", using the device's date pattern
     * plus a 24-hour time. For example, "M/d/yy" becomes "M/d/yy HH:mm". The cast assumes the
     * platform date format is a SimpleDateFormat.
     */
    private String processDatesOfEvent() {

        // The user's short date format from the device settings provides the date part of the
        // pattern.
        Format df = DateFormat.getDateFormat(getContext());
        String pattern = ((SimpleDateFormat) df).toPattern();

        // The GMT calendar only carries the instant; getTime turns it into a Date, and localDf
        // formats that in the default time zone.
        Calendar startDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Event times are seconds, and Calendar expects milliseconds.
        startDateCalendar.setTimeInMillis(event.getStartDate() * 1000);
        SimpleDateFormat localDf = new SimpleDateFormat(pattern.concat(" HH:mm"), Locale
                .getDefault());
        String startDateString = localDf.format(startDateCalendar.getTime());

        Calendar endDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endDateCalendar.setTimeInMillis(event.getEndDate() * 1000);
        localDf = new SimpleDateFormat(pattern.concat(" HH:mm"), Locale.getDefault());
        String endDateString = localDf.format(endDateCalendar.getTime());

        return (startDateString + " - " + endDateString);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void removeEventFromSystemCalendar(Event event) {

        try {
            if (isPermissionGranted) {
                if (getActivity().getContentResolver().delete(event.getCalendarUri(), null, null) > 0)
                    android.util.Log.d(TAG, "Calendar event removed");
                else
                    android.util.Log.d(TAG, "Calendar event not removed removed");

                event.setCalendarUri(null);
            }
        } catch (SecurityException ex) {
            android.util.Log.d(TAG, "Calendar event not removed, permission denied");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addEventToSystemCalendar(Event event) {
        if (!event.isInCalendar()) {
            Uri uri;

            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            // CalendarContract stores DTSTART and DTEND in milliseconds, hence the factor of 1000
            // on the seconds.
            values.put(CalendarContract.Events.DTSTART, (event.getStartDate() * 1000));
            values.put(CalendarContract.Events.DTEND, (event.getEndDate() * 1000));
            values.put(CalendarContract.Events.TITLE, event.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            values.put(CalendarContract.Events.CALENDAR_ID, getActualCalendarId());
            // The calendar provider rejects event inserts that lack EVENT_TIMEZONE, so the
            // device's zone id is supplied.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            try {
                if (isPermissionGranted) {
                    uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    event.setCalendarUri(uri);

                    android.util.Log.d(TAG, "Calendar event added");
                }

            } catch (SecurityException ex) {
                android.util.Log.d(TAG, "Calendar event not added, permission denied");
            }
        } else
            android.util.Log.d(TAG, "Calendar event not added, already there");

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getActualCalendarId() {
        int result = 1;
        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.OWNER_ACCOUNT                  // 2
        };

        ContentResolver cr = getContext().getContentResolver();

        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(0);

                // Prefer the calendar owned by its own account
                if (cursor.getString(1).equals(cursor.getString(2))) {
                    result = cursor.getInt(0);
                    break;
                }
                // Logs the account name of each row that did not match.
                android.util.Log.d("CALENDAR", cursor.getString(1));
            }
        }
        if (cursor != null)
            cursor.close();

        return result;
    }

    @Override
    public void onDetach() {
        if(setupEventPageTask != null) {
            setupEventPageTask.cancel(true);
            setupEventPageTask = null;
        }

        super.onDetach();
    }
}
