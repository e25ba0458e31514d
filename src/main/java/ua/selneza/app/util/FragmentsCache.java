/*
 * Static map from a name to a JournalsFragment, so a fragment can be reused by name. Saving under
 * an existing name replaces the entry, and asking for a missing name returns null.
 */
package ua.selneza.app.util;

import java.util.HashMap;
import java.util.Map;

import ua.selneza.app.fragments.JournalsFragment;

public class FragmentsCache {
    private static Map<String, JournalsFragment> cache = new HashMap<>();

    public static void saveFragment(JournalsFragment f, String name) {
        if (hasFragment(name)) cache.remove(name);
        cache.put(name, f);
    }
    public static boolean hasFragment(String name) {
        return cache.containsKey(name);
    }
    public static JournalsFragment getFragment(String name) {
        return (hasFragment(name)) ? cache.get(name) : null;
    }
}
