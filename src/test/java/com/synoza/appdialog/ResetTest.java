/*
 * Fills a fresh app with what use leaves behind (an extra page, a synced file and a stored
 * preference), opens WebViewActivity, then resets through either the page's reset command or the
 * options menu. Both paths first show a confirmation dialog. The positive button runs
 * ResetActivity, which restores the bundled info.xml, removes added and synced files, clears
 * preferences and reopens the web view on index.html. The negative button keeps everything.
 * host.screens lists the activities started after setUp, which is how the tests see whether
 * ResetActivity ran.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.synoza.util.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J14: reset asks, then ResetActivity puts the bundled app back. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    private AppHost host;
    private File files, synced;
    private WebViewActivity web;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // A fixed server name; no server is started, and the page loads from the files directory.
        files = host.pointAt("127.0.0.1:9");
        // what updates and use leave behind: a new page, a synced file, a stored value
        Files.writeString(new File(files, "news.html").toPath(), "<html>news</html>");
        synced = new File(host.app.getFileHelper().getSyncDir(), "doc.txt");
        Files.writeString(synced.toPath(), "doc");
        AppConstants.getPreferences(host.app).edit().putString("cli_k", "v").commit();
        Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup();
        web = host.runUntilPageLoaded(10000);
    }

    @Test
    public void pageResetAsksThenRestoresBundledApp() throws Exception {
        // The reset command has no params or callback. A zero-length host run shows the dialog,
        // but no screen starts before the user answers.
        AppHost.session(web).getPort().sendFromPage(new JSONObject().put("command", "reset"));
        host.run(0);
        assertTrue(host.screens.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);

        // ResetActivity runs first and then reopens WebViewActivity.
        assertEquals(List.of("ResetActivity", "WebViewActivity"), host.screens);
        assertFalse(new File(files, "news.html").exists());
        assertFalse(synced.exists());
        // The files directory's info.xml matches the bundled one exactly, so any tags written
        // since setUp are gone.
        assertEquals(Files.readString(new File("src/main/assets/app/info.xml").toPath()),
                Files.readString(new File(files, "info.xml").toPath()));
        assertTrue(new File(files, "internal.js").isFile());
        assertTrue(AppConstants.getPreferences(host.app).getAll().isEmpty());
        // The session has loaded exactly two pages: the one from setUp, then index.html after the
        // reset.
        List<String> loaded = AppHost.session(web).getLoadedUris();
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(1).endsWith("/files/index.html"));
    }

    @Test
    public void optionsMenuResetAsksAndLaterKeepsAll() {
        assertTrue(shadowOf(web).clickMenuItem(R.id.action_reset));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The menu path shows the same confirmation, its message taken from the reset string.
        assertEquals(host.app.getString(R.string.reset), shadowOf(dialog).getMessage().toString());
        // Declining starts no screen and leaves the page file and the stored preference in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);

        assertTrue(host.screens.isEmpty());
        assertTrue(new File(files, "news.html").isFile());
        assertEquals("v", AppConstants.getPreferences(host.app).getString("cli_k", null));
    }
}
