/*
 * Maps one studio to a row of the ActiveAndroid table "studious" and builds that row from server
 * JSON. The constructor and fromJSON read the same optional keys, each skipping keys that are
 * absent or null, and then save the row. The Donate object made during parsing is held only in
 * memory, while getDonateFromDB reads the stored one. Studios are removed by setting a deleted
 * flag, not by deleting the row.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "studious")
public class Studio extends Model {

    /**
     * The studio_id column is unique and set to REPLACE on conflict, so saving a studio whose id
     * is already stored replaces that row instead of adding a second one.
     */
    @Column(name = "studio_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	private long studioId;
    @Column(name = "organization")
	private String organization;
    @Column(name = "artwork")
	private String artwork;
    @Column(name = "speaker")
    private String speaker;
    @Column(name = "description")
    private String description;
    @Column(name = "address")
    private String address;
    @Column(name = "phone")
    private String phone;
    @Column(name = "email")
    private String email;
    @Column(name = "website")
    private String website;

    @Column(name = "latitude")
    private Double latitude;
    @Column(name = "longitude")
    private Double longitude;
    /**
     * Keys are link titles and values are URLs. A title that repeats in the JSON keeps only its
     * last URL, because put overwrites.
     */
    @Column(name = "custom_links")
    private HashMap<String, String> customLinks; //Map<Title, Link>

    @Column(name = "rss_link")
    private String rssLink;
    /**
     * These flags are boxed so they can stay null when the JSON omits them. The hasX() methods
     * read null as false.
     */
    @Column(name = "has_lives")
    private Boolean hasLives;
    @Column(name = "has_playlists")
    private Boolean hasPlaylists;
    @Column(name = "has_series")
    private Boolean hasSeries;
    @Column(name = "has_events")
    private Boolean hasEvents;

    /**
     * This is a soft-delete flag. Neither parsing path sets it, so a parsed studio is saved with
     * false even if the stored row for that id was marked deleted.
     */
    @Column(name = "is_deleted")
    private boolean isDeleted = false;
    /**
     * This field has no Column annotation, so it is not saved. It is set only when the parsed JSON
     * carries a donate object, and it is null on rows loaded from the database.
     */
    private Donate donate;

    /**
     * ActiveAndroid builds rows through this no-argument constructor when it loads them from a
     * Select query.
     */
    public Studio(){

    }

    /**
     * Parses and saves in one step. "id" is required: getLong throws JSONException when it is
     * missing. A missing key leaves its field null, and save writes that null over any earlier
     * value. For example, {"id":5,"organization":"X"} stores row 5 with only the organization
     * filled in.
     */
    public Studio(JSONObject json) throws JSONException {
        studioId = json.getLong("id");

        if (json.has("organization") && !json.isNull("organization")) {
            organization = json.getString("organization");
        }
        if (json.has("artwork") && !json.isNull("artwork")) {
            artwork = json.getString("artwork");
        }
        if (json.has("speaker") && !json.isNull("speaker")) {
            // Here speaker must be an object with a "name" key. A plain string throws
            // JSONException from getJSONObject, unlike fromJSON, which accepts both forms.
            speaker = json.getJSONObject("speaker").getString("name");
        }
        if (json.has("description") && !json.isNull("description")) {
            description = json.optString("description");
        }
        if (json.has("address") && !json.isNull("address")) {
            address = json.optString("address");
        }
        if (json.has("phone") && !json.isNull("phone")) {
            phone = json.optString("phone");
        }
        if (json.has("mail") && !json.isNull("mail")) {
            email = json.optString("mail");
        }
        if (json.has("website") && !json.isNull("website")) {
            website = json.optString("website");
        }

        if (json.has("location") && !json.isNull("location")) {
            JSONObject obj = json.getJSONObject("location");
            // A location object must contain both latitude and longitude, or getDouble throws
            // JSONException.
            latitude = obj.getDouble("latitude");
            longitude = obj.getDouble("longitude");
        }

        if (json.has("customLinks") && !json.isNull("customLinks")) {
            this.customLinks = new HashMap<String, String>();
            JSONArray customLinks = json.getJSONArray("customLinks");
            // Entries that lack either "title" or "url" are skipped, and an empty array gives an
            // empty map, not null.
            for (int i = 0; i <customLinks.length(); i++) {
                JSONObject jObject = (JSONObject) customLinks.get(i);
                if (jObject.has("title") && jObject.has("url")) {
                    this.customLinks.put(jObject.getString("title"), jObject.getString("url"));
                }
            }
        }

        if (json.has("blogUrl") && !json.isNull("blogUrl")) {
            rssLink = json.getString("blogUrl");
        }

        // There are three cases. If the key is absent, nothing changes. If it is JSON null, the
        // stored Donate rows for this studio are deleted. If it is an object, a new Donate is
        // built for this studio id.
        if (json.has("donate")){
            if (json.isNull("donate")){
                new Delete().from(Donate.class).where("studio_id = ?", studioId).execute();
            } else {
                donate = new Donate(studioId, json.getJSONObject("donate"));
            }
        }

        if (json.has("hasLives") && !json.isNull("hasLives")){
            hasLives = json.getBoolean("hasLives");
        }
        if (json.has("hasPlaylists") && !json.isNull("hasPlaylists")){
            hasPlaylists = json.getBoolean("hasPlaylists");
        }
        if (json.has("hasSeries") && !json.isNull("hasSeries")){
            hasSeries = json.getBoolean("hasSeries");
        }
        if (json.has("hasEvents") && !json.isNull("hasEvents")){
            hasEvents = json.getBoolean("hasEvents");
        }

        // The save comes after every field is set, so the REPLACE on studio_id writes the whole
        // row at once.
        save();
        Log.d("Sermon", "Studio id = " + studioId + " was saved");
    }

    /**
     * Returns null when no row has this studio id.
     */
    public static Studio fromId(long studioId){
        return new Select().from(Studio.class).where("studio_id = ?", new Object[]{studioId}).executeSingle();
    }

    /**
     * Parses like the constructor and saves the result, but also returns it. Unlike the
     * constructor, it takes speaker either as an object or as a plain string.
     */
    public static Studio fromJSON(JSONObject json) throws JSONException {
        Studio item = new Studio();

        item.studioId = json.getLong("id");

        if (json.has("organization") && !json.isNull("organization")) {
            item.organization = json.getString("organization");
        }
        if (json.has("artwork") && !json.isNull("artwork")) {
            item.artwork = json.getString("artwork");
        }
        if (json.has("speaker") && !json.isNull("speaker")) {
            // An object gives its "name". Any other non-null value is cast to String, so a number
            // here throws ClassCastException.
            Object speaker = json.get("speaker");
            if (speaker instanceof JSONObject)
                item.speaker = json.getJSONObject("speaker").getString("name");
            else
                item.speaker = (String)speaker;
        }
        if (json.has("description") && !json.isNull("description")) {
            item.description = json.optString("description");
        }
        if (json.has("address") && !json.isNull("address")) {
            item.address = json.optString("address");
        }
        if (json.has("phone") && !json.isNull("phone")) {
            item.phone = json.optString("phone");
        }
        if (json.has("mail") && !json.isNull("mail")) {
            item.email = json.optString("mail");
        }
        if (json.has("website") && !json.isNull("website")) {
            item.website = json.optString("website");
        }

        if (json.has("location") && !json.isNull("location")) {
            JSONObject obj = json.getJSONObject("location");
            item.latitude = obj.getDouble("latitude");
            item.longitude = obj.getDouble("longitude");
        }

        if (json.has("customLinks") && !json.isNull("customLinks")) {
            item.customLinks = new HashMap<String, String>();
            JSONArray customLinks = json.getJSONArray("customLinks");
            for (int i = 0; i <customLinks.length(); i++) {
                JSONObject jObject = (JSONObject) customLinks.get(i);
                if (jObject.has("title") && jObject.has("url")) {
                    item.customLinks.put(jObject.getString("title"), jObject.getString("url"));
                }
            }
        }

        if (json.has("blogUrl") && !json.isNull("blogUrl")) {
            item.rssLink = json.getString("blogUrl");
        }

        // The rules match the constructor: a JSON null clears the stored Donate rows, and an
        // object builds a new one tied to item.studioId.
        if (json.has("donate")){
            if (json.isNull("donate")){
                new Delete().from(Donate.class).where("studio_id = ?", item.studioId).execute();
            } else {
                item.donate = new Donate(item.studioId, json.getJSONObject("donate"));
            }
        }

        if (json.has("hasLives") && !json.isNull("hasLives")){
            item.hasLives = json.getBoolean("hasLives");
        }
        if (json.has("hasPlaylists") && !json.isNull("hasPlaylists")){
            item.hasPlaylists = json.getBoolean("hasPlaylists");
        }
        if (json.has("hasSeries") && !json.isNull("hasSeries")){
            item.hasSeries = json.getBoolean("hasSeries");
        }
        if (json.has("hasEvents") && !json.isNull("hasEvents")){
            item.hasEvents = json.getBoolean("hasEvents");
        }

        // The row is saved before it is returned, so callers get an object that is already stored.
        item.save();
        Log.d("Sermon", "Studio id = " + item.studioId + " was saved");
        return item;
    }

    /**
     * Returns null unless both coordinates were present when the studio was parsed.
     */
    public LatLng getLatlng() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        } else {
            return null;
        }
    }

    public Donate getDonate(){
        return donate;
    }

    /**
     * Reads the stored Donate by studio id. This works for rows loaded by fromId, whose donate
     * field is null, and returns null when none is stored.
     */
    public Donate getDonateFromDB(){
        return new Select().from(Donate.class).where("studio_id = ?", studioId).executeSingle();
    }

    public String getRssLink() {
        return rssLink;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getOrganization() {
        return organization;
    }

    public long getStudioId(){return studioId;}

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public Map<String, String> getCustomLinks() {
        return customLinks;
    }

    /**
     * A flag that was never sent (null) counts as false.
     */
    public boolean hasLives(){
        return (hasLives != null && hasLives);
    }

    public boolean hasPlaylists(){
        return (hasPlaylists != null && hasPlaylists);
    }

    public boolean hasSeries(){
        return (hasSeries != null && hasSeries);
    }

    public boolean hasEvents(){
        return (hasEvents != null && hasEvents);
    }

    public boolean isDeleted(){
        return isDeleted;
    }

    /**
     * The save happens at once, so the flag is stored as soon as this returns.
     */
    public void setIsDeleted(boolean isDeleted){
        this.isDeleted = isDeleted;
        save();
    }

    /**
     * Logs the ActiveAndroid row id from getId, not studioId.
     */
    public static void printAll(){
        List<Studio> items = new Select().from(Studio.class).execute();
        for (Studio item : items){
            Log.d("Subscribe", "Studio id = " + item.getId());
        }
    }

    /**
     * Deletes the studio's NewSubscriptionEpisodes rows, then marks the stored studio as deleted
     * if one exists. For a non-default removal it then calls SubscribeStudio.removeDeletedStudios,
     * which runs only after the deleted flag has been saved.
     */
    public static void removeBlockedStudio(long studioId, boolean isDefault){
        new Delete().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioId).execute();
        Studio studio = Studio.fromId(studioId);
        if (studio != null) {
            studio.setIsDeleted(true);
        }
        if (!isDefault) {
            SubscribeStudio.removeDeletedStudios();
        }
    }
}
