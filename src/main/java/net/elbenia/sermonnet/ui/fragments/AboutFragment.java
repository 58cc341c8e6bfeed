/*
 * Shows contact details either for the configured custom studio or for the app itself. In
 * custom-studio mode onCreateView reads phone, email, website, address and links from the cached
 * Studio, loads its artwork with Glide into a blurred background, places a map marker and applies
 * the light or dark palette. Otherwise loadInfo fetches the same fields on a background AsyncTask
 * and calls updateUI from onPostExecute. updateUI and setUpCustomLinks turn each non-empty field
 * into a tappable row that dials, sends mail or opens a WebViewer through MainActivity, and
 * onDetach cancels a pending fetch.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.FontManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment dedicated for show information about app or studio.
 */
public class AboutFragment extends BaseFragment {

    /**
     * Null until loadInfo runs. It is kept across onCreateView calls on the same instance, so a
     * recreated view can reuse a finished fetch instead of starting another.
     */
    private AsyncTask loadInfoTask;

    private ProgressBar progressBar;
    /**
     * Maps a link title to its URL; insertion order sets the order of the rows setUpCustomLinks
     * adds.
     */
    private LinkedHashMap<String, String> links;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout aboutContainer;
    private String email;
    private String phone;
    private String website;
    private TextView aboutEmail;
    private TextView aboutPhone;
    private TextView aboutWebsite;
    private TextView aboutAddress;
    private String address;
    /**
     * Assigned only in loadInfo's onPostExecute, so in custom-studio mode it is still null when
     * updateUI applies it.
     */
    private Drawable background;
    /**
     * The parent ViewGroup passed to onCreateView; updateUI puts the blurred background on it
     * rather than on this fragment's root view.
     */
    private ViewGroup container;
    private ImageView aboutAddressIcon;
    private ImageView aboutEmailIcon;
    private ImageView aboutPhoneIcon;
    private ImageView aboutWebsiteIcon;
    private LinearLayout addressContainer;
    private ImageView aboutIcon;
    private LinearLayout aboutEmailContainer;
    private LinearLayout aboutPhoneContainer;
    private LinearLayout aboutWebsiteContainer;
    /**
     * Starts true and changes only when custom-studio mode reads "IS_DARK" as false; it selects
     * the colours in changeColorTheme and setUpCustomLinks.
     */
    private boolean isDark = true;
    private GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is a nested fragment under R.id.studioGoogleMap; it is removed when the view
        // goes. commitAllowingStateLoss lets the removal go through even after the activity's
        // state has been saved, where a plain commit would throw IllegalStateException.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.studioGoogleMap);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MainActivity.setCrashlyticsLoggingVariables(null, null);

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // The root stays hidden until showViewWithDuration reveals it. For a custom studio that
        // happens when the artwork bitmap arrives or fails to load.
        rootView.setVisibility(View.INVISIBLE);

        aboutIcon = rootView.findViewById(R.id.itemIcon);
        aboutPhoneIcon = rootView.findViewById(R.id.aboutPhoneIcon);
        aboutEmailIcon = rootView.findViewById(R.id.AboutEmailIcon);
        aboutWebsiteIcon = rootView.findViewById(R.id.aboutWebsiteIcon);
        aboutAddressIcon = rootView.findViewById(R.id.aboutAddressIcon);

        aboutAddress = rootView.findViewById(R.id.aboutAddress);
        aboutPhone = rootView.findViewById(R.id.aboutPhone);
        aboutEmail = rootView.findViewById(R.id.aboutEmail);
        aboutWebsite = rootView.findViewById(R.id.aboutWebsite);

        progressBar = rootView.findViewById(R.id.progressBar);
        aboutContainer = rootView.findViewById(R.id.about_container);
        coordinatorLayout = rootView.findViewById(R.id.container);
        addressContainer = rootView.findViewById(R.id.addressContainer);
        aboutEmailContainer = rootView.findViewById(R.id.about_email_container);
        aboutPhoneContainer = rootView.findViewById(R.id.about_phone_container);
        aboutWebsiteContainer = rootView.findViewById(R.id.about_website_container);
        // Stored so updateUI, which may run later from the AsyncTask, can still reach the parent
        // for its background.
        this.container = container;

        if (MainActivity.isCustomStudio()) {
            final Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);

            if (studio != null) {
                // asBitmap makes onResourceReady receive a Bitmap that Blur can process. Both the
                // success and the failure callback reveal the root over 1000 ms, so the screen
                // becomes visible whether or not the artwork loads.
                Glide
                        .with(this)
                        .load(studio.getArtwork())
                        .asBitmap()
                        .into(new BitmapImageViewTarget(aboutIcon) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                super.onResourceReady(bitmap, anim);
                                rootView.setBackgroundDrawable(Blur.blur(bitmap, AboutFragment.this.getContext()));
                                AnimationUtils.showViewWithDuration(rootView, 1000);

                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                AnimationUtils.showViewWithDuration(rootView, 1000);
                            }

                        });

                website = studio.getWebsite();
                phone = studio.getPhone();
                email = studio.getEmail();
                address = studio.getAddress();

                if (studio.getLatlng() != null) {
                    // Marker, camera and visibility are set only when getMap returns a map; a null
                    // result leaves the map view as the layout has it.
                    googleMap = ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.studioGoogleMap)).getMap();

                    if (googleMap != null) {
                        googleMap.setBuildingsEnabled(true);
                        googleMap.getUiSettings().setScrollGesturesEnabled(false);

                        // anchor(0, 1) puts the bottom-left corner of the pin image on the
                        // studio's coordinates; scroll gestures are off, so the user cannot pan
                        // away from the pin.
                        googleMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.sermon_map_pin))
                                .position(studio.getLatlng())
                                .anchor(0, 1));
                        // Zoom level 17 on Google Maps' scale frames a few streets around the
                        // studio.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(studio.getLatlng(), 17));

                        rootView.findViewById(R.id.studioGoogleMap).setVisibility(View.VISIBLE);

                    }

                }else{
                    rootView.findViewById(R.id.studioGoogleMap).setVisibility(View.GONE);

                }

                if (studio.getAddress() != null) {
                    aboutAddress.setText(address);
                    aboutAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Builds a geo URI with the address as a query: coordinates 1.5, 2.5
                            // and address "Main St 1" give "geo:1.5,2.5?q=Main%20St%201"; with no
                            // coordinates it starts "geo:0,0".
                            String geoUri = "geo:";

                            if (studio.getLatlng() != null) {
                                geoUri += studio.getLatlng().latitude + "," + studio.getLatlng().longitude;

                            } else {
                                geoUri += "0,0";

                            }

                            Uri gmmIntentUri = Uri.parse(geoUri + "?q=" + Uri.encode(studio.getAddress()));
                            intent.setData(gmmIntentUri);

                            // Verify that the intent will resolve to an activity
                            if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {

                                // Only reached when some app handles the URI; without that check
                                // startActivity would throw ActivityNotFoundException.
                                startActivity(intent);

                            }

                        }
                    });
                    // The address row is shown only when the studio has an address; unlike the
                    // other rows it is filled here, not in updateUI.
                    addressContainer.setVisibility(View.VISIBLE);

                } else {
                    addressContainer.setVisibility(View.GONE);

                }

                links = new LinkedHashMap<>();
                // A LinkedHashMap keeps the rows in the order getCustomLinks iterates them. A
                // studio without custom links has none to add.
                if (studio.getCustomLinks() != null) {
                    // putAll copies the custom links in their iteration order, and that order sets
                    // the row order.
                    links.putAll(studio.getCustomLinks());
                }
                // Read from MainActivity's own activity preferences; a missing key counts as dark.
                isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", true);


                // Must run after the view lookups above, because it recolours those fields and the
                // separators in rootView.
                changeColorTheme(rootView);

            } else {
                // With no cached studio, only the toast appears; the fields stay null, so updateUI
                // hides the phone, website and email rows.
                Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();

            }

        } else {
            // Outside custom-studio mode there are no coordinates, so the map is hidden and the
            // root is revealed at once instead of waiting for artwork.
            rootView.findViewById(R.id.studioGoogleMap).setVisibility(View.GONE);
            AnimationUtils.showViewWithDuration(rootView, 1000);

        }

        // The network load runs only outside custom-studio mode and only once per fragment
        // instance. Otherwise updateUI shows the fields already set, once the task has finished
        // writing them; a task still running shows them from its onPostExecute.
        if (loadInfoTask == null && !MainActivity.isCustomStudio()) {
            loadInfo();

        } else if (MainActivity.isCustomStudio() || loadInfoTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateUI();

        }

        return rootView;

    }

    private void loadInfo() {
        // The progress bar replaces the content until onPostExecute swaps them back.
        progressBar.setVisibility(View.VISIBLE);
        coordinatorLayout.setVisibility(View.GONE);

        // doInBackground writes phone, email, website and links on the worker thread. updateUI
        // reads them on the main thread only from onPostExecute or once the task has finished.
        loadInfoTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The about query takes no parameters, unlike the studio info request in
                // SplashScreenActivity.
                API.ServerResponse response = API.execute(API.HttpMethod.GET, API.Query.ABOUT_INFO.format());

                if (response.getError() == API.Error.NO_ERROR) {
                    try {
                        JSONObject jObject = response.getJson().getJSONObject("result");

                        // Each field is written only when its key is present and not JSON null, so
                        // a missing or null key keeps any value already set.
                        if (jObject.has("phone") && !jObject.isNull("phone")) {
                            phone = jObject.getString("phone");

                        }

                        if (jObject.has("mail") && !jObject.isNull("mail")) {
                            email = jObject.getString("mail");

                        }

                        if (jObject.has("website") && !jObject.isNull("website")) {
                            website = jObject.getString("website");

                        }

                        if (jObject.has("links") && !jObject.isNull("links")) {
                            // A fresh map replaces earlier links whenever the response carries a
                            // "links" array, even an empty one.
                            links = new LinkedHashMap<>();
                            JSONArray jArray = jObject.getJSONArray("links");

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject object = jArray.getJSONObject(i);

                                if (object.has("url") && !object.isNull("url")) {
                                    // Entries without a url are skipped. A repeated title keeps
                                    // its first position but takes the later URL: [A→x, B→y, A→z]
                                    // yields A→z, B→y. An entry with a url but no title throws and
                                    // ends parsing.
                                    links.put(object.getString("title"), object.getString("url"));

                                }

                            }

                        }

                    } catch (Exception e) {
                        // Fields parsed before the failure keep their values, and onPostExecute
                        // still runs updateUI with them.
                        Log.e("Sermon", "Alert, error during loading About info", e);
                    }
                } else {
                    if(response.getError() == API.Error.STUDIO_BLOCKED){
                        // Toast and navigation must run on the main thread
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toast is followed by Back, so a blocked studio leaves this
                                // screen instead of showing empty rows.
                                Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                                getMainActivity().onBackPressed();
                            }
                        });

                    }

                    Log.d("Sermon", "Error string: " + response.getError());

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void response) {
                super.onPostExecute(response);

                try {
                    // If blurring or updateUI throws, the catch below only logs, and the progress
                    // bar stays visible with the content hidden.
                    background = Blur.blur(getResources().getDrawable(R.drawable.about), getContext());

                    updateUI();

                    progressBar.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);


                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());

                }

            }

        }.execute();

    }

    private void updateUI() {
        // The options menu is switched on here too, since updateUI can run from the AsyncTask
        // after the view has been created.
        setHasOptionsMenu(true);

        // Both checks are needed: a fragment whose host is not MainActivity has no activity
        // reference, and the activity may have no support action bar.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {

            if(MainActivity.isCustomStudio()){
                getMainActivity().getSupportActionBar().setTitle(R.string.custom_menu_about);

            }else{
                getMainActivity().getSupportActionBar().setTitle(R.string.menu_about);

            }

        }

        // A null or empty string hides the whole row, icon and separator included, rather than
        // showing a blank entry.
        if (phone != null && !phone.equals("")) {
            aboutPhoneContainer.setVisibility(View.VISIBLE);
            aboutPhone.setText(phone);
            aboutPhone.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The number is passed as typed, e.g. "5551234" becomes "tel:5551234";
                    // ACTION_DIAL only opens the dialer and places no call.
                    intent.setData(Uri.parse("tel:" + phone));
                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                        startActivity(intent);

                    }

                }

            });

        } else {
            aboutPhoneContainer.setVisibility(View.GONE);

        }

        // The website opens inside the app in a WebViewer fragment rather than through an external
        // browser intent.
        if (website != null && !website.equals("")) {
            aboutWebsiteContainer.setVisibility(View.VISIBLE);
            aboutWebsite.setText(website);
            aboutWebsite.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewer newFragment = new WebViewer();
                    Bundle args = new Bundle();
                    args.putString("TITLE", getString(R.string.menu_about));
                    args.putString("LINK", website);
                    newFragment.setArguments(args);
                    getMainActivity().setCurrentFragment(newFragment, true);
                }
            });

        } else {
            aboutWebsiteContainer.setVisibility(View.GONE);

        }

        if (email != null && !email.equals("")) {
            aboutEmailContainer.setVisibility(View.VISIBLE);
            aboutEmail.setText(email);
            aboutEmail.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));
            aboutEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:" + email));
                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                        startActivity(intent);

                    }

                }

            });

        } else {
            aboutEmailContainer.setVisibility(View.GONE);

        }

        // Links are appended below the fixed rows, so they always come after the phone, website
        // and email entries.
        setUpCustomLinks();

        if (container != null) {
            // Skipped when onCreateView got no parent; in custom-studio mode background has not
            // been assigned and is still null.
            container.setBackgroundDrawable(background);

        }

        // The container is revealed only after every row has been filled, so partly built rows are
        // never shown.
        aboutContainer.setVisibility(View.VISIBLE);

    }

    private void setUpCustomLinks() {
        if (links != null) {
            for (final Map.Entry<String, String> entry : links.entrySet()) {
                // inflate with a root attaches the new row to aboutContainer and returns the
                // container, so the row is found as its last child.
                getLayoutInflater(null).inflate(R.layout.custom_link_text_view, aboutContainer);

                TextView textView = (TextView) aboutContainer.getChildAt(aboutContainer.getChildCount() - 1).findViewById(R.id.studioCustomLink);
                ImageView icon = (ImageView) aboutContainer.getChildAt(aboutContainer.getChildCount() - 1).findViewById(R.id.studioCustomLinkIcon);
                View separator = aboutContainer.getChildAt(aboutContainer.getChildCount() - 1).findViewById(R.id.customLinkSeparator);

                textView.setText(entry.getKey());
                textView.setTypeface(FontManager.get(getContext(), "fonts/roboto_regular.ttf"));

                // Link rows are coloured here from isDark, because changeColorTheme runs before
                // they exist and never touches them.
                if (isDark) {
                    textView.setTextColor(Color.WHITE);
                    icon.setImageResource(R.drawable.ic_link_white_24dp);
                    separator.setBackgroundResource(R.drawable.studio_button_separator_for_dark);

                } else {
                    textView.setTextColor(Color.BLACK);
                    icon.setImageResource(R.drawable.ic_link_black_24dp);
                    separator.setBackgroundResource(R.drawable.studio_button_separator_for_light);

                }

                // entry is final so each listener opens its own URL, not the last entry's.
                aboutContainer.getChildAt(aboutContainer.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        WebViewer newFragment = new WebViewer();
                        Bundle args = new Bundle();
                        args.putString("TITLE", getString(R.string.menu_about));
                        args.putString("LINK", entry.getValue());
                        newFragment.setArguments(args);
                        getMainActivity().setCurrentFragment(newFragment, true);

                    }

                });

            }

        }

    }


    private void changeColorTheme(View rootView) {
        // Dark is the default, so only the light case recolours text, icons and the four fixed
        // separators to dark-on-light assets.
        if (!isDark) {
            aboutEmail.setTextColor(Color.BLACK);
            aboutPhone.setTextColor(Color.BLACK);
            aboutWebsite.setTextColor(Color.BLACK);
            aboutAddress.setTextColor(Color.BLACK);
            aboutAddressIcon.setImageResource(R.drawable.show_more_map_pin);
            aboutEmailIcon.setImageResource(R.drawable.show_more_mail);
            aboutPhoneIcon.setImageResource(R.drawable.show_more_phone);
            aboutWebsiteIcon.setImageResource(R.drawable.show_more_website);
            rootView.findViewById(R.id.aboutSeparator0).setBackgroundResource(R.drawable.studio_button_separator_for_light);
            rootView.findViewById(R.id.aboutSeparator1).setBackgroundResource(R.drawable.studio_button_separator_for_light);
            rootView.findViewById(R.id.aboutSeparator2).setBackgroundResource(R.drawable.studio_button_separator_for_light);
            rootView.findViewById(R.id.aboutSeparator3).setBackgroundResource(R.drawable.studio_button_separator_for_light);

        }

    }

    @Override
    public void onDetach() {
        // cancel(true) may interrupt the network call, and a cancelled AsyncTask skips
        // onPostExecute, so updateUI never runs on a detached fragment.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);

        }

        super.onDetach();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defers entirely to BaseFragment, where Home opens the drawer or goes back.
        return super.onOptionsItemSelected(item);
    }

}
