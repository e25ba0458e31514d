/*
 * Builds a dialog listing one journal's bookmarks, newest first, and tapping one makes
 * MuPDFActivity open its page. Rows are copied from the cursor into a list of name/page maps, so
 * the cursor and the database can be closed before the dialog appears. The adapter reads only that
 * list. With no bookmarks, an empty-state layout is shown in place of the list.
 */
package com.artifex.mupdfdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.iti.mymupdfsample.R;

public class BookmarksListModal {
    public static void show(final MuPDFActivity activity, int jid) {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setTitle("Закладки");

        BookmarksHelper bmHelper = new BookmarksHelper(activity);
        final Cursor bookmarks = bmHelper.getJournalBookmarks(jid);
        // On an empty cursor moveToFirst returns false and the loop below runs zero times, so no
        // column is read.
        bookmarks.moveToFirst();
        final ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // Column 3 is the bookmark name, column 2 its page
        for (int i = 0; i < bookmarks.getCount(); i++) {
            HashMap<String, String> b = new HashMap<String, String>();
            b.put("name", bookmarks.getString(3));
            b.put("page", bookmarks.getString(2));
            data.add(b);
            // The loop is bounded by getCount, so the cursor is advanced exactly once per row and
            // never read past the last one.
            bookmarks.moveToNext();
        }
        final BookmarksAdapter adapter = new BookmarksAdapter(activity, data);

        builderSingle.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The list and its click handler are set only when rows exist, and otherwise the
        // empty-state view takes their place.
        if (bookmarks.getCount() > 0) {
            builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Map<String, String> b = adapter.getItem(which);
                    // The page was read as a string, so it is parsed back: "12" becomes page 12.
                    // It came from an INTEGER column, so it parses.
                    activity.openPage(Integer.parseInt(b.get("page")));
                }
            });
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.bookmark_list_empty, null, false);
            builderSingle.setView(v);
        }
        // Closing here is possible because every row was already copied into data, and the adapter
        // never touches the cursor.
        bookmarks.close();
        bmHelper.close();
        builderSingle.show();
    }


    /**
     * Shows each copied bookmark's name in the platform's plain dialog item row, and hands whole
     * maps to the click handler through getItem.
     */
    public static class BookmarksAdapter extends BaseAdapter {
        private ArrayList<Map<String, String>> data;
        private LayoutInflater inflater;
        private final MuPDFActivity activity;

        public BookmarksAdapter(MuPDFActivity activity, ArrayList<Map<String, String>> data) {
            super();
            this.activity = activity;
            this.data = data;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(android.R.layout.select_dialog_item, null);
            TextView title = (TextView) v.findViewById(android.R.id.text1);
            title.setText(getItem(position).get("name"));
            return v;
        }
    }
}
