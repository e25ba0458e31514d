/*
 * Shows one journal's detail page. It loads the journal as a SOAP object by the id passed in the
 * arguments, fills in the name, issue number, description, price and logo, wires the buy button to
 * buy, read or download, and lists the archive issues below. The journal and its archive list are
 * stored in the main activity's data under keys built from KEY and the id, so reopening the same
 * journal renders from the stored objects without another API call. onCreate expects the arguments
 * set by newInstance, and closing returns to the stored origin with the category attached.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.FS.ImageLoader;
import ua.selneza.app.R;
import ua.selneza.app.models.Journals;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Journal#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Journal extends JournalsFragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_FROM = "from";
    private static final String ARG_CATID = "cat_id";
    private static final String ARG_CATTITLE = "cat_title";
    /**
     * Prefix for the activity data keys, giving "journal_<id>" for the journal object and
     * "journal_<id>_archive" for its archive list.
     */
    public static String KEY = "journal";
    /**
     * Set only when the network callback in onCreateView delivers the journal; a page rendered
     * from the stored copy leaves it null.
     */
    public SoapObject journal;
    private int id;
    /**
     * Origin page name, handed to closeJournalPage on close and passed on to archive items so they
     * return to the same place.
     */
    private String from;
    private int cat_id;
    private String cat_title;
    private OnFragmentInteractionListener mListener;
    private ImageLoader imageLoader;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Journal.
     */
    public static Journal newInstance(int id, String from, int cat_id, String cat_title) {
        // Values go into the arguments Bundle rather than fields, because the framework restores
        // arguments when it recreates the fragment through the empty constructor.
        Journal fragment = new Journal();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_FROM, from);
        args.putInt(ARG_CATID, cat_id);
        args.putString(ARG_CATTITLE, cat_title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so all setup must come
     * from the arguments.
     */
    public Journal() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (id 0, from and cat_title null), so the
        // page would request journal 0.
        if (getArguments() != null) {
            id = getArguments().getInt(ARG_ID);
            from = getArguments().getString(ARG_FROM);
            cat_id = getArguments().getInt(ARG_CATID);
            cat_title = getArguments().getString(ARG_CATTITLE);
        }

        // Created per fragment and shared by render and renderArchive for the main logo and every
        // archive thumbnail.
        imageLoader = new ImageLoader(getActivity().getBaseContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get tracker.
        Tracker t = ua.selneza.app.util.Tracker.getTracker();
        // Set screen name.
        t.setScreenName("Журнал");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // The layout is assigned to the inherited field v, not a local, because the asynchronous
        // callback below renders into it after this method has returned.
        getMainActivity().hideTopBar();

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_journal, container, false);

        final ProgressBar pr = (ProgressBar) v.findViewById(R.id.progressBar);
        ImageButton close = (ImageButton) v.findViewById(R.id.closeBtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeJournal();
            }
        });

        // The stored journal is looked up first; only on a miss is the API called, and the result
        // is stored after it has been rendered.
        SoapObject jCache = (SoapObject) getMainActivity().getData(KEY + "_" + id);
        if (jCache == null) {
            getMainActivity().apiHelper.findJournal(id, new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object response) {
                    journal = (SoapObject) response;
                    pr.setVisibility(View.GONE);
                    // Rendering happens in the callback, so the progress bar stays visible until
                    // the response arrives.
                    render(v, journal);

                    getMainActivity().setData(KEY + "_" + id, journal);
                }
            });
        } else {
            // The stored object is rendered at once, so the progress bar is hidden right away.
            pr.setVisibility(View.GONE);
            render(v, jCache);
        }

        return v;
    }

    protected void render(View v, SoapObject journal) {
        // Parsed up front because the click handlers below need the numeric id; a missing or
        // non-numeric "id" throws here before anything is shown.
        final int jid = Integer.parseInt(journal.getPropertyAsString("id"));

        ImageView logo = (ImageView) v.findViewById(R.id.journalLogo);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView number = (TextView) v.findViewById(R.id.number);
        TextView price = (TextView) v.findViewById(R.id.price);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        LinearLayout archive = (LinearLayout) v.findViewById(R.id.archive);
        ScrollView sv = (ScrollView) v.findViewById(R.id.scrollView);
        Button buy = (Button) v.findViewById(R.id.buy);

        String jname = journal.getPropertySafelyAsString("name");
        String onlyname = journal.getPropertySafelyAsString("onlyname");
        // The issue number is the full name with the short name and one space removed, e.g. name
        // "Garden №12" and onlyname "Garden" give "№12"; if onlyname does not appear that way, the
        // whole name is shown as the number.
        String jnumber = jname.replace(onlyname + " ", "");
        name.setText(journal.getPropertyAsString("onlyname"));
        number.setText(jnumber);

        String d = journal.getPropertySafelyAsString("detailed_description", "");
        if (d.trim().length() > 0) {
            // Parsed twice: the first pass turns entity-escaped markup into plain text, and the
            // second renders that text as HTML. So "&lt;b&gt;x&lt;/b&gt;" ends up as a bold "x".
            String plain = Html.fromHtml(d).toString(); // Plain String Returned

            desc.setText(Html.fromHtml(plain));
            // An empty or whitespace-only description hides the whole scroll view instead of
            // showing an empty box.
            sv.setSmoothScrollingEnabled(true);
        } else {
            sv.setVisibility(View.GONE);
        }

        // The parsed value only decides between the free label and the raw string; "25.00" is
        // shown as "25.00" followed by the hryvnia sign, not reformatted.
        final float prc = Float.parseFloat(journal.getPropertyAsString("price"));
        if (0 == prc) {
            price.setText("Цена за выпуск: Бесплатно");
        } else {
            price.setText("Цена за выпуск: " + journal.getPropertyAsString("price") + "\u20b4");
        }

        // Checked in order: a paid journal not in the user's list always goes to purchase, even if
        // downloaded; otherwise a downloaded one opens for reading; anything else (free, or owned
        // but not downloaded) gets the download action.
        if (!Journals.isMyJournal(jid) && 0 != prc) {
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().BuyJournal(view);
                }
            });
        } else if (Journals.isDownloaded(jid)) {
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().readJournal(jid);
                }
            });
            buy.setText("Читать");
        } else {
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A free journal not yet in the list is added first, built from this journal's
                    // properties, so the "my" page it switches to can show it.
                    if (!Journals.isMyJournal(jid)) {
                        Map<String, String> jm = new HashMap<String, String>();
                        jm.put("id", String.valueOf(jid));
                        jm.put("name", journal.getPropertyAsString("onlyname"));
                        jm.put("logo", journal.getPropertyAsString("logo"));
                        jm.put("format", journal.getPropertyAsString("format"));
                        jm.put("price", journal.getPropertyAsString("price"));
                        jm.put("fullname", journal.getPropertyAsString("name"));
                        Journals.addJournal(jm);
                    }
                    // The page is switched to "my" before the download starts.
                    getMainActivity().closeJournalPage("my", null);
                    getMainActivity().downloadJournal(jid);
                }
            });
            buy.setText("Загрузить");
        }

        imageLoader.DisplayImage(journal.getPropertyAsString("logo"), logo);

        // A missing or non-numeric "alid" throws here, after the rest of the page has been filled.
        loadArchive(archive, Integer.parseInt(journal.getPropertyAsString("alid")));
    }

    public void loadArchive(final LinearLayout archive, int alid) {
        // Stored under the current journal's id, not under alid, so each journal page keeps its
        // own archive list.
        ArrayList<Map<String, String>> jaCache = (ArrayList<Map<String, String>>) getMainActivity().getData(KEY + "_" + id + "_archive");
        if (jaCache == null) {
            getMainActivity().apiHelper.getJournalListFromArchive(alid, new ApiHelper.ApiHelperCallback() {
                @Override
                public void onLoad(Object responseArchive) {
                    renderArchive(archive, (ArrayList<Map<String, String>>) responseArchive);
                    getMainActivity().setData(KEY + "_" + id + "_archive", responseArchive);
                }
            });
        } else {
            renderArchive(archive, jaCache);
        }
    }

    public void renderArchive(final LinearLayout archive, ArrayList<Map<String, String>> data) {
        LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are removed first, so rendering again replaces the list instead of appending to
        // it.
        archive.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            // Inflated without a parent, so the layout's own params are not applied; the params
            // set on mlayout below supply full width, wrapped height and a 20-pixel right margin.
            View av = inflater.inflate(R.layout.all_grid_item, null);
            TextView title = (TextView) av.findViewById(R.id.name);
            TextView anumber = (TextView) av.findViewById(R.id.number);
            TextView aprice = (TextView) av.findViewById(R.id.price);
            ImageView alogo = (ImageView) av.findViewById(R.id.logo);

            final Map<String, String> j = data.get(i);
            title.setText(j.get("name"));
            anumber.setText(j.get("number"));

            // A null or non-numeric "price" in any archive entry throws here and stops the rest of
            // the list.
            float prc = Float.parseFloat(j.get("price"));
            if (0 == prc) {
                aprice.setText("Бесплатно");
            } else {
                aprice.setText(j.get("price") + "\u20b4");
            }
            imageLoader.DisplayImage(j.get("logo"), alogo);

            av.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the archive issue with this page's origin and category, so closing it
                    // returns to the same place as closing this one.
                    getMainActivity().openJournalPage(Integer.parseInt(j.get("id")), from, cat_id, cat_title);
                }
            });

            RelativeLayout ml = (RelativeLayout) av.findViewById(R.id.mlayout);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 20, 0);
            ml.setLayoutParams(layoutParams);

            archive.addView(av);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement the listener fails at once with a
        // message naming that activity.
        try {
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
        // Resets the activity's buy-click flag whenever this page is detached.
        getMainActivity().journalBuyClicked = false;
    }

    public void closeJournal() {
        // The category id and title go back with the origin, so the origin page can restore the
        // category it came from.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cat_id", cat_id);
        data.put("cat_title", cat_title);
        getMainActivity().closeJournalPage(from, data);
    }

    public int getJournalId() {
        // The id read from the arguments, 0 when none were given.
        return id;
    }

    public interface JournalLoadCallback {
        public void onLoad(Object response);
    }
}
