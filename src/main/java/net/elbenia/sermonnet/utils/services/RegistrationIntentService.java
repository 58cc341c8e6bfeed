/*
 * Fetches a GCM registration token on the IntentService worker thread, posts it to the server and
 * records in default shared preferences, under "SENT_TOKEN_TO_SERVER", whether the post succeeded.
 * onHandleIntent obtains the token through InstanceID. It then calls the one-argument
 * sendRegistrationToServer, which adds BuildConfig.CUSTOM_STUDIO_ID and hands off to the overload
 * that builds the request. Any exception on this path stores false instead.
 */
package net.elbenia.sermonnet.utils.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The project number is the sender the token is issued for. The call does blocking
            // network work, which is why it runs inside onHandleIntent rather than on the main
            // thread.
            String token = instanceID.getToken(getString(R.string.project_number),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            // Set true only when the server accepted the registration.
            boolean sent = sendRegistrationToServer(token).isSuccess();
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", sent).apply();
        }
        catch(Exception e)
        {
            // Writing false here overwrites any true value from an earlier successful run.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
        }
    }

    private API.ServerResponse sendRegistrationToServer(String token)
    {
        // The same studio id SermonGcmListenerService accepts when a custom studio is active.
        return sendRegistrationToServer(token, BuildConfig.CUSTOM_STUDIO_ID);
    }

    private API.ServerResponse sendRegistrationToServer(String token, int studioId)
    {
        // The push setting counts as on when the user has never set it.
        boolean pushOn = android.support.v7.preference.PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("settings_push", true);

        // The server gets 1 or 0, and this one flag is sent for both on-air and
        // subscription-update pushes.
        int pushFlag = pushOn ? 1 : 0;
        // Names and values alternate in this list. The result is 10 entries, or 12 when the studio
        // pair is included.
        List<String> parameters = new ArrayList<>();
        parameters.add("device[token]");
        parameters.add(token);
        parameters.add("device[platform]");
        parameters.add("android");

        // A studio id of 0 means no custom studio, so the studio pair is left out.
        if(studioId != 0)
        {
            parameters.add("device[studioId]");
            parameters.add(String.valueOf(studioId));
        }

        parameters.add("settings[timezone]");
        // This is the device's time-zone ID, such as "Europe/Berlin".
        parameters.add(TimeZone.getDefault().getID());
        parameters.add("settings[isOnAirPushOn]");
        parameters.add(String.valueOf(pushFlag));
        parameters.add("settings[isSubscriptionUpdatesPushOn]");
        parameters.add(String.valueOf(pushFlag));

        return API.sendPostRequest(API.Query.POST_REGISTRATE_DEVICE,
                parameters.toArray(new String[parameters.size()]));
    }
}
