/*
 * Displays a PDF, given by link, in a WebView through the embedded Google Docs viewer, with a
 * share action in the toolbar. onCreate reads the PDF link, campus link, episode name and id from
 * the arguments; onCreateView starts loading, hides a loading frame once the page finishes, and
 * records a pdf stat for the episode. Without a link it shows a toast and pops the back stack.
 * onCreateOptionsMenu inflates the share menu and calls setShareIntent, which uses the provider
 * stored just before it and the name and campus link read in onCreate.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Utils;

public class PDFViewer extends BaseFragment {
    private final String GOOGLE_PDF = "https://docs.google.com/gview?embedded=true&url=";
    private WebView pdfView;
    private FrameLayout frame;
    private String pdfLink;
    private String campusLink;
    private String episodeName;
    private Long episodeId;
    private ShareActionProvider shareActionProvider;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_widget, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // Fetch and store ShareActionProvider
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // Must follow the provider assignment above, since setShareIntent calls
        // shareActionProvider directly.
        setShareIntent();

        // The share item has a custom action view, and its image child gets the share icon here.
        View imageView = item.getActionView().findViewById(R.id.image);
        imageView.setBackgroundResource(R.drawable.ic_share_black_24dp);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, so onCreateView takes the no-link branch and
        // the share text is left empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            pdfLink = bundle.getString("PDF_LINK");
            campusLink = bundle.getString("CAMPUS_LINK");
            episodeName = bundle.getString("MEDIA_NAME");
            // getLong returns 0 when EPISODE_ID is missing, so episodeId is non-null whenever an
            // arguments bundle exists, and the stats call then runs even with id 0.
            episodeId = bundle.getLong("EPISODE_ID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_pdf, container, false);

        pdfView = rootView.findViewById(R.id.pdfView);
        frame = rootView.findViewById(R.id.frame);
        setHasOptionsMenu(true);
        // frame covers the WebView as a loading indicator and is hidden only when onPageFinished
        // fires.
        if (pdfLink != null) {
            frame.setVisibility(View.VISIBLE);
            pdfView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    frame.setVisibility(View.GONE);
                }
            });
            pdfView.getSettings().setJavaScriptEnabled(true);
            // The link is encoded as the value of the viewer's url= parameter.
            pdfView.loadUrl(GOOGLE_PDF + Uri.encode(pdfLink));
            if (episodeId != null) {
                Utils.incrementMediaStats("pdf", episodeId);
            }
        } else {
            Toast.makeText(getActivity(), "URL link to PDF das not valid.", Toast.LENGTH_SHORT).show();
            // Leaves this screen at once; the inflated view is still returned after the pop.
            getMainActivity().getSupportFragmentManager().popBackStack();
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Call to update the share intent
    private void setShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // With no episode name the intent carries only its text/plain type and no text extra.
        if (episodeName != null) {
            String shareBody = "";
            // Default studios share store links for several platforms, while custom studios name
            // the app from its string resource; both place the campus link after the quoted
            // episode name.
            if(!MainActivity.isCustomStudio()){
                shareBody = "I'm listening to \"" + episodeName + "\" " + campusLink + "\n" +
                        "using media-app.example app\n" +
                        "Android: https://android.media-app.example\n" +
                        "iOS: https://ios.media-app.example\n" +
                        "ROKU: https://roku.media-app.example";
            } else {
                shareBody = "I'm listening to \"" + episodeName + "\" " + campusLink + "\n" +
                        "using " + getString(R.string.app_name) + " app";
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        }
            shareIntent.setType("text/plain");
            shareActionProvider.setShareIntent(shareIntent);
            // Each chosen share target sends a Sharing/Pdf analytics event before the share goes
            // ahead.
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    getMainActivity().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Sharing")
                            .setAction("Pdf")
                            .build());
                    return false;
                }
            });
        }
    }
