// Stand-in for the cn.aigestudio.datepicker library's DatePicker: a layout-inflatable holder of
// one MonthView. Months are counted from 1; dates are "yyyy-M-d" without zero padding.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;

public class DatePicker extends LinearLayout {
    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final MonthView monthView;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        monthView = new MonthView(context);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MonthView getMonthView() {
        return monthView;
    }

    /** Shows the month and reports it to the OnMonthChangeListener. */
    public void setDate(int year, int month) {
        monthView.setDate(year, month);
    }

    public void setMode(DPMode mode) {
        monthView.mode = mode;
    }

    public void setDPDecor(DPDecor decor) {
        monthView.decor = decor;
        monthView.invalidate();
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        monthView.pickedListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthView.monthListener = listener;
    }

    // Festival, deferred and holiday texts are never drawn here.
    public void setFestivalDisplay(boolean display) {
    }

    public void setDeferredDisplay(boolean display) {
    }

    public void setHolidayDisplay(boolean display) {
    }
}
