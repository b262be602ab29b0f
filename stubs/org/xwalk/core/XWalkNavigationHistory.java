// Stand-in for Crosswalk's XWalkNavigationHistory: the back/forward list of an XWalkView.
// Navigating moves to an entry and loads it again (reported to the resource client).
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks Crosswalk's size, getItemAt, getCurrentIndex and clear; only the moves and the
 * back/forward checks exist.
 */
public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final XWalkView view;
    private final List<String> urls = new ArrayList<>();
    private int currentIndex = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return currentIndex > 0;
    }

    public boolean canGoForward() {
        return currentIndex < urls.size() - 1;
    }

    /** Moves steps entries back or forward; a move past either end does nothing. */
    public void navigate(Direction direction, int steps) {
        int target = direction == Direction.BACKWARD ? currentIndex - steps : currentIndex + steps;
        if (target < 0 || target >= urls.size() || target == currentIndex) {
            return;
        }
        currentIndex = target;
        view.reportLoad(urls.get(target));
    }

    /** A new page: the entries after the current one are dropped. */
    void push(String url) {
        while (urls.size() > currentIndex + 1) {
            urls.remove(urls.size() - 1);
        }
        urls.add(url);
        currentIndex = urls.size() - 1;
    }

    String currentUrl() {
        return currentIndex >= 0 ? urls.get(currentIndex) : null;
    }
}
