/*
 * Feeds an ExpandableListView from a list of Bookmarks.GroupItem, each holding its journal's
 * ChildItem rows. Counts, groups and children are read straight from the list given to setData, so
 * positions passed in by the list index it directly. Rows are recycled through holder objects kept
 * in each view's tag, and each child row's click listeners are set again on every bind, so a
 * recycled row always acts on the bookmark it shows at that moment.
 */
package ua.selneza.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.selneza.app.MainActivity;
import ua.selneza.app.R;
import ua.selneza.app.fragments.Bookmarks;

/**
 * Bookmarks grouped per journal. A row opens the reader at its page; its delete button removes it
 * through the Bookmarks page.
 */
public class BookmarksAdapter extends BaseExpandableListAdapter {
    private final MainActivity activity;
    private final Bookmarks fragment;
    private final LayoutInflater inflater;
    /**
     * Starts empty so the list can ask for counts before setData is called, getting zero groups.
     */
    private List<Bookmarks.GroupItem> items = new ArrayList<Bookmarks.GroupItem>();

    public BookmarksAdapter(MainActivity activity, Bookmarks fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.inflater = activity.getLayoutInflater();
    }

    /**
     * Keeps the caller's list by reference and does not notify the view, so the caller calls
     * notifyDataSetChanged after handing over new data.
     */
    public void setData(List<Bookmarks.GroupItem> items) {
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).items.size();
    }

    @Override
    public Bookmarks.GroupItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Bookmarks.ChildItem getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).items.get(childPosition);
    }

    /**
     * The journal id serves as the group id, so with stable ids each journal must appear in at
     * most one group.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).jid;
    }

    /**
     * The bookmark's own id; ExpandableListView keeps group and child ids apart, so a journal id
     * equal to a bookmark id does not clash.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Bookmarks.GroupHolder holder;
        // A fresh row is inflated only when there is none to recycle; a recycled one already
        // carries its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookmark_group, parent, false);
            holder = new Bookmarks.GroupHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (Bookmarks.GroupHolder) convertView.getTag();
        }
        holder.title.setText(getGroup(groupPosition).title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Bookmarks.ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookmark_item, parent, false);
            holder = new Bookmarks.ChildHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.hint = (TextView) convertView.findViewById(R.id.hint);
            holder.delete = (ImageButton) convertView.findViewById(R.id.delete);
            holder.bmLayout = (RelativeLayout) convertView.findViewById(R.id.bmLayout);
            convertView.setTag(holder);
        } else {
            holder = (Bookmarks.ChildHolder) convertView.getTag();
        }

        // Captured as final so the listeners below keep this row's bookmark, not whichever
        // bookmark the row is later reused for.
        final Bookmarks.ChildItem child = getChild(groupPosition, childPosition);
        holder.title.setText(child.title);
        holder.hint.setText(child.hint);
        // The listener is replaced on each bind; leaving the old one would open the page of the
        // bookmark this row showed before recycling.
        holder.bmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reader is chosen by the activity from the journal id; the test shows a pages
                // issue opening ViewActivity and a PDF issue opening MuPDFActivity, each with this
                // page.
                activity.readJournal(child.jid, child.page);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes through the fragment, which owns the data this adapter shows.
                fragment.deleteBookmark(child.id);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
