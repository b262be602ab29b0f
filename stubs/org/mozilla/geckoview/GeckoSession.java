/*
 * Stand-in for GeckoView's GeckoSession: no rendering. load() asks the NavigationDelegate on the UI
 * thread and, when allowed, records the page (loaded URIs, current URI, back history). Loads asked
 * for while the session is closed happen when it opens. Each page load in an open session connects
 * the page's content script: the previous page's port is disconnected and a new WebExtension.Port
 * is handed to the MessageDelegate registered for "browser" on the runtime's extensions.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    // the native app name the bundled content script connects to
    private static final String PAGE_NATIVE_APP = "browser";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final List<String> loadedUris = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private String currentUri;
    private String pendingUri;
    private GeckoRuntime runtime;
    private WebExtension.Port port;
    private PromptDelegate promptDelegate;
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;

    public GeckoSession() {
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        // Never consulted here, so no alert, choice or file prompt reaches the delegate as it
        // would in GeckoView.
        this.promptDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        // Stored but never called, as nothing here crashes or is killed.
        this.contentDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        this.navigationDelegate = delegate;
    }

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) {
            throw new IllegalStateException("Session is open");
        }
        this.runtime = runtime;
        runtime.attach(this);
        if (pendingUri != null) {
            String uri = pendingUri;
            pendingUri = null;
            navigate(uri);
        }
    }

    public void close() {
        if (runtime == null) {
            return;
        }
        runtime.detach(this);
        runtime = null;
        pendingUri = null;
        disconnectPage();
    }

    public void load(Loader request) {
        final String uri = request.uri;
        uiHandler.post(() -> {
            NavigationDelegate delegate = navigationDelegate;
            GeckoResult<AllowOrDeny> answer = delegate != null
                    ? delegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri)) : null;
            if (answer == null) {
                navigate(uri);
                return;
            }
            answer.accept(value -> {
                if (value == AllowOrDeny.ALLOW) {
                    runOnUiThread(() -> navigate(uri));
                }
            }, null);
        });
    }

    public void goBack() {
        uiHandler.post(() -> {
            if (runtime != null && historyIndex > 0) {
                historyIndex--;
                show(history.get(historyIndex));
            }
        });
    }

    /** Host side: every URI loaded in this session, in order (a back navigation loads again). */
    public List<String> getLoadedUris() {
        return new ArrayList<>(loadedUris);
    }

    /** Host side: the page shown now, or null. */
    public String getCurrentUri() {
        return currentUri;
    }

    /** Host side: the port of the page shown now, or null when no page is connected. */
    public WebExtension.Port getPort() {
        return port;
    }

    private void navigate(String uri) {
        if (runtime == null) {
            pendingUri = uri;
            return;
        }
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(uri);
        historyIndex = history.size() - 1;
        show(uri);
    }

    private void show(String uri) {
        currentUri = uri;
        loadedUris.add(uri);
        disconnectPage();
        for (WebExtension extension : runtime.getWebExtensionController().getInstalled()) {
            WebExtension.MessageDelegate delegate = extension.getMessageDelegate(PAGE_NATIVE_APP);
            if (delegate != null) {
                port = new WebExtension.Port(PAGE_NATIVE_APP);
                delegate.onConnect(port);
                return;
            }
        }
    }

    private void disconnectPage() {
        WebExtension.Port previous = port;
        port = null;
        if (previous != null) {
            previous.disconnectPage();
        }
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public static class Loader {
        private String uri;

        public Loader() {
        }

        public Loader uri(String uri) {
            // Only a string URI is kept, while GeckoView's Loader also takes a Uri, extra headers,
            // load flags and a referrer.
            this.uri = uri;
            return this;
        }
    }

    public interface PromptDelegate {
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                // GeckoView's LoadRequest also carries the trigger URI, target, redirect and
                // user-gesture flags, while only the URI exists here.
                this.uri = uri;
            }
        }
    }
}
