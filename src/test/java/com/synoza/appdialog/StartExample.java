/*
 * Runs the whole app once against a local AppServer and prints what happened, with no assertions.
 * The host is pointed at the server, launched through IntentHandler, and driven until the web view
 * loads. The page's onload and a back key are then played, and the host runs on for a while. It
 * ends by listing the screens, loaded pages, server requests and posted messages.
 */
package com.synoza.appdialog;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import appserver.AppServer;

/**
 * The start (README): plays the host. Starts the app-server stand-in on 127.0.0.1, points the
 * app's info.xml at it, sends the launcher intent and runs the main looper until the web view has
 * loaded its page, then plays the page's onload and a back key press. Not a test: run it with
 * `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(new File("src/main/assets/app"));
        // Port 0: any free port, which getServerName then reports.
        server.start(0);
        try {
            AppHost host = new AppHost();
            host.pointAt(server.getServerName());
            host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(host.app, IntentHandler.class.getName()));
            // Runs the main looper until the web view has loaded its page, giving up after the
            // limit passed here.
            WebViewActivity web = host.runUntilPageLoaded(60000);
            GeckoSession session = AppHost.session(web);
            // Plays the page script: a message with command onload, sent over the session's port
            // as the page would send it.
            session.getPort().sendFromPage(new JSONObject().put("command", "onload"));
            web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Lets the effects of the back key press run before the results are printed.
            host.run(3000);
            System.out.println("screens opened: " + host.screens);
            System.out.println("pages loaded: " + session.getLoadedUris());
            for (AppServer.Request request : server.requests) {
                System.out.println("server request: " + request.kind + " " + request.path);
            }
            System.out.println("posted to the page: " + session.getPort().getPostedMessages());
        } finally {
            // In finally, so the server socket is closed even when a step throws.
            server.stop();
        }
    }
}
