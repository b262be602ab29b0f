/*
 * Stand-in for GeckoView's GeckoRuntimeSettings: keeps the values set.
 */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    private boolean javaScriptEnabled = true;

    GeckoRuntimeSettings() {
    }

    public GeckoRuntimeSettings setJavaScriptEnabled(boolean flag) {
        // Kept but never read, unlike GeckoView, which stops page scripts.
        this.javaScriptEnabled = flag;
        return this;
    }
}
