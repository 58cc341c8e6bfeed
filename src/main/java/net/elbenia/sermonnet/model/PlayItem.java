/*
 * One playlist or series entry of a studio, parsed from JSON and saved to the playitem table in
 * the same step.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "playitem")
public class PlayItem extends Model {
    @Column(name = "studio_id")
    private long studioId;
    @Column(name = "is_series")
    private boolean isSeries;
    @Column(name = "playitem_id")
    private long playItemId;
    @Column(name = "title")
    private String title;
    @Column(name = "artwork")
    private String artwork;

    @Column(name = "episodes_count")
    private int episodesCount;

    public PlayItem() {
        super();
    }

    /**
     * id and episodesCount are required: getLong or getInt throws JSONException before save when
     * either is missing, while artwork and title stay null when absent. No column is unique, so
     * each construction inserts a new row.
     */
    public PlayItem(long studioId, boolean isSeries, JSONObject json) throws JSONException {
        super();
        this.studioId = studioId;
        this.playItemId = json.getLong("id");
        if (json.has("artwork") && !json.isNull("artwork"))
            this.artwork = json.getString("artwork");
        if (json.has("title") && !json.isNull("title"))
            this.title = json.getString("title");
        this.episodesCount = json.getInt("episodesCount");
        this.isSeries = isSeries;
        save();
    }

    public long getPlayItemId() {
        return playItemId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtwork() {
        return artwork;
    }

    public int getEpisodesCount() {
        return episodesCount;
    }
}
