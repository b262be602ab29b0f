/*
 * Stand-in for GeckoView's GeckoSessionSettings: keeps the values set.
 */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    /**
     * Nothing in this stub reads these values, while in GeckoView the session applies them to the
     * pages it loads.
     */
    private boolean allowJavascript = true;
    private String userAgentOverride;

    GeckoSessionSettings() {
    }

    public void setAllowJavascript(boolean value) {
        this.allowJavascript = value;
    }

    public void setUserAgentOverride(String value) {
        this.userAgentOverride = value;
    }
}
