/*
 * Checks the notifications the page asks for through its bridge: posting and removing them,
 * scheduling them with WorkManager, and answering permission checks and requests. Each test builds
 * its own AppHost and opens the start page with openPage, which also hands WorkManager this test's
 * app. Commands are then pushed into the bridge port with send. The scripts the app posts back are
 * read from the same port, in the order they were sent.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** J8: notifications the page shows, schedules (WorkManager) and removes; the permission. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void pageShowsRemovesAndSchedulesNotifications() throws Exception {
        AppHost host = new AppHost();
        File files = host.pointAt("127.0.0.1:9");
        Files.writeString(new File(files, "news.html").toPath(), "<html><body>news</body></html>");
        WebExtension.Port port = openPage(host);
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);

        // Parameters use unquoted keys and values, which org.json's lenient parser accepts; sticky
        // must yield an ongoing notification.
        send(host, port, "showNotification", "{id:7,sticky:true,title:Hello,text:World,landingPage:'news.html',"
                + "timeoutMs:60000,channelId:news,channelName:News}");
        StatusBarNotification shown = manager.getActiveNotifications()[0];
        Notification n = shown.getNotification();
        assertEquals(7, shown.getId());
        assertEquals("news", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("news"));
        assertEquals(R.mipmap.icon, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The intent the notification would start: the splash screen, with the landing page as an
        // extra.
        Intent open = opens(n.contentIntent);
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news.html", open.getStringExtra("landingPage"));
        host.start(open);
        host.run(300);
        // Starting that intent ends with the web view showing the landing page from the files
        // folder.
        assertTrue(AppHost.session(host.app.getWebViewActivity()).getCurrentUri().endsWith("/files/news.html"));

        send(host, port, "removeNotification", "{id:7}");
        assertEquals(0, manager.getActiveNotifications().length);

        // Due in 2 to 3 s: not before, then posted by WorkManager's own scheduling.
        send(host, port, "scheduleNotification", "{id:meeting,title:Meeting,body:'Room 4',landingPage:'news.html',frequency:none,"
                + "datetime:'" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(System.currentTimeMillis() + 3000)) + "'}");
        // The datetime is three seconds ahead in the yyyyMMdd'T'HHmmss form, so the work is queued
        // but no notification is active yet.
        assertEquals(WorkInfo.State.ENQUEUED, work("meeting").get(0).getState());
        assertEquals(0, manager.getActiveNotifications().length);
        // Waits on the wall clock for up to 20 s, running the host in 100 ms steps, until
        // WorkManager posts the notification.
        for (long end = System.currentTimeMillis() + 20000; manager.getActiveNotifications().length == 0 && System.currentTimeMillis() < end; ) {
            host.run(100);
        }
        StatusBarNotification posted = manager.getActiveNotifications()[0];
        assertEquals("Meeting", posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        // The id put into the work data is read back: it is never the default 0.
        assertNotEquals(0, posted.getId());
        Intent tap = opens(posted.getNotification().contentIntent);
        // A scheduled notification opens the web view directly rather than through the splash
        // screen.
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        host.start(tap);
        // The activity just started is the last one the host tracks.
        WebViewActivity opened = (WebViewActivity) host.activities.get(host.activities.size() - 1);
        host.run(300);
        assertTrue(AppHost.session(opened).getCurrentUri().endsWith("/files/news.html"));
    }

    @Test
    public void onlyParsableTimesScheduleAndDeleteCancels() throws Exception {
        AppHost host = new AppHost();
        host.pointAt("127.0.0.1:9");
        WebExtension.Port port = openPage(host);

        // A time without seconds is still parsed and queued, while text that is not a time queues
        // no work at all.
        send(host, port, "scheduleNotification", "{id:short,title:T,body:B,datetime:'20990101T0800',frequency:none}");
        send(host, port, "scheduleNotification", "{id:bad,title:T,body:B,datetime:'tomorrow',frequency:none}");
        assertEquals(WorkInfo.State.ENQUEUED, work("short").get(0).getState());
        assertTrue(work("bad").isEmpty());

        send(host, port, "deleteNotification", "{id:short}");
        // Deleting by id cancels the queued work, which stays listed with the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, work("short").get(0).getState());
    }

    @Test
    public void permissionIsAnsweredWithYesOrNo() throws Exception {
        AppHost host = new AppHost();
        host.pointAt("127.0.0.1:9");
        WebExtension.Port port = openPage(host);
        WebViewActivity web = host.app.getWebViewActivity();
        String permission = Manifest.permission.POST_NOTIFICATIONS;

        shadowOf(host.app).denyPermissions(permission);
        // A check answers through its callback with N or Y, according to the permission state at
        // that moment.
        send(host, port, "checkNotificationPermission", "{}", "denied");
        shadowOf(host.app).grantPermissions(permission);
        send(host, port, "checkNotificationPermission", "{}", "granted");

        send(host, port, "requestNotificationPermission", "{}", "asked");
        assertEquals(permission, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(web).getLastRequestedPermission().requestCode;
        // Each result for the request's code is answered to "asked" in turn, so N and then Y
        // follow the two results.
        web.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        web.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(100);

        List<JSONObject> posted = port.getPostedMessages();
        // Check answers are wrapped in JSON.stringify, while request answers are a quoted JSON
        // string; the four messages arrive in the order they were sent.
        assertEquals("denied(JSON.stringify({\"permission\":\"N\"}))", posted.get(0).getString("script"));
        assertEquals("granted(JSON.stringify({\"permission\":\"Y\"}))", posted.get(1).getString("script"));
        assertEquals("asked('{\"permission\":\"N\"}')", posted.get(2).getString("script"));
        assertEquals("asked('{\"permission\":\"Y\"}')", posted.get(3).getString("script"));
    }

    /** Starts the web view on the bundled start page and gives its bridge port. */
    private static WebExtension.Port openPage(AppHost host) {
        // androidx.startup initializes WorkManager once per JVM, with the first test's app: as a
        // new process would, give this test's app its own.
        if (WorkManagerImpl.getInstance().getApplicationContext() != host.app) {
            // A default configuration, with a task executor built from it, replaces the instance
            // for the rest of the JVM.
            Configuration configuration = new Configuration.Builder().build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(host.app, configuration,
                    new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        }
        host.start(new Intent(host.app, WebViewActivity.class));
        // Waits for the start page to load, then returns the session's bridge port.
        return AppHost.session(host.runUntilPageLoaded(30000)).getPort();
    }

    private static void send(AppHost host, WebExtension.Port port, String command, String params) throws Exception {
        send(host, port, command, params, null);
    }

    private static void send(AppHost host, WebExtension.Port port, String command, String params, String callback) throws Exception {
        // putOpt leaves the callback out when it is null; the 100 ms run lets the command take
        // effect before the caller asserts.
        port.sendFromPage(new JSONObject().put("command", command).put("params", new JSONObject(params)).putOpt("callback", callback));
        host.run(100);
    }

    private static List<WorkInfo> work(String tag) throws Exception {
        // Blocks on the future until WorkManager answers; an empty list means no work was ever
        // enqueued with that tag.
        return WorkManager.getInstance().getWorkInfosByTag(tag).get();
    }

    private static Intent opens(PendingIntent intent) {
        // The intent the PendingIntent wraps, obtained without sending it.
        return shadowOf(intent).getSavedIntent();
    }
}
