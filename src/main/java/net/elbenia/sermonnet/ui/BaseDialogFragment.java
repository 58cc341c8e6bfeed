/*
 * Keeps a reference to the hosting MainActivity, captured in onAttach, and uses it to handle the
 * toolbar's Home item: with an empty fragment back stack it opens the navigation drawer from the
 * start edge, otherwise it acts as Back. On resume and on options-menu creation it calls the
 * activity's navIconChange.
 */
package net.elbenia.sermonnet.ui;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.elbenia.sermonnet.MainActivity;

public class BaseDialogFragment extends DialogFragment {

    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For any other host the exception is only printed, so mainActivity stays null and every
        // later getMainActivity() call returns null.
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

                // Returning true marks Home as consumed, so the event is not passed on.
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
