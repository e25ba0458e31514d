/*
 * Lists saved bookmarks grouped by journal in an animated expandable list, reading everything from
 * local storage through BookmarksHelper rather than the API. onCreateView opens the helper, and
 * loadData turns its distinct journals into id/name maps. render then queries each journal's
 * bookmarks and builds GroupItem and ChildItem trees for a new BookmarksAdapter, which is also
 * given this fragment. deleteBookmark removes a row and reruns loadData, so the whole list is
 * rebuilt. The helper lives from onCreateView to onDestroyView, where it is closed.
 */
package ua.selneza.app.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.selneza.app.R;
import ua.selneza.app.adapters.BookmarksAdapter;
import ua.selneza.app.models.Journals;
import ua.selneza.app.util.BookmarksHelper;
import ua.selneza.app.views.AnimatedExpandableListView;

public class Bookmarks extends JournalsFragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Created anew in each onCreateView and closed in onDestroyView; loadData and deleteBookmark
     * need it open.
     */
    private BookmarksHelper bookmarksHelper;
    public static String KEY = "bookmarks";

    public static Bookmarks newInstance() {
        Bookmarks fragment = new Bookmarks();
        return fragment;
    }

    public Bookmarks() {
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
        t.setScreenName("Закладки");
        t.send(new HitBuilders.AppViewBuilder().build());

        v = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        bookmarksHelper = new BookmarksHelper(getMainActivity());

        loadData();

        return v;
    }

    public void loadData() {
        Cursor jrnls = bookmarksHelper.getUniqueJournals();
        jrnls.moveToFirst();

        ArrayList<Map<String, String>> journals = new ArrayList<Map<String, String>>();

        // An empty cursor has count 0, so the loop is skipped and render gets an empty list.
        for (int i = 0; i < jrnls.getCount(); i++) {
            HashMap<String, String> j = new HashMap<String, String>();

            // Column 1 holds the journal id as text, and the name comes from Journals.getJournal
            // rather than from the cursor. Integer.parseInt throws NumberFormatException if the
            // column is not numeric.
            int jid = Integer.parseInt(jrnls.getString(1));
            Map<String, String> journal = Journals.getJournal(jid);

            j.put("id", jrnls.getString(1));
            j.put("name", journal.get("name"));

            journals.add(j);
            jrnls.moveToNext();
        }
        // The cursor is closed once all rows are copied into maps, so render works only with the
        // list.
        jrnls.close();

        render(v, journals);
    }

    protected void render(View v, ArrayList<Map<String, String>> journals) {
        List<GroupItem> items = new ArrayList<GroupItem>();

        // The no-data text is shown for an empty list, but the empty list still goes on to a new
        // adapter below.
        if (journals.size() == 0) {
            TextView notData = (TextView) v.findViewById(R.id.notData);
            notData.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < journals.size(); i++) {
            final int jid = Integer.parseInt(journals.get(i).get("id"));
            final GroupItem item = new GroupItem();

            item.title = journals.get(i).get("name");
            item.jid = jid;

            // Each journal gets its own query, so N journals cost N bookmark queries on top of the
            // journal query.
            Cursor bkmrks = bookmarksHelper.getJournalBookmarks(jid);
            bkmrks.moveToFirst();

            for (int r = 0; r < bkmrks.getCount(); r++) {
                ChildItem child = new ChildItem();
                // The bookmark columns used are 0 for the row id, 2 for the page and 3 for the
                // title.
                child.id = Integer.parseInt(bkmrks.getString(0));
                child.title = bkmrks.getString(3);
                // Pages are stored zero-based and the hint adds one, so a stored 4 reads as page
                // 5, while child.page keeps the raw 4.
                child.hint = "Страница: " + (Integer.parseInt(bkmrks.getString(2)) + 1);
                child.jid = jid;
                child.page = Integer.parseInt(bkmrks.getString(2));

                item.items.add(child);
                bkmrks.moveToNext();
            }
            bkmrks.close();

            items.add(item);
        }

        // A new adapter is built on every render, so after a delete the list is replaced rather
        // than patched.
        BookmarksAdapter adapter = new BookmarksAdapter(getMainActivity(), this);
        adapter.setData(items);
        AnimatedExpandableListView listView = (AnimatedExpandableListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        final AnimatedExpandableListView l = listView;
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (l.isGroupExpanded(groupPosition)) {
                    l.collapseGroupWithAnimation(groupPosition);
                } else {
                    l.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's default expand/collapse does
                // not also run alongside the animated one.
                return true;
            }
        });
    }

    /**
     * Nothing is written to outState; the list is rebuilt from storage in each onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
    public void onDestroyView() {
        super.onDestroyView();
        // After this, loadData can only work again once the next onCreateView has created a new
        // helper.
        bookmarksHelper.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setActiveButton() {
        getMainActivity().setActiveButton(R.id.tmy);
    }

    /**
     * The row is deleted from storage first, then loadData reads back the remaining bookmarks and
     * re-renders.
     */
    public void deleteBookmark(int id) {
        bookmarksHelper.deleteBookmark(id);
        loadData();
    }

    /**
     * One journal group. The title comes from Journals and jid from the bookmark store, and render
     * fills items in cursor order.
     */
    public static class GroupItem {
        public String title;
        public int jid;
        public List<ChildItem> items = new ArrayList<ChildItem>();
    }

    /**
     * One bookmark row. page is zero-based, and hint is the display text built from it.
     */
    public static class ChildItem {
        public int id;
        public String title;
        public String hint;
        public int jid;
        public int page;
    }

    public static class ChildHolder {
        public TextView title;
        public TextView hint;
        public ImageButton delete;
        public RelativeLayout bmLayout;
    }

    public static class GroupHolder {
        public TextView title;
    }

}
