/*
 * Exercises the page bridge command by command through a PageDriver: stored values, dialogs and
 * toasts, getters, page loading, the back key, language, closing, crash reports and ordinary keys.
 * Each test creates the driver in the page field, sends commands with an optional callback name
 * and reads the scripts posted back. ask narrows those scripts to the single value a getter
 * returns. tearDown closes the driver after every test, so each test must assign page first.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.synoza.util.AppConstants;
import com.synoza.util.CrashHandler;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer.Reply;

/** J6: dialogs, stored values, getters, pages, back key, language, close and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PageBasicsTest {
    /**
     * Set by each test and closed in tearDown.
     */
    private PageDriver page;

    @After
    public void tearDown() throws Exception {
        page.close();
    }

    /** Sends a command with the callback "cb" and returns the one value it answered, or null. */
    private String ask(String command, Object... params) throws Exception {
        page.send(command, "cb", params);
        List<String> scripts = page.scripts();
        // The answer must be the last script; an empty list makes this throw.
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith("cb(JSON.stringify("));
        // Skips the 18 characters of "cb(JSON.stringify(" and the closing "))", leaving the
        // object: {"k":"blue"} gives "blue", and an empty object gives null.
        JSONObject answer = new JSONObject(last.substring(18, last.length() - 2));
        return answer.length() == 0 ? null : answer.getString(answer.keys().next());
    }

    private static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void aValueSetByThePageIsReadBack() throws Exception {
        page = new PageDriver();
        page.send("setValue", null, "key", "colour", "value", "blue");
        assertEquals("blue", ask("getValue", "key", "colour"));
    }

    @Test
    public void dialogsAndToast() throws Exception {
        page = new PageDriver();
        page.send("alert", null, "text", "Careful", "type", "WARN");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Careful", message(alert));
        // Type WARN titles the dialog "Warning"; without a type the title is "Message".
        assertEquals("Warning", shadowOf(alert).getTitle());
        page.send("alert", null, "text", "Plain");
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        page.send("confirm", "yes", "message", "Delete?", "title", "Q");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        page.send("confirm", "yes", "message", "Delete?", "title", "Q");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        // Only the positive button runs the callback, so two confirms give exactly one call.
        assertEquals(1, page.scripts().stream().filter("if (typeof yes == 'function') yes();"::equals).count());

        page.send("showToast", null, "text", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAllValuesRemovesOnlyThePageValues() throws Exception {
        page = new PageDriver();
        SharedPreferences preferences = AppConstants.getPreferences(page.host.app);
        // Written straight into the preferences rather than by the page, so clearAllValues must
        // leave it in place.
        preferences.edit().putString("lastSync", "20260101000000").commit();
        page.send("setValue", null, "key", "a", "value", "1");
        page.send("setValue", null, "key", "b", "value", "2");
        // The text "null" clears the key, which then reads back as empty.
        page.send("setValue", null, "key", "b", "value", "null");
        assertEquals("", ask("getValue", "key", "b"));

        page.send("clearAllValues", "cleared");
        // clearAllValues answers with a call of its callback that has no arguments.
        assertTrue(page.posted("cleared()"));
        assertEquals("", ask("getValue", "key", "a"));
        assertEquals("20260101000000", preferences.getString("lastSync", null));
    }

    @Test
    public void gettersAnswerFromConfigStateAndFiles() throws Exception {
        // A base32 secret; the OTP the page answers must pass GoogleAuthenticator's check for it.
        String key = "JBSWY3DPEHPK3PXP";
        page = new PageDriver("user", "Ann", "uuid", "u-1", "otpkey", key);
        AppConstants.getPreferences(page.host.app).edit().putString("lastSync", "20260101000000").commit();
        Files.writeString(new File(page.filesDir, "file_report.pdf").toPath(), "pdf");
        // Five bytes, which getSyncFolderSize reports as "5".
        Files.writeString(new File(page.host.app.getFileHelper().getSyncDir(), "a.bin").toPath(), "12345");

        assertEquals("fresh", ask("getAppState"));
        assertEquals("6.6", ask("getContainerVersion"));
        assertEquals("Ann", ask("getUser"));
        assertEquals("u-1", ask("getUuid"));
        assertEquals("20260101000000", ask("getLastSyncDate"));
        assertTrue(new GoogleAuthenticator().authorize(key, Integer.parseInt(ask("getOTP"))));
        assertEquals("Y", ask("isOnline"));
        assertEquals("Y", ask("isAppInstalled", "packageName", "com.synoza.appdialog"));
        assertEquals("N", ask("isAppInstalled", "packageName", "com.example.absent"));
        assertEquals("[\"file_report.pdf\"]", ask("getFilesList"));
        assertEquals("5", ask("getSyncFolderSize"));
        assertTrue(ask("getHTML", "page", "index.html").contains("<h1>Sample App</h1>"));
        // A path that climbs out of the files folder answers nothing.
        assertNull(ask("getHTML", "page", "../sync/a.bin"));

        page.server.nonceBatch = 1;
        // The null key sets the reply for any server call.
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));
        for (String c : new String[]{"first", "second"}) {
            page.send("callServer", c, "params", c);
            // Each call is awaited before the next starts, so the second call's nonce is the last
            // one.
            page.await(() -> page.posted(c + "(\"{}\")"));
        }
        assertEquals(page.calls().get(1).nonce, ask("getLastNonce"));
    }

    @Test
    public void pagesLoadLocalizedFirstAndRunTheInitScriptOnLoad() throws Exception {
        page = new PageDriver();
        Files.writeString(new File(page.filesDir, "news.html").toPath(), "<html></html>");
        Files.writeString(new File(page.filesDir, "news_en.html").toPath(), "<html></html>");
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));

        page.send("loadPage", null, "url", "missing.html");
        // A missing page loads nothing new, leaving only the start page in the session's history.
        assertEquals(1, AppHost.session(page.web).getLoadedUris().size());

        page.send("loadPage", null, "url", "news.html");
        page.send("callServer", "loaded", "params", "x");
        // The localized news_en.html is loaded in place of news.html.
        assertTrue(AppHost.session(page.web).getCurrentUri().endsWith("/files/news_en.html"));
        // the answer comes while the page loads: it is kept for the page's onload
        page.await(() -> ShadowLog.getLogsForTag(WebViewActivity.class.getName()).stream()
                .anyMatch(l -> l.msg.endsWith("if (window.hideLoading) {hideLoading();}")));
        // The server answer arrived during the load and is being held, so no script with the
        // callback has run yet.
        assertFalse(page.scripts().stream().anyMatch(s -> s.contains("loaded")));

        page.send("onload", null);
        // The held answer is sent on onload, joined to the hideLoading call.
        assertTrue(page.posted("loaded(\"{}\");if (window.hideLoading) {hideLoading();}"));

        page.send("setCurrentPage", null, "page", "news.html");
        assertEquals("news.html", page.web.getCurrentPath());
    }

    @Test
    public void backKeyAsksThePageForItsTypeAndExitsFromTheStartPage() throws Exception {
        page = new PageDriver();
        // A back press does not navigate by itself; it asks the page for its type, with a
        // callback.
        page.web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.idle();
        JSONObject asked = page.port().getPostedMessages().get(0);
        assertEquals("getCurrentPageType()", asked.getString("script"));
        assertEquals("gotCurrentPageType", asked.getString("callback"));

        page.port().sendFromPage(new JSONObject().put("callback", "gotCurrentPageType").put("value", "detail"));
        page.idle();
        // For any page other than the start page, the page is told to go back.
        assertTrue(page.posted("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}"));

        // On the start page, the first press only shows a toast and the second finishes the
        // activity, so isFinishing is true only for i == 1.
        for (int i = 0; i < 2; i++) {
            page.port().sendFromPage(new JSONObject().put("callback", "gotCurrentPageType").put("value", "index"));
            page.idle();
            assertEquals(i == 1, page.web.isFinishing());
        }
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setLangIsUsedForTheServerAndCloseEndsTheApp() throws Exception {
        page = new PageDriver();
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));
        page.send("setLang", null, "lang", "de");
        page.send("callServer", "done", "params", "x");
        page.await(() -> page.posted("done(\"{}\")"));
        assertEquals("de", AppConstants.getPreferences(page.host.app).getString("lang", null));
        // The stored language is sent to the server as os_lang.
        assertEquals("de", page.calls().get(0).param("os_lang"));

        page.send("close", null);
        assertTrue(page.web.isFinishing());
    }

    @Test
    public void crashlogAndCrashesAreReportedToTheServer() throws Exception {
        page = new PageDriver();
        page.send("crashlog", null, "type", "js", "message", "undefined is not a function");
        // a device that leaves a Build field unset
        ShadowBuild.setBoard(null);
        // The report still goes out with a null Build field; both the page's log and the crash
        // reach the server as crashlog requests.
        CrashHandler.getInstance().handleException(new IllegalStateException("boom"));
        page.await(() -> page.server.getRequests("crashlog").size() == 2);

        // Each log parameter is prefixed by its kind: "Error:" with the page's type, or "Crash:"
        // with the exception.
        List<String> logs = page.server.getRequests("crashlog").stream().map(r -> r.param("log")).toList();
        assertTrue(logs.contains("Error:\njs failure:\nundefined is not a function"));
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("Crash:\n") && l.contains("IllegalStateException: boom")));
    }

    @Test
    public void otherKeysReachTheWebView() throws Exception {
        page = new PageDriver();
        View webView = page.web.findViewById(R.id.activity_main);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        List<Integer> keys = new ArrayList<>();
        // The listener returns true from add and so consumes the key; the A key must be passed
        // down to the focused view.
        webView.setOnKeyListener((v, keyCode, event) -> keys.add(keyCode));
        page.web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.KEYCODE_A), keys);
    }
}
