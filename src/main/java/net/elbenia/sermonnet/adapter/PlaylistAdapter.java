/*
 * Shows a list of playlists, taken from a PlayList by position, with artwork, a name and an
 * episode count on each row. getView inflates the row layout only when no view is offered for
 * reuse. It caches the child views and their fonts in a ViewHolder stored as the view's tag, then
 * rebinds text, colours and artwork for the current position. Glide loads the artwork
 * asynchronously and uses one placeholder both while loading and on failure. setDark switches the
 * text between white and black for rows bound after the call.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.PlayItem;
import net.elbenia.sermonnet.model.PlayList;
import net.elbenia.sermonnet.utils.FontManager;

public class PlaylistAdapter extends BaseAdapter {
    private Context context;
    private PlayList playlists;
    private boolean isDark;

    public void setDark(boolean isDark) {
        this.isDark = isDark;
    }

    public PlaylistAdapter(Context context, PlayList playlists) {
        this.context = context;
        this.playlists = playlists;
    }


    @Override
    public int getCount() {
        return playlists.getCount();
    }

    @Override
    public PlayItem getItem(int position) {
        return playlists.getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the playlist's own id rather than its position, so they stay with the
        // item when the order changes.
        return playlists.getPlaylist(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.playlist_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.playlistImg = convertView.findViewById(R.id.playlistIcon);
            viewHolder.playlistName = convertView.findViewById(R.id.playlistName);
            viewHolder.playlistEpisodesCount = convertView.findViewById(R.id.playlistEpisodesCount);
            // Typefaces are set only when a row is first inflated, and recycled rows keep them.
            viewHolder.playlistName.setTypeface(FontManager.get(context, "fonts/roboto_regular.ttf"));
            viewHolder.playlistEpisodesCount.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Missing artwork, or four characters or fewer, counts as absent and starts no load; the
        // row then shows the placeholder instead of a recycled row's artwork.
        if (getItem(position).getArtwork() != null && getItem(position).getArtwork().length() > 4){
            Glide
                    .with(context)
                    .load(getItem(position).getArtwork())
                    .placeholder(R.drawable.playlist_placeholder)
                    .error(R.drawable.playlist_placeholder)
                    .into(viewHolder.playlistImg);
        } else {
            // Clearing cancels any load still pending for this recycled view, so an earlier row's
            // artwork cannot arrive after the placeholder is set.
            Glide.clear(viewHolder.playlistImg);
            viewHolder.playlistImg.setImageResource(R.drawable.playlist_placeholder);
        }

        if (getItem(position).getTitle() != null) {
            viewHolder.playlistName.setText(getItem(position).getTitle());}
        // The count is written as a number followed by " episodes", so 12 becomes "12 episodes".
        viewHolder.playlistEpisodesCount.setText(String.valueOf(getItem(position).getEpisodesCount()) + " episodes");
        // Both branches set a colour so that a recycled row never keeps the other theme's colour.
        if (isDark) {
            viewHolder.playlistName.setTextColor(Color.WHITE);
            viewHolder.playlistEpisodesCount.setTextColor(Color.WHITE);
        } else {
            viewHolder.playlistName.setTextColor(Color.BLACK);
            viewHolder.playlistEpisodesCount.setTextColor(Color.BLACK);
        }

        return convertView;
    }


    static class ViewHolder {
        ImageView playlistImg;
        TextView playlistName;
        TextView playlistEpisodesCount;
    }
}
