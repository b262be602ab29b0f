/*
 * Checks app startup in two ways. A launcher intent through IntentHandler must end on
 * files/index.html. A splash screen that is left, brought back and then given a permission answer
 * must still run its startup only once. The first test prints the screens and loaded URIs as a
 * diagnostic aid when the page is not reached. The second test serves the bundled assets from a
 * real AppServer and counts its sync requests.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.synoza.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentReachesStartPageWithBridge() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, IntentHandler.class.getName());
        host.start(launch);
        WebViewActivity web = host.runUntilPageLoaded(30000);
        System.out.println("screens: " + host.screens);
        assertNotNull(web);
        GeckoSession session = AppHost.session(web);
        System.out.println("loaded: " + session.getLoadedUris());
        assertTrue(session.getCurrentUri().endsWith("/files/index.html"));
    }

    @Test
    public void splashStartedAgainOrAnsweredAPermissionStartsUpOnce() throws Exception {
        AppServer server = new AppServer(new File("src/main/assets/app"));
        server.start(0);
        try {
            AppHost host = new AppHost();
            // the app is up to date: each startup's sync check gets "nop" and changes nothing
            server.date = AppConfig.loadFromFile(host.app, host.pointAt(server.getServerName())).getDate();
            ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // Both the restart and the permission answer below could start the startup again.
            splash.pause().stop().restart().resume(); // the user leaves the splash and comes back
            splash.get().onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            // Runs 30 rounds of 100 ms of looper time plus 100 ms of real sleep. The looper runs
            // scheduled work, while the sleep gives time to work done off the main thread, such as
            // the HTTP exchange.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // Only one startup check reached the server.
            assertEquals(1, server.getRequests("sync").size());
        } finally {
            server.stop();
        }
    }
}
