/*
 * Shows a studio's live broadcasts under three tabs: On Air, Upcoming and Now Over. One
 * EpisodeList and its adapter are built once per fragment and reused by every view it creates. A
 * tab button cancels the other tabs' loads, clears the list and starts a paged GET in an
 * AsyncTask. Each task's onPostExecute appends the results and notifies the adapter. The selected
 * tab is recorded both in btnPressed and by which button is disabled. The date picker and the
 * endless scroll listener read that state to choose which query runs next. Upcoming and Now Over
 * send the chosen day as seconds since the epoch at local midnight, together with the device time
 * zone.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages Live Broadcasts
 */
public class LiveBroadcastsFragment extends BaseFragment {

    /** PROPERTIES **/

    private EpisodeList episodeList;
    /**
     * Built once in onCreate over episodeList, so a recreated view gets the same adapter and keeps
     * the episodes already loaded.
     */
    private RecyclerViewEpisodeAdapter adapter;
    /**
     * Created on the first setListeners call and then kept, so its paging state belongs to the
     * fragment rather than to one view.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    private RecyclerView liveListView;
    private ProgressBar progressBar;
    /**
     * The button of the selected tab is disabled and the other two are enabled; several handlers
     * read isEnabled() to find the current tab.
     */
    private Button onAirBtn, upcomingBtn, nowOverBtn;
    private Drawable calendarIcon;
    /**
     * Replaced by a new DatePickerFragment on every tap of the calendar menu item.
     */
    DatePickerFragment datePicker;
    private TextView noBroadcastsMsg;
    /**
     * Stays null only when the fragment has no arguments; in that case each request leaves out the
     * studioId pair.
     */
    private Long studioId;

    /**
     * The load in progress for each tab is kept so that a tab switch, a new date or onDetach can
     * cancel it.
     */
    private AsyncTask loadOnAirTask, loadUpcomingTask, loadFinishedTask;
    /**
     * Assigned in onCreateOptionsMenu and then enabled, disabled and tinted by the tab click
     * handlers.
     */
    private MenuItem calendarWidget;
    /**
     * Comes from the arguments, but the custom studio branch of onCreateView replaces it with the
     * activity preference. changeColorTheme restyles the buttons only when it is false.
     */
    private boolean isDark = false;
    /**
     * Seconds, not milliseconds, at local midnight of the chosen day. Each tab tap resets it to
     * today and the date picker changes it; it is multiplied by 1000 wherever a Calendar needs it.
     */
    private long choosenDate;
    /**
     * Index 0 is On Air, 1 is Upcoming and 2 is Now Over. The click handlers leave exactly one
     * true, and the initial value selects On Air. It lets a new view and a new menu restore the
     * button and calendar states.
     */
    private boolean[] btnPressed = {true,false,false};

    /** METHODS **/

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them studioId stays null and isDark stays false.
        Bundle bundle = getArguments();

        if (bundle != null) {
            studioId = bundle.getLong("STUDIO_ID");
            isDark = bundle.getBoolean("IS_DARK");
        }
        // The same drawable is tinted black or gray with the menu item's enabled state in both
        // onCreateOptionsMenu and the tab handlers.
        calendarIcon = getResources().getDrawable(R.drawable.ic_today_black_24dp);
        // Creating the list and adapter here rather than in onCreateView lets loaded pages survive
        // view teardown; onCreateView only starts a load when this list is empty.
        episodeList = new EpisodeList();
        adapter = new RecyclerViewEpisodeAdapter(episodeList, isDark);
        // Starts as today at 00:00:00 local time, in seconds.
        choosenDate = getCurrentDate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_widget, menu);
        calendarWidget = menu.findItem(R.id.calendarWidget);
        calendarWidget.setIcon(calendarIcon);
        // The calendar is usable only on Upcoming or Now Over, because the On Air query takes no
        // date. Otherwise it is greyed and disabled, matching what the tab handlers do.
        if(btnPressed[1] || btnPressed[2]) {
            calendarWidget.setEnabled(true);
            Utils.setTintColor(calendarWidget,calendarIcon, Color.BLACK);
        } else {
            Utils.setTintColor(calendarWidget,calendarIcon, Color.GRAY);
            calendarWidget.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            // The Up/home action is left to the base class.
            case android.R.id.home:
                return super.onOptionsItemSelected(item);

            case R.id.calendarWidget:
                // The picker is given the current choice in milliseconds, since choosenDate holds
                // seconds.
                datePicker =
                        new DatePickerFragment(
                                new DatePickerDialog.OnDateSetListener(){
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        final Calendar c = Calendar.getInstance();
                                        // monthOfYear is zero-based like Calendar.MONTH, so it
                                        // passes straight through. Hour, minute and second are set
                                        // to zero here, and milliseconds on the next line.
                                        c.set(year, monthOfYear, dayOfMonth,0,0,0);
                                        c.set(Calendar.MILLISECOND,0);
                                        // Keeps the same unit as getCurrentDate. For example, a
                                        // midnight of 1700000000000 ms is stored as 1700000000.
                                        choosenDate = c.getTimeInMillis() / 1000;
                                        // The selected tab is the one whose button is disabled, so
                                        // a disabled button doubles as the mode flag. The On Air
                                        // tab takes no date, so picking a date there reloads
                                        // nothing. A load still running for the old date is
                                        // cancelled, so it cannot append to the cleared list.
                                        if(!upcomingBtn.isEnabled()) {
                                            if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);
                                            episodeList.clearList();
                                            adapter.notifyDataSetChanged();
                                            loadUpcomingLives(0,choosenDate);
                                        } else if(!nowOverBtn.isEnabled()) {
                                            if (loadFinishedTask != null) loadFinishedTask.cancel(true);
                                            episodeList.clearList();
                                            adapter.notifyDataSetChanged();
                                            loadFinishedLives(0, choosenDate);
                                        }
                                    }
                                },
                                choosenDate * 1000
                        );

                //lock min-date or max-date
                if(!upcomingBtn.isEnabled()) {
                    // Upcoming cannot pick a day before now and Now Over cannot pick one after
                    // now. Both limits use the current time of day, not midnight, and On Air sets
                    // no limit.
                    datePicker.setMinDate(Calendar.getInstance().getTimeInMillis());
                } else if(!nowOverBtn.isEnabled()) {
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                }

                datePicker.show(getMainActivity().getSupportFragmentManager(), "datePicker");
                //Google Analytics
                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Change Date").build());
                // Returning true marks the calendar tap as handled.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        //cancel AsynTasks if are still running
        if(loadOnAirTask != null) loadOnAirTask.cancel(true);
        if(loadFinishedTask != null) loadFinishedTask.cancel(true);
        if(loadUpcomingTask != null) loadUpcomingTask.cancel(true);
        // AsyncTask.cancel(true) interrupts the background thread and stops onPostExecute from
        // running, so no pending result touches the views of a detached fragment.
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the calendar item does not appear.
        setHasOptionsMenu(true);

        if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            // A specific, non-custom studio gets the singular title; the custom build and the
            // all-studios case get the menu title.
            if(studioId != null && !MainActivity.isCustomStudio()) {
                getMainActivity().getSupportActionBar().setTitle(getString(R.string.live_broadcast));
            } else {
                getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_live_broadcasts));
            }
        }

        //log variable for crashlytics
        MainActivity.setCrashlyticsLoggingVariables(studioId,null);

        // attachToRoot is false because the fragment manager adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_live_broadcasts, container, false);
        liveListView = rootView.findViewById(R.id.liveList);
        liveListView.setHasFixedSize(false);
        liveListView.setLayoutManager(new LinearLayoutManager(getContext()));
        liveListView.setItemAnimator(new DefaultItemAnimator());
        // Reattaches the adapter kept from onCreate, so a list loaded before the view was
        // destroyed shows again at once.
        liveListView.setAdapter(adapter);
        progressBar = rootView.findViewById(R.id.progressBar);
        onAirBtn = rootView.findViewById(R.id.onAirBtn);
        upcomingBtn = rootView.findViewById(R.id.upcommingBtn);
        nowOverBtn = rootView.findViewById(R.id.nowOverBtn);
        noBroadcastsMsg = rootView.findViewById(R.id.noBroadcastsMsg);
        //init ui state
        progressBar.setVisibility(View.INVISIBLE);
        liveListView.setVisibility(View.VISIBLE);
        // The whole screen stays hidden until a background is set. The Glide callback or one of
        // the branches below makes it visible again.
        rootView.setVisibility(View.INVISIBLE);

        // The non-custom case has three outcomes: a known studio gets its blurred artwork, an
        // unknown studio id gets a toast, and no studio gets the bundled background blurred.
        if(!MainActivity.isCustomStudio()) {

            if(studioId != null) {
                // If no Studio is found for the id, the view is shown with no background and a
                // bad-internet toast is raised.
                final Studio currentStudio = Studio.fromId(studioId);
                if(currentStudio != null) {

                    // Glide decodes the artwork as a bitmap within 1000x1000. onResourceReady
                    // blurs it into the background, reveals the view, passes the dark flag to the
                    // adapter and redraws the list.
                    Glide.with(this)
                            .load(currentStudio.getArtwork())
                            .asBitmap()
                            .placeholder(R.drawable.episode_placeholder)
                            .into(new SimpleTarget(1000,1000) {
                                @Override
                                public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                                    rootView.setBackgroundDrawable(Blur.blur((Bitmap) resource, getContext()));
                                    rootView.setVisibility(View.VISIBLE);
                                    adapter.setDark(isDark);
                                    liveListView.invalidate();
                                }
                            });

                } else {
                    rootView.setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
                }
            } else {
                //blur background
                rootView.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list),getContext()));
                rootView.setVisibility(View.VISIBLE);
            }

        } else {

            // In the custom build the dark flag comes from the activity's private preferences and
            // overrides the one in the arguments.
            isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK",false);
            final Studio currentStudio = Studio.fromId(studioId);
            if(currentStudio != null) {

                // Same background flow as the non-custom branch, but with no placeholder image.
                Glide.with(this)
                .load(currentStudio.getArtwork())
                .asBitmap()
                .into(new SimpleTarget(1000,1000) {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        rootView.setBackgroundDrawable(Blur.blur((Bitmap) resource, getContext()));
                        rootView.setVisibility(View.VISIBLE);
                        adapter.setDark(isDark);
                        liveListView.invalidate();
                    }
                });

            } else {
                Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
                rootView.setVisibility(View.VISIBLE);
            }

        }

        // An empty list starts page 0 of On Air. A list kept from an earlier view is shown as it
        // is, with no reload.
        if(episodeList.getCount() == 0)
            loadOnAirLives(0);
        // The light styling is applied before the listeners are set and the buttons are enabled or
        // disabled.
        changeColorTheme();
        setListeners();
        // The selected tab's button is disabled, so returning to this fragment restores the tab
        // that was picked before.
        onAirBtn.setEnabled((!btnPressed[0]));
        upcomingBtn.setEnabled((!btnPressed[1]));
        nowOverBtn.setEnabled((!btnPressed[2]));
        return rootView;
    }

    /**
     * This method loads on air lives
     * @param page: page offset
     */
    private void loadOnAirLives(final int page) {
        // The spinner stays visible until onPostExecute hides it, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        loadOnAirTask =
                new AsyncTask<Void, Void, API.ServerResponse>(){
                    @Override
                    protected API.ServerResponse doInBackground(Void... params) {
                        // Parameters are a flat list of alternating keys and values. For studio 5
                        // and page 2 it becomes ["studioId","5","page","2"].
                        ArrayList<String> pairs = new ArrayList<>();
                        if(studioId != null) {
                            pairs.add("studioId");
                            pairs.add(String.valueOf(studioId));
                        }
                        pairs.add("page");
                        pairs.add(String.valueOf(page));
                        // Runs on the background thread; the response is handed to onPostExecute
                        // on the main thread.
                        return API.execute(API.HttpMethod.GET, API.Query.GET_ON_AIR_LIVE_BROADCASTS.format(), pairs.toArray(new String[pairs.size()]));
                    }

                    @Override
                    protected void onPostExecute(API.ServerResponse result) {
                        super.onPostExecute(result);
                        try {
                            if(result.getError() == API.Error.NO_ERROR){
                                try {
                                    // The episodes are the JSON array under the key "result".
                                    JSONArray results = result.getJson().getJSONArray("result");
                                    for (int i = 0; i < results.length(); i++) {
                                        // An insertion at the last index is announced only when
                                        // addEpisode reports true, so the adapter positions stay
                                        // in step with the list.
                                        if (episodeList.addEpisode((JSONObject) results.get(i)))
                                            adapter.notifyItemInserted(episodeList.getCount() - 1);
                                    }

                                    // The empty message depends on the whole list, so a later page
                                    // that comes back empty does not hide episodes already shown.
                                    showHideNoBroadcastMsg(episodeList.getCount() == 0);

                                } catch (Exception e) {
                                    Log.e("Sermon", "Alert, loadOnAirLives error!", e);
                                }

                            } else {
                                // A failed request logs its error code and shows the bad-internet
                                // toast; the list keeps what it had.
                                Log.d("Sermon", "Error string: " + result.getError());
                                Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
                            }

                        } catch(Exception e){
                            // The outer try also catches anything thrown while reading the
                            // response or building the toast, so the clean-up below always runs.
                            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                        }
                        // Runs on every outcome: the list is shown and the spinner hidden.
                        liveListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }.execute();
    }

    /**
     * This method loads lives that haven't started yet
     */
    private void loadUpcomingLives(final int page, final long date) {
        // Follows the same flow as loadOnAirLives, but the query also carries the chosen day.
        progressBar.setVisibility(View.VISIBLE);
        loadUpcomingTask =
                new AsyncTask<Void, Void, API.ServerResponse>(){
                    @Override
                    protected API.ServerResponse doInBackground(Void... params) {
                        ArrayList<String> pairs = new ArrayList<>();
                        if(studioId != null) {
                            pairs.add("studioId");
                            pairs.add(String.valueOf(studioId));
                        }
                        pairs.add("date");
                        pairs.add(String.valueOf(date));
                        pairs.add("timeZone");
                        // The day goes as seconds at local midnight, together with the device time
                        // zone id, so both describe the same calendar day.
                        pairs.add(TimeZone.getDefault().getID());
                        pairs.add("page");
                        pairs.add(String.valueOf(page));
                        // Upcoming broadcasts use their own query constant; page and studio pairs
                        // are built as in the On Air load.
                        return API.execute(API.HttpMethod.GET, API.Query.GET_UPCOMING_LIVE_BROADCASTS.format(), pairs.toArray(new String[pairs.size()]));
                    }

                    @Override
                    protected void onPostExecute(API.ServerResponse result) {
                        super.onPostExecute(result);

                        try {
                            if (result.getError() == API.Error.NO_ERROR) {
                                try {
                                    JSONArray results = result.getJson().getJSONArray("result");
                                    for (int i = 0; i < results.length(); i++) {
                                        if (episodeList.addEpisode((JSONObject) results.get(i)))
                                            adapter.notifyItemInserted(episodeList.getCount() - 1);
                                    }
                                    showHideNoBroadcastMsg(episodeList.getCount() == 0);

                                } catch (Exception e) {
                                    Log.e("Sermon", "Alert, loadUpcomingLives error!", e);
                                }

                            } else {
                                Log.d("Sermon", "Error string: " + result.getError());
                                Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
                            }

                        } catch(Exception e){
                            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                        }
                        liveListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }.execute();
    }

    /**
     * This method will be use to load lives that already finish
     * @param page: page to load
     */
    private void loadFinishedLives(final int page, final long date) {
        // Follows the same flow as loadUpcomingLives, differing only in the query constant.
        progressBar.setVisibility(View.VISIBLE);
        loadFinishedTask =
                new AsyncTask<Void, Void, API.ServerResponse>(){
                    @Override
                    protected API.ServerResponse doInBackground(Void... params) {
                        ArrayList<String> pairs = new ArrayList<>();
                        if(studioId != null) {
                            pairs.add("studioId");
                            pairs.add(String.valueOf(studioId));
                        }
                        pairs.add("date");
                        pairs.add(String.valueOf(date));
                        pairs.add("timeZone");
                        // As with Upcoming, the local-midnight seconds value is paired with the
                        // device time zone id.
                        pairs.add(TimeZone.getDefault().getID());
                        pairs.add("page");
                        pairs.add(String.valueOf(page));
                        // Finished broadcasts use their own query constant, with the same
                        // parameter list as the Upcoming load.
                        return API.execute(API.HttpMethod.GET, API.Query.GET_FINISHED_LIVE_BROADCASTS.format(), pairs.toArray(new String[pairs.size()]));
                    }

                    @Override
                    protected void onPostExecute(API.ServerResponse result) {
                        super.onPostExecute(result);
                        try {
                            if (result.getError() == API.Error.NO_ERROR) {
                                try {
                                    JSONArray results = result.getJson().getJSONArray("result");
                                    for (int i = 0; i < results.length(); i++) {
                                        if (episodeList.addEpisode((JSONObject) results.get(i)))
                                            adapter.notifyItemInserted(episodeList.getCount() - 1);
                                    }
                                    showHideNoBroadcastMsg(episodeList.getCount() == 0);

                                } catch (Exception e) {
                                    Log.e("Sermon", "Alert, loadFinishedLives error!", e);
                                }

                            } else {
                                Log.d("Sermon", "Error string: " + result.getError());
                                Toast.makeText(getContext(), getString(R.string.error_bad_internet), Toast.LENGTH_LONG).show();
                            }

                        } catch(Exception e){
                            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                        }
                        liveListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }.execute();
    }

    /**
     * This method controls user interaction and sets appropriate handlers.
     */
    private void setListeners(){

        // Each tab handler runs the same steps: reset the date, hide the message, set the calendar
        // item, cancel the other loads, record the tab, set the buttons, clear the list and load
        // page 0.
        onAirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //log variable for crashlytics
                MainActivity.setCrashlyticsLoggingVariables(studioId,null);
                // Switching tabs discards any date picked earlier and goes back to today.
                choosenDate = getCurrentDate();
                noBroadcastsMsg.setVisibility(View.GONE);
                // On Air takes no date, so the calendar is disabled and tinted grey, as in
                // onCreateOptionsMenu.
                calendarWidget.setEnabled(false);
                Utils.setTintColor(calendarWidget,calendarIcon, Color.GRAY);
                //cancel AsynTasks if are still running
                if (loadFinishedTask != null) loadFinishedTask.cancel(true);
                if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);
                //set appropriate buttons state
                btnPressed[0] = true;
                btnPressed[1] = false;
                btnPressed[2] = false;
                upcomingBtn.setEnabled(true);
                nowOverBtn.setEnabled(true);
                onAirBtn.setEnabled(false);
                // The list is cleared and the adapter told before the new load, so the incoming
                // page inserts from index 0.
                episodeList.clearList();
                adapter.notifyDataSetChanged();
                loadOnAirLives(0);
                //Google Analytics
                getMainActivity().getAnalyticsTracker().send(
                        new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("On Air").build());
            }
        });

        // The Upcoming tab enables the calendar and loads page 0 for today.
        upcomingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //log variable for crashlytics
                MainActivity.setCrashlyticsLoggingVariables(studioId,null);
                choosenDate = getCurrentDate();
                noBroadcastsMsg.setVisibility(View.GONE);
                calendarWidget.setEnabled(true);
                Utils.setTintColor(calendarWidget, calendarIcon, Color.BLACK);
                //cancel AsynTasks if are still running
                if (loadOnAirTask != null) loadOnAirTask.cancel(true);
                if (loadFinishedTask != null) loadFinishedTask.cancel(true);
                //set appropriate buttons state
                btnPressed[0] = false;
                btnPressed[1] = true;
                btnPressed[2] = false;
                // Disabling this button is what marks Upcoming as selected for
                // onOptionsItemSelected and onLoadMore.
                upcomingBtn.setEnabled(false);
                nowOverBtn.setEnabled(true);
                onAirBtn.setEnabled(true);
                episodeList.clearList();
                adapter.notifyDataSetChanged();
                loadUpcomingLives(0,choosenDate);
                //Google Analytics
                getMainActivity().getAnalyticsTracker().send(
                        new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Upcoming").build());
            }
        });

        // The Now Over tab works like Upcoming but asks for finished broadcasts and cancels the On
        // Air and Upcoming loads.
        nowOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //log variable for crashlytics
                MainActivity.setCrashlyticsLoggingVariables(studioId,null);
                choosenDate = getCurrentDate();
                noBroadcastsMsg.setVisibility(View.GONE);
                calendarWidget.setEnabled(true);
                Utils.setTintColor(calendarWidget,calendarIcon, Color.BLACK);
                //cancel AsynTasks if are still running
                if (loadOnAirTask != null) loadOnAirTask.cancel(true);
                if (loadUpcomingTask != null) loadUpcomingTask.cancel(true);
                //set appropriate buttons state
                btnPressed[0] = false;
                btnPressed[1] = false;
                btnPressed[2] = true;
                upcomingBtn.setEnabled(true);
                nowOverBtn.setEnabled(false);
                onAirBtn.setEnabled(true);
                episodeList.clearList();
                adapter.notifyDataSetChanged();
                loadFinishedLives(0,choosenDate);
                //Google Analytics
                getMainActivity().getAnalyticsTracker().send(
                        new HitBuilders.EventBuilder().setCategory("Live Broadcasts").setAction("Now Over").build());
            }
        });

        // position indexes episodeList directly, because the adapter shows that same list in
        // order.
        adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Bundle bundle = new Bundle();
                // EpisodeFragment reads the episode and playlist IDs from its arguments under these keys.
                bundle.putLong("EPISODE_ID", episodeList.getEpisode(position).getEpisodeId());
                bundle.putLong("STUDIO_ID", episodeList.getEpisode(position).getStudioId());
                bundle.putLong("PLAYLIST_ID", episodeList.getEpisode(position).getPlaylistId());

                EpisodeFragment fragment = new EpisodeFragment();
                fragment.setArguments(bundle);
                // The episode screen replaces this one through the activity, with true passed as
                // the second argument.
                getMainActivity().setCurrentFragment(fragment, true);
                //Google Analytics
                getMainActivity().getAnalyticsTracker().send(
                        new HitBuilders.EventBuilder().setCategory("Episode").setAction("To Episode From Live Broadcasts").build());
            }
        });

        // The list outlives the view, so the listener that knows its pages goes on to each new one.
        if (scrollListener == null) scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) liveListView.getLayoutManager()) {
            // The listener supplies the next page number. The current tab, found from the disabled
            // button, decides which load receives it together with the chosen date.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(!upcomingBtn.isEnabled())
                    loadUpcomingLives(page,choosenDate);
                else if(!nowOverBtn.isEnabled())
                    loadFinishedLives(page,choosenDate);
                else
                    loadOnAirLives(page);
            }
        };
        // Each new view is a fresh RecyclerView, so the reused listener is added once per view.
        liveListView.addOnScrollListener(scrollListener);
    }

    /**
     * Only the light theme is applied in code; the dark look keeps the layout's own button styles.
     */
    private void changeColorTheme() {

        if(!isDark) {
            nowOverBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
            nowOverBtn.setBackgroundResource(R.drawable.now_over_button_light);
            upcomingBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
            upcomingBtn.setBackgroundResource(R.drawable.upcomming_button_light);
            onAirBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
            onAirBtn.setBackgroundResource(R.drawable.on_air_button_light);
            noBroadcastsMsg.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shows or hides the empty-list message, which names the chosen day as dd/MM/yyyy.
     */
    private void showHideNoBroadcastMsg(boolean show) {
        if(show) {

            //take date
            Calendar cal = Calendar.getInstance();
            // choosenDate is in seconds, but Calendar takes milliseconds.
            cal.setTimeInMillis(choosenDate * 1000);
            // Calendar.MONTH counts from zero, so 1 is added for display.
            String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
            // The test uses the zero-based value: index 8 prints as "09", and index 9 prints as
            // "10" with no padding.
            if (cal.get(Calendar.MONTH) < 9) month = "0" + month;

            String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
            // Pads single-digit days, so the 7th prints as "07".
            if (cal.get(Calendar.DAY_OF_MONTH) < 10) day = "0" + day;

            // For example, day 7 of month index 2 gives "07/03/" followed by the four-digit year.
            String selDate = day + "/" + month + "/" + cal.get(Calendar.YEAR);
            noBroadcastsMsg.setText(getString(R.string.no_broadcasts_for) + " " + selDate);
            noBroadcastsMsg.setVisibility(View.VISIBLE);
        } else {
            noBroadcastsMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved; btnPressed and choosenDate live in fields and are not
        // written to the bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * This method returns current date at 00:00:00.000
     * @return date in seconds since 1/1/1970
     */
    private long getCurrentDate() {
        // Calendar.getInstance uses the default time zone, so midnight here is local midnight.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND,0);
        // HOUR_OF_DAY is the 24-hour field, so zeroing it gives midnight whether the current time
        // is before or after noon.
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MINUTE,0);
        // Dividing by 1000 gives whole seconds, the unit stored in choosenDate and sent to the
        // server.
        return c.getTimeInMillis() / 1000;
    }
}
