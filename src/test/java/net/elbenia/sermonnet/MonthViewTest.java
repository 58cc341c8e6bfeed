package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The events calendar's month view: a tap on a day reports it as "yyyy-M-d", the listed days get
 * the decor, the arrows change the month and report it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthViewTest {

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void picksMarksAndTurnsMonths() {
        final List<String> events = new ArrayList<>();
        final List<Rect> marked = new ArrayList<>();
        DatePicker picker = new DatePicker(RuntimeEnvironment.getApplication(), null);
        picker.setOnMonthChangeListener((year, month) -> events.add("month " + year + "-" + month));
        picker.setDate(2025, 12);
        picker.setMode(DPMode.SINGLE);
        picker.setOnDatePickedListener(date -> events.add("picked " + date));
        picker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorT(Canvas canvas, Rect rect, Paint paint) {
                marked.add(new Rect(rect));
            }
        });
        picker.getMonthView().setDaysWithDecorT(Arrays.asList("2025-12-3", "2025-12-25", "2026-1-9"));
        // 7 columns and 8 rows (title, weekdays, six weeks) of 100 px; December 2025 begins on a Monday.
        picker.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 700, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(700, 800, Bitmap.Config.ARGB_8888));
        picker.draw(canvas);
        assertEquals(Arrays.asList(new Rect(300, 200, 400, 300), new Rect(400, 500, 500, 600)), marked);

        View month = picker.getMonthView();
        tap(month, 350, 250);
        tap(month, 50, 250); // 30 November: no day of this month
        tap(month, 450, 150); // the weekday row
        tap(month, 650, 50);
        marked.clear();
        picker.draw(canvas);
        assertEquals(Arrays.asList(new Rect(500, 300, 600, 400)), marked);
        tap(month, 50, 50);
        assertEquals(Arrays.asList("month 2025-12", "picked 2025-12-3", "month 2026-1", "month 2025-12"), events);
    }
}
