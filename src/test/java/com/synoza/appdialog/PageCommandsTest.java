/*
 * Drives page commands and direct bridge calls against a WebViewActivity that PageTestBase opens,
 * and checks what the app does in response: the intents it starts, the dialogs and toasts it
 * shows, what it writes to info.xml and the requests an AppServer records. Every test calls open()
 * first, because that call fills page, host and web. Robolectric queues started intents, and
 * nextStarted reads them in order, so each send or bridge call that starts an activity is read
 * right after it. lastDialog and info read the newest shown dialog and the current info.xml.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import appserver.AppServer;
import billing.BillingStandIn;
import com.google.android.play.core.review.ReviewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends PageTestBase {

    /**
     * Asserts the chooser's action is ACTION_CHOOSER and returns the intent carried in
     * EXTRA_INTENT, so callers can check the share intent itself rather than its wrapper.
     */
    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void otherPageCommands() throws Exception {
        open();
        // Five dispatched commands run on one page in turn, each followed by its own read of the
        // started intent or shadow, so a step that starts nothing would shift every later
        // nextStarted.
        send("shareText", new JSONObject().put("text", "See you at 5").put("subject", "Meeting"), null);
        Intent chooser = nextStarted();
        // The chooser title comes from the share_using resource and not from the page's subject,
        // which travels in the inner intent.
        assertEquals(web.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = inner(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("See you at 5", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Meeting", share.getStringExtra(Intent.EXTRA_SUBJECT));

        send("showAppSettings", new JSONObject(), null);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app through a package: URI built from the app's own
        // package name, with no fragment.
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), settings.getData());

        // These params must become the URL asserted below: the room "Team Room" is form-encoded as
        // Team+Room in the path, the token goes into a jwt query, and the quoted, encoded display
        // name and the startAudioOnly flag go into the fragment.
        send("openVideoMeeting", new JSONObject().put("serverURL", "meet.example").put("room", "Team Room")
                .put("userName", "Ann Lee").put("startAudioOnly", true).put("token", "a.b.c"), null);
        Intent meeting = nextStarted();
        assertEquals(Intent.ACTION_VIEW, meeting.getAction());
        assertEquals("appdialogconnect://meet.example/Team+Room?jwt=a.b.c"
                + "#userInfo.displayName=%22Ann+Lee%22&config.startAudioOnly=true", meeting.getDataString());

        send("vibrate", new JSONObject().put("duration", 300), null);
        Vibrator vibrator = (Vibrator) web.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow records the requested duration, so the 300 from the params must
        // arrive unchanged as milliseconds.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // The launch counter on ReviewManager is static and survives across tests, so it is reset
        // here to make a count of exactly one belong to this request.
        ReviewManager.resetLaunches();
        send("requestReview", new JSONObject(), null);
        assertEquals(1, ReviewManager.getLaunchCount());
        assertEquals(web, ReviewManager.getLastLaunchActivity());
    }

    @Test
    public void optionsMenuUpdateWarnsOffline() throws Exception {
        open();
        // offline must come after open, because it changes the connectivity service of the host
        // app that open created.
        offline();
        // The update item is handled but refused, and its no_internet toast can be read only after
        // the main looper has idled.
        assertTrue(shadowOf(web).clickMenuItem(R.id.action_update));
        idle();
        assertEquals(web.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Only checks that the reset item is handled; ResetTest follows its dialog.
        assertTrue(shadowOf(web).clickMenuItem(R.id.action_reset));
    }

    @Test
    public void browserOpenedFollowsHistoryAndCloses() throws Exception {
        open();
        // The options string sets the title to News and puts the toolbar at the bottom, so the web
        // view becomes the first child of its parent.
        bridge().launchBrowser("https://news.example/a", "_blank", "title=News, toolbarposition=bottom");
        Intent started = nextStarted();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // host.start launches the captured intent, which names BrowserActivity.
        Activity browser = host.start(started);
        idle();
        XWalkView view = browser.findViewById(R.id.activity_main_view);
        ImageButton back = browser.findViewById(R.id.action_back);
        ImageButton forward = browser.findViewById(R.id.action_forward);
        assertEquals("News", ((TextView) browser.findViewById(R.id.title)).getText().toString());
        assertEquals("toolbar at the bottom", 0, ((ViewGroup) view.getParent()).indexOfChild(view));
        assertEquals("https://news.example/a", view.getUrl());
        // With no history, back and forward are disabled and drawn at alpha 130; once a button is
        // enabled it is drawn at 255.
        assertFalse(back.isEnabled());
        assertEquals(130, back.getImageAlpha());
        assertFalse(forward.isEnabled());

        // Following a link adds a history entry and enables back. Going back then enables forward
        // and disables back, and going forward again dims forward to 130.
        view.openLinkFromPage("https://news.example/b");
        idle();
        assertTrue(back.isEnabled());
        assertEquals(255, back.getImageAlpha());
        back.performClick();
        idle();
        assertEquals("https://news.example/a", view.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        assertEquals(255, forward.getImageAlpha());
        forward.performClick();
        idle();
        assertEquals("https://news.example/b", view.getUrl());
        assertEquals(130, forward.getImageAlpha());

        // The home button finishes the browser at once, with no looper run needed.
        browser.findViewById(R.id.action_home).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserWithoutUrlClosesAndDefaultsToTopToolbar() throws Exception {
        open();
        // With no options string the toolbar stays above the view, so the view's index in its
        // parent is greater than 0 and the browser stays open.
        bridge().launchBrowser("https://news.example/");
        Activity browser = host.start(nextStarted());
        XWalkView view = browser.findViewById(R.id.activity_main_view);
        assertTrue(((ViewGroup) view.getParent()).indexOfChild(view) > 0);
        assertFalse(browser.isFinishing());

        // An empty URL makes the browser finish as soon as it starts.
        bridge().launchBrowser("", null);
        assertTrue(host.start(nextStarted()).isFinishing());
    }

    @Test
    public void purchaseAnsweredUnpaidUnlocksNothing() throws Exception {
        open();
        // The purchase intent names IaBActivity only by class name. Starting it passes the SKU to
        // BillingStandIn, and because that purchase comes back unpaid, the activity finishes and
        // no script is posted to the page.
        bridge().launchPurchase("premium_upgrade");
        Intent started = nextStarted();
        assertEquals("com.synoza.appdialog.iab.IaBActivity", started.getComponent().getClassName());
        Activity purchase = host.start(started);
        assertEquals("premium_upgrade", BillingStandIn.getLastRequestedSku());
        assertTrue(purchase.isFinishing());
        idle();
        assertTrue(page.scripts().isEmpty());
    }

    @Test
    public void videoMeetingWithoutNameOrToken() throws Exception {
        open();
        // With no name and no token only the audio-only flag is left in the fragment; with the
        // flag false the URL has neither query nor fragment.
        bridge().launchVideoMeet("meet.example", "room1", null, true, null);
        assertEquals("appdialogconnect://meet.example/room1#config.startAudioOnly=true", nextStarted().getDataString());
        bridge().launchVideoMeet("meet.example", "room1", null, false, null);
        assertEquals("appdialogconnect://meet.example/room1", nextStarted().getDataString());
    }

    /**
     * Robolectric keeps shown dialogs in the order they were shown, so the last entry is the
     * dialog the latest bridge call opened.
     */
    private Dialog lastDialog() {
        return ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
    }

    /**
     * config rewrites this file, so it is read fresh on every call.
     */
    private String info() throws Exception {
        return Files.readString(new File(host.app.getFileHelper().getFilesDir(), "info.xml").toPath());
    }

    @Test
    public void configWritesNewAppIdAndRequestsUpdate() throws Exception {
        // A separate AppServer on a free port (0) serves a single index.html, so the sync request
        // that follows a changed app id can be observed; finally stops it even when an assertion
        // fails.
        File content = Files.createTempDirectory("content").toFile();
        Files.writeString(new File(content, "index.html").toPath(), "<html></html>");
        AppServer server = new AppServer(content);
        server.start(0);
        try {
            // Passing a server name makes PageDriver idle once instead of waiting for the page and
            // sending onload.
            open(server.getServerName());
            bridge().config();
            Dialog dialog = lastDialog();
            EditText appId = dialog.findViewById(R.id.demo_setting_appid);
            // The dialog starts with the current app id, sampleapp.
            assertEquals("sampleapp", appId.getText().toString());
            appId.setText("otherapp");
            dialog.findViewById(R.id.demosaveButton).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(info().contains("<app>otherapp</app>"));
            // Saving a different id also resets the full and date entries to 0, and those zeros
            // are then sent as lfsync and lsync in the sync request.
            assertTrue(info().contains("<full>0</full>") && info().contains("<date>0</date>"));
            assertTrue(ShadowToast.showedToast(web.getString(R.string.demo_setting_appid_changed)));

            // The sync runs off the main thread, so the host runs in 50 ms steps, at most 100
            // times, until the server has recorded a sync request.
            for (int i = 0; i < 100 && server.getRequests("sync").isEmpty(); i++) {
                host.run(50);
            }
            List<AppServer.Request> syncs = server.getRequests("sync");
            // The newest sync request is the one checked.
            AppServer.Request sync = syncs.get(syncs.size() - 1);
            assertEquals("otherapp", sync.param("app"));
            assertEquals("0", sync.param("lfsync"));
            assertEquals("0", sync.param("lsync"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void configWithEmptyOrSameIdChangesNothing() throws Exception {
        open();
        // info.xml is saved before both attempts, so the final comparison shows that neither save
        // wrote anything.
        String before = info();
        bridge().config();
        Dialog dialog = lastDialog();
        ((EditText) dialog.findViewById(R.id.demo_setting_appid)).setText("");
        dialog.findViewById(R.id.demosaveButton).performClick();
        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());

        bridge().config();
        // Saving the unchanged id shows the appid_nochanged toast and leaves info.xml as it was.
        lastDialog().findViewById(R.id.demosaveButton).performClick();
        assertEquals(web.getString(R.string.demo_setting_appid_nochanged), ShadowToast.getTextOfLatestToast());
        assertEquals(before, info());
    }

    @Test
    public void pushSettingsDialogShowsStateAndNeedsNetwork() throws Exception {
        open();
        // setting opens the settings dialog with the push switch on, and gcmsetting then opens a
        // second dialog, so two are shown.
        bridge().setting();
        Dialog dialog = lastDialog();
        assertTrue(dialog.isShowing());
        assertTrue("push is on", ((Switch) dialog.findViewById(R.id.gcm_msg_on)).isChecked());
        bridge().gcmsetting();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Once offline, gcmsetting opens no dialog, so the count stays at 2, and it shows the
        // no_internet toast instead.
        offline();
        bridge().gcmsetting();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(web.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
