/*
 * Holds the episodes currently in use in memory, filled either from JSON, which also stores each
 * parsed Episode, or from the episode table by playlist.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.query.Select;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory list of episodes; getInstance gives one shared across the process, created on its
 * first call.
 */
public class EpisodeList {

    private static EpisodeList instance;

    private ArrayList<Episode> episodes = new ArrayList<>();

    public static EpisodeList getInstance() {
        if (null == instance) {
            instance = new EpisodeList();
        }
        return instance;
    }

    public ArrayList<Episode> getEpisodeList() {
        return this.episodes;
    }

    /**
     * Keeps the given list itself, not a copy, so the caller's later changes show up here.
     */
    public void setEpisodeList(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    public boolean addEpisode (long episodeId, long playListId, String title, String artwork, String speaker, int posted,
                               String description, String pdf, Long liveStartTime, boolean onAir,Video live, Audio audio,
                               Video video, ArrayList<Scripture> scriptures) {
        // posted arrives as int and widens to long; this episode is not saved.
        this.episodes.add(new Episode(episodeId, playListId, title, artwork, speaker, posted, description, pdf,
                liveStartTime, onAir, live, audio, video, scriptures));
        return true;
    }

    public boolean addEpisode (Episode episode) {
        this.episodes.add(episode);
        return true;
    }

    /**
     * Returns false without adding when hasLive, hasAudio, hasVideo, hasPdf and onAir are all
     * present and all false; if any flag is missing or true, the episode is parsed, saved and
     * added. For example, {hasLive:false, hasAudio:false, hasVideo:false, hasPdf:false,
     * onAir:false} is skipped, while the same object without onAir is kept. Parse errors are
     * logged and return false.
     */
    public boolean addEpisode (JSONObject episode) {
        try {
            if (episode.has("hasLive") && !episode.getBoolean("hasLive") && episode.has("hasAudio") && !episode.getBoolean("hasAudio")
                    && episode.has("hasVideo") && !episode.getBoolean("hasVideo") && episode.has("hasPdf")
                    && !episode.getBoolean("hasPdf") && episode.has("onAir") && !episode.getBoolean("onAir")
                    ) {
                    return false;
            }

            this.episodes.add(new Episode(episode));
            return true;
        } catch (JSONException e) {
            Log.e("Sermon", e.getMessage());
            return false;
        }
    }

    public Episode getEpisode(int postion) {
        return this.episodes.get(postion);
    }

    public void clearList() {
        this.episodes.clear();
    }

    public int getCount() {
        return this.episodes.size();
    }

    public void loadFromDB(long playListId) {
        // Replaces the list with the query result, dropping anything added before; these episodes
        // come without scriptures.
        this.episodes = (ArrayList) new Select().from(Episode.class).where("play_list_id = ?", playListId).execute();
    }
}
