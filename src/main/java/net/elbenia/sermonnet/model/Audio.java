/*
 * Audio media built from a JSON object; all parsing and storage happen in Media.
 */
package net.elbenia.sermonnet.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Media implements Serializable {
    public Audio(JSONObject audioObj) throws JSONException {
        super(audioObj);
    }
}
