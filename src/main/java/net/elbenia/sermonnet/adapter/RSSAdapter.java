/*
 * Lists RSS feed entries, each row showing the entry's title and publication date. Rows are
 * inflated once and reused through a ViewHolder tag, and the date font is fixed at inflation. Each
 * bind writes the title and formats the date with one shared formatter. It then applies white or
 * black text according to the flag set by setDark.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.utils.FontManager;
import net.elbenia.sermonnet.utils.saxRssReader.RssItem;

public class RSSAdapter extends BaseAdapter {
    private Context context;
    private List<RssItem> rss;
    private boolean isDark = false;
    private DateFormat dateFormat;


    public RSSAdapter(Context context, List<RssItem> rss) {
        this.context = context;
        this.rss = rss;
        // The pattern gives a two-digit day, a two-digit month and a two-digit year, separated by
        // slashes, and it is built once and reused for every row.
        this.dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    }


    public void setDark(boolean isDark) {
        this.isDark = isDark;
    }

    @Override
    public int getCount() {
        // A feed that failed to load leaves no list.
        return rss == null ? 0 : rss.size();
    }

    @Override
    public RssItem getItem(int position) {
        return rss.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.rss_viewer_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rssDate = convertView.findViewById(R.id.rssDate);
            viewHolder.rssText = convertView.findViewById(R.id.rssText);
            // Only the date gets a typeface here, so the title keeps whatever the layout defines.
            viewHolder.rssDate.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.rssText.setText(rss.get(position).getTitle());
        viewHolder.rssDate.setText(dateFormat.format(rss.get(position).getPubDate()));
        // Colours are set in both branches so that a reused row does not keep the colour from its
        // earlier theme.
        if (isDark) {
            viewHolder.rssDate.setTextColor(Color.WHITE);
            viewHolder.rssText.setTextColor(Color.WHITE);
        }else {
            viewHolder.rssDate.setTextColor(Color.BLACK);
            viewHolder.rssText.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView rssText;
        TextView rssDate;
    }
}
