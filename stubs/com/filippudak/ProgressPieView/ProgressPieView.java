/*
 * Stand-in for the ProgressPieView library (not served by any registry): a small pie-shaped
 * progress view with the members this app calls. See README.md.
 */
package com.filippudak.ProgressPieView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A disc whose filled slice shows the progress (0 to 100), with a text in its middle.
 */
public class ProgressPieView extends View {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint slice = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private String text = "";

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(Color.WHITE);
        slice.setColor(Color.rgb(0x8F, 0xA6, 0xC1));
        label.setColor(Color.rgb(0x22, 0x22, 0x22));
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawOval(bounds, background);
        canvas.drawArc(bounds, -90, 360f * progress / 100, true, slice);
        float baseline = bounds.centerY() - (label.descent() + label.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), baseline, label);
    }
}
