package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import net.elbenia.sermonnet.adapter.SubscriptionAdapter;

/**
 * A list whose rows are reordered by dragging: a long press picks up a row, and as the finger moves
 * over a neighbouring row the two swap places, in the list given to setItemList and in the stored
 * order kept by a SubscriptionAdapter. Releasing the finger drops the row.
 */
public class DynamicListView extends ListView {

    private List<?> itemList;
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemList == null || position >= itemList.size()) {
                    return false;
                }
                dragPosition = position;
                setItemChecked(position, true);
                return true;
            }
        });
    }

    /**
     * Sets the list the adapter shows; dragging reorders this list.
     */
    public void setItemList(List<?> itemList) {
        this.itemList = itemList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition(getWidth() / 2, (int) event.getY());
                if (target != INVALID_POSITION && target < itemList.size()) {
                    // One neighbour at a time, so each stored swap is between adjacent positions.
                    while (dragPosition < target) {
                        swap(dragPosition, ++dragPosition);
                    }
                    while (dragPosition > target) {
                        swap(dragPosition, --dragPosition);
                    }
                }
                // Near the top or bottom edge the list scrolls, so rows off screen can be reached.
                if (event.getY() < getHeight() / 8) {
                    smoothScrollBy(-getHeight() / 20, 0);
                } else if (event.getY() > getHeight() * 7 / 8) {
                    smoothScrollBy(getHeight() / 20, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setItemChecked(dragPosition, false);
                dragPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(event);
    }

    private void swap(int from, int to) {
        Collections.swap(itemList, from, to);
        SubscriptionAdapter adapter = (SubscriptionAdapter) getAdapter();
        adapter.switchItems(from, to);
        adapter.notifyDataSetChanged();
        setItemChecked(to, true);
    }
}
