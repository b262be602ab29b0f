// Stand-in for Crosswalk's XWalkPreferences: process-wide boolean settings, kept in memory.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public final class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    private XWalkPreferences() {
    }

    public static synchronized void setValue(String key, boolean enabled) {
        // Any key is kept, and nothing reads it but getValue, while Crosswalk's preferences change
        // how its views behave.
        values.put(key, enabled);
    }

    /** Host side: the value set for key, false when never set. */
    public static synchronized boolean getValue(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }
}
