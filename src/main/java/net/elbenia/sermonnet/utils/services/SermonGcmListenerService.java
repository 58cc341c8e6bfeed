/*
 * Turns incoming GCM data messages into notifications that open MainActivity with an episode.
 * Nothing happens when the user's "settings_push" preference is off; it defaults to on. A
 * notification is posted only when the message carries "episode" JSON whose studioId is a
 * subscribed studio, or equals the custom studio while MainActivity reports a custom studio as
 * active. The message's "type" chooses the icon, and its "id" becomes both the notification id and
 * the PendingIntent request code.
 */
package net.elbenia.sermonnet.utils.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.SubscribeStudio;

import org.json.JSONException;
import org.json.JSONObject;

public class SermonGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean pushOn = sharedPreferences.getBoolean("settings_push", true);

        // This if statement governs the whole try block, so turning push off drops every message.
        if(pushOn)
        try
        {
            String title = data.getString("title");
            String text = data.getString("text");
            String type = data.getString("type");
            String episode = data.getString("episode");
            // GCM delivers every data value as a string. Messages without "id" share notification
            // id 0 and replace one another.
            Integer pushId = Integer.valueOf(data.getString("id", "0"));

            // Messages with no episode payload produce no notification.
            if(episode != null)
            {
                JSONObject jsonObject = new JSONObject(episode);
                // getLong throws JSONException when studioId is missing or not numeric, which
                // sends control to the catch below. The custom-studio comparison is tried only
                // when a custom studio is active.
                if(SubscribeStudio.isSubscribed(jsonObject.getLong("studioId")) ||
                        (MainActivity.isCustomStudio() &&
                        jsonObject.getLong("studioId") == BuildConfig.CUSTOM_STUDIO_ID))
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    // The episode JSON text is passed on unchanged as an extra.
                    intent.putExtra("episode", episode);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // One PendingIntent per notification id, holding its own episode. Android 12 and
                    // later refuse one that says neither immutable nor mutable.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, pushId, intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The notification plays the device's default notification sound.
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder;

                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSound(defaultSoundUri)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                    // The check is null-safe. Only the exact type "push_live_start" gets the live
                    // icon; every other type, including a missing one, gets the new-episode icon.
                    if(type != null && type.equals("push_live_start"))
                    {
                        notificationBuilder.setSmallIcon(R.drawable.push_notification_live);
                    }
                    else
                    {
                        notificationBuilder.setSmallIcon(R.drawable.push_notification_new_episode);
                    }

                    NotificationManager notificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting with an id already on screen replaces that notification instead of
                    // adding a second one.
                    notificationManager.notify(pushId, notificationBuilder.build());

                    Log.d(TAG, "Message: " + title);
                }
            }
        }
        catch(JSONException e)
        {
            // This catches parse failures both of the episode text and of its studioId field.
            Log.d(TAG, "Message: Wrong DATA json error");
        }
    }
}
