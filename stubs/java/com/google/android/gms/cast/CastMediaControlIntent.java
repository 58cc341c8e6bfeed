// Stand-in for Cast's CastMediaControlIntent (com.google.android.gms.cast): the media route
// control category for a cast receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId may not be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
