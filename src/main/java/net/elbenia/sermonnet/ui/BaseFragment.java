/*
 * Shares one behaviour among the app's fragments: onAttach stores the hosting MainActivity, and
 * the Home item either opens the navigation drawer, when the fragment back stack is empty, or
 * performs Back. Each onResume and each options-menu creation calls navIconChange on that
 * activity, so a subclass that overrides these must call super to keep it.
 */
package net.elbenia.sermonnet.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.elbenia.sermonnet.MainActivity;

/**
 * Base fragment class for every fragment in application.
 */
public class BaseFragment extends Fragment {
    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A non-MainActivity host only gets a printed stack trace; mainActivity stays null and
        // every method here that dereferences getMainActivity() depends on it being set.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            try {
                throw new Exception("Can`t cast activity to MainActivity!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer on the root screen, otherwise it goes back.
        switch (item.getItemId()) {
            case android.R.id.home: {

                if (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getMainActivity().getDrawerlayout().openDrawer(Gravity.START);

                } else {
                    getMainActivity().onBackPressed();

                }

                // Returning true consumes Home so the default handling never sees it.
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setHasOptionsMenu(true);
        getMainActivity().navIconChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().navIconChange();
    }
}
