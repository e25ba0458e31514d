/*
 * Shows one page of a journal stored under Journals/<jid> on external storage as a zoomable tile
 * image, with a top bar, a lower bar holding a page slider, a preview grid and bookmark dialogs.
 * onCreate reads the intent extras, counts the page folders and reads the page's info file.
 * setView then builds the layout, slider, tile view, gestures and previews. Every page change,
 * whether by swipe, slider or rotation, goes through openPage, which starts a new instance of this
 * activity for the target page and finishes the current one. While the journal is still
 * downloading, Pages callbacks pass through two Handlers created on the main thread, and the range
 * of pages that can be opened grows.
 */
package ua.selneza.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ua.selneza.app.FS.JournalDir;
import ua.selneza.app.adapters.PreviewsAdapter;
import ua.selneza.app.modals.BookmarkModal;
import ua.selneza.app.modals.BookmarksListModal;
import ua.selneza.app.models.Journals;
import ua.selneza.app.models.Pages;
import ua.qozix.tileview.TileView;

public class ViewActivity extends Activity {
    /**
     * Swipe directions passed from the fling listener to onSwipe, where 0 means no move was long
     * enough. SWIPE_RIGHT marks a right-to-left finger move and SWIPE_LEFT a left-to-right one.
     */
    private static final int SWIPE_LEFT = 1;
    private static final int SWIPE_RIGHT = 2;
    private static final int SWIPE_UP = 3;
    private static final int SWIPE_DOWN = 4;
    /** Detects swipes on the tile view **/
    protected GestureDetector gestureDetector;
    /**
     * Built in onCreate on the main thread, so messages sent from Pages callbacks run onUpdate and
     * onDownload there, where views may be touched.
     */
    private Handler updateHandler;
    private Handler downloadHandler;
    private RelativeLayout mLowerButtons;
    private RelativeLayout mTopBar;
    private TextView mPageNumberView;
    private SeekBar mPageSlider;
    /**
     * The Configuration orientation last seen. onConfigurationChanged compares the new orientation
     * with it to detect a rotation.
     */
    private int orientation;
    /**
     * Journal id from the intent. It names the folder Journals/<jid> and is passed on to
     * bookmarks, previews and the next instance.
     */
    private int jid;
    /**
     * Used only when the journal folder is unusable, as the second argument to
     * Journals.deleteJournal.
     */
    private int position;
    protected TileView tileView;
    /**
     * Zero-based page index. Its files live in folder page + 1, and the number shown to the user
     * is page + 1.
     */
    protected int page = 1;
    /**
     * Values from the current page's info file. Index 1 is parsed as the tile view width and index
     * 2 as its height.
     */
    protected String sizes[] = {"0", "0"};
    /**
     * Last page reported by onProgress. It is written before the message is sent, so the handler
     * reads the newest value.
     */
    private int progressPage;
    private int ptcount = 0; // Total page count from dir
    /**
     * Overwritten in onCreate by the folder count, lowered there while downloading, and raised by
     * onDownload.
     */
    private int pcount; // Page count available for opening
    private boolean isDownload; // Is it a downloading journal
    private boolean rendered = false; // Indicator - rendered or not
    private boolean mButtonsVisible = true;
    private GridView mPreviewList;
    private PreviewsAdapter previewAdapter;
    /**
     * Flipped by openPreviewList each time the grid is shown or hidden.
     */
    private boolean previewOpen = false;
    /** Swipe Gesture controls **/
    protected GestureDetector.SimpleOnGestureListener simpleOnGestureListener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in setView, since window features can't be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* Get some info from previous activity */
        // Kept as a Configuration constant, the kind onConfigurationChanged compares it with.
        orientation = (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // Defaults apply when an extra is absent. Instances started by openPage set only page and
        // jid, so position falls back to 1 and pcount to -1.
        jid = getIntent().getIntExtra("jid", 0);
        page = getIntent().getIntExtra("page", 1);
        position = getIntent().getIntExtra("position", 1);
        pcount = getIntent().getIntExtra("pcount", -1);
        isDownload = Pages.isJournal(jid); // Is journal downloading?



        // Page count will be have nominal data by default
        JournalDir dir = new JournalDir(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Journals/" + jid);
        String[] dirs = dir.getDirectoriesList();
        // The page count is the number of page folders, replacing the value passed in the intent. A
        // journal folder that is missing, unreadable or empty gives -1: the journal is unavailable.
        pcount = (dirs.length > 0) ? dirs.length : -1;
        // ptcount keeps the full folder count, the bound for pages that exist. pcount may drop
        // below it while downloading.
        ptcount = pcount;

        if (isDownload) {
            // Example: if page 5 is being loaded, pcount becomes 4. A value of 0 or less leaves
            // the folder count in place.
            int pc = Pages.getCurrentPage(); // gets the page number loading for journal

            if (pc > 0)  // only pages before the one being loaded are available
                pcount = pc - 1;

        }

        // Reads the info file in the current page's folder, so page 0 reads folder 1. The values
        // size the tile view in setTileView and bound the right swipe in onSwipe.
        sizes = dir.getTxtContentArray((page + 1) + "/info");

        // With no page folders, Journals.deleteJournal is called and the activity finishes.
        // setView, the handlers and the callback are all skipped.
        if (-1 == pcount) {
            Toast.makeText(getBaseContext(),
                    "Журнал недоступен. Проверьте работоспособность карты памяти", Toast.LENGTH_SHORT).show();

            Journals.deleteJournal(jid, position);
            finish();
        }
        else {
            setView();

            updateHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Possible further action after updating
                    onUpdate(progressPage);

                }
            };

            downloadHandler = new Handler() {
                public void handleMessage(Message msg) {
                    onDownload();
                }
            };

            // Each instance registers its own callback, and every page change creates a new
            // instance.
            Pages.addCallback(new Pages.PagesCallback() {
                @Override
                public void onProgress(int page) {
                    progressPage = page;
                    updateHandler.sendEmptyMessage(0);
                }

                @Override
                public void onDownload() {
                    downloadHandler.sendEmptyMessage(0);
                }
            });
        }
    }


    /**
     * Takes the page now loading as the new count of pages that can be opened, then refreshes the
     * label and the slider range. Example: a current page of 7 gives pcount 7, slider max 6 and a
     * label ending in 7.
     */
    protected void onDownload() {
            pcount = Pages.getCurrentPage();
            updatePageNumView(page);
            mPageSlider.setMax(pcount - 1);
    }

    /**
     * Receives each progress page on the main thread. It is empty here but protected, so it can be
     * overridden.
     */
    protected void onUpdate(int page) {

    }


    /**
     * The View parameter fits the click-handler signature and is not used.
     */
    public void addBookmark(View v) {
        BookmarkModal.show(this, jid, page);
    }

    public void openBookmarksList(View v) {
        BookmarksListModal.show(this, jid);
    }
    /**
     * Creating a tileView and re-creating buttons in it
     */
    protected void setView() {

        // The tile view fills its parent. It is added to the root RelativeLayout after
        // setContentView and lies beneath the bars raised below.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);


        // Creating a tileview
        tileView = new TileView(this);
        tileView.setLayoutParams(layoutParams);

        setContentView(R.layout.activity_view);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        layout.addView(tileView);

        // Initialize Controls
        mLowerButtons = (RelativeLayout) findViewById(R.id.lowerButtons);
        mTopBar = (RelativeLayout) findViewById(R.id.topBar);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageSlider = (SeekBar) findViewById(R.id.pageSlider);

        // bringToFront moves each bar to the end of the layout's children, so both draw above the
        // tile view added just before.
        mLowerButtons.bringToFront();
        mTopBar.bringToFront();

        updatePageNumView(page);
        // The slider covers indexes 0 to pcount - 1, matching the zero-based page. For example, 12
        // pages that can be opened give a max of 11.
        mPageSlider.setMax(pcount - 1);
        mPageSlider.setProgress(page);

        Log.v("updateView", "Count: " + pcount + ", Progress: " + page);



        // A one-element array lets the anonymous listener write it. It starts at the current page,
        // so a touch without a move stays there. The page opens only when the thumb is released,
        // not on each step of a drag, since every open restarts the activity.
        final int[] gProgress = {page};

        mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic progress changes also update the label.
                updatePageNumView(progress);
                gProgress[0] = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // openPage starts a new instance for the chosen index or refuses an index beyond
                // the pages that can be opened.
                openPage(gProgress[0]);
            }
        });


        // Seting up the tileView
        setTileView();
        // Gestures for Swipe
        setupGestures();

        // Only onTap acts, toggling the bars. Every other tile view event is ignored.
        tileView.addTileViewEventListener(new TileView.TileViewEventListener() {
            @Override
            public void onZoomStart(double scale) {

            }

            @Override
            public void onZoomComplete(double scale) {

            }

            @Override
            public void onDetailLevelChanged() {

            }

            @Override
            public void onRenderStart() {

            }

            @Override
            public void onRenderComplete() {

            }

            @Override
            public void onFingerDown(int x, int y) {

            }

            @Override
            public void onFingerUp(int x, int y) {

            }

            @Override
            public void onDrag(int x, int y) {
            }

            @Override
            public void onDoubleTap(int x, int y) {
            }

            @Override
            public void onTap(int x, int y) {
                toogleButtons();
            }

            @Override
            public void onPinch(int x, int y) {
            }

            @Override
            public void onPinchStart(int x, int y) {
            }

            @Override
            public void onPinchComplete(int x, int y) {

            }

            @Override
            public void onFling(int startX, int startY, int endX, int endY) {

            }

            @Override
            public void onFlingComplete(int x, int y) {
            }

            @Override
            public void onScaleChanged(double scale) {

            }

            @Override
            public void onScrollChanged(int x, int y) {
            }
        });

        // Raised above the tile view like the bars. Its visibility is switched by openPreviewList.
        mPreviewList = (GridView) findViewById(R.id.gridView);
        mPreviewList.bringToFront();

        // The adapter holds page numbers 1 to pcount. For example, pcount 3 gives [1, 2, 3], and a
        // pcount of 0 or less gives an empty list.
        if (previewAdapter == null) {
            ArrayList<Integer> pages = new ArrayList<Integer>();

            for (int i = 1; i <= pcount; i++) {
                pages.add(i);
            }

            previewAdapter = new PreviewsAdapter(this, pages, jid);
        }


        mPreviewList.setAdapter(previewAdapter);
        mPreviewList.invalidate();

        // Lets onConfigurationChanged react to rotations only once the view exists.
        rendered = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation reopens the current page as a fresh instance, so the tile view is rebuilt for
        // the new screen shape.
        if (newConfig.orientation != orientation && rendered) {
            openPage(page);
            orientation = newConfig.orientation;
            return;
        }
    }

    /**
     * Seting up a gestures
     */
    protected void setupGestures() {
        // Classifies a fling by distance, not velocity. Horizontal checks come first, so a
        // diagonal move past the threshold on both axes counts as horizontal.
        simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int swipe = 0;
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Minimal swipe distance in pixels
                float sensitvity = displaymetrics.widthPixels / 3;

                // Right to left swipe action
                if (e1.getX() - e2.getX() > sensitvity) {
                    swipe = SWIPE_RIGHT;
                }
                // Left to right swipe action
                else if (e2.getX() - e1.getX() > sensitvity) {
                    swipe = SWIPE_LEFT;
                }
                // Bottom to top swipe action
                else if (e1.getY() - e2.getY() > sensitvity) {
                    swipe = SWIPE_UP;
                }
                // Top to bottom swipe action
                else if (e2.getY() - e1.getY() > sensitvity) {
                    swipe = SWIPE_DOWN;
                }

                // Called even when swipe is 0, a value onSwipe ignores.
                onSwipe(swipe);

                // SimpleOnGestureListener.onFling returns false, so the fling is not reported as
                // consumed.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };

        gestureDetector = new GestureDetector(simpleOnGestureListener);
    }

    /**
     * Actions on swipe
     *
     * @param swipe swipe direction
     */
    protected void onSwipe(int swipe) {
        // A left-to-right swipe turns back only when the view is scrolled fully to the left.
        float scrollX = tileView.getScrollX();
        if (SWIPE_LEFT == swipe) {
            if (0 == scrollX) {
                prev();
            }

        } else if (SWIPE_RIGHT == swipe) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            tileView.getBaseWidth();
            // A right-to-left swipe turns forward only when the right edge of the visible area
            // reaches the page width from sizes[1] scaled by zoom. Example: scroll 500, screen
            // 1080, width 1500 at scale 1.0 give 1581 >= 1500, so the next page opens.
            double zoom = tileView.getScale();
            double scroll = scrollX + displaymetrics.widthPixels + 1.0f;
            double size =  Integer.parseInt(sizes[1]) * zoom;

            if( (int)scroll >= (int)size ) {
                next();
            }
        }
    }

    /**
     * Seting a tileView to current page view
     */
    protected void setTileView() {
        tileView.setTransitionsEnabled(false);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Journals";
        path += "/" + jid;

        // Integer.parseInt throws NumberFormatException if an entry in the info file is not a
        // number.
        tileView.setSize( Integer.parseInt(sizes[1]), Integer.parseInt(sizes[2]) );

        // One detail level reads tile images, named by column and row, plus a sample image from
        // the page's folder page + 1.
        tileView.addDetailLevel(1, path + "/" + (page + 1) + "/image-%col%_%row%",
                path + "/" + (page + 1) + "/sample");

        tileView.setScale( 0.000 );
        tileView.setScaleToFit( true );
        tileView.setCacheEnabled(false);

        // Every touch on the tile view goes to the gesture detector, and its result decides
        // whether the touch counts as consumed.
        tileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

    }

    /**
     * Opens preview list
     *
     * @param v view
     */
    public void openPreviewList(View v) {
        // Each call flips the grid between VISIBLE and GONE. GONE also frees its layout space.
        if (!previewOpen) {
            previewOpen = true;
            mPreviewList.setVisibility(View.VISIBLE);
        } else {
            previewOpen = false;
            mPreviewList.setVisibility(View.GONE);
        }
    }

    /**
     * Opens previous page
     */
    protected void prev() {
        // Index 0 is the first page. Going below it restores page and opens nothing.
        page--;
        if (page < 0) {
            page++;
        } else {
            openPage(page);
        }
    }

    /**
     * Opens next page
     */
    protected void next() {
        // No bound is checked here. openPage refuses indexes past the available pages and steps
        // page back by one, undoing this increment.
        page++;
        openPage(page);
    }

    /**
     * Used as go-to method
     *
     * @param pageNumber - Page number to open
     */
    public void openPage(int pageNumber) {

        // While downloading, indexes from pcount upward are refused. Those below ptcount exist on
        // disk but are not finished, so a toast says the page is loading. Example: ptcount 10 and
        // pcount 6 make index 7 show the toast and index 10 fail silently.
        if ( isDownload ) { // If journal is downloading
            if ( pageNumber >= pcount ) {
                if ( pageNumber >= ptcount ) {
                    page--;
                    return;
                } else {
                    Toast.makeText(getBaseContext(), "Страница загружается. Пожалуйста, подождите", Toast.LENGTH_SHORT).show();
                    page--;
                    return;
                }
            }
        } else {
            // A finished journal allows indexes 0 to ptcount - 1.
            if ( pageNumber >= ptcount) {
                page--;
                return;
            }
        }

        // The tile view is torn down before the new instance starts, because this instance
        // finishes right after.
        tileView.cancelRender();
        tileView.clear();
        tileView.destroy();
        tileView = null;

        // The new instance receives only page and jid and recounts the folders itself. The
        // no-animation flag and overridePendingTransition(0, 0) make the switch look like an
        // in-place page turn.
        Intent intent = new Intent(getBaseContext(), ViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("page", pageNumber);
        intent.putExtra("jid", jid);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Detects the current screen orientation from rotation and display size
     *
     * @return screen orientation
     */
    private int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation;
        int rotation = display.getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Detects the device's natural orientation. If rotations 0 and 180 are taller than wide,
        // or 90 and 270 wider than tall, rotations map directly. Otherwise the mapping is swapped.
        // Example: rotation 0 at 1280x800 takes the else branch and returns landscape.
        if (
            ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
         ) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }


    /**
     * Runs on each tap on the tile view, and mButtonsVisible decides the direction.
     */
    private void toogleButtons() {
        if (mButtonsVisible)
            hideButtons();
        else
            showButtons();
    }

    /**
     * Show toolbars and buttons
     */
    private void showButtons() {
        // The flag flips at once, before the 200 ms animations finish, so a quick second tap
        // reverses the toggle.
        if (!mButtonsVisible) {
            mButtonsVisible = true;
            updatePageNumView(page);
            // The top bar slides down from one bar height above and the lower bar up from one
            // height below. Each is made visible as its animation starts.
            Animation topAnim = new TranslateAnimation(0.0f, 0.0f, -mTopBar.getHeight(), 0.0f);
            topAnim.setDuration(200);
            topAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    mTopBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });

            mTopBar.startAnimation(topAnim);

            Animation lowerAnim = new TranslateAnimation(0.0f, 0.0f, mLowerButtons.getHeight(), 0.0f);
            lowerAnim.setDuration(200);
            lowerAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    mLowerButtons.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });

            mLowerButtons.startAnimation(lowerAnim);
        }
    }

    /**
     * Ends the viewer without starting another instance.
     */
    public void close(View v) {
        this.finish();
    }

    /**
     * Hide toolbars and buttons
     */
    private void hideButtons() {
        if (mButtonsVisible) {
            mButtonsVisible = false;

            // When the slides end, the top bar becomes GONE and the lower bar INVISIBLE, so only
            // the lower bar keeps its layout space.
            Animation topAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mTopBar.getHeight());
            topAnim.setDuration(200);

            topAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mTopBar.setVisibility(View.GONE);
                }
            });

            mTopBar.startAnimation(topAnim);

            Animation lowerAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, mLowerButtons.getHeight());
            lowerAnim.setDuration(200);

            lowerAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mLowerButtons.setVisibility(View.INVISIBLE);
                }
            });

            mLowerButtons.startAnimation(lowerAnim);
        }

    }

    /**
     * Updates page number in toolbars
     *
     * @param index - current page
     */
    private void updatePageNumView(int index) {
        // Shows a one-based page number out of pcount. Example: index 0 with 12 pages that can be
        // opened shows 1 and 12. The slider also calls this with its progress index.
        mPageNumberView.setText(String.format("%d из %d страниц", index + 1, pcount));
    }
}
