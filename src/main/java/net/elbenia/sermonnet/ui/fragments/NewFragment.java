/*
 * Shows new episodes from subscribed studios as one flat list of mixed rows, and sends taps to the
 * episode screen or to a studio search screen. onCreate creates the shared items list and the
 * adapter that is given it. onCreateView sets up the views and starts loadNews, whose AsyncTask
 * hides the list behind a progress bar and, when it completes, fills items through
 * loadNewEpisodesFromDB before attaching the adapter. Pull-to-refresh asks the activity to update
 * subscription data, then rereads the database after two seconds; onDetach cancels the load task.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RecyclerNewSubsEpisodeAdapter;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.NewSubscriptionEpisodes;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;

public class NewFragment extends BaseFragment {
    /**
     * Holds, for each studio group, a Pair header of studio name and total, then that group's
     * Episode objects, then a String footer if the group has any episodes; the click handlers
     * index into this same list, so its order defines what each position holds.
     */
    private List<Object> items;
    private RecyclerNewSubsEpisodeAdapter adapter;
    private RecyclerView episodeList;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noNewEpisodesMsg;
    private AsyncTask loadNewEpisodesTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        // Created once with items; later loads change that list in place and call
        // notifyDataSetChanged instead of building a new adapter.
        adapter = new RecyclerNewSubsEpisodeAdapter(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Replaces the container's background with a blurred copy of the list background each time
        // the view is created.
        container.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));
        setHasOptionsMenu(true);
        if(getMainActivity() != null) {
            if (getMainActivity().getSupportActionBar() != null) {
                getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_new));
            }
        }
        View rootView = inflater.inflate(R.layout.fragment_new, container, false);
        episodeList = rootView.findViewById(R.id.episodeList);
        episodeList.setHasFixedSize(false);
        episodeList.setLayoutManager(new LinearLayoutManager(getContext()));
        episodeList.setItemAnimator(new DefaultItemAnimator());
        noNewEpisodesMsg = rootView.findViewById(R.id.noNewEpisodeMsg);
        progressBar = rootView.findViewById(R.id.progressBar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        loadNews();
        setListeners();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setListeners() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMainActivity().updateSubscribedChannelsData();
                // The reload does not wait for the activity's update to report completion; it runs
                // after a fixed 2000 ms delay and then stops the refresh spinner.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNewEpisodesFromDB();
                            swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        adapter.setOnItemClickListener(new RecyclerNewSubsEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The casts assume position points at an Episode row; a header Pair or footer
                // String at that position would throw ClassCastException.
                bundle.putLong("EPISODE_ID", ((Episode) items.get(position)).getEpisodeId());
                bundle.putLong("STUDIO_ID", ((Episode) items.get(position)).getStudioId());
                bundle.putLong("PLAYLIST_ID", ((Episode) items.get(position)).getPlaylistId());
                EpisodeFragment episodeFragment = new EpisodeFragment();
                episodeFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(episodeFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Episode")
                        .setAction("To Episode From New")
                        .build());
            }
        });

        adapter.setOnFooterClickListener(new RecyclerNewSubsEpisodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                PlaylistSearchFragment playlistSearchFragment = new PlaylistSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_DARK", false);
                bundle.putString("STUDIO_NAME", getString(R.string.menu_new));
                // A footer is added right after its group's last episode, so position-1 is that
                // episode and its studio id names the group; for items [header, ep, ep, footer] a
                // footer tap at 3 reads the episode at 2.
                bundle.putLong("STUDIO_ID", ((Episode) items.get(position-1)).getStudioId());
                playlistSearchFragment.setArguments(bundle);
                getMainActivity().setCurrentFragment(playlistSearchFragment, true);
                getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("New")
                        .setAction("See All Episodes")
                        .build());
            }
        });
    }

    private void loadNews() {
        loadNewEpisodesTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list stays hidden and the progress bar shown until onPostExecute swaps them
                // back.
                episodeList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Integer doInBackground(Void... unused) {
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Rebuilt here on the UI thread, which also draws the list and runs the refresh.
                result = loadNewEpisodesFromDB();
                episodeList.setAdapter(adapter);
                // The result is items.size(), so 0 means no groups at all; a studio with no
                // episodes still adds its header, which makes the count nonzero and hides the
                // message.
                if (result.equals(0)) {
                    noNewEpisodesMsg.setVisibility(View.VISIBLE);
                } else {
                    noNewEpisodesMsg.setVisibility(View.GONE);
                }
                episodeList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

        }.execute();
    }

    /**
     * Clears items before rebuilding, so repeated refreshes do not duplicate rows; for example two
     * studios with 3 and 0 new episodes give header, 3 episodes, footer, header: 6 items.
     */
    private int loadNewEpisodesFromDB() {
        List<NewSubscriptionEpisodes> newSubscriptionEpisodes = NewSubscriptionEpisodes.getNewEpisodes();
        items.clear();
        if (newSubscriptionEpisodes.size() > 0) {
            for (int i = 0; i < newSubscriptionEpisodes.size(); i++) {
                Pair<String, Integer> header = new Pair<>(newSubscriptionEpisodes.get(i).getStudioName(), newSubscriptionEpisodes.get(i).getTotal());
                items.add(header);
                List<Episode> episodes = newSubscriptionEpisodes.get(i).getEpisodes();
                items.addAll(episodes);
                if (episodes.size() > 0) {
                    items.add("See all studio episodes");
                }
            }
        }
        adapter.notifyDataSetChanged();
        return items.size();
    }

    @Override
    public void onDetach() {
        // If the task has not finished, cancelling makes AsyncTask call onCancelled instead of
        // onPostExecute, so the list is not filled after the fragment leaves its activity.
        if(loadNewEpisodesTask != null){
            loadNewEpisodesTask.cancel(true);
        }
        super.onDetach();
    }

}
