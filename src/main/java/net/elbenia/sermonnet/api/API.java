/*
 * Sends HTTP requests to one sermon API server and wraps each reply as a parsed JSON response with
 * a success flag and an error kind. Callers pass a path and flat key/value pairs: GET-style calls
 * go through getRequestUrl and the private execute, while sendPostRequest form-encodes the pairs
 * into the body of a POST. Both request methods set a User-Agent describing the app build and
 * device, store the URL, body and time as Crashlytics keys when Fabric is up, and map the HTTP
 * status onto a ServerResponse. They never throw: any failure, including a body that is not JSON,
 * becomes a response carrying UNKNOWN_ERROR. The class also holds shared key names and analytics
 * labels.
 */
package net.elbenia.sermonnet.api;

import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.utils.InputStreamUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    public static final String STUDIO_ID = "STUDIO_ID";
    public static final String STUDIO_NAME = "STUDIO_NAME";
    /**
     * Read once at class load from the system property sermon.api.url, falling back to the
     * default, so changing the property later has no effect on requests.
     */
    public static final String BASE_URL = System.getProperty("sermon.api.url", "https://sermons-api.example/api");
    public static final String BIBLE = "https://www.bible.com";
    public static final String API_VERSION = "1.0";
    public static final String PLAYLIST_ID = "PLAYLIST_ID";
    public static final String EPISODE_ID = "EPISODE_ID";
    public static final String BADGE_TOTAL_NEW_EPISODE_KEY = "BADGE_TOTAL_NEW_EPISODE";
    public static final String FROM_SUBSCRIBE = "FROM_SUBSCRIBE";
    public static final String PREFERENCE_SUBS_UPDATE_KEY = "LAST_SUBSCRIPTION_UPDATE";
    public static final int DEFAULT_READ_TIMEOUT = 60000; //in millis
    /**
     * Connect timeout in milliseconds, 15 s; execute pairs it with the 60 s read timeout above.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    public static final String PAYPAL_CURRENCY = "paypal_currency";
    public static final String PAYPAL_EMAIL = "paypal_email";
    public static final String PAYPAL_MESSAGE = "paypal_message";
    public static final String PAYPAL_TITLE = "paypal_title";
    public static final String COUNT_OF_APP_RUNS = "COUNT_OF_APP_RUNS";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";

    /**
     * Fixed action labels; their text is the value passed on, so renaming a constant is safe but
     * editing its string changes what is recorded.
     */
    public static final String ACTION_FROM_MENU = "From Menu";
    public static final String ACTION_FROM_STUDIO = "From Studio";
    public static final String ACTION_TO_STUDIO_FROM_MINISTRIES_SEARCH = "To Studio From Ministries Search";
    public static final String ACTION_TO_STUDIO_FROM_NEW = "To Studio From New";
    public static final String ACTION_TO_STUDIO_FROM_SUBSCRIBED = "To Studio From Subscribed";
    public static final String ACTION_TO_EPISODE_FROM_STUDIO = "To Episode From Studio";
    public static final String ACTION_CHANGES_DEFAULT_STUDIOS = "Change Default Studios";
    public static final String ACTION_SEARCH_MINISTRIES = "Search Ministries";
    public static final String ACTION_SEARCH_SERMONS_WITHIN_STUDIO = "Search Sermons within Studio";
    public static final String ACTION_TO_EPISODE_FROM_STUDIO_SEARCH = "To Episode From Studio Search";
    public static final String ACTION_SUBSCRIBED_SEARCH = "Subscribed Search";
    public static final String ACTION_TO_EPISODE_FROM_LIVE_BROADCASTS = "To Episode From Live Broadcasts";
    public static final String ACTION_TO_EPISODE_FROM_SERMONS_SEARCH = "To Episode From Sermons Search";
    public static final String ACTION_TO_EPISODE_FROM_NEW = "To Episode From New";
    public static final String ACTION_GIVING = "Giving";
    public static final String ACTION_ON_AIR = "On Air";
    public static final String ACTION_UPCOMING = "Upcoming";
    public static final String ACTION_NOW_OVER = "Now Over";
    public static final String ACTION_SEARCH_SERMONS = "Search Sermons";
    public static final String ACTION_SETTINGS = "Settings";
    public static final String ACTION_ABOUT = "About";
    public static final String ACTION_SUBSCRIBED_FROM_EPISODE = "Subscribed From Episode";
    public static final String ACTION_UNSUBSCRIBED_FROM_EPISODE = "Unsubscribed From Episode";
    public static final String ACTION_SUBSCRIBED_FROM_STUDIO = "Subscribed From Studio";
    public static final String ACTION_UNSUBSCRIBED_FROM_STUDIO = "Unsubscribed From Studio";
    public static final String ACTION_SUBSCRIBED_FROM_MINISTRIES = "Subscribed From Ministries";
    public static final String ACTION_UNSUBSCRIBED_FROM_MINISTRIES = "Unsubscribed From Ministries";
    public static final String ACTION_READ_MORE = "Read More";
    public static final String ACTION_PLAY_VIDEO = "Play Video";
    public static final String ACTION_PLAY_AUDIO = "Play Audio";
    public static final String ACTION_TO_STUDIO_FROM_EPISODE = "To Studio From Episode";
    public static final String ACTION_SEE_ALL_EPISODES = "See All Episodes";
    public static final String ACTION_CHANGE_DATE = "Change Date";
    public static final String ACTION_UNSUBSCRIBED_FROM_SUBSCRIBED_PAGE = "Unsubscribed From Subscribed Page";
    public static final String ACTION_PLAY_LIVE = "Play Live";
    public static final String ACTION_PLAY_PDF = "Play PDF";
    public static final String ACTION_SUBSCRIBED_ORDER = "Subscribed order";

    public static final String CATEGORY_MENU = "Menu";
    public static final String CATEGORY_STUDIO = "Studio";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_EPISODE = "Episode";
    public static final String CATEGORY_SUBSCRIBED = "Subscribed";
    public static final String CATEGORY_SUBSCRIBED_CHANNELS = "Subscribed Channels";
    public static final String CATEGORY_LIVE_BROADCASTS = "Live Broadcasts";
    public static final String CATEGORY_NEW = "New";
    public static final String CATEGORY_UNSUBSCRIBED = "Unsubscribed";
    public static final String CATEGORY_SHARING = "Sharing";

    public static final String ACTION_VIDEO = "Video";
    public static final String ACTION_AUDIO = "Audio";
    public static final String ACTION_PDF = "Pdf";
    public static final String ACTION_LIVE = "Live";
    public static final String ACTION_BIBLE = "Bible";
    public static final String ACTION_EPISODE = "Episode";

    /**
     * Keys under which both request methods store the last request's URL, body, UTC time and time
     * zone as Crashlytics values.
     */
    public static final String CRASHLYTICS_URL = "URL";
    public static final String CRASHLYTICS_JSON = "JSON";
    public static final String CRASHLYTICS_STUDIO_ID = "STUDIO ID";
    public static final String CRASHLYTICS_TIME = "TIME";
    public static final String CRASHLYTICS_TIMEZONE = "TIMEZONE";
    public static final String CRASHLYTICS_EPISODE_ID = "EPISODE ID";

    public static final String EVENT_ID = "EVENT_ID";


    /**
     * Builds an application/x-www-form-urlencoded string from alternating keys and values; only
     * values are URL-encoded, keys go in as given. For example ("q", "a b", "page", "2") gives
     * "q=a+b&page=2", and no arguments give an empty string.
     */
    private static String paramsToString(String... params) {
        StringBuilder paramsString = new StringBuilder();
        // An odd count would leave a key without a value, so it is rejected before anything is
        // built.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Request parameters should come in pairs");
        }
        for (int k = 0; k < params.length; k = k + 2) {
            // Puts "&" only between pairs, never before the first one.
            if (k != 0) {
                paramsString.append("&");
            }
            paramsString.append(params[k]).append("=");
            try {
                paramsString.append(URLEncoder.encode(params[k + 1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails the pair stays as "key=" with no value and the loop goes on.
                Log.w("Sermon", "Error occured while encoding request query");
            }
        }
        return paramsString.toString();
    }

    /**
     * Appends the query only when there are pairs, so getRequestPath("searchStudio", "q", "x")
     * gives "searchStudio?q=x" and getRequestPath("searchStudio") returns the path unchanged.
     */
    public static String getRequestPath(String path, String... params) {
        String param = paramsToString(params);
        return params.length != 0 ? String.format("%s?%s", path, param) : path;
    }

    private static String getRequestUrl(String path, String... params) {
        // Joins BASE_URL and the path with a single slash, so the path must not start with '/'.
        return String.format("%s/%s", BASE_URL, getRequestPath(path, params));
    }

    /**
     * The two-argument call below resolves to the private non-varargs overload, because Java
     * prefers fixed arity over varargs; without that overload it would call this method again with
     * no params.
     */
    public static ServerResponse execute(HttpMethod method, String path, String... params) {
        String url = getRequestUrl(path, params);
        return execute(method, url);
    }

    /**
     * Opens the connection, reads the whole body whatever the status, records it for crash
     * reports, then maps the status onto a ServerResponse. The mapped statuses go through the JSON
     * constructor, so a body that is not JSON, or has no integer "error" field, throws and ends in
     * the catch as UNKNOWN_ERROR.
     */
    private static ServerResponse execute(HttpMethod method, String url) {
        ServerResponse result;
        Log.d("Sermon", "Executing GET request " + url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            // Sends the build's studio id as a header alongside the User-Agent.
            connection.setRequestProperty("studioId", String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));

            // The format yields one line like "id/versionName(versionCode); Studio n; ApiVersion
            // 1.0; platform = android, Version sdk, device=maker model".
            String userAgent = String.format("%s/%s(%s); Studio %s; ApiVersion %s; platform = android, Version %s, device=%s",
                    BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.CUSTOM_STUDIO_ID,
                    API_VERSION, Build.VERSION.SDK_INT, Build.MANUFACTURER + " " + Build.MODEL);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // Disables cached responses, so each call reaches the server.
            connection.setUseCaches(false);

            // getResponseCode sends the request and blocks until the status arrives, within the
            // timeouts set above.
            int statusCode = connection.getResponseCode();
            String json;
            // HttpURLConnection.getInputStream() throws for 4xx and 5xx statuses, so those bodies
            // must be read from the error stream instead, which is null below 400.
            if (statusCode < 400) {
                json = InputStreamUtils.toString(connection.getInputStream());
            } else {
                json = InputStreamUtils.toString(connection.getErrorStream());
            }

            // The keys are only set when Fabric has been initialised; the time is whole seconds
            // since the epoch, which is the same in any zone.
            if (Fabric.isInitialized()) {
                Crashlytics.setString(API.CRASHLYTICS_URL, url);
                Crashlytics.setString(API.CRASHLYTICS_JSON, json);
                Crashlytics.setLong(API.CRASHLYTICS_TIME, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
                Crashlytics.setString(API.CRASHLYTICS_TIMEZONE, TimeZone.getDefault().getDisplayName());
            }

            switch (statusCode) {
                case 200:
                    Log.i("Sermon", "Server responded with status code " + statusCode);
                    // The real status 200 is passed on, so success then depends only on the JSON
                    // "error" field being 0.
                    result = new ServerResponse(statusCode, json);
                    break;
                case 404:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    // The enum's code, 402, is stored as the status instead of 404; since it is
                    // not 200, success is false and the error kind comes from the JSON "error"
                    // field.
                    result = new ServerResponse(Error.NOT_FOUND_PAGE.getCode(), json);
                    break;
                case 500:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    result = new ServerResponse(Error.SERVICE_ERROR.getCode(), json);
                    break;
                case 303:
                    result = new ServerResponse(Error.STUDIO_BLOCKED.getCode(), json);
                    break;
                default:
                    // Other statuses keep no body: the response has a null JSON object and status
                    // code 0.
                    result = new ServerResponse(Error.UNKNOWN_ERROR);
                    break;
            }

        } catch (Exception ignored) {
            Log.e("Sermon", "Failed to perform " + url + " request");
            result = new ServerResponse(Error.UNKNOWN_ERROR);
        }

        return result;
    }

    /**
     * Posts the pairs as a form-encoded body to the query's path and reads the reply only on
     * status 200. Both timeouts here are 15 s, unlike the 60 s read timeout in execute.
     */
    public static ServerResponse sendPostRequest(Query path, String... values) {
        ServerResponse result;
        String json = "";

        try {

            // format() is called with no arguments; the shown paths contain no format specifiers,
            // so it yields the plain path, for example BASE_URL + "/saveDevice".
            URL url = new URL(BASE_URL + "/" + path.format());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            String userAgent = String.format("%s/%s(%s); Studio %s; ApiVersion %s; platform = android, Version %s, device=%s",
                    BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.CUSTOM_STUDIO_ID,
                    API_VERSION, Build.VERSION.SDK_INT, Build.MODEL);

            // Same User-Agent layout as execute, but the device part holds only the model.
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);
            conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            conn.setRequestMethod(HttpMethod.POST.toString());
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            // The body must be written and the stream closed before getResponseCode, which
            // completes the request.
            writer.write(paramsToString(values));
            writer.flush();
            writer.close();
            os.close();

            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                // Lines are joined without separators; readLine strips line endings, which a JSON
                // parser does not need.
                while ((line = br.readLine()) != null) {
                    json += line;
                }
                br.close();
            }

            if (Fabric.isInitialized()) {
                Crashlytics.setString(API.CRASHLYTICS_JSON, json);
                Crashlytics.setString(API.CRASHLYTICS_URL, url.toString());
                Crashlytics.setLong(API.CRASHLYTICS_TIME, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
                Crashlytics.setString(API.CRASHLYTICS_TIMEZONE, TimeZone.getDefault().getDisplayName());
            }

            switch (statusCode) {
                case 200:
                    Log.i("Sermon", "Server responded with status code " + statusCode);
                    result = new ServerResponse(statusCode, json);
                    break;
                case 404:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    result = new ServerResponse(Error.NOT_FOUND_PAGE.getCode(), json);
                    break;
                case 500:
                    Log.e("Sermon", "Request failed with status code " + statusCode);
                    result = new ServerResponse(Error.SERVICE_ERROR.getCode(), json);
                    break;
                default:
                    result = new ServerResponse(Error.UNKNOWN_ERROR);
                    break;
            }
        } catch (Exception error) {

            Log.i("Sermon", "Request " + error.getMessage());

            result = new ServerResponse(Error.UNKNOWN_ERROR);
        }

        return result;
    }

    /**
     * Result of one request: either built from an Error alone, with no JSON and status 0, or
     * parsed from a status and body.
     */
    public static final class ServerResponse {

        private JSONObject json;
        private boolean success;
        private int statusCode;
        private Error error;

        public ServerResponse(Error error) {
            this.success = false;
            this.error = error;
        }

        /**
         * Parses the body at once and needs an integer "error" field; a missing field or invalid
         * JSON throws, which both request methods catch.
         */
        public ServerResponse(int statusCode, String json) throws IOException, JSONException {
            this.statusCode = statusCode;
            this.json = new JSONObject(json);
            Integer error = this.json.getInt("error");
            // Success needs both status 200 and "error" equal to 0; 200 with error 500 gives
            // success false and SERVICE_ERROR.
            this.success = statusCode == HttpURLConnection.HTTP_OK /* 200 */
                    && error.intValue() == 0;
            if (!this.success) {
                // fromCode takes the server's own error number, not the HTTP status.
                this.error = Error.fromCode(error);
            } else {
                this.error = Error.NO_ERROR;
            }
        }

        /**
         * Null for responses built from an Error alone.
         */
        public JSONObject getJson() {
            return this.json;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public Error getError() {
            return this.error;
        }
    }

    /**
     * setRequestMethod receives the constant's name, so the names must stay exactly as HTTP spells
     * them.
     */
    public enum HttpMethod {
        GET, POST, DELETE
    }

    /**
     * Maps each request kind to the path segment appended after BASE_URL.
     */
    public enum Query {
        STUDIO_INFO("getStudioInfo"),
        SEARCH_STUDIOUS("searchStudio"),
        GET_PLAYLISTS("getPlaylists"),
        GET_POSTING("getPlaylistPostings"),
        GET_POSTING_INFO("getPostingInfo"),
        SEARCH_POSTING("searchPosting"),
        ABOUT_INFO("getAbout"),
        GET_ON_AIR_LIVE_BROADCASTS("getOnAirLiveBroadcasts"),
        GET_UPCOMING_LIVE_BROADCASTS("getUpcomingLiveBroadcasts"),
        GET_FINISHED_LIVE_BROADCASTS("getFinishedLiveBroadcasts"),
        GET_SUBSCRIPTION_UPDATES("getSubscriptionUpdates"),
        POST_REGISTRATE_DEVICE("saveDevice"),
        DEVICE_SUBSCRIPTION_STUDIO("deviceSubscription"),
        GET_EVENT_DAYS("getEventDays"),
        GET_EVENTS("getEvents"),
        INCREMENT_MEDIA_STATS("incrementMediaStats");


        private final String path;

        Query(String path) {
            this.path = path;
        }

        /**
         * Passes the arguments to String.format; with no specifiers in the path, extra arguments
         * are ignored and the path comes back unchanged.
         */
        public String format(String... params) {
            return String.format(this.path, (Object[]) params);
        }
    }

    /**
     * Error kinds with numeric codes; three share code 0 and one uses 1, so a code does not
     * identify a single kind.
     */
    public enum Error {
        NO_ERROR(0),
        NO_CONNECTION(0),
        REQUEST_ERROR(0),
        UNKNOWN_ERROR(1),
        NOT_FOUND_PAGE(402),
        SERVICE_ERROR(500),
        STUDIO_BLOCKED(302);

        private int code;

        public int getCode() {
            return code;
        }

        Error(int code) {
            this.code = code;
        }

        /**
         * Returns the first constant in declaration order whose code matches, so 0 always gives
         * NO_ERROR and never NO_CONNECTION or REQUEST_ERROR. For example 302 gives STUDIO_BLOCKED,
         * while an unmatched 7 falls through to REQUEST_ERROR.
         */
        private static Error fromCode(int code) {
            for (Error error : Error.values()) {
                if (error.getCode() == code)
                    return error;
            }
            return REQUEST_ERROR;
        }
    }

}
