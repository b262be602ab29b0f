/*
 * Drives the app's content-update job and its lazy loading against a local AppServer that serves
 * the content folder. The tests check what the server was asked, what ends up in the app's files
 * folder and what the app tells the page. setUp builds the served package from the bundled
 * index.html and info.xml, rewritten to name this server, plus a news.html the client lacks. It
 * then points an AppHost at the server, with an old.html that only the client has. Each test opens
 * the page, sends bridge commands through the GeckoView port as the page would, and pumps the host
 * with runUntil until a condition holds or 20 seconds pass. requests() reduces the server's log to
 * request kinds in order, such as "sync,zip", so tests compare the exact sequence.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.synoza.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import appserver.AppServer;

/** J3 content update and J4 lazy load against the app-server stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * A fresh folder for each test, removed afterwards, so one test's served files never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private AppHost host;
    /**
     * content is what the server serves; files is the app's files folder returned by pointAt,
     * where updates are unpacked and checked.
     */
    private File content, files;

    @Before
    public void setUp() throws Exception {
        // The server's package: the bundled app pointed at the server, and a new page.
        content = tmp.newFolder("content");
        // Port 0 lets the system choose a free port; the server name written into info.xml below
        // is read only after start, so it carries that port.
        server = new AppServer(content);
        server.start(0);
        for (String name : new String[]{"index.html", "info.xml"}) {
            Files.copy(new File("src/main/assets/app", name).toPath(), new File(content, name).toPath());
        }
        // The served info.xml names this server too, so an app that installs the package keeps
        // checking against it.
        FileUtils.updateXmlElement(new File(content, "info.xml"), "serverprotocol", "http://");
        FileUtils.updateXmlElement(new File(content, "info.xml"), "servername", server.getServerName());
        // Present only on the server, so finding it in files shows that an update was applied.
        Files.writeString(new File(content, "news.html").toPath(), "<html>news</html>");
        host = new AppHost();
        files = host.pointAt(server.getServerName());
        // Present only on the client, so a full update is expected to remove it.
        Files.writeString(new File(files, "old.html").toPath(), "<html>old</html>");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    // ---- J3: the job ----

    @Test
    public void silentUpdateDownloadsUnpacksAndLoadsLandingPage() throws Exception {
        // The reply names news.html as the page to load once the update is in. It also carries a
        // script that runs only after the page's next onload.
        server.landingPage = "news.html";
        server.script = "window.updated = 1";
        openPage();
        // Taken before the update, so it collects the scripts posted while the update runs,
        // including the 100 percent progress call.
        WebExtension.Port port = port();
        update("silent");
        assertTrue(runUntil(() -> uri().endsWith("/files/news.html")));

        // Exactly one sync check and one zip download, nothing more.
        assertEquals("sync,zip", requests());
        // the sync check is a GET: its parameters go in the query, not in a body
        assertEquals("GET", server.requests.get(0).method);
        assertTrue(server.requests.get(0).form.isEmpty());
        assertTrue(scripts(port).contains("if (window.setLoadingPercent) {window.setLoadingPercent(100);}"));
        assertTrue(new File(files, "news.html").isFile());
        // The full package replaces the folder, so files it doesn't hold are gone.
        assertFalse(new File(files, "old.html").exists());
        assertEquals(server.date, host.app.getAppConfig().getDate());
        // The update gives the app a non-empty uuid, which it also writes into internal.js.
        String uuid = host.app.getAppConfig().getUuid();
        assertFalse(uuid.isEmpty());
        assertTrue(Files.readString(new File(files, "internal.js").toPath()).contains(uuid));
        onload();
        // The port is read afresh here, after the landing page has loaded.
        assertTrue(runUntil(() -> scripts(port()).contains("window.updated = 1")));
    }

    // ---- J3: its other starts ----

    @Test
    public void launchAppliesUpdateAndTimerChecksAgain() throws Exception {
        // The setting goes into both copies of info.xml, so it still holds after the update
        // replaces the client's copy with the served one.
        for (File info : new File[]{new File(files, "info.xml"), new File(content, "info.xml")}) {
            Files.writeString(info.toPath(), Files.readString(info.toPath())
                    .replace("</info>", "<autorefreshsilent>-1</autorefreshsilent></info>"));
        }
        server.landingPage = "news.html";
        server.script = "window.updated = 1";
        // Launched through IntentHandler as from the home screen. No update command is sent, so
        // the sync and zip come from startup alone.
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, IntentHandler.class.getName()));
        assertNotNull(host.runUntilPageLoaded(30000));
        assertTrue(uri().endsWith("/files/news.html"));
        assertEquals("sync,zip", requests());
        onload();
        assertTrue(runUntil(() -> scripts(port()).contains("window.updated = 1")));

        // autorefreshsilent: the check runs again a minute later; now the app is up to date
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(runUntil(() -> requests().equals("sync,zip,sync")));
    }

    @Test
    public void resumeAfterBackgroundRunsWakeUpCheck() throws Exception {
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup();
        // Opening WebViewActivity directly sends no check, so the request list stays empty.
        host.run(300);
        assertEquals("", requests());
        controller.pause().stop();
        // the process lifecycle's ON_STOP (ProcessLifecycleOwner counts the activities of all tests)
        host.app.onAppBackgrounded();
        // Coming back to the foreground after the backgrounded call starts the wake-up check
        // without any page command.
        controller.restart().start().resume();
        WebExtension.Port port = port();
        onload();
        assertTrue(runUntil(() -> new File(files, "news.html").isFile()));
        assertEquals("sync,zip", requests());
        // a wake-up applies without asking and refreshes the page when the zip holds it
        assertTrue(runUntil(() -> scripts(port).contains("if (window.refreshCurrentPage) {refreshCurrentPage();}")));
    }

    @Test
    public void optionsMenuUpdateAsksThenApplies() throws Exception {
        WebViewActivity web = openPage();
        assertTrue(shadowOf(web).clickMenuItem(R.id.action_update));
        // Runs the pending work so the confirmation dialog exists before its positive button is
        // clicked.
        host.run(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the zip is downloaded, then the app asks whether to install it now
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.synoza.util.CustomDialog));
        assertEquals("sync,zip", requests());
        // The zip has only been downloaded so far; nothing is unpacked until the second dialog is
        // confirmed.
        assertFalse(new File(files, "news.html").exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(runUntil(() -> new File(files, "news.html").isFile()));
    }

    // ---- J3: reply, checksum, size, obsolete files, encryption ----

    @Test
    public void nopAndErrorRepliesLeaveFilesAlone() throws Exception {
        File info = new File(files, "info.xml");
        // An otpkey in the client's info.xml makes the sync check carry an otp, and nonceBatch 1
        // gives it a nonce; both are later looked for in the crash log.
        Files.writeString(info.toPath(), Files.readString(info.toPath()).replace("</info>", "<otpkey>JBSWY3DPEHPK3PXP</otpkey></info>"));
        server.nonceBatch = 1;
        openPage();
        // The server's date equals the client's, so the reply says there is nothing to do and the
        // app shows noneed_update.
        server.date = host.app.getAppConfig().getDate();
        update("silent");
        assertTrue(runUntil(() -> getString(R.string.noneed_update).equals(ShadowToast.getTextOfLatestToast())));
        // A later date together with an error makes the second check fail with versioncheck_error
        // instead of downloading.
        server.date = "20990101000000";
        server.error = "app unknown";
        update("silent");
        assertTrue(runUntil(() -> getString(R.string.versioncheck_error).equals(ShadowToast.getTextOfLatestToast())));
        // The crash log upload can arrive between the checks, so it is dropped before comparing.
        assertEquals("sync,sync", requests().replace(",crashlog", ""));
        // the error is reported, without the otp and nonce the check sent
        AppServer.Request failed = server.getRequests("sync").get(1);
        assertNotNull(failed.param("otp"));
        assertNotNull(failed.nonce);
        assertTrue(runUntil(() -> server.getRequests("crashlog").size() == 1));
        String log = server.getRequests("crashlog").get(0).param("log");
        // The log starts with a fixed header and carries the server's error text.
        assertTrue(log.startsWith("Error:\nSync State failed:\n") && log.contains("app unknown"));
        assertFalse(log.contains("otp=") || log.contains(failed.nonce));
        // Neither reply touched the client's files.
        assertTrue(new File(files, "old.html").isFile());
        assertFalse(new File(files, "news.html").exists());
    }

    @Test
    public void zipWithWrongSha1IsNotApplied() throws Exception {
        openPage();
        // The announced checksum no longer matches the zip, so the download is rejected and
        // nothing is unpacked.
        server.corruptSha1 = true;
        update("silent");
        assertTrue(runUntil(() -> getString(R.string.versioncheck_error).equals(ShadowToast.getTextOfLatestToast())));
        // Only the start is compared, since a crash log request may follow.
        assertTrue(requests().startsWith("sync,zip"));
        assertTrue(new File(files, "old.html").isFile());
        assertFalse(new File(files, "news.html").exists());
        assertEquals(0, host.app.getApplicationState());
    }

    @Test
    public void updateAboveAskLimitAsksBeforeDownloading() throws Exception {
        // Both ask limits are set to 100, which this package's zip exceeds, so the app asks before
        // downloading; the dialog quotes the size as 1 kB.
        FileUtils.updateXmlElement(new File(files, "info.xml"), "askumts", "100");
        FileUtils.updateXmlElement(new File(files, "info.xml"), "askwifi", "100");
        openPage();
        update("silent");
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("1 kB"));
        // The zip waits for the answer.
        assertEquals("sync", requests());
        // Refusing ends the job: no zip request follows, and the state is 0 again, as after a
        // failed checksum.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(500);
        assertEquals("sync", requests());
        assertEquals(0, host.app.getApplicationState());
    }

    @Test
    public void incrementalUpdateRemovesFilesNoLongerListed() throws Exception {
        // the client is on the server's full package, so the server answers incremental
        FileUtils.updateXmlElement(new File(files, "info.xml"), "full", server.full);
        // A date older than the server's keeps the client behind, so a zip is still needed.
        FileUtils.updateXmlElement(new File(files, "info.xml"), "date", "20200101000000");
        Files.writeString(new File(files, "kept.html").toPath(), "kept");
        Files.writeString(new File(content, "kept.html").toPath(), "kept");
        // Last modified at the epoch, which is older than the client's date, so the incremental
        // zip leaves kept.html out.
        assertTrue(new File(content, "kept.html").setLastModified(0));
        openPage();
        update("silent");
        assertTrue(runUntil(() -> new File(files, "news.html").isFile() && !new File(files, "old.html").exists()));
        // The incremental zip is fetched under its own path prefix.
        assertTrue(server.getRequests("zip").get(0).path.startsWith("/zip/incremental-"));
        // kept.html is older than the client's version: not in the zip, but listed, so it stays
        assertTrue(new File(files, "kept.html").isFile());
    }

    @Test
    public void encryptedZipIsDecryptedWithReplySecret() throws Exception {
        // With a secret set, the server encrypts the zip and sends the secret in its reply; the
        // app decrypts the zip before unpacking.
        server.secret = "0123456789abcdef";
        openPage();
        update("silent");
        assertTrue(runUntil(() -> server.date.equals(host.app.getAppConfig().getDate())));
        // The decrypted page matches the plain text.
        assertEquals("<html>news</html>", Files.readString(new File(files, "news.html").toPath()));
    }

    // ---- J4: lazy load ----

    @Test
    public void lazyFilesAreFetchedOneByOneWithProgress() throws Exception {
        // a file in a subfolder comes as a zip holding its path
        assertTrue(new File(content, "sub").mkdir());
        Files.writeString(new File(content, "sub/a.html").toPath(), "a");
        // Lazy files are left out of the zip and fetched afterwards, with one file request each.
        server.lazyFiles.add("sub/a.html");
        server.lazyFiles.add("news.html");
        openPage();
        WebExtension.Port port = port();
        update("silent");
        assertTrue(runUntil(() -> new File(files, "sub/a.html").isFile() && new File(files, "news.html").isFile()));
        assertEquals("sync,zip,file,file", requests());
        // news.html is fetched first, although sub/a.html was added to the list first.
        assertEquals("[news.html, sub/a.html]", server.getRequests("file").stream().map(r -> r.param("name")).collect(Collectors.toList()).toString());
        List<String> scripts = scripts(port);
        // The page is told the running count and the total: 1 of 2, then 2 of 2.
        assertTrue(scripts.contains("if (window.showLazyLoadNotification) {showLazyLoadNotification(1, 2);}"));
        assertTrue(scripts.contains("if (window.showLazyLoadNotification) {showLazyLoadNotification(2, 2);}"));
    }

    @Test
    public void cancelLazyLoadStopsItAndResumeFetchesAll() throws Exception {
        Files.writeString(new File(content, "a.html").toPath(), "a");
        server.lazyFiles.add("a.html");
        server.lazyFiles.add("news.html");
        openPage();
        // Cancelled before the update starts, so the job stops after the zip.
        send("cancelLazyLoad", null);
        update("silent");
        assertTrue(runUntil(() -> server.date.equals(host.app.getAppConfig().getDate())));
        // Extra time shows that no file requests are still coming.
        host.run(500);
        assertEquals("sync,zip", requests());
        // Resuming fetches every lazy file that was left out, not just the next one.
        send("resumeLazyLoad", null);
        assertTrue(runUntil(() -> new File(files, "a.html").isFile() && new File(files, "news.html").isFile()));
    }

    // ---- host helpers ----

    private WebViewActivity openPage() throws Exception {
        // Built directly rather than through IntentHandler, so no startup check runs; the helper
        // waits up to 10000 for the first page.
        Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup();
        WebViewActivity web = host.runUntilPageLoaded(10000);
        // The page would normally send onload itself; sending it here lets the app see the page as
        // ready.
        onload();
        return web;
    }

    private void onload() throws Exception {
        send("onload", null);
    }

    private void update(String mode) throws Exception {
        // The mode goes into params.value.
        send("update", new JSONObject().put("value", mode));
    }

    private void send(String command, JSONObject params) throws Exception {
        // A null params value makes JSONObject.put drop the key, so such commands carry only
        // "command".
        port().sendFromPage(new JSONObject().put("command", command).put("params", params));
        // run(0) processes whatever the command queued before the caller checks anything.
        host.run(0);
    }

    private WebExtension.Port port() {
        // Follows whichever WebViewActivity the app holds now, so after a new activity the current
        // port is returned.
        return AppHost.session(host.app.getWebViewActivity()).getPort();
    }

    private String uri() {
        return AppHost.session(host.app.getWebViewActivity()).getCurrentUri();
    }

    private String requests() {
        // Each request's kind, in arrival order.
        return server.requests.stream().map(r -> r.kind).collect(Collectors.joining(","));
    }

    private static List<String> scripts(WebExtension.Port port) {
        // Messages without a script give an empty string, which never matches an expected call.
        return port.getPostedMessages().stream().map(m -> m.optString("script")).collect(Collectors.toList());
    }

    private String getString(int id) {
        return host.app.getString(id);
    }

    private boolean runUntil(BooleanSupplier done) {
        // A wall-clock limit of 20000 ms, during which the host is pumped with run(0) until the
        // condition holds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(0);
        }
        // Checked once more after the loop, so a condition met on the last pass still counts.
        return done.getAsBoolean();
    }

    @Test
    public void downloadProgressIsNotifiedOnAChannelThatExists() throws Exception {
        // Same limits as in the ask test, so the dialog holds the job until its positive button is
        // clicked.
        FileUtils.updateXmlElement(new File(files, "info.xml"), "askumts", "100");
        FileUtils.updateXmlElement(new File(files, "info.xml"), "askwifi", "100");
        openPage();
        update("silent");
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // posted when the download starts (one task at a time: it is cancelled when the download ends)
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The notification is cancelled when the download ends. The looper therefore runs one task
        // at a time and stops as soon as a notification appears, or when nothing is left to run.
        while (shadowOf(notifications).size() == 0 && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Android drops a notification whose channel does not exist
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notifications.getNotificationChannel(progress.getChannelId()));
        assertTrue(runUntil(() -> new File(files, "news.html").isFile()));
    }
}
