/*
 * Bumps a launch counter, and in custom-studio mode starts a background fetch of the studio's
 * details when Studio.fromId has none for the configured id. It then opens MainActivity at once
 * and finishes, without waiting for that fetch to return.
 */
package net.elbenia.sermonnet.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseActivity;

import org.json.JSONObject;

/**
 * Counts app runs, loads the custom studio info when it is missing and starts MainActivity.
 */
public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The preferences file is named after the MainActivity class, so this counter lives in the
        // same file as any code opening that name.
        SharedPreferences sPref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        int runs = sPref.getInt("COUNT_OF_APP_RUNS", 0);
        // Pre-increment stores the new count: a stored 4 becomes 5, and a first launch with no key
        // stores 1.
        sPref.edit().putInt("COUNT_OF_APP_RUNS", ++runs).apply();

        if (MainActivity.isCustomStudio()) {
            Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);

            if (studio == null) {
                loadStudioInfo(BuildConfig.CUSTOM_STUDIO_ID);

            }

        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() removes the splash from the task, so Back from MainActivity does not return
        // here.
        finish();

    }

    /**
     * Async load studio meta information
     *
     * @param studioId studio id
     */
    public static void loadStudioInfo(final long studioId) {
        // Being static, the method's anonymous AsyncTask holds no reference to a
        // SplashScreenActivity instance, so the fetch can go on after this activity finishes.
        AsyncTask<Void, Void, API.ServerResponse> task = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                ArrayList<String> parameters = new ArrayList<>();

                // Parameters are built as a flat name, value sequence, e.g. studio id 42 gives
                // ["studioId", "42"].
                parameters.add("studioId");
                parameters.add(String.valueOf(studioId));

                return API.execute(API.HttpMethod.GET, API.Query.STUDIO_INFO.format(), parameters.toArray(new String[parameters.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);

                try {
                    if (response.getError() == API.Error.NO_ERROR) {

                        try {
                            JSONObject jContent = response.getJson();
                            // Studio details sit under the "result" key of the response body; a
                            // missing key throws and is logged below.
                            jContent = jContent.getJSONObject("result");
                            new Studio(jContent);

                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }

                    } else {
                        Log.d("Sermon", "Error string: " + response.getError());

                    }

                } catch (Exception e) {
                    // The outer catch logs anything thrown outside the inner block, such as from
                    // getError.
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());

                }

            }

        };

        task.execute();

    }

}
