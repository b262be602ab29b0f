/*
 * Stand-in for GeckoView's GeckoView: a plain FrameLayout (no rendering) that holds its session.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeckoSession getSession() {
        return session;
    }

    public void setSession(GeckoSession session) {
        // Only stores the reference: nothing is drawn, whereas GeckoView attaches the session to
        // its display so its pages show.
        this.session = session;
    }
}
