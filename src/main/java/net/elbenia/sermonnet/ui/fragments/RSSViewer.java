/*
 * Reads an RSS feed from the link passed in the arguments on a background task and lists its
 * items, opening a web viewer on the tapped item's link. onCreate reads the link, the background
 * image URL and the dark flag; onCreateView wires the list and starts loadRss on every view
 * creation. The task stores the parsed feed in fields, and onPostExecute builds the adapter from
 * them and reveals the list once the background image has either loaded or failed.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RSSAdapter;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.saxRssReader.RssFeed;
import net.elbenia.sermonnet.utils.saxRssReader.RssItem;
import net.elbenia.sermonnet.utils.saxRssReader.RssReader;

import org.xml.sax.SAXException;

public class RSSViewer extends BaseFragment
{
    private ListView rssList;
    private List<RssItem> rssItemList;
    private RssFeed rssFeed;
    private RSSAdapter adapter;
    private ProgressBar progressBar;
    private String rssLink;
    private boolean isDark = false;
    private String background;
    private AsyncTask loadRssTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            rssLink = bundle.getString("RSS_LINK");
            if(MainActivity.isCustomStudio()) {
                // Custom studios take the dark flag from the activity preferences under IS_DARK,
                // defaulting to false; other studios take it from the arguments.
                isDark = this.getMainActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("IS_DARK", false);
            } else {
                isDark = bundle.getBoolean("IS_DARK");
            }
            background = bundle.getString("BACKGROUND");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.rss_reader));
        }

        // Called on every view creation rather than once in onCreate; the menu itself only defers
        // to the superclass.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_rss_viewer, container, false);

        rssList = rootView.findViewById(R.id.RSSList);
        progressBar = rootView.findViewById(R.id.progressBar);

        rssList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // pos indexes rssItemList, the same list handed to the adapter, so rows and items line
            // up.
            public void onItemClick(AdapterView<?> p, View v, int pos, long id)
            {
                WebViewer webViewer = new WebViewer();
                Bundle bundle = new Bundle();
                bundle.putString("TITLE", rssItemList.get(pos).getTitle());
                bundle.putString("LINK", rssItemList.get(pos).getLink());
                webViewer.setArguments(bundle);
                RSSViewer.this.getMainActivity().setCurrentFragment(webViewer, true);
            }
        });

        // Nothing from an earlier load is reused, so each rebuilt view downloads and parses the
        // feed again.
        loadRss();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach()
    {
        if(loadRssTask != null)
        {
            // A cancelled task calls onCancelled instead of onPostExecute, so the adapter and the
            // image load are not started after detach.
            loadRssTask.cancel(true);
        }
        super.onDetach();
    }

    private void loadRss()
    {
        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space while hidden, unlike GONE.
        rssList.setVisibility(View.INVISIBLE);
        loadRssTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    // On a parse or IO failure, rssFeed and rssItemList keep their previous
                    // values (null on the first load), and onPostExecute passes that to the
                    // adapter; a feed that never loaded is reported as an error.
                    rssFeed = RssReader.read(new URL(rssLink));
                    // These fields are written on the background thread and read in onPostExecute,
                    // which AsyncTask runs on the main thread after doInBackground returns.
                    rssItemList = rssFeed.getRssItems();
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void response)
            {
                super.onPostExecute(response);
                if (rssItemList == null)
                {
                    // The toast only reports the failure; the adapter below is still built and
                    // attached with the null list.
                    Toast.makeText(RSSViewer.this.getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
                adapter = new RSSAdapter(RSSViewer.this.getContext(), rssItemList);
                adapter.setDark(isDark);
                rssList.setAdapter(adapter);
                // The list stays invisible behind the progress bar until the background bitmap is
                // ready, or is shown without it if the background is missing or fails to load. The
                // 1000 by 1000 target bounds the decoded size before blurring.
                Glide.with(RSSViewer.this.getContext()).
                        load(background).
                        asBitmap().
                        into(new SimpleTarget(1000, 1000)
                        {
                            @Override
                            public void onResourceReady(Object resource, GlideAnimation glideAnimation)
                            {
                                // The untyped SimpleTarget delivers an Object, which asBitmap()
                                // makes a Bitmap, so the cast holds.
                                rssList.setBackgroundDrawable(Blur.blur((Bitmap) resource, RSSViewer.this.getContext()));
                                progressBar.setVisibility(View.INVISIBLE);
                                rssList.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable)
                            {
                                // Without a background the list is still revealed, so a failed
                                // image load never leaves it hidden behind the progress bar.
                                progressBar.setVisibility(View.INVISIBLE);
                                rssList.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }.execute();
    }
}
