package net.elbenia.sermonnet.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;

import net.elbenia.sermonnet.api.API;

/**
 * Small helpers shared by the screens: the connection check, the media stats counter and menu icon
 * tinting.
 */
public class Utils {

    /**
     * True when the system reports an active network that is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Counts one view or play of an episode's media in the background; type is the media kind,
     * for example "pdf" or "AUDIO", and episodeId the posting. The reply is only logged.
     */
    public static void incrementMediaStats(final String type, final long episodeId) {
        new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... voids) {
                return API.execute(API.HttpMethod.GET, API.Query.INCREMENT_MEDIA_STATS.format(),
                        "type", type, "postingId", String.valueOf(episodeId));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                Log.d("Sermon", "Media stats for " + type + " " + episodeId + ": " + response.getError());
            }
        }.execute();
    }

    /**
     * Tints the drawable with the colour and sets it as the item's icon. The drawable is mutated,
     * so other users of the same resource keep their colours.
     */
    public static void setTintColor(MenuItem item, Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        Drawable icon = drawable.mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}
