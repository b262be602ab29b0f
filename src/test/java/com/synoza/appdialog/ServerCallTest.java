/*
 * Robolectric tests for the page's server-call commands, run through a PageDriver that plays both
 * the page and the app server. Each test registers replies in page.server.serverCalls, keyed by
 * the params value, or by null for any other value. It then sends a command with a callback name
 * and waits until the page is posted the callback script, or until a dialog, toast, file or page
 * load shows the reply's effect. The recorded requests (page.calls()) let the tests check what
 * actually went over the wire: nonces, otp, form fields and file parts.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.synoza.util.AppConstants;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import appserver.AppServer;
import appserver.AppServer.Reply;
import appserver.AppServer.Request;

/** J5: callServer, callServerQueued, callServerExternal, callServerMultipart. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {
    private static final String OTP_KEY = "JBSWY3DPEHPK3PXP";
    /**
     * The driver for the running test. Each test builds its own, so options such as the OTP key
     * can go to its constructor, and tearDown closes it.
     */
    private PageDriver page;

    @After
    public void tearDown() throws Exception {
        page.close();
    }

    /** Sends callServer with the callback "done_<params>" and waits for it. */
    private void call(String params) throws Exception {
        // The callback name carries the params, so the answers of several calls can be told apart
        // among the posted scripts.
        page.send("callServer", "done_" + params, "params", params);
        // The reply follows the callback name as an argument, e.g. done_order=7("{...}"), so a
        // prefix match is enough to know the answer arrived.
        page.await(() -> page.scripts().stream().anyMatch(s -> s.startsWith("done_" + params)));
    }

    @Test
    public void callServerHandsTheJsonReplyToTheCallback() throws Exception {
        page = new PageDriver();
        page.server.serverCalls.put("order=7", Reply.of(200, "application/json", "{\"ok\":true}"));

        call("order=7");

        // The JSON body is handed over as one quoted string with its quotes escaped: {"ok":true}
        // becomes done_order=7("{\"ok\":true}").
        assertTrue(page.posted("done_order=7(\"{\\\"ok\\\":true}\")"));
        // a value with an apostrophe stays inside the string handed to the callback
        page.server.serverCalls.put("name", Reply.of(200, "application/json", "{\"name\":\"O'Brien\"}"));
        call("name");
        assertTrue(page.posted("done_name(\"{\\\"name\\\":\\\"O'Brien\\\"}\")"));
        // The first recorded call is the order=7 one, and it carries the app parameter along with
        // params.
        assertEquals("sampleapp", page.calls().get(0).param("app"));
    }

    @Test
    public void eachKindOfReplyTakesEffect() throws Exception {
        page = new PageDriver();
        // A local news.html in the files dir gives the redirect reply below a page to load.
        Files.writeString(new File(page.filesDir, "news.html").toPath(), "<html></html>");
        // A zip holding one entry, docs/a.txt with the text A, which the app is expected to unpack
        // into its files dir.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("A".getBytes());
        }
        // One reply per kind: a JavaScript body is run in the page, a message cookie is shown in
        // an alert, a .zip attachment is unpacked, a 302 loads a local page, and a sync reply
        // starts a package sync.
        page.server.serverCalls.put("script", Reply.of(200, "application/javascript", "refresh()"));
        // The body is empty; the only effect comes from the Set-Cookie message=Saved header.
        page.server.serverCalls.put("message", Reply.of(200, "application/debug", "").cookie("message", "Saved"));
        page.server.serverCalls.put("file", Reply.file("docs.zip", zip.toByteArray()));
        page.server.serverCalls.put("redirect", Reply.of(200, "application/debug", "").redirect("news.html?from=call"));
        page.server.serverCalls.put("sync", Reply.sync());

        call("script");
        assertTrue(page.posted("refresh()"));
        call("message");
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        call("file");
        assertEquals("A", Files.readString(new File(page.filesDir, "docs/a.txt").toPath()));

        // Sent directly rather than through call(): the callback does not run until the redirected
        // page has loaded, so the test waits on the session's current URI instead.
        page.send("callServer", "done_redirect", "params", "redirect");
        page.await(() -> AppHost.session(page.web).getCurrentUri().endsWith("/files/news.html"));
        // The redirect's query parameter from=call is kept in the preferences as cli_from.
        assertEquals("call", AppConstants.getPreferences(page.host.app).getString("cli_from", null));
        // Plays the new page's onload; the queued answer must then be the first script posted to
        // it.
        page.send("onload", null);
        // the answer came while the page loaded: it runs once the page is ready
        assertTrue(page.scripts().get(0).startsWith("done_redirect"));

        // No callback here. The sync reply advertises a zip, and the test only waits until the app
        // fetches it from /zip/.
        page.send("callServer", null, "params", "sync");
        page.await(() -> !page.server.getRequests("zip").isEmpty());
    }

    @Test
    public void noncesFromTheServerAreSentOnceAndTheOtpWithTheKey() throws Exception {
        // The otpkey option makes every call to the page's server carry an otp param computed from
        // this key.
        page = new PageDriver("otpkey", OTP_KEY);
        // Every reply now sets a nonces cookie holding two fresh nonces; a nonce is valid only
        // once.
        page.server.nonceBatch = 2;
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));

        // Three calls. The first goes out before any nonce has been issued; the second and third
        // each spend one received from an earlier reply.
        call("a");
        call("b");
        call("c");
        // A second server reached only through callServerExternal and its full URL.
        AppServer external = new AppServer(new File("src/main/assets/app"));
        external.start(0);
        external.serverCalls.put(null, Reply.of(200, "application/json", "{\"ext\":7}"));
        page.send("callServerExternal", "done_ext", "url", external.getAppUrl(), "params", "ext=7");
        page.await(() -> page.posted("done_ext(\"{\\\"ext\\\":7}\")"));
        external.stop();

        List<Request> calls = page.calls();
        // The page's server records just a, b and c; the external call went only to the other
        // server.
        assertEquals("the external call reaches the page's url only", 3, calls.size());
        assertNull(calls.get(0).nonce);
        assertTrue(calls.get(1).nonceValid);
        assertTrue(calls.get(2).nonceValid);
        // Distinct nonces show that a spent nonce is not sent again.
        assertNotEquals(calls.get(1).nonce, calls.get(2).nonce);
        for (Request r : calls) {
            // Each otp param must pass as a time-based code for the key at the moment of checking.
            assertTrue(new GoogleAuthenticator().authorize(OTP_KEY, Integer.parseInt(r.param("otp"))));
        }
        // the external call sends neither
        Request ext = external.getRequests("servercall").get(0);
        assertEquals("ext=7", ext.param("params"));
        assertNull(ext.nonce);
        assertNull(ext.param("otp"));
    }

    @Test
    public void aSecondCallWaitsAndQueuedCallsRunInTurn() throws Exception {
        page = new PageDriver();
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));

        // Both commands are posted before idle() runs them, so the second arrives while the first
        // is still pending.
        page.post("callServer", "first", "params", "1");
        page.post("callServer", "second", "params", "2");
        page.idle();
        // A plain callServer while another is pending is refused with this toast, and the call is
        // dropped.
        assertEquals("Another request is still pending. Please wait until finished.", ShadowToast.getTextOfLatestToast());
        page.await(() -> page.posted("first(\"{}\")"));

        // callServerQueued does not refuse; its calls wait behind the pending one and run one
        // after another.
        page.post("callServer", "a", "params", "a");
        page.post("callServerQueued", "b", "params", "b");
        page.post("callServerQueued", "c", "params", "c");
        page.idle();
        page.await(() -> page.posted("c(\"{}\")"));

        List<String> scripts = page.scripts();
        assertTrue(scripts.indexOf("a(\"{}\")") < scripts.indexOf("b(\"{}\")"));
        assertTrue(scripts.indexOf("b(\"{}\")") < scripts.indexOf("c(\"{}\")"));
        // first, a, b and c reached the server; the refused second never did.
        assertEquals(4, page.calls().size());
    }

    @Test
    public void multipartUploadsAFileOfTheUploadFolder() throws Exception {
        page = new PageDriver();
        page.server.serverCalls.put(null, Reply.of(200, "application/json", "{}"));
        // The file has to be in the upload folder of the app's file helper; the command names it
        // only by file name.
        Files.writeString(new File(page.host.app.getFileHelper().getUploadDir(), "note.txt").toPath(), "hello");

        // files is a JSON array of names inside the upload folder.
        page.send("callServerMultipart", "sent", "params", "upload", "files", new JSONArray().put("note.txt"));
        page.await(() -> page.posted("sent(\"{}\")"));
        Request upload = page.calls().get(0);
        // The file part is keyed by its file name, and the params text part lands in the form map.
        assertEquals("hello", new String(upload.files.get("note.txt")));
        assertEquals("upload", upload.form.get("params"));

        // a file that is not in the upload folder: nothing is sent, the page hears of the error
        page.send("callServerMultipart", "sent", "params", "upload", "files", new JSONArray().put("missing.txt"));
        // The toast shown for the missing file is the app's versioncheck_error string.
        String error = page.host.app.getString(R.string.versioncheck_error);
        page.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Still one call: the failed upload sent nothing.
        assertEquals(1, page.calls().size());
    }

    @Test
    public void redirectWithAParameterWithoutValueLoadsThePage() throws Exception {
        page = new PageDriver();
        Files.writeString(new File(page.filesDir, "news.html").toPath(), "<html></html>");
        // The redirect's query has a parameter without a value (preview); the page must still load
        // and from=call must still be kept.
        page.server.serverCalls.put(null, Reply.of(200, "application/debug", "").redirect("news.html?preview&from=call"));

        page.send("callServer", null, "params", "x");
        page.await(() -> AppHost.session(page.web).getCurrentUri().endsWith("/files/news.html"));
        assertEquals("call", AppConstants.getPreferences(page.host.app).getString("cli_from", null));
    }
}
