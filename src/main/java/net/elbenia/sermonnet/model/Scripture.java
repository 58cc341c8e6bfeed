/*
 * One scripture reference of an episode, saved to the scripture table when parsed from JSON. Rows
 * link to episodes only through episode_id; removeEpisodeScriptures deletes all rows of one
 * episode, and Episode's JSON constructor calls it before saving the fresh set.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "scripture")
public class Scripture extends Model {
    /**
     * Not unique: an episode has as many rows as it has references, and the same reference is
     * stored twice unless the old rows are removed first.
     */
    @Column(name = "episode_id")
    long episodeId;
    @Column(name = "scripture_id")
    int scriptureId;
    @Column(name = "title")
    String title;
    @Column(name = "abbreviation")
    String abbreviation;
    @Column(name = "chapter")
    Integer chapter;
    @Column(name = "verse_from")
    Integer verseFrom;
    @Column(name = "verse_to")
    Integer verseTo;

    public Scripture() {
        super();
    }

    /**
     * id is required and throws JSONException when missing; the other keys are optional and stay
     * null when absent. The verse keys are read as verse_from and verse_to. The row is saved only
     * after every field parses.
     */
    public Scripture(long episodeId, JSONObject scrObj) throws JSONException {
        super();
        this.episodeId = episodeId;
        this.scriptureId = scrObj.getInt("id");
        if (scrObj.has("title") && !scrObj.isNull("title"))
            this.title = scrObj.getString("title");
        if (scrObj.has("abbreviation") && !scrObj.isNull("abbreviation"))
            this.abbreviation = scrObj.optString("abbreviation");
        if (scrObj.has("chapter") && !scrObj.isNull("chapter"))
            this.chapter = scrObj.getInt("chapter");
        if (scrObj.has("verse_from") && !scrObj.isNull("verse_from"))
            this.verseFrom = scrObj.getInt("verse_from");
        if (scrObj.has("verse_to") && !scrObj.isNull("verse_to"))
            this.verseTo = scrObj.getInt("verse_to");
        save();
    }

    /**
     * Deletes by episode_id only; rows of other episodes are untouched.
     */
    public static void removeEpisodeScriptures(long episodeId) {
        new Delete().from(Scripture.class).where("episode_id = ?", episodeId).execute();
    }

    public int getScriptureId() {
        return scriptureId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Integer getChapter() {
        return chapter;
    }

    public void setChapter(Integer chapter) {
        this.chapter = chapter;
    }

    public Integer getVerseFrom() {
        return verseFrom;
    }

    public void setVerseFrom(Integer verseFrom) {
        this.verseFrom = verseFrom;
    }

    public Integer getVerseTo() {
        return verseTo;
    }

    public void setVerseTo(Integer verseTo) {
        this.verseTo = verseTo;
    }
}
