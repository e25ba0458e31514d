/*
 * Stand-in for the MuPDF viewer (a renderer, not rebuilt here): shows one page of the document
 * as a picture fitted to the screen. See README.md.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class MuPDFReaderView extends ImageView {
    private final MuPDFCore core;
    private int current;

    public MuPDFReaderView(Context context, MuPDFCore core) {
        super(context);
        this.core = core;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /**
     * Shows the page (kept within the document), drawn to fit the activity's screen, and tells a
     * MuPDFActivity which page is shown.
     */
    public void setDisplayedViewIndexOrigin(int page, Activity activity) {
        current = Math.max(0, Math.min(page, core.countPages() - 1));
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        PointF size = core.getPreviewPageSize(current);
        float scale = Math.min(screen.widthPixels / size.x, screen.heightPixels / size.y);
        int w = Math.max(1, (int) (size.x * scale));
        int h = Math.max(1, (int) (size.y * scale));
        setImageBitmap(core.drawPreviewPage(current, w, h, 0, 0, w, h));
        if (activity instanceof MuPDFActivity) {
            ((MuPDFActivity) activity).onPageShown(current);
        }
    }
}
