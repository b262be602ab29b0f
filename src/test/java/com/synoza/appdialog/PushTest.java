/*
 * Hands Firebase token and message callbacks straight to AppFcmListenerService and
 * AppFirebaseInstanceIDService. It then checks what follows: the fcm requests AppServer records,
 * the notifications, toasts and dialogs shown, and the scripts posted to the page. setUp starts a
 * server on a free port with an empty content directory, points a new AppHost at it and adds
 * news.html as a landing page; tearDown clears the static FirebaseInstanceId token and stops the
 * server. openPage starts WebViewActivity and waits for its page. send posts a command and runs
 * the host for 100 ms, so replies that come back from other threads are in place before the
 * asserts.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;

import appserver.AppServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.AppFirebaseInstanceIDService;
import com.synoza.util.AppConstants;
import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** J9: push messages and tokens, as the host's Firebase would deliver them, and the page's push commands. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppServer server;
    private AppHost host;
    private AppFcmListenerService fcm;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(Files.createTempDirectory("content").toFile());
        server.start(0);
        host = new AppHost();
        File files = host.pointAt(server.getServerName());
        // news.html goes into the app's files directory so that a push can name it as its landing
        // page.
        Files.writeString(new File(files, "news.html").toPath(), "<html><body>news</body></html>");
        fcm = Robolectric.buildService(AppFcmListenerService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // The token is static, so clearing it keeps one test's token out of the next.
        FirebaseInstanceId.setToken(null);
        server.stop();
    }

    @Test
    public void pushReachesRunningAppAndTokensAreRegistered() throws Exception {
        WebExtension.Port port = openPage();
        // Both a new token and a refreshed one are shared with the server in order, as fcm
        // requests with method share, giving requests 0 and 1.
        fcm.onNewToken("token-1");
        FirebaseInstanceId.setToken("token-2");
        Robolectric.buildService(AppFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        List<AppServer.Request> shared = server.getRequests("fcm");
        assertEquals("share token-1", shared.get(0).param("method") + " " + shared.get(0).param("token"));
        assertEquals("share token-2", shared.get(1).param("method") + " " + shared.get(1).param("token"));

        // A foreground push: the title and message are joined by a newline into a toast because
        // alertFG is toast, the notification goes on pnChannelId, and the app opens news.html with
        // greet() waiting to run there.
        fcm.onMessageReceived(new RemoteMessage("sender", Map.of("scriptFG", "greet()", "landingPageFG", "news.html",
                "title", "Hi", "message", "Lunch", "alertFG", "toast"), new RemoteMessage.Notification("New", "Lunch"), null));
        // 300 ms of host time lets the toast, the notification and the page load all happen.
        host.run(300);
        assertEquals("Hi\nLunch", ShadowToast.getTextOfLatestToast());
        StatusBarNotification shown = manager().getActiveNotifications()[0];
        assertEquals("New", shown.getNotification().extras.getString("android.title"));
        assertEquals("pnChannelId", shown.getNotification().getChannelId());
        // The script waits for the landing page to be ready.
        WebViewActivity web = host.app.getWebViewActivity();
        assertTrue(AppHost.session(web).getCurrentUri().endsWith("/files/news.html"));
        // The landing page brings a new port, so the port is fetched again before onload is sent.
        port = AppHost.session(web).getPort();
        send(port, "onload", null);
        // greet() is the first script posted on the new port.
        assertEquals("greet()", port.getPostedMessages().get(0).getString("script"));

        // getPushState replies through the callback name as state(JSON.stringify(...)), with Y
        // while push is on, and checks the token with the server as method check, the third fcm
        // request.
        send(port, "getPushState", "state");
        assertEquals("state(JSON.stringify({\"pushState\":\"Y\"}))", port.getPostedMessages().get(1).getString("script"));
        assertEquals("check token-1", last("fcm").param("method") + " " + last("fcm").param("token"));
        send(port, "requestToken", null);
        // requestToken shares the token again off the main thread; the loop runs the host in 50 ms
        // steps, for up to 10000 ms, until the fourth fcm request arrives.
        for (long end = System.currentTimeMillis() + 10000; server.getRequests("fcm").size() < 4 && System.currentTimeMillis() < end; ) {
            host.run(50);
        }
        assertEquals("share token-1", last("fcm").param("method") + " " + last("fcm").param("token"));
    }

    @Test
    public void notificationUnlessSuppressedOrForTopic() throws Exception {
        // No web view yet: the app cannot show the message, so it is notified even when suppressed.
        fcm.onMessageReceived(message("sender", "true", null));
        assertEquals(1, manager().getActiveNotifications().length);

        openPage();
        // With the page open, neither the suppressed message nor the topic message adds a
        // notification, so only the first one is still active.
        fcm.onMessageReceived(message("sender", "true", null));
        fcm.onMessageReceived(message("/topics/news", null, null));
        host.run(200);
        assertEquals(1, manager().getActiveNotifications().length);
        // Without an alert mode the message is an alert dialog.
        assertEquals("Lunch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A message with collapse key menu is notified under notifyID_1.
        fcm.onMessageReceived(message("sender", null, "menu"));
        assertNotNull(shadowOf(manager()).getNotification(AppFcmListenerService.notifyID_1));
    }

    @Test
    public void registrationIsSwitchedAndItsStateKept() throws Exception {
        WebExtension.Port port = openPage();
        fcm.onNewToken("token-1");
        // The bridge's active and deactive return 1 when the switch succeeds, as asserted here,
        // and 2 when there is no token or no network, as the next test shows.
        WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(host.app.getWebViewActivity(), host.app.getResources());

        // deactive sends deactivate to the server, shows the deactive toast and stores false under
        // PREFTAG_FCMSTATE; reading it with a default of true makes the check fail if nothing was
        // stored.
        assertEquals(1, bridge.deactive());
        assertEquals("deactivate", last("fcm").param("method"));
        assertEquals(host.app.getString(R.string.gcm_message_deactive), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstants.getPreferences(host.app).getBoolean(AppConstants.PREFTAG_FCMSTATE, true));
        // getPushState now replies N, and asking leaves the stored state at false.
        send(port, "getPushState", "state");
        assertEquals("state(JSON.stringify({\"pushState\":\"N\"}))", port.getPostedMessages().get(0).getString("script"));
        assertFalse(AppConstants.getPreferences(host.app).getBoolean(AppConstants.PREFTAG_FCMSTATE, true));

        // active reverses every step: the server marks token-1 as on, getPushState returns Y and
        // the preference holds true, read here with a default of false.
        assertEquals(1, bridge.active());
        assertEquals("activate", last("fcm").param("method"));
        assertEquals(host.app.getString(R.string.gcm_message_active), ShadowToast.getTextOfLatestToast());
        assertTrue(server.pushState.get("token-1"));
        assertEquals("Y", bridge.getPushState());
        assertTrue(AppConstants.getPreferences(host.app).getBoolean(AppConstants.PREFTAG_FCMSTATE, false));
    }

    @Test
    public void withoutTokenOrNetworkTheUserIsTold() throws Exception {
        WebExtension.Port port = openPage();
        WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(host.app.getWebViewActivity(), host.app.getResources());

        // With no token yet, getPushState replies with an empty object and shows the
        // fcm_not_available toast, and active returns 2 with the same toast.
        send(port, "getPushState", "state");
        assertEquals("state(JSON.stringify({}))", port.getPostedMessages().get(0).getString("script"));
        assertEquals(host.app.getString(R.string.fcm_not_available), ShadowToast.getTextOfLatestToast());
        // The toast shadow is reset between steps, so each assert sees only the toast of the step
        // just before it.
        ShadowToast.reset();
        assertEquals(2, bridge.active());
        assertEquals(host.app.getString(R.string.fcm_not_available), ShadowToast.getTextOfLatestToast());

        fcm.onNewToken("token-1");
        int requests = server.getRequests("fcm").size();
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // Giving the active network empty capabilities makes the app treat it as offline, as the
        // no_internet toasts that follow show.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        ShadowToast.reset();
        send(port, "getPushState", "state");
        assertEquals(host.app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(2, bridge.deactive());
        assertEquals(host.app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Neither offline call reached the server, so the fcm request count is unchanged.
        assertEquals(requests, server.getRequests("fcm").size());
    }

    private WebExtension.Port openPage() {
        host.start(new Intent(host.app, WebViewActivity.class));
        // Waits up to 30000 ms for the page and returns its current port.
        return AppHost.session(host.runUntilPageLoaded(30000)).getPort();
    }

    private void send(WebExtension.Port port, String command, String callback) throws Exception {
        // putOpt skips a null callback, so a command without one carries no callback key; no
        // params are sent at all.
        port.sendFromPage(new JSONObject().put("command", command).putOpt("callback", callback));
        host.run(100);
    }

    private AppServer.Request last(String kind) {
        List<AppServer.Request> requests = server.getRequests(kind);
        return requests.get(requests.size() - 1);
    }

    private NotificationManager manager() {
        return host.app.getSystemService(NotificationManager.class);
    }

    private static RemoteMessage message(String from, String suppress, String collapseKey) {
        // A null suppress leaves the suppressNotification key out; collapseKey is passed through
        // as is, and null means none.
        Map<String, String> data = suppress == null ? Map.of("message", "Lunch") : Map.of("message", "Lunch", "suppressNotification", suppress);
        return new RemoteMessage(from, data, new RemoteMessage.Notification("New", "Lunch"), collapseKey);
    }
}
