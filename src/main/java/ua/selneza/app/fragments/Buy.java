/*
 * Holds the magic link in its arguments bundle, reads it back in onCreate, and in onCreateView
 * records a screen view with the analytics tracker before loading the link into a WebView. Keeping
 * the link in arguments lets a fragment rebuilt by the system load the same page again.
 */
package ua.selneza.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ua.selneza.app.R;

/**
 * The payment page of one journal, shown from its magic link, which already names the journal.
 */
public class Buy extends JournalsFragment {
    private static final String ARG_MAGICLINK = "magiclink";
    private String magiclink;

    public static Buy newInstance(int jid, String magiclink) {
        Buy fragment = new Buy();
        Bundle args = new Bundle();
        // Only the link is stored; the journal comes from the link itself.
        args.putString(ARG_MAGICLINK, magiclink);
        fragment.setArguments(args);
        return fragment;
    }

    public Buy() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            magiclink = getArguments().getString(ARG_MAGICLINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A screen-view hit named "Покупка" is sent each time the view is built, so returning to
        // this page counts again.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Покупка");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_buy, container, false);
        WebView wv = (WebView) v.findViewById(R.id.webView);
        // The payment pages open inside this view rather than in a browser.
        wv.setWebViewClient(new WebViewClient());
        // Lets the loaded payment page run its scripts inside the WebView.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(magiclink);

        return v;
    }
}
