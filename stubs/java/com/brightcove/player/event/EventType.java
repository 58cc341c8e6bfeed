// Stand-in for the Brightcove player's EventType (com.brightcove.player.event): the event names
// that the stand-in BrightcoveVideoView emits (and the caller listens for).
package com.brightcove.player.event;

public final class EventType {

    public static final String SET_VIDEO = "setVideo";
    public static final String DID_PLAY = "didPlay";
    public static final String DID_PAUSE = "didPause";
    public static final String DID_SEEK_TO = "didSeekTo";
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
    public static final String SOURCE_NOT_FOUND = "sourceNotFound";
    public static final String SOURCE_NOT_PLAYABLE = "sourceNotPlayable";
    public static final String ERROR = "error";
    public static final String BUFFERING_STARTED = "bufferingStarted";
    public static final String BUFFERING_COMPLETED = "bufferingCompleted";

    private EventType() {
    }
}
