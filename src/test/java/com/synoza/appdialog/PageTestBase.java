package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.synoza.util.WebViewJavaScriptInterface;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Host part shared by the page command tests: the web view opened as a notification opens it. */
abstract class PageTestBase {
    AppHost host;
    WebViewActivity web;

    WebViewActivity open() throws IOException {
        return open("127.0.0.1:9");
    }

    WebViewActivity open(String serverName) throws IOException {
        // a new process: FileProvider keeps its roots per authority, and each test has its own data dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        host = new AppHost();
        host.pointAt(serverName);
        web = Robolectric.buildActivity(WebViewActivity.class, new Intent(host.app, WebViewActivity.class)).setup().get();
        idle();
        return web;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page sends {command, params, callback} over its port. */
    void send(String command, JSONObject params, String callback) throws JSONException {
        JSONObject message = new JSONObject().put("command", command).put("params", params);
        if (callback != null) {
            message.put("callback", callback);
        }
        AppHost.session(web).getPort().sendFromPage(message);
        idle();
    }

    /** The bridge object the page calls directly (public calls outside dispatch). */
    WebViewJavaScriptInterface bridge() {
        return new WebViewJavaScriptInterface(web, web.getResources());
    }

    /** The scripts the app posted to the page. */
    List<String> scripts() throws JSONException {
        List<String> out = new ArrayList<>();
        for (JSONObject m : AppHost.session(web).getPort().getPostedMessages()) {
            out.add(m.getString("script"));
        }
        return out;
    }

    String lastScript() throws JSONException {
        List<String> scripts = scripts();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** No network: the connectivity service has no active network. */
    void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }
}
