/*
 * Stand-in for the TileView library (not served by any registry): a small view with the members
 * this app calls, drawing one page from its tile files. See README.md.
 */
package ua.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an image of setSize pixels made of the tile files of a detail level (the pattern's %col%
 * and %row% count from 0) over its sample file, scaled to fit the view. A tap goes to the
 * listeners' onTap.
 */
public class TileView extends View {
    private final List<TileViewEventListener> listeners = new ArrayList<TileViewEventListener>();
    private final GestureDetector detector;
    private int baseWidth;
    private int baseHeight;
    private double scale = 1;
    private boolean scaleToFit;
    private Bitmap sample;
    private final List<Bitmap> tiles = new ArrayList<Bitmap>();
    private final List<Rect> places = new ArrayList<Rect>();

    public TileView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (TileViewEventListener listener : listeners) {
                    listener.onTap((int) e.getX(), (int) e.getY());
                }
                return true;
            }
        });
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    /**
     * Reads the sample and the tiles of this level; a tile's place follows the size of tile 0_0.
     */
    public void addDetailLevel(float detailScale, String tilePattern, String samplePath) {
        clear();
        sample = BitmapFactory.decodeFile(samplePath);
        int tileWidth = 0;
        int tileHeight = 0;
        for (int row = 0, col = 1; col > 0; row++) {
            Bitmap tile;
            for (col = 0; (tile = decode(tilePattern, col, row)) != null; col++) {
                if (tiles.isEmpty()) {
                    tileWidth = tile.getWidth();
                    tileHeight = tile.getHeight();
                }
                tiles.add(tile);
                places.add(new Rect(col * tileWidth, row * tileHeight,
                        col * tileWidth + tile.getWidth(), row * tileHeight + tile.getHeight()));
            }
        }
        invalidate();
    }

    private static Bitmap decode(String pattern, int col, int row) {
        String path = pattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        invalidate();
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
        fit();
    }

    /** Tiles are always read from their files; there is no cache to turn on. */
    public void setCacheEnabled(boolean enabled) {
    }

    /** Tiles show at once; there are no fade-in transitions. */
    public void setTransitionsEnabled(boolean enabled) {
    }

    public void addTileViewEventListener(TileViewEventListener listener) {
        listeners.add(listener);
    }

    /** Rendering is done in addDetailLevel, so nothing is left to cancel. */
    public void cancelRender() {
    }

    public void clear() {
        sample = null;
        tiles.clear();
        places.clear();
    }

    public void destroy() {
        clear();
        listeners.clear();
    }

    private void fit() {
        if (scaleToFit && baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            scale = Math.min((double) getWidth() / baseWidth, (double) getHeight() / baseHeight);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale((float) scale, (float) scale);
        canvas.clipRect(0, 0, baseWidth, baseHeight);
        if (sample != null) {
            canvas.drawBitmap(sample, null, new Rect(0, 0, baseWidth, baseHeight), null);
        }
        for (int i = 0; i < tiles.size(); i++) {
            canvas.drawBitmap(tiles.get(i), null, places.get(i), null);
        }
        canvas.restore();
    }

    /**
     * What happens on the view. This stand-in reports only taps.
     */
    public interface TileViewEventListener {
        void onZoomStart(double scale);
        void onZoomComplete(double scale);
        void onDetailLevelChanged();
        void onRenderStart();
        void onRenderComplete();
        void onFingerDown(int x, int y);
        void onFingerUp(int x, int y);
        void onDrag(int x, int y);
        void onDoubleTap(int x, int y);
        void onTap(int x, int y);
        void onPinch(int x, int y);
        void onPinchStart(int x, int y);
        void onPinchComplete(int x, int y);
        void onFling(int startX, int startY, int endX, int endY);
        void onFlingComplete(int x, int y);
        void onScaleChanged(double scale);
        void onScrollChanged(int x, int y);
    }
}
