/*
 * Shows a paged search over either sermons (episodes) or ministries (studios), chosen once by the
 * MENU_POSITION argument that onCreate reads to build the matching list and RecyclerView adapter.
 * A new search goes through doingSearch(String). When online, it starts an AsyncTask that sends
 * the query and a page number to the API and appends the JSON results to the list. When offline,
 * it refills the list with every locally stored row. Submitting or closing the search view and
 * opening the view with an empty list all start a search, and the scroll listener requests further
 * pages by advancing currentPage. The typed query is kept in a field so a rebuilt options menu can
 * put it back into the search view.
 */
package net.elbenia.sermonnet.ui.fragments;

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
import android.widget.SearchView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerViewEpisodeAdapter;
import net.elbenia.sermonnet.adapter.RecyclerViewStudioAdapter;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.EpisodeList;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.EndlessRecyclerViewScrollListener;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    /**
     * Made visible before each online request and hidden again once the response has been handled.
     */
    private ProgressBar progressBar;

    /**
     * Only the list matching menuPosition is created in onCreate, so every access to these lists
     * first branches on menuPosition.
     */
    private StudioList studioList;
    private EpisodeList episodeList;

    /**
     * 0 means sermons and 1 means ministries; the hint, title, API and offline switches do nothing
     * for any other value.
     */
    private int menuPosition = 0;

    private RecyclerView itemsList;
    /**
     * Declared with the raw adapter type; setListeners casts it to the concrete adapter that
     * onCreate chose for menuPosition.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The parent passed to onCreateView; search results later look up the noSearchResult view
     * through it.
     */
    private ViewGroup container;
    /**
     * The most recently started search, kept so that a new page-0 search or onDetach can cancel
     * it.
     */
    private AsyncTask doingSearchTask;

    /**
     * Set only when a result is opened, and read back by onCreateOptionsMenu to restore the search
     * text.
     */
    private String query = "";

    private SearchView searchView;

    /**
     * The last page requested: a new search resets it to 0 and each load-more increments it before
     * asking, so the first scroll after the initial load asks for page 1.
     */
    private int currentPage = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search_btn_active_bar);
        searchView = (SearchView) searchItem.getActionView();

        ColorSchemeManager.customizeSearchView(searchView);

        // The search view is expanded with the saved text, but passing false does not resubmit it
        // and clearFocus keeps the field from taking focus, so the results already in the list
        // stay as they are.
        if (!query.equals("")){
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }

        switch (menuPosition){
            case 0:
                searchView.setQueryHint(getString(R.string.sermons_query_hint));
                break;
            case 1:
                searchView.setQueryHint(getString(R.string.ministries_query_hint));
                break;
            default:
                break;
        }

        // Closing the search view runs an empty-query search, which reloads the unfiltered list;
        // returning false lets SearchView carry out its default close.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                doingSearch("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getMainActivity().hideKeyboard();
                doingSearch(query);
                return true;
            }

            // Typing does nothing by itself; a search runs only on submit.
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null){
            menuPosition = arguments.getInt("MENU_POSITION");
            // default sits above case 0 but falls through into its body, so every position except
            // 1 gets the episode list and episode adapter.
            switch (menuPosition){
                case 1: // Ministries
                    studioList = new StudioList();
                   adapter = new RecyclerViewStudioAdapter(studioList);
                   break;
                default: // Sermons
                case 0:
                    episodeList = new EpisodeList();
                     adapter = new RecyclerViewEpisodeAdapter(episodeList);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The blurred background is applied to the parent container, not to the inflated view.
        this.container = container;
        this.container.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
        progressBar = view.findViewById(R.id.progress);


        itemsList = view.findViewById(R.id.itemsList);
        itemsList.setHasFixedSize(false);
        itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsList.setItemAnimator(new DefaultItemAnimator());
        itemsList.setAdapter(adapter);
        setListeners();

        switch (menuPosition){
            case 0:
                getMainActivity().getSupportActionBar().setTitle(getResources().getString(R.string.menu_sermons));
                break;
            case 1:
                getMainActivity().getSupportActionBar().setTitle(getResources().getString(R.string.menu_ministries));
                break;
            default:
                break;
        }

        // The adapter is built in onCreate and outlives the view, so when the view is recreated
        // the earlier results stay and only an empty list triggers the initial empty-query search.
        if (adapter.getItemCount() == 0){
            doingSearch("");
        }
        return view;
    }

    /**
     * The cast in each branch must match the adapter type onCreate created for the same
     * menuPosition. Both handlers open a detail fragment and save the current search text.
     */
    private void setListeners() {
        if (menuPosition == 1)
            ((RecyclerViewStudioAdapter) adapter).setOnItemClickListener(new RecyclerViewStudioAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    MainActivity.setCrashlyticsLoggingVariables(null, null);
                    getMainActivity().hideKeyboard();

                    Bundle args = new Bundle();
                    Studio studio = studioList.getStudio(position);
                    StudioFragment fragment = new StudioFragment();

                    args.putLong("STUDIO_ID", studio.getStudioId());
                    args.putBoolean("FROM_SUBSCRIBE", true);

                    fragment.setArguments(args);
                    getMainActivity().setCurrentFragment(fragment, true);
                    // Saved after navigating so that the next onCreateOptionsMenu can restore the
                    // text in the search view.
                    query = searchView.getQuery().toString();
                    getMainActivity().getAnalyticsTracker()
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("Studio")
                                    .setAction("To Studio From Ministries Search")
                                    .build());
                }
            });
        else
            ((RecyclerViewEpisodeAdapter) adapter).setOnItemClickListener(new RecyclerViewEpisodeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    MainActivity.setCrashlyticsLoggingVariables(null, null);
                    getMainActivity().hideKeyboard();

                    Bundle args = new Bundle();
                    Episode episode = episodeList.getEpisode(position);
                    EpisodeFragment fragment = new EpisodeFragment();

                    args.putLong("EPISODE_ID", episode.getEpisodeId());
                    args.putLong("PLAYLIST_ID", episode.getPlaylistId());

                    fragment.setArguments(args);
                    getMainActivity().setCurrentFragment(fragment, true);
                    query = searchView.getQuery().toString();
                    getMainActivity().getAnalyticsTracker()
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("Episode")
                                    .setAction("To Episode From Sermons Search")
                                    .build());
                }
            });

        // Load-more calls the paged search directly, skipping the offline check and analytics in
        // doingSearch(String). It runs only after the options menu has created searchView, and it
        // requests the page after currentPage.
        itemsList.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) itemsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (searchView != null)
                    doingSearch(searchView.getQuery().toString(), ++currentPage);
            }
        });
    }

    /**
     * Starts a fresh search: page 0 from the API when online, otherwise all stored rows. In both
     * cases it sends one analytics event for the current mode.
     */
    private void doingSearch(String query){
        MainActivity.setCrashlyticsLoggingVariables(null, null);
        if (Utils.isInternetAvailable(getMainActivity())) {
            doingSearch(query, 0);
        }
        else {
            doingSearchOffLine();
        }

        if (menuPosition == 0){
            getMainActivity().getAnalyticsTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Search Sermons")
                            .build());
        }
        else {
            getMainActivity().getAnalyticsTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Search Ministries")
                            .build());
        }
    }

    /**
     * Loads every stored row ordered by id, with no filtering. Menu positions other than 0 and 1
     * leave the lists untouched.
     */
    private void doingSearchOffLine(){

        switch (menuPosition){
            // Sermons
            case 0:

                List<Episode> episodes = new Select().from(Episode.class).orderBy("id").execute();
                // Clearing before refilling makes the stored rows replace whatever pages an online
                // search had loaded.
                episodeList.clearList();

                for (Episode episode : episodes) {
                    episodeList.addEpisode(episode);
                }

                break;

            // Ministries
            case 1:

                studioList.clearList();

                List<Studio> studios = new Select().from(Studio.class).orderBy("id").execute();
                for (Studio studio : studios) {
                    studioList.addStudio(studio);
                }

                break;
            default:
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Page 0 begins a new search by clearing the list first; any higher page appends to what is
     * already shown.
     */
    private void doingSearch(final String query, final int page){
        if (page == 0){
            // a new search starts paging from the beginning, and a search still running is dropped
            if (doingSearchTask != null)
                doingSearchTask.cancel(true);
            currentPage = 0;
            if (menuPosition == 1)
                studioList.clearList();
            else
                episodeList.clearList();
            // Notifying right after the clear empties the visible list before the new results
            // arrive.
            adapter.notifyDataSetChanged();
        }

        progressBar.setVisibility(View.VISIBLE);
        // Each call replaces doingSearchTask, so only the latest task can be cancelled later.
        doingSearchTask = new AsyncTask<Void, Void, API.ServerResponse>(){

            @Override
            protected API.ServerResponse doInBackground(Void... params) {
                API.ServerResponse response = null;
                // Parameters are collected as a name followed by its value, for example ["query",
                // "grace", "page", "2"]; an empty query sends only the page pair.
                ArrayList<String> queryParams = new ArrayList<>();

                if (!query.equals("")) {
                    queryParams.add("query");
                    queryParams.add(query);
                }

                queryParams.add("page");
                queryParams.add(String.valueOf(page));

                // For any menuPosition other than 0 or 1, response stays null.
                switch (menuPosition){
                    case 0:
                        // Sermons
                        response = API.execute(API.HttpMethod.GET,
                                API.Query.SEARCH_POSTING.format(),
                                queryParams.toArray(new String[queryParams.size()]));
                        break;
                    case 1:
                        // Ministries
                        response = API.execute(API.HttpMethod.GET,
                                API.Query.SEARCH_STUDIOUS.format(),
                                queryParams.toArray(new String[queryParams.size()]));
                        break;
                    default:
                        break;
                }

                return response;
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);
                try {
                    // Results are appended without clearing, because a page-0 search cleared the
                    // list before the task started.
                    if (serverResponse.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONArray jsonArray;
                            if (serverResponse.getError() == API.Error.NO_ERROR) {
                                jsonArray = serverResponse.getJson().getJSONArray("result");

                                for (int i = 0; i < jsonArray.length(); i++){
                                    switch (menuPosition){
                                        // Sermon
                                        case 0:
                                            episodeList.addEpisode((JSONObject) jsonArray.get(i));
                                            break;
                                        // Ministries
                                        case 1:

                                            studioList.addStudio((JSONObject) jsonArray.get(i));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The no-result message appears only when this page brought
                                // nothing and the list is also empty, so an empty later page
                                // leaves earlier results showing without the message.
                                if (jsonArray.length() == 0 &&
                                        adapter.getItemCount() == 0)
                                    container.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                                else
                                    container.findViewById(R.id.noSearchResult).setVisibility(View.GONE);
                            }

                        } catch (Exception ex) {
                            // On a parse failure the adapter is still notified below, so any rows
                            // added before the failure are shown.
                            Log.e("Sermon", "Alert, studio search error!", ex);
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // A blocked-studio error shows a toast and leaves the screen through a
                        // back press; every other error is only logged.
                        if (serverResponse.getError() == API.Error.STUDIO_BLOCKED){
                            Toast.makeText(getContext(), getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
                            getMainActivity().onBackPressed();
                        }
                        Log.d("Sermon", "Error string: " + serverResponse.getError());
                    }
                    // If anything above throws, the outer catch logs it and this line is skipped.
                    progressBar.setVisibility(View.GONE);
                }
                catch (Exception ex){
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + ex.getMessage());
                }

            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Sets the action bar home icon to the menu drawable on every resume, provided the
        // activity and its action bar are present.
        if (getMainActivity() != null &&
                getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar()
                    .setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Cancelling the running task keeps its onPostExecute from running and touching views once
        // the fragment is detached.
        if (doingSearchTask != null)
            doingSearchTask.cancel(true);
        super.onDetach();
    }
}
