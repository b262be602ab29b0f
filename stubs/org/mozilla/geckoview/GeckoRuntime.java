/*
 * Stand-in for GeckoView's GeckoRuntime: no engine; it holds the app context, the settings, the
 * built-in extensions and the sessions opened on it. shutdown() closes those sessions and drops
 * the extensions.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GeckoRuntime {
    private static GeckoRuntime defaultRuntime;

    private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();
    private final WebExtensionController webExtensionController;
    private final List<GeckoSession> sessions = new ArrayList<>();

    /**
     * Creating the runtime here starts no engine, unlike GeckoView, where creating a GeckoRuntime
     * launches the Gecko engine; only the extension controller is built.
     */
    private GeckoRuntime(Context context) {
        this.webExtensionController = new WebExtensionController(context);
    }

    public static synchronized GeckoRuntime getDefault(Context context) {
        if (defaultRuntime == null) {
            Context appContext = context.getApplicationContext();
            defaultRuntime = new GeckoRuntime(appContext != null ? appContext : context);
        }
        return defaultRuntime;
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void shutdown() {
        for (GeckoSession session : new ArrayList<>(sessions)) {
            session.close();
        }
        webExtensionController.uninstallAll();
        synchronized (GeckoRuntime.class) {
            if (defaultRuntime == this) {
                defaultRuntime = null;
            }
        }
    }

    void attach(GeckoSession session) {
        sessions.add(session);
    }

    void detach(GeckoSession session) {
        sessions.remove(session);
    }
}
