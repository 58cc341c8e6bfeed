/*
 * Shows the episodes of one playlist as a paged list, taking the playlist id, studio name, artwork
 * and title from the fragment arguments. onCreate clears the shared EpisodeList and wraps it in
 * the adapter. onCreateView loads the artwork with Glide, blurs it into the list background and
 * picks a light or dark scheme, then asks for page 0 if the list is still empty. loadEpisodes
 * reads from the local database when offline; otherwise getEpisodes runs an AsyncTask that appends
 * each returned posting and refreshes the adapter. The endless scroll listener requests further
 * pages through loadEpisodes, and tapping a row opens an EpisodeFragment for that episode.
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
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodeListFragment extends BaseFragment {

    /**
     * Shared instance from EpisodeList.getInstance(); the adapter reads straight from it, so both
     * network pages and database loads show up once the adapter is notified.
     */
    private EpisodeList episodes;
    private RecyclerView episodeList;
    private ProgressBar progressBar;
    private long playlistId;
    private String studioName;
    private String playlistArtwork;
    private String playlistName;
    /**
     * Holds only the most recently started request, so onDetach can cancel it.
     */
    private AsyncTask getEpisodesTask = null;
    /**
     * Stays false unless the artwork bitmap is judged dark; it sets the adapter's scheme and the
     * colour of the empty-result message.
     */
    private boolean isDark = false;
    private RecyclerViewEpisodeAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private TextView noSearchResultMsg;
    /**
     * Built in onCreate, so it already exists when onStart registers the receiver with it.
     */
    private IntentFilter connectivityChangeFilter;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistering in onStop, so the receiver is only held
        // while the fragment is started.
        getMainActivity().registerReceiver(connectionReceiver, connectivityChangeFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getMainActivity().unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys read here: PLAYLIST_ID, STUDIO_NAME, PLAYLIST_ARTWORK and PLAYLIST_NAME.
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            playlistId = bundle.getLong("PLAYLIST_ID");
            studioName = bundle.getString("STUDIO_NAME");
            playlistArtwork = bundle.getString("PLAYLIST_ARTWORK");
            playlistName = bundle.getString("PLAYLIST_NAME");
            // Clearing the shared list makes each new fragment start empty, which is what lets the
            // empty checks in onCreateView trigger the fetch of page 0.
            episodes = EpisodeList.getInstance();
            episodes.clearList();
            adapter = new RecyclerViewEpisodeAdapter(episodes);
        } else {
            // Missing arguments are only logged; the fragment goes on with its fields at their
            // defaults.
            try {
                throw new Exception("Wrong playlist id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup cont, Bundle savedInstanceState) {
        // No episode is selected while the list is showing, so both logging values are cleared; a
        // row tap sets them again.
        MainActivity.setCrashlyticsLoggingVariables(null, null);
        final View rootView = inflater.inflate(R.layout.fragment_episode_list, cont, false);
        setHasOptionsMenu(true);

        progressBar = rootView.findViewById(R.id.progress);
        episodeList = rootView.findViewById(R.id.episodeList);
        noSearchResultMsg = rootView.findViewById(R.id.noSearchResultEpisodeList);

        // Not fixed in size, because rows are added as each page arrives and the list is cleared
        // on page 0.
        episodeList.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        episodeList.setLayoutManager(mLayoutManager);
        episodeList.setItemAnimator(new DefaultItemAnimator());
        episodeList.setAdapter(adapter);

        // Must run after the layout manager is set, since the scroll listener casts it to
        // LinearLayoutManager.
        setListeners();
        if (playlistName != null && getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(playlistName);
        }

        // Artwork is decoded at its original size and blurred into the background; the first page
        // is requested from the load callbacks, not here.
        if (playlistArtwork != null) {
            Glide
                    .with(this)
                    .load(playlistArtwork)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            // The scheme is judged from the unblurred bitmap before it is blurred
                            // into the background.
                            isDark = ColorSchemeManager.isDark(resource);
                            if (episodeList != null)
                                episodeList
                                        .setBackgroundDrawable(
                                                Blur.blur(resource, getContext())
                                        );
                            adapter.setDark(isDark);
                            if (noSearchResultMsg != null) {
                                if (isDark)
                                    noSearchResultMsg
                                            .setTextColor(
                                                    Color.WHITE
                                            );
                                else
                                    noSearchResultMsg
                                            .setTextColor(
                                                    Color.BLACK
                                            );
                            }
                            // The first page is requested once the colour scheme is known,
                            // and only when the shared list is still empty, so recreating the view
                            // does not fetch again.
                            if (episodes.getCount() == 0)
                                loadEpisodes(0);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // Without the artwork the default scheme stays, and the first page
                            // still loads. Offline it replaces the list at once, so the adapter is
                            // told here.
                            if (episodes.getCount() == 0)
                                loadEpisodes(0);
                            adapter.notifyDataSetChanged();
                        }

                    });
        } else {
            // With no artwork the bundled background is blurred instead and isDark stays false, so
            // the light scheme is used.
            episodeList
                    .setBackgroundDrawable(
                            Blur.blur(
                                    getResources().getDrawable(R.drawable.background_list),
                                    getContext()
                            )
                    );
            if (episodes.getCount() == 0)
                loadEpisodes(0);
        }

        return rootView;
    }

    /**
     * Wires row taps to open an episode and attaches the paging scroll listener to the current
     * RecyclerView.
     */
    private void setListeners() {
        adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, final int position) {
                getMainActivity().hideKeyboard();
                // The position indexes the shared list, which is the same list the adapter draws
                // from.
                final Episode episode = episodes.getEpisode(position);
                MainActivity.setCrashlyticsLoggingVariables(episode.getStudioId(), episode.getEpisodeId());
                EpisodeFragment episodeFragment = new EpisodeFragment();
                final Bundle bundle = new Bundle();
                // The episode screen gets the episode id plus the playlist id and studio name
                // passed on from this list.
                bundle.putLong("EPISODE_ID", episode.getEpisodeId());
                bundle.putLong("PLAYLIST_ID", playlistId);
                bundle.putString("STUDIO_NAME", studioName);
                episodeFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(episodeFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("From Studio")
                        .build());
            }
        });
        // The list outlives the view, so the listener that knows its pages goes on to each new one.
        if (scrollListener == null) scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) episodeList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number reported by the scroll listener goes straight to loadEpisodes,
                // so it can come from the network or the database.
                loadEpisodes(page);
            }
        };
        episodeList.addOnScrollListener(scrollListener);
    }

    /**
     * Page 0 resets the view and list before fetching; any later page is appended to what is
     * already there.
     */
    private void getEpisodes(final long playlistId, final int page) {
        // For example, after pages 0 and 1 are loaded, page 2 appends, while a new request for
        // page 0 empties the list and scrolls back to the top first.
        if (page == 0) {
            noSearchResultMsg.setVisibility(View.GONE);
            episodes.clearList();
            episodeList.scrollToPosition(0);
        }
        progressBar.setVisibility(View.VISIBLE);
        getEpisodesTask = new AsyncTask<Void, Void, API.ServerResponse>() {

            @Override
            protected API.ServerResponse doInBackground(final Void... unused) {
                // Parameters go as alternating name and value strings; playlist 42, page 1 gives
                // playlistId, 42, page, 1.
                List<String> params = new ArrayList<>();
                params.add("playlistId");
                params.add(String.valueOf(playlistId));
                params.add("page");
                params.add(String.valueOf(page));
                return API.execute(
                        API.HttpMethod.GET,
                        API.Query.GET_POSTING.format(),
                        params.toArray(new String[0]));
            }

            @Override
            protected void onPostExecute(final API.ServerResponse response) {
                super.onPostExecute(response);

                // Any exception while updating the views is caught here and only logged.
                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        // A bad posting stops the loop, but those already added stay and the
                        // adapter is still notified below.
                        try {
                            final JSONArray result = response.getJson().getJSONArray("result");
                            for (int i = 0; i < result.length(); i++) {
                                ((JSONObject) result.get(i)).put("playlistId", playlistId);
                                episodes.addEpisode((JSONObject) result.get(i));
                            }
                        } catch (Exception e) {
                            Log.e("Sermon", "Alert, Episode postings error!", e);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // A blocked studio shows a message and leaves the screen through back
                        // navigation; any other error is only logged.
                        if (response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                    // Reached on both the success and the error path, so the spinner is hidden
                    // either way unless an exception jumped past it.
                    episodeList.invalidate();
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        // Cancelling the AsyncTask means onPostExecute is not called for it, so its result is not
        // applied once the fragment has left its activity.
        if (getEpisodesTask != null)
            getEpisodesTask.cancel(true);

        super.onDetach();
    }

    /**
     * Chooses the source for a page: the database when there is no connection, the server
     * otherwise.
     */
    public void loadEpisodes(int page) {
        MainActivity.setCrashlyticsLoggingVariables(null, null);
        // Offline, the page number is not used: loadFromDB(playlistId) is called for page 0 and
        // page 3 alike.
        if (!Utils.isInternetAvailable(getActivity())) {
            episodes.loadFromDB(playlistId);
        } else {
            getEpisodes(playlistId, page);
        }
    }

}
