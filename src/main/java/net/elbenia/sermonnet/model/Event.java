/*
 * Stores one event row per event_id, built from a JSON object, and carries over the calendar link
 * already saved for that id. The calendar link is the only field set after parsing: setCalendarUri
 * writes it as a string and saves at once, and isInCalendar is true whenever a link is kept. A
 * JSON error during parsing is logged, and the constructor returns without saving.
 */
package net.elbenia.sermonnet.model;

import android.net.Uri;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Events")
public class Event extends Model {
    final static String TAG = "Event Model";

    /**
     * Unique with REPLACE, so saving a parsed event overwrites the row with the same event_id.
     */
    @Column(name = "event_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    int eventId;

    @Column(name = "title")
    String title;

    @Column(name = "description")
    String description;

    @Column(name = "contacts")
    String contacts;

    @Column(name = "notes")
    String notes;

    @Column(name = "start_date")
    Long startDate;

    @Column(name = "end_date")
    Long endDate;

    @Column(name = "location")
    String location;

    @Column(name = "calendar_uri")
    String calendarUri;

    @Column(name = "is_show_map")
    Boolean isShowMap;

    public Event() {
        super();
    }

    /**
     * Missing or null keys leave fields at their defaults; without an id, eventId stays 0 and the
     * lookup below uses 0.
     */
    public Event(JSONObject eventObject) {
        super();
        try {
            if (eventObject.has("id") && !eventObject.isNull("id"))
                this.eventId = eventObject.getInt("id");
            if (eventObject.has("title") && !eventObject.isNull("title"))
                this.title = eventObject.getString("title");
            if (eventObject.has("description") && !eventObject.isNull("description"))
                this.description = eventObject.getString("description");
            if (eventObject.has("contacts") && !eventObject.isNull("contacts"))
                this.contacts = eventObject.getString("contacts");
            if (eventObject.has("notes") && !eventObject.isNull("notes"))
                this.notes = eventObject.getString("notes");
            if (eventObject.has("startDate") && !eventObject.isNull("startDate"))
                this.startDate = eventObject.getLong("startDate");
            if (eventObject.has("endDate") && !eventObject.isNull("endDate"))
                this.endDate = eventObject.getLong("endDate");
            if (eventObject.has("location") && !eventObject.isNull("location"))
                this.location = eventObject.getString("location");
            if (eventObject.has("isShowMap") && !eventObject.isNull("isShowMap"))
                this.isShowMap = eventObject.getBoolean("isShowMap");

            // Keep the calendar link of an already stored event
            Event event = loadFromDBById(this.eventId);
            if (event != null) {
                this.setCalendarUri(event.getCalendarUri());
            }
            // When the stored event had a link, setCalendarUri has already saved once; this save
            // writes the row in either case.
            save();
        } catch (JSONException e) {
            Log.d(TAG, "Error while parsing JSONObject");
        }
    }

    public static Event findEventById(int id) {
        return new Select().from(Event.class).where("event_id = ?", id).executeSingle();
    }

    public static String getTAG() {
        return TAG;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContacts() {
        return contacts;
    }

    public String getNotes() {
        return notes;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Stored as a string and parsed back here; null when the event has no calendar link.
     */
    public Uri getCalendarUri() {
        return calendarUri == null ? null : Uri.parse(calendarUri);
    }

    /**
     * Passing null clears the link; each call saves the row immediately.
     */
    public void setCalendarUri(Uri uri) {
        this.calendarUri = uri == null ? null : uri.toString();
        save();
    }

    public boolean isInCalendar() {
        return calendarUri != null;
    }

    /**
     * A null isShowMap, as when the JSON lacks the key, reads as false.
     */
    public boolean isShowMap() {
        return isShowMap != null && isShowMap;
    }

    /**
     * Same query as findEventById, through getClass().
     */
    private Event loadFromDBById(int id) {
        return new Select().from(getClass()).where("event_id = ?", id).executeSingle();
    }
}
