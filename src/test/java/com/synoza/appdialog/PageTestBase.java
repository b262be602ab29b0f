/*
 * Gives the page command tests a shared setup. open builds a PageDriver and copies its host and
 * web activity into fields, so it must run before any other helper. send posts a page message and
 * idles, and bridge builds a WebViewJavaScriptInterface for direct calls. offline and nextStarted
 * change or read the host's Robolectric shadows.
 */
package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONObject;

import java.util.List;

/** Host part shared by the page command tests: the web view opened as a notification opens it. */
abstract class PageTestBase {
    PageDriver page;
    AppHost host;
    WebViewActivity web;

    void open() throws Exception {
        // A fixed server name means PageDriver starts no server and only idles once, instead of
        // waiting for the page and sending onload.
        open("127.0.0.1:9");
    }

    void open(String serverName) throws Exception {
        // No extra info.xml tags are added.
        page = new PageDriver(serverName, new String[0]);
        host = page.host;
        web = page.web;
    }

    static void idle() {
        PageDriver.idle();
    }

    /** The page sends {command, params, callback} over its port. */
    void send(String command, JSONObject params, String callback) throws Exception {
        page.postMessage(command, params, callback);
        idle();
    }

    /** The bridge object the page calls directly (public calls outside dispatch). */
    WebViewJavaScriptInterface bridge() {
        // Creates a new instance on every call, bound to the current web activity and its
        // resources.
        return new WebViewJavaScriptInterface(web, web.getResources());
    }

    /** The last script the app posted to the page. */
    String lastScript() {
        List<String> scripts = page.scripts();
        // Returns null when the app has posted nothing yet.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** No network: the connectivity service has no active network. */
    void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both shadows are changed, so neither a default-network check nor an active-network-info
        // check sees a network.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }
}
