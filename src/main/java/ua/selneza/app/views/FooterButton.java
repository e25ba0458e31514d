package ua.selneza.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A tab button of the footer. Its look follows the activated state (the background and text
 * colour selectors of the FooterButton style), which MainActivity.setActiveButton sets.
 */
public class FooterButton extends Button {
    public FooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
