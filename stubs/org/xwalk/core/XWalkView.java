// Stand-in for Crosswalk's XWalkView: no rendering and no network. It is a plain FrameLayout that
// keeps the navigation history of the URLs it is asked to load and reports each load to its
// resource client (started, then finished) on the main looper. The host can play a link click in
// the page with openLinkFromPage and read the current URL and the registered JavaScript objects.
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory(this);
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    /**
     * The client is kept but none of its hooks is ever called here, unlike Crosswalk, which
     * reports page UI events to it.
     */
    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        // Only stored for getJavascriptInterface; there is no page, so scripts can never call the
        // object's methods as they could in Crosswalk.
        javascriptInterfaces.put(name, object);
    }

    /** Nothing is fetched, so there is no cache to clear. */
    public void clearCache(boolean includeDiskFiles) {
    }

    /** Loads url as a new history entry; the load is reported on the main looper. */
    public void loadUrl(String url) {
        handler.post(() -> {
            navigationHistory.push(url);
            reportLoad(url);
        });
    }

    /** The URL of the current history entry, or null before the first load. */
    public String getUrl() {
        return navigationHistory.currentUrl();
    }

    /**
     * Host side: the page navigates to url (a link click). The resource client may take it over;
     * otherwise it is loaded as a new history entry.
     */
    public void openLinkFromPage(String url) {
        handler.post(() -> {
            if (resourceClient != null && resourceClient.shouldOverrideUrlLoading(this, url)) {
                return;
            }
            navigationHistory.push(url);
            reportLoad(url);
        });
    }

    /** Host side: the object registered under name with addJavascriptInterface, or null. */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    void reportLoad(String url) {
        if (resourceClient != null) {
            // Start is reported at once and finish one main-looper turn later, with no page
            // fetched in between, so finish follows start no matter what the URL is.
            resourceClient.onLoadStarted(this, url);
        }
        handler.post(() -> {
            if (resourceClient != null) {
                resourceClient.onLoadFinished(this, url);
            }
        });
    }
}
