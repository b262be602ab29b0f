/*
 * Reacts to Firebase instance ID token refreshes by reading the new token and posting it to a sync
 * server, along with the app name and, when present, a uuid. onTokenRefresh hands the token to
 * sendTokenToServer. That method builds the endpoint from the saved AppConfig when all four server
 * parts are set, and otherwise keeps the built-in default address.
 */
package com.synoza.appdialog.fcm;

import android.util.Log;

import com.synoza.util.AppConfig;
import com.synoza.util.FileUtils;
import com.synoza.util.HttpRequester;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final String logTag = AppFirebaseInstanceIDService.class.getName();

    /**
     * Posts the registration id and app name as form parameters, plus uuid when the config has
     * one. Failures are only logged and nothing is retried.
     */
    private void sendTokenToServer(String regId) {
        HttpRequester httpRequester = new HttpRequester();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", regId);
        Log.d(logTag, "regId received");
        params.put("app", "demoapp");

        AppConfig config = AppConfig.loadFromFile(this, new FileUtils(this).getFilesDir());
        String host = "https://sync.demo-app.example/app/app.php";
        // Each of the four parts must be non-null and non-empty. They are then joined as is, with
        // no separators added, so "://" and "/" must already be part of the stored protocol and
        // path values.
        if (config != null && config.getServerProtocol() != null && !config.getServerProtocol().equals("")
                && config.getServerName() != null && !config.getServerName().equals("")
                && config.getServerPath() != null && !config.getServerPath().equals("")
                && config.getServerFile() != null && !config.getServerFile().equals("")) {
            host = config.getServerProtocol() + config.getServerName() + config.getServerPath() + config.getServerFile();
        }

        String url = host + "?action=fcm&method=share";

        // A null uuid is left out, but unlike the server parts an empty uuid is still sent.
        if (config != null && config.getUuid() != null) {
            params.put("uuid", config.getUuid());
        }

        // Starts empty so the log line below still prints when the request throws.
        String response = "";
        try {
            response = httpRequester.sendRequest(url, "POST", params);
        } catch (Exception e) {
            Log.w(logTag, "The JSON call to store reg id failed");
            e.printStackTrace();
        }
        Log.d(logTag, "response from server: " + response);
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "Refreshed FCM token received");

        // Store reg id on the sync server
        sendTokenToServer(refreshedToken);
    }
}
