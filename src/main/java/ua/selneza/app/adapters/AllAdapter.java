/*
 * Feeds a grid of journals, each a map of string fields such as id, name, fullname, number, price
 * and logo. getView builds a fresh row on each call, fills its texts and cover, and ties the row
 * to the shared Journals registry. It restores any current download progress and registers a
 * callback that updates the row from download events. The from mode steers behaviour: "my" shows
 * read or download buttons, hides the footer and allows deletion by long press, while
 * "category_-1" hides the price of free items. setSearch narrows which entries are shown without
 * changing data.
 */
package ua.selneza.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.filippudak.ProgressPieView.ProgressPieView;

import java.util.ArrayList;
import java.util.Map;

import ua.selneza.app.FS.ImageLoader;
import ua.selneza.app.MainActivity;
import ua.selneza.app.R;
import ua.selneza.app.Utils;
import ua.selneza.app.models.Journals;

public class AllAdapter extends BaseAdapter {
    private final MainActivity activity;
    private LayoutInflater inflater;
    private ArrayList<Map<String, String>> data;
    private final ImageLoader imageLoader;
    /**
     * from, cat_id and cat_title are passed on when a row opens its journal page.
     */
    private String from = "all";
    private int cat_id = 0;
    private String cat_title = "";
    /**
     * Starts as the same list as data and is replaced only by setSearch; getCount, getItem and
     * getView all read it.
     */
    private ArrayList<Map<String, String>> displayData;

    public AllAdapter(MainActivity activity, ArrayList<Map<String, String>> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getBaseContext());
        displayData = data;
    }

    public int getCount() {
        return displayData.size();
    }

    public Object getItem(int position) {
        return displayData.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a new view rather than reusing convertView, so the listeners and the
        // progress callback below belong to this row alone.
        final View v = inflater.inflate(R.layout.all_grid_item, null);
        // get values
        final TextView title = (TextView) v.findViewById(R.id.name);
        final TextView number = (TextView) v.findViewById(R.id.number);
        final TextView price = (TextView) v.findViewById(R.id.price);
        final ImageView logo = (ImageView) v.findViewById(R.id.logo);
        final Button read = (Button) v.findViewById(R.id.read);
        final Button download = (Button) v.findViewById(R.id.download);
        final Map<String, String> journal = (Map<String, String>) getItem(position);
        // id must hold an integer, or parseInt throws.
        final int jid = Integer.parseInt(journal.get("id"));

        // set values
        if (journal.get("fullname").length() > 0) {
            title.setText(journal.get("fullname"));
        } else {
            title.setText(journal.get("name"));
        }
        number.setText(journal.get("number"));


        // A missing price counts as 0; "0.00" also parses to 0 and gets the free label, while "25"
        // is shown as 25₴.
        float prc = 0;
        if (journal.get("price") != null) {
            prc = Float.parseFloat(journal.get("price"));
        }


        if (0 == prc) {
            price.setText("Бесплатно");
            Log.v("price", from);
            if (from.equals("category_-1")) {
                price.setVisibility(View.GONE);
            }
        } else {
            price.setText(journal.get("price") + "₴");
        }
        imageLoader.DisplayImage(journal.get("logo"), logo);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.openJournalPage(jid, from, cat_id, cat_title);
            }
        });

        // A journal not in the registry gets position -1, and then no progress, buttons or
        // callback are wired.
        final int pos = Journals.getJournalPosition(jid);
        if (-1 < pos) {

            // A row built during a download shows the stored percentage at once instead of waiting
            // for the next progress event.
            if (Journals.isDownloading(jid)) {
                int progress = Journals.journalGetProgress(pos);
                ProgressPieView ppv = (ProgressPieView) v.findViewById(R.id.progressPieView);
                RelativeLayout pl = (RelativeLayout) v.findViewById(R.id.progressLayout);
                ppv.setProgress(progress);
                ppv.setText(progress + "%");
                pl.setVisibility(View.VISIBLE);
            }

            final ProgressPieView ppv = (ProgressPieView) v.findViewById(R.id.progressPieView);
            final RelativeLayout pl = (RelativeLayout) v.findViewById(R.id.progressLayout);
            // Each callback posts its view changes with runOnUiThread, so they run on the UI
            // thread whatever thread reports them.
            Journals.addProgressCallback(pos, new Journals.journalCallback() {
                @Override
                public void onStart() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ppv.setProgress(0);
                            ppv.setText("0%");
                            pl.setVisibility(View.VISIBLE);

                        }
                    });
                }

                @Override
                public void onProgress(final int p) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ppv.setProgress(p);
                            ppv.setText(p + "%");
                        }
                    });
                }

                @Override
                public void onSetDownload() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pl.setVisibility(View.GONE);
                            if (from.equals("my")) {
                                read.setVisibility(View.GONE);
                                download.setVisibility(View.VISIBLE);
                                download.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onSetRead() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pl.setVisibility(View.GONE);
                            if (from.equals("my")) {
                                read.setVisibility(View.VISIBLE);
                                download.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            read.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    activity.readJournal(jid);
                }
            });

            download.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // When offline, only a toast is shown and nothing is marked.
                    if (!Utils.isOnline()) {
                        Utils.showOnlineToast(true);
                    } else {
                        // The registry is marked as downloading at 0% before the download starts,
                        // so rows rebuilt meanwhile take the in-progress branch above; the button
                        // is then disabled against a second start.
                        Journals.journalSetDownloading(pos);
                        Journals.journalSetProgress(pos, 0);

                        activity.downloadJournal(jid);
                        download.setEnabled(false);
                        ppv.setProgress(0);
                        ppv.setText("0%");
                        pl.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (from.equals("my")) {
                // A downloaded journal shows read; otherwise download shows, disabled while a
                // download runs.
                if (Journals.isDownloaded(jid)) {
                    read.setVisibility(View.VISIBLE);
                } else {
                    download.setVisibility(View.VISIBLE);
                    if (Journals.isDownloading(jid)) {
                        download.setActivated(false);
                        download.setEnabled(false);
                    }
                }
                RelativeLayout footer = (RelativeLayout) v.findViewById(R.id.footer_data);
                footer.setVisibility(View.GONE);

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        activity.deleteJournal(jid, journal.get("name"), v);
                        // Returning false leaves the long press not marked as consumed.
                        return false;
                    }
                });
            }
        }
        return v;
    }

    public void setCatId(int cat_id) {
        this.cat_id = cat_id;
    }

    public void setCatTitle(String cat_title) {
        this.cat_title = cat_title;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSearch(String search) {
        // Filters always from the full data list, so a new search does not build on the previous
        // one. An empty search shows every entry and skips the name lookup. Matching is a
        // case-insensitive substring test on name, so "og" finds "Vogue".
        ArrayList<Map<String, String>> newdata = new ArrayList<Map<String, String>>();
        for (int i = 0; i < data.size(); i++) {
            Map<String, String> journal = data.get(i);
            String jName = journal.get("name");
            if (search.length() == 0 || jName.toLowerCase().contains(search.toLowerCase())) {
                newdata.add(journal);
            }
        }
        displayData = newdata;
    }
}
