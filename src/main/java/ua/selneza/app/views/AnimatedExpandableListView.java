package ua.selneza.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with their rows fading in and out.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int DURATION = 250;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expands at once; the new rows fade in once they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        boolean expanded = expandGroup(groupPos);
        post(new Runnable() {
            @Override
            public void run() {
                fadeRows(groupPos, 0, 1);
            }
        });
        return expanded;
    }

    /**
     * Fades the group's rows out, then collapses it.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        fadeRows(groupPos, 1, 0);
        return postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, DURATION);
    }

    /**
     * Animates the rows of the group that are on screen.
     */
    private void fadeRows(int groupPos, float from, float to) {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long position = getExpandableListPosition(first + i);
            if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(position) == groupPos) {
                View row = getChildAt(i);
                AlphaAnimation fade = new AlphaAnimation(from, to);
                fade.setDuration(DURATION);
                row.startAnimation(fade);
            }
        }
    }
}
