/*
 * Stores one studio's donation settings (title, message, payment email and default currency), read
 * from a JSON object and saved to the donate table as soon as it is built.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "donate")
public class Donate extends Model {
    @Column(name = "title")
    String title;
    @Column(name = "message")
    String message;
    @Column(name = "email")
    String email;
    @Column(name = "currency")
    String currency;
    /**
     * Unique with REPLACE, so there is one row per studio and a later save for the same studio
     * replaces it.
     */
    @Column(name = "studio_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    Long studioId;

    public Donate() {
        super();
    }

    /**
     * optString gives an empty string for a missing key, so no field read from JSON is null. The
     * email comes from the paypalEmail key and the currency from defaultCurrency.
     */
    public Donate(Long studioId, JSONObject donateObject) throws JSONException {
        super();
        this.title = donateObject.optString("title");
        this.message = donateObject.optString("message");
        this.email = donateObject.optString("paypalEmail");
        this.currency = donateObject.optString("defaultCurrency");
        this.studioId = studioId;
        save();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return email;
    }

    public String getCurrency() {
        return currency;
    }
}
