/*
 * Shows the journals of one category in a grid, headed by the category title. newInstance stores
 * the category id and title in the fragment arguments, and onCreate reads them back. onCreateView
 * then reuses the list cached in the activity for that id or requests it from the API. render
 * binds an AllAdapter tagged with the category, restores the grid position saved for that id and
 * keeps it updated while scrolling. Every store key carries cat_id, so each category keeps its own
 * list, adapter and position.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SubCategory#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SubCategory extends JournalsFragment {
    /**
     * Key for this screen's cached list and adapter, each kept per category (KEY + "_" + cat_id,
     * KEY + "_adapter_" + cat_id), and its position.
     */
    public static String KEY = "subcategory";
    private OnFragmentInteractionListener mListener;

    // the fragment initialization parameters
    private static final String ARG_CATID = "cat_id";
    private static final String ARG_TITLE = "title";

    /**
     * Both stay at their defaults, 0 and null, when the fragment has no arguments, which happens
     * when it was not built through newInstance.
     */
    private int cat_id;
    private String title;
    public int lvp = 0;

    /**
     * Passing values through setArguments rather than the constructor lets Android rebuild the
     * fragment with the same category after it is re-created.
     */
    public static SubCategory newInstance(int cat_id, String title) {
        SubCategory fragment = new SubCategory();
        Bundle args = new Bundle();
        args.putInt(ARG_CATID, cat_id);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }
    public SubCategory() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cat_id = getArguments().getInt(ARG_CATID);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Подкатегория");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_subcategory, container, false);
        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        final TextView tv = (TextView) v.findViewById(R.id.notData);
        // The no-data text starts hidden and is shown only when the list has to be fetched while
        // offline.
        tv.setVisibility(View.GONE);
        TextView catName = (TextView) v.findViewById(R.id.catName);
        catName.setText(title);
        // For example, cat_id 7 reads its list from the key "subcategory_7".
        ArrayList<Map<String, String>> jrnls = (ArrayList<Map<String, String>>) getMainActivity().getData(KEY + "_" + cat_id);
        if(jrnls == null) {
            // Loads the journals of cat_id asynchronously. The result is cached under this category's key.
            getMainActivity().apiHelper.getJournalListFromCategory(cat_id, new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    ArrayList<Map<String, String>> journals = (ArrayList<Map<String, String>>) response;
                    // Renders first, then caches, so a later view for the same category skips the
                    // request.
                    render(v, pr, journals);
                    getMainActivity().setData(KEY + "_" + cat_id, journals);
                }
            });
            if (!Utils.isOnline()) {
                pr.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } else render(v, pr, jrnls);
        return v;
    }

    protected void render(View v, final ProgressBar pr, ArrayList<Map<String, String>> journals) {
        // Reuses the adapter cached for this category, in which case journals is not used. A new
        // adapter is tagged with the id, the title and a source string such as "category_7".
        AllAdapter aa = (AllAdapter) getMainActivity().getData(KEY + "_adapter_" + cat_id);
        if (aa == null) {
            aa = new AllAdapter(getMainActivity(), journals);
            aa.setCatId(cat_id);
            aa.setCatTitle(title);
            aa.setFrom("category_" + cat_id);
        }
        GridView gv = (GridView) v.findViewById(R.id.grid);
        gv.setAdapter(aa);
        gv.invalidate();
        pr.setVisibility(View.GONE);
        getMainActivity().setData(KEY + "_adapter_" + cat_id, aa);
        // The position is stored as an int by the listener below and parsed back from its string
        // form, so a stored 4 gives "4" and then 4.
        Object position = getMainActivity().getData(KEY + "_position_" + cat_id);
        if (position != null) {
            gv.setSelection(Integer.parseInt(position.toString()));
        }
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved per category, so moving between categories does not carry one grid's
                // position into another.
                getMainActivity().setData(KEY + "_position_" + cat_id, view.getFirstVisiblePosition());
            }
        });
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
            // The hosting activity must implement OnFragmentInteractionListener; otherwise the
            // rethrown exception names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once detached.
        mListener = null;
    }

}
