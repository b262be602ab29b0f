package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.synoza.util.FileUtils;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the start example: installs the manifest's startup
 * provider, starts each screen the app asks for and runs the main looper.
 */
public class AppHost {
    public final AppdialogApplication app;
    public final List<String> screens = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();

    public AppHost() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synoza.appdialog.androidx-startup");
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    }

    /** Puts the bundled app into the files dir and points its info.xml at the given server. */
    public File pointAt(String serverName) throws IOException {
        File filesDir = new FileUtils(app).getFilesDir();
        FileUtils.copyAssetDir(app, "app", filesDir);
        File info = new File(filesDir, "info.xml");
        FileUtils.updateXmlElement(info, "serverprotocol", "http://");
        FileUtils.updateXmlElement(info, "servername", serverName);
        return filesDir;
    }

    /** Starts the screen the intent names, as Android would, and records it. */
    public Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screens.add(type.getSimpleName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /** Runs the main looper for about the given time, starting every screen the app asks for. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the web view shows a page with a connected bridge, or the time is up. */
    public WebViewActivity runUntilPageLoaded(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            WebViewActivity web = app.getWebViewActivity();
            GeckoSession session = web == null ? null : session(web);
            if (session != null && session.getCurrentUri() != null && session.getPort() != null) {
                return web;
            }
        }
        return null;
    }

    public static GeckoSession session(WebViewActivity web) {
        return ((GeckoView) web.findViewById(R.id.activity_main)).getSession();
    }

    private void step() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                start(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
