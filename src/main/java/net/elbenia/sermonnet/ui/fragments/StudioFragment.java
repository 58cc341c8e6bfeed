/*
 * Shows one studio: its artwork, name, speaker and description, contact rows, a map pin, custom
 * links, and its playlists and series lists, plus buttons for subscribing, giving, live broadcasts
 * and RSS. Data comes one of two ways. Without internet, loadInfoOffline reads the studio and its
 * play items through Studio.fromId and PlayList.getPlayItems. Online, loadInfo runs the playlists,
 * series and studio-info requests in one AsyncTask and installs fresh adapters. Both paths end in
 * updateUI, which waits for Glide to load the artwork, derives the dark or light scheme from it,
 * and only then fills and reveals the views. onCreate must build the lists and adapters and
 * onCreateView must bind the views before either load runs.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.PlaylistAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.PlayItem;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The studio fragment, that displays information about a specific studio.
 */
public class StudioFragment extends BaseFragment
{
    /**
     * Read from the "STUDIO_ID" argument in onCreate and passed to every request, cache lookup and
     * child fragment opened from here.
     */
    private long studioId;
    /**
     * Null until a load succeeds; the search click, the show-more toggle and updateUI read it, and
     * the search click skips its work while it is null.
     */
    private Studio studio;
    private ListView serieslist;
    private ListView playlists;
    /**
     * Playlist rows shown in the playlists list. A server load replaces this object on the
     * background thread and onPostExecute wraps the new one in a new adapter.
     */
    private PlayList playList;
    private Button playlistsBtn;
    /**
     * Series rows, handled the same way as playList but loaded with the "series" flag set to 1.
     */
    private PlayList series;
    private Button seriesBtn;
    /**
     * Recreated on each server load, so item clicks always read the adapter currently attached to
     * its list.
     */
    private PlaylistAdapter playlistsAdapter;
    private PlaylistAdapter seriesAdapter;
    private ProgressBar progressBar;
    private CoordinatorLayout cont;
    private ImageView studioIcon;
    private TextView studioTitle;
    private TextView studioSpeaker;
    private TextView studioDescription;
    private TextView subscribe;
    private Button rssBtn;
    private Button liveBtn;
    /**
     * Kept so onDetach can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, API.ServerResponse> loadInfoTask;
    /**
     * Starts from SubscribeStudio.isSubscribed in onCreate and is flipped by the subscribe button
     * only when the subscribe call reports success.
     */
    private boolean isSubscribed;
    private TextView giving;
    private TextView studioShortDescription;
    /**
     * Taken from the child SupportMapFragment in onCreateView; it can be null, so updateUI checks
     * it before placing the pin.
     */
    private GoogleMap googleMap;
    private TextView studioWebsite;
    private TextView studioMail;
    private TextView studioAddress;
    private TextView studioPhone;
    private TextView showHideMoreBtn;
    /**
     * Holds the contact rows and any custom link rows; it is expanded and collapsed by the
     * show-more button.
     */
    private LinearLayout expandableContainer;
    private NestedScrollView scrollView;
    private LinearLayout detailInfoContainer;
    private TextView listTitle;
    /**
     * Light or dark scheme flag. It is false until updateUI computes it from the artwork, and it
     * is passed to the search, RSS and live fragments as "IS_DARK".
     */
    private boolean isDark;
    /**
     * Set in onCreateOptionsMenu and made visible by updateUI once the studio content is on
     * screen.
     */
    private MenuItem searchItem;

    /**
     * Each time the menu is prepared, this starts a fresh load and sets every click listener
     * again. It does not call super.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        loadFromCacheOrServer();
        setOnClickListeners();
    }

    @Override
    public void onStart(){
        super.onStart();
        // registerReceiver returns a sticky broadcast that matches the connectivity filter, or
        // null if there is none. The load starts here only when null comes back.
        Intent intent = getMainActivity().registerReceiver(connectionReceiver, connectivityChangeFilter);
        if (intent == null) {
            loadFromCacheOrServer();
        }
    }

    /**
     * Every registration made in onStart is undone here, so the receiver stays registered only
     * while the fragment is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on onStart having run first.
        getMainActivity().unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Only the superclass state is saved; the studio id comes from the arguments again when
        // the fragment is recreated.
        super.onSaveInstanceState(bundle);
    }

    /**
     * Picks the data source. With no connection the cached studio and play items are used;
     * otherwise all three server requests run again.
     */
    private void loadFromCacheOrServer(){
        // Records the studio id for crash reports before any loading work, so a crash during the
        // load carries it.
        MainActivity.setCrashlyticsLoggingVariables(studioId, null);
        if(!Utils.isInternetAvailable(getActivity())){
            loadInfoOffline();
        } else {
            loadInfo();
        }
    }
    /**
     * Remove the child map fragment when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment lives in the child fragment manager and is removed explicitly when the
        // view goes away.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.studioGoogleMap);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.remove(fragment);
        // commitAllowingStateLoss is used because this can run after the state has been saved,
        // where commit() would throw IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    /**
     * No item is handled here; the search item works through the click listener on its action
     * view, set in onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the shared search menu and keeps its item so updateUI can reveal it later.
        inflater.inflate(R.menu.fragment_search, menu);
        searchItem = menu.findItem(R.id.search_btn_active_bar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Hidden at first so the search cannot be opened before a studio is shown.
        searchItem.setVisible(false);
        ColorSchemeManager.customizeSearchView(searchView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any load has set studio does nothing. Otherwise it opens the
                // playlist search with the studio's artwork, name, id and current scheme.
                if (studio != null){
                    MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                    PlaylistSearchFragment fragment = new PlaylistSearchFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_DARK", isDark);
                    bundle.putString("ARTWORK", studio.getArtwork());
                    bundle.putString("STUDIO_NAME", studio.getOrganization());
                    bundle.putLong("STUDIO_ID", studio.getStudioId());
                    fragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(fragment, true);
                }
            }
        });
    }

    /**
     * Perform the following actions upon creation:
     *  - Prepare objects containing lists of playlists and series to use when this fragment is visible
     *  - Make a connectivity change filter to check when we have a connection with the internet
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Defaults to the light scheme until the artwork has been analysed.
        isDark = false;

        // Both adapters wrap the PlayList objects that the offline loader fills; an online load
        // fills new ones and gives them new adapters. The adapters must exist before
        // onCreateView attaches them.
        final Bundle args = getArguments();
        // Everything in this branch depends on the "STUDIO_ID" argument. The subscription flag is
        // read once here and then kept in sync by the subscribe button.
        if(args != null){
            studioId = args.getLong("STUDIO_ID");
            playList = new PlayList();
            series = new PlayList();
            isSubscribed = SubscribeStudio.isSubscribed(studioId);
            playlistsAdapter = new PlaylistAdapter(getMainActivity(), playList);
            seriesAdapter = new PlaylistAdapter(getMainActivity(), series);
        } else {
            // The exception is created only so its stack trace gets printed. It is caught at once,
            // and creation goes on with studioId left at 0 and the lists and adapters unset.
            try {
                throw new Exception("Wrong studio id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The platform connectivity broadcast action, registered in onStart and unregistered in
        // onStop.
        connectivityChangeFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * Perform the following actions upon fragment creation:
     *  - Assign each UI element to a variable
     *  - Attach the adapters of the two lists
     *  - Request google maps, in case the user want to see location on a map
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_studio, container, false);
        serieslist = rootView.findViewById(R.id.seriesLists);
        playlists = rootView.findViewById(R.id.playLists);
        playlistsBtn = rootView.findViewById(R.id.playlists_btn);
        progressBar = rootView.findViewById(R.id.progress);
        cont = rootView.findViewById(R.id.container);
        studioIcon = rootView.findViewById(R.id.itemIcon);
        studioTitle = rootView.findViewById(R.id.studioTitle);
        studioSpeaker = rootView.findViewById(R.id.studioSpeaker);
        studioDescription = rootView.findViewById(R.id.studioDescription);
        subscribe = rootView.findViewById(R.id.subscribeBtn);
        giving = rootView.findViewById(R.id.givingBtn);
        seriesBtn = rootView.findViewById(R.id.series_btn);
        liveBtn = rootView.findViewById(R.id.liveBtn);
        rssBtn = rootView.findViewById(R.id.rssBtn);
        // These are the adapters built in onCreate; a later server load swaps in new ones.
        playlists.setAdapter(playlistsAdapter);
        serieslist.setAdapter(seriesAdapter);
        // The map is declared as a child fragment in the layout, so it is looked up through the
        // child fragment manager and not through the root view.
        googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.studioGoogleMap)).getMap();
        studioShortDescription = rootView.findViewById(R.id.studioShortDescription);
        studioAddress = rootView.findViewById(R.id.studioAddress);
        studioPhone = rootView.findViewById(R.id.studioPhone);
        studioMail = rootView.findViewById(R.id.studioMail);
        studioWebsite = rootView.findViewById(R.id.studioWebsite);
        expandableContainer = rootView.findViewById(R.id.expandableContainer);
        showHideMoreBtn = rootView.findViewById(R.id.showHideMoreBtn);
        scrollView = rootView.findViewById(R.id.scrollbar);
        listTitle = rootView.findViewById(R.id.playlistsSeriesTitle);
        detailInfoContainer = rootView.findViewById(R.id.detail_info_container);
        // Turns on the options menu callbacks, which create the search item and, through
        // onPrepareOptionsMenu, start loading.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Applies isDark to every themed view: separators, tab buttons, text colours, action buttons
     * and list dividers. The whole view block is skipped when cont is null, but the two adapters
     * are always told the scheme.
     */
    private void updateColorScheme() {
        float density = getContext().getResources().getDisplayMetrics().density;
        if(isDark){
            if (cont != null) {
                ((ImageView) cont.findViewById(R.id.studioWebsiteIcon)).
                        setImageResource(R.drawable.ic_computer_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioPhoneIcon)).
                        setImageResource(R.drawable.ic_local_phone_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioAddressIcon)).
                        setImageResource(R.drawable.ic_place_white_24dp);
                ((ImageView) cont.findViewById(R.id.studioMailIcon)).
                        setImageResource(R.drawable.ic_mail_outline_white_24dp);
                (cont.findViewById(R.id.websiteSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.mailSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.addressSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.phoneSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.separatorTop)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.separatorMiddle)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.separatorBottom)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                (cont.findViewById(R.id.separatorPlaylists)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                // The tab buttons get colour state lists, not a single colour, so their text can
                // differ between enabled and disabled states.
                if (playlistsBtn != null){
                    playlistsBtn.setBackgroundResource(R.drawable.playlist_dark);
                    playlistsBtn.setTextColor(getResources().getColorStateList(R.color.color_light));
                }
                if (seriesBtn != null){
                    seriesBtn.setBackgroundResource(R.drawable.series_dark);
                    seriesBtn.setTextColor(getResources().getColorStateList(R.color.color_light));
                }
                cont.findViewById(R.id.studioSeparatorIcon).setBackgroundColor(Color.WHITE);
                studioTitle.setTextColor(Color.WHITE);
                studioSpeaker.setTextColor(Color.WHITE);
                studioDescription.setTextColor(Color.WHITE);
                studioShortDescription.setTextColor(Color.WHITE);
                studioWebsite.setTextColor(Color.WHITE);
                studioMail.setTextColor(Color.WHITE);
                studioAddress.setTextColor(Color.WHITE);
                studioPhone.setTextColor(Color.WHITE);
                showHideMoreBtn.setTextColor(Color.WHITE);
                listTitle.setTextColor(Color.WHITE);
                giving.setTextColor(Color.BLACK);
                subscribe.setTextColor(Color.BLACK);
                giving.setBackgroundResource(R.drawable.button_for_dark);
                subscribe.setBackgroundResource(R.drawable.button_for_dark);
                liveBtn.setBackgroundResource(R.drawable.studio_button_dark);
                liveBtn.setTextColor(Color.WHITE);
                rssBtn.setBackgroundResource(R.drawable.studio_button_dark);
                rssBtn.setTextColor(Color.WHITE);
                serieslist.setDivider(getResources().
                        getDrawable(R.drawable.studio_button_separator_for_dark));
                playlists.setDivider(getResources().
                        getDrawable(R.drawable.studio_button_separator_for_dark));
                // Divider height is half a density-independent pixel, rounded to whole pixels. At
                // density 3.0 that is 1.5, which rounds to 2 px; at 1.0 it is 0.5, which rounds to
                // 1 px; at 0.75 it is 0.375, which rounds to 0 px.
                serieslist.setDividerHeight(Math.round(density * 0.5f));
                playlists.setDividerHeight(Math.round(density * 0.5f));
            }
        } else {
            // The light branch sets the separators and colours again but does not change the four
            // contact icons.
            if (cont != null) {
                (cont.findViewById(R.id.websiteSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.mailSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.addressSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.phoneSeparator)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.separatorTop)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.separatorMiddle)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.separatorBottom)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                (cont.findViewById(R.id.separatorPlaylists)).
                        setBackgroundResource(R.drawable.studio_button_separator_for_light);
                if (playlistsBtn != null){
                    playlistsBtn.setBackgroundResource(R.drawable.playlist_light);
                    playlistsBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
                }
                if (seriesBtn != null){
                    seriesBtn.setBackgroundResource(R.drawable.series_light);
                    seriesBtn.setTextColor(getResources().getColorStateList(R.color.color_dark));
                }
                (cont.findViewById(R.id.studioSeparatorIcon)).setBackgroundColor(Color.BLACK);
                studioTitle.setTextColor(Color.BLACK);
                studioSpeaker.setTextColor(Color.BLACK);
                studioDescription.setTextColor(Color.BLACK);
                studioShortDescription.setTextColor(Color.BLACK);
                studioWebsite.setTextColor(Color.BLACK);
                studioMail.setTextColor(Color.BLACK);
                studioAddress.setTextColor(Color.BLACK);
                studioPhone.setTextColor(Color.BLACK);
                showHideMoreBtn.setTextColor(Color.BLACK);
                listTitle.setTextColor(Color.BLACK);
                giving.setTextColor(Color.WHITE);
                subscribe.setTextColor(Color.WHITE);
                giving.setBackgroundResource(R.drawable.button_for_light);
                subscribe.setBackgroundResource(R.drawable.button_for_light);
                liveBtn.setBackgroundResource(R.drawable.studio_button_light);
                liveBtn.setTextColor(Color.BLACK);
                rssBtn.setBackgroundResource(R.drawable.studio_button_light);
                rssBtn.setTextColor(Color.BLACK);
                serieslist.setDivider(getResources().
                        getDrawable(R.drawable.studio_button_separator_for_light));
                playlists.setDivider(getResources().
                        getDrawable(R.drawable.studio_button_separator_for_light));
                serieslist.setDividerHeight(Math.round(density * 0.5f));
                playlists.setDividerHeight(Math.round(density * 0.5f));
            }
        }
        // The adapters get the scheme as well, so the list rows match the surrounding views.
        playlistsAdapter.setDark(isDark);
        seriesAdapter.setDark(isDark);
    }

    /**
     * Update the UI, in this fragment.
     */
    private void updateUI(){
        // The action bar title is set right away; the rest of the UI waits for the artwork.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null){
            getMainActivity().getSupportActionBar().setTitle(studio.getOrganization());
        }
        // Glide loads the artwork asynchronously and centre-cropped into the studio icon. Every
        // step below runs in onResourceReady, so nothing from the studio appears until the bitmap
        // has arrived.
        Glide
                .with(this)
                .load(studio.getArtwork())
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(studioIcon) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        // super draws the bitmap into studioIcon before the scheme is derived from
                        // the same bitmap.
                        super.onResourceReady(bitmap, anim);
                        // Until here isDark is false on the first load and the previous
                        // artwork's value on a reload. Every later use, including the flags
                        // passed to other fragments, reads the value computed from this artwork.
                        isDark = ColorSchemeManager.isDark(bitmap);
                        if (MainActivity.isCustomStudio()){
                            // The scheme is stored only for a custom studio.
                            getMainActivity().getPreferences(Context.MODE_PRIVATE).edit()
                                    .putBoolean("IS_DARK", isDark).apply();
                        }
                        // Each optional action button has its own separator: separatorTop goes
                        // with the live button and separatorBottom with the RSS button.
                        if (!studio.hasLives()){
                            liveBtn.setVisibility(View.GONE);
                            (cont.findViewById(R.id.separatorTop)).setVisibility(View.GONE);
                        }
                        if (studio.getRssLink() == null){
                            rssBtn.setVisibility(View.GONE);
                            (cont.findViewById(R.id.separatorBottom)).setVisibility(View.GONE);
                        }
                        // The middle separator sits between the two buttons, so it is hidden only
                        // when both are gone.
                        if (studio.getRssLink() == null && !studio.hasLives()){
                            (cont.findViewById(R.id.separatorMiddle)).setVisibility(View.GONE);
                        }
                        // Four cases based on the two list counts. With 0 series and 5 playlists,
                        // both tabs are hidden, the title reads "playlists" and only the playlist
                        // list shows. With both lists non-empty, both tabs show and the playlists
                        // list is visible first.
                        if (cont != null) {
                            updateColorScheme();
                            // With both lists empty, the tabs and the playlist separator are
                            // hidden and neither list is made visible.
                            if (series.getCount() == 0 && playList.getCount() == 0){
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                (cont.findViewById(R.id.separatorPlaylists)).setVisibility(View.GONE);
                            } else if (series.getCount() == 0 && playList.getCount() != 0){
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                listTitle.setText(getString(R.string.playlists));
                                playlists.setVisibility(View.VISIBLE);
                                // A ListView inside the scroll view is sized to hold all its rows;
                                // see justifyListViewHeightBasedOnChildren.
                                justifyListViewHeightBasedOnChildren(playlists);
                                listTitle.setVisibility(View.VISIBLE);
                            } else if (series.getCount() != 0 && playList.getCount() == 0){
                                seriesBtn.setVisibility(View.GONE);
                                playlistsBtn.setVisibility(View.GONE);
                                listTitle.setText(getString(R.string.series));
                                serieslist.setVisibility(View.VISIBLE);
                                justifyListViewHeightBasedOnChildren(serieslist);
                                listTitle.setVisibility(View.VISIBLE);
                            } else if (series.getCount() != 0 && playList.getCount() != 0){
                                // Playlists are the default tab; the series list stays hidden
                                // until its tab is pressed.
                                seriesBtn.setVisibility(View.VISIBLE);
                                playlistsBtn.setVisibility(View.VISIBLE);
                                playlists.setVisibility(View.VISIBLE);
                                serieslist.setVisibility(View.GONE);
                                justifyListViewHeightBasedOnChildren(playlists);
                            }
                            // This is where the loading state set in loadInfo ends: the progress
                            // bar goes and the content appears.
                            progressBar.setVisibility(View.GONE);
                            cont.setVisibility(View.VISIBLE);
                            // The background is a blurred copy of the same artwork bitmap that
                            // decided the scheme.
                            scrollView.setBackgroundDrawable(Blur.blur(bitmap, getContext()));
                            // The search action becomes usable once the content is visible. Before
                            // the menu exists, onPrepareOptionsMenu loads again and shows it then.
                            if (searchItem != null)
                                searchItem.setVisible(true);
                        }
                        // add giving
                        if (studio.getDonate() == null || MainActivity.isCustomStudio())
                            giving.setVisibility(View.GONE);
                        // add description
                        studioTitle.setText(studio.getOrganization());
                        // A null speaker hides the field; an empty speaker string is still shown.
                        if (studio.getSpeaker() != null)
                            studioSpeaker.setText(studio.getSpeaker());
                        else
                            studioSpeaker.setVisibility(View.GONE);
                        // Both description views share one text. The short one shows while the
                        // details are collapsed, and both are hidden for a null or empty
                        // description.
                        if (studio.getDescription() != null && !studio.getDescription().equals("")) {
                            studioDescription.setText(studio.getDescription());
                            studioShortDescription.setText(studio.getDescription());
                        } else {
                            studioDescription.setVisibility(View.GONE);
                            studioShortDescription.setVisibility(View.GONE);
                        }
                        // Becomes true if any contact detail or a location exists; if it stays
                        // false the show-more button is hidden.
                        boolean isShowMoreExist = false;
                        // Each contact row below follows the same pattern. A value sets the text
                        // and a click action; null hides the text, its separator and its icon.
                        if (studio.getAddress() != null){
                            studioAddress.setText(studio.getAddress());
                            isShowMoreExist = true;
                            studioAddress.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Builds a geo URI from the coordinates plus an encoded query.
                                    // For coordinates 1.5,2.5 and address "A B" it becomes
                                    // "geo:1.5,2.5?q=A%20B"; with no coordinates it starts
                                    // "geo:0,0".
                                    String location = "geo:";
                                    if (studio.getLatlng() != null)
                                        location += studio.getLatlng().latitude + "," + studio.getLatlng().longitude;
                                    else
                                        location += "0,0";
                                    location += "?q=";
                                    location += Uri.encode(studio.getAddress());
                                    Uri gmmIntentUri = Uri.parse(location);
                                    intent.setData(gmmIntentUri);
                                    // resolveActivity returns null when no installed app handles
                                    // the intent, so startActivity is skipped instead of throwing
                                    // ActivityNotFoundException.
                                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            studioAddress.setVisibility(View.GONE);
                            (cont.findViewById(R.id.addressSeparator)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.studioAddressIcon)).setVisibility(View.GONE);
                        }
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        if (studio.getPhone() != null){
                            studioPhone.setText(studio.getPhone());
                            isShowMoreExist = true;
                            studioPhone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL,
                                            Uri.parse("tel:" + studio.getPhone()));
                                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            studioPhone.setVisibility(View.GONE);
                            (cont.findViewById(R.id.phoneSeparator)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.studioPhoneIcon)).setVisibility(View.GONE);
                        }
                        // A mailto URI sent with ACTION_VIEW lets the user's mail app open a draft
                        // to this address.
                        if (studio.getEmail() != null){
                            studioMail.setText(studio.getEmail());
                            isShowMoreExist = true;
                            studioMail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("mailto:" + studio.getEmail()));
                                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            studioMail.setVisibility(View.GONE);
                            (cont.findViewById(R.id.mailSeparator)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.studioMailIcon)).setVisibility(View.GONE);
                        }
                        // The website opens inside the app in a WebViewer fragment, titled with
                        // the studio name.
                        if (studio.getWebsite() != null){
                            studioWebsite.setText(studio.getWebsite());
                            isShowMoreExist = true;
                            studioWebsite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WebViewer fragment = new WebViewer();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TITLE", studio.getOrganization());
                                    bundle.putString("LINK", studio.getWebsite());
                                    fragment.setArguments(bundle);
                                    getMainActivity().setCurrentFragment(fragment, true);
                                }
                            });
                        } else {
                            studioWebsite.setVisibility(View.GONE);
                            (cont.findViewById(R.id.websiteSeparator)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.studioWebsiteIcon)).setVisibility(View.GONE);
                        }
                        // Coordinates alone are enough to show the show-more button, even without
                        // any contact text.
                        if (studio.getLatlng() != null){
                            isShowMoreExist = true;
                            if (googleMap != null) {
                                googleMap.setBuildingsEnabled(true);
                                // Scroll gestures are turned off, so the map cannot be panned by
                                // dragging.
                                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                // anchor(0, 1) puts the pin image's bottom-left corner on the
                                // studio's coordinates; the camera then centres there at zoom
                                // level 17.
                                googleMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.sermon_map_pin))
                                        .position(studio.getLatlng())
                                        .anchor(0, 1));
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(studio.getLatlng(), 17));
                            }
                        } else {
                            (cont.findViewById(R.id.studioGoogleMap)).setVisibility(View.GONE);
                        }
                        // With no address, phone, email, website or coordinates, the button has
                        // nothing to reveal.
                        if (!isShowMoreExist){
                            showHideMoreBtn.setVisibility(View.GONE);
                        }
                        // Only the subscribed case sets the label here; otherwise the label is
                        // left as it is.
                        if(isSubscribed)
                            subscribe.setText(getString(R.string.unsubscribe));
                        // A custom studio hides subscribing, live, RSS, their separators and the
                        // detail block, and does not add custom links.
                        if (MainActivity.isCustomStudio()){
                            subscribe.setVisibility(View.GONE);
                            liveBtn.setVisibility(View.GONE);
                            rssBtn.setVisibility(View.GONE);
                            (cont.findViewById(R.id.separatorTop)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.separatorMiddle)).setVisibility(View.GONE);
                            (cont.findViewById(R.id.separatorBottom)).setVisibility(View.GONE);
                            detailInfoContainer.setVisibility(View.GONE);
                            // The show-more button is also hidden when the description fits in
                            // three lines of the short description view, measured by
                            // AnimationUtils.countLines.
                            if (studio.getDescription() == null ||
                                    AnimationUtils.
                                            countLines(studioShortDescription,
                                                    studio.getDescription()) <= 3){
                                showHideMoreBtn.setVisibility(View.GONE);
                            }
                        } else {
                            // Custom links are added only for ordinary studios, after the isDark
                            // value for this artwork has been set, which they use for their
                            // colours.
                            setCustomLinks();
                        }
                    }
                });
    }

    /**
     * Adds one clickable row per custom link to expandableContainer. Old rows are removed from the
     * last index down, because removeViewAt shifts every later child one place left and a forward
     * loop would skip rows.
     */
    private void setCustomLinks() {
        // The rows of an earlier run go first, so a reload does not add them twice.
        for (int i = expandableContainer.getChildCount() - 1; i >= 0; i--)
            if (expandableContainer.getChildAt(i).findViewById(R.id.studioCustomLink) != null)
                expandableContainer.removeViewAt(i);
        // A null or empty link map adds nothing, after the old rows are already gone.
        if (studio.getCustomLinks() != null && studio.getCustomLinks().size() > 0){
            // Rows appear in the iteration order of the map returned by getCustomLinks.
            for (final Map.Entry<String, String> entry : studio.getCustomLinks().entrySet()) {
                // inflate with a root attaches the new row and returns the root, not the row, so
                // the row is fetched as the container's last child.
                getLayoutInflater(null).inflate(R.layout.custom_link_text_view, expandableContainer);
                TextView textView = (TextView) expandableContainer.getChildAt(expandableContainer.getChildCount() - 1)
                        .findViewById(R.id.studioCustomLink);
                ImageView imageView = (ImageView) expandableContainer.getChildAt(expandableContainer.getChildCount() - 1)
                        .findViewById(R.id.studioCustomLinkIcon);
                View separator = expandableContainer.getChildAt(expandableContainer.getChildCount() - 1)
                        .findViewById(R.id.customLinkSeparator);
                // The map key is the visible label and the value is the link opened on click.
                textView.setText(entry.getKey());
                // The row is coloured from isDark when it is created; a later scheme change does
                // not recolour it.
                if (isDark){
                    textView.setTextColor(Color.WHITE);
                    imageView.setImageResource(R.drawable.ic_link_white_24dp);
                    separator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);
                } else {
                    textView.setTextColor(Color.BLACK);
                    imageView.setImageResource(R.drawable.ic_link_black_24dp);
                    separator.setBackgroundResource(R.drawable.studio_button_separator_for_light);
                }
                // The whole row reacts to clicks, not just its text, and opens the entry's link in
                // a WebViewer.
                expandableContainer.getChildAt(expandableContainer.getChildCount() - 1)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewer fragment = new WebViewer();
                            Bundle bundle = new Bundle();
                            bundle.putString("TITLE", studio.getOrganization());
                            bundle.putString("LINK", entry.getValue());
                            fragment.setArguments(bundle);
                            getMainActivity().setCurrentFragment(fragment, true);
                        }
                    });
            }
        }
    }

    /**
     * Resize the height of a list view so that all of its items fit.
     *
     * @param listView
     */
    private void justifyListViewHeightBasedOnChildren (ListView listView) {
        // Sums the measured height of every row plus the dividers between them, and sets that as
        // the list's fixed height.
        if(listView != null){
            ListAdapter adapter = listView.getAdapter();
            int totalHeight = 0;
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter, with no recycled view, just to be
                // measured.
                View listItem = listView.getAdapter().getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // There is one divider fewer than rows. Three rows of 100 px with 2 px dividers give
            // 300 + 2 × 2 = 304 px.
            layoutParams.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }
    }

    /**
     * Set all event listeners for the various parts of this fragment.
     */
    private void setOnClickListeners(){
        // The pressed tab disables itself and enables the other, so the disabled button marks the
        // list on screen.
        seriesBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seriesBtn.setEnabled(false);
                playlistsBtn.setEnabled(true);
                // The list is resized before it is shown, so it appears at its full height.
                justifyListViewHeightBasedOnChildren(serieslist);
                playlists.setVisibility(View.GONE);
                serieslist.setVisibility(View.VISIBLE);
            }
        });

        playlistsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playlistsBtn.setEnabled(false);
                seriesBtn.setEnabled(true);
                justifyListViewHeightBasedOnChildren(playlists);
                playlists.setVisibility(View.VISIBLE);
                serieslist.setVisibility(View.GONE);
            }
        });

        // Opens the tapped playlist's episodes. The item is read from the current adapter, which a
        // server load may have replaced.
        playlists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                PlayItem playlist = playlistsAdapter.getItem(pos);
                EpisodeListFragment fragment = new EpisodeListFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("PLAYLIST_ID", playlist.getPlayItemId());
                bundle.putString("PLAYLIST_ARTWORK", playlist.getArtwork());
                bundle.putString("PLAYLIST_NAME", playlist.getTitle());
                bundle.putLong("STUDIO_ID", studioId);
                fragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(fragment, true);
            }
        });

        // Same as the playlist click, but it also passes the studio name as the title text
        // currently shows it.
        serieslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                PlayItem playlist = seriesAdapter.getItem(pos);
                EpisodeListFragment fragment = new EpisodeListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PLAYLIST_ARTWORK", playlist.getArtwork());
                bundle.putLong("PLAYLIST_ID", playlist.getPlayItemId());
                bundle.putString("PLAYLIST_NAME", playlist.getTitle());
                bundle.putLong("STUDIO_ID", studioId);
                bundle.putString("STUDIO_NAME", studioTitle.getText().toString());
                fragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(fragment, true);
            }
        });

        // Toggles the details block and sends a "Read More" analytics event on every press,
        // whether it expands or collapses.
        showHideMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE means the block is collapsed. Expanding hides the short description, since
                // the full one sits in the block.
                if (expandableContainer.getVisibility() == View.GONE){
                    AnimationUtils.expand(expandableContainer);
                    studioShortDescription.setVisibility(View.GONE);
                    showHideMoreBtn.setText(getString(R.string.hide_church_btn));
                } else {
                    AnimationUtils.collapse(expandableContainer);
                    // On collapse, the short description returns only when there is a non-empty
                    // description to show.
                    if (studio != null && studio.getDescription() != null && !studio.getDescription().equals("")) {
                        studioShortDescription.setVisibility(View.VISIBLE);
                    }
                    showHideMoreBtn.setText(getString(R.string.show_church_btn));
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Studio")
                        .setAction("Read More")
                        .build());
            }
        });

        subscribe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                // The local flag and label change only when SubscribeStudio.subscribe returns
                // true; on false both stay as they were.
                if(SubscribeStudio.subscribe(studioId, getMainActivity())){
                    isSubscribed = !isSubscribed;

                    if(isSubscribed)
                        subscribe.setText(getString(R.string.unsubscribe));
                    else
                        subscribe.setText(R.string.subscribe);
                }
            }
        });

        rssBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked at click time, not at load time, so a cached page
                    // still refuses to open RSS while offline.
                    if (Utils.isInternetAvailable(getContext())) {
                        MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                        // The RSS viewer gets the link, the scheme and the artwork to use as its
                        // background.
                        if (studio.getRssLink() != null){
                            Bundle bundle = new Bundle();
                            bundle.putString("RSS_LINK", studio.getRssLink());
                            bundle.putBoolean("IS_DARK", isDark);
                            bundle.putString("BACKGROUND", studio.getArtwork());
                            RSSViewer rssFragment = new RSSViewer();
                            rssFragment.setArguments(bundle);
                            getMainActivity().setCurrentFragment(rssFragment, true);
                        }
                    } else {
                        Toast.makeText(
                                getContext(),
                                R.string.error_bad_internet,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        );

        // Opens the live broadcasts list for this studio, with the same artwork and scheme, when
        // online.
        liveBtn.setOnClickListener(new View.OnClickListener()
                 {
                     @Override
                     public void onClick(View v) {
                         if (Utils.isInternetAvailable(getContext())) {
                             MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                             Bundle bundle = new Bundle();
                             bundle.putLong("STUDIO_ID", studioId);
                             bundle.putString("BACKGROUND", studio.getArtwork());
                             bundle.putBoolean("IS_DARK", isDark);
                             LiveBroadcastsFragment fragment = new LiveBroadcastsFragment();
                             fragment.setArguments(bundle);
                             getMainActivity().setCurrentFragment(fragment, true);
                         } else {
                             Toast.makeText(
                                     getContext(),
                                     R.string.error_bad_internet,
                                     Toast.LENGTH_LONG).show();
                         }
                         // The analytics event is sent on every press, including the offline case
                         // that only shows a toast.
                         getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                 .setCategory("Live Broadcasts")
                                 .setAction("From Studio")
                                 .build());
                     }
                 }
        );

        // Opens the donation page in a WebViewer using the donate details. The button is hidden
        // when getDonate() returns null, so reaching it implies a donate object was present when
        // the UI was built.
        giving.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isInternetAvailable(getContext())) {
                            MainActivity.setCrashlyticsLoggingVariables(studioId, null);
                            WebViewer webViewer = new WebViewer();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("PAYPAL", true);
                            bundle.putString("paypal_title", studio.getDonate().getTitle());
                            bundle.putString("paypal_message", studio.getDonate().getMessage());
                            bundle.putString("paypal_email", studio.getDonate().getEmail());
                            bundle.putString("paypal_currency", studio.getDonate().getCurrency());
                            webViewer.setArguments(bundle);
                            getMainActivity().setCurrentFragment(webViewer, true);
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    R.string.error_bad_internet,
                                    Toast.LENGTH_LONG).show();
                        }
                        // As with the live button, the giving event is sent whether or not the
                        // page opened.
                        getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Studio")
                                .setAction("Giving")
                                .build());
                    }
                }
        );
    }

    /**
     * Load series for the current studio i.e. all episodes that belong to the same
     * series are stored in a PlayList data structure and can be access by it.
     *
     * @param studioId
     */
    private void loadSeriesInfo(final long studioId) {
        // load series info
        String params[] = new String[]{"studioId", String.valueOf(studioId), "series", String.valueOf(1)};
        // The parameters alternate key and value: studioId, then series=1 for series.
        // loadPlayListInfo sends series=0 to the same query.
        final API.ServerResponse response = API.execute(API.HttpMethod.GET,
                API.Query.GET_PLAYLISTS.format(), params);
        try {
            // Runs on the loader's background thread and appends to the new series list created
            // just before the call.
            if (response.getError() == API.Error.NO_ERROR) {
                try {
                    JSONArray searchResult = response.getJson().getJSONArray("result");
                    // Stored series items for this studio are cleared only after the "result"
                    // array has been read, so a response without it keeps them.
                    PlayList.removeStudioPlayItems(studioId, true);
                    for (int i = 0; i < searchResult.length(); ++i)
                        series.addPlaylist(studioId, true, (JSONObject) searchResult.get(i));
                } catch (Exception e) {
                    // Parsing failures are logged and the list keeps whatever rows were added
                    // before the failure.
                    Log.e("Sermon", "Alert, studio search error!", e);
                }
            } else
                Log.d("Sermon", "Error string: " + response.getError());
        } catch (Exception e) {
            // Any exception from reading the response itself is caught here and only logged, so
            // the background task goes on to the studio info request.
            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
        }
    }

    /**
     * Load all playlists for this studio.
     *
     * @param studioId
     */
    private void loadPlayListInfo(final long studioId) {
        // load playlist info
        String params[] = new String[]{"studioId", String.valueOf(studioId), "series", String.valueOf(0)};
        // Same request as loadSeriesInfo with series=0, filling playList on the background thread.
        final API.ServerResponse response = API.execute(API.HttpMethod.GET,
                API.Query.GET_PLAYLISTS.format(), params);
        try {
            // If playList is null the else branch runs and logs the error value even when the
            // request succeeded.
            if (response.getError() == API.Error.NO_ERROR && playList != null) {
                try {
                    // Unlike the series loader, stored playlist items are cleared before "result"
                    // is read, so a response without that array still clears them.
                    PlayList.removeStudioPlayItems(studioId, false);
                    JSONArray searchResult = response.getJson().getJSONArray("result");
                    for (int i = 0; i < searchResult.length(); ++i)
                        playList.addPlaylist(studioId, false, (JSONObject) searchResult.get(i));
                } catch (Exception e) {
                    Log.e("Sermon", "Alert, studio search error!", e);
                }
            } else
                Log.d("Sermon", "Error string: " + response.getError());
        } catch (Exception e) {
            Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
        }
    }

    /**
     * When there is no internet connection, try to load as much info as possible from cache.
     */
    private void loadInfoOffline() {
        // Everything comes from the local store. A studio not found there ends with a
        // connection-error toast and the views left as they are.
        studio = Studio.fromId(studioId);
        if(studio != null){
            // The cached items go into the same PlayList objects the current adapters wrap, so
            // notifying the adapters is enough; no new adapters are needed.
            series.setPlayItems(PlayList.getPlayItems(studioId, true));
            playList.setPlayItems(PlayList.getPlayItems(studioId, false));
            playlistsAdapter.notifyDataSetChanged();
            seriesAdapter.notifyDataSetChanged();
            updateUI();
        } else {
            Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load playlists, series and detailed studio information from the server.
     */
    private void loadInfo() {
        // INVISIBLE keeps the content's layout space while the progress bar shows; updateUI
        // reverses both.
        this.progressBar.setVisibility(View.VISIBLE);
        this.cont.setVisibility(View.INVISIBLE);
        // The three requests run one after another on a background thread. onPostExecute then runs
        // on the UI thread with the studio info response.
        loadInfoTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                // Both lists are filled before the studio info request, so their counts are final
                // when onPostExecute calls updateUI. They are new lists, not the ones the
                // ListViews show, which onPostExecute replaces on the UI thread.
                playList = new PlayList();
                loadPlayListInfo(studioId);
                series = new PlayList();
                loadSeriesInfo(studioId);
                String params[] = {"studioId", String.valueOf(studioId)};
                return API.execute(API.HttpMethod.GET, API.Query.STUDIO_INFO.format(),
                        params);
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                // The new lists are attached through new adapters here on the UI thread, whether
                // or not the studio info request succeeded.
                playlists.setAdapter(playlistsAdapter = new PlaylistAdapter(getMainActivity(), playList));
                serieslist.setAdapter(seriesAdapter = new PlaylistAdapter(getMainActivity(), series));
                // The new adapters keep the scheme the old ones had.
                playlistsAdapter.setDark(isDark);
                seriesAdapter.setDark(isDark);
                try {
                    // Only a successful response builds a Studio and calls updateUI; any other
                    // outcome leaves the progress bar showing.
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject searchResult = response.getJson().getJSONObject("result");
                            studio = new Studio(searchResult);
                            updateUI();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                    } else {
                        // A blocked studio is reported to the activity through deletedStudioAction
                        // before the error is logged.
                        if (response.getError() == API.Error.STUDIO_BLOCKED)
                            getMainActivity().deletedStudioAction(studioId);
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        };
        loadInfoTask.execute();
    }

    /**
     * Its onReceive takes no action; onStart uses only the return value of registering it.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    };

    /**
     * Created in onCreate and used by onStart to register connectionReceiver.
     */
    private IntentFilter connectivityChangeFilter;

    /**
     * Load studio info with a specific id.
     *
     * @param studioId
     *  The studio id
     */
    public static void loadStudioInfo(final long studioId) {
        // Static and detached from any fragment instance: it fetches the studio info and hands the
        // "result" object to Studio.fromJSON, ignoring its return value.
        new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                String params[] = {"studioId", String.valueOf(studioId)};
                return API.execute(API.HttpMethod.GET, API.Query.STUDIO_INFO.format(),
                        params);
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    // Errors from the server are logged only; nothing is shown to the user.
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject searchResult = response.getJson().getJSONObject("result");
                            Studio.fromJSON(searchResult);
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                    } else
                        Log.d("Sermon", "Error string: " + response.getError());
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Cancel the ongoing info load task when this fragment is detached.
     */
    @Override
    public void onDetach() {
        // cancel(true) interrupts the background thread if it is running, and a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so no views are touched after
        // detaching.
        if (loadInfoTask != null)
            loadInfoTask.cancel(true);
        super.onDetach();
    }
}
