/*
 * Static back stack of JournalsFragment instances, with the current fragment at the end of the
 * list.
 */
package ua.selneza.app.util;

import java.util.ArrayList;

import ua.selneza.app.fragments.JournalsFragment;

public class History {
    private static ArrayList<JournalsFragment> history = new ArrayList<>();

    public static void push(JournalsFragment fragment) {
        history.add(fragment);
    }
    public static JournalsFragment get(int position) {
        return history.get(position);
    }
    public static JournalsFragment back() { return back(true); }
    /**
     * Returns the entry before the current one. When delete is true it also drops the current
     * entry, so the returned fragment becomes current. For [A, B, C] it returns B and leaves [A,
     * B]; with one entry or none it returns null and changes nothing.
     */
    public static JournalsFragment back(boolean delete) {
        int c = history.size() - 2;
        JournalsFragment j = null;

        if (-1 < c) {
            j = history.get(c);
            if (delete) history.remove(c + 1);
        }

        return j;
    }
    public static JournalsFragment getCurrentFragment() {
        int c = history.size() - 1;
        return (-1 < c) ? history.get(c) : null;
    }
    public static String getCurrentFragmentName() {
        JournalsFragment j = getCurrentFragment();
        // Returns the class's simple name, or null when the history is empty.
        return (j != null) ? j.getClass().getSimpleName() : null;
    }
}
