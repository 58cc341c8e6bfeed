/*
 * Extends Media with HLS stream URLs for auto, high, medium and low quality plus an audio-only
 * flag, all read from a media item's JSON. The values come from a nested "hls" object when present
 * and non-null, otherwise from keys of the same names at the top level. A missing key leaves its
 * field null or false. The has* methods count a quality as available only when its string contains
 * "http".
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends Media implements Serializable {
    private String hlsHigh;
    private String hlsMedium;
    private String hlsLow;
    private String hlsAuto;

    private boolean isAudioOnly;


    public Video(JSONObject json) throws JSONException {
        super(json);

        if (json.has("hls") && !json.isNull("hls")) {
            JSONObject hls = json.getJSONObject("hls");

            // A present key is read with optString, so the field may be set to a string that is
            // not a URL. The has* methods, not null checks, tell whether that stream exists.
            if (hls.has("auto")) {
                this.hlsAuto = hls.optString("auto");
            }

            if (hls.has("high")) {
                this.hlsHigh = hls.optString("high");
            }

            if (hls.has("med")) {
                this.hlsMedium = hls.optString("med");
            }

            if (hls.has("low")) {
                this.hlsLow = hls.optString("low");
            }

            // getBoolean throws JSONException when the value is not a boolean, and the constructor
            // passes that on to its caller.
            if (hls.has("isAudioOnly")) {
                this.isAudioOnly = hls.getBoolean("isAudioOnly");
            }
        } else {
            if (json.has("auto")) {
                this.hlsAuto = json.optString("auto");
            }

            if (json.has("high")) {
                this.hlsHigh = json.optString("high");
            }

            if (json.has("med")) {
                this.hlsMedium = json.optString("med");
            }

            if (json.has("low")) {
                this.hlsLow = json.optString("low");
            }

            if (json.has("isAudioOnly")) {
                this.isAudioOnly = json.getBoolean("isAudioOnly");
            }
        }

        Log.d("Video", "hlsAuto = " + hlsAuto + " \nhlsHigh = " + hlsHigh + " \nhlsMed = " + hlsMedium + " \nhlsLow = " + hlsLow);
    }

    public String getHlsAuto() {
        return hlsAuto;
    }

    public String getHlsHigh() {
        return hlsHigh;
    }

    public String getHlsMedium() {
        return hlsMedium;
    }

    public String getHlsLow() {
        return hlsLow;
    }

    /**
     * Uses contains, not startsWith, so any string holding "http", including https URLs, counts as
     * available.
     */
    public boolean hasAuto() {
        return hlsAuto != null && hlsAuto.contains("http");
    }

    public boolean hasHigh() {
        return hlsHigh != null && hlsHigh.contains("http");
    }

    public boolean hasMed() {
        return hlsMedium != null && hlsMedium.contains("http");
    }

    public boolean hasLow() {
        return hlsLow != null && hlsLow.contains("http");
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }
}
