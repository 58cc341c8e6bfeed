package net.elbenia.sermonnet.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.ui.BaseFragment;

/**
 * Shows a web page inside the app. With TITLE and LINK it loads LINK under the TITLE; with PAYPAL
 * it loads PayPal's donation page built from the paypal_* arguments and shows paypal_message above
 * it. Links open in the same view, so MainActivity's back press steps back through its history.
 */
public class WebViewer extends BaseFragment {
    private final String PAYPAL_DONATE = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations";
    private WebView webView;
    private ProgressBar progressBar;
    private TextView messageView;
    private String title;
    private String link;
    private String message;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The Bible row (BIBLE) is an ordinary TITLE and LINK page; MainActivity sends its
            // analytics itself.
            if (bundle.getBoolean("PAYPAL")) {
                title = bundle.getString(API.PAYPAL_TITLE);
                message = bundle.getString(API.PAYPAL_MESSAGE);
                link = PAYPAL_DONATE
                        + "&business=" + encode(bundle.getString(API.PAYPAL_EMAIL))
                        + "&currency_code=" + encode(bundle.getString(API.PAYPAL_CURRENCY))
                        + "&item_name=" + encode(title);
            } else {
                title = bundle.getString("TITLE");
                link = bundle.getString("LINK");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        if (title != null && !title.isEmpty() && getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(title);
        }

        // Lets BaseFragment handle the home icon (drawer or back).
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_web_viewer, container, false);

        webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.webViewerProgress);
        messageView = rootView.findViewById(R.id.webViewerMessage);

        // The donation message is empty (not absent) when the studio gave none.
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link stays in this view and adds to its history.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        if (link != null) {
            webView.loadUrl(link);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * The page's web view; MainActivity uses it to step back through the history on back press.
     */
    public WebView getWebView() {
        return webView;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
