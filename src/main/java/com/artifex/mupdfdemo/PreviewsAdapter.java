/*
 * Supplies page thumbnails for the preview list of one journal's document. Each row shows a bitmap
 * from the in-memory map at once, or starts a PreviewLoader. The loader takes the bitmap from that
 * map, from a file in the journal's previews folder, or renders it through MuPDFCore and saves it
 * there. The map is keyed by row position and shared by all rows and loaders. Tapping a thumbnail
 * moves the reader view to that page and calls openPreviewList on the activity.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.iti.mymupdfsample.R;
import ua.selneza.app.FS.FileCache;

public class PreviewsAdapter extends BaseAdapter {
    /**
     * getItem and getItemId return these values, while the bitmap map, the file names and
     * rendering all use the row position instead.
     */
    protected ArrayList<Integer> ids;
    private final MuPDFCore core;
    private final MuPDFReaderView mDocView;
    private final Activity activity;
    private final int jid;
    private final FileCache fileCache;
    private boolean visible;
    // Written by the loaders' worker thread and read on the main thread.
    protected Map<Integer, Bitmap> cache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
    private final LayoutInflater inflater;

    public PreviewsAdapter(Activity activity, MuPDFCore core, MuPDFReaderView mDocView, ArrayList<Integer> ids, int jid) {
        this.ids = ids;
        this.jid = jid;
        this.core = core;
        this.visible = false;
        this.mDocView = mDocView;
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fileCache = new FileCache(activity.getBaseContext());
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        visible = true;
        // A new row is inflated on each call, so each loader writes into its own ImageView and
        // ProgressBar.
        View page = inflater.inflate(R.layout.page_pdf, null);
        final ImageView img = (ImageView) page.findViewById(R.id.image);
        final ProgressBar prBar = (ProgressBar) page.findViewById(R.id.progressBar);

        // On a map hit the bitmap is shown at once and the spinner hidden, with no background
        // work.
        if (cache.containsKey(position)) {
            Bitmap pg = cache.get(position);
            img.setImageBitmap(pg);
            prBar.setVisibility(View.GONE);
        } else {
            // On a miss a loader is started for this row's views, and it hides the spinner itself
            // when the bitmap is ready.
            new PreviewLoader(position, img, prBar).execute();
        }

        img.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The row position doubles as the page index, and openPreviewList is then
                    // called with a null view.
                    mDocView.setDisplayedViewIndexOrigin(position, activity);
                    ((MuPDFActivity) activity).openPreviewList(null);
                }}
        );
        return page;
    }

    /**
     * Loads one page bitmap off the main thread, where p is the row position used as page index
     * and as the file name.
     */
    public class PreviewLoader extends AsyncTask<String, Integer, String> {
        private final int p;
        protected ImageView img;
        private final ProgressBar prBar;

        public PreviewLoader (int p, ImageView img, ProgressBar prBar) {
            super();
            this.p = p;
            this.img = img;
            this.prBar = prBar;
        }

        @Override
        protected String doInBackground(String... params) {
            Bitmap pg = null;
            // The map is checked again here because another loader may have filled this position
            // since getView looked.
            if (cache.containsKey(p)) {
                pg = cache.get(p);
            } else {
                // Use the preview stored on disk, or render it at a height of 389 px and store it
                File f = fileCache.getFileByName(p + "", jid + "/previews");
                if (f.exists()) {
                    pg = BitmapFactory.decodeFile(f.getAbsolutePath());
                    cache.put(p, pg);
                } else {
                    PointF size = core.getPreviewPageSize(p);
                    // The width keeps the page's aspect ratio at a fixed height of 389 px: a
                    // 600×800 page gives 800/389 ≈ 2.0566, and 600/2.0566 ≈ 291.75, cast to 291.
                    int x = (int) (size.x/(size.y/389));
                    pg = core.drawPreviewPage(p, x, 389, 0, 0, x, 389);
                    cache.put(p, pg);
                    // The rendered bitmap goes into the map first and is then written to disk, so
                    // later rows and later sessions can skip rendering.
                    fileCache.saveBitmapFile(pg, jid + "/previews/" + p);
                }
            }
            final Bitmap finalPg = pg;
            // Views may only be changed on the main thread, so the result is posted there from the
            // worker.
            activity.runOnUiThread(new Runnable() {
                    public void run() {
                            img.setImageBitmap(finalPg);
                            prBar.setVisibility(View.GONE);
                    }
            });
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
