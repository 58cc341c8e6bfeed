// Stand-in for the support library's MediaRouter (android.support.v7.media, mediarouter-v7). It
// knows the default (local) route and at most one cast route: discovery, which runs when a
// callback is added, finds the stand-in cast device named by the system property
// "sermon.cast.device" (its friendly name; unset or empty means no device). The route's extras
// hold its CastDevice, and it supports the cast control category of the default receiver
// (CastMediaControlIntent). Callbacks are called on the caller's thread, filtered by their selector.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    /** The system property naming the stand-in cast device. */
    public static final String CAST_DEVICE_PROPERTY = "sermon.cast.device";

    private static final String TAG = "MediaRouter";
    private static MediaRouter instance;

    private final Context context;
    private final RouteInfo defaultRoute;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo castRoute;
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        this.context = context;
        defaultRoute = new RouteInfo(this, "Phone", new Bundle(), "android.media.intent.category.LIVE_AUDIO");
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MediaRouter(app);
        }
        return instance;
    }

    /** The flags are not read: discovery always runs. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        boolean starting = callbacks.isEmpty();
        removeRecord(callback);
        callbacks.add(new CallbackRecord(selector, callback));
        if (starting && castRoute != null && castRoute != selectedRoute) {
            // Discovery was stopped: routes it found earlier are found again.
            routes.remove(castRoute);
            castRoute = null;
        }
        discover();
    }

    public void removeCallback(Callback callback) {
        removeRecord(callback);
        if (callbacks.isEmpty() && castRoute != null && castRoute != selectedRoute) {
            routes.remove(castRoute);
            castRoute = null;
        }
    }

    /** Looks for the stand-in cast device again; the route appears or goes as the property says. */
    public void discover() {
        String name = System.getProperty(CAST_DEVICE_PROPERTY, "");
        if (castRoute != null && !castRoute.name.equals(name)) {
            RouteInfo gone = castRoute;
            if (gone == selectedRoute) {
                selectRoute(defaultRoute);
            }
            routes.remove(gone);
            castRoute = null;
            for (CallbackRecord record : records(gone)) {
                record.callback.onRouteRemoved(this, gone);
            }
        }
        if (castRoute == null && !name.isEmpty()) {
            Bundle extras = new Bundle();
            new CastDevice(UUID.randomUUID().toString(), name).putInBundle(extras);
            castRoute = new RouteInfo(this, name, extras, CastMediaControlIntent.categoryForCast(
                    CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
            routes.add(castRoute);
            Log.i(TAG, "Found cast device " + name);
            for (CallbackRecord record : records(castRoute)) {
                record.callback.onRouteAdded(this, castRoute);
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Unselects the current route and selects this one, telling the callbacks of both. */
    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        Log.i(TAG, "Selected route " + route.name);
        for (CallbackRecord record : records(old)) {
            record.callback.onRouteUnselected(this, old);
        }
        for (CallbackRecord record : records(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    private List<CallbackRecord> records(RouteInfo route) {
        List<CallbackRecord> matching = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            if (route.matchesSelector(record.selector)) {
                matching.add(record);
            }
        }
        return matching;
    }

    private void removeRecord(Callback callback) {
        callbacks.removeIf(record -> record.callback == callback);
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public static class RouteInfo {

        private final MediaRouter router;
        private final String name;
        private final Bundle extras;
        private final String controlCategory;

        RouteInfo(MediaRouter router, String name, Bundle extras, String controlCategory) {
            this.router = router;
            this.name = name;
            this.extras = extras;
            this.controlCategory = controlCategory;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.getControlCategories().contains(controlCategory);
        }

        /** The app logs a route. */
        @Override
        public String toString() {
            return "RouteInfo{ name=" + name + " }";
        }
    }

    public abstract static class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
