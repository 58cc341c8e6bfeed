/*
 * Holds the fields shared by audio and video entries: the common and download strings, start and
 * stop times, and the JSON object they were read from.
 */
package net.elbenia.sermonnet.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Media implements Serializable {
    private JSONObject sourceJson;
    private Long startTime;
    private Long stopTime;
    private String download;
    private String common;

    public Media(JSONObject json) throws JSONException {
        // optString gives an empty string when a key is missing.
        this.common = json.optString("common");
        this.download = json.optString("download");

        // Times come in seconds and are kept in milliseconds
        if (!json.isNull("startTime")) {
            // isNull is also true for an absent key, so missing times stay null. For example, a
            // startTime of 90 becomes 90000.
            this.startTime = json.getLong("startTime") * 1000;
        }
        if (!json.isNull("stopTime")) {
            this.stopTime = json.getLong("stopTime") * 1000;
        }

        this.sourceJson = json;
    }

    /**
     * Reports 0 for an unset start, while getStopTime returns null.
     */
    public Long getStartTime() {
        return this.startTime == null ? 0 : this.startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String dowload) {
        this.download = dowload;
    }

    public String getCommon() {
        return common;
    }

    public void setCommon(String common) {
        this.common = common;
    }

    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    public JSONObject getJson() {
        return this.sourceJson;
    }
}
