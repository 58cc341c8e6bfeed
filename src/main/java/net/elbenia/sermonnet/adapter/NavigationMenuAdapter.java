/*
 * Backs a navigation drawer list whose rows each have a title, an icon resource and a badge count,
 * held at the same index in three parallel lists. The add and remove methods change all three
 * lists at one position together, so index i always refers to one whole row. getView reads those
 * lists to fill a freshly inflated or recycled row. Callers can find a row by title or by icon,
 * then update its badge in place.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elbenia.sermonnet.R;

public class NavigationMenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> titles;
    private ArrayList<Integer> drawableIds;
    private ArrayList<Integer> badgeNumbers;


    /**
     * All three lists start empty, so getCount is zero until items are added.
     */
    public NavigationMenuAdapter(Context context) {
        this.titles = new ArrayList<String>();
        this.drawableIds = new ArrayList<Integer>();
        this.badgeNumbers = new ArrayList<Integer>();
        this.context = context;
    }


    /**
     * Positions at or past the end are ignored instead of throwing, and the new badge shows only
     * once the list redraws the row.
     */
    public void setBadgeNumber(int position, int badge) {
        if (position < badgeNumbers.size())
            badgeNumbers.set(position, badge);
    }

    /**
     * Inserts at position and shifts later rows down by one, so position must lie between zero and
     * the current count; the title is resolved from a string resource before it is stored.
     */
    public void addMenuItem(int position, int menuTitle, int menuDrawable, int badgeNumber) {
        titles.add(position, context.getResources().getString(menuTitle));
        drawableIds.add(position, menuDrawable);
        badgeNumbers.add(position, badgeNumber);
    }
    public void addMenuItem(int position, String menuTitle, int menuDrawable, int badgeNumber) {
        titles.add(position, menuTitle);
        drawableIds.add(position, menuDrawable);
        badgeNumbers.add(position, badgeNumber);
    }

    /**
     * The int argument selects ArrayList's remove-by-index overload, also on the Integer lists, so
     * this drops the row at that index rather than searching for a matching value.
     */
    public void removeMenuItem(int position) {
        titles.remove(position);
        drawableIds.remove(position);
        badgeNumbers.remove(position);
    }


    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public String getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.menuItemIcon = convertView.findViewById(R.id.menuItemIcon);
            viewHolder.menuItemTitle = convertView.findViewById(R.id.menuItemTitle);
            viewHolder.menuItemBadge = convertView.findViewById(R.id.menuItemBadge);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.menuItemTitle.setText(titles.get(position));
        viewHolder.menuItemIcon.setImageDrawable(context.getResources().getDrawable(drawableIds.get(position)));

        // Zero or negative counts blank the badge, which matters because a recycled row may still
        // show an earlier row's number.
        if (badgeNumbers.get(position) > 0) {
            viewHolder.menuItemBadge.setText(badgeNumbers.get(position).toString());
        }else {
            viewHolder.menuItemBadge.setText("");
        }
        return convertView;
    }


    /**
     * Returns the first matching index, or -1 when no row has that title or icon.
     */
    public int findMenuItem(String title){
        return titles.indexOf(title);
    }

    public int findMenuItem(int drawableId){
        return drawableIds.indexOf(drawableId);
    }

    static class ViewHolder {
        ImageView menuItemIcon;
        TextView menuItemTitle;
        TextView menuItemBadge;
    }

}
