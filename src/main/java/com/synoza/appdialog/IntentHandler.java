/*
 * Receives view and NFC NDEF intents, records deep-link data and the NFC tag id, then starts
 * SplashScreenActivity and finishes itself. For links with the matching host, the first path
 * segment becomes the application's pending url and every query parameter is saved in preferences.
 * The NFC tag id is saved as hex. All values are stored before the splash screen is started.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.AppConstants;

import java.util.List;
import java.util.Set;

/**
 * This helper intent handler which will receive the intent on activities and redirect to Splash Screen
 */
public class IntentHandler extends Activity {

    /**
     * Formats the bytes as "0x" followed by two lowercase hex digits per byte. For example, {0x0A,
     * (byte) 0xFF} becomes "0x0aff". Returns null for null or empty input.
     */
    private String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder("0x");
        if (in == null || in.length <= 0) {
            return null;
        }

        final char[] pseudo = {'0', '0'};
        for (int i = 0; i < in.length; i++) {
            // The byte is sign-extended to an int, so the mask keeps only its high nibble: (byte)
            // 0xFF gives 0xF, not a negative value.
            pseudo[0] = Character.forDigit((in[i] >>> 4) & 0xF, 16);
            pseudo[1] = Character.forDigit((in[i] & 0xF), 16);
            System.out.println(pseudo);
            builder.append(pseudo);
        }
        return builder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = AppConstants.getPreferences(this);
        AppdialogApplication application = (AppdialogApplication) getApplication();

        Intent intent = getIntent();
        String action = intent.getAction();
        if ((Intent.ACTION_VIEW.equals(action) || (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)))) {
            Uri data = getIntent().getData();
            if (data != null && "applink.example".equals(data.getHost())) {
                List<String> params = data.getPathSegments();
                // Only the first path segment is used as the id; "/abc/def" gives "abc".
                if (!params.isEmpty() && params.get(0) != null) {
                    String id = params.get(0);
                    if (application != null && id != null && !id.equals("")) {
                        application.setPendingUrl(id);
                    }
                }
                // Each query parameter is stored as "cli_" + name. For example, "?src=x" stores
                // "cli_src" = "x". For a repeated name, getQueryParameter returns only the first
                // value.
                Set<String> clids = data.getQueryParameterNames();
                for (String key : clids) {
                    SharedPreferences.Editor mEditor = settings.edit();
                    mEditor.putString("cli_" + key, data.getQueryParameter(key));
                    mEditor.apply();
                }
            }
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Tag mytag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (mytag != null) {
                SharedPreferences.Editor mEditor = settings.edit();
                // A tag with a null or empty id stores null under "cli_nfc".
                mEditor.putString("cli_nfc", bytesToHex(mytag.getId()));
                mEditor.apply();
            }
        }

        // A VIEW intent reaches the splash screen with its action only; the link id travels
        // through the pending url set above. All other actions, NFC included, launch the splash
        // screen like a launcher tap in a new task.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {

            Intent splash = new Intent(this, SplashScreenActivity.class);
            splash.setAction(action);
            splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splash);
        } else {
            Intent splash = new Intent(this, SplashScreenActivity.class);
            splash.setDataAndType(intent.getData(), intent.getType());
            splash.setAction(Intent.ACTION_MAIN);
            splash.addCategory(Intent.CATEGORY_LAUNCHER);
            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivityIfNeeded returns false without starting anything when no new instance
            // is needed.
            startActivityIfNeeded(splash, 0);
        }
        // Finishing right away keeps this handler out of the back stack.
        finish();
    }
}
