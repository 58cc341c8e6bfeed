/*
 * Plays one sermon's audio, video or live stream in a Brightcove player view, with its own overlay
 * controls, quality menu, sharing and Chromecast hand-off. onCreate builds the media model and
 * type from the hosting activity's intent extras. onCreateView binds the views, registers player
 * event listeners, picks a default quality and loads the matching URL. Player events then drive
 * the seekbar, time labels, buffering spinner and play/pause buttons, with positions shown
 * relative to the media's start time. Selecting a cast route pauses local playback and sends play,
 * pause and seek through ChromeCastPlayer while selectedDevice is non-null; unselecting resumes
 * locally at the last cast position.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brightcove.player.appcompat.BrightcovePlayerFragment;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.mediacontroller.BrightcoveSeekBar;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.Calendar;
import java.util.TimeZone;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.model.Audio;
import net.elbenia.sermonnet.model.Media;
import net.elbenia.sermonnet.model.Video;
import net.elbenia.sermonnet.utils.Utils;
import net.elbenia.sermonnet.utils.chromecast.ChromeCastPlayer;
import net.elbenia.sermonnet.utils.chromecast.ChromeCastPlayerCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so the quality spinner reports each choice back to
 * onItemSelected, which reloads the player.
 */
public class MediaPlayerFragment extends BrightcovePlayerFragment implements AdapterView.OnItemSelectedListener {

    final public static String TAG = "MediaPlayerFragment";
    /**
     * Shown by showErrorDialog when the player reports a missing or unplayable source or an error,
     * except for live streams below Jelly Bean.
     */
    private static String errorMessage = "Can't play media!";
    /**
     * Shown instead of errorMessage when a live stream fails to play or errors on a device below
     * Jelly Bean.
     */
    private static String apiErrorMessage = "Sorry, you have android version lower then 4.1";

    /**
     * Delay before the overlay panels start fading out after being shown; the fade itself adds one
     * more second.
     */
    public static final int HIDE_TIMEOUT = 10000; //milisec

    private EventEmitter eventEmitter;
    private ProgressBar progressBar;
    private LinearLayout topPanel;
    private FrameLayout controlPanel;
    private ImageButton arrowBtn;
    private ImageButton shareBtn;
    private TextView mediaTitle;
    private ImageView artworkImg;
    private TextView chromecastMsg;
    private Spinner mediaQualityMenu;
    private ArrayAdapter<String> qualityMenuAdapter;
    /**
     * Posts the delayed fade-out; each new show removes the previous runnable before posting, so
     * at most one fade-out is pending.
     */
    private Handler animationHandler = new Handler();
    private View rootView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTime;
    private BrightcoveSeekBar seekbar;
    private TextView endTime;
    private ImageButton fullsize;
    private ImageButton fullsizeExit;
    private Media media;
    private MediaType mediaType;
    private String mediaContent;
    private String artWork;
    private String episodeName;
    private String campusUrl;
    private String episodeId;
    /**
     * Chosen by setDefaultQuality and then by the spinner; it must be set before changeQuality
     * switches on it.
     */
    private VideoQuality currentQuality;
    /**
     * URL last loaded into the local player; ChromeCastPlayer receives it so the cast device plays
     * the same rendition.
     */
    private String currentMediaUrl;
    /**
     * Absolute position in milliseconds to seek to: the media start time on first load, the local
     * position saved before a quality change, or the last position reported by the cast device.
     */
    private int startPosition;
    /**
     * Set when playback reaches the end; the next play click then restarts from the start time and
     * counts another play.
     */
    private boolean isEnded;
    /**
     * Which HLS renditions the Video offers; for audio they all stay false, which leaves COMMON as
     * the quality and the menu empty.
     */
    private boolean hasAuto;
    private boolean hasHigh;
    private boolean hasMed;
    private boolean hasLow;

    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter mediaRouter;
    private MediaRouter.Callback mediaRouterCallback;
    private MediaRouteButton chromecastButton;
    /**
     * Non-null while a cast route is selected; play, pause and seek then go to chromeCastPlayer
     * instead of the local view.
     */
    private CastDevice selectedDevice;
    private ChromeCastPlayer chromeCastPlayer;
    /**
     * Running count of routes added minus routes removed; the cast button's visibility follows it
     * crossing between 0 and 1.
     */
    private int routeCount = 0;
    private View decorView;

    /**
     * The pending fade-out, kept so the next show can cancel it before scheduling another.
     */
    Runnable animationRunnable;
    /**
     * True from fade-in until the fade-out animation ends; while true, hideShowAnimationToolbars
     * does nothing and a tap on the root view toggles playback.
     */
    private boolean isShowing;

    /**
     * Parsed from the MEDIA_TYPE extra with valueOf, so the extra must match one of these names
     * exactly or valueOf throws IllegalArgumentException.
     */
    public enum MediaType {
        VIDEO, AUDIO, LIVE
    }

    /**
     * AUTO to LOW select HLS renditions of a Video; COMMON selects the single MP4 URL from
     * getCommon, used for audio and for devices below Jelly Bean.
     */
    public enum VideoQuality {
        AUTO, HIGH, MED, LOW, COMMON
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The router is taken from the application context, and the selector matches devices
        // running the default Cast media receiver; the callback is registered only later, in
        // onResume.
        mediaRouter = MediaRouter.getInstance(getActivity().getApplicationContext());

        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build();
        mediaRouterCallback = new SermonMediaRouterCallback();
        // keep screen on while playing
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getActivity().getIntent().getExtras();
        mediaType = MediaType.valueOf(extras.getString("MEDIA_TYPE"));
        mediaContent = extras.getString("MEDIA_CONTENT");
        artWork = extras.getString("ARTWORK");
        episodeName = extras.getString("MEDIA_NAME");
        campusUrl = extras.getString("CAMPUS_LINK");
        try {
            JSONObject jsonContent = new JSONObject(mediaContent);
            // VIDEO and LIVE both build a Video, so live streams also get quality flags and
            // isAudioOnly checks; only AUDIO builds an Audio.
            if(mediaType != MediaType.AUDIO) {
                media = new Video(jsonContent);
                hasAuto = ((Video)media).hasAuto();
                hasHigh = ((Video)media).hasHigh();
                hasMed = ((Video)media).hasMed();
                hasLow = ((Video)media).hasLow();
            } else {
                media = new Audio(jsonContent);
            }
        } catch(JSONException ex) {
            Log.d(TAG, "JSON exception while parse mediaContent in onCreateView | " + ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Below Jelly Bean an older layout is inflated and its player view is not cast to the
        // ExoPlayer class; newer devices use the ExoPlayer-backed view.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rootView = inflater.inflate(R.layout.fragment_old_media_player, container, false);
            baseVideoView = rootView.findViewById(R.id.brightcove_video_view);
        } else {
            rootView = inflater.inflate(R.layout.fragment_media, container, false);
            baseVideoView = (BrightcoveExoPlayerVideoView)rootView.findViewById(R.id.brightcove_video_view);
        }
        seekbar = rootView.findViewById(R.id.player_seek_bar);
        // Tints the seekbar track white; SRC_IN keeps the drawable's shape and alpha and replaces
        // only its color.
        seekbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // baseVideoView is assigned above before the base fragment's onCreateView runs, and the
        // event emitter is read from the view only after that call.
        super.onCreateView(inflater, container, savedInstanceState);

        eventEmitter = baseVideoView.getEventEmitter();
        progressBar = rootView.findViewById(R.id.progressBar);
        topPanel = rootView.findViewById(R.id.titleBar);
        controlPanel = rootView.findViewById(R.id.control_panel);
        arrowBtn = rootView.findViewById(R.id.arrow);
        shareBtn = rootView.findViewById(R.id.shareBtn);
        mediaTitle = rootView.findViewById(R.id.mediaName);
        artworkImg = rootView.findViewById(R.id.artwork);
        chromecastMsg = rootView.findViewById(R.id.chromecastPlayingMsg);
        mediaQualityMenu = rootView.findViewById(R.id.mediaQuality);
        playButton = rootView.findViewById(R.id.playButton);
        pauseButton = rootView.findViewById(R.id.pauseButton);
        currentTime = rootView.findViewById(R.id.current_seek_bar_position);
        endTime = rootView.findViewById(R.id.end_seek_bar_position);
        fullsize = rootView.findViewById(R.id.full_screen_btn);
        fullsizeExit = rootView.findViewById(R.id.full_screen_exit_btn);
        chromecastButton = rootView.findViewById(R.id.mediaButton);
        chromecastButton.setRouteSelector(mediaRouteSelector);

        Bundle extras = getActivity().getIntent().getExtras();
        // episodeId is read only here; when it is null no play statistics are sent, here or on
        // replay.
        episodeId = extras.getString("EPISODE_ID");
        mediaType = MediaType.valueOf(extras.getString("MEDIA_TYPE"));
        mediaContent = extras.getString("MEDIA_CONTENT");
        artWork = extras.getString("ARTWORK");
        episodeName = extras.getString("MEDIA_NAME");
        campusUrl = extras.getString("CAMPUS_LINK");

        // Needed by the fullscreen helpers and by the system UI listener registered in
        // setListeners, so it must be bound before setListeners runs.
        decorView = getActivity().getWindow().getDecorView();

        // Passing null removes the built-in controller; the overlay panels in the layout serve as
        // the controls instead.
        baseVideoView.setMediaController((MediaController) null);
        mediaTitle.setText(episodeName);
        Glide.with(this).load(artWork).into(artworkImg);


        // Order matters: listeners go in before any video is added so the setVideo seek applies to
        // the first load, and currentQuality must be set before the menu and changeQuality read
        // it, since a switch on a null enum throws NullPointerException.
        setListeners();
        setDefaultQuality();
        customizeQualityMenu();
        changeQuality();

        if(episodeId != null) {
            // episodeId must be a decimal number, otherwise Long.valueOf throws
            // NumberFormatException.
            Utils.incrementMediaStats(mediaType.toString(), Long.valueOf(episodeId));
        }

        // Assigned after changeQuality, replacing the position it saved; a missing start time
        // counts as 0, and the setVideo listener seeks to this value.
        startPosition = (media.getStartTime() == null) ? 0 : media.getStartTime().intValue();

        return rootView;
    }

    /**
     * Entries are added in the order auto, high, medium, low, skipping missing renditions;
     * onItemSelected maps a choice back by comparing label text, so the four labels must differ.
     */
    private void customizeQualityMenu() {
        qualityMenuAdapter = new ArrayAdapter<String>(getContext(), R.layout.quality_button);
        qualityMenuAdapter.setDropDownViewResource(R.layout.quality_button);
        if(hasAuto) qualityMenuAdapter.add(getString(R.string.media_quality_auto));
        if(hasHigh) qualityMenuAdapter.add(getString(R.string.media_quality_hi));
        if(hasMed) qualityMenuAdapter.add(getString(R.string.media_quality_med));
        if(hasLow) qualityMenuAdapter.add(getString(R.string.media_quality_low));
        mediaQualityMenu.setAdapter(qualityMenuAdapter);
        mediaQualityMenu.setOnItemSelectedListener(this);
    }

    /**
     * Saves the current local position, empties the player's list and adds one video for
     * currentQuality, then starts playback; the setVideo listener seeks non-live media to the
     * saved position. For example, switching from AUTO to LOW at 65000 ms loads the low HLS URL
     * and resumes near 65000 ms.
     */
    private void changeQuality() {
        startPosition = baseVideoView.getCurrentPosition();
        baseVideoView.clear();
        // The cast to Video in each non-COMMON case holds because those qualities come only from
        // the has flags, which only a Video model sets.
        switch(currentQuality) {
            case COMMON:
                // currentMediaUrl records the same URL that is loaded, so a later cast plays this
                // rendition.
                currentMediaUrl = media.getCommon();
                baseVideoView.add(com.brightcove.player.model.Video
                        .createVideo(media.getCommon(), DeliveryType.MP4));
                break;
            case AUTO:
                currentMediaUrl = ((Video)media).getHlsAuto();
                baseVideoView.add(com.brightcove.player.model.Video
                        .createVideo(((Video)media).getHlsAuto(), DeliveryType.HLS));
                break;
            case LOW:
                currentMediaUrl = ((Video)media).getHlsLow();
                baseVideoView.add(com.brightcove.player.model.Video
                        .createVideo(((Video)media).getHlsLow(), DeliveryType.HLS));
                break;
            case MED:
                currentMediaUrl = ((Video)media).getHlsMedium();
                baseVideoView.add(com.brightcove.player.model.Video
                        .createVideo(((Video)media).getHlsMedium(), DeliveryType.HLS));
                break;
            case HIGH:
                currentMediaUrl = ((Video)media).getHlsHigh();
                baseVideoView.add(com.brightcove.player.model.Video
                        .createVideo(((Video)media).getHlsHigh(), DeliveryType.HLS));
            default:
                break;
        }
        baseVideoView.start();
    }

    /**
     * Picks the best available rendition in the order AUTO, HIGH, MED, LOW, falling back to the
     * MP4 COMMON URL; below Jelly Bean COMMON is used whatever the flags say. For example, a video
     * with only medium and low renditions starts on MED, matching the spinner's first entry.
     */
    private void setDefaultQuality() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(hasAuto) currentQuality = VideoQuality.AUTO;
            else if(hasHigh) currentQuality = VideoQuality.HIGH;
            else if(hasMed) currentQuality = VideoQuality.MED;
            else if(hasLow) currentQuality = VideoQuality.LOW;
            else currentQuality = VideoQuality.COMMON;
        } else { currentQuality = VideoQuality.COMMON; }
    }

    /**
     * Registers the player event handlers and the view click handlers; it reads decorView and
     * every view field, so it runs after they are bound.
     */
    private void setListeners() {
        // Only marks the end; the next play click uses the flag to restart from the start time.
        eventEmitter.on("completed", new EventListener() {
            @Override
            public void processEvent(Event event) {
                isEnded = true;
            }
        });
        eventEmitter.on("progress", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Setup branch: runs when the duration is known and the seekbar still has the
                // default max of 100, which setMax below replaces; for live it runs while the
                // position reads 0.
                if((baseVideoView.getDuration() > 0 && seekbar.getMax() == 100) ||
                  (mediaType == MediaType.LIVE && baseVideoView.getCurrentPosition() == 0)) {
                    progressBar.setVisibility(View.GONE);
                    // audio-only media keeps the artwork visible
                    if(mediaType != MediaType.AUDIO && (mediaType != MediaType.LIVE || !((Video)media).isAudioOnly())) {
                        artworkImg.setVisibility(View.GONE);
                        baseVideoView.setVisibility(View.VISIBLE);
                    }

                    // The seekbar spans only the clip from start time to stop time, or to the end
                    // of the file when no stop time is set. For example, start 30000 and stop
                    // 1830000 give a max of 1800000, shown as 30:00.
                    if(media.getStopTime() == null) {
                        seekbar.setMax(baseVideoView.getDuration() - media.getStartTime().intValue());
                    } else {
                        seekbar.setMax(media.getStopTime().intValue() - media.getStartTime().intValue());
                    }

                    if(mediaType != MediaType.LIVE) {
                        endTime.setText(getFormatedTime(seekbar.getMax()));
                    } else {
                        // Live streams have no fixed length, so the end label shows the
                        // upper-cased live string instead of a time.
                        endTime.setText(getString(R.string.live).toUpperCase());
                    }
                    
                    // Shows the overlay for the first time and installs the root-view tap handler
                    // once playback has real timing.
                    hideShowAnimationToolbars();
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap toggles playback only while the overlay is visible and nothing
                            // is casting; otherwise it just brings the overlay back, and the call
                            // below returns at once if it is already showing.
                            if(isShowing && selectedDevice == null) {
                                if (baseVideoView.isPlaying()) {
                                    baseVideoView.pause();
                                } else {
                                    baseVideoView.start();
                                }
                            }
                            hideShowAnimationToolbars();
                        }
                    });
                }

                // Position relative to the start time, so 0 on the seekbar is the clip's start. If
                // the seekbar already holds this value, the position has not moved since the last
                // progress event and the spinner is shown as a stall indicator.
                int relativePosition = baseVideoView.getCurrentPosition() - media.getStartTime().intValue();
                if(seekbar.getProgress() == relativePosition) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                currentTime.setText(getFormatedTime(relativePosition));
                seekbar.setProgress(relativePosition);
                
                // Reaching the seekbar max, which is before the file's end when a stop time is
                // set, marks the clip ended and pauses through the button so the buttons swap too;
                // live has no end.
                if(seekbar.getProgress() == seekbar.getMax() && mediaType != MediaType.LIVE) {
                    isEnded = true;
                    pauseButton.performClick();
                }
            }
        });
        // once means each of these dialogs appears at most once for this emitter; the two below
        // pick the API-level message for live streams below Jelly Bean.
        eventEmitter.once("sourceNotFound", new EventListener() {
            @Override
            public void processEvent(Event event) {
                showErrorDialog(errorMessage);
            }
        });
        eventEmitter.once("sourceNotPlayable", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if(mediaType == MediaType.LIVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    showErrorDialog(apiErrorMessage);
                else
                    showErrorDialog(errorMessage);
            }
        });
        eventEmitter.once("error", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if(mediaType == MediaType.LIVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    showErrorDialog(apiErrorMessage);
                else
                    showErrorDialog(errorMessage);
            }
        });
        eventEmitter.on("bufferingStarted", new EventListener() {
            @Override
            public void processEvent(Event event) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        eventEmitter.on("bufferingCompleted", new EventListener() {
            @Override
            public void processEvent(Event event) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Only local playback updates the buttons here; while casting the ChromeCastPlayer
        // callbacks drive them. Keep-screen-on is held while the local player plays and cleared on
        // pause.
        eventEmitter.on("didPlay", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if(selectedDevice == null) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        eventEmitter.on("didPause", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if(selectedDevice == null) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        // Non-live media seeks to startPosition on each setVideo event, which restores the
        // position after a quality change; live streams are left where they begin.
        eventEmitter.on("setVideo", new EventListener() {
            @Override
            public void processEvent(Event event) {
                if(mediaType != MediaType.LIVE)
                    baseVideoView.seekTo(startPosition);
            }
        });

        // Only drags by the user act; progress is relative to the start time, so it is shifted
        // back to an absolute position before seeking. For example, progress 60000 with start time
        // 30000 seeks to 90000. Exceptions are only logged.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if(fromUser) {
                        int newPosision = progress + media.getStartTime().intValue();
                        if (selectedDevice != null) {
                            chromeCastPlayer.seek(newPosision);
                        } else {
                            baseVideoView.seekTo(newPosision);
                        }
                        currentTime.setText(getFormatedTime(progress));
                    }
                } catch(Exception ex) {
                    Log.d(TAG, "Error " + ex.getMessage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        arrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The text depends on MainActivity.isCustomStudio: one form adds store links, the other
        // names the app from the app_name string. The chooser starts before the analytics hit,
        // which records the media type as the action under the Sharing category.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String extraString;
                if(!MainActivity.isCustomStudio()) {
                    extraString = "I'm listening to " + "\"" + episodeName +"\" " + campusUrl + "\nusing " + "studio.example" + " app\n" +
                            "Android: https://links.example/android" + "\n" + "iOS: https://links.example/ios" + "\n" + "ROKU: https://links.example/roku";
                } else {
                    extraString = "I'm listening to " + "\"" + episodeName +"\" " + campusUrl + "\nusing " + getString(R.string.app_name)  + " app";
                }
                share.putExtra(Intent.EXTRA_TEXT, extraString);
                startActivity(Intent.createChooser(share, ""));
                
                String mediaTypeName = "";
                if(mediaType == MediaType.AUDIO) mediaTypeName = "Audio";
                if(mediaType == MediaType.VIDEO) mediaTypeName = "Video";
                if(mediaType == MediaType.LIVE) mediaTypeName = "Live";
                
                MainActivity.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Sharing")
                    .setAction(mediaTypeName)
                    .build());
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the end, playback restarts at the start time and the replay counts as
                // another play in the stats.
                if(isEnded) {
                    startPosition = media.getStartTime().intValue();
                }
                if(selectedDevice == null) {
                    if (isEnded) {
                        baseVideoView.seekTo(startPosition);
                        isEnded = false;
                        if (episodeId != null) {
                            Utils.incrementMediaStats(mediaType.toString(), Long.valueOf(episodeId));
                        }
                    }
                    baseVideoView.start();
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                } else {
                    // While casting, the buttons and end state change only if playRemotePlayer
                    // returns true.
                    if (chromeCastPlayer.playRemotePlayer()) {
                        if (isEnded) {
                            chromeCastPlayer.seek(startPosition);
                            isEnded = false;
                            if (episodeId != null) {
                                Utils.incrementMediaStats(mediaType.toString(), Long.valueOf(episodeId));
                            }
                        }
                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedDevice == null) {
                    baseVideoView.pause();
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    // As with play, the cast path swaps the buttons only when pauseRemotePlayer
                    // returns true.
                    if(chromeCastPlayer.pauseRemotePlayer()) {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        fullsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fullsize.setVisibility(View.GONE);
                fullsizeExit.setVisibility(View.VISIBLE);
                // The button swap here is repeated by the system UI listener once the bars
                // actually change.
                hideSystemBars();
            }
        });

        fullsizeExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fullsize.setVisibility(View.VISIBLE);
                fullsizeExit.setVisibility(View.GONE);
                showSystemBars();
            }
        });

        // Keeps the fullscreen buttons in step with the system bars, including changes made by
        // onConfigurationChanged; any flag other than SYSTEM_UI_FLAG_VISIBLE counts as fullscreen.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    fullsize.setVisibility(View.VISIBLE);
                    fullsizeExit.setVisibility(View.GONE);
                } else {
                    fullsize.setVisibility(View.GONE);
                    fullsizeExit.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Maps the chosen label back to a quality and reloads through changeQuality on each call; a
     * label matching none keeps the current quality but still reloads.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selected = qualityMenuAdapter.getItem(position);
        if(selected.equals(getString(R.string.media_quality_auto))) currentQuality = VideoQuality.AUTO;
        if(selected.equals(getString(R.string.media_quality_hi))) currentQuality = VideoQuality.HIGH;
        if(selected.equals(getString(R.string.media_quality_med))) currentQuality = VideoQuality.MED;
        if(selected.equals(getString(R.string.media_quality_low))) currentQuality = VideoQuality.LOW;
        changeQuality();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { Log.d(TAG, "NOTHING!!!"); }

    /**
     * The dialog is not cancelable, so the only way out is OK, which closes it and navigates back
     * out of the player.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error!")
               .setMessage(errorMessage)
               .setCancelable(false)
               .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().onBackPressed();
                            }
                        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        // Discovery runs only while resumed; removing the callback here stops the active scan
        // started in onResume.
        mediaRouter.removeCallback(mediaRouterCallback);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != chromecastButton) {
            // Active scan searches for cast devices so the route callback can show the cast
            // button.
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    @Override
    public void onDetach() {
        // Ends any cast session and selects the default route, so casting stops when the fragment
        // leaves its activity.
        if (null != chromeCastPlayer) {
            chromeCastPlayer.teardown();
        }
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        super.onDetach();
    }

    /**
     * Shows the overlay with a one-second fade-in and schedules a one-second fade-out HIDE_TIMEOUT
     * ms later. isShowing stays true until the fade-out ends, so calls in that window do nothing;
     * a tap at 0 s keeps the overlay up until about 11 s, after which a tap shows it again.
     */
    private void hideShowAnimationToolbars() {
        if(isShowing) return;
        isShowing = true;

        // Drops any fade-out still pending before scheduling a new one.
        animationHandler.removeCallbacks(animationRunnable);
        Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setInterpolator(new DecelerateInterpolator());
        fadeAnimation.setDuration(1000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeAnimation);
        // The same animation object is set on both panels so they fade together.
        topPanel.setAnimation(animation);
        controlPanel.setAnimation(animation);
        topPanel.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.VISIBLE);

        animationRunnable = new Runnable() {
            @Override
            public void run() {
                Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setInterpolator(new AccelerateInterpolator());
                fadeAnimation.setDuration(1000);
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeAnimation);
                topPanel.setAnimation(animation);
                controlPanel.setAnimation(animation);
                // INVISIBLE rather than GONE keeps the panels' space in the layout, so the video
                // does not shift.
                topPanel.setVisibility(View.INVISIBLE);
                controlPanel.setVisibility(View.INVISIBLE);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only once the fade-out finishes can the overlay be shown again.
                        isShowing = false;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        };
        animationHandler.postDelayed(animationRunnable, HIDE_TIMEOUT);
    }

    /**
     * Formats milliseconds as [h:]mm:ss. Negative input gives 00:00. Minutes and seconds come from
     * a Calendar in UTC, so no zone offset shifts them. For example, 3723000 ms gives "1:02:03".
     */
    private String getFormatedTime(int miliseconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if(miliseconds < 0) miliseconds = 0;
        calendar.setTimeInMillis(miliseconds);
        String hours = "";
        // Hours come from integer division rather than the calendar, so a day or more keeps
        // counting, e.g. 90000000 ms gives 25; minutes and seconds from the calendar stay within 0
        // to 59.
        int hoursInt = miliseconds / 1000 / 60 / 60;
        if(hoursInt != 0) hours = String.valueOf(hoursInt) + ":";
        String minutes = "00:";
        // Minutes and seconds are each zero-padded to two digits; for example, 125000 ms gives
        // "02:05".
        if(calendar.get(Calendar.MINUTE) != 0) {
            minutes = String.valueOf(calendar.get(Calendar.MINUTE)) + ":";
            if(calendar.get(Calendar.MINUTE) < 10) {
                minutes = "0" + minutes;
            }
        }
        String seconds = "00";
        if(calendar.get(Calendar.SECOND) != 0) {
            seconds = String.valueOf(calendar.get(Calendar.SECOND));
            if(calendar.get(Calendar.SECOND) < 10)
                seconds = "0" + seconds;
        }

        return hours.concat(minutes.concat(seconds));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to fullscreen and any other orientation restores the bars.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemBars();
        } else {
            showSystemBars();
        }
    }

    private void hideSystemBars() {
        // Below Jelly Bean the system UI flags used below are unavailable, so the window's
        // fullscreen flag is set instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().setFlags(
                 WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION lay the content out as if the bars were
            // hidden, so it does not jump when they come and go.
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // Immersive sticky, from KitKat on, lets a swipe reveal the bars briefly without
            // leaving fullscreen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(visibility);
        }
    }

    private void showSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // FORCE_NOT_FULLSCREEN overrides the fullscreen flag set by hideSystemBars on old
            // devices.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag set in hideSystemBars and
            // both bars return.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Tracks cast route discovery for the cast button and moves playback between the local view
     * and the cast device on selection and unselection.
     */
    private class SermonMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteAdded");
            // Only the 0 to 1 transition shows the button; further routes leave it as it is.
            if (++routeCount == 1) {
                if (null != chromecastButton) {
                    chromecastButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteRemoved");
            if (--routeCount == 0) {
                // Last route was removed
                chromecastButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, final MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteSelected");

            // The CastDevice is read from the selected route's extras; local playback pauses and
            // gives way to the artwork and a message naming the device while the cast player
            // connects.
            selectedDevice = CastDevice.getFromBundle(info.getExtras());
            baseVideoView.pause();
            chromecastMsg.setText("Now playing on ".concat(selectedDevice.getFriendlyName()));
            chromecastMsg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            artworkImg.setVisibility(View.VISIBLE);
            baseVideoView.setVisibility(View.INVISIBLE);

            // A new ChromeCastPlayer is built for each selection; its callbacks below update this
            // fragment's controls and state.
            chromeCastPlayer = new ChromeCastPlayer(selectedDevice, getContext());
            chromeCastPlayer.setChromeCastPlayerCallbacks(new ChromeCastPlayerCallbacks() {
                @Override
                public void playChromeCast() {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }

                @Override
                public void pauseChromeCast() {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void bufferingChromeCast() {

                }

                @Override
                public void idleChromeCast() {
                    // An idle receiver is handled like an unselected route: the cast player is
                    // torn down and the local view seeks to startPosition.
                    onRouteUnselected(mediaRouter, info);
                }

                @Override
                public void loadMediaWhenConnected() {
                    // Loads the current rendition's URL at the local player's position, so casting
                    // picks up where local playback paused.
                    chromeCastPlayer.setupMediaMetaDataAndLoad(episodeName, currentMediaUrl, artWork, mediaType, baseVideoView.getCurrentPosition());
                }

                @Override
                public void disconnectChromeCast() {
                    // Restores the local view, paused with the play button shown; clearing
                    // selectedDevice sends the controls back to the local player.
                    chromecastMsg.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // audio-only media keeps the artwork visible
                    if(mediaType != MediaType.AUDIO && (mediaType != MediaType.LIVE || !((Video)media).isAudioOnly())) {
                        artworkImg.setVisibility(View.GONE);
                        baseVideoView.setVisibility(View.VISIBLE);
                    }
                    selectedDevice = null;
                }

                @Override
                public void onSeekBarChangeChromeCast(long currentPosition) {
                    // For non-live media the cast position is made relative to the start time
                    // before it reaches the seekbar; startPosition keeps it absolute.
                    startPosition = (int)currentPosition;
                    int progress = startPosition;
                    // For example, start time 30000 and a cast position of 90000 give progress
                    // 60000, shown as 01:00; live streams show the raw position.
                    if(mediaType != MediaType.LIVE) progress = Math.abs((int)currentPosition - media.getStartTime().intValue());
                    seekbar.setProgress(progress);
                    currentTime.setText(getFormatedTime(progress));
                    // The same end check as local playback: reaching the max marks the clip ended
                    // and pauses through the button.
                    if(mediaType != MediaType.LIVE && seekbar.getProgress() == seekbar.getMax()) {
                        isEnded = true;
                        pauseButton.performClick();
                    }
                }
            });
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteUnselected: info=" + info);
            // Tears down the cast player, returns to the default route and seeks the local view to
            // the last position the cast device reported.
            if (null != chromeCastPlayer) {
                chromeCastPlayer.teardown();
            }
            router.selectRoute(router.getDefaultRoute());
            baseVideoView.seekTo(startPosition);
        }
    }

}
