/*
 * Opens WebViewActivity on a fresh AppHost after appending extra tags to info.xml. The host points
 * either at an AppServer serving the bundled assets or at a given server name. After that, tests
 * act as the page through port(): post and postMessage send a message from the page without
 * running the looper, send also idles the main looper, and scripts and posted read back what the
 * app sent to the page. await keeps idling until a condition holds. close stops the server, which
 * only the no-server-name path starts.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/**
 * Plays the page for the bridge tests: opens the web view (as a notification does) on the bundled
 * app pointed at an app-server stand-in (or another server), sends {command, params, callback}
 * messages through the page's port and reads the scripts the app posts back.
 */
class PageDriver {
    /**
     * Serves src/main/assets/app. Only the constructor's null-server-name path starts it, but
     * close stops it in either case.
     */
    final AppServer server = new AppServer(new File("src/main/assets/app"));
    final AppHost host;
    final File filesDir;
    final ActivityController<WebViewActivity> controller;
    final WebViewActivity web;

    /** info: tag, value pairs added to the app's info.xml before the web view opens. */
    PageDriver(String... info) throws Exception {
        this(null, info);
    }

    /** serverName null: starts {@link #server}, waits for the page, sends onload; else idles once. */
    PageDriver(String serverName, String[] info) throws Exception {
        if (serverName == null) {
            // Port 0 lets the server choose a free port, which getServerName later reports.
            server.start(0);
        }
        // a new process: FileProvider keeps its roots per authority, and each test has its own data dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        host = new AppHost();
        filesDir = host.pointAt(serverName == null ? server.getServerName() : serverName);
        File infoXml = new File(filesDir, "info.xml");
        String xml = Files.readString(infoXml.toPath());
        // info holds tag, value pairs in order, so its length must be even. Each pair goes in just
        // before the closing </info>, so ("app", "x") adds <app>x</app>, and later pairs follow
        // earlier ones.
        for (int i = 0; i < info.length; i += 2) {
            xml = xml.replace("</info>", "<" + info[i] + ">" + info[i + 1] + "</" + info[i] + "></info>");
        }
        Files.writeString(infoXml.toPath(), xml);
        // The activity is built only after info.xml has been rewritten, so it starts with the
        // added tags.
        controller = Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup();
        if (serverName != null) {
            web = controller.get();
            idle();
        } else {
            // Waits up to 10000 ms for the page and takes the activity showing it; onload, sent
            // with no callback, then tells the app the page is ready.
            web = host.runUntilPageLoaded(10000);
            send("onload", null);
        }
    }

    WebExtension.Port port() {
        // The port is looked up on every call rather than kept in a field, so it follows whatever
        // page the session shows now.
        return AppHost.session(web).getPort();
    }

    /** Posts one page message (params as key, value pairs) without running the main looper. */
    void post(String command, String callback, Object... params) throws Exception {
        JSONObject p = new JSONObject();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException when
        // reading the value for the last key.
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        postMessage(command, p, callback);
    }

    void postMessage(String command, JSONObject params, String callback) throws Exception {
        JSONObject message = new JSONObject().put("command", command).put("params", params);
        // callback is added only when given, so a message without one has no callback key at all.
        if (callback != null) {
            message.put("callback", callback);
        }
        port().sendFromPage(message);
    }

    void send(String command, String callback, Object... params) throws Exception {
        post(command, callback, params);
        idle();
    }

    /** The scripts the app posted to the page shown now. */
    List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (JSONObject m : port().getPostedMessages()) {
            // A message with no script key still adds an entry, so indexes here match the order of
            // posted messages.
            scripts.add(m.optString("script"));
        }
        return scripts;
    }

    boolean posted(String script) {
        return scripts().contains(script);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15000 ms of wall-clock time, and the final assert then fails with
        // "condition not reached"; the 10 ms sleep leaves time for other threads to post back.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    List<AppServer.Request> calls() {
        return server.getRequests("servercall");
    }

    void close() throws Exception {
        server.stop();
    }
}
