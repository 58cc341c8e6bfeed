// Stand-in for Cast's CastMediaControlIntent (com.google.android.gms.cast): the media route
// control category for a cast receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
