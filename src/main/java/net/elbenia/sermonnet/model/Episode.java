/*
 * Maps one episode from a JSON object into a row of the episode table and, along the way, replaces
 * that episode's rows in the scripture table. Only fields marked @Column are stored; live, audio,
 * video and scriptures exist only in memory, and fromId refills scriptures from their own table
 * when a row is read back. The JSON constructor saves as soon as parsing ends, so building an
 * Episode from JSON is also a database write. The plain constructor builds an object without
 * saving it.
 */
package net.elbenia.sermonnet.model;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "episode")
public class Episode extends Model {
    /**
     * Unique with REPLACE: saving an episode whose id is already stored replaces that row instead
     * of adding a second one.
     */
    @Column(name = "episode_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long episodeId;

    @Column(name = "play_list_id")
    private long playlistId;

    @Column(name = "studio_id")
    private Long studioId;

    @Column(name = "studio_name")
    private String studioName;

    @Column(name = "title")
    private String title;
    @Column(name = "artwork")
    private String artwork;
    @Column(name = "speaker")
    private String speaker;
    @Column(name = "posted")
    private Long posted;
    @Column(name = "description")
    private String description;
    @Column(name = "pdf")
    private String pdf;

    private Video live;

    /**
     * Defaults to false and stays false when the JSON has no non-null onAir.
     */
    @Column(name = "onAir")
    private boolean onAir = false;

    @Column(name = "has_live")
    private Boolean hasLive = false;

    @Column(name = "live_start_time")
    private Long liveStartTime;

    @Column(name = "series_title")
    private String seriesTitle;
    @Column(name = "series_part")
    private Integer seriesPart;

    @Column(name = "category")
    private HashMap<String, String> category;

    private Audio audio;

    private Video video;

    private ArrayList<Scripture> scriptures;

    @Column(name = "campus_url")
    private String campusUrl;

    public Episode() {
        super();
    }

    /**
     * Builds an in-memory episode without saving it; studioId, studioName, series, category,
     * hasLive and campusUrl stay unset.
     */
    public Episode(long id, long playlistId, String title, String artwork, String speaker, long posted,
                   String description, String pdf, Long liveStartTime, boolean onAir, Video live, Audio audio,
                   Video video, ArrayList<Scripture> scriptures) {
        this.episodeId = id;
        this.playlistId = playlistId;
        this.title = title;
        this.artwork = artwork;
        this.speaker = speaker;
        this.posted = posted;
        this.description = description;
        this.pdf = pdf;
        this.live = live;
        this.liveStartTime = liveStartTime;
        this.onAir = onAir;
        this.audio = audio;
        this.video = video;
        this.scriptures = scriptures;
    }

    /**
     * id and playlistId are required: getLong throws JSONException when either is missing, before
     * anything is saved or any scripture row is touched.
     */
    public Episode(JSONObject jsnObj) throws JSONException {
        this.episodeId = jsnObj.getLong("id");

        if (jsnObj.has("studioId") && !jsnObj.isNull("studioId")) {
            this.studioId = jsnObj.getLong("studioId");
        }

        if (jsnObj.has("organization") && !jsnObj.isNull("organization")) {
            this.studioName = jsnObj.getString("organization");
        }

        if (jsnObj.has("description") && !jsnObj.isNull("description")) {
            this.description = jsnObj.getString("description");
        }

        this.playlistId = jsnObj.getLong("playlistId");
        if (jsnObj.has("artwork") && !jsnObj.isNull("artwork"))
            this.artwork = jsnObj.getString("artwork");
        if (jsnObj.has("title") && !jsnObj.isNull("title"))
            this.title = jsnObj.getString("title");
        if (jsnObj.has("speaker") && !jsnObj.isNull("speaker")) {
            // speaker arrives either as an object with a name or as a plain string.
            Object speaker = jsnObj.get("speaker");
            if (speaker instanceof JSONObject) {
                this.speaker = jsnObj.getJSONObject("speaker").getString("name");
            } else {
                this.speaker = (String) speaker;
            }
        }
        if (jsnObj.has("posted") && !jsnObj.isNull("posted"))
            this.posted = jsnObj.getLong("posted");
        if (jsnObj.has("pdf") && !jsnObj.isNull("pdf"))
            this.pdf = jsnObj.getString("pdf");
        if (jsnObj.has("live") && !jsnObj.isNull("live"))
            this.live = new Video(jsnObj.getJSONObject("live"));
        if (jsnObj.has("liveStartTime") && !jsnObj.isNull("liveStartTime"))
            this.liveStartTime = jsnObj.getLong("liveStartTime");
        if (jsnObj.has("onAir") && !jsnObj.isNull("onAir"))
            this.onAir = jsnObj.getBoolean("onAir");
        if (jsnObj.has("audio") && !jsnObj.isNull("audio"))
            this.audio = new Audio(jsnObj.getJSONObject("audio"));
        else
            this.audio = null;
        if (jsnObj.has("video") && !jsnObj.isNull("video"))
            this.video = new Video(jsnObj.getJSONObject("video"));
        else
            this.video = null;
        // This episode's old scripture rows are deleted first, then each entry's constructor saves
        // a new row, so repeated parses do not pile up duplicates. When the key is absent, the
        // stored scriptures are left as they are.
        if (jsnObj.has("scripture") && !jsnObj.isNull("scripture")) {
            Scripture.removeEpisodeScriptures(this.episodeId);
            JSONArray scriptures = jsnObj.getJSONArray("scripture");
            this.scriptures = new ArrayList<>();
            for (int i = 0; i < scriptures.length(); i++) {
                this.scriptures.add(new Scripture(this.episodeId, (JSONObject) scriptures.get(i)));
            }
        }
        if (jsnObj.has("series") && !jsnObj.isNull("series")) {
            JSONObject series = jsnObj.getJSONObject("series");
            // optString and optInt fall back to an empty string and 0 when the series lacks a
            // title or part.
            this.seriesTitle = series.optString("title");
            this.seriesPart = series.optInt("part");
        }
        // Each entry with both categoryKey and categoryValue adds keyTitle to valueTitle; entries
        // missing either are skipped, and a repeated key title keeps the later value. For example,
        // [{categoryKey:{title:"Topic"},categoryValue:{title:"Faith"}}] gives {Topic=Faith}.
        if (jsnObj.has("category") && !jsnObj.isNull("category")) {
            category = new HashMap<String, String>();
            JSONArray categoriesJson = jsnObj.getJSONArray("category");
            for (int i = 0; i < categoriesJson.length(); i++) {
                JSONObject jObject = (JSONObject) categoriesJson.get(i);
                if (jObject.has("categoryKey") && jObject.has("categoryValue")) {
                    this.category.put(
                            jObject.getJSONObject("categoryKey").getString("title"),
                            jObject.getJSONObject("categoryValue").getString("title")
                    );
                }
            }
        }

        if (jsnObj.has("hasLive") && !jsnObj.isNull("hasLive"))
            this.hasLive = jsnObj.getBoolean("hasLive");

        if (jsnObj.has("iCampusUrl") && !jsnObj.isNull("iCampusUrl"))
            this.campusUrl = jsnObj.getString("iCampusUrl");

        // Saved only after every field is set; the unique episode_id turns this into an insert or
        // a replace.
        save();
        Log.d("Sermon", "Episode id = " + this.episodeId + " playListId = " + this.getPlaylistId() + " was saved");
    }

    /**
     * Matches on both episode_id and play_list_id, and returns null when no such row is stored.
     * Scriptures live in their own table, so they are loaded separately.
     */
    public static Episode fromId(long episodeId, long playListId) {
        Episode episode = new Select().from(Episode.class)
                .where("episode_id = ?", episodeId).where("play_list_id = ?", playListId).executeSingle();
        // Loading scriptures
        if (episode != null)
            episode.scriptures = (ArrayList) new Select().from(Scripture.class).where("episode_id = ?", episodeId).execute();
        return episode;
    }

    public Long getStudioId() {
        return studioId;
    }

    public long getEpisodeId() {
        return episodeId;
    }

    public String getCampusUrl() { return campusUrl;}
    /**
     * Changes only the in-memory id; nothing is stored until save() is called.
     */
    public void setEpisodeId(long id) {
        this.episodeId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getDescription() {
        return description;
    }

    public String getPdf() {
        return pdf;
    }

    public Video getLive() {
        return live;
    }

    /**
     * A JSON error is only printed, and live keeps its previous value.
     */
    public void setLive(JSONObject live) {
        try {
            this.live = new Video(live);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnAir() {
        return onAir;
    }

    public void setIsOnAir(boolean onAir) {
        this.onAir = onAir;
    }

    public boolean getHasLive() {
        return hasLive;
    }

    public Long getLiveStartTime() {
        return liveStartTime;
    }

    public Audio getAudio() {
        return audio;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * Null unless set by a constructor or by fromId; rows read through EpisodeList.loadFromDB
     * leave it null.
     */
    public ArrayList<Scripture> getScripture() {
        return scriptures;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public Integer getSeriesPart() {
        return seriesPart;
    }

    public String getStudioName() {
        return studioName;
    }

    /**
     * posted holds seconds since the epoch and is scaled to milliseconds for Date, then formatted
     * with the device's date format from DateFormat.getDateFormat. For example, 86400 becomes
     * 86,400,000 ms, one day after the epoch. Returns an empty string when posted is null.
     */
    public String getPostedFormatted (Context context) {
        String postedDate = "";
        if (this.posted != null) {
            Date date = new Date(this.posted * 1000L);
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            postedDate = dateFormat.format(date);
        }
        return postedDate;
    }

    public HashMap<String, String> getCategory() {
        return category;
    }
}
