/*
 * Shows the contacts screen: when the "contact_link" preference is non-empty and
 * html/contacts.html exists in the file cache, that local file is loaded into a WebView and the
 * progress bar is swapped for it. Otherwise nothing is loaded and the progress bar stays visible.
 * Each view creation also sends a "Контакты" screen view to analytics, and setActiveButton marks
 * the mail tab in the activity.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Mail#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Mail extends JournalsFragment {
    private OnFragmentInteractionListener mListener;

    public Mail() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment Mail.
     */
    public static Mail newInstance() {
        Mail fragment = new Mail();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get tracker.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        // Set screen name.
        t.setScreenName("Контакты");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        FileCache fc = new FileCache(getMainActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity().getBaseContext());

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mail, container, false);
        ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        WebView wv = (WebView) v.findViewById(R.id.webView);

        // Both conditions must hold: a non-empty stored contact link and the cached HTML file.
        if (!"".equals(prefs.getString("contact_link", "")) && fc.isExistsDirectory("html/contacts.html")) {
            File contacts = fc.getFileByName("contacts.html", "html");
            wv.loadUrl("file://" + contacts.getAbsolutePath());
            // Passing true also clears the WebView's disk cache files, not only the in-memory
            // cache.
            wv.clearCache(true);
            wv.getSettings().setUseWideViewPort(true);
            // The progress bar is hidden only once a page is loaded.
            pr.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails at once if the activity does not implement the listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        // Marks the mail tab as active in the main activity.
        getMainActivity().setActiveButton(R.id.tmail);
    }

}
