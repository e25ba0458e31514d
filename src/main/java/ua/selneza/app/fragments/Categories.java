/*
 * Shows the top-level category list, fetching it once through the API helper and keeping both the
 * list and its adapter in the store reached through getMainActivity(). onCreateView renders from
 * the stored list or, if there is none, from the request callback. render reuses or builds the
 * adapter and restores the saved scroll spot. saveScroll records the first visible item and its
 * pixel offset, and runs both on state save and on detach, so a later render can put the list back
 * where it was.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Map;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.R;
import ua.selneza.app.Utils;
import ua.selneza.app.adapters.CategoriesAdapter;

public class Categories extends JournalsFragment {
    public static String KEY = "categories";
    private OnFragmentInteractionListener mListener;

    public static Categories newInstance() {
        Categories fragment = new Categories();
        return fragment;
    }

    public Categories() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Категории");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_categories, container, false);
        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView tv = (TextView) v.findViewById(R.id.notData);

        Object cats_obj = getMainActivity().getData(KEY);

        if (cats_obj == null) {
            getMainActivity().apiHelper.getCategoryList(new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    ArrayList<Map<String, String>> categories = (ArrayList<Map<String, String>>) response;
                    render(v, pr, categories);

                    getMainActivity().setData(KEY, categories);
                }
            });

            // This runs right after the request is issued: offline, the spinner gives way to the
            // no-data text at once, though the request is still made.
            if (!Utils.isOnline()) {
                pr.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // The unchecked cast relies on KEY holding the list stored by the callback above.
            ArrayList<Map<String, String>> cats = (ArrayList<Map<String, String>>) cats_obj;
            render(v, pr, cats);
        }

        return v;
    }

    protected void render(View v, ProgressBar pr, ArrayList<Map<String, String>> categories) {
        CategoriesAdapter ca = (CategoriesAdapter) getMainActivity().getData(KEY + "_adapter");
        if (ca == null) {
            ca = new CategoriesAdapter(getMainActivity(), categories);
            // The from tag is set only on a new adapter; a reused adapter keeps the tag it was
            // built with.
            ca.setFrom("categories");
        }

        ListView lv = (ListView) v.findViewById(R.id.list);

        lv.setAdapter(ca);
        lv.invalidate();
        pr.setVisibility(View.GONE);

        // The stored adapter is what the next render reuses, so rows are not rebuilt on return.
        getMainActivity().setData(KEY + "_adapter", ca);

        Object offset = getMainActivity().getData(KEY + "_offset");
        Object position = getMainActivity().getData(KEY + "_position");
        // Both values are needed, and if only one is stored nothing is restored.
        // setSelectionFromTop(12, -30) puts item 12 with its top 30 pixels above the list's edge,
        // matching a half-scrolled row.
        if (offset != null && position != null) {
            int o = Integer.parseInt(offset.toString());
            int p = Integer.parseInt(position.toString());
            lv.setSelectionFromTop(p, o);
        }
    }

    protected void saveScroll() {
        ListView lv = (ListView) v.findViewById(R.id.list);
        int lastViewedPosition = lv.getFirstVisiblePosition();
        // The first child's top is negative when that row is partly scrolled off. With no
        // children, the offset falls back to 0.
        View lvc = lv.getChildAt(0);
        int top = (lvc != null) ? lvc.getTop() : 0;

        getMainActivity().setData(KEY + "_position", lastViewedPosition);
        getMainActivity().setData(KEY + "_offset", top);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the scroll spot is kept, and it goes into the store rather than into outState.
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
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The spot is saved here as well as in onSaveInstanceState, so it is stored whichever of
        // the two runs.
        saveScroll();
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        getMainActivity().setActiveButton(R.id.tcat);
    }

}
