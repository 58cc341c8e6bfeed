// Stand-in for the cn.aigestudio.datepicker library's DPDecor: draws the mark of a listed day.
package cn.aigestudio.datepicker.bizs.decors;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DPDecor {
    /** Draws over the cell (rect) of a day given to MonthView.setDaysWithDecorT, under its number. */
    public void drawDecorT(Canvas canvas, Rect rect, Paint paint) {
    }
}
