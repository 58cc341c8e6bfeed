/*
 * Keeps the user's studio subscriptions as ActiveAndroid rows in the "subscribe" table, one per
 * studio id with a display position, and keeps the server and the new-episode badge in step with
 * them. subscribe toggles: it adds a row when none exists, otherwise it hands off to unsubscribe.
 * Adding starts two background tasks: one fetches that studio's new episodes and raises the badge,
 * the other registers the push token for the studio. Removing lowers the badge by the studio's
 * cached total and sends a DELETE. getSubscriptionUpdates recomputes the badge for all rows at
 * once, while cacheSubscribedStudios and removeDeletedStudios reconcile rows with the local Studio
 * table.
 */
package net.elbenia.sermonnet.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "subscribe")
public class SubscribeStudio extends Model {

    /**
     * Server-side studio id, matched against the studio_id column of Studio rows. Lookups use
     * executeSingle and expect at most one row per id, which subscribe keeps by toggling instead
     * of inserting twice.
     */
    @Column(name = "studio_id")
    private long studioId;

    /**
     * One-based display order. getByPosition, getStudioId(int) and getDefaultStudioId read it, and
     * each returns a single row, so two rows sharing a position make one of them unreachable by
     * position.
     */
    @Column(name = "position")
    private int position;


    /**
     * Returns true when the studio is known locally and not deleted, whether the call subscribed
     * or unsubscribed. It returns false without internet, for a blocked studio, or when no Studio
     * row exists. A missing row makes studio.isDeleted() throw NullPointerException, which the
     * catch turns into a crash log, a fetch of the studio and an error toast.
     */
    public static boolean subscribe(final long studioDatabaseId, final MainActivity context) {
        if (Utils.isInternetAvailable(context)) {
            Studio studio = new Select().from(Studio.class).where("studio_id = ?", studioDatabaseId).executeSingle();

            try {
                // A blocked studio only shows the message and falls through to return false; no
                // row is added or removed.
                if (studio.isDeleted()) {
                    Toast.makeText(context, context.getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                } else {
                    SubscribeStudio item = new Select().from(SubscribeStudio.class).where("studio_id = ?", studioDatabaseId).executeSingle();

                    // No row means the studio is not subscribed yet, so this call subscribes. An
                    // existing row means the same call unsubscribes.
                    if (item == null) {
                        SubscribeStudio subscribe = new SubscribeStudio();
                        subscribe.studioId = studioDatabaseId;
                        // New rows go after the existing ones: with the last row at position 3,
                        // the new one gets 4, and the first row gets 1.
                        SubscribeStudio last = new Select().from(SubscribeStudio.class).orderBy("position DESC").executeSingle();
                        subscribe.position = last != null ? last.position + 1 : 1;
                        // The row is saved before the two background tasks start. The tasks do
                        // not read this row.
                        subscribe.save();

                        // Both helpers start AsyncTasks and return at once, so true is returned
                        // before the badge changes or the server knows of the subscription.
                        getUpdatesForSubscribe(studioDatabaseId, context);
                        deviceSubscription(context, studioDatabaseId);
                        Log.d("Subscribe", "Studio_id = " + subscribe.getStudioId() + " subscribed");
                    } else {
                        SubscribeStudio.unsubscribe(studioDatabaseId, context);
                    }

                    Log.d("Subscribe", "studio id = " + studioDatabaseId);
                    return true;
                }
            } catch (Throwable t) {
                // Crashlytics is called only when Fabric was set up. The message carries the id
                // and the current time in milliseconds.
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Throwable("Subscribe error, studio==null " + String.valueOf(studioDatabaseId) + " | " + Calendar.getInstance().getTimeInMillis()));
                }
                // Studio is not cached locally yet: fetch it so a later attempt can succeed
                StudioFragment.loadStudioInfo(studioDatabaseId);
                Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }

        } else {
            // Without a connection nothing is read or written, and the method returns false.
            Toast.makeText(context, R.string.error_bad_internet, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Does nothing but log when no row exists for the id. Otherwise the badge is lowered by this
     * studio's cached new-episode total before that cache row is deleted. For example, a badge of
     * 7 with 3 new episodes cached for the studio becomes 4.
     */
    public static void unsubscribe(long studioDatabaseId, MainActivity context) {
        SubscribeStudio item = new Select().from(SubscribeStudio.class).where("studio_id = ?", studioDatabaseId).executeSingle();
        if (item != null) {
            NewSubscriptionEpisodes epSub = new Select().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioDatabaseId).executeSingle();
            if (epSub != null) {
                // getPreferences is scoped to the activity, so this reads the same preferences
                // file that getUpdatesForSubscribe adds to through the cast MainActivity.
                int oldTotal = context.getPreferences(Context.MODE_PRIVATE).getInt("BADGE_TOTAL_NEW_EPISODE", 0);
                context.getPreferences(Context.MODE_PRIVATE).edit().putInt("BADGE_TOTAL_NEW_EPISODE", oldTotal - epSub.getTotal()).apply();
            }
            // Runs after the total was read, so the badge subtraction above still sees the cached
            // value.
            new Delete().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioDatabaseId).execute();

            item.delete();
            // The server DELETE runs in the background after the local row is already gone, so
            // isSubscribed reports false at once.
            deviceUnsubscription(context, studioDatabaseId);
        }

        Log.d("Subscribe", "studio id = " + studioDatabaseId);
    }

    /**
     * Logs every subscription row. The name is left blank when the studio has no local Studio row.
     */
    public static void printAll() {
        List<SubscribeStudio> items = new Select().from(SubscribeStudio.class).execute();

        for (SubscribeStudio item : items) {
            Studio studio = new Select().from(Studio.class).where("studio_id = ?", item.getStudioId()).executeSingle();

            if (studio != null) {
                Log.d("Subscribe", "Studio id = " + item.studioId + " Position = " + item.position + " Name = " + studio.getOrganization());
            } else {
                Log.d("Subscribe", "Studio id = " + item.studioId + " Position = " + item.position + " Name = ");
            }
        }
    }

    /**
     * Overwrites one row's position without shifting the others, so callers reordering rows must
     * keep positions unique themselves. An unknown id is ignored.
     */
    public static void setPosition(long studioId, int position) {
        SubscribeStudio item = new Select().from(SubscribeStudio.class).where("studio_id = ?", studioId).executeSingle();

        if (item != null) {
            item.position = position;
            item.save();
        }
    }

    /**
     * Returns null when no row holds that position.
     */
    public static SubscribeStudio getByPosition(int pos) {
        return new Select().from(SubscribeStudio.class).where("position = ?", pos).executeSingle();
    }

    public long getStudioId() {
        return studioId;
    }

    /**
     * Loads every row only to count them.
     */
    public static int getCount() {
        return new Select().from(SubscribeStudio.class).execute().size();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Saves immediately, unlike assigning the field inside subscribe, where save() is called once
     * at the end.
     */
    public void setPosition(int position) {
        this.position = position;
        save();
    }

    /**
     * -1 signals that no row holds the position; callers must check for it before using the id.
     */
    public static long getStudioId(int position) {
        SubscribeStudio studio = new Select().from(SubscribeStudio.class).where("position = ?", position).executeSingle();
        if (studio != null) {
            return studio.getStudioId();
        }

        return -1;
    }

    /**
     * Ordering by position takes the row with the smallest position, the first subscription in
     * display order. It returns -1 when there are no subscriptions.
     */
    public static long getDefaultStudioId() {
        SubscribeStudio studio = new Select().from(SubscribeStudio.class).groupBy("position").orderBy("position").executeSingle();
        if (studio != null) {
            return studio.getStudioId();
        }

        return -1;
    }


    public static boolean isSubscribed(long studioDatabaseId) {
        SubscribeStudio subscribe = new Select().from(SubscribeStudio.class).where("studio_id = ?", studioDatabaseId).executeSingle();

        return subscribe != null;
    }

    /**
     * Fetches new episodes for one newly subscribed studio and adds its total to the badge rather
     * than replacing it. Only the first element of the result array is read. The context is cast
     * to MainActivity, so this must be given the activity that subscribe receives.
     */
    private static void getUpdatesForSubscribe(long studioId, final Context context) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... unused) {
                ArrayList<String> param = new ArrayList<String>();

                // Unlike getSubscriptionUpdates, lastUpdate is fixed at 0 here instead of taken
                // from a caller.
                param.add("lastUpdate");
                param.add("0");

                param.add("studioIds[]");
                param.add(String.valueOf(studioId));

                API.ServerResponse response = API.execute(API.HttpMethod.GET,
                        API.Query.GET_SUBSCRIPTION_UPDATES.format(),
                        param.toArray(new String[param.size()]));

                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONArray updates = response.getJson().getJSONArray("result");
                            // An empty result array makes get(0) throw JSONException, which the
                            // inner catch logs, leaving the badge unchanged.
                            JSONObject jsonObject = (JSONObject) updates.get(0);
                            // This local shadows the parameter. Episodes are stored under the id
                            // the server reports, not the one sent.
                            long studioId;
                            int total = 0;
                            if (jsonObject.has("studioId") && !jsonObject.isNull("studioId")) {
                                studioId = jsonObject.getLong("studioId");
                            } else {
                                // Without a studioId in the reply nothing is stored and the badge
                                // is untouched.
                                return null;
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("episodes");

                            List<Episode> episodes = new ArrayList<Episode>();
                            for (int j = 0; j < jsonArray.length(); j++) {
                                Episode episode = new Episode((JSONObject) jsonArray.get(j));
                                episodes.add(episode);
                            }

                            if (jsonObject.has("total") && !jsonObject.isNull("total")) {
                                total = jsonObject.getInt("total");
                            }

                            NewSubscriptionEpisodes.updateStudioEpisodesInBase(episodes, studioId, total);

                            // Adds to the existing badge: a badge of 5 and a total of 2 give 7. A
                            // reply without total adds 0.
                            int oldTotal = ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).getInt("BADGE_TOTAL_NEW_EPISODE", 0);
                            ((MainActivity) context).getPreferences(Context.MODE_PRIVATE).edit().putInt("BADGE_TOTAL_NEW_EPISODE", oldTotal + total).apply();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, subscription updates error!", e);
                        }
                    } else {
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }

                return null;
            }
        };

        task.execute();
    }

    /**
     * Refreshes new-episode data for every subscription (a custom studio build: its own studio) in
     * one request and replaces the badge with the sum of the returned totals. The badge is written
     * only after the whole result parses. On an error it keeps its old value.
     */
    public static void getSubscriptionUpdates(long lastUpdate, final SharedPreferences sharedPreferences) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... unused) {
                ArrayList<String> params = new ArrayList<String>();
                // Rows are read on the background thread. In a custom studio build they are loaded
                // but not used.
                List<SubscribeStudio> subscribes = new Select().from(SubscribeStudio.class).execute();

                params.add("lastUpdate");
                params.add(String.valueOf(lastUpdate));

                if(MainActivity.isCustomStudio()) {
                    // Custom studio builds only track their own studio
                    params.add("studioIds[]");
                    params.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));
                } else {


                    // Sends one studioIds[] pair per row. For example, rows for studios 12 and 40
                    // produce lastUpdate, the value, studioIds[], 12, studioIds[], 40.
                    for (int i = 0; i < subscribes.size(); i++) {
                        params.add("studioIds[]");
                        params.add(String.valueOf(subscribes.get(i).getStudioId()));
                    }
                }

                API.ServerResponse response = API.execute(API.HttpMethod.GET,
                        API.Query.GET_SUBSCRIPTION_UPDATES.format(),
                        params.toArray(new String[params.size()]));

                int allTotal = 0;

                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONArray updates = response.getJson().getJSONArray("result");

                            long studioId;
                            int total = 0;
                            for (int i = 0; i < updates.length(); i++) {
                                JSONObject jsonObject = (JSONObject) updates.get(i);
                                // Entries without a studioId are skipped and add nothing to the
                                // total.
                                if (jsonObject.has("studioId") && !jsonObject.isNull("studioId")) {
                                    studioId = jsonObject.getLong("studioId");
                                } else {
                                    continue;
                                }

                                // A studio flagged isOnApp false loses its cached new episodes and
                                // adds nothing to the badge. An entry with no isOnApp key counts
                                // as on the app.
                                if (jsonObject.has("isOnApp") && !jsonObject.getBoolean("isOnApp")) {
                                    new Delete().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioId).execute();
                                } else {
                                    JSONArray jsonArray = jsonObject.getJSONArray("episodes");

                                    List<Episode> episodes = new ArrayList<Episode>();
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        Episode episode = new Episode((JSONObject) jsonArray.get(j));
                                        episodes.add(episode);
                                    }

                                    // Reset for each studio, so an entry without total stores 0
                                    // rather than the previous studio's total.
                                    total = 0;
                                    if (jsonObject.has("total") && !jsonObject.isNull("total")) {
                                        total = jsonObject.getInt("total");
                                        // Sums across studios: totals 2 and 3 give a badge of 5.
                                        allTotal += total;
                                    }

                                    NewSubscriptionEpisodes.updateStudioEpisodesInBase(episodes, studioId, total);
                                }
                            }

                            // Earlier studios' episodes are already stored when a later entry
                            // fails to parse, even though the badge then keeps its old value.
                            sharedPreferences.edit().putInt("BADGE_TOTAL_NEW_EPISODE", allTotal).apply();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, subscription updates error!", e);
                        }
                    } else {
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }

                // Returns the sum counted so far even after a failure. onPostExecute does nothing
                // with it beyond the base call.
                return allTotal;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
            }
        };

        task.execute();
    }

    /**
     * Registers this device's push token for one studio with a POST. InstanceID.getToken blocks,
     * so it runs inside doInBackground. Any exception is logged, and the response, null on
     * failure, is not used.
     */
    private static void deviceSubscription(final Context context, final long studioId) {
        AsyncTask<Void, Void, API.ServerResponse> task = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                InstanceID instanceID = InstanceID.getInstance(context);
                API.ServerResponse response = null;
                try {
                    String token = instanceID.getToken(context.getString(R.string.project_number),
                            "GCM", null);
                    List<String> params = new ArrayList<String>();

                    params.add("device[token]");
                    params.add(token);

                    params.add("device[platform]");
                    params.add("android");

                    params.add("studioIds[]");
                    params.add(String.valueOf(studioId));

                    response = API.sendPostRequest(API.Query.DEVICE_SUBSCRIPTION_STUDIO,
                            params.toArray(new String[params.size()]));
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }

                return response;
            }
        };

        task.execute();
    }

    /**
     * Sends the same token, platform and studio parameters as deviceSubscription but as a DELETE
     * through API.execute. Only IOException is caught here, so other exceptions from getToken or
     * the request escape the task.
     */
    private static void deviceUnsubscription(final Context context, final long studioId) {
        AsyncTask<Void, Void, API.ServerResponse> task = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                InstanceID instanceID = InstanceID.getInstance(context);
                API.ServerResponse response = null;
                String token = null;

                try {
                    token = instanceID.getToken(
                            context.getString(R.string.project_number),
                            "GCM",
                            null
                    );

                    List<String> params = new ArrayList<String>();

                    params.add("device[token]");
                    params.add(token);

                    params.add("device[platform]");
                    params.add("android");

                    params.add("studioIds[]");
                    params.add(String.valueOf(studioId));

                    response = API.execute(
                            API.HttpMethod.DELETE,
                            API.Query.DEVICE_SUBSCRIPTION_STUDIO.format(),
                            params.toArray(
                                    new String[params.size()]
                            )
                    );
                } catch (IOException e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }

                return response;
            }
        };

        task.execute();
    }

    /**
     * Deletes subscription rows whose local Studio is marked deleted, then logs what remains. The
     * remaining positions are not renumbered, so gaps can appear, and lookups of a gap position
     * return null or -1.
     */
    public static void removeDeletedStudios() {
        List<Studio> studios = new Select().from(Studio.class).where("is_deleted = ?", true).execute();

        for (int i = 0; i < studios.size(); i++) {
            new Delete().from(SubscribeStudio.class).where("studio_id = ?", studios.get(i).getStudioId()).execute();
        }

        printAll();
    }

    /**
     * For each subscribed studio with no local Studio row, requests STUDIO_INFO on a background
     * thread, one request per studio.
     */
    public static void cacheSubscribedStudios() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                ArrayList<String> params = new ArrayList<String>();

                List<SubscribeStudio> subscribes = new Select().from(SubscribeStudio.class).execute();
                for (int i = 0; i < subscribes.size(); i++) {

                    if (Studio.fromId(subscribes.get(i).getStudioId()) == null) {
                        // Each request names only this studio.
                        params.clear();
                        params.add("studioId");
                        params.add(String.valueOf(subscribes.get(i).getStudioId()));

                        API.ServerResponse response = API.execute(API.HttpMethod.GET, API.Query.STUDIO_INFO.format(),
                                params.toArray(new String[params.size()]));
                        try {
                            if (response.getError() == API.Error.NO_ERROR) {
                                // The constructed Studio is not kept in a variable; only the
                                // constructor call is made.
                                new Studio(response.getJson().getJSONObject("result"));
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                return null;
            }
        };

        task.execute();
    }
}
