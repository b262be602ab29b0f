/*
 * Starts the app through IntentHandler with VIEW and NFC intents and checks where it lands and
 * what it keeps in the app's preferences. A link's path picks the page in the files folder, and
 * each query pair is stored under its name prefixed with "cli_". A link without a path opens
 * index.html. Each host is pointed at a fixed address, and no server is started in these tests.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Names IntentHandler explicitly, so the intent reaches it without being resolved.
     */
    private static Intent view(AppHost host, String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(host.app, IntentHandler.class.getName());
    }

    @Test
    public void linkOpensItsPageAndStoresQuery() throws Exception {
        AppHost host = new AppHost();
        File filesDir = host.pointAt("127.0.0.1:9");
        Files.writeString(new File(filesDir, "news.html").toPath(), "<html><body>news</body></html>");
        // ?campaign=winter&ref=mail becomes cli_campaign=winter and cli_ref=mail.
        host.start(view(host, "https://applink.example/news.html?campaign=winter&ref=mail"));
        WebViewActivity web = host.runUntilPageLoaded(30000);

        assertTrue(AppHost.session(web).getCurrentUri().endsWith("/files/news.html"));
        SharedPreferences preferences = AppConstants.getPreferences(host.app);
        assertEquals("winter", preferences.getString("cli_campaign", null));
        assertEquals("mail", preferences.getString("cli_ref", null));
    }

    @Test
    public void linkWithoutPageStartsNormally() throws Exception {
        AppHost host = new AppHost();
        host.pointAt("127.0.0.1:9");
        host.start(view(host, "https://applink.example/?k=v"));
        WebViewActivity web = host.runUntilPageLoaded(30000);

        // No path, so the start page opens, yet the query pair k=v is still stored as cli_k.
        assertTrue(AppHost.session(web).getCurrentUri().endsWith("/files/index.html"));
        assertEquals("v", AppConstants.getPreferences(host.app).getString("cli_k", null));
    }

    @Test
    public void nfcTagStoresItsId() throws Exception {
        AppHost host = new AppHost();
        // createMockTag is not public API, so it is called through reflection. The tag's id bytes
        // are expected back as "0x" followed by lower-case hex.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{0x04, (byte) 0xA2}, new int[0], new Bundle[0], 0L);
        Intent intent = view(host, "https://applink.example/").setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
        host.start(intent);

        assertEquals("0x04a2", AppConstants.getPreferences(host.app).getString("cli_nfc", null));
    }
}
