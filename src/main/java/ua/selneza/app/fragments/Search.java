/*
 * Shows a searchable grid of journals, filtered by the text typed in the main activity's shared
 * search field. onCreateView hooks a text watcher onto that field. It then fills the grid from the
 * list cached in the activity under KEY or, if none is cached, from an asynchronous API call whose
 * result is cached under both KEY and All.KEY. render binds an AllAdapter, restores the saved grid
 * position and reapplies any text already in the field, and search pushes a query into the
 * adapter. The adapter, list and position live in the activity's data store, so they outlast this
 * fragment's view.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Search#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Search extends JournalsFragment {
    /**
     * Base key into the activity's data store: KEY holds the journal list, KEY + "_adapter" the
     * adapter, KEY + "_position" the first visible grid item and KEY + "_offset" the saved scroll
     * value.
     */
    public static String KEY = "search";
    private OnFragmentInteractionListener mListener;
    private int scrollPosition = 0;
    /**
     * Kept so onDestroyView can detach this same watcher from the activity's field; each new view
     * adds a fresh one.
     */
    private TextWatcher watcher;

    public static Search newInstance() {
        Search fragment = new Search();
        return fragment;
    }

    public Search() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sends a screen-view hit every time the view is created, not once per fragment.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Поиск");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The watcher reads the field v only when text changes, so it can be registered before v
        // is inflated below. onDestroyView removes it again.
        getMainActivity().searchField.addTextChangedListener(watcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                GridView gv = (GridView) v.findViewById(R.id.grid);
                AllAdapter aa = (AllAdapter) gv.getAdapter();
                // The grid has an adapter only after render has run, so typing before the list has
                // loaded is ignored here; render applies the field's text once it binds the
                // adapter.
                if (aa != null) {
                    search(s.toString());
                }
            }
        });
        // Focuses the shared field so typing goes straight into the filter.
        getMainActivity().searchField.requestFocus();

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_all, container, false);
        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        final TextView tv = (TextView) v.findViewById(R.id.notData);
        ArrayList<Map<String, String>> cached = (ArrayList<Map<String, String>>) getMainActivity().getData(KEY);
        if (cached == null) {
            getMainActivity().apiHelper.getAllLatestUniqueJournalList(new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    ArrayList<Map<String, String>> journals = (ArrayList<Map<String, String>>) response;
                    render(v, pr, journals);
                    // The same list is cached under this screen's key and under All.KEY, so a
                    // later lookup by either key skips the request.
                    getMainActivity().setData(KEY, journals);
                    getMainActivity().setData(All.KEY, journals);
                }
            });
            // When offline, the progress bar is replaced by the no-data text. The request above
            // has still been issued, and if it answers, render hides the bar.
            if (!Utils.isOnline()) {
                pr.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } else render(v, pr, cached);
        return v;
    }

    protected void render(View v, final ProgressBar pr, ArrayList<Map<String, String>> journals) {
        // A cached adapter is reused as is, keeping its data and search state. In that case the
        // journals argument is not used.
        AllAdapter aa = (AllAdapter) getMainActivity().getData(KEY+"_adapter");
        if(aa == null) {
            aa = new AllAdapter(getMainActivity(), journals);
            aa.setFrom("search");
        }
        GridView gv = (GridView) v.findViewById(R.id.grid);
        gv.setAdapter(aa);
        gv.invalidate();
        pr.setVisibility(View.GONE);
        getMainActivity().setData(KEY + "_adapter", aa);
        // The scroll listener below stores an int. It is read back through its string form, so a
        // stored 12 becomes "12" and then 12, giving the item to scroll to.
        Object position = getMainActivity().getData(KEY + "_position");
        if(position != null) {
            gv.setSelection(Integer.parseInt(position.toString()));
        }
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback, so the store keeps the latest first visible item
                // for the next render.
                getMainActivity().setData(KEY + "_position", view.getFirstVisiblePosition());
            }
        });
        // Reapplies text typed before the adapter was bound, or left in the field from an earlier
        // visit, so the grid matches the field.
        if(getMainActivity().searchField.getText().length() > 0) {
            search(getMainActivity().searchField.getText().toString());
        }
    }

    /**
     * Expects the grid to have an adapter already, which onTextChanged checks and render sets
     * before calling this. notifyDataSetChanged makes the grid redraw with the new filter.
     */
    protected void search(String q) {
        GridView gv = (GridView) v.findViewById(R.id.grid);
        AllAdapter aa = (AllAdapter) gv.getAdapter();
        aa.setSearch(q);
        aa.notifyDataSetChanged();
    }

    /**
     * Called both when state is saved and on detach, so the value is written before the fragment
     * goes away.
     */
    protected void saveScroll() {
        getMainActivity().setData(KEY + "_offset", scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveScroll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search field belongs to the activity and outlives this view, so the watcher must be
        // removed here or it would keep firing for a view that is gone.
        getMainActivity().searchField.removeTextChangedListener(watcher);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnFragmentInteractionListener; a failed cast is
        // rethrown with the activity named in the message.
        try {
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
        // Drops the reference to the activity once the fragment is detached.
        mListener = null;
    }
}
