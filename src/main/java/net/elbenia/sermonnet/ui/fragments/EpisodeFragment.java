/*
 * Shows one episode's details and its media actions. The playlist and episode ids come from the
 * fragment arguments. The episode is read from local data when there is no connection, otherwise
 * fetched with a posting-info request. updateUI then fills the views and shows only the buttons
 * the episode has data for; the artwork callback picks a light or dark color scheme, blurs the
 * artwork as the background and reveals the content. A connectivity broadcast received while the
 * fragment is started reloads the episode, and a countdown counts down to a scheduled live start.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.ui.activities.MediaActivity;
import net.elbenia.sermonnet.utils.AnimationUtils;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONObject;

public class EpisodeFragment extends BaseFragment {
    /**
     * Null until a local lookup or server answer supplies it; the click handlers and updateUI read
     * it after that.
     */
    private Episode episode;
    /**
     * Both ids are read from the arguments in onCreate and keep their default 0 when no arguments
     * were given; each request and local lookup uses them as a pair.
     */
    private long playlistId;
    private long episodeId;
    /**
     * Held only so onDetach can cancel the main load; the live check started by checkAndUpdateLive
     * is not stored here.
     */
    private AsyncTask loadInfoTask;
    private ShareActionProvider shareActionProvider;
    /**
     * Set from the artwork bitmap in the Glide callback and read by updateColorScheme to pick
     * white or black text.
     */
    private boolean isDark;
    /**
     * Local mirror of the subscription state, first read in updateUI and flipped by the subscribe
     * button only when the subscribe call reports success.
     */
    private boolean isSubscribed;
    private IntentFilter connectivityChangeFilter;

    /**
     * Parent view passed to onCreateView; its background is replaced by the blurred artwork, and
     * it can be null, which the artwork callback checks.
     */
    private ViewGroup container;
    /**
     * Root of the episode content, hidden while the server request runs and shown again once the
     * artwork arrives.
     */
    private CoordinatorLayout cont;

    /**
     * Registered in onStart and unregistered in onStop, so connectivity changes reload the episode
     * only while the fragment is started.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadFromCacheOrServer();
        }
    };
    // UI
    private ProgressBar progressBar;
    private ImageView episodeIcon;
    private TextView titleText;
    private TextView descriptionText;
    private TextView shortDescriptionText;
    private TextView seriesText;
    private TextView speakerText;
    private TextView scriptureText;
    private TextView dateText;
    private TextView liveText;
    private TextView videoBtn;
    private TextView audioBtn;
    private TextView ministry;
    private TextView pdfBtn;
    private TextView liveBtn;
    private TextView subscribe;
    private TextView readMoreBtn;
    private TextView categoryValuesTv;
    private TextView categoryNamesTv;

    private TextView speakerTv;
    private TextView seriesTv;
    private TextView scriptureTv;

    private View.OnClickListener onAirClickListener;
    /**
     * The countdown to the live start; kept so a new one can replace it and onDestroyView can
     * cancel it.
     */
    private CountDownTimer liveCountdown;

    @Override
    public void onStart() {
        super.onStart();
        // Registering for the sticky connectivity action returns the current sticky intent and
        // also delivers it to the receiver, which then loads; a null return means no such delivery
        // happens, so the load is started here instead.
        Intent intent = getMainActivity().registerReceiver(connectionReceiver, connectivityChangeFilter);
        if (intent == null) {
            loadFromCacheOrServer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; without it the activity would keep a receiver
        // that reloads a stopped fragment.
        getMainActivity().unregisterReceiver(connectionReceiver);
    }

    /**
     * Picks the data source: local data when there is no connection, otherwise a server request.
     * The studio is passed as null because it is not known until the episode loads.
     */
    private void loadFromCacheOrServer() {
        MainActivity.setCrashlyticsLoggingVariables(null, episodeId);
        // The offline branch may find no stored episode, in which case nothing is shown and the
        // progress bar stays as it was.
        if (!Utils.isInternetAvailable(getActivity())) {
            loadInfoOffline();
        } else {
            loadInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = false;
        // With no arguments the ids stay 0 and a stack trace is printed; every later lookup and
        // request then uses 0 for both ids.
        Bundle arguments = getArguments();
        if (arguments != null) {
            playlistId = arguments.getLong("PLAYLIST_ID");
            episodeId = arguments.getLong("EPISODE_ID");
        } else {
            try {
                throw new Exception("Wrong playlist id or episode id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the filter is built here; registration happens in onStart so it follows the
        // fragment's start and stop cycle.
        connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private void loadInfoOffline() {
        // Local lookup by episode and playlist id; updateUI runs only when a stored episode
        // exists.
        episode = Episode.fromId(episodeId, playlistId);
        if (episode != null)
            updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called, which creates the share action provider.
        setHasOptionsMenu(true);
        this.container = container;
        View rootView = inflater.inflate(R.layout.fragment_episode, container, false);
        progressBar = rootView.findViewById(R.id.progressBar);
        episodeIcon = rootView.findViewById(R.id.episodeIcon);
        cont = rootView.findViewById(R.id.container);
        titleText = rootView.findViewById(R.id.episodeTitle);
        dateText = rootView.findViewById(R.id.episodeDate);
        liveText = rootView.findViewById(R.id.episodeLive);
        descriptionText = rootView.findViewById(R.id.episodeDescription);
        speakerText = rootView.findViewById(R.id.episodeSpeaker);
        seriesText = rootView.findViewById(R.id.episodeSeries);
        scriptureText = rootView.findViewById(R.id.episodeScripture);
        videoBtn = rootView.findViewById(R.id.videoBtn);
        audioBtn = rootView.findViewById(R.id.audioBtn);
        pdfBtn = rootView.findViewById(R.id.pdfBtn);
        liveBtn = rootView.findViewById(R.id.liveBtn);
        ministry = rootView.findViewById(R.id.ministry);
        subscribe = rootView.findViewById(R.id.subscribe);
        speakerTv = rootView.findViewById(R.id.speakTv);
        seriesTv = rootView.findViewById(R.id.seriesTv);
        scriptureTv = rootView.findViewById(R.id.scriptureTv);
        readMoreBtn = rootView.findViewById(R.id.readMoreBtn);
        shortDescriptionText = rootView.findViewById(R.id.episodeShortDescription);
        categoryNamesTv = rootView.findViewById(R.id.categoriesContentTv);
        // Note that categoryValuesTv is bound to the labels view id and categoryNamesTv to the
        // content view id; updateUI writes names to categoryNamesTv and values to
        // categoryValuesTv.
        categoryValuesTv = rootView.findViewById(R.id.episodeCategoriesLabelTv);

        // The load starts before the listeners are set, but the listeners only read the episode
        // when clicked, so the order does not affect them.
        loadFromCacheOrServer();
        setListeners();
        return rootView;
    }

    private void setListeners() {
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts audio playback only when audio JSON exists; the analytics event below is
                // sent on every tap, even when nothing launches.
                if (episode != null && episode.getAudio() != null && episode.getAudio().getJson() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                    Intent intent = new Intent(getMainActivity(), MediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "AUDIO");
                    // MediaActivity receives the media JSON as a string together with the artwork,
                    // title, campus link and episode id; the video and live handlers pass the same
                    // set with another MEDIA_TYPE.
                    intent.putExtra("MEDIA_CONTENT", episode.getAudio().getJson().toString());
                    intent.putExtra("ARTWORK", episode.getArtwork());
                    intent.putExtra("MEDIA_NAME", episode.getTitle());
                    intent.putExtra("CAMPUS_LINK", episode.getCampusUrl());
                    intent.putExtra("EPISODE_ID", String.valueOf(episodeId));
                    startActivity(intent);
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("Play Audio")
                        .build());
            }
        });

        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (episode != null && episode.getVideo() != null && episode.getVideo().getJson() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                    Intent intent = new Intent(getMainActivity(), MediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "VIDEO");
                    intent.putExtra("MEDIA_CONTENT", episode.getVideo().getJson().toString());
                    intent.putExtra("ARTWORK", episode.getArtwork());
                    intent.putExtra("MEDIA_NAME", episode.getTitle());
                    intent.putExtra("CAMPUS_LINK", episode.getCampusUrl());
                    intent.putExtra("EPISODE_ID", String.valueOf(episodeId));
                    startActivity(intent);
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("Play Video")
                        .build());
            }
        });

        pdfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF opens inside the main activity as a PDFViewer fragment with the link,
                // title, campus link and episode id as arguments, not as a separate activity.
                if (episode != null && episode.getPdf() != null) {
                    MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                    PDFViewer pdfViewer = new PDFViewer();
                    Bundle args = new Bundle();
                    args.putString("PDF_LINK", episode.getPdf());
                    args.putString("MEDIA_NAME", episode.getTitle());
                    args.putString("CAMPUS_LINK", episode.getCampusUrl());
                    args.putLong("EPISODE_ID", episodeId);
                    pdfViewer.setArguments(args);
                    getMainActivity().setCurrentFragment(pdfViewer, true);
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("Play PDF")
                        .build());
            }
        });

        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live playback is refused with a toast below Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // checkAndUpdateLive runs asynchronously, so the on-air test right after it
                    // reads the episode state from before that request answers; the refreshed
                    // state takes effect on a later tap.
                    checkAndUpdateLive();
                    if (episode != null && episode.isOnAir() && episode.getLive() != null && episode.getLive().getJson() != null) {
                        MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                        Intent intent = new Intent(getMainActivity(), MediaActivity.class);
                        intent.putExtra("MEDIA_TYPE", "LIVE");
                        intent.putExtra("EPISODE_ID", String.valueOf(episodeId));
                        intent.putExtra("MEDIA_CONTENT", episode.getLive().getJson().toString());
                        intent.putExtra("MEDIA_NAME", episode.getTitle());
                        intent.putExtra("ARTWORK", episode.getArtwork());
                        intent.putExtra("CAMPUS_LINK", episode.getCampusUrl());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.live_not_on_air), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.old_android_error), Toast.LENGTH_LONG).show();
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("Play Live")
                        .build());
            }
        });

        ministry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                // The studio page opens only when Studio.fromId returns a studio for the episode's
                // studio id; otherwise the tap does nothing and no event is sent.
                Studio studio = Studio.fromId(episode.getStudioId());
                if (studio != null) {
                    Bundle bundle = new Bundle();
                    StudioFragment studioFragment = new StudioFragment();
                    bundle.putLong("STUDIO_ID", episode.getStudioId());
                    bundle.putBoolean("FROM_SUBSCRIBE", true);
                    studioFragment.setArguments(bundle);
                    getMainActivity().setCurrentFragment(studioFragment, true);
                    getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Studio")
                            .setAction("To Studio From Episode")
                            .build());
                }
            }
        });

        readMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the short and full description: the short text is hidden while
                // the full text is expanded, and shown again after it collapses, with the button
                // label following.
                if (shortDescriptionText.getVisibility() == View.VISIBLE) {
                    shortDescriptionText.setVisibility(View.GONE);
                    AnimationUtils.expand(descriptionText);
                    readMoreBtn.setText(getString(R.string.hide_more_btn));
                } else {
                    AnimationUtils.collapse(descriptionText);
                    shortDescriptionText.setVisibility(View.VISIBLE);
                    readMoreBtn.setText(getString(R.string.read_more_btn));
                }
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("Read More")
                        .build());
            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episodeId);
                // The local flag and the label change only when the subscribe call returns true,
                // so a failed call leaves both as they were.
                if (SubscribeStudio.subscribe(episode.getStudioId(), getMainActivity())) {
                    isSubscribed = !isSubscribed;
                    if (isSubscribed) {
                        subscribe.setText(getString(R.string.unsubscribe));
                        getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Subscribed")
                                .setAction("Subscribed From Episode")
                                .build());
                    } else {
                        subscribe.setText(getString(R.string.subscribe));
                        getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Unsubscribed")
                                .setAction("Unsubscribed From Episode")
                                .build());
                    }
                }
            }
        });

        // Lets the live indicator text act like the live button by running the same click handler.
        onAirClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveBtn.performClick();
            }
        };
    }

    private void loadInfo() {
        loadInfoTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The content stays invisible after the answer too; only the artwork callback in
                // updateUI makes it visible and hides the progress bar.
                progressBar.setVisibility(View.VISIBLE);
                cont.setVisibility(View.INVISIBLE);
            }

            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                // Parameters are passed as alternating name and value strings, e.g. playlistId, 5,
                // postingId, 42 for playlist 5 and episode 42.
                List<String> params = new ArrayList<>();
                params.add("playlistId");
                params.add(String.valueOf(playlistId));
                params.add("postingId");
                params.add(String.valueOf(episodeId));
                return API.execute(API.HttpMethod.GET,
                        API.Query.GET_POSTING_INFO.format(),
                        params.toArray(new String[params.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject resultJSON = response.getJson().getJSONObject("result");
                            // The playlist id is added to the result before parsing so the Episode
                            // keeps the playlist it was opened from.
                            resultJSON.put("playlistId", playlistId);
                            episode = new Episode(resultJSON);
                            // Starts loading the episode's studio so the studio page and
                            // subscription data have it.
                            StudioFragment.loadStudioInfo(episode.getStudioId());
                            // Needs shareActionProvider, which onCreateOptionsMenu sets; a menu
                            // made after this answer sets the intent itself.
                            if (shareActionProvider != null)
                                setShareIntent();
                            updateUI();
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                    } else {
                        // A blocked studio shows a toast and leaves the screen; any other error is
                        // only logged and the content stays hidden.
                        if (response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    // The outer catch also covers getError and getJson, so a failing response is
                    // logged instead of crashing the fragment.
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    private void updateColorScheme() {
        // Dark artwork gets white text on plain labels and black text on buttons with the dark
        // button background; light artwork gets the inverse of both.
        if (isDark) {
            titleText.setTextColor(Color.WHITE);
            dateText.setTextColor(Color.WHITE);
            liveText.setTextColor(Color.BLACK);
            descriptionText.setTextColor(Color.WHITE);
            shortDescriptionText.setTextColor(Color.WHITE);
            readMoreBtn.setTextColor(Color.WHITE);
            speakerText.setTextColor(Color.WHITE);
            seriesText.setTextColor(Color.WHITE);
            scriptureText.setTextColor(Color.WHITE);
            videoBtn.setTextColor(Color.BLACK);
            audioBtn.setTextColor(Color.BLACK);
            pdfBtn.setTextColor(Color.BLACK);
            liveBtn.setTextColor(Color.BLACK);
            speakerTv.setTextColor(Color.WHITE);
            seriesTv.setTextColor(Color.WHITE);
            scriptureTv.setTextColor(Color.WHITE);
            ministry.setTextColor(Color.BLACK);
            subscribe.setTextColor(Color.BLACK);
            categoryValuesTv.setTextColor(Color.WHITE);
            categoryNamesTv.setTextColor(Color.WHITE);
            // The separator line takes the same color as the plain text.
            cont.findViewById(R.id.episodeSeparatorIcon).setBackgroundColor(Color.WHITE);
            videoBtn.setBackgroundResource(R.drawable.button_for_dark);
            audioBtn.setBackgroundResource(R.drawable.button_for_dark);
            pdfBtn.setBackgroundResource(R.drawable.button_for_dark);
            liveBtn.setBackgroundResource(R.drawable.button_for_dark);
            ministry.setBackgroundResource(R.drawable.button_for_dark);
            subscribe.setBackgroundResource(R.drawable.button_for_dark);
            liveText.setBackgroundResource(R.drawable.button_for_dark);
        } else {
            titleText.setTextColor(Color.BLACK);
            dateText.setTextColor(Color.BLACK);
            liveText.setTextColor(Color.WHITE);
            descriptionText.setTextColor(Color.BLACK);
            shortDescriptionText.setTextColor(Color.BLACK);
            readMoreBtn.setTextColor(Color.BLACK);
            speakerText.setTextColor(Color.BLACK);
            seriesText.setTextColor(Color.BLACK);
            scriptureText.setTextColor(Color.BLACK);
            videoBtn.setTextColor(Color.WHITE);
            audioBtn.setTextColor(Color.WHITE);
            pdfBtn.setTextColor(Color.WHITE);
            liveBtn.setTextColor(Color.WHITE);
            categoryValuesTv.setTextColor(Color.BLACK);
            categoryNamesTv.setTextColor(Color.BLACK);
            speakerTv.setTextColor(Color.BLACK);
            seriesTv.setTextColor(Color.BLACK);
            scriptureTv.setTextColor(Color.BLACK);
            ministry.setTextColor(Color.WHITE);
            subscribe.setTextColor(Color.WHITE);
            cont.findViewById(R.id.episodeSeparatorIcon).setBackgroundColor(Color.BLACK);
            videoBtn.setBackgroundResource(R.drawable.button_for_light);
            audioBtn.setBackgroundResource(R.drawable.button_for_light);
            pdfBtn.setBackgroundResource(R.drawable.button_for_light);
            liveBtn.setBackgroundResource(R.drawable.button_for_light);
            ministry.setBackgroundResource(R.drawable.button_for_light);
            subscribe.setBackgroundResource(R.drawable.button_for_light);
            liveText.setBackgroundResource(R.drawable.button_for_light);
        }
    }

    private void updateUI() {
        // The action bar title is set only when the activity and its action bar both exist.
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(episode.getTitle());
        }
        // A missing studio id counts as having no usable episode data and goes to the no-data
        // branch below.
        if (episode.getStudioId() != null) {
            isSubscribed = SubscribeStudio.isSubscribed(episode.getStudioId());
            if (isSubscribed) {
                // Only the subscribed case sets a label here; otherwise the label keeps its layout
                // text or the last value set by the subscribe button.
                subscribe.setText(getString(R.string.unsubscribe));
            }
            // Loads the artwork as a bitmap, center-cropped into the episode icon; the callback
            // then drives the color scheme, background and reveal.
            Glide.with(this).load(episode.getArtwork()).asBitmap().centerCrop().into(new BitmapImageViewTarget(episodeIcon) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation anim) {
                    super.onResourceReady(resource, anim);
                    // The dark flag must be set before updateColorScheme runs, since that method
                    // reads it.
                    isDark = ColorSchemeManager.isDark(resource);
                    if (container != null) {
                        container.setBackgroundDrawable(Blur.blur(resource, getContext()));
                        updateColorScheme();
                        cont.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            // An episode already on air shows the live indicator at once and makes it clickable;
            // otherwise a countdown to the start is scheduled.
            if (episode.isOnAir()) {
                liveText.setText(getString(R.string.episode_live_indicator));
                liveText.setOnClickListener(onAirClickListener);
            } else {
                calculateTimeToLive();
            }
            titleText.setText(episode.getTitle());
            dateText.setText(episode.getPostedFormatted(getContext()));
            // An empty formatted date hides the date view instead of leaving a blank line.
            if (dateText.getText().equals("")) {
                dateText.setVisibility(View.GONE);
            }
            if (episode.getDescription() != null && !episode.getDescription().equals("")) {
                shortDescriptionText.setText(episode.getDescription());
                // The full description is filled in only when the short view needs three or more
                // lines, e.g. a two-line text hides the read-more button and never fills
                // descriptionText.
                int linesCount = AnimationUtils.countLines(shortDescriptionText, episode.getDescription());
                if (linesCount >= 3) {
                    descriptionText.setText(episode.getDescription());
                } else {
                    readMoreBtn.setVisibility(View.GONE);
                }
            } else {
                shortDescriptionText.setVisibility(View.GONE);
                readMoreBtn.setVisibility(View.GONE);
            }
            if (episode.getSpeaker() != null) {
                speakerText.setText(episode.getSpeaker());
            } else {
                speakerTv.setVisibility(View.GONE);
                speakerText.setVisibility(View.GONE);
            }
            if (episode.getSeriesPart() != null && episode.getSeriesTitle() != null) {
                // Series title and part are joined with a space, e.g. title Faith and part 2 give
                // Faith 2; both must be present or both series views are hidden.
                seriesText.setText(episode.getSeriesTitle() + " " + episode.getSeriesPart());
            } else {
                seriesText.setVisibility(View.GONE);
                seriesTv.setVisibility(View.GONE);
            }
            // A null scripture list leaves the scripture views as the layout has them; only an
            // empty list hides them.
            if (episode.getScripture() != null) {
                if (episode.getScripture().size() != 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < episode.getScripture().size(); i++) {
                        // Each reference becomes one line as title, chapter and start verse, with
                        // an end verse when present, e.g. John 3:16-18.
                        builder.append(episode.getScripture().get(i).getTitle());
                        builder.append(' ');
                        builder.append(episode.getScripture().get(i).getChapter());
                        builder.append(':');
                        builder.append(episode.getScripture().get(i).getVerseFrom());
                        if (episode.getScripture().get(i).getVerseTo() != null) {
                            builder.append('-');
                            builder.append(episode.getScripture().get(i).getVerseTo());
                        }
                        builder.append("\n");
                    }
                    scriptureText.setText(builder.toString());
                } else {
                    scriptureText.setVisibility(View.GONE);
                    scriptureTv.setVisibility(View.GONE);
                }
            }
            if (episode.getCategory() != null && episode.getCategory().size() > 0) {
                // Both views are cleared first because append adds to the existing text.
                categoryNamesTv.setText("");
                categoryValuesTv.setText("");
                // Keys go to categoryNamesTv with a colon and values to categoryValuesTv, one
                // line each, so both columns stay row-aligned.
                for (Map.Entry<String, String> item : episode.getCategory().entrySet()) {
                    // Category names are cut to at most 11 characters
                    int symbols = item.getKey().length() / 11;
                    // A key of 25 characters gives 25 / 11 = 2, so 11 is kept; a key of 7 gives 0
                    // and then 7 % 11 = 7, so the whole key is kept.
                    if (symbols > 0)
                        symbols = 11;
                    else
                        symbols = item.getKey().length() % 11;
                    categoryNamesTv.append(item.getKey().substring(0, symbols) + ":\n");
                    categoryValuesTv.append(item.getValue() + "\n");
                }
            } else {
                categoryNamesTv.setVisibility(View.GONE);
                categoryValuesTv.setVisibility(View.GONE);
            }
            // Buttons are only ever made visible here, never hidden, so each stays as the layout
            // has it unless its data is present.
            if (episode.getHasLive() || episode.isOnAir()) {
                liveBtn.setVisibility(View.VISIBLE);
            }
            if (episode.getAudio() != null && episode.getAudio().getJson() != null) {
                audioBtn.setVisibility(View.VISIBLE);
            }
            if (episode.getVideo() != null && episode.getVideo().getJson() != null) {
                videoBtn.setVisibility(View.VISIBLE);
            }
            if (episode.getPdf() != null) {
                pdfBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a studio id and without a connection there is nothing to show, so the screen
            // is left; with a connection the request's answer fills it later.
            if (!Utils.isInternetAvailable(getActivity())) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "No internet connection, not enough data to show...", Toast.LENGTH_LONG).show();
                getMainActivity().onBackPressed();
            }
        }

        // For a custom studio the subscribe button is hidden and the ministry button takes its
        // configured label or is hidden.
        if (MainActivity.isCustomStudio()) {
            subscribe.setVisibility(View.GONE);
            setupViewMinistryButton();
        }
    }

    private void calculateTimeToLive() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (episode.getLiveStartTime() != null) {
            // The start time is in seconds and is scaled to milliseconds to compare with the
            // current time, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
            final Long timeToLive = episode.getLiveStartTime() * 1000L;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DateFormat simpleDateFormat = SimpleDateFormat.getDateTimeInstance();

                    // The current time is formatted with the default date-time format and parsed
                    // back, so it carries only the precision that format shows; a parse failure is
                    // logged and leaves the indicator as it was.
                    String date = simpleDateFormat.format(new Date());
                    Date currentDate;
                    try {
                        currentDate = simpleDateFormat.parse(date);
                        long millis = currentDate.getTime();
                        if (timeToLive > millis) {
                            // Ticks once a second until the live start; a start time already past
                            // hides the indicator at once. A reload's countdown replaces the last.
                            if (liveCountdown != null)
                                liveCountdown.cancel();
                            // The duration is the gap to the start in milliseconds with one tick
                            // per second, e.g. a start 60,000 ms ahead gives about sixty updates
                            // before onFinish.
                            liveCountdown = new CountDownTimer(timeToLive - millis, 1000) {

                                @Override
                                public void onTick(long remaining) {
                                    // Splits the remaining time into days, hours, minutes and
                                    // seconds, e.g. 90,061,000 ms gives 1, 1, 1 and 1, shown as
                                    // Live: 1d 01:01:01.
                                    long days = remaining / (24 * 60 * 60 * 1000);
                                    long hours = (remaining % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                                    long minutes = (remaining % (60 * 60 * 1000)) / (60 * 1000);
                                    long seconds = (remaining % (60 * 1000)) / 1000;
                                    String countdownText = "";
                                    // Days appear only when non-zero; hours, minutes and seconds
                                    // are always padded to two digits.
                                    if (days != 0)
                                        countdownText += String.valueOf(days) + "d ";
                                    if (hours < 10)
                                        countdownText += "0" + String.valueOf(hours) + ":";
                                    else
                                        countdownText += String.valueOf(hours) + ":";
                                    if (minutes < 10)
                                        countdownText += "0" + String.valueOf(minutes) + ":";
                                    else
                                        countdownText += String.valueOf(minutes) + ":";
                                    if (seconds < 10)
                                        countdownText += "0" + String.valueOf(seconds);
                                    else
                                        countdownText += String.valueOf(seconds);
                                    liveText.setText("Live: " + countdownText);
                                }

                                @Override
                                public void onFinish() {
                                    // When the countdown ends the live state is asked for again;
                                    // this test runs before that request answers, so it sees the
                                    // state from before the request.
                                    checkAndUpdateLive();
                                    if (!episode.isOnAir()) {
                                        liveText.setVisibility(View.GONE);
                                        liveText.setOnClickListener(onAirClickListener);
                                    }
                                }
                            }.start();
                        } else {
                            liveText.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // An episode with no live start time never shows the indicator.
            liveText.setVisibility(View.GONE);
        }
    }

    private void checkAndUpdateLive() {
        new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... unused) {
                // Sends the same posting-info request as loadInfo but applies only the on-air flag
                // and live data to the episode already loaded.
                List<String> params = new ArrayList<>();
                params.add("playlistId");
                params.add(String.valueOf(playlistId));
                params.add("postingId");
                params.add(String.valueOf(episodeId));
                return API.execute(API.HttpMethod.GET,
                        API.Query.GET_POSTING_INFO.format(),
                        params.toArray(new String[params.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject resultJSON = response.getJson().getJSONObject("result");
                            // The episode is updated only when the answer has a non-null onAir
                            // value; a missing live object then throws and is logged by the inner
                            // catch.
                            if (resultJSON.has("onAir") && !resultJSON.isNull("onAir")) {
                                episode.setIsOnAir(resultJSON.getBoolean("onAir"));
                                episode.setLive(resultJSON.getJSONObject("live"));
                                if (episode.isOnAir()) {
                                    // Only the on-air case changes the text; when the episode is
                                    // not on air the indicator is left as it was.
                                    liveText.setText(getString(R.string.episode_live_indicator));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, checkAndUpdateLive error!", e);
                        }
                    } else {
                        // A blocked studio is handled as in loadInfo: a toast, then the screen is
                        // left.
                        if (response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_widget, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider is kept so a server answer arriving after the menu can set the share
        // intent.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // If the episode has not loaded yet the intent is set without text; the load answer sets
        // it again once the episode exists.
        setShareIntent();
        ImageView image = item.getActionView().findViewById(R.id.image);
        Drawable img = image.getDrawable();
        // The share icon in the action view is tinted black.
        Utils.setTintColor(item, img, Color.BLACK);
    }

    @Override
    public void onDestroyView() {
        // The countdown updates this view's live indicator; the next view starts its own.
        if (liveCountdown != null)
            liveCountdown.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (loadInfoTask != null)
            loadInfoTask.cancel(true); // We cancel loading data
        super.onDetach();
    }

    private void setShareIntent() {
        // Requires shareActionProvider to be set; both callers run it only after
        // onCreateOptionsMenu has created the provider.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (episode != null) {
            // A custom studio shares the title, campus link and its own app name; otherwise the
            // text names a general app and lists links for several platforms.
            String text = !MainActivity.isCustomStudio()
                    ? "I'm listening to \"" + episode.getTitle() + "\" " + episode.getCampusUrl() +
                    "\nusing mediaapp.example app\nAndroid: https://links.example/android\niOS: https://links.example/ios\nROKU: https://links.example/roku"
                    : "I'm listening to \"" + episode.getTitle() + "\" " + episode.getCampusUrl()
                    + "\nusing " + getString(R.string.app_name) + " app";
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The type is set even without episode text, so the share menu is always offered
        // plain-text targets.
        shareIntent.setType("text/plain");
        shareActionProvider.setShareIntent(shareIntent);
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                // Each chosen share target sends one analytics event; the method returns false.
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sharing")
                        .setAction("Episode")
                        .build());
                return false;
            }
        });
    }

    private void setupViewMinistryButton() {
        String labelTitle = MainActivity.getViewMinistryButtonTitle();
        // A null label from the main activity hides the ministry button; otherwise the label
        // replaces the layout text.
        if (labelTitle == null) {
            ministry.setVisibility(View.GONE);
        } else {
            ministry.setText(labelTitle);
        }
    }
}
