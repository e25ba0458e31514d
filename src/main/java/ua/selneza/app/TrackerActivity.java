/*
 * Declares an empty activity on the support action-bar base class, with no behavior of its own.
 */
package ua.selneza.app;

import android.support.v7.app.ActionBarActivity;

public class TrackerActivity extends ActionBarActivity {

}
