/*
 * Shows a searchable, paged list of one studio's episodes, chosen by the fragment arguments, and
 * opens an episode screen when a row is tapped. onCreate reads the arguments and builds the
 * episode list and adapter, which live as long as the fragment instance rather than the view.
 * onCreateView inflates the layout, may load the studio artwork to choose a dark or light scheme
 * and a blurred background, then runs the first search and attaches the listeners. Every search
 * goes through doingSearch: page 0 clears the list and cancels the running task, while the endless
 * scroll listener asks for later pages with the query currently in the search field.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSearchFragment extends BaseFragment {

    private RecyclerView itemsList;
    private EpisodeList episodeList;
    private long studioId;
    private String studioName;
    private RecyclerViewEpisodeAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar progressBar;
    private boolean isDark = false;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String studioArtwork;
    private AsyncTask doingSearchTask;
    private TextView noSearchResult;
    /**
     * The scroll position this instance saved, restored when its view is created again.
     */
    private Parcelable recyclerViewState;

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search_btn_active_bar);
        searchView = (SearchView) searchItem.getActionView();
        ColorSchemeManager.customizeSearchView(searchView);
        searchView.setQueryHint(this.getString(R.string.search_within_ministry));
        // The field opens expanded only when artwork was supplied and this is not the custom
        // studio's new-search screen; studioName is dereferenced only when isCustomStudio() is
        // true, because of short-circuit evaluation.
        if(studioArtwork != null && !(
                MainActivity.isCustomStudio() &&
                studioName.equals(this.getString(R.string.custom_menu_new_search)))) {
            searchView.setIconified(false);
        }

        // ONCLOSE
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the field runs an unfiltered search from page 0, which replaces whatever
                // filtered results were shown.
                doingSearch("");

                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Search")
                        .setAction("Search Sermons within Studio")
                        .build());
                // Returning false leaves SearchView to carry out its default close behaviour after
                // this handler.
                return false;
            }
        });

        // ONQUERYTEXTCHANGE
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getMainActivity().hideKeyboard();
                doingSearch(query);
                // Returning true marks the submit as handled, so SearchView does not fire its
                // default search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Results change only on submit, never on each keystroke.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(itemsList != null && itemsList.getLayoutManager() != null) {
            // The position is kept in a field so that onViewStateRestored can reapply it if the
            // menu action leads to this view being rebuilt.
            recyclerViewState = itemsList.getLayoutManager().onSaveInstanceState();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected: episodeList and adapter are created only inside this branch, and
        // onCreateView uses both.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            studioId = bundle.getLong("STUDIO_ID");
            isDark = bundle.getBoolean("IS_DARK");
            studioArtwork = bundle.getString("ARTWORK");
            studioName = bundle.getString("STUDIO_NAME");

            // Because these are built once per instance, a rebuilt view gets the earlier results
            // back, and the first-search checks in onCreateView skip reloading while the list is
            // non-empty.
            episodeList = new EpisodeList();
            adapter = new RecyclerViewEpisodeAdapter(episodeList);
        }
        if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(studioName);
        }
        setHasOptionsMenu(true);
    }

    // ONCREATEVIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.setCrashlyticsLoggingVariables(studioId, null);
        View rootView;
        // Custom modifiche per i Menu custom
        if(MainActivity.isCustomStudio()) {
            // Only the custom layout contains a SwipeRefreshLayout; the field stays null
            // otherwise, and setListeners touches it only under the same custom-studio check.
            rootView = inflater.inflate(R.layout.fragment_custom_new_search, container, false);
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        } else {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
        }
        progressBar = rootView.findViewById(R.id.progress);
        noSearchResult = rootView.findViewById(R.id.noSearchResult);
        itemsList = rootView.findViewById(R.id.itemsList);
        itemsList.setHasFixedSize(false);
        itemsList.setLayoutManager(new LinearLayoutManager(this.getContext()));
        itemsList.setItemAnimator(new DefaultItemAnimator());
        itemsList.setAdapter(adapter);

        // Aggiungo questa parte in caso arrivi con isCustomStudio ma non con artwork
        // Faccio una query per andare a prendere l'artwork del server
        if(MainActivity.isCustomStudio() && studioArtwork == null) {
            // When Studio.fromId returns null, a network-error toast is shown and artwork stays
            // null, so execution falls through to the no-artwork branch below.
            Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
            if(studio != null) {
                studioArtwork = studio.getArtwork();
            } else {
                Toast.makeText(
                        this.getContext(), R.string.error_bad_internet, Toast.LENGTH_SHORT
                ).show();
            }
        }

        // With artwork, the first search and the listeners wait until the bitmap is ready, so the
        // adapter gets the dark flag derived from the image before results arrive. If the image
        // fails to load, they are set up without it.
        if(studioArtwork != null) {
            Glide.with(this).load(studioArtwork).asBitmap()
                    .placeholder(R.drawable.playlist_placeholder)
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            // The flag derived from the image overrides the IS_DARK value taken
                            // from the arguments.
                            isDark = ColorSchemeManager.isDark(resource);
                            if (episodeList != null) {
                                itemsList.setBackgroundColor(Color.WHITE);
                                itemsList.setBackgroundDrawable(Blur.blur(resource, getContext()));
                            }
                            adapter.setDark(isDark);
                            if(isDark) {
                                noSearchResult.setTextColor(Color.WHITE);
                            } else {
                                noSearchResult.setTextColor(Color.BLACK);
                            }
                            // On a rebuilt view the list already holds results, so no new search
                            // is started and the earlier pages stay loaded.
                            if (episodeList.getCount() == 0) {
                                doingSearch("");
                            }
                            setListeners();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            if (episodeList.getCount() == 0) {
                                doingSearch("");
                            }
                            setListeners();
                        }
                    });
        } else {
            if(!MainActivity.isCustomStudio()) {
                itemsList.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
            } else {
                // For a custom studio without artwork, the dark flag comes from the activity
                // preferences under IS_DARK, defaulting to false.
                isDark = getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);
                adapter.setDark(isDark);
                if (isDark) {
                    noSearchResult.setTextColor(Color.WHITE);
                } else {
                    noSearchResult.setTextColor(Color.BLACK);
                }
            }
            if (episodeList.getCount() == 0) {
                doingSearch("");
            }
            setListeners();
        }
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The state is read from the instance field, not from the bundle, so it only survives
        // while this fragment instance exists.
        if(recyclerViewState != null) {
            itemsList.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(itemsList != null && itemsList.getLayoutManager() != null) {
            // Stored in the field rather than in outState; onViewStateRestored reads it back from
            // there.
            recyclerViewState = itemsList.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Runs once per view creation and attaches the scroll listener to the newly inflated list.
     */
    private void setListeners() {
        adapter.setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                getMainActivity().hideKeyboard();
                Bundle bundle = new Bundle();
                // The position indexes episodeList directly, which is valid because the adapter
                // was built on that same list object.
                Episode episode = episodeList.getEpisode(position);
                MainActivity.setCrashlyticsLoggingVariables(studioId, episode.getEpisodeId());
                EpisodeFragment episodeFragment = new EpisodeFragment();
                bundle.putLong("EPISODE_ID", episode.getEpisodeId());
                bundle.putLong("PLAYLIST_ID", episode.getPlaylistId());
                episodeFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(episodeFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("To Episode From Studio Search")
                        .build());

            }
        });

        // The list outlives the view, so the listener that knows its pages goes on to each new one.
        if (scrollListener == null) scrollListener = new EndlessRecyclerViewScrollListener(
                (LinearLayoutManager) this.itemsList.getLayoutManager()
        ) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number comes from the listener; the query is whatever the search field
                // holds now, so the field must already exist from onCreateOptionsMenu.
                PlaylistSearchFragment.this.doingSearch(searchView.getQuery().toString(), page);
            }
        };
        // Each newly inflated RecyclerView gets the same listener instance added.
        this.itemsList.addOnScrollListener(scrollListener);

        if(MainActivity.isCustomStudio()) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh is unfiltered, so the query that later pages reuse is cleared.
                    searchView.setQuery("", false);
                    doingSearch("");
                    // The spinner is hidden after 500 ms whether or not the search has finished.
                    swipeRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * This overload always starts at page 0 and, for custom studios, also refreshes the
     * subscribed-channels data; paging calls the two-argument form directly, so later pages skip
     * that refresh.
     */
    private void doingSearch(String query) {
        doingSearch(query, 0);
        if (MainActivity.isCustomStudio()) {
            getMainActivity().updateSubscribedChannelsData();
        }
    }

    private void doingSearch(final String query, final int page) {
        MainActivity.setCrashlyticsLoggingVariables(studioId, null);
        // Page 0 replaces the results, so a search still running is cancelled first. Notifying
        // right after clearing keeps the RecyclerView from holding stale positions.
        if(page == 0) {
            if(doingSearchTask != null) {
                doingSearchTask.cancel(true);
            }
            this.episodeList.clearList();
            this.adapter.notifyDataSetChanged();
        }
        // Shown for every page, including appended ones; only onPostExecute hides it again.
        this.progressBar.setVisibility(View.VISIBLE);

        doingSearchTask = new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... voids) {
                // Parameters are alternating name and value strings; for example, query "grace",
                // page 2 and studio 7 give query, grace, page, 2, studioId, 7, and an empty query
                // leaves out the first pair.
                ArrayList<String> params = new ArrayList<>();
                if(!query.equals("")) {
                    params.add("query");
                    params.add(query);
                }
                params.add("page");
                params.add(String.valueOf(page));
                params.add("studioId");
                params.add(String.valueOf(studioId));
                return API.execute(
                        API.HttpMethod.GET,
                        API.Query.SEARCH_POSTING.format(),
                        params.toArray(new String[params.size()])
                );
            }

            @Override
            protected void onPostExecute(API.ServerResponse response) {
                super.onPostExecute(response);
                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONArray searchResult = response.getJson().getJSONArray("result");
                            for (int i = 0; i < searchResult.length(); i++) {
                                // Items are appended for every page; for page 0 the list was
                                // already cleared before the task started.
                                episodeList.addEpisode((JSONObject) searchResult.get(i));
                            }
                            // The empty message appears only when this page returned nothing and
                            // the list holds nothing; an empty page 3 after 40 loaded items keeps
                            // it hidden.
                            if (searchResult.length() == 0 && adapter.getItemCount() == 0) {
                                noSearchResult.setVisibility(View.VISIBLE);
                            } else {
                                noSearchResult.setVisibility(View.GONE);
                            }
                        } catch(Exception e) {
                            Log.e("Sermon", "Alert, studio search error!", e);
                        }
                        // Runs even if parsing threw partway, so any items added before the
                        // failure are displayed.
                        adapter.notifyDataSetChanged();
                    } else {
                        if(response.getError() == API.Error.STUDIO_BLOCKED) {
                            Toast.makeText(
                                    PlaylistSearchFragment.this.getContext(),
                                    PlaylistSearchFragment.this.getString(R.string.studio_blocked),
                                    Toast.LENGTH_LONG
                            ).show();
                            // A blocked studio shows a long toast and then leaves the screen
                            // through the activity's back handling.
                            PlaylistSearchFragment.this.getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + response.getError());
                    }
                    // Hidden after both success and server errors; an exception thrown before this
                    // line, such as from a null response, skips it and lands in the outer catch.
                    progressBar.setVisibility(View.GONE);
                } catch(Exception e) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void onDetach() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no results are
        // applied to the list after detach.
        if(doingSearchTask != null) {
            doingSearchTask.cancel(true);
        }
        getMainActivity().hideKeyboard();
        super.onDetach();
    }
}
