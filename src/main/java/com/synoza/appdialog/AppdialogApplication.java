/*
 * Keeps process-wide state for a web-view app and drives its content update cycle. `changeState`
 * is the central state machine: a sync result leads to an optional size prompt, a zip download, an
 * unzip and a reload of web content, and `finishStateChange` returns to idle and starts the next
 * queued sync or server call. Worker tasks run on plain threads and report back through static
 * `Handler` subclasses that reach this object weakly and call `changeState`. `startPolling` forces
 * three pending states on timers so the splash screen hands over to the web view even when sync is
 * slow. JavaScript is pushed into the web view through `runScript`, and configuration comes from
 * `AppConfig` with built-in fallbacks for server addresses.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.AppConstants;
import com.synoza.util.CustomDialog;
import com.synoza.util.NetworkUtils;
import com.synoza.util.HttpRequester;
import com.synoza.util.LocaleUtils;
import com.synoza.util.FileUtils;
import com.synoza.util.AppConfig;
import com.synoza.util.SyncState;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import io.socket.emitter.Emitter;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import sdk.SdkInitializer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Registered with the process lifecycle in `onCreate`, so `ON_START` and `ON_STOP` of the whole
 * app set `foreground`, which gates `startWebView` and `showWebView`.
 */
public class AppdialogApplication extends Application implements LifecycleObserver {

    /**
     * Within this class only `UPDATE_SILENT_MODE_BACKGROUND` (4) is read, and it is compared
     * against `wakeUpStatus` alongside the `WAKEUP_STATUS` values, so a status of 4 is handled
     * like a wake-up.
     */
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;

    /**
     * Values for `wakeUpStatus`, set from outside through `setWakeUpStatus`. `WAKEUP` and `NOTYET`
     * make sync feedback appear as page notifications instead of toasts, and any value above 0
     * makes a finished download apply without prompting.
     */
    public static final int WAKEUP_STATUS_NONE = 0;
    public static final int WAKEUP_STATUS_SYNC = 1;
    public static final int WAKEUP_STATUS_WAKEUP = 2;
    public static final int WAKEUP_STATUS_NOTYET = 3;

    /**
     * Arguments to `changeState`; anything at or above `STATE_ERROR` (90) takes the error
     * branches. These numbers never overlap the pending states 1 to 3 set by `startPolling`, so
     * both kinds can share one `int` without ambiguity.
     */
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_ZIPREADY = 11;
    public static final int STATE_UNZIPREADY = 12;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_APPLYUPDATE = 15;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_CALLSERVERRESULT = 18;
    public static final int STATE_ERROR = 90;
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;

    private final String logTag = this.getClass().getName();

    // Permissions
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS};
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    public static final String[] WRITE_STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] MEDIA_IMAGE_PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};
    /**
     * Permission groups meant to be passed to `hasPermissions` as its varargs.
     */
    public static final String[] NOTIFICATION_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Return values of `getNetworkType`; they are not final, so callers compare against the
     * current field values.
     */
    public static int NETWORK_NONE = 0;
    public static int NETWORK_MOBILE = 1;
    public static int NETWORK_WIFI = 2;

    /**
     * Below API 23 it reads the legacy `NetworkInfo` type of the active network; from 23 on it
     * reads the transports of the active network's capabilities. Wi-Fi is tested before cellular,
     * so a network reporting both counts as `NETWORK_WIFI`. No connectivity service, no active
     * network or any other transport leaves `NETWORK_NONE`.
     */
    public static int getNetworkType(Context context) {
        int connectionType = NETWORK_NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (connectivityManager != null) {
                NetworkInfo eventNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (eventNetworkInfo != null) {
                    if (eventNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectionType = NETWORK_WIFI;
                    } else if (eventNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        connectionType = NETWORK_MOBILE;
                    }

                }
            }

        } else {
            if (connectivityManager != null) {
                // When there is no active network, the capabilities come back null and the result
                // stays `NETWORK_NONE`.
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NETWORK_WIFI;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = NETWORK_MOBILE;
                    }
                }
            }
        }
        return connectionType;
    }

    /**
     * Returns true without checking below API 23, when context or permissions are null, and for an
     * empty array. Otherwise it returns false at the first permission that is not granted, so the
     * whole set must be granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                int state = ContextCompat.checkSelfPermission(context, permission);
                if (state != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Created in `onCreate` and dereferenced without checks by `initializeApp`, the lazy-load
     * methods, `changeState` and `loadConfig`, so none of them may run before `onCreate`.
     */
    private FileUtils fileHelper;
    private AppConfig appConfig;
    private SyncState syncState;
    private GoogleAuthenticator otpGenerator;
    /**
     * 0 means idle: `checkWakeUp` starts a sync only at 0, and `finishStateChange` resets it to 0.
     * `changeState` stores every other state except the three pending poll values.
     */
    private int applicationState;
    /**
     * Holds the entry most recently taken by `loadNonce`, or null when the stored list was empty.
     */
    private String nonce;

    /**
     * Receives a report for every state at or above `STATE_ERROR` that reaches `changeState` while
     * a splash or web view exists.
     */
    public com.synoza.util.CrashHandler errorReporter;

    /**
     * A non-null `callServerTask` marks a server call in flight. `startServerRequest` queues
     * behind it, and the other start methods refuse while it is set.
     */
    private ZipDownloader downloadTask;
    private ServerCallTask callServerTask;
    private FileFetcher lazyLoadTask;
    private UnzipTask zipTask;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent notificationIntent;
    private NotificationManager notificationManager;
    /**
     * One fixed id, so progress updates replace the same notification and `cancel` in
     * `DownloadHandler` removes it.
     */
    private final int NOTIFICATION_ID = 1234;
    private Socket socket;

    /**
     * Size of the sync list when `refreshLazyLoad` last ran; it is the denominator of the
     * lazy-load progress shown to the page.
     */
    private int lazyLoadTotal;
    /**
     * Epoch milliseconds until which `startLazyLoad` fetches nothing; null means not snoozed.
     */
    private Long lazyLoadSnoozeUntil;

    private SplashScreenActivity splashActivity;
    private WebViewActivity webViewActivity;
    private String pendingUrl;
    /**
     * FIFO of `ServerCallTask` objects that are already set up but not started.
     * `finishStateChange` starts the head one each time the app returns to idle and no sync is
     * queued.
     */
    private ArrayDeque pendingTasks = new ArrayDeque();
    /**
     * When set, the next `finishStateChange` runs `requestWakeUp` and clears the flag instead of
     * starting a queued server call.
     */
    private boolean syncQueued = false;
    private String fcmToken;
    private Handler pollHandler;
    private long pollStartTime;
    /**
     * Set to 1, 2 and 3 by `startPolling` and forced in order by `pollRunnable`. `changeState`
     * does not store them as `applicationState`, and each is zeroed once forced or when the splash
     * hands over.
     */
    private int pendingStateOne;
    private int pendingStateTwo;
    private int pendingStateThree;
    /**
     * Written only by the process lifecycle callbacks.
     */
    private boolean foreground;
    /**
     * Requests the hand-over from splash to web view. It takes effect at the end of `changeState`
     * only once `stateLocked` is false.
     */
    private boolean splashPending;
    /**
     * True from `startPolling` until pending state 1 arrives or an update warning is shown, so the
     * splash cannot be left before then.
     */
    private boolean stateLocked;
    /**
     * Set when an image viewer is launched; cleared only by callers through `setExternalViewOpen`.
     */
    private boolean externalViewOpen;
    private String storedLang;
    /**
     * Raw list filled by `addActivity`; `finishAllActivities` finishes every entry and drops the
     * list.
     */
    private List activities;

    /**
     * Set on every `ON_STOP` and cleared only by `clearAppBackgrounded`, so it records that the
     * app was in the background at some point since the last clear.
     */
    private boolean appBackgrounded = false;
    private Handler syncCheckHandler;
    private int wakeUpStatus = WAKEUP_STATUS_NONE;

    public AppdialogApplication() {
    }

    /**
     * Builds the socket once and reuses it afterwards: a later call only reconnects when
     * disconnected, so the domain passed later is ignored. The options restrict transport to
     * websocket and retry without limit, 1 to 5 s apart with 50% jitter and a 20 s connect
     * timeout. The path is `getSocketPath()` plus `/socket.io`, and the query carries domain and
     * uuid, with an empty uuid when no config is loaded. Synchronized so two callers cannot both
     * create a socket.
     */
    public synchronized void connectSocket(String domain) {
        if (socket == null) {
            try {
                IO.Options options = IO.Options.builder()
                        .setForceNew(true)
                        .setMultiplex(true)
                        .setTransports(new String[]{"websocket"})
                        .setUpgrade(true)
                        .setRememberUpgrade(true)
                        .setPath(getSocketPath() + "/socket.io")
                        .setQuery("domain=" + domain + "&uuid=" + (appConfig != null ? appConfig.getUuid() : ""))
                        .setExtraHeaders(null)
                        .setReconnection(true)
                        .setReconnectionAttempts(Integer.MAX_VALUE)
                        .setReconnectionDelay(1000L)
                        .setReconnectionDelayMax(5000L)
                        .setRandomizationFactor(0.5D)
                        .setTimeout(20000L)
                        .setAuth(null)
                        .build();
                // The server address comes from `getSocketUrl`, which falls back to a built-in
                // address when the config has none.
                socket = IO.socket(getSocketUrl(), options);

                // Start the socket handler now
                socket.connect();

                // The payload's `toString()` is spliced into JavaScript source as the argument of
                // `webSocketEvent`, so it must already be a valid expression. A `JSONObject`, for
                // example, prints as an object literal. The guard on `window.webSocketEvent` keeps
                // pages without that function from failing.
                socket.on("message", new Emitter.Listener() {
                    @Override
                    public void call(Object... os) {
                        runScript("if (window.webSocketEvent) {webSocketEvent(" + os[0].toString() + ")}", null);
                        Log.d(logTag, "websocket 'message' event: " + os[0].toString());
                    }
                });
            } catch (URISyntaxException use) {
                // `socket` stays null after a URL error, so the next `connectSocket` call tries to
                // build it again.
                Log.w(logTag, "Socket URL error");
            }
        } else if (!socket.connected()){
            socket.connect();
        }
    }

    /**
     * Does nothing until `connectSocket` has created the socket once.
     */
    public void reconnectSocket() {
        if (socket != null) {
            if(!socket.connected()) {
                socket.connect();
            }
        }
    }

    /**
     * Keeps the socket object, so `connectSocket` or `reconnectSocket` can reconnect with the same
     * options and message listener.
     */
    public void disconnectSocket() {
        if (socket != null) {
            if(socket.connected()) {
                socket.disconnect();
            }
        }
    }

    public void setSyncQueued(boolean value) {
        this.syncQueued = value;
    }

    public void setSplashActivity(SplashScreenActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    public void setWebViewActivity(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    /**
     * Finishes every registered activity, then the splash with `finishAndRemoveTask` so its task
     * leaves recents, then the web view, and clears all three references. Afterwards
     * `showMessage`, `runScript` and the dialog helpers find no activity and do nothing.
     * `initializeApp` calls this right before `System.exit`.
     */
    public void finishAllActivities() {
        if (activities != null) {
            for (Activity activity : (List<Activity>) activities) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        if (splashActivity != null) {
            if (!splashActivity.isFinishing()) {
                this.splashActivity.finishAndRemoveTask();
            }
            splashActivity = null;
        }
        if (webViewActivity != null) {
            if (!webViewActivity.isFinishing()) {
                this.webViewActivity.finish();
            }
            webViewActivity = null;
        }
        activities = null;
    }

    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    public void setStoredLang(String storedLang) {
        this.storedLang = storedLang;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setWakeUpStatus(int wakeUpStatus) {
        this.wakeUpStatus = wakeUpStatus;
    }

    /**
     * The stamp must be `yyyyMMddHHmmss` in UTC, because `getMillisSinceLastSync` parses it that
     * way. Any other format makes that method return null, which `checkWakeUp` treats as never
     * synced.
     */
    public void setLastSync(String stamp) {
        SharedPreferences pref = AppConstants.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastSync", stamp);
        editor.apply();
    }

    public void setExternalViewOpen(boolean value) {
        this.externalViewOpen = value;
    }

    public GoogleAuthenticator getOtpGenerator() {
        return this.otpGenerator;
    }

    public AppConfig getAppConfig() {
        return this.appConfig;
    }

    public FileUtils getFileHelper() {
        return this.fileHelper;
    }

    public String getFcmToken() {
        return this.fcmToken;
    }

    public String getPendingUrl() {
        return this.pendingUrl;
    }

    public String getStoredLang() {
        return this.storedLang;
    }

    public WebViewActivity getWebViewActivity() {
        return this.webViewActivity;
    }

    public boolean isExternalViewOpen() {
        return this.externalViewOpen;
    }

    public boolean isForeground() {
        return this.foreground;
    }

    public int getApplicationState() {
        return this.applicationState;
    }

    /**
     * Prefers a short toast on the web view, falls back to the splash, and shows nothing when
     * neither activity is registered.
     */
    public void showMessage(String message) {
        if (webViewActivity != null) {
            webViewActivity.showToast(message, Toast.LENGTH_SHORT);
        } else if (splashActivity != null) {
            splashActivity.showToast(message);
        }
    }

    /**
     * Has no splash fallback: without a web view the message is dropped.
     */
    public void showMessageDialog(String message, String title) {
        if (webViewActivity != null) {
            webViewActivity.showAlert(message, title);
        }
    }

    public void showActionDialog(String message, String yes, String no) {
        if (webViewActivity != null && !webViewActivity.isFinishing()) {
            webViewActivity.showConfirm(message, yes, no);
        }
    }

    /**
     * `mode` is passed to the web view as the toast duration; the splash toast ignores it.
     */
    public void showMessageWithMode(String message, int mode) {
        if (this.webViewActivity != null) {
            this.webViewActivity.showToast(message, mode);
        } else if (this.splashActivity != null) {
            this.splashActivity.showToast(message);
        }
    }

    /**
     * When `webViewActivity` is null at call time the script is dropped. Otherwise the work is
     * posted to the UI thread and the activity is checked again there, because it may be cleared
     * in between. A page that is not ready gets the script added to its init scripts, and
     * `finishScript` is discarded on that path. A failure while posting shows the minor-error
     * message.
     */
    public synchronized void runScript(final String  script, final String finishScript) {
        if (webViewActivity != null) {
            try {
                org.mozilla.gecko.util.ThreadUtils.postToUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (webViewActivity == null || !webViewActivity.isAppReady()) {
                            if (webViewActivity != null) {
                                webViewActivity.appendInitScript(script);
                            }
                        } else {
                            webViewActivity.runScript(script, finishScript);
                        }
                    }
                });
            } catch (Exception e) {
                showMessage(getResources().getString(R.string.minor_error));
            }
        }
    }

    /**
     * Server calls run one at a time. While `callServerTask` is set, a fully configured task is
     * appended to `pendingTasks` and `finishStateChange` starts it later. Otherwise it starts at
     * once on a new thread. Nothing happens without a web view.
     */
    public void startServerRequest(String params, String callName) {
        if (webViewActivity == null) {
            return;
        }

        // `CallServerHandler` binds to the main looper, so results reach `changeState` on the UI
        // thread even though the task runs on its own thread.
        CallServerHandler callServerHandler = new CallServerHandler(this);

        // If a call is running, queue this call behind it, otherwise launch it directly
        if (callServerTask != null) {
            ServerCallTask task = new ServerCallTask();
            task.setup(this, callServerHandler, params, callName);
            pendingTasks.addLast(task);
        } else {
            callServerTask = new ServerCallTask();
            Handler uiHandler = new Handler(Looper.getMainLooper());
            callServerTask.setup(this, callServerHandler, params, callName);
            Thread threadHandler = new Thread(callServerTask);
            threadHandler.start();
        }
    }

    /**
     * Unlike `startServerRequest`, this refuses with a toast instead of queueing while another
     * call runs, and it sends the request to the given URL through `setupWithUrl`.
     */
    public void startServerRequestWithUrl(String url, String params, String callName) {
        if (webViewActivity == null) {
            return;
        }
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new ServerCallTask();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        CallServerHandler callServerHandler = new CallServerHandler(this);
        callServerTask.setupWithUrl(this, callServerHandler, url, params, callName);
        Thread threadHandler = new Thread(callServerTask);
        threadHandler.start();
    }

    /**
     * Same as `startServerRequest` except that a running call causes a refusal toast instead of a
     * queue entry.
     */
    public void startServerRequestIfIdle(String params, String callName) {
        if (webViewActivity == null) {
            return;
        }
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new ServerCallTask();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        CallServerHandler callServerHandler = new CallServerHandler(this);
        callServerTask.setup(this, callServerHandler, params, callName);
        Thread threadHandler = new Thread(callServerTask);
        threadHandler.start();
    }

    /**
     * Refuses while another call runs, like `startServerRequestIfIdle`, and hands the attachment
     * paths to the task through `setupWithFiles`.
     */
    public void startServerRequestWithFiles(String params, String[] attachments, String callName) {
        if (webViewActivity == null) {
            return;
        }
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new ServerCallTask();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        CallServerHandler callServerHandler = new CallServerHandler(this);
        callServerTask.setupWithFiles(this, callServerHandler, params, attachments, callName);
        Thread threadHandler = new Thread(callServerTask);
        threadHandler.start();
    }

    /**
     * Stores a `;`-separated list that `loadNonce` consumes one entry at a time from the front.
     */
    public void saveNonces(String val) {
        SharedPreferences pref = AppConstants.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nonces", val);
        editor.apply();
    }

    /**
     * Pops the first `;`-separated entry and writes the remainder back. For example, `a;b;c`
     * yields `a` and stores `b;c`, and `a` yields `a` and stores an empty string. Because the
     * separator must sit after index 0, `;b` is returned whole and the list becomes empty. A
     * missing or empty list yields null.
     */
    public String loadNonce() {
        SharedPreferences pref = AppConstants.getPreferences(this);
        String nonces = pref.getString("nonces", null);

        if (nonces != null && nonces.indexOf(";") > 0) {
            nonce = nonces.substring(0, nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";") + 1);
        } else if (nonces != null && nonces.length() > 0) {
            nonce = nonces;
            nonces = "";
        } else {
            nonce = null;
        }

        // The list is written back on every call, including when nothing was popped.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nonces", nonces);
        editor.apply();

        return nonce;
    }

    /**
     * Rewrites `internal.js` in the files directory with one `var` per line, so page scripts can
     * read the container version, uuid, user, language and device. `initializeApp` and every unzip
     * path call it, so the file follows the current config. Errors are only logged, and a missing
     * `fileHelper` skips the write.
     */
    public void writeInternalScript() {

        String failureMessage = null;
        if (fileHelper != null) {
            try (FileOutputStream jsStream = new FileOutputStream(new File(fileHelper.getFilesDir() + "/internal.js"))) {

                jsStream.write("var INTERNAL_CONTAINERVERSION = 6.6\n".getBytes());

                if (appConfig != null && appConfig.getUuid() != null) {
                    jsStream.write(("var INTERNAL_UUID = \"" + appConfig.getUuid() + "\"\n").getBytes());
                }

                if (appConfig != null && appConfig.getUser() != null) {
                    String userName = appConfig.getUser();
                    // Double quotes in the user name are backslash-escaped so the value stays
                    // inside its JavaScript string literal.
                    userName = userName.replace("\"", "\\\"");
                    jsStream.write(("var INTERNAL_USER = \"" + userName + "\"\n").getBytes());
                }

                jsStream.write(("var INTERNAL_LANG = \"" + Locale.getDefault().getLanguage() + "\"\n").getBytes());

                // Double quotes in manufacturer and model are replaced by single quotes for the
                // same reason.
                String manufactorer = Build.MANUFACTURER;
                manufactorer = manufactorer.replace("\"", "'");
                String model = Build.MODEL;
                model = model.replace("\"", "'");
                jsStream.write(("var INTERNAL_MANUFACTURER_MODEL = \"" + manufactorer + " " + model + "\"\n").getBytes());

                jsStream.close();
            } catch (IOException e) {
                failureMessage = "internal.js generation failed: " + e.toString();
            }
        } else {
            failureMessage = "internal.js generation failed - no operationFileHelper";
        }
        if (failureMessage != null) {
            Log.e("Exception", failureMessage);
        }

    }

    /**
     * Wraps the base context in a localized one before anything else runs, so application
     * resources resolve in the stored language from the start.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.getLocalizedContext(base));
    }

    /**
     * Completion target for the review flow; its outcome is not used.
     */
    private static void ignoreResult(Task task) {
        // ignore result
    }

    /**
     * On success it launches the review flow on the web view activity with the returned
     * `ReviewInfo`.
     */
    private void handleTaskResult(ReviewManager reviewManager, Task task) {
        if (task.isSuccessful()) {
            ReviewInfo result = (ReviewInfo) task.getResult();
            Task voidTask = reviewManager.launchReviewFlow(webViewActivity, result);
            voidTask.addOnCompleteListener(t -> ignoreResult(t));

        } else {
            // Task failed, extract the failure error.
            ReviewException reviewException = (ReviewException) task.getException();
            reviewException.getErrorCode();
        }
    }

    /**
     * Asks Play for review info and handles the result asynchronously; nothing happens unless a
     * web view exists at call time.
     */
    public void requestReview() {
        if (webViewActivity != null) {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> handleTaskResult(reviewManager, task));
        }
    }

    /**
     * Does nothing while the app is in the background. `FLAG_ACTIVITY_NEW_TASK` is required
     * because the start comes from the application context, and `CLEAR_TOP` drops anything above
     * an existing web view. The splash is finished only after the web view is started, and it is
     * unregistered so the splash branches in `changeState` stop applying.
     */
    public void startWebView() {
        Log.d(logTag, "startWebView called...");
        if (!foreground) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (splashActivity != null) {
            splashActivity.stopLogoAnimation();
            splashActivity.finishAndRemoveTask();
            splashActivity = null;
        }
    }

    /**
     * An existing web view reloads its start page and is brought to the front with
     * `REORDER_TO_FRONT`; otherwise a new one starts as in `startWebView`, but the splash is left
     * running.
     */
    public void showWebView() {
        if (!foreground) {
            return;
        }

        Intent intent;
        if (webViewActivity != null) {
            Log.d(logTag, "webViewActivity is already existing - reusing it...");
            // Reload start page
            webViewActivity.loadStartPage();
            intent = new Intent(this, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
    }

    /**
     * A file present in the files directory opens locally. Otherwise, when online, the viewer gets
     * a server URL with uuid, a TOTP from the configured key (empty without key or generator) and
     * the URL-encoded name. Offline it shows a fixed message. Both launch paths set
     * `externalViewOpen` first.
     */
    public void openImage(String imageName) {
        if (webViewActivity != null) {
            File imageFile = new File(getFileHelper().getFilesDir(), imageName);
            if (imageFile.exists()) {
                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);
                intent.putExtra("file", imageFile.getAbsolutePath());

                setExternalViewOpen(true);

                webViewActivity.startActivity(intent);
            } else if (NetworkUtils.isNetworkAvailable(webViewActivity)) {
                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);

                String otp = "";
                if (getAppConfig() != null && getAppConfig().getOtpKey() != null && getOtpGenerator() != null) {
                    otp += getOtpGenerator().getTotpPassword(getAppConfig().getOtpKey());
                }
                String uuid = getAppConfig() != null ? getAppConfig().getUuid() : "";

                intent.putExtra("url", getAppUrl() + "?action=file&app=sampleapp&uuid=" + uuid + "&otp=" + otp + "&id=" + URLEncoder.encode(imageName));
                setExternalViewOpen(true);
                webViewActivity.startActivity(intent);
            } else {
                showMessage("Aktion nur online m\u00f6glich");
            }
        }
    }

    public void openVideoMeet(String domain, String room, String displayName, boolean openAudioOnly, String eventToken) {
        if (webViewActivity != null) {
            try {
                String urlString = "appdialogconnect://" + domain + "/" + URLEncoder.encode(room, "utf-8");
                if (eventToken != null) {
                    urlString += "?jwt=" + URLEncoder.encode(eventToken, "utf-8");
                }
                if (displayName != null) {
                    urlString += "#userInfo.displayName=%22" + URLEncoder.encode(displayName, "utf-8") + "%22";
                }
                if (openAudioOnly) {
                    String separator = displayName != null ? "&" : "#";
                    urlString += separator + "config.startAudioOnly=true";
                }
                Intent meetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                webViewActivity.startActivity(meetIntent);
            } catch (Exception e) {
                Log.w(logTag, "Could not create video meet url");
            }
        }
    }

    /**
     * Started with `NEW_TASK` because this runs from the application context rather than an
     * activity.
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Falls back to the built-in server when the config is missing or its value is null or empty.
     */
    public String getSocketUrl() {
        if (appConfig != null && appConfig.getSocketServerUrl() != null && !appConfig.getSocketServerUrl().equals("")) {
            return appConfig.getSocketServerUrl();
        }
        return "https://io.sampleapp.example";
    }

    public String getSocketPath() {
        if (appConfig != null && appConfig.getSocketServerPath() != null && !appConfig.getSocketServerPath().equals("")) {
            return appConfig.getSocketServerPath();
        }
        return "/chat";
    }

    /**
     * All four parts must be non-empty, or the built-in URL is returned. They are joined with no
     * separators, so each configured part must carry its own delimiters, with the protocol
     * including `://`.
     */
    public String getAppUrl() {
        if (appConfig != null && appConfig.getServerProtocol() != null && !appConfig.getServerProtocol().equals("") &&
                appConfig.getServerName() != null && !appConfig.getServerName().equals("") &&
                appConfig.getServerPath() != null && !appConfig.getServerPath().equals("") &&
                appConfig.getServerFile() != null && !appConfig.getServerFile().equals("")) {

            return appConfig.getServerProtocol() + appConfig.getServerName() + appConfig.getServerPath() + appConfig.getServerFile();
        }
        return "https://sync.sampleapp.example/app/app.php";
    }

    /**
     * Uses the same protocol and name rule as `getAppUrl`, without path and file.
     */
    public String getServerBaseUrl() {
        if (appConfig != null && appConfig.getServerProtocol() != null && !appConfig.getServerProtocol().equals("") &&
                appConfig.getServerName() != null && !appConfig.getServerName().equals("")) {
            return appConfig.getServerProtocol() + appConfig.getServerName();
        }
        return "https://sync.sampleapp.example";
    }

    /**
     * Does nothing until the asynchronous token request in `onCreate` has delivered a token. The
     * POST runs on a fresh thread and its response is only logged; the outer catch covers only
     * starting that thread.
     */
    public void registerFcmToken() {
        if (fcmToken != null) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("token", fcmToken);
            params.put("app", "sampleapp");

            String appUrl = getAppUrl();
            final String url = appUrl + "?action=fcm&method=share&app_version=6.6&os_version=" + AppConstants.VALUE_OS_VERSION + "&os_lang=" + Locale.getDefault().getLanguage();

            if (appConfig != null && appConfig.getUuid() != null) {
                params.put("uuid", appConfig.getUuid());
            }

            final HttpRequester requester = new HttpRequester();
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String response = requester.sendRequest(url, "POST", params);
                            Log.d(logTag, "response from server: " + response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.w(logTag, "The JSON call to store reg id failed");
                e.printStackTrace();
            }

        }
    }

    public String getLastSync() {
        SharedPreferences pref = AppConstants.getPreferences(this);
        return pref.getString("lastSync", null);
    }

    /**
     * Needs `fileHelper` from `onCreate`. If no config loads, the bundled assets are extracted
     * again and reloaded; if extraction fails or the config is still missing, a message shows for
     * 3 s, activities finish and the process exits. With a config present, assets are extracted
     * again only when the bundled stamp is newer and no user is set, or when the bundled date is
     * null. It always ends by writing `internal.js` and creating a fresh `SyncState`.
     */
    public void initializeApp() {
        // Clear upload cache
        FileUtils.clearDirectory(fileHelper.getUploadDir());

        // A failure here is swallowed and the `appConfig == null` check below decides what happens
        // next.
        try {
            loadConfig();
        } catch (Exception ignore) {

        }
        if (appConfig == null) {
            try {
                // This did not work, re-fill files from package assets
                if (splashActivity != null) {
                    splashActivity.setInfoMessage(getResources().getString(R.string.app_startup));
                }
                FileUtils.copyAssetDir(this, "app", fileHelper.getFilesDir());
            } catch (Exception ee) {
                showMessage(getResources().getString(R.string.app_nospace));
                try {
                    // Blocks the calling thread for 3 s so the message is seen before the process
                    // exits.
                    Thread.sleep(3000);
                } catch (Exception t) {

                }
                finishAllActivities();
                System.exit(0);
            }
            // Re-read server info
            loadConfig();

            if (appConfig == null) {
                showMessage(getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);
                } catch (Exception t) {

                }
                finishAllActivities();
                System.exit(0);
            }

        } else {

            AppConfig bundledServerInfo = AppConfig.loadFromAssets(this);
            if (bundledServerInfo != null) {
                try {
                    // Check if the package has an newer version to be extracted
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Both stamps go through the same formatter in the default time zone, so the
                    // comparison stays consistent. A stamp that does not parse throws and ends in
                    // the log-only catch below.
                    Date bundledDate = formatter.parse(bundledServerInfo.getFull());
                    Date deliveredDate = formatter.parse(appConfig.getDate());
                    String user = appConfig.getUser();
                    // A set user blocks overwriting with bundled content even when the bundle is
                    // newer.
                    if (bundledDate != null && deliveredDate != null && bundledDate.after(deliveredDate) && user == null) {
                        // The startup message goes to the splash only while no web view is showing
                        // in the foreground.
                        if (splashActivity != null && (webViewActivity == null || (webViewActivity != null && !webViewActivity.isWebViewResumed()))) {
                            splashActivity.setInfoMessage(getResources().getString(R.string.app_startup));
                        }
                        FileUtils.copyAssetDir(this, "app", fileHelper.getFilesDir());
                    } else if (bundledDate == null) {
                        FileUtils.copyAssetDir(this, "app", fileHelper.getFilesDir());
                    }
                } catch (Exception e) {
                    Log.w(logTag, "Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }

        }
        writeInternalScript();
        syncState = new SyncState(this);
    }

    /**
     * Returns 1 after requesting a full sync, 2 after requesting a wake-up sync, 3 when none is
     * due and wake-up refresh is enabled, and 0 when offline, busy or both tiers are off. Refresh
     * values are minutes, with -1 meaning due after 5 s and 0 disabling the tier. For example,
     * `auto_refresh` 30 with the last sync 40 minutes ago gives 2,400,000 > 1,800,000, so it
     * returns 1.
     */
    public long checkWakeUp(boolean notifyOnSync) {
        // Only logged; the network check below also requires idle, so a busy app returns 0.
        if (applicationState != 0) {
            Log.w(logTag, "Cannot start wakeUp, applicationState is " + applicationState);
        }
        if (NetworkUtils.isNetworkAvailable(this) && applicationState == 0) {
            Log.d(logTag, "Network available " + applicationState);
            if (getAppConfig() == null) {
                loadConfig();
            }
            Long auto_refresh = getAppConfig() != null ? getAppConfig().getAutoRefresh() : null;
            if (auto_refresh == null) {
                auto_refresh = AppConstants.DEFAULT_AUTOREFRESH;
            }
            Long wakeup_refresh = getAppConfig() != null ? getAppConfig().getWakeupRefresh() : null;
            if (wakeup_refresh == null) {
                wakeup_refresh = AppConstants.DEFAULT_WAKEUPREFRESH;
            }
            Long millisSinceSync = getMillisSinceLastSync();
            // A null gap (never synced or an unparsable stamp) forces a full sync. Because that
            // check is first, the later branches never unbox a null, and `notifyOnSync` makes any
            // enabled tier due at once.
            if (millisSinceSync == null || (auto_refresh == -1 && (millisSinceSync > 5000 || notifyOnSync)) || (auto_refresh > 0 && (millisSinceSync > auto_refresh * 60 * 1000 || notifyOnSync))) {
                requestWakeUpWithType(null);
                return 1;
            } else if ((wakeup_refresh == -1 && (millisSinceSync > 5000 || notifyOnSync)) || (wakeup_refresh > 0 && (millisSinceSync > wakeup_refresh * 60 * 1000 || notifyOnSync))) {
                requestWakeUpWithType("wakeup");
                return 2;
            } else if (wakeup_refresh != 0) {
                // Reached only when `wakeup_refresh` is positive and its interval has not passed;
                // with 0 the method falls through and returns 0.
                Log.d(logTag, "No need for wake up, just " + millisSinceSync / 1000 + " secs since last sync");
                return 3;
            }
        }
        return 0;
    }

    public void requestWakeUp() {
        requestWakeUpWithType(null);
    }

    /**
     * UI feedback depends on `wakeUpStatus`: `NOTYET` shows the wake-up notification and local
     * loading, `WAKEUP` or 4 only the notification, anything else a toast. Without a foreground
     * web view the splash message is set instead. A fresh `SyncState` then replaces the old one,
     * and its result later reaches `changeState` as `STATE_SYNCSTATEREADY`. The type is null for a
     * full sync or `wakeup`, and `applicationState` is not checked here.
     */
    public void requestWakeUpWithType(String type) {
        if (webViewActivity != null && webViewActivity.isWebViewResumed()) {
            if (wakeUpStatus == WAKEUP_STATUS_NOTYET) {
                if (!webViewActivity.isAppReady()) {
                    webViewActivity.appendInitScript("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}");
                } else {
                    runScript("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}", null);
                }
            } else if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.isAppReady()) {
                    webViewActivity.appendInitScript("if (window.showWakeUpNotification) {showWakeUpNotification();}");
                } else {
                    runScript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
            }
        } else if (splashActivity != null) {
            splashActivity.setInfoMessage(getResources().getString(R.string.connect_server));
        }
        // Sync Webservice request
        syncState = new SyncState(this);
        if (appConfig == null) {
            loadConfig();
        }
        syncState.startSync(appConfig, type);

    }

    /**
     * Captures the total before the first pop so progress counts within this batch; a null list
     * leaves everything idle.
     */
    public void refreshLazyLoad() {
        if (fileHelper.getSyncList() != null) {
            lazyLoadTotal = fileHelper.getSyncList().size();
            startLazyLoad();
        }
    }

    /**
     * Fetches one file per call. `LazyLoadHandler` calls this again after each success, so the
     * files load as a chain that ends when no item is left, while snoozed, or after a failure. The
     * shown count is the total minus the current list size; with a total of 10 and 9 left it
     * reports 1 of 10.
     */
    public void startLazyLoad() {

        fileHelper.saveSyncList();

        String filePath = fileHelper.popSyncItem();
        if (filePath != null && (lazyLoadSnoozeUntil == null || lazyLoadSnoozeUntil < System.currentTimeMillis())) {
            if (webViewActivity != null && fileHelper.getSyncList() != null) {
                int count = lazyLoadTotal - fileHelper.getSyncList().size();
                runScript("if (window.showLazyLoadNotification) {showLazyLoadNotification(" + count + ", " + lazyLoadTotal + ");}", null);
            }

            // The handler binds to the main looper, so the next link of the chain starts on the UI
            // thread.
            LazyLoadHandler lazyLoadHandler = new LazyLoadHandler(this);
            lazyLoadTask = new FileFetcher();
            Handler uiHandler = new Handler(Looper.getMainLooper());
            lazyLoadTask.configure(this, lazyLoadHandler, filePath);
            Thread threadHandler = new Thread(lazyLoadTask);
            threadHandler.start();
        }
    }

    /**
     * Clears any snooze, reloads the persisted list and restarts the chain.
     */
    public void resetLazyLoad() {
        lazyLoadSnoozeUntil = null;
        fileHelper.loadSyncList();
        refreshLazyLoad();
    }

    /**
     * Snoozes for 24 h (86,400,000 ms). A fetch already running still completes, and the
     * `startLazyLoad` call it triggers stops at the snooze check.
     */
    public void snoozeLazyLoad() {
        if (webViewActivity != null) {
            runScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
        }
        // The snooze is computed from the current time, so snoozing again extends it.
        lazyLoadSnoozeUntil = System.currentTimeMillis() + 24 * 3600 * 1000;
    }

    public void loadUrl(String url) {
        if (webViewActivity != null) {
            webViewActivity.loadPage(url);
        }
    }

    // downloads the zip for the update
    private void startDownload() {
        // Shows the progress notification only when the web view is resumed; otherwise
        // `DownloadHandler` creates it lazily on the first progress message. The handler uses the
        // default constructor, so it posts to the calling thread's looper.
        if ((webViewActivity != null) && webViewActivity.isWebViewResumed()) {
            showDownloadNotification();
        }

        downloadTask = new ZipDownloader();
        DownloadHandler downloadHandler = new DownloadHandler(this);
        downloadTask.configure(this, downloadHandler, syncState);
        Thread threadHandler = new Thread(downloadTask);
        threadHandler.start();

    }

    /**
     * Runs the unzip synchronously on the caller's thread with no expand size. The plain handler
     * has no `handleMessage`, so no state change follows.
     */
    public void runZipTaskDirectly() {
        zipTask = new UnzipTask();
        Handler dummyHandler = new Handler();
        zipTask.init(this, dummyHandler, null);
        zipTask.run();
    }

    /**
     * Dispatches on the new state, the sync result code and which activity exists; the first
     * matching branch wins. Most terminal branches call `finishStateChange` to return to idle. The
     * final block moves from splash to web view once `splashPending` is set and `stateLocked` is
     * clear. Synchronized, but `pollRunnable` and the handlers call it on their own threads.
     */
    public synchronized void changeState(int newState) {

        // For example, after `startPolling`, `changeState(1)` leaves `applicationState` untouched,
        // while `changeState(STATE_ZIPREADY)` stores 11.
        if (newState != pendingStateOne && newState != pendingStateTwo && newState != pendingStateThree) {
            applicationState = newState;
        }
        // Sync state values: 1 no update, 2 update, 3 no network, 4 error, 5 socket error
        if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 1 && webViewActivity != null && webViewActivity.isWebViewResumed()) {
            if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == WAKEUP_STATUS_NOTYET || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.isAppReady()) {
                    webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.noneed_update), Toast.LENGTH_SHORT);
            }
            // With nothing to install, the persisted lazy-load list is reloaded and its fetches
            // resume.
            fileHelper.loadSyncList();
            refreshLazyLoad();

            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 1 && splashActivity != null) {
            // With only the splash, the message shows and `splashPending` lets the final block
            // open the web view.
            splashActivity.setInfoMessage(getResources().getString(R.string.noneed_update));
            splashPending = true;
            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 1) {
            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 3 && webViewActivity != null && webViewActivity.isWebViewResumed()) {
            // No network: after a toast, the app returns to idle and then the wake-up and loading
            // overlays are hidden.
            webViewActivity.showToast(getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);

            finishStateChange();
            if (!webViewActivity.isAppReady()) {
                webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 3 && splashActivity != null) {
            splashPending = true;
            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 3) {
            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 5 && webViewActivity != null) {
            if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == WAKEUP_STATUS_NOTYET || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
            } else {
                // In the wake-up modes a socket error stays silent; the toast appears only
                // otherwise. This branch does not require the web view to be resumed.
                webViewActivity.showToast(getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            finishStateChange();
            if (!webViewActivity.isAppReady()) {
                webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }

        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 5 && splashActivity != null) {
            // `webViewActivity` is always null here because the branch above took every non-null
            // case.
            splashActivity.setInfoMessage(getResources().getString(R.string.socket_error));
            splashPending = true;
            finishStateChange();
            if (webViewActivity != null && !webViewActivity.isAppReady()) {
                webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 4 && webViewActivity != null && webViewActivity.isWebViewResumed()) {
            // Version check error, state 4: toast, return to idle, then hide overlays.
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);

            finishStateChange();
            if (!webViewActivity.isAppReady()) {
                webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 4 && splashActivity != null) {
            splashActivity.setInfoMessage(getResources().getString(R.string.versioncheck_error));
            splashPending = true;
            finishStateChange();
        } else if (newState == STATE_SYNCSTATEREADY && syncState.getState() == 2) {
            // Free space is checked against the update size before anything is downloaded; the
            // no-space dialog goes to the splash when present.
            if (fileHelper.getUsableSpace() < syncState.getSize()) {
                if (splashActivity != null) {
                    showNoSpaceDialog(splashActivity);
                    splashPending = true;
                } else {
                    showNoSpaceDialog(webViewActivity);
                }
                finishStateChange();
            } else {

                // The prompt threshold depends on the connection: the Wi-Fi limit on Wi-Fi,
                // otherwise the mobile one, each overridable from the config. `appConfig` must be
                // loaded here because it is dereferenced without a check.
                boolean onWiFi = NetworkUtils.isWifiConnected(this);
                long askLimit = AppConstants.MAX_DOWNLOAD_SIZE;
                if (appConfig.getAskUmts() != null) {
                    askLimit = appConfig.getAskUmts();
                }
                long askLimitWiFi = AppConstants.MAX_DOWNLOAD_SIZE_WIFI;
                if (appConfig.getAskWifi() != null) {
                    askLimitWiFi = appConfig.getAskWifi();
                }
                long askLimitEffective = onWiFi ? askLimitWiFi : askLimit;

                // A limit of 0 disables the prompt, and a force value of `Y` skips it. For
                // example, a mobile limit of 5,000,000 with an 8,000,000 update that is not forced
                // shows the warning, and the user's answer comes back as `STATE_DOWNLOAD_YES` or
                // `STATE_DOWNLOAD_NO`.
                if (askLimitEffective != 0 && syncState.getSize() > askLimitEffective && (syncState.getForce() == null || !syncState.getForce().equals("Y"))) {
                    // Pending states are cleared and the lock released, so the poller forces
                    // nothing while the dialog is open and the answer can trigger the splash
                    // hand-over.
                    pendingStateOne = 0;
                    pendingStateTwo = 0;
                    pendingStateThree = 0;
                    stateLocked = false;
                    showUpdateWarning(syncState.getSize(), (webViewActivity != null) ? webViewActivity : splashActivity);
                } else {

                    // Downloads that need no prompt start at once; the toast is suppressed in the
                    // wake-up modes, and the page shows its local loading indicator.
                    if ((webViewActivity != null) && webViewActivity.isWebViewResumed()) {
                        if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == WAKEUP_STATUS_NOTYET || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
                        } else {
                            webViewActivity.showToast(LocaleUtils.getLocalizedText(this, R.string.sync_in_background), Toast.LENGTH_SHORT);
                        }
                    }
                    if (webViewActivity != null) {
                        runScript("if (window.showLocalLoading) {showLocalLoading();}", null);
                    }
                    startDownload();
                }
            }
        } else if (newState == STATE_DOWNLOAD_YES) {
            // With the splash showing, the user is told the download continues in the background,
            // and the splash gets its touch listener.
            if (splashActivity != null) {
                splashActivity.showSecondaryInfo(getResources().getString(R.string.download_in_background));
                splashActivity.setSplashTouchListener();

            }
            startDownload();
        } else if (newState == STATE_DOWNLOAD_NO) {
            // Every path returns to idle; only the splash path also requests the hand-over.
            if (webViewActivity != null && webViewActivity.isWebViewResumed()) {
                finishStateChange();
            } else if (splashActivity != null) {
                splashPending = true;
                finishStateChange();
            } else {
                finishStateChange();
            }
        } else if (newState == STATE_ZIPREADY && webViewActivity != null) {
            // A forced update, any wake-up status above 0, or a web view not in the foreground
            // applies the update at once through a nested `changeState`. The early returns skip
            // this call's hand-over block because the nested call runs its own. Otherwise the user
            // is asked first.
            webViewActivity.onReady();
            if (syncState.getForce() != null && syncState.getForce().equals("Y")) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else if (wakeUpStatus > 0) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else if (!webViewActivity.isWebViewResumed()) {
                changeState(STATE_APPLYUPDATE);
                return;
            } else {
                showDownloadPrompt(webViewActivity);
            }
        } else if (newState == STATE_ZIPREADY && splashActivity != null) {
            // With only the splash, the unzip starts right away without a prompt.
            splashActivity.setInfoMessage(getResources().getString(R.string.one_moment));
            zipTask = new UnzipTask();
            UnzipHandler unzipHandler = new UnzipHandler(this);
            zipTask.init(this, unzipHandler, syncState.getExpandSize());
            Thread threadHandler = new Thread(zipTask);
            threadHandler.start();
        } else if (newState == STATE_UNZIPREADY && webViewActivity != null && webViewActivity.isWebViewResumed()) {
            // Uses the config loaded before the unzip for the language check; it is reloaded
            // further down and again by `UnzipHandler`.
            fileHelper.deleteObsoleteFiles();
            webViewActivity.setLoadingVisible(false);

            if (appConfig != null && appConfig.getLang() != null && !appConfig.getLang().equals(getStoredLang())) {
                setStoredLang(appConfig.getLang());
                LocaleUtils.saveLanguage(this, getStoredLang());
                applyLanguage();
            }

            // Page choice after install: a pending deep link first, then the landing page named by
            // the sync, otherwise the current page stays.
            if (pendingUrl != null) {
                webViewActivity.loadPage(pendingUrl);
                pendingUrl = null;
            } else if (syncState.getLandingPage() != null && !syncState.getLandingPage().equals("")) {
                webViewActivity.loadPage(syncState.getLandingPage());
            } else {
                // In the wake-up modes the notices are hidden, and the current page is refreshed
                // only if the unzipped archive contains its file. Otherwise a long toast announces
                // the finished install.
                if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == WAKEUP_STATUS_NOTYET || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
                    if (!webViewActivity.isAppReady()) {
                        webViewActivity.appendInitScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                    } else {
                        runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                    }
                    if (zipTask != null) {
                        String currentPath = webViewActivity.getCurrentPath();
                        if (currentPath != null) {
                            // The file name is the last path segment, so `a/b/page.html` is looked
                            // up as `page.html`.
                            String currentFile = currentPath.substring(currentPath.lastIndexOf("/") + 1);
                            if (zipTask.containsEntry(currentFile)) {
                                // The sync script is queued as an init script before the refresh
                                // so it runs on the reloaded page, and it is cleared so the
                                // generic script step below does not run it twice.
                                if (syncState.getScript() != null && !syncState.getScript().equals("")) {
                                    webViewActivity.appendInitScript(syncState.getScript());
                                    syncState.setScript(null);
                                }
                                runScript("if (window.refreshCurrentPage) {refreshCurrentPage();}", null);
                            }
                        }
                    }
                } else {
                    Toast.makeText(webViewActivity, R.string.install_finish, Toast.LENGTH_LONG).show();
                }
            }
            // Any sync script not consumed above runs on the page now loaded.
            if (syncState.getScript() != null && !syncState.getScript().equals("")) {
                runScript(syncState.getScript(), null);
                syncState.setScript(null);
            }
            // Returns to idle first, then reloads the config and rewrites `internal.js` so the new
            // values are visible, then resumes lazy loading.
            finishStateChange();
            loadConfig();
            writeInternalScript();
            refreshLazyLoad();

        } else if (newState == STATE_UNZIPREADY && splashActivity != null) {
            // The splash path skips the page handling and only requests the hand-over.
            splashPending = true;
            fileHelper.deleteObsoleteFiles();
            finishStateChange();

            loadConfig();
            writeInternalScript();
            refreshLazyLoad();
        } else if (newState == STATE_UNZIPREADY) {
            fileHelper.deleteObsoleteFiles();
            finishStateChange();
            loadConfig();
            writeInternalScript();
            refreshLazyLoad();
        } else if (newState == STATE_APPLYUPDATE && webViewActivity != null) {
            // The loading overlay stays hidden in the wake-up modes; the unzip itself runs on a
            // new thread and reports through `UnzipHandler`.
            if (wakeUpStatus == WAKEUP_STATUS_WAKEUP || wakeUpStatus == WAKEUP_STATUS_NOTYET || wakeUpStatus == UPDATE_SILENT_MODE_BACKGROUND) {
            } else {
                webViewActivity.setLoadingVisible(true);
            }
            zipTask = new UnzipTask();
            UnzipHandler unzipHandler = new UnzipHandler(this);
            zipTask.init(this, unzipHandler, syncState.getExpandSize());
            Thread threadHandler = new Thread(zipTask);
            threadHandler.start();
        } else if (newState == STATE_CALLSERVERRESULT && webViewActivity != null && callServerTask != null) {

            // A call that returned a `SyncState` replaces the current one. With a size it is
            // marked as state 2 and re-enters the update path through `STATE_SYNCSTATEREADY`;
            // without a size only an error toast shows. In both cases the rest of this branch,
            // including `finishStateChange`, is skipped.
            if (callServerTask.getStore() != null) {
                syncState = callServerTask.getStore();
                if (syncState.getSize() == null) {
                    webViewActivity.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                } else {
                    syncState.setState(2);
                    changeState(STATE_SYNCSTATEREADY);
                }
                return;
            }

            // A redirect loses its fragment, has its query parameters stored by
            // `stripQueryParams`, and then loads without them.
            if (callServerTask.getRedirectUrl() != null) {
                String loadUrl = callServerTask.getRedirectUrl();
                if (loadUrl.indexOf("#") > 0) {
                    String loadUrlHash = loadUrl.substring(loadUrl.indexOf("#"));

                    loadUrl = loadUrl.substring(0, loadUrl.indexOf("#"));
                }
                loadUrl(stripQueryParams(loadUrl));
            }

            if (callServerTask.getScript() != null && !callServerTask.getScript().equals("")) {
                runScript(callServerTask.getScript(), null);
            }

            if (callServerTask.getMessage() != null) {
                showMessageDialog(callServerTask.getMessage(), getResources().getString(R.string.js_title_message));
            }

            // The result goes in as a quoted JavaScript string. For example, call name `done` with
            // result `{"a":1}` runs `done("{\"a\":1}")`. Without a result, the call name itself
            // runs as script, so it must be a complete expression.
            if (callServerTask.getJsonResult() != null) {
                String command = callServerTask.getCallName();
                command += "(" + JSONObject.quote(callServerTask.getJsonResult()) + ")";
                runScript(command, null);
            } else if (callServerTask.getCallName() != null) {
                String command = callServerTask.getCallName();
                runScript(command, null);
            }

            finishStateChange();

        } else if (newState == STATE_CALLSERVERRESULT) {
            // A result with no web view or no task only returns to idle.
            Log.w(logTag, "Call server result, but no callserverTask or webViewActivity gone");
            finishStateChange();
        } else if (newState == pendingStateThree && splashActivity != null) {
            // Values 1 to 3 reach this point only through `pollRunnable` and never match any
            // `STATE` constant. Pending state 3 always lets the splash go.
            splashPending = true;
        } else if (newState == pendingStateTwo && splashActivity != null) {
            // Pending state 2 lets the splash go only while a download runs below 70%, for example
            // at 50%.
            if (downloadTask != null && downloadTask.getProgress() < 70) {
                splashPending = true;
            }
        } else if (newState == pendingStateOne) {
            // Pending state 1 only lifts the lock; the splash goes once something else sets
            // `splashPending`.
            stateLocked = false;
        } else if (newState == STATE_SKIPSPLASH && splashActivity != null) {
            splashPending = true;
        } else if (newState >= STATE_ERROR && splashActivity != null) {
            // Errors with a splash show the version check message, request the hand-over, report
            // the state and return to idle.
            splashActivity.setInfoMessage(getResources().getString(R.string.versioncheck_error));
            splashPending = true;
            errorReporter.reportError("State change failure " + newState);
            finishStateChange();
        } else if (newState >= STATE_ERROR && webViewActivity != null) {
            // Errors with a web view hide the loading overlay, toast, report and return to idle.
            webViewActivity.setLoadingVisible(false);
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);

            errorReporter.reportError("State change failure " + newState);
            finishStateChange();
        }

        // Without a web view, `startWebView` opens one and finishes the splash. A web view in the
        // background is brought forward by `showWebView`. Zeroing the pending states stops the
        // poller from forcing more states.
        if (splashPending && !stateLocked && splashActivity != null && webViewActivity == null) {
            pendingStateOne = 0;
            pendingStateTwo = 0;
            pendingStateThree = 0;
            startWebView();
        } else if (splashPending && !stateLocked && splashActivity != null && webViewActivity != null && !webViewActivity.isWebViewResumed()) {
            pendingStateOne = 0;
            pendingStateTwo = 0;
            pendingStateThree = 0;
            showWebView();
        }

    }

    /**
     * Returns to idle and starts at most one follow-up: a queued sync takes priority over a queued
     * server call, and the other waits for the next `finishStateChange`.
     */
    public void finishStateChange() {
        applicationState = 0;
        if (syncQueued) {
            syncQueued = false;
            requestWakeUp();
        } else if ((pendingTasks != null) && !pendingTasks.isEmpty()) {

            // The dequeued task becomes `callServerTask`; `CallServerHandler` compares against
            // this field, so it can tell a newly started call from the one that finished.
            callServerTask = (ServerCallTask) pendingTasks.pollFirst();

            Thread threadHandler = new Thread(callServerTask);
            threadHandler.start();
        }
    }

    /**
     * Does nothing if the activity is gone or finishing. The dialog sits at the bottom and cannot
     * be dismissed by touching outside. Declining returns to idle; accepting applies the update
     * through `STATE_APPLYUPDATE`.
     */
    private void showDownloadPrompt(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final CustomDialog dialog = new CustomDialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_toast, null);
        // set the custom dialog components - text, image and button
        dialog.bindViews(view, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);
        dialog.setCanceledOnTouchOutside(false);

        String negativeText = getResources().getString(R.string.download_toast_bt_n);
        String positiveText = getResources().getString(R.string.yes_btn);

        dialog.setMessage(getResources().getString(R.string.download_toast_info));
        // if decline button is clicked, close the custom dialog
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
                finishStateChange();
            }
        });
        dialog.setNegativeButtonText(negativeText);
        dialog.setPositiveButtonText(positiveText);

        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(STATE_APPLYUPDATE);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    private void showUpdateWarning(long loadSize, final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // `loadSize / 1024` divides as `long` before widening, so kilobytes are truncated, and
        // only the MB step divides as `double`. For example, 3,500,000 bytes gives 3417 kB, then
        // 3.337 MB, formatted as `3 MB`.
        double fileSizeNum = loadSize / 1024;
        String unit = "kB";
        if (fileSizeNum > 1024) {
            fileSizeNum = fileSizeNum / 1024.0;
            unit = "MB";
        }
        String fileSizeStr = String.format("%.0f", fileSizeNum);

        String warningText = String.format(getResources().getString(R.string.update_warning), fileSizeStr + " " + unit);

        alertDialogBuilder.setTitle(R.string.warning_title);
        alertDialogBuilder.setMessage(warningText);
        alertDialogBuilder.setNegativeButton(R.string.cancel_btn,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                // The answer feeds back into `changeState` as `STATE_DOWNLOAD_NO` or
                // `STATE_DOWNLOAD_YES`.
                changeState(STATE_DOWNLOAD_NO);
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.yes_btn,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Log.i(logTag, "confirm to download zip file");
                arg0.dismiss();
                changeState(STATE_DOWNLOAD_YES);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Only informs the user; the caller has already returned the app to idle.
     */
    private void showNoSpaceDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        String warningText = getResources().getString(R.string.not_enough_space_on_device);

        alertDialogBuilder.setTitle(R.string.warning_title);
        alertDialogBuilder.setMessage(warningText);
        alertDialogBuilder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * The channel is created on every call from API 26 on, and creating one that already exists
     * has no effect. The immutable pending intent opens the web view. The builder is kept so
     * `DownloadHandler` can update progress from 0 to 100 on the same id, and `setOnlyAlertOnce`
     * keeps those updates from alerting again.
     */
    public void showDownloadNotification() {
        // sets up the notification
        String contentText = getResources().getString(R.string.update_title);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        notificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebViewActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel of NotificationHandler: on Android O and later a notification needs one
            notificationManager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationBuilder = new NotificationCompat.Builder(this, "default").setOnlyAlertOnce(true);
        notificationBuilder.setContentTitle("Example Companion").setContentText(contentText).setTicker("Example Companion").setWhen(System.currentTimeMillis()).setContentIntent(notificationIntent).setSmallIcon(android.R.drawable.stat_sys_download).setLargeIcon(icon).setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Receives download results from `ZipDownloader`; it holds the application through a
     * `WeakReference` and ignores messages once it is gone.
     */
    private static class DownloadHandler extends Handler {

        private final WeakReference applicationRef;

        public DownloadHandler(AppdialogApplication mainApplication) {
            applicationRef = new WeakReference(mainApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication mainApplication = (AppdialogApplication) applicationRef.get();
            if (mainApplication != null) {
                // Success moves to `STATE_ZIPREADY` before the task is cleared, then cancels the
                // notification.
                if (msg.what == ZipDownloader.DOWNLOAD_OK) {
                    mainApplication.changeState(STATE_ZIPREADY);
                    if (mainApplication.notificationManager != null) {
                        mainApplication.notificationManager.cancel(mainApplication.NOTIFICATION_ID);
                    }
                    if (mainApplication.downloadTask != null) {
                        mainApplication.downloadTask = null;
                    }
                } else if (msg.what == ZipDownloader.DOWNLOAD_PROGRESS) {
                    // download still in progress
                    if (mainApplication.downloadTask != null && (mainApplication.webViewActivity == null || !mainApplication.webViewActivity.isWebViewResumed()) && mainApplication.splashActivity != null) {
                        // While the splash is the visible screen, progress goes only to the
                        // splash, and the notification and page are not updated.
                        mainApplication.splashActivity.showUpdateProgress(mainApplication.downloadTask.getProgress());
                        return;
                    }
                    // Creates the notification lazily when the download started without a
                    // foreground web view and none has been shown yet in this process.
                    if (mainApplication.notificationManager == null && mainApplication.downloadTask != null && mainApplication.webViewActivity != null) {
                        mainApplication.showDownloadNotification();
                    }
                    if (mainApplication.notificationManager != null && mainApplication.downloadTask != null && mainApplication.webViewActivity != null) {
                        mainApplication.notificationBuilder.setProgress(100, mainApplication.downloadTask.getProgress(), false);
                        mainApplication.notificationManager.notify(mainApplication.NOTIFICATION_ID, mainApplication.notificationBuilder.build());
                    }
                    // Sends the same percentage to the page so it can draw its own progress.
                    if (mainApplication.webViewActivity != null && mainApplication.downloadTask != null) {
                        String percent = "" + mainApplication.downloadTask.getProgress();
                        mainApplication.runScript("if (window.setLoadingPercent) {window.setLoadingPercent(" + percent + ");}", null);
                    }
                } else {
                    // download failed
                    mainApplication.changeState(STATE_ERROR_DOWNLOADZIP);
                    // Any message code other than OK or progress counts as a failure, moving to
                    // `STATE_ERROR_DOWNLOADZIP` and removing the notification.
                    if (mainApplication.notificationManager != null) {
                        mainApplication.notificationManager.cancel(mainApplication.NOTIFICATION_ID);
                    }
                    if (mainApplication.downloadTask != null) {
                        mainApplication.downloadTask = null;
                    }
                }
            }
        }
    }

    /**
     * Maps unzip results to states: OK leads to `STATE_UNZIPREADY` and then reloads the config
     * again, no space to `STATE_NOSPACE`, a missing zip to `STATE_ERROR_NOZIP`, and anything else
     * to `STATE_ERROR_UNZIP`.
     */
    private static class UnzipHandler extends Handler {

        private final WeakReference applicationRef;

        public UnzipHandler(AppdialogApplication mainApplication) {
            applicationRef = new WeakReference(mainApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication mainApplication = (AppdialogApplication) applicationRef.get();
            if (mainApplication != null) {
                if (msg.what == UnzipTask.UNZIP_OK) {
                    mainApplication.changeState(STATE_UNZIPREADY);
                    mainApplication.loadConfig();
                } else {
                    int mstate = STATE_ERROR_UNZIP;
                    if (msg.what == UnzipTask.UNZIP_NO_SPACE) mstate = STATE_NOSPACE;
                    else if (msg.what == UnzipTask.UNZIP_ERROR_NOZIP) mstate = STATE_ERROR_NOZIP;
                    mainApplication.changeState(mstate);
                }
            }
        }
    }

    /**
     * Bound to the main looper so server call results are handled on the UI thread.
     */
    private static class CallServerHandler extends Handler {

        private final WeakReference applicationRef;

        public CallServerHandler(AppdialogApplication mainApplication) {
            super(Looper.getMainLooper());
            applicationRef = new WeakReference(mainApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication mainApplication = (AppdialogApplication) applicationRef.get();
            if (mainApplication != null) {
                // finishStateChange may have started the next queued call: keep that one
                ServerCallTask finished = mainApplication.callServerTask;
                if (msg.what == ServerCallTask.RESULT_OK) {
                    mainApplication.changeState(STATE_CALLSERVERRESULT);
                    if (mainApplication.callServerTask == finished) mainApplication.callServerTask = null;
                    // The loading indicator stays up when the result turned into an update,
                    // meaning the app is still at `STATE_SYNCSTATEREADY` with sync state 2, so it
                    // remains visible during the download.
                    if (mainApplication.getApplicationState() != STATE_SYNCSTATEREADY || mainApplication.getSyncState() == null || mainApplication.getSyncState().getState() != 2) {
                        mainApplication.runScript("if (window.hideLoading) {hideLoading();}", null);
                    }
                } else {
                    // Failure passes through the error state, which returns to idle and can start
                    // the next queued call, then hides loading and shows the error.
                    mainApplication.changeState(STATE_ERROR_CALLSERVER);
                    if (mainApplication.callServerTask == finished) mainApplication.callServerTask = null;
                    mainApplication.runScript("if (window.hideLoading) {hideLoading();}", null);
                    mainApplication.showMessage(mainApplication.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }


    /**
     * A success fetches the next file and a failure stops the chain, which restarts only through
     * `refreshLazyLoad` or `resetLazyLoad`.
     */
    private static class LazyLoadHandler extends Handler {

        private final WeakReference applicationRef;

        public LazyLoadHandler(AppdialogApplication mainApplication) {
            super(Looper.getMainLooper());
            applicationRef = new WeakReference(mainApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication mainApplication = (AppdialogApplication) applicationRef.get();
            if (mainApplication != null) {
                boolean success = msg.what == FileFetcher.RESULT_OK;

                // The task reference is cleared before the next fetch is chained.
                mainApplication.lazyLoadTask = null;
                mainApplication.runScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                if (success) {
                    mainApplication.startLazyLoad();
                } else {
                    mainApplication.showMessage(mainApplication.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    /**
     * Replaces `appConfig` on every call; `initializeApp` treats a null result as a missing
     * config.
     */
    public void loadConfig() {
        appConfig = AppConfig.loadFromFile(this, fileHelper.getFilesDir());
    }

    /**
     * Returns the URL cut at the first `?` and stores each `name=value` as `cli_` plus name with a
     * URL-decoded value. For example, `page.html?a=1&flag&b=x%20y` returns `page.html` and stores
     * `cli_a` as `1` and `cli_b` as `x y`, skipping `flag`. A `?` at index 0 leaves the URL
     * unchanged, and a fragment must already be removed.
     */
    public String stripQueryParams(String url) {
        SharedPreferences pref = AppConstants.getPreferences(this);

        // Remove query string before loading page
        if (url != null && url.indexOf("?") > 0) {
            // This is a url with query string - extract it and store custom params
            String queryParams = url.substring(url.indexOf("?") + 1);
            url = url.substring(0, url.indexOf("?"));

            // The loop stops when no `=` remains after index 0, so a leftover such as `=v` is
            // ignored.
            while (queryParams.indexOf("=") > 0) {
                // a parameter without a value before the next one ("flag&k=v") is skipped
                if (queryParams.indexOf("&") >= 0 && queryParams.indexOf("&") < queryParams.indexOf("=")) {
                    queryParams = queryParams.substring(queryParams.indexOf("&") + 1);
                    continue;
                }
                String currentParam = queryParams.substring(0, queryParams.indexOf("="));
                String currentValue = "";
                if (queryParams.indexOf("&") > 0) {
                    currentValue = queryParams.substring(queryParams.indexOf("=") + 1, queryParams.indexOf("&"));
                    queryParams = queryParams.substring(queryParams.indexOf("&") + 1);
                } else {
                    currentValue = queryParams.substring(queryParams.indexOf("=") + 1);
                    queryParams = "";
                }
                SharedPreferences.Editor editor = pref.edit();
                try {
                    // Each parameter is applied separately, so a failed decode skips only that
                    // one.
                    editor.putString("cli_" + currentParam, URLDecoder.decode(currentValue, "UTF-8"));
                    editor.apply();
                } catch (UnsupportedEncodingException e) {
                    Log.w(logTag, "Unsupported query string encoding for " + currentValue + ": " + e.getLocalizedMessage());
                }
            }
        }
        return url;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        //app moved to background
        foreground = false;
        // Marks the background visit for `isAppBackgrounded` until `clearAppBackgrounded` is
        // called.
        appBackgrounded = true;
    }

    /**
     * Fires when the first activity of the process starts, which makes `startWebView` and
     * `showWebView` work again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // app moved to foreground
        foreground = true;
    }

    @Override
    public void onConfigurationChanged(Configuration cc) {
        super.onConfigurationChanged(cc);
        // The returned context is discarded; only the effect of the call itself matters here.
        LocaleUtils.getLocalizedContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK is initialized before anything else in the app.
        SdkInitializer.initialize(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Must exist before `initializeApp` and any lazy-load or config call runs.
        this.fileHelper = new FileUtils(this);

        // Sets the random provider property before the authenticator below is constructed.
        System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", java.security.Security.getProviders("SecureRandom.SHA1PRNG")[0].getName());
        otpGenerator = new GoogleAuthenticator();
        errorReporter = com.synoza.util.CrashHandler.getInstance();
        errorReporter.init(this);

        // The token arrives asynchronously, so `registerFcmToken` does nothing until this listener
        // has stored it.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (!task.isSuccessful()) {
                            Log.w(logTag, "FCM getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = (String) task.getResult();
                        // A null token throws here instead of being stored.
                        Objects.requireNonNull(token);
                        fcmToken = token;

                        Log.d(logTag, "Got FCM token from listener");
                    }
                });

        applyLanguage();
    }

    public void applyLanguage() {
        LocaleUtils.getLocalizedContext(this);
    }

    /**
     * Starts the splash timing: pending states 1, 2 and 3 are armed, the hand-over is locked and
     * cleared, and `pollRunnable` first runs after 1 s. With silent auto refresh configured, a
     * separate 60 s check is also started. Both handlers use the calling thread's looper.
     */
    public void startPolling() {
        // Up to 3 pending states are forced after a timeout, unless they are reached before
        this.pendingStateOne = 1;
        this.pendingStateTwo = 2;
        this.pendingStateThree = 3;
        this.stateLocked = true;
        this.splashPending = false;
        // `pollRunnable` measures all its timeouts from this moment.
        this.pollStartTime = System.currentTimeMillis();
        this.pollHandler = new Handler();
        pollHandler.postDelayed(pollRunnable, 1000);

        // if auto_refresh_silent mode is active, trigger a infrequent check for update

        if (getAppConfig() != null && getAppConfig().getAutoRefreshSilent() != null) {
            syncCheckHandler = new Handler();
            syncCheckHandler.postDelayed(syncCheckRunnable, 60000);
        }

    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // Forces pending state 1 after more than 2 s, state 2 after 12 s and state 3 after 18
            // s, each with any earlier one still unsent, checking once per second. Forcing may
            // therefore happen up to about a second late.
            long now = System.currentTimeMillis();

            // Polling ends once the last pending state has been forced
            if (pendingStateThree > 0 && now - pollStartTime > 18000) {
                if (pendingStateOne != 0) {
                    // Zeroed only after the call, so `changeState` still sees the field equal to
                    // the value and treats it as a pending state.
                    changeState(pendingStateOne);
                    pendingStateOne = 0;
                }
                if (pendingStateTwo != 0) {
                    changeState(pendingStateTwo);
                    pendingStateTwo = 0;
                }
                changeState(pendingStateThree);
                pendingStateThree = 0;
            } else {
                if (pendingStateTwo > 0 && now - pollStartTime > 12000) {
                    if (pendingStateOne != 0) {
                        changeState(pendingStateOne);
                        pendingStateOne = 0;
                    }
                    changeState(pendingStateTwo);
                    pendingStateTwo = 0;
                } else if (pendingStateOne > 0 && now - pollStartTime > 2000) {
                    changeState(pendingStateOne);
                    pendingStateOne = 0;
                }

                // Reposts only while state 3 is still unsent.
                pollHandler.postDelayed(this, 1000);
            }
        }
    };

    public boolean hasWebView() {
        return webViewActivity != null;
    }

    public void clearAppBackgrounded() {
        this.appBackgrounded = false;
    }

    public boolean isAppBackgrounded() {
        return appBackgrounded;
    }

    /**
     * Runs every 60 s. A silent value of -1 requests a sync on every tick, 0 only when never
     * synced, and a positive value when that many minutes have passed. For example, 15 with 20
     * minutes since sync gives 1,200,000 > 900,000, so it requests. Unlike `checkWakeUp` it does
     * not check `applicationState`.
     */
    private Runnable syncCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Long auto_refresh_silent = getAppConfig() != null ? getAppConfig().getAutoRefreshSilentValue() : null;
            Long millisSinceSync = getMillisSinceLastSync();
            if (auto_refresh_silent != null && (millisSinceSync == null || auto_refresh_silent == -1 || (auto_refresh_silent != 0 && millisSinceSync > auto_refresh_silent * 60 * 1000))) {
                // Resetting the status to none makes `requestWakeUpWithType` report through a
                // toast rather than the page notifications.
                setWakeUpStatus(WAKEUP_STATUS_NONE);

                requestWakeUp();
            }
            // Reposts whether or not a sync was requested.
            syncCheckHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Returns null when no stamp is stored or it does not parse; the null input throws inside the
     * try and is caught. A stamp later than the current time gives a negative gap.
     */
    public Long getMillisSinceLastSync() {
        String lastSync = getLastSync();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // UTC, matching the format expected by `setLastSync`.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long currentTimeMillis = System.currentTimeMillis();
        try {
            Date d = formatter.parse(lastSync);
            return currentTimeMillis - d.getTime();
        } catch (Exception t) {
            return null;
        }
    }

    /**
     * For example, 1536 gives `1.5 kB` and the default 5,242,880 gives `5 MB`. The decimal
     * separator follows the default locale.
     */
    public String getFormattedStorageLimit() {
        Long limit = getStorageLimit();
        String limitStr = "";
        if (limit < 1024) {
            limitStr = limit + " Bytes";
        } else if (limit < (1024 * 1024)) {
            limitStr = new DecimalFormat("0.#").format(limit / 1024.0) + " kB";
        } else {
            limitStr = new DecimalFormat("0.#").format(limit / 1024.0 / 1024.0) + " MB";
        }

        return limitStr;
    }

    /**
     * The default is 5 × 1024 × 1024 = 5,242,880 bytes when the config sets no upload limit.
     */
    public Long getStorageLimit() {
        if (appConfig != null && appConfig.getMaxUploadSize() != null) {
            return appConfig.getMaxUploadSize();
        }

        // Default 5 MB
        return 5 * 1024 * 1024L;
    }

    /**
     * Duplicates are not checked; the list is created on first use and dropped again by
     * `finishAllActivities`.
     */
    public void addActivity(Activity activity) {
        if (this.activities == null) {
            this.activities = new ArrayList();
        }
        this.activities.add(activity);
    }

    public String getNonce() {
        return this.nonce;
    }

    public SyncState getSyncState() {
        return syncState;
    }
}
