// Stand-in for Crosswalk's XWalkUIClient: the UI hooks of an XWalkView. The app overrides none of
// them, so it carries none.
package org.xwalk.core;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }
}
