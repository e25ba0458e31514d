/*
 * Shows page thumbnails for one journal, each list entry being a page number. getView loads the
 * thumbnail from Journals/<jid>/<page>/logo on external storage through FileCache. On a tap it
 * asks the hosting ViewActivity to open that page and then calls openPreviewList(null).
 */
package ua.selneza.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import ua.selneza.app.FS.FileCache;
import ua.selneza.app.R;
import ua.selneza.app.ViewActivity;

public class PreviewsAdapter extends BaseAdapter {
    private final Activity activity;
    protected ArrayList<Integer> ids;
    private final LayoutInflater inflater;
    private final FileCache fileCache;
    private final int jid;

    public PreviewsAdapter(Activity activity, ArrayList<Integer> pages, int p_jid) {
        ids = pages;
        jid = p_jid;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileCache = new FileCache(activity.getBaseContext());
    }

    public int getCount() {
        return ids.size();
    }

    public Object getItem(int position) {
        return ids.get(position);
    }

    public long getItemId(int position) {
        // The page number doubles as the item id.
        return ids.get(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final View page = inflater.inflate(R.layout.page, null);
        final ImageView img = (ImageView) page.findViewById(R.id.image);
        final int pg = ids.get(position);
        // getFileByName creates the page folder if it is missing, so looking up an absent
        // thumbnail leaves an empty folder; decodeFile then returns null and the image stays
        // blank.
        File logo = fileCache.getFileByName("logo", jid +"/" + pg);
        Bitmap bmp = BitmapFactory.decodeFile(logo.getAbsolutePath());
        img.setImageBitmap(bmp);
        // The handler passes pg - 1, so page 3 opens with 2; the activity must be a ViewActivity
        // or the cast throws.
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ViewActivity) activity).openPage(pg - 1);
                ((ViewActivity) activity).openPreviewList(null);
            }
        });
        return page;
    }
}
