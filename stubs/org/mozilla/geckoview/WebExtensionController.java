/*
 * Stand-in for GeckoView's WebExtensionController: ensureBuiltIn() installs an extension bundled
 * in the app's assets ("resource://android/assets/<folder>/") once its manifest.json is there and
 * is valid JSON; else the result completes with the error. Completion is posted to the UI thread.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebExtensionController {
    private static final String ASSETS_LOCATION = "resource://android/assets/";

    private final Context context;
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    WebExtensionController(Context context) {
        this.context = context;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(final String uri, final String id) {
        final GeckoResult<WebExtension> result = new GeckoResult<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            WebExtension extension = installed.get(id);
            if (extension == null) {
                try {
                    // Only checks that the manifest exists and parses as JSON; its fields aren't
                    // checked and the parsed object is discarded, whereas GeckoView checks the
                    // manifest's contents before it installs the extension.
                    readManifest(uri);
                } catch (Exception e) {
                    result.completeExceptionally(e);
                    return;
                }
                extension = new WebExtension(uri, id);
                installed.put(id, extension);
            }
            result.complete(extension);
        });
        return result;
    }

    List<WebExtension> getInstalled() {
        return new ArrayList<>(installed.values());
    }

    void uninstallAll() {
        installed.clear();
    }

    private JSONObject readManifest(String uri) throws Exception {
        if (uri == null || !uri.startsWith(ASSETS_LOCATION)) {
            throw new IllegalArgumentException("Only resource://android/assets/ extensions can be built in: " + uri);
        }
        String folder = uri.substring(ASSETS_LOCATION.length());
        if (!folder.isEmpty() && !folder.endsWith("/")) {
            folder += "/";
        }
        try (InputStream in = context.getAssets().open(folder + "manifest.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
