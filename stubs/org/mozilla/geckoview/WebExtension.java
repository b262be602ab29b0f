/*
 * Stand-in for GeckoView's WebExtension: keeps the message delegates per native app. A Port is the
 * connection of one loaded page's content script: the host sends page messages with
 * sendFromPage() (delivered to the PortDelegate on the UI thread) and reads what the app posted
 * with getPostedMessages().
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebExtension {
    public final String id;
    public final String location;
    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate messageDelegate, String nativeApp) {
        if (messageDelegate == null) {
            messageDelegates.remove(nativeApp);
        } else {
            messageDelegates.put(nativeApp, messageDelegate);
        }
    }

    MessageDelegate getMessageDelegate(String nativeApp) {
        return messageDelegates.get(nativeApp);
    }

    /**
     * Only onConnect is here: GeckoView's MessageDelegate also has onMessage for one-off messages,
     * which this stub never calls.
     */
    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /**
     * Lacks GeckoView's disconnect() and sender, so the app side can't close the port or see which
     * page opened it; only disconnectPage ends it.
     */
    public static class Port {
        public final String name;
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        private final List<JSONObject> postedMessages = new ArrayList<>();
        private volatile PortDelegate delegate;
        private volatile boolean connected = true;

        Port(String name) {
            this.name = name;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /**
         * The message is only stored for getPostedMessages and never reaches a page; after
         * disconnectPage it is dropped without error.
         */
        public void postMessage(JSONObject message) {
            synchronized (postedMessages) {
                if (connected) {
                    postedMessages.add(message);
                }
            }
        }

        /** Host side: the page sends a message to the app. */
        public void sendFromPage(final Object message) {
            uiHandler.post(() -> {
                PortDelegate current = delegate;
                if (connected && current != null) {
                    current.onPortMessage(message, this);
                }
            });
        }

        /** Host side: every message the app posted to the page while it was connected. */
        public List<JSONObject> getPostedMessages() {
            synchronized (postedMessages) {
                return new ArrayList<>(postedMessages);
            }
        }

        void disconnectPage() {
            synchronized (postedMessages) {
                if (!connected) {
                    return;
                }
                connected = false;
            }
            PortDelegate current = delegate;
            if (current != null) {
                current.onDisconnect(this);
            }
        }
    }
}
