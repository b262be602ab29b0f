package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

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
}
