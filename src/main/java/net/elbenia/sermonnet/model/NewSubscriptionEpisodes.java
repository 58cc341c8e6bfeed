/*
 * Keeps one record per studio holding new episode ids and a count, which
 * updateStudioEpisodesInBase rewrites. getNewEpisodes reads the records back in the position order
 * of SubscribeStudio rows, so records of studios without such a row are left out, and getAllTotals
 * sums their counts. getEpisodes turns the stored ids into Episode rows with one query per id.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "new_subscription_episodes")
public class NewSubscriptionEpisodes extends Model {
    @Column(name = "studio_id")
    private long studioId;

    @Column(name= "episodes_ids")
    private List<Long> episodesIds;

    @Column(name="total")
    private int total;

    public NewSubscriptionEpisodes() {
        super();
    }

    /**
     * Saves on construction, so every call adds a row.
     */
    public NewSubscriptionEpisodes(long studioId, List<Long> episodesIds, int total) {
        super();
        this.studioId = studioId;
        this.episodesIds = episodesIds;
        this.total = total;
        this.save();
    }

    public long getStudioId() {
        return studioId;
    }

    public int getTotal() {
        return total;
    }
    public void setTotal(int total) {
        this.total = total;
    }

    public String getStudioName() {
        Studio studio = new Select().from(Studio.class).where("studio_id = ?", getStudioId()).executeSingle();
        return studio != null ? studio.getOrganization() : null;
    }

    /**
     * An id with no stored episode adds null, keeping the list the same length and order as the
     * ids.
     */
    public List<Episode> getEpisodes() {
        List<Episode> episodes = new ArrayList<>();
        for (int i = 0; i < episodesIds.size(); i++) {
            Episode episode = new Select().from(Episode.class)
                    .where("episode_id = ?", episodesIds.get(i)).executeSingle();
            episodes.add(episode);
        }
        return episodes;
    }

    /**
     * A non-empty list replaces this studio's record. An empty list sets total to 0 in this
     * studio's records and keeps their ids.
     */
    public static void updateStudioEpisodesInBase(List<Episode> episodes, long studioId, int total) {
        // Deleting before creating leaves exactly one record for the studio after this branch.
        if (episodes.size() > 0) {
            new Delete().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioId).execute();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < episodes.size(); i++) {
                ids.add(episodes.get(i).getEpisodeId());
            }
            // The constructor saves the record
            new NewSubscriptionEpisodes(studioId, ids, total);
        } else {
            // The records and their ids are kept, so getEpisodes still resolves this studio's
            // episodes.
            List<NewSubscriptionEpisodes> newEps = new Select().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioId).execute();
            for (int i = 0; i < newEps.size(); i++) {
                newEps.get(i).setTotal(0);
                newEps.get(i).save();
            }
        }
    }

    /**
     * For example, studios at positions 0 and 1 with records of totals 3 and 2 give both records
     * in that order, and getAllTotals returns 5.
     */
    public static List<NewSubscriptionEpisodes> getNewEpisodes() {
        List<NewSubscriptionEpisodes> newEps = new ArrayList<>();
        List<SubscribeStudio> studios = new Select().from(SubscribeStudio.class).orderBy("position").execute();
        for (int i = 0; i < studios.size(); i++) {
            newEps.addAll(new Select().from(NewSubscriptionEpisodes.class)
                    .where("studio_id = ?", studios.get(i).getStudioId())
                    .execute());
        }
        return newEps;
    }

    public static int getAllTotals() {
        List<NewSubscriptionEpisodes> records = getNewEpisodes();
        int result = 0;
        for (int i = 0; i < records.size(); i++) {
            result = result + records.get(i).getTotal();
        }
        return result;
    }
}
