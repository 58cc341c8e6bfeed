/*
 * Shows the preference screen loaded from an XML resource, sets the action bar title, and opens
 * the navigation drawer when the home button is tapped. In a custom-studio build, three
 * preferences switch to a light switch layout when the stored IS_DARK flag is true, and two
 * summaries are replaced. The background then becomes a blurred copy of the studio's artwork,
 * loaded through Glide. In other builds, a blurred stock drawable is used as the background.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.utils.Blur;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Assigned in onAttach only when the host is a MainActivity; otherwise it stays null and
     * getMainActivity returns null.
     */
    private MainActivity mainActivity;

    /**
     * Left empty because onCreate already adds the preferences from the XML resource.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  MainActivity){
            mainActivity = (MainActivity) activity;
        }
        else {
            try {
                // The exception is thrown and caught at once only to print a stack trace;
                // attaching carries on with mainActivity still null.
                throw new Exception("Can`t cast activity to MainActivity!");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public MainActivity getMainActivity(){
        return mainActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home button opens the drawer from the start edge; every other item goes to the
            // default handling.
            case android.R.id.home:
                getMainActivity().getDrawerlayout()
                        .openDrawer(GravityCompat.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Preferences must be added here, before onCreateView, so that the findPreference calls
        // there can find them.
        addPreferencesFromResource(R.xml.preferences);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (getMainActivity() != null &&
                getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar()
                    .setTitle(getString(R.string.menu_settings));
        }

        if (!MainActivity.isCustomStudio()){
            container.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
        }
        else {
            // The flag is read from the activity's private preferences and defaults to false,
            // which keeps the standard switch layouts.
            boolean isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE)
                    .getBoolean("IS_DARK", false);
            if (isDark){
                findPreference("settings_refresh").setLayoutResource(R.layout.preference_switcher_light);
                findPreference("settings_show_badge").setLayoutResource(R.layout.preference_switcher_light);
                findPreference("settings_push").setLayoutResource(R.layout.preference_switcher_light);
            }

            findPreference("settings_push").setSummary(R.string.custom_settings_push_description);
            findPreference("settings_refresh").setSummary(R.string.custom_settings_refresh_on_launch_description);


            // If no stored studio matches CUSTOM_STUDIO_ID, a toast is shown instead and the
            // background is left unchanged.
            Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
            if (studio != null){
                // The artwork loads asynchronously at its original size, and the container
                // background is replaced only when the bitmap is ready.
                Glide.with(this)
                        .load(studio.getArtwork())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                container.setBackgroundDrawable(Blur.blur(resource, getContext()));
                            }
                        });
            }
            else {
                Toast.makeText(getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
            }


        }


        // The superclass builds the actual preference list view; the code above only styles the
        // container and the preferences.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
