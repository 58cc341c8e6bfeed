package net.elbenia.sermonnet.ui.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Calendar;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseDialogFragment;

/**
 * The listener and initial date are passed to the constructor and the limits to setters, all kept
 * in fields, not in the fragment arguments. A picker that the system rebuilds gets its date and limits back from the dialog's saved
 * state, but no listener: its host starts again on the On Air tab, which takes no date.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends BaseDialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private long initDate;
    private long maxDate;
    private long minDate;

    public DatePickerFragment() {
    }

    @SuppressLint("ValidFragment")
    public DatePickerFragment(final DatePickerDialog.OnDateSetListener listener, final long initDate) {
        this.listener = listener;
        this.initDate = initDate;
    }

    public void setMaxDate(final long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(final long minDate) {
        this.minDate = minDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // initDate 0 means "no preset": the calendar keeps the current time.
        final Calendar c = Calendar.getInstance();
        if (initDate != 0)
            c.setTimeInMillis(initDate);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so it is
        // passed through unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.Dialog_Theme, listener, year, month, day);

        // 0 means "no bound" for both limits, so the epoch instant itself can never be used as a
        // limit.
        if (maxDate != 0)
            dialog.getDatePicker().setMaxDate(maxDate);
        if (minDate != 0)
            dialog.getDatePicker().setMinDate(minDate);

        return dialog;
    }
}
