/*
 * Shows the studios held by a SubscriptionAdapter under the subscribed-channels title, and filters
 * them locally as the user types. Each text change builds a new list of studios whose organization
 * contains the text, ignoring case, and shows it in a second ListView in place of the main list.
 * Empty text or closing the search view brings the main list back. Tapping a studio in either list
 * opens a StudioFragment for its id, and detaching calls SubscribeStudio.removeDeletedStudios.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.StudioAdapter;
import net.elbenia.sermonnet.adapter.SubscriptionAdapter;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.StudioList;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.ColorSchemeManager;
import net.elbenia.sermonnet.utils.DynamicListView;

public class SubscriptionFragment extends BaseFragment {

    private TextView closeDragAndDropMsgBtn;
    private TextView noItemInListMsg;

    private TextView noSearchResult;
    private DynamicListView itemsList;
    /**
     * Always a SubscriptionAdapter; its items are cast to Studio when opened or filtered.
     */
    private BaseAdapter adapter;

    private StudioAdapter searchAdapter;
    private ListView searchListView;
    /**
     * The list that backs searchAdapter; onQueryTextChange replaces its contents and then notifies
     * the adapter.
     */
    private StudioList searchResult;
    private SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search_btn_active_bar);
        searchView = (SearchView) searchItem.getActionView();
        ColorSchemeManager.customizeSearchView(searchView);

        searchView.setQueryHint(getString(R.string.subscription_search_hint));

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Restores the main list and clears the filtered results and the no-result
                // message.
                searchResult.clearList();
                itemsList.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.GONE);
                noSearchResult.setVisibility(View.GONE);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because filtering already runs on every text
                // change.
                getMainActivity().hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchResult.setStudios(doingSearch(newText));
                searchAdapter.notifyDataSetChanged();
                itemsList.setVisibility(View.GONE);
                searchListView.setVisibility(View.VISIBLE);

                // The count is read after notifying, so it reflects the matches for newText.
                if ((searchListView.getCount() == 0))
                    noSearchResult.setVisibility(View.VISIBLE);
                else
                    noSearchResult.setVisibility(View.GONE);

                // Empty text matches every studio, since every string contains "". Even so, the
                // main list is shown again instead of the copy, and no analytics event is sent.
                if (newText.equals("")){
                    itemsList.setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.GONE);
                } else {
                    getMainActivity().getAnalyticsTracker()
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("Search")
                                    .setAction("Subscribed Search")
                                    .build());
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setHasOptionsMenu(true);

        // The adapters are built here rather than in onCreateView, so they outlive any recreation
        // of the view.
        adapter = new SubscriptionAdapter(getMainActivity());
        searchResult = new StudioList();
        searchAdapter = new StudioAdapter(getMainActivity(), searchResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_layout, container, false);

        container.setBackgroundDrawable(Blur.blur(getResources().getDrawable(R.drawable.background_list), getContext()));

        noSearchResult = view.findViewById(R.id.noSearchResult);
        noItemInListMsg = view.findViewById(R.id.noSubscribes);
        closeDragAndDropMsgBtn = view.findViewById(R.id.closeDrugAndDropMsg);

        itemsList = view.findViewById(R.id.itemsList);
        // The dynamic list receives the adapter's own item list as well as the adapter itself.
        itemsList.setItemList(((SubscriptionAdapter) adapter).getItems());
        itemsList.setAdapter(adapter);
        itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        searchListView = view.findViewById(R.id.searchList);
        searchListView.setAdapter(searchAdapter);

        // The empty message is only ever made visible here, never hidden.
        if (itemsList.getCount() == 0)
            noItemInListMsg.setVisibility(View.VISIBLE);

        setListeners();

        // With zero or one item, the hint panel is dismissed at once by a simulated click. This
        // must run after setListeners, because the click handler is attached there.
        if (itemsList.getCount() <= 1)
            closeDragAndDropMsgBtn.performClick();

        if (getMainActivity() != null &&
                getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar()
                    .setTitle(getResources().getString(R.string.menu_subscribed_channels));
        }
        return view;
    }

    private void setListeners() {
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getMainActivity().hideKeyboard();
                Bundle args = new Bundle();
                // Positions index the list that was tapped, so the main list reads from adapter
                // and the search list below reads from searchAdapter.
                Studio studio = (Studio) adapter.getItem(position);
                StudioFragment fragment = new StudioFragment();

                args.putLong("STUDIO_ID", studio.getStudioId());
                args.putBoolean("FROM_SUBSCRIBE", true);

                fragment.setArguments(args);
                getMainActivity().setCurrentFragment(fragment, true);
                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Studio")
                                .setAction("To Studio From Subscribed")
                                .build());
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getMainActivity().hideKeyboard();
                Bundle args = new Bundle();
                Studio studio = searchAdapter.getItem(position);
                StudioFragment fragment = new StudioFragment();

                args.putLong("STUDIO_ID", studio.getStudioId());
                args.putBoolean("FROM_SUBSCRIBE", true);

                fragment.setArguments(args);
                getMainActivity().setCurrentFragment(fragment, true);
                getMainActivity().getAnalyticsTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Studio")
                                .setAction("To Studio From Subscribed")
                                .build());
            }
        });
        
        closeDragAndDropMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((View) v.getParent().getParent()).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Matches case-insensitively on organization and keeps the adapter's order; for example,
     * "Grace" becomes "grace" and matches both "Grace Church" and "Amazing GRACE".
     */
    private ArrayList<Studio> doingSearch(String query){
        ArrayList<Studio> studios = new ArrayList<>();
        Studio studio;
        String lowerQuery = query.toLowerCase();

        for (int i = 0; i < adapter.getCount(); i++){
            studio = (Studio) adapter.getItem(i);
            if (studio.getOrganization().toLowerCase().contains(lowerQuery))
                studios.add(studio);
        }
        return studios;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        // The call is made when the fragment detaches from its activity, before the superclass
        // handles the detach.
        SubscribeStudio.removeDeletedStudios();
        super.onDetach();
    }
}
