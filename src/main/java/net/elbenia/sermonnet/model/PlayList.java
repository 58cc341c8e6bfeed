/*
 * Keeps playlist entries in memory, while its static methods read and delete a studio's PlayItem
 * rows by the is_series flag.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory list of playlists; getInstance gives one shared for the process. Each PlayItem added
 * is also written to the playitem table.
 */
public class PlayList {
    private static PlayList instance;
    private ArrayList<PlayItem> playItems = new ArrayList<>();

    public static PlayList getInstance() {
        if (null == instance) {
            instance = new PlayList();
        }
        return instance;
    }

    /**
     * A JSON error is logged and returns false; the entry is then neither added nor saved, since
     * PlayItem throws before its save.
     */
    public boolean addPlaylist(long studioId, boolean isSeries, JSONObject playObj) {
            try {
                this.playItems.add(new PlayItem(studioId, isSeries, playObj));
                return true;
            } catch (JSONException e) {
                Log.e("Sermon", e.getMessage());
                return false;
            }
    }

    public PlayItem getPlaylist(int playlistPostion) {
        return this.playItems.get(playlistPostion);
    }

    /**
     * The list is kept as given and must be an ArrayList, or the cast throws ClassCastException.
     */
    public void setPlayItems(List playItems) {
        this.playItems = (ArrayList<PlayItem>) playItems;
    }

    /**
     * Reads the table, not the in-memory list; rows with the other is_series value of the same
     * studio are excluded.
     */
    public static List getPlayItems(long studioId, boolean isSeries) {
        return new Select().from(PlayItem.class).where("studio_id = ?", studioId).where("is_series = ?", isSeries).execute();
    }

    public static void removeStudioPlayItems(long studioId, boolean isSeries) {
        new Delete().from(PlayItem.class).where("studio_id = ?", studioId).where("is_series = ?", isSeries).execute();
    }

    public void clearList() {
        playItems.clear();
    }

    public int getCount() {
        return playItems.size();
    }
}
