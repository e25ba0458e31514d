/*
 * Shows every latest unique journal in a grid, loading the list once through the API helper and
 * then reusing it from the key-value store reached through getMainActivity(). If the list is
 * already stored, onCreateView renders it straight away; if not, it sends a request and renders in
 * the callback. render reuses or builds the adapter and restores the remembered first visible
 * item. The store entries under KEY, KEY_adapter and KEY_position outlive this fragment's view, so
 * coming back to the screen shows the same adapter and scroll spot without a new request.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Map;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.R;
import ua.selneza.app.Utils;
import ua.selneza.app.adapters.AllAdapter;

public class All extends JournalsFragment {
    /**
     * Base key in the store. Other entries are derived by adding the suffixes _adapter, _position
     * and _offset, e.g. "alljournals_adapter".
     */
    public static String KEY = "alljournals";
    private int scrollPosition = 0;
    private OnFragmentInteractionListener mListener;

    public static All newInstance() {
        All fragment = new All();
        return fragment;
    }

    public All() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A screen hit is sent every time onCreateView runs, so returning to this screen counts
        // again.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Все журналы");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_all, container, false);
        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView tv = (TextView) v.findViewById(R.id.notData);
        Object cached = getMainActivity().getData(KEY);

        // With no stored list, render runs only when the request's callback delivers. The list is
        // stored after rendering, so the next view creation takes the else branch and makes no
        // request.
        if (cached == null) {
            getMainActivity().apiHelper.getAllLatestUniqueJournalList(new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    ArrayList<Map<String, String>> journals = (ArrayList<Map<String, String>>) response;
                    render(v, pr, journals);

                    getMainActivity().setData(KEY, journals);
                }
            });

            // The offline check runs right after the request is issued, not in its callback. When
            // offline, the spinner is hidden and the no-data text shown at once, while the request
            // itself is still made.
            if (!Utils.isOnline()) {
                pr.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // The cast is unchecked and relies on KEY holding the list stored by the callback
            // above.
            ArrayList<Map<String, String>> journals = (ArrayList<Map<String, String>>) cached;
            render(v, pr, journals);
        }

        return v;
    }

    protected void render(View v, ProgressBar pr, ArrayList<Map<String, String>> journals) {
        // A stored adapter takes priority. When one exists, the journals passed in are not given
        // to it.
        AllAdapter aa = (AllAdapter) getMainActivity().getData(KEY + "_adapter");
        if (aa == null) {
            aa = new AllAdapter(getMainActivity(), journals);
        }
        GridView gv = (GridView) v.findViewById(R.id.grid);
        gv.setAdapter(aa);
        gv.invalidate();
        pr.setVisibility(View.GONE);

        // Storing the adapter lets the next render reuse it, so its items carry across view
        // re-creation.
        getMainActivity().setData(KEY + "_adapter", aa);

        // The scroll listener below stores the position as an Integer, and toString plus parseInt
        // turn it back into an int. A stored 8 reopens the grid with item 8 first.
        Object position = getMainActivity().getData(KEY + "_position");
        if (position != null) {
            gv.setSelection(Integer.parseInt(position.toString()));
        }

        // Remember the first visible item while the grid scrolls
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This runs on every scroll callback, so the stored value follows the current
                // first visible item.
                getMainActivity().setData(KEY + "_position", view.getFirstVisiblePosition());
            }
        });
    }

    protected void saveScroll() {
        getMainActivity().setData(KEY + "_offset", scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveScroll();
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
            // Attaching to an activity that does not implement OnFragmentInteractionListener fails
            // at once, with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        saveScroll();
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        getMainActivity().setActiveButton(R.id.tall);
    }

}
