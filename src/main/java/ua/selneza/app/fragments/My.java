/*
 * Shows the user's journals in a grid, with a spinner above it that filters the grid by journal
 * name. The list comes from Journals.getJournals(); when it is empty, a label is shown instead of
 * the grid. The grid adapter and the spinner position are stored in the main activity's data under
 * keys starting with KEY, so returning to this page reuses the same adapter and selection. The
 * bookmark button is shown when the view is created and hidden on detach.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Map;

import ua.selneza.app.R;
import ua.selneza.app.adapters.AllAdapter;
import ua.selneza.app.models.Journals;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link My#newInstance} factory method to
 * create an instance of this fragment.
 */
public class My extends JournalsFragment{
    /**
     * Kept from onCreateView so the spinner adapter can inflate its rows later.
     */
    public LayoutInflater inflater;
    /**
     * Prefix for the activity data keys "myjournals_adapter", "myjournals_selected" and
     * "myjournals_offset".
     */
    public static  String KEY = "myjournals";
    private OnFragmentInteractionListener mListener;
    /**
     * Written under "myjournals_offset" by saveScroll.
     */
    private int scrollPosition = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment My.
     */
    public static My newInstance() {
        My fragment = new My();
        return fragment;
    }

    public My() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before anything else, because SpinnerAdapter inflates through this field.
        this.inflater = inflater;

        // Get tracker.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        // Set screen name.
        t.setScreenName("Мои журналы");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        getMainActivity().showBookmarkButton();

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_all, container, false);
        ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);

        ArrayList<Map<String, String>> journals = Journals.getJournals();
        // A null list and an empty list are treated alike: both show the label instead of the
        // grid.
        if (null != journals && journals.size() > 0) {
            render(v, pr, journals);
            pr.setVisibility(View.GONE);
        } else {
            TextView anl = (TextView) v.findViewById(R.id.noAuthLabel);
            anl.setVisibility(View.VISIBLE);
            pr.setVisibility(View.GONE);
        }

        return v;
    }

    protected void render(View v, ProgressBar pr, final ArrayList<Map<String, String>> journals) {
        // A stored adapter is reused as it is, so on later visits the grid starts from the list it
        // was built with, and the journals argument only feeds the spinner's unfiltered choice.
        AllAdapter aa = (AllAdapter) getMainActivity().getData(KEY + "_adapter");
        if (null == aa) {
            aa = new AllAdapter(getMainActivity(), journals);
            aa.setFrom("my");
        }
        final GridView gv = ((GridView) v.findViewById(R.id.grid));

        RelativeLayout categoryHeader = (RelativeLayout) v.findViewById(R.id.categoryHeader);
        Spinner dropdown = (Spinner) v.findViewById(R.id.spinner1);

        // Spinner titles from the SQL helper; position 0 counts as the unfiltered choice and every
        // later position filters by that title.
        final String[] names = getMainActivity().sqlHelper.getUniqueJournals();
        categoryHeader.setVisibility(View.VISIBLE);
        SpinnerAdapter adapter = new SpinnerAdapter(names);
        dropdown.setAdapter(adapter);

        // Switch the grid to the selected journal's issues, or to all of them for the first item
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                AllAdapter naa;
                // Each selection builds a new adapter instead of changing the stored one, so the
                // stored adapter always holds the full list.
                if (position > 0) {
                    naa = new AllAdapter(getMainActivity(), Journals.getDBJournals(names[position]));
                } else {
                    naa = new AllAdapter(getMainActivity(), journals);
                }
                naa.setFrom("my");
                gv.setAdapter(naa);
                gv.invalidate();

                // The position is stored so render can restore it next time.
                getMainActivity().setData(KEY + "_selected", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        gv.setAdapter(aa);
        gv.invalidate();

        // Stored after it is attached to the grid, so the next render reuses this adapter.
        getMainActivity().setData(KEY + "_adapter", aa);

        if (getMainActivity().getData(KEY + "_selected") != null) {
            // The stored position is an Integer, read back through toString and parsed.
            int pos = Integer.parseInt(getMainActivity().getData(KEY + "_selected").toString());
            // Only positions above 0 are restored, since the spinner already starts at the first
            // entry; setting it fires the listener above, which swaps in the filtered adapter.
            if (pos > 0) dropdown.setSelection(pos);
        }
    }

    public void onAuth() {
        // Uses the inherited v from onCreateView, so this must not be called before a view has
        // been created.
        ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView anl = (TextView) v.findViewById(R.id.noAuthLabel);
        anl.setVisibility(View.VISIBLE);
        pr.setVisibility(View.GONE);
        anl.setText("Подождите, Ваши журналы загружаются");
    }

    protected void saveScroll() {
        // Stores the current scrollPosition under the "myjournals_offset" key.
        getMainActivity().setData(KEY + "_offset", scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save scroll position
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
            // Attaching fails at once if the activity does not implement the listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        getMainActivity().hideBookmarkButton();
        // The bookmark button is hidden and the scroll state stored before the listener is
        // cleared.
        saveScroll();
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        // Marks the "my journals" tab as active in the main activity.
        getMainActivity().setActiveButton(R.id.tmy);
    }

    /**
     * Spinner adapter over a fixed array of titles, with separate layouts for the closed spinner
     * and the dropdown rows, told apart by a string tag.
     */
    private class SpinnerAdapter extends BaseAdapter {
        private String[] mItems;

        public SpinnerAdapter(String[] items) {
            mItems = items;
        }

        public void clear() {
            // Keeps the same count but replaces every title with null.
            mItems = new String[mItems.length];
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Inflate the custom layout if the passed View is null or of the other kind
            if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
                // The closed spinner and the dropdown use different layouts, so a recycled view
                // with the other tag is replaced rather than reused.
                view = inflater.inflate(R.layout.toolbar_spinner_item_actionbar,
                        parent, false);
                view.setTag("NON_DROPDOWN");
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));

            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {

            // Inflate the custom layout if the passed View is null or of the other kind
            if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
                view = inflater.inflate(R.layout.toolbar_spinner_item_dropdown,
                        parent, false);
                view.setTag("DROPDOWN");
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));
            // The first, unfiltered entry is bold in the dropdown; the rest are reset to normal
            // because recycled views may carry bold from position 0.
            if(position==0) { textView.setTypeface(null, Typeface.BOLD); } else { textView.setTypeface(null, Typeface.NORMAL); }
            return view;
        }

        private String getTitle(int position) {
            // Out-of-range positions give an empty title instead of an index exception.
            return position >= 0 && position < mItems.length ? mItems[position] : "";
        }
    }
}
