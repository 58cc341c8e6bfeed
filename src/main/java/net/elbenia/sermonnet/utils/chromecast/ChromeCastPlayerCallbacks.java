package net.elbenia.sermonnet.utils.chromecast;

/**
 * What a ChromeCastPlayer reports about its device, on the main thread.
 */
public interface ChromeCastPlayerCallbacks {

    /** The device plays. */
    void playChromeCast();

    /** The device is paused. */
    void pauseChromeCast();

    /** The device is loading or buffering the media. */
    void bufferingChromeCast();

    /** The device stopped playing and holds no media any more. */
    void idleChromeCast();

    /** The connection is up: the media can be loaded now (setupMediaMetaDataAndLoad). */
    void loadMediaWhenConnected();

    /** The connection is gone, through teardown(). */
    void disconnectChromeCast();

    /** The device's playhead in ms, about once a second while it plays and on each change. */
    void onSeekBarChangeChromeCast(long currentPosition);
}
