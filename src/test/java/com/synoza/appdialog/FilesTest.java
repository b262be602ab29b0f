/*
 * Exercises the page's file commands through a PageDriver, which supplies the host, the server and
 * a way to send commands and read back callback scripts. Each command names its callback, followed
 * by name and value pairs. Results are judged by posted scripts, files on disk, notifications and
 * started activities. setUp gives the app uuid u-1 and an otp key, and offers a 30000-byte doc.pdf
 * in the server's download folder. syncDir is the app's sync folder from FileHelper, where
 * downloads land.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import appserver.AppServer.Reply;
import appserver.AppServer.Request;

/** J7: syncFile, syncFileAuth, fileExists, deleteSyncFile, deleteSyncFolder, moveFile, delegateFile. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Kept in a constant so the auth test can check the sent otp against the same key.
     */
    private static final String OTP_KEY = "JBSWY3DPEHPK3PXP";
    private PageDriver page;
    private File syncDir;

    @Before
    public void setUp() throws Exception {
        page = new PageDriver("uuid", "u-1", "otpkey", OTP_KEY);
        File downloads = Files.createTempDirectory("downloads").toFile();
        // Zero bytes are enough, since only the size is checked after the download.
        Files.write(new File(downloads, "doc.pdf").toPath(), new byte[30000]);
        page.server.downloadDir = downloads;
        syncDir = page.host.app.getFileHelper().getSyncDir();
    }

    @After
    public void tearDown() throws Exception {
        page.close();
    }

    @Test
    public void syncFileDownloadsIntoTheSyncFolderAndRunsTheCallback() throws Exception {
        NotificationManager notifications = page.host.app.getSystemService(NotificationManager.class);
        page.send("syncFile", "saved", "url", "doc.pdf", "filename", "doc.pdf");
        // Progress is posted under id 1234 with a maximum of 100, so it is checked right after the
        // command, before the download finishes.
        Notification progress = shadowOf(notifications).getNotification(1234);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotNull(notifications.getNotificationChannel(progress.getChannelId()));

        page.await(() -> page.posted("saved()"));
        assertEquals(30000, new File(syncDir, "doc.pdf").length());
        // The notification is removed once the download is done.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void syncFileAuthSendsAppUuidNonceAndOtpOnce() throws Exception {
        page.server.nonceBatch = 1;
        // A callServer round with nonceBatch 1 goes first. nonceBatch is then 0 for the download,
        // whose nonce the server still reports as valid.
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));
        page.send("callServer", "called", "params", "x");
        page.await(() -> page.posted("called(\"{}\")"));
        page.server.nonceBatch = 0;

        page.send("syncFileAuth", "saved", "url", "doc.pdf", "filename", "auth.pdf");
        page.await(() -> page.posted("saved()"));

        List<Request> downloads = page.server.getRequests("download");
        // Exactly one download request, so the authenticated file is fetched once.
        assertEquals(1, downloads.size());
        Request download = downloads.get(0);
        assertEquals("sampleapp", download.param("app"));
        assertEquals("u-1", download.param("uuid"));
        assertTrue(download.nonceValid);
        // The otp must be valid for OTP_KEY.
        assertTrue(new GoogleAuthenticator().authorize(OTP_KEY, Integer.parseInt(download.param("otp"))));
        assertEquals(30000, new File(syncDir, "auth.pdf").length());
    }

    @Test
    public void syncFolderFilesAreCheckedAndDeleted() throws Exception {
        Files.writeString(new File(syncDir, "a.txt").toPath(), "a");
        Files.writeString(new File(syncDir, "b.txt").toPath(), "b");
        page.send("fileExists", "exists", "url", "a.txt");
        // A path that leaves the sync folder answers N.
        page.send("fileExists", "exists", "url", "../files/info.xml");
        page.send("deleteSyncFile", "deleted", "filename", "a.txt");
        page.send("fileExists", "exists", "url", "a.txt");
        // deleteSyncFile reports an empty fileExists, and the next check finds the file gone.
        assertEquals(List.of("exists(JSON.stringify({\"fileExists\":\"Y\"}))",
                "exists(JSON.stringify({\"fileExists\":\"N\"}))",
                "deleted(JSON.stringify({\"fileExists\":\"\"}))",
                "exists(JSON.stringify({\"fileExists\":\"N\"}))"), page.scripts());

        // Empties the sync folder; its callback gets no argument.
        page.send("deleteSyncFolder", "emptied");
        assertTrue(page.posted("emptied()"));
        assertEquals(0, syncDir.list().length);
    }

    @Test
    public void moveFileStaysInsideTheAppFolders() throws Exception {
        File dataDir = page.host.app.getFileHelper().getDataDir();
        Files.writeString(new File(page.host.app.getFileHelper().getUploadDir(), "photo.jpg").toPath(), "jpg");
        File outside = new File(dataDir.getParentFile(), "outside.txt");
        Files.writeString(outside.toPath(), "x");

        // The folders are named, not given as paths: upload and sync are the app's own folders.
        page.send("moveFile", "moved", "fromPath", "upload", "fromFileName", "photo.jpg", "toPath", "sync", "toFileName", "p.jpg");
        assertEquals("jpg", Files.readString(new File(syncDir, "p.jpg").toPath()));
        assertTrue(page.posted("moved()"));

        // ".." would reach the data folder's parent, so the move is refused: the source stays and
        // nothing is written.
        page.send("moveFile", "moved", "fromPath", "..", "fromFileName", "outside.txt", "toPath", "sync", "toFileName", "o.txt");
        assertTrue(outside.exists());
        assertFalse(new File(syncDir, "o.txt").exists());
    }

    @Test
    public void delegateFileOpensTheFileThroughTheFileProvider() throws Exception {
        Files.writeString(new File(syncDir, "doc.pdf").toPath(), "pdf");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        filter.addDataType("image/jpeg");
        // A viewer for PDF and JPEG is registered so the view intent has an activity to resolve
        // to.
        shadowOf(page.host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(page.host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        page.send("delegateFile", null, "url", "sync/doc.pdf");
        Intent opened = shadowOf(page.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The file is shared through the app's FileProvider with read access, rather than as a
        // file path.
        assertEquals("content://com.synoza.appdialog.fileprovider/files/sync/doc.pdf", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the type comes from the name: .jpg and .jpeg are JPEG images
        Files.writeString(new File(page.filesDir, "photo.jpeg").toPath(), "jpg");
        // photo.jpeg sits directly in the files folder, so its url names no folder.
        page.send("delegateFile", null, "url", "photo.jpeg");
        assertEquals("image/jpeg", shadowOf(page.host.app).getNextStartedActivity().getType());

        // A missing file opens nothing and shows a toast.
        page.send("delegateFile", null, "url", "sync/missing.pdf");
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
    }
}
