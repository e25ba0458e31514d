/*
 * Shows the subcategories of one category, whose id and title arrive through the arguments Bundle
 * built by newInstance. onCreateView renders from the stored list or from the API callback, and
 * render reuses or builds an adapter tagged "category". saveScroll stores the scroll spot on state
 * save and on detach. Every store key ends with the cat_id, which keeps each category's list,
 * adapter, position and offset apart. For cat_id 7 the keys are category_7, category_adapter_7,
 * category_position_7 and category_offset_7.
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

public class Category extends JournalsFragment {
    private static final String ARG_CATID = "cat_id";
    private static final String ARG_TITLE = "title";
    public static String KEY = "category";
    public int lvp = 0;
    private int cat_id;
    private String title;
    private OnFragmentInteractionListener mListener;

    /**
     * The values go into arguments so they survive the framework re-creating the fragment through
     * the empty constructor.
     */
    public static Category newInstance(int cat_id, String title) {
        Category fragment = new Category();
        Bundle args = new Bundle();
        args.putInt(ARG_CATID, cat_id);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public Category() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, cat_id stays 0 and title null, so every key ends in _0.
        if (getArguments() != null) {
            cat_id = getArguments().getInt(ARG_CATID);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        t.setScreenName("Категория");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_category, container, false);
        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView tv = (TextView) v.findViewById(R.id.notData);
        TextView catName = (TextView) v.findViewById(R.id.catName);
        // The header shows the title at once, before the subcategory list arrives.
        catName.setText(title);


        Object cats_obj = getMainActivity().getData(KEY + "_" + cat_id);

        if (cats_obj == null) {
            getMainActivity().apiHelper.getSubCategoryList(cat_id, title, new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    ArrayList<Map<String, String>> categories = (ArrayList<Map<String, String>>) response;
                    render(v, pr, categories);

                    // The list is stored under this category's key after rendering, so opening the
                    // same category again skips the request.
                    getMainActivity().setData(KEY + "_" + cat_id, categories);
                }
            });

            // Offline, the spinner gives way to the no-data text right after the request is sent,
            // not in its callback.
            if (!Utils.isOnline()) {
                pr.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            // The unchecked cast relies on this category's key holding the list stored by the
            // callback above.
            ArrayList<Map<String, String>> cats = (ArrayList<Map<String, String>>) cats_obj;
            render(v, pr, cats);
        }

        return v;
    }

    protected void render(View v, ProgressBar pr, ArrayList<Map<String, String>> categories) {
        CategoriesAdapter ca = (CategoriesAdapter) getMainActivity().getData(KEY + "_adapter_" + cat_id);
        if (ca == null) {
            ca = new CategoriesAdapter(getMainActivity(), categories);
            // Only a new adapter is tagged; a reused one keeps its tag.
            ca.setFrom("category");
        }

        ListView lv = (ListView) v.findViewById(R.id.list);

        lv.setAdapter(ca);
        lv.invalidate();
        pr.setVisibility(View.GONE);

        // Keying the adapter by cat_id means a category never reuses an adapter holding another
        // category's rows.
        getMainActivity().setData(KEY + "_adapter_" + cat_id, ca);

        // The scroll keys carry the cat_id too, so each category keeps its own position and offset.
        Object offset = getMainActivity().getData(KEY + "_offset_" + cat_id);
        Object position = getMainActivity().getData(KEY + "_position_" + cat_id);
        // Restoring needs both values. A position of 3 with offset -20 brings item 3 back with 20
        // pixels hidden above the list's edge.
        if (offset != null && position != null) {
            int o = Integer.parseInt(offset.toString());
            int p = Integer.parseInt(position.toString());
            lv.setSelectionFromTop(p, o);
        }
    }

    /**
     * Records the first visible item and its pixel top, which is 0 when the list has no child
     * views. Both go into this category's scroll keys.
     */
    protected void saveScroll() {
        ListView lv = (ListView) v.findViewById(R.id.list);
        int lastViewedPosition = lv.getFirstVisiblePosition();
        View lvc = lv.getChildAt(0);
        int top = (lvc != null) ? lvc.getTop() : 0;


        getMainActivity().setData(KEY + "_position_" + cat_id, lastViewedPosition);
        getMainActivity().setData(KEY + "_offset_" + cat_id, top);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the scroll spot is kept, in the store rather than in outState.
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
        // The spot is saved here too, so it is stored whichever of detach or state save runs.
        saveScroll();
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        getMainActivity().setActiveButton(R.id.tcat);
    }

}
