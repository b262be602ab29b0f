/*
 * Connects a web page shown in the hosting WebViewActivity to native Android features: dialogs,
 * server requests, files in the app's files, data and sync folders, preferences, notifications,
 * location, push registration and app updates. A page either calls the annotated methods directly
 * or sends a JSON message to dispatch. dispatch maps the command name to an int code, calls the
 * matching method and often wraps its result with sendCallback. Results return to the page as
 * JavaScript run through activity.runScript, with the value placed in a JSON object and passed
 * through JSON.stringify. Most work goes to the shared AppdialogApplication, whose application
 * state, wake-up status, pending URL and lazy-load flags are read and changed here. The WebView
 * calls annotated methods on its own background thread, so code that must reach the page from a
 * listener hands the script to runOnUiThread.
 */
package com.synoza.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.BrowserActivity;
import com.synoza.appdialog.R;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.SplashScreenActivity;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.ZipDownloadTask;
import com.synoza.appdialog.iab.IaBActivity;
import push.PushRegistrar;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class exposes methods, which can be invoked from JavaScript. All methods that need to be
 * exposed to the WebView using {@code addJavaScriptInterface} are annotated with
 * {@code @JavascriptInterface}.
 */
public class WebViewJavaScriptInterface extends Activity {

    /**
     * The hosting activity. It is the Context for dialogs, toasts and intents, and runScript on it
     * runs every JavaScript callback.
     */
    private final WebViewActivity activity;
    /**
     * Taken from activity.getApplication() in the constructor, so the activity's application must
     * be an AppdialogApplication or construction fails with a ClassCastException.
     */
    private final AppdialogApplication app;
    /**
     * Used for toast and chooser strings. Alert titles are looked up through LocaleUtils instead.
     */
    private final Resources resources;

    /**
     * The runtime class name, used as the log tag. dispatch logs some messages under the fixed tag
     * "MessageDelegate" instead.
     */
    private final String tag = this.getClass().getName();

    /**
     * Int codes for the command names dispatch accepts. The first switch there maps each string to
     * one of these codes, and the second switch acts on the code. The codes must stay distinct
     * compile-time constants because they are case labels. A new command needs a code here plus a
     * case in both switches, and -1 is reserved there for an unknown name.
     */
    static private final int alert = 0;
    static private final int callServer = 1;
    static private final int callServerExternal = 2;
    static private final int callServerMultipart = 3;
    static private final int callServerQueued = 4;
    static private final int cancelLazyLoad = 5;
    static private final int clearAllValues = 6;
    static private final int checkNotificationPermission = 7;
    static private final int close = 8;
    static private final int confirm = 9;
    static private final int connectWebSocket = 10;
    static private final int crashlog = 11;
    static private final int delegateFile = 12;
    static private final int deleteNotification = 13;
    static private final int deleteSyncFile = 14;
    static private final int deleteSyncFolder = 15;
    static private final int fileExists = 16;
    static private final int getAppState = 17;
    static private final int getContainerVersion = 18;
    static private final int getFilesList = 19;
    static private final int getHTML = 20;
    static private final int getLastNonce = 21;
    static private final int getOTP = 22;
    static private final int getIsAbleToLocate = 23;
    static private final int getLastSyncDate = 24;
    static private final int getLocationData = 25;
    static private final int getSyncFolderSize = 26;
    static private final int getPushState = 27;
    static private final int getUser = 28;
    static private final int getUuid = 29;
    static private final int getValue = 30;
    static private final int isOnline = 31;
    static private final int isAppInstalled = 32;
    static private final int openVideoMeeting = 33;
    static private final int loadPage = 34;
    static private final int moveFile = 35;
    static private final int removeNotification = 36;
    static private final int onload = 37;
    static private final int requestReview = 38;
    static private final int requestNotificationPermission = 39;
    static private final int requestToken = 40;
    static private final int reset = 41;
    static private final int resumeLazyLoad = 42;
    static private final int scheduleNotification = 43;
    static private final int setCurrentPage = 44;
    static private final int setLang = 45;
    static private final int setValue = 46;
    static private final int shareText = 47;
    static private final int showAppSettings = 48;
    static private final int showFileChooser = 49;
    static private final int showImage = 50;
    static private final int showNotification = 51;
    static private final int showToast = 52;
    static private final int syncFile = 53;
    static private final int syncFileAuth = 54;
    static private final int update = 55;
    static private final int vibrate = 56;

    /**
     * Init myWebJSInterface
     *
     * @param activity the hosting WebViewActivity
     * @param resources resources of the application
     */
    public WebViewJavaScriptInterface(WebViewActivity activity, Resources resources) {
        // Only these three references are stored. Any other state read by the bridge lives in the
        // activity or the application and is fetched at call time.
        this.activity = activity;
        this.resources = resources;
        this.app = (AppdialogApplication) activity.getApplication();
    }

    /**
     * get a JSONOBject's string value, checked for null.
     *
     * @param json the JSONObject
     * @param key the key
     * @return the value as a string
     */
    private String getNullableString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // returns null instead of the JSONException that getString throws for a missing key.
        // Example: {"type":null} and {} both give null for "type". dispatch uses this for optional
        // fields, while required fields use getString and abort the whole message when absent.
        try {
            if (!json.isNull(key)) return json.getString(key);
        } catch (Exception e) {
            Log.w(tag, "Could not get nullable JSON string: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * check whether a file resolves to a location inside the given base folder.
     *
     * @param base the base folder
     * @param file the file to check
     * @return true if the file lies inside the base folder
     */
    private static boolean isInsideDir(File base, File file) {
        // Canonical paths resolve ".." segments and symbolic links before the prefix test.
        // Example: base /d/files and file /d/files/../x become /d/files and /d/x, so the result is
        // false. Appending the separator stops a sibling such as /d/files2 from matching base
        // /d/files, and the base itself counts as inside. If either path cannot be canonicalised,
        // the file is treated as outside.
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only adds the FCMToken. This method can be called from JavaScript like {@code
     * Android.active()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int active() {
        // Registers the current FCM token for this device's uuid through PushRegistrar.
        // changeRegistration's result is used directly, so the call blocks this thread until it
        // returns. The return code reports the outcome: 1 when the server answered "success", 0
        // for any other or a null answer, and 2 when offline or when no token exists yet. In the
        // last case only a toast says why.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            AppdialogApplication app = (AppdialogApplication) activity.getApplication();
            String uuid = app.getAppConfig().getUuid();
            String id = app.getFcmToken();
            if (id != null) {
                String result = PushRegistrar.changeRegistration(true, this.activity, uuid, id);
                if ((null != result) && (result.equals("success"))) {
                    Log.d(tag, "active response is success");
                    Toast.makeText(activity,
                            resources.getString(R.string.gcm_message_active), Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(tag, "active response is not success");
                    return 0;
                }
            } else {
                Toast.makeText(activity, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        return 2;
    }

    /**
     * show ui alert dialog with given message and title. cancelable. This method can be called from
     * JavaScript like {@code Android.alert(String message, String title)}.
     *
     * @param message to be shown
     * @param title to be shown
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void alert(String message, String title) {
        try {
            // A JavaScript null or undefined may arrive as the strings "null" or "undefined", so
            // those count as no title and get the generic message title. The keywords WARN, ERROR
            // and SUCCESS are replaced by localized titles, and any other text is shown as given.
            // Example: dispatch passes params.type, so type "ERROR" shows the localized error
            // title.
            if ((title != null) && (!title.equals("null")) && (!title.equals("undefined"))) {
                if (title.equals("WARN")) {
                    title = LocaleUtils.getLocalizedText(app, R.string.js_title_warn);
                } else if (title.equals("ERROR")) {
                    title = LocaleUtils.getLocalizedText(app, R.string.js_title_error);
                } else if (title.equals("SUCCESS")) {
                    title = LocaleUtils.getLocalizedText(app, R.string.js_title_success);
                }
            } else {
                title = LocaleUtils.getLocalizedText(app, R.string.js_title_message);
            }
            // Uses the same dialog style as the reset and update dialogs. The OK button only
            // dismisses the dialog, and the JavaScript caller gets nothing back.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.myAlertDialogStyle);
            alertDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (Exception e) {
            // Any failure while building or showing the dialog is only printed, so the page is
            // never told the alert did not appear.
            e.printStackTrace();
        }
    }

    /**
     * call sever and return response via callback. (basefile). This method can be called from
     * JavaScript like {@code Android.callServer(String params, String callback)}.
     *
     * @param params
     * @param callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callServer(String params, String callback) {
        // A literal "null" callback means there is none. Offline, the request is dropped silently
        // and no callback ever fires, so the page must not wait for one. This path calls
        // startServerRequestIfIdle, whereas callServerQueued calls startServerRequest. How the two
        // differ is decided by the application.
        if ((callback != null) && (callback.equals("null"))) callback = null;
        if (NetworkUtils.isNetworkAvailable(activity)) app.startServerRequestIfIdle(params, callback);
    }

    /**
     * call sever and return response via callback. (basefile). This method can be called from
     * JavaScript like {@code Android.callServerExternal(String baseurl, String params, String
     * callback)}.
     *
     * @param baseurl
     * @param params
     * @param callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callServerExternal(String baseurl, String params, String callback) {
        // Follows the same callback and offline rules as callServer, but the application is given
        // the base URL to send the request to.
        if ((callback != null) && (callback.equals("null"))) callback = null;
        if (NetworkUtils.isNetworkAvailable(activity)) {
            app.startServerRequestWithUrl(baseurl, params, callback);
        }
    }

    /**
     * call sever and return multiplart response via callback. basefile. This method can be called
     * from JavaScript like {@code Android.callServerMultipart(String params, JSONArray files, String
     * callback)}.
     *
     * @param params
     * @param files
     * @param callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callServerMultipart(String params, JSONArray files, String callback) {
        if ((callback != null) && callback.equals("null")) {
            callback = null;
        }
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // Copies the JSON array into a String array of file names. optString turns a
            // non-string entry into its string form and a missing one into "". Offline, both the
            // request and the callback are skipped, as in callServer.
            String[] filenames = new String[files.length()];
            for (int i = 0; i < filenames.length; i++) {
                filenames[i] = files.optString(i);
            }
            app.startServerRequestWithFiles(params, filenames, callback);
        }
    }

    /**
     * call sever and return response via callback.basefile.
     *
     * @param params
     * @param callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callServerQueued(String params, String callback) {
        if ((callback != null) && callback.equals("null")) {
            callback = null;
        }
        // Uses startServerRequest rather than startServerRequestIfIdle. The offline and "null"
        // callback rules are the same as in callServer.
        if (NetworkUtils.isNetworkAvailable(activity)) app.startServerRequest(params, callback);
    }

    /**
     * snooze lazy load. This method can be called from JavaScript like {@code
     * Android.cancelLazyLoad();}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void cancelLazyLoad() {
        // Pairs with resumeLazyLoad, which calls resetLazyLoad on the same application object.
        app.snoozeLazyLoad();

    }

    /**
     * check Notification Permission. This method can be called from JavaScript like {@code
     * Android.checkNotificationPermission();}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so the answer on older
        // systems depends on AppdialogApplication.hasPermissions. dispatch reports the result as
        // "Y" or "N" under the key "permission".
        return AppdialogApplication.hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Clears stored device preference values. This method can be called from JavaScript like {@code
     * Android.clearAllValues()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearAllValues() {
        // Removes only keys with the "cli_" prefix, the namespace setValue and getValue use, so
        // other settings in the same preferences survive. Keys are collected from a snapshot taken
        // by getAll before editing. apply() writes to disk asynchronously, but later reads in this
        // process already see the removal.
        SharedPreferences settings = AppConstants.getPreferences(activity);
        Map<String, ?> allEntries = settings.getAll();
        SharedPreferences.Editor editor = settings.edit();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if ((entry.getKey() != null) && entry.getKey().startsWith("cli_")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * close app. This method can be called from JavaScript like {@code Android.close()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void close() {
        // Ends every activity the application tracks, not only the hosting one.
        this.app.finishAllActivities();
    }

    /**
     * show the app id dialog. This method can be called from JavaScript like {@code
     * Android.config()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void config() {
        // Opens the same dialog that showAppIdDialog builds, which can replace the app id stored
        // in info.xml.
        showAppIdDialog();
    }

    /**
     * yes/no dialog. This method can be called from JavaScript like {@code
     * Android.confirm(String message, String title, String callback)}.
     *
     * @param message to be shown
     * @param title to be shown
     * @param callback javascript callback to apply to yes
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void confirm(String message, String title, String callback) {
        // The callback runs from the application's action dialog. Through dispatch, params.message
        // and the top-level callback are required and the title may be absent.
        app.showActionDialog(message, title, callback);
    }

    /**
     * connect websocket. This method can be called from JavaScript like {@code
     * Android.connectWebSocket(String domain)}.
     *
     * @param domain the domain
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void connectWebSocket(String domain) {
        app.connectSocket(domain);
    }

    /**
     * helper function to send JS callbacks
     *
     * @param callback JS function
     * @param key data key to queue
     * @param value data value to queue
     * @param msgName calling method
     */
    public void sendCallback(String callback, String key, String value, String msgName) {
        // Builds the script "callback(JSON.stringify({key:value}))", so the page function receives
        // a JSON string, not an object. Example: callback "onDone", key "value" and value "Y" give
        // onDone(JSON.stringify({"value":"Y"})). A null key runs "onDone()" with no argument. A
        // null value is dropped by org.json, so the page receives "{}". The callback text is
        // inserted unchanged and must be a callable expression, and a null or empty callback only
        // logs a warning naming msgName.
        if ((callback != null) && !callback.equals("")) {
            try {
                if (key == null) {
                    activity.runScript(callback + "()", null);
                } else {
                    JSONObject response = new JSONObject();
                    response.put(key, value);
                    activity.runScript(callback + "(JSON.stringify(" + response.toString() + "))", null);
                }
            } catch (JSONException e) {
                Log.e(tag, "Invalid JSON when applying callback", e);
            }
        } else {
            Log.w(tag, "No callback provided to " + msgName);
        }
    }

    /**
     * Removes GCM registerationId and servers ManagedDevice UUID. This method can be called from
     * JavaScript like {@code Android.deactive()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int deactive() {
        // Mirrors active but unregisters the token. It returns the same codes: 1 for "success", 0
        // for any other answer, and 2 when offline or when no token exists.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            AppdialogApplication app = (AppdialogApplication) activity.getApplication();
            String uuid = app.getAppConfig().getUuid();
            String id = app.getFcmToken();
            if (id != null) {
                String result = PushRegistrar.changeRegistration(false, this.activity, uuid, id);
                if ((null != result) && (result.equals("success"))) {
                    Log.d(tag, "deactive response is success");
                    Toast.makeText(activity,resources.getString(R.string.gcm_message_deactive), Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(tag, "deactive response is not success");
                    return 0;
                }
            } else {
                Toast.makeText(activity, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        return 2;
    }

    /**
     * open file. This method can be called from JavaScript like {@code
     * Android.delegateFile(String path, String fileType)}.
     *
     * @param path to the file
     * @param fileType type of file
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void delegateFile(String path, String fileType) {
        File desFile;
        // Paths are relative to the files folder, or to the sync folder when they start with
        // "sync/", which is stripped. Example: "sync/docs/a.pdf" gives the sync folder as base,
        // the folder "docs" and the name "a.pdf". For "a.pdf" lastIndexOf returns -1, so the name
        // is the whole string and the folder part is empty.
        String filePath = app.getFileHelper().getFilesDir().getAbsolutePath();
        if(path.startsWith("sync/")) {
            filePath = app.getFileHelper().getSyncDir().getAbsolutePath();
            path = path.substring(5);
        }
        String desFileName = path.substring(path.lastIndexOf("/") + 1);
        String desFilePath = path.lastIndexOf("/") >= 0 ? path.substring(0, path.lastIndexOf("/")) : "";
        desFile = new File(filePath + "/" + desFilePath, desFileName);
        // The resolved file must lie inside the chosen base folder and exist. Otherwise only a
        // file-not-found toast appears and no viewer is started.
        if (!isInsideDir(new File(filePath), desFile) || !desFile.exists()) {
            Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // A type is guessed only when none was passed, by substring rather than suffix and in this
        // order. Example: "report.docx" contains ".doc" and becomes application/msword.
        // "a.pdf.png" becomes application/pdf because ".pdf" is tested first. A name that matches
        // nothing keeps the value fileType came with.
        if((null == fileType) || (fileType.equals("undefined"))) {
            if (desFileName.contains(".pdf")) {
                fileType = "application/pdf";
            } else if (desFileName.contains(".doc")) {
                fileType = "application/msword";
            } else if (desFileName.contains(".xls")) {
                fileType = "application/vnd.ms-excel";
            } else if (desFileName.contains(".ppt")) {
                fileType = "application/vnd.ms-powerpoint";
            } else if (desFileName.contains(".mp3")) {
                fileType = "audio/mpeg";
            } else if (desFileName.contains(".jpg") || desFileName.contains(".jpeg")) {
                fileType = "image/jpeg";
            } else if (desFileName.contains(".png")) {
                fileType = "image/png";
            } else if (desFileName.contains(".bmp")) {
                fileType = "image/bmp";
            } else if (desFileName.contains(".gif")) {
                fileType = "image/gif";
            }
        }
        try {
            // The authority must equal the FileProvider declared in the manifest, and the file
            // must lie under one of that provider's configured paths. Otherwise getUriForFile
            // throws and the open-error toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", desFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, fileType);

            // The viewer can read the content URI only through this read grant. NEW_TASK starts
            // the viewer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A null from resolveActivity means no installed app handles this URI and type. The
            // toast replaces the ActivityNotFoundException that startActivity would throw.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * delete a scheduled notification. This method can be called from JavaScript like {@code
     * Android.deleteNotification(String id)}.
     *
     * @param id the id of the notification
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteNotification(String id) {
        // Cancels work that scheduleNotification enqueued under the same string id. A notification
        // already on screen is removed with removeNotification and its int id instead.
        NotificationHandler.cancelWork(id);
    }

    /**
     * delete a file stored on the device. This method can be called from JavaScript like {@code
     * Android.deleteSyncFile(String url)}.
     *
     * @param url the filename
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteSyncFile(String url) {
        // Path handling and deletion are left to the file helper. dispatch then answers with key
        // "fileExists" and an empty value.
        app.getFileHelper().deleteSyncFile(url);
    }

    /**
     * deleteSyncFolder folder available in public directory. This method can be called from
     * JavaScript like {@code Android.deleteSyncFolder()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteSyncFolder() {
        // Empties the whole sync folder. dispatch then runs the callback with no argument.
        app.getFileHelper().clearSyncDir();
    }

    /**
     * check if file exists. This method can be called from JavaScript like {@code
     * Android.fileExists(String filename)}.
     *
     * @param filename file to be checked
     * @return true if file exists
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean fileExists(String filename) {
        // The name is resolved against the sync folder. A name that canonicalises outside it
        // reports false even if such a file exists. Example: "../x" gives false.
        File dir = app.getFileHelper().getSyncDir();
        String path = dir.getAbsolutePath();
        File file = new File(path, filename);
        return isInsideDir(dir, file) && file.exists();
    }

    /**
     * show gcm setting dialog with active regid available and array value of response.
     */
    public void showGcmSettingDialog() {
        // The switch starts from isActiveRegID, which returns true here. Toggling it only logs and
        // shows a toast, and the push registration is not changed.
        final Dialog gcmsettingDialog = new CustomDialog(activity);
        LayoutInflater ltInflater = LayoutInflater.from(activity);
        View view = ltInflater.inflate(R.layout.demo_gcm_setting, null);
        gcmsettingDialog.setContentView(view);
        gcmsettingDialog.setCanceledOnTouchOutside(true);
        Switch swButton = (Switch) view.findViewById(R.id.gcm_msg_on);
        swButton.setChecked(isActiveRegID());
        swButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.v("Switch State=", "" + isChecked);
            if (isChecked) {
                Toast.makeText(activity, "on", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "ff", Toast.LENGTH_SHORT).show();
            }
        });
        gcmsettingDialog.show();
    }

    /**
     * show gcmsetting. This method can be called from JavaScript like {@code
     * Android.gcmsetting()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void gcmsetting() {
        // When offline, a toast is shown instead of the dialog.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            showGcmSettingDialog();
        } else {
            Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * Get the Android-specific appID. This method can be called from JavaScript like {@code
     * Android.getAppID()}.
     *
     * @return app id
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAppID() {
        return this.app.getAppConfig().getApp();
    }

    /**
     * app-synchronistaion status. This method can be called from JavaScript like {@code
     * Android.getAppState()}.
     *
     * @return app sync states
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAppState() {
        // "offline" wins whenever the network is down. Online, application state 0 reads as
        // "fresh" and any other value as "pending". The same state-0 test gates showUpdateDialog
        // and the silent branch of update.
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (app.getApplicationState() == 0) {
                return "fresh";
            } else {
                return "pending";
            }
        } else {
            return "offline";
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean getBuildMode() {
        return false;
    }

    /**
     * Get the container-version. This method can be called from JavaScript like {@code
     * Android.getContainerVersion()}.
     *
     * @return containerVersion
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getContainerVersion() {
        return "6.6";
    }

    /**
     * get the available page files. This method can be called from JavaScript like {@code
     * Android.getFilesList()}.
     *
     * @return list of files
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFilesList() {
        try {
            JSONArray files = new JSONArray();
            // Lists only direct children of the files folder whose names start with "file_", as a
            // JSON array string such as ["file_a","file_b"]. listFiles returns null when the
            // folder cannot be read. That case and any other failure end in the catch, and the
            // method then returns "{}", an empty object rather than an array.
            for (File f : app.getFileHelper().getFilesDir().listFiles()) {
                if (f.getName() != null) {
                    if (f.getName().startsWith("file_")) {
                        files.put(f.getName());
                    }
                }
            }
            return files.toString();
        } catch (Exception e) {
            Log.w(tag, "Could not create filesList " + e.getLocalizedMessage());
        }
        return "{}";
    }

    /**
     * Get the specified html page. This method can be called from JavaScript like {@code
     * Android.getHTML(String page)}.
     *
     * @param page the rrquested page
     * @return html string
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getHTML(String page) {
        try {
            // page is joined to the files folder and checked with isInsideDir, so "../x" returns
            // null. A failed read also returns null, which sendCallback turns into "{}" for the
            // page.
            String pagePath = app.getFileHelper().getFilesDir() + "/" + page;
            if (!isInsideDir(app.getFileHelper().getFilesDir(), new File(pagePath))) {
                Log.e(tag, "Could not get file " + page + ": outside of files folder");
                return null;
            }
            return FileUtils.readFileToString(pagePath);

        } catch (Exception e) {
            Log.e(tag, "Could not get file " + page + ": " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * try of app can locate. This method can be called from JavaScript like {@code
     * Android.getIsAbleToLocate(String callback)}.
     *
     * @param callback javascript callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getIsAbleToLocate(String callback) {
        // The activity runs the callback itself once its permission check is done.
        activity.checkLocationPermission(callback);
    }

    /**
     * Get the last transmission nonce This method can be called from JavaScript like {@code
     * Android.getLastNonce()}.
     *
     * @return last nonce
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLastNonce() {
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        return app.getNonce();
    }

    /**
     * Get last sync date. This method can be called from JavaScript like {@code
     * Android.getLastSyncDate()}.
     *
     * @return last sync date
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLastSyncDate() {
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        return app.getLastSync();
    }

    /**
     * get one-shot location and returns latitude; longitude and location to given JS callback. This
     * method can be called from JavaScript like {@code Android.getLocationData(String callback)}.
     *
     * @param callback javascript callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getLocationData(final String callback) {
        // A new client is created per request and stopped on the first update, so each call yields
        // at most one callback. If no location ever arrives, the callback never runs.
        final LocationClient locationClient = new LocationClient(this.activity);
        locationClient.startListeningWith(new LocationListener() {
                    @Override
                    public void onLocationChanged(
                            Location oldLocation, long oldTime, Location location, long newTime) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        locationClient.stopListening();

                        // The Geocoder lookup runs synchronously on the listener's thread and may
                        // use the network. An IOException or an empty result leaves desc as "".
                        Geocoder gcd = new Geocoder(activity, Locale.getDefault());
                        String address = "";
                        try {
                            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                            if ((addresses != null) && (addresses.size() > 0)) address = addresses.get(0).getAddressLine(0);
                        } catch (IOException e) {
                            Log.w(tag, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
                        }
                        // The location object is stored as a string inside the response, so the
                        // page sees nested encoding. Example:
                        // {"location":"{\"longitude\":1.5,\"latitude\":2.5,\"desc\":\"\"}"} is
                        // then stringified once more by the script.
                        final JSONObject response = new JSONObject();
                        JSONObject locationData = new JSONObject();
                        try {
                            locationData.put("longitude", longitude);
                            locationData.put("latitude", latitude);
                            locationData.put("desc", address);
                            response.put("location", locationData.toString());
                        } catch (JSONException e) {
                            Log.w(tag, "JSON Exception in getLocation: " + e.getLocalizedMessage());
                        }

                        // The script is posted through runOnUiThread because calls into a WebView
                        // belong on the UI thread. A failure there is only printed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.runScript(callback + "(JSON.stringify(" + response.toString() + "))", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * get the next OTP This method can be called from JavaScript like {@code Android.getOTP()}.
     *
     * @return the OTP, or null if no OTP key is configured
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getOTP() {
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        // Each link in the chain is checked, so a missing config or OTP key yields null instead of
        // an exception. Otherwise the value is the time-based password from the application's
        // generator, turned into text with String.valueOf.
        if ((app != null) && (app.getAppConfig() != null) && (app.getAppConfig().getOtpKey() != null)) {
            return String.valueOf(app.getOtpGenerator().getTotpPassword(app.getAppConfig().getOtpKey()));
        }
        return null;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getPhoneNo(final String callback) {
        // getLine1Number may return null or an empty string. A null number reaches the page as
        // "{}" because sendCallback drops null values.
        TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        sendCallback(callback, "phoneNo", tMgr.getLine1Number(), "getPhoneNo");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getProdID() {
        return "000000000000";
    }

    /**
     * get push state. This method can be called from JavaScript like {@code
     * Android.getPushState()}.
     *
     * @return the push state, or null if it is not available
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getPushState() {
        // Online with a token, this asks the server for the state and stores it locally. Any
        // answer other than "N", including null, is saved as enabled. Offline,
        // PushRegistrar.handleOffline runs and null is returned, as it is when no token exists.
        // Because the server answer is used directly, the call blocks the bridge thread.
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        String uuid = app.getAppConfig().getUuid();
        String id = app.getFcmToken();
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (id != null) {
                String value = PushRegistrar.requestState(this.activity, uuid, id);
                PushRegistrar.saveState(this.activity, !((value != null) && value.equals("N")));
                return value;
            } else {
                Toast.makeText(
                        this.activity,
                     resources.getString(R.string.fcm_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            PushRegistrar.handleOffline(this.activity);
        }
        return null;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getRecordingPermission(String callback) {
        // Same pattern as getIsAbleToLocate: the activity checks the permission and handles the
        // callback.
        activity.checkRecordingPermission(callback);
    }

    /**
     * get sync folder size. This method can be called from JavaScript like {@code
     * Android.getSyncFolderSize()}.
     *
     * @return sync folder size
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public long getSyncFolderSize() {
        // dispatch sends this size to the page as text through Long.toString.
        return FileUtils.getFolderSize(app.getFileHelper().getSyncDir());
    }

    /**
     * get the user. This method can be called from JavaScript like {@code Android.getUserName()}.
     *
     * @return the user
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getUserName() {
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        // dispatch exposes this method under the command name "getUser".
        return app.getAppConfig().getUser();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getUuid() {
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        return app.getAppConfig().getUuid();
    }

    /**
     * get the device preference value. This method can be called from JavaScript like {@code
     * Android.getValue(String key)}.
     *
     * @param key key of the app settings
     * @return stored value
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getValue(String key) {
        // Keys share the "cli_" prefix with setValue and clearAllValues. A key that was never set,
        // or was set to null, reads as "".
        return AppConstants.getPreferences(activity).getString("cli_" + key, "");
    }

    /**
     * show reset dialog.
     */
    public void showResetDialog() {
        // Confirming starts ResetActivity from the hosting activity, where the reset itself
        // happens. A failure to start it is printed and the dialog closed. "Later" only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle);
        builder.setTitle(R.string.reset_menuitem);
        builder.setMessage(R.string.reset);
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Log.i(tag, "Resetting app...");
                try {
                    Intent intent = new Intent(activity, ResetActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * show update dialog.
     */
    public void showUpdateDialog(String landingPage) {
            // Requires application state 0. Any other value only shows the sync-in-progress toast,
            // and no dialog appears.
            if (app.getApplicationState() != 0) {
                Toast.makeText(activity, resources.getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle);

                builder.setTitle(R.string.versioncheck_dialog_title);
                builder.setMessage(R.string.versioncheck_dialog_info);
                LayoutInflater inflator = LayoutInflater.from(activity);
                View view = inflator.inflate(R.layout.softupdate_progress, null);
                builder.setView(view);

                builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(tag, "download zip file and update");
                        try {
                            // update sets the wake-up status before this dialog is built, so it is
                            // in place when requestWakeUp is called. The landing page becomes the
                            // application's pending URL first. null or the string "null" leaves
                            // any earlier pending URL in place.
                            if (landingPage != null && !landingPage.equals("null")) {
                                app.setPendingUrl(landingPage);
                            }
                            app.requestWakeUp();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(tag, e.getMessage());
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog updateDialog = builder.create();
                updateDialog.show();
            }
    }

    /**
     * check if active regID available for this app. This method can be called from JavaScript like
     * {@code Android.isActiveRegID()}.
     *
     * @return always true
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isActiveRegID() {
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        // enabled separates an installed but disabled app, which reports false. An unknown package
        // throws NameNotFoundException and also reports false.
        PackageManager pm = app.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * check if app is online This method can be called from JavaScript like {@code
     * Android.isOnline()}.
     *
     * @return true if online
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(activity);
    }

    /**
     * check for sms permission. This method can be called from JavaScript like {@code
     * Android.isSMSAllowed(String callback)}.
     *
     * @param callback javascript callback
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void isSMSAllowed(String callback) {
        activity.checkSmsPermission(callback);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBrowser(String url) {
        // The shorter overloads let JavaScript omit target and features. All of them end in the
        // three-argument version.
        launchBrowser(url, null, null);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBrowser(String url, String target) {
        launchBrowser(url, target, null);
    }

    /**
     * open the in-app browser; features is a list like "title=News,toolbarposition=bottom".
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBrowser(String url, String target, String features) {
        Intent intent = new Intent(this.activity, BrowserActivity.class);
        intent.putExtra("url", url);
        if (features != null) {
            // Splits features on commas and each entry on its first "=" only, trimming spaces.
            // Example: "title=News,toolbarposition=bottom" gives the extras title "News" and
            // toolbarPosition "bottom", and "title=a=b" gives title "a=b". Unknown keys and
            // entries without "=" are ignored.
            for (String feature : features.split(",")) {
                String[] pair = feature.split("=", 2);
                if (pair.length == 2 && pair[0].trim().equals("title")) {
                    intent.putExtra("title", pair[1].trim());
                } else if (pair.length == 2 && pair[0].trim().equals("toolbarposition")) {
                    intent.putExtra("toolbarPosition", pair[1].trim());
                }
            }
        }
        activity.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchPurchase(String sku) {
        try {
            // The purchase is handled in IaBActivity, started with method "launchPurchase" and the
            // sku as extras. A failure to start it is only printed.
            Intent intent = new Intent(this.activity, IaBActivity.class);
            intent.putExtra("method", "launchPurchase");
            intent.putExtra("sku", sku);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchVideoMeet(String serverURL, String room, String userInfoJSON, boolean startAudioOnly,
            String token) {
        // Through dispatch, userInfoJSON is filled from params.userName.
        app.openVideoMeet(serverURL, room, userInfoJSON, startAudioOnly, token);
        return;
    }

    /**
     * move file. This method can be called from JavaScript like {@code Android.moveFile(String
     * fromPath, String fromFileName, String toPath, String toFileName)}.
     *
     * @param fromPath origin path
     * @param fromFileName origin file name
     * @param toPath new path
     * @param toFileName new file name
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void moveFile(String fromPath, String fromFileName, String toPath, String toFileName) {
        String from = "";
        String to = "";
        File toBase;
        // The source is always resolved under the data folder. A toPath of exactly "sync" targets
        // the sync folder root, and any other toPath is a subfolder of the files folder. Example:
        // toPath "sync" with toFileName "a.zip" targets syncDir/a.zip, while toPath "pages"
        // targets filesDir/pages/a.zip.
        if (toPath != null && toPath.equals("sync")) {
            from = app.getFileHelper().getDataDir() + "/" + fromPath;
            to = app.getFileHelper().getSyncDir().toString();
            toBase = app.getFileHelper().getSyncDir();
        } else {
            from = app.getFileHelper().getDataDir() + "/" + fromPath;
            to = app.getFileHelper().getFilesDir() + "/" + toPath;
            toBase = app.getFileHelper().getFilesDir();
        }

        File fromBase = new File(app.getFileHelper().getDataDir().toString());
        // A null file name means the path itself names the file. Both ends must canonicalise
        // inside their base folders before anything moves. Otherwise a warning is logged, nothing
        // moves and the caller is not told.
        File fromFile = fromFileName == null ? new File(from) : new File(from, fromFileName);
        File toFile = toFileName == null ? new File(to) : new File(to, toFileName);
        if (!isInsideDir(fromBase, fromFile) || !isInsideDir(toBase, toFile)) {
            Log.w(tag, "Could not move file outside of app folders");
            return;
        }

        // The original strings, not the checked File objects, go to FileUtils.moveFile, so it must
        // build the same paths the check above used.
        FileUtils.moveFile(from, fromFileName, to, toFileName);

        return;
    }

    /**
     * remove a scheduled notification. This method can be called from JavaScript like {@code
     * Android.removeNotification(int notificationId)}.
     *
     * @param notificationId id of the sticky notification
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void removeNotification(int notificationId) {
        // Cancels a displayed notification by the int id given to showNotification. Scheduled work
        // is cancelled with deleteNotification and its string id instead.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(app);
        notificationManager.cancel(notificationId);
    }

    /**
     * start Push permission dialog. This method can be called from JavaScript like {@code
     * Android.requestNotificationPermission()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestNotificationPermission(String callback) {
        // Hands the request and the callback to the activity, which shows the system permission
        // prompt.
        activity.requestPushPermission(callback);
    }

    /**
     * request an app review. This method can be called from JavaScript like {@code
     * Android.requestReview()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestReview() {
        app.requestReview();
    }

    /**
     * request and reset FCM token
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestToken() {
        app.registerFcmToken();
    }

    /**
     * show reset dialog. This method can be called from JavaScript like {@code Android.reset()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void reset() {
        showResetDialog();
    }

    /**
     * start lazy load. This method can be called from JavaScript like {@code
     * Android.resumeLazyLoad();}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void resumeLazyLoad() {
        /* Start lazy Loading*/
        app.resetLazyLoad();
    }

    /**
     * schedule a one-time notification. This method can be called from JavaScript like {@code
     * Android.scheduleNotification(String id, String title, String text, String landingPage, String
     * datetime)}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void scheduleNotification(String id, String title, String text, String landingPage, String datetime) {
        // Fills in frequency "none", the only value the six-argument version actually schedules.
        scheduleNotification(id, title, text, landingPage, datetime, "none");
    }

    /**
     * schedule a notification. This method can be called from JavaScript like {@code
     * Android.scheduleNotification(String id, String title, String text, String landingPage, String
     * datetime, String frequency)}.
     *
     * @param id id of the scheduled work
     * @param title of the notification
     * @param text of the notification
     * @param landingPage page to load on notification open
     * @param datetime time of the notification, formatted as yyyyMMdd'T'HHmm[ss]
     * @param frequency only "none" is scheduled
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void scheduleNotification(
            String id, String title, String text, String landingPage, String datetime, String frequency) {
        // Without a datetime nothing is scheduled, and the page is not told.
        if (datetime == null) {
            Log.w(tag, "Cannot schedule notification without datetime");
            return;
        }
        // Removing "T" turns yyyyMMddTHHmm into 12 digits, and "00" seconds are appended. So both
        // yyyyMMddTHHmm and yyyyMMddTHHmmss reach the 14-digit pattern below. Any other length
        // goes to the parser as is.
        String timestamp = datetime.replace("T", "");
        if (timestamp.length() == 12) {
            timestamp = timestamp + "00";
        }
        // SimpleDateFormat uses the device's default time zone, so the value is read as local
        // wall-clock time. A parse failure only logs and returns.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
        try {
            date = format.parse(timestamp);
        } catch (ParseException e) {
            Log.v("Exception", e.getLocalizedMessage());
            return;
        }
        // Milliseconds from now until the target. A past time gives a negative delay, which is
        // passed on unchanged.
        long delay = date.getTime() - System.currentTimeMillis();
        // The notification id is random. Math.random() lies in [0,1), so the value lies in [1,51)
        // and the cast gives 1 to 50. For example, 0.999 gives 50.95 and thus 50. This id is
        // separate from the string id used to cancel the work.
        Data data = new Data.Builder()
                .putString("title", title)
                .putString("text", text)
                .putString("landingpage", landingPage)
                .putInt("id", (int) (Math.random() * 50.0 + 1.0))
                .build();
        // Only frequency "none" is enqueued. Any other value, or null, parses the date and then
        // schedules nothing.
        if (frequency != null && frequency.equals("none")) {
            NotificationHandler.enqueueWork(delay, data, id);
        }
    }

    /**
     * Send a SMS This method can be called from JavaScript like {@code
     * Android.sendSMS(String phoneNo, SMSText)}.
     *
     * @param phoneNo phone number to be send
     * @param SMSText SMS Text to be send
     * @return Y /N depanding on SMS sending response
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String sendSMS(String phoneNo, String SMSText) {
        // The activity sends the message, and its boolean result becomes "Y" or "N" for the page.
        if (activity.sendSms(phoneNo, SMSText)) {
            return "Y";
        }
        return "N";
    }

    /**
     * set the current page. This method can be called from JavaScript like {@code
     * Android.setCurrentPage(String page)}.
     *
     * @param page the page file name
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setCurrentPage(String page) {
        activity.setCurrentPath(page);
    }

    /**
     * Set app language. This method can be called from JavaScript like {@code
     * Android.setLang(String lang)}.
     *
     * @param lang new language
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setLang(String lang) {
        // The language is saved before applyLanguage runs, so it is applied from the stored
        // setting.
        LocaleUtils.saveLanguage(activity, lang);
        if (app != null) {
            app.applyLanguage();
        }
    }

    /**
     * store a value into device storage. This method can be called from JavaScript like {@code
     * Android.setValue(String key, String value)}.
     *
     * @param key key to be stored
     * @param value value to be stored
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setValue(String key, String value) {
        // A literal "null" becomes a real null, and putString with null removes the key. Example:
        // setValue("token","null") deletes "cli_token", and getValue("token") then returns "".
        if ((value != null) && (value.equals("null"))) value = null;
        SharedPreferences settings = AppConstants.getPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cli_" + key, value);
        editor.apply();
    }

    /**
     * show gcm setting. This method can be called from JavaScript like {@code Android.setting()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setting() {
        // Shows the same dialog as gcmsetting but without its network check.
        showGcmSettingDialog();
        return;
    }

    /**
     * share text. This method can be called from JavaScript like {@code Android.shareText(String
     * text, String subject)}.
     *
     * @param text
     * @param subject
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void shareText(String text, String subject) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the target app every time, titled with the share_using
        // string.
        activity.startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.share_using)));
    }

    /**
     * open settings view. This method can be called from JavaScript like {@code
     * Android.showAppSettings()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showAppSettings() {
        app.openAppSettings();
    }

    /**
     * open file picker. This method can be called from JavaScript like {@code
     * Android.showFileChooser(String callback, String mode, String resizeTo, Integer maxFiles)}.
     *
     * @param callback callback WebView expects after file was selected.
     * @param mode or file select (library, camera, signature)
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showFileChooser(final String callback, String mode, String resizeTo, Integer maxFiles) {

        // resizeTo arrives as text and is parsed here. null means no resize value, and non-numeric
        // text makes parseInt throw NumberFormatException. maxFiles is passed on as given,
        // including null.
        Integer resizeValue = resizeTo == null ? null : Integer.parseInt(resizeTo);
        activity.openFilePicker(callback, mode, resizeValue, maxFiles);
    }

    /**
     * Opens image in gallery. This method can be called from JavaScript like {@code
     * Android.showImage(String imageuri)}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showImage(String imageuri) {
        app.openImage(imageuri);
    }

    /**
     * show no internet dialog. This method can be called from JavaScript like {@code
     * Android.showNoInternetText()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showNoInternetText() {
        Toast.makeText(this.activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * show notification. This method can be called from JavaScript like {@code
     * Android.showNotification(int id, boolean sticky, String title, String text, String landingPage,
     * int timeoutMs, String channelId, String channelName, String channelDescription)}.
     *
     * @param id of the sticky notification
     * @param sticky notification to stay a resident until tapped or an expiration time
     * @param title of the notification
     * @param text of the notification
     * @param landingPage page to load on notification open
     * @param timeoutMs duration until notification expires in ms
     * @param channelId id of the channel
     * @param channelName name of the notification channel
     * @param channelDescription description of the notification channel
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showNotification(
            int id, boolean sticky, String title, String text, String landingPage, int timeoutMs, String channelId,
            String channelName, String channelDescription) {
        if (this.app == null) {
            return;
        }
        // Create (or find) a notification channel with low importance
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. Creating one with an id that already
            // exists does not add a second channel. Low importance and a cleared sound keep these
            // notifications silent.
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setDescription(channelDescription);
            chan.setSound(null, null);
            NotificationManager notificationManager = this.app.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(chan);
        }

        // Get small icon if provided, or use default
        int smallIconId =
                this.app.getResources().getIdentifier("noti_icon", "mipmap", this.app.getPackageName());
        // getIdentifier returns 0 when the package has no mipmap named noti_icon, and the built-in
        // icon is used then.
        if (smallIconId <= 0) {
            smallIconId = R.mipmap.icon;
        }

        // Get the intent for when the notification is tapped
        Intent notificationIntent = new Intent(this.app, SplashScreenActivity.class);
        // Tapping the notification restarts the app from SplashScreenActivity in a fresh task,
        // with landingPage as an extra.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("landingPage", landingPage);
        // The mask keeps the low 28 bits of the clock, so the request code is a non-negative int
        // that changes from call to call. Distinct request codes keep each notification's
        // PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's landingPage. Recent Android versions require FLAG_IMMUTABLE or
        // FLAG_MUTABLE to be set.
        int intentId = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this.app,
                        intentId,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification object
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.app, channelId)
                        .setSmallIcon(smallIconId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSound(null)
                        .setOngoing(sticky)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setTimeoutAfter(timeoutMs)
                        .setContentIntent(contentIntent);

        // Display the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.app);
        // A SecurityException from notify is ignored, so the page gets no error when notifications
        // cannot be posted. timeoutMs went to setTimeoutAfter above, so the system removes the
        // notification after that time.
        try {
            notificationManager.notify(id, notificationBuilder.build());
        } catch (SecurityException ex) {
        }
        return;
    }

    /**
     * Show a Toast This method can be called from JavaScript like {@code Android.showToast(String
     * message)}.
     *
     * @param message to be shown
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showToast(String message) {
        app.showMessage(message);
    }

    /**
     * sync file. This method can be called from JavaScript like {@code Android.syncFile(String
     * fileuri, String callback, String filename)}.
     *
     * @param fileuri Uri
     * @param callback callback WebViewActivity expects after file was synced.
     * @param filename filname
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void syncFile(String fileuri, String callback, String filename) {
        // Each call starts a new ZipDownloadTask, which later runs the callback. dispatch has
        // already added "()" to that callback.
        new ZipDownloadTask(activity, fileuri, callback, filename).execute();
    }

    /**
     * sync file with auth. This method can be called from JavaScript like {@code
     * Android.syncFileAuth(String fileuri, String callback, String filename)}.
     *
     * @param fileuri Uri
     * @param callback callback WebViewActivity expects after file was synced.
     * @param filename filname
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void syncFileAuth(String fileuri, String callback, String filename) {
        // Same as syncFile, except the extra true argument is passed to ZipDownloadTask.
        new ZipDownloadTask(activity, fileuri, callback, filename, true).execute();
    }

    /**
     * show update dialog. This method can be called from JavaScript like {@code
     * Android.update()}.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void update() {
        // Trace: the status is set to OFF, then update(null,false) calls update(null,""). That
        // call sets OFF again and shows the update dialog when online.
        app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(null, false);
    }

    /**
     * show update dialog. This method can be called from JavaScript like {@code
     * Android.update(String landingPage)}.
     *
     * @param landingPage page to load after the update
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void update(String landingPage) {
        app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(landingPage, false);
    }

    /**
     * show update dialog or update silently. This method can be called from JavaScript like {@code
     * Android.update(String landingPage, String mode)}.
     *
     * @param landingPage page to load after the update
     * @param mode "silent", "background", "apply" or anything else for the dialog
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void update(String landingPage, String mode) {
        // "silent" sets NOPROMPTS and "background" sets BACKGROUND, and both skip the dialog.
        // While the application state is non-zero, the update is only queued with
        // setSyncQueued(true) and the landing page is not stored. Otherwise the landing page
        // becomes the pending URL and requestWakeUp runs at once.
        if ((mode != null) && (mode.equals("silent") || mode.equals("background"))) {
            if (mode.equals("background")) {
                app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND);
            } else {
                app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            }
            if (app.getApplicationState() != 0) {
                app.setSyncQueued(true);
                Log.i(tag, "Cannot check for update because other process is running - will try later...");
                return;
            }
            if (landingPage != null && !landingPage.equals("null")) {
                app.setPendingUrl(landingPage);
            }
            app.requestWakeUp();
        } else {
            // Dialog path: "apply" sets NOPROMPTS for any run the dialog starts, and every other
            // mode, including null and "", sets OFF. Offline, only a toast appears.
            if ((mode != null) && mode.equals("apply")) {
                app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            } else {
                app.setWakeUpStatus(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showUpdateDialog(landingPage);
            } else {
                Toast.makeText(activity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void update(String landingPage, boolean silent) {
        // Maps the boolean form onto the string modes: true means "silent", and false means "",
        // which leads to the dialog.
        if (silent) {
            update(landingPage, "silent");
        } else {
            update(landingPage, "");
        }
    }

    /* ************************************** DISPATCHER ************************************** */

    /**
     * Handle Bridge-Messages. A message either carries a {@code payload.command} with optional
     * {@code payload.params} and {@code payload.callback}, or only a {@code payload.callback}
     * answering a request of the app.
     *
     * @param payload message
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void dispatch(JSONObject payload) {
        // Holds the log text for an unknown command or callback. Only the default branches below
        // print it.
        String msg = "";
        try {
            int command;
            // Messages with "command" take precedence. Messages with only "callback" are the page
            // answering an earlier request from the app. A message with neither is logged and
            // ignored.
            if (payload.has("command")) {
                Log.d("MessageDelegate", "Found command: " + payload.get("command"));
                // First switch: command name to int code. Unknown names get -1 and reach the
                // second switch's default, which only logs. Example:
                // {"command":"isOnline","callback":"cb"} maps to isOnline and then runs
                // cb(JSON.stringify({"isOnline":"Y"})) while online.
                switch (payload.getString("command")) {
                    case "alert":
                        command = alert;
                        break;
                    case "callServer":
                        command = callServer;
                        break;
                    case "callServerExternal":
                        command = callServerExternal;
                        break;
                    case "callServerMultipart":
                        command = callServerMultipart;
                        break;
                    case "callServerQueued":
                        command = callServerQueued;
                        break;
                    case "cancelLazyLoad":
                        command = cancelLazyLoad;
                        break;
                    case "clearAllValues":
                        command = clearAllValues;
                        break;
                    case "checkNotificationPermission":
                        command = checkNotificationPermission;
                        break;
                    case "close":
                        command = close;
                        break;
                    case "confirm":
                        command = confirm;
                        break;
                    case "connectWebSocket":
                        command = connectWebSocket;
                        break;
                    case "crashlog":
                        command = crashlog;
                        break;
                    case "delegateFile":
                        command = delegateFile;
                        break;
                    case "deleteNotification":
                        command = deleteNotification;
                        break;
                    case "deleteSyncFile":
                        command = deleteSyncFile;
                        break;
                    case "deleteSyncFolder":
                        command = deleteSyncFolder;
                        break;
                    case "fileExists":
                        command = fileExists;
                        break;
                    case "getAppState":
                        command = getAppState;
                        break;
                    case "getContainerVersion":
                        command = getContainerVersion;
                        break;
                    case "getFilesList":
                        command = getFilesList;
                        break;
                    case "getHTML":
                        command = getHTML;
                        break;
                    case "getLastNonce":
                        command = getLastNonce;
                        break;
                    case "getOTP":
                        command = getOTP;
                        break;
                    case "getIsAbleToLocate":
                        command = getIsAbleToLocate;
                        break;
                    case "getLastSyncDate":
                        command = getLastSyncDate;
                        break;
                    case "getLocationData":
                        command = getLocationData;
                        break;
                    case "getSyncFolderSize":
                        command = getSyncFolderSize;
                        break;
                    case "getPushState":
                        command = getPushState;
                        break;
                    case "getUser":
                        command = getUser;
                        break;
                    case "getUuid":
                        command = getUuid;
                        break;
                    case "getValue":
                        command = getValue;
                        break;
                    case "isOnline":
                        command = isOnline;
                        break;
                    case "isAppInstalled":
                        command = isAppInstalled;
                        break;
                    case "openVideoMeeting":
                        command = openVideoMeeting;
                        break;
                    case "loadPage":
                        command = loadPage;
                        break;
                    case "moveFile":
                        command = moveFile;
                        break;
                    case "removeNotification":
                        command = removeNotification;
                        break;
                    case "onload":
                        command = onload;
                        break;
                    case "requestReview":
                        command = requestReview;
                        break;
                    case "requestNotificationPermission":
                        command = requestNotificationPermission;
                        break;
                    case "requestToken":
                        command = requestToken;
                        break;
                    case "reset":
                        command = reset;
                        break;
                    case "resumeLazyLoad":
                        command = resumeLazyLoad;
                        break;
                    case "scheduleNotification":
                        command = scheduleNotification;
                        break;
                    case "setCurrentPage":
                        command = setCurrentPage;
                        break;
                    case "setLang":
                        command = setLang;
                        break;
                    case "setValue":
                        command = setValue;
                        break;
                    case "shareText":
                        command = shareText;
                        break;
                    case "showAppSettings":
                        command = showAppSettings;
                        break;
                    case "showFileChooser":
                        command = showFileChooser;
                        break;
                    case "showImage":
                        command = showImage;
                        break;
                    case "showNotification":
                        command = showNotification;
                        break;
                    case "showToast":
                        command = showToast;
                        break;
                    case "syncFile":
                        command = syncFile;
                        break;
                    case "syncFileAuth":
                        command = syncFileAuth;
                        break;
                    case "update":
                        command = update;
                        break;
                    case "vibrate":
                        command = vibrate;
                        break;
                    default:
                        command = -1;
                        msg = "Command not found: " + payload.get("command");
                }
                // Second switch: arguments come from payload.params and the top-level callback.
                // getString and getJSONObject throw JSONException for missing keys, which jumps to
                // the catch below. Fields read with getNullableString are optional. Arguments are
                // evaluated before the call, so a missing required argument means the method never
                // runs.
                switch (command) {
                    case alert:
                        // The alert title comes from params.type, so "WARN", "ERROR" or "SUCCESS"
                        // select localized titles.
                        alert(payload.getJSONObject("params").getString("text"), getNullableString(payload.getJSONObject("params"), "type"));
                        break;
                    case callServer:
                        callServer(payload.getJSONObject("params").getString("params"), getNullableString(payload, "callback"));
                        break;
                    case callServerExternal:
                        callServerExternal(
                                getNullableString(payload.getJSONObject("params"), "url"),
                                payload.getJSONObject("params").getString("params"),
                                getNullableString(payload, "callback"));
                        break;
                    case callServerMultipart:
                        callServerMultipart(
                                payload.getJSONObject("params").getString("params"),
                                payload.getJSONObject("params").getJSONArray("files"),
                                getNullableString(payload, "callback"));
                        break;
                    case checkNotificationPermission:
                        // The callback receives {"permission":"Y"} or {"permission":"N"}. Without
                        // a callback the result is only logged as a warning.
                        sendCallback(
                                getNullableString(payload, "callback"),
                                "permission",
                                checkNotificationPermission() ? "Y" : "N",
                                "checkPermission");
                        break;
                    case callServerQueued:
                        callServerQueued(payload.getJSONObject("params").getString("params"), getNullableString(payload, "callback"));
                        break;
                    case cancelLazyLoad:
                        cancelLazyLoad();
                        break;
                    case clearAllValues:
                        clearAllValues();
                        // Values are cleared first. The callback, if any, then runs with no
                        // argument.
                        sendCallback(getNullableString(payload, "callback"), null, null, "clearAllValues");
                        break;
                    case close:
                        close();
                        break;
                    case confirm:
                        // The callback is mandatory here: getString throws when it is absent, and
                        // no dialog is shown.
                        confirm(
                                payload.getJSONObject("params").getString("message"),
                                getNullableString(payload.getJSONObject("params"), "title"),
                                payload.getString("callback")
                        );
                        break;
                    case connectWebSocket:
                        connectWebSocket(payload.getJSONObject("params").getString("domain"));
                        break;
                    case crashlog:
                        // Builds "<type> failure:" plus a newline and the message from params for
                        // the application's error reporter. Example: type "js" and message "x"
                        // give "js failure:" followed by a line holding "x".
                        app.errorReporter.reportError(
                                payload.getJSONObject("params").getString("type")
                                        + " failure:\n"
                                        + payload.getJSONObject("params").getString("message")
                        );
                        break;
                    case delegateFile:
                        // params.mode becomes delegateFile's MIME type. When absent, the type is
                        // guessed from the file name.
                        delegateFile(payload.getJSONObject("params").getString("url"), getNullableString(payload.getJSONObject("params"), "mode"));
                        break;
                    case deleteNotification:
                        deleteNotification(payload.getJSONObject("params").getString("id"));
                        break;
                    case deleteSyncFile:
                        deleteSyncFile(payload.getJSONObject("params").getString("filename"));
                        // After deletion the callback always gets {"fileExists":""}, whether or
                        // not a file was removed.
                        sendCallback(payload.getString("callback"), "fileExists", "", "deleteSyncFile");
                        break;
                    case deleteSyncFolder:
                        deleteSyncFolder();
                        sendCallback(payload.getString("callback"), null, null, "deleteSyncFolder");
                        break;
                    case fileExists:
                        sendCallback(
                                payload.getString("callback"),
                                "fileExists",
                                fileExists(payload.getJSONObject("params").getString("url")) ? "Y" : "N",
                                "fileExists");
                        break;
                    case getAppState:
                        sendCallback(payload.getString("callback"), "appState", getAppState(), "getAppState");
                        break;
                    case getContainerVersion:
                        sendCallback(payload.getString("callback"), "containerVersion", getContainerVersion(), "getContainerVersion");
                        break;
                    case getFilesList:
                        sendCallback(payload.getString("callback"), "filesList", getFilesList(), "getFilesList");
                        break;
                    case getHTML:
                        sendCallback(
                                payload.getString("callback"),
                                "value",
                                getHTML(payload.getJSONObject("params").getString("page")),
                                "getHTML");
                        break;
                    case getLastNonce:
                        sendCallback(payload.getString("callback"), "lastNonce", getLastNonce(), "getLastNonce");
                        break;
                    case getOTP:
                        sendCallback(payload.getString("callback"), "OTP", getOTP(), "getOTP");
                        break;
                    case getIsAbleToLocate:
                        // The callback is not wrapped by sendCallback here. The activity runs it
                        // after its permission check.
                        getIsAbleToLocate(payload.getString("callback"));
                        break;
                    case getLastSyncDate:
                        sendCallback(payload.getString("callback"), "lastSyncDate", getLastSyncDate(), "getLastSyncDae");
                        break;
                    case getLocationData:
                        getLocationData(payload.getString("callback"));
                        break;
                    case getSyncFolderSize:
                        sendCallback(
                                payload.getString("callback"), "syncFolderSize", Long.toString(getSyncFolderSize()), "getSyncFolderSize");
                        break;
                    case getPushState:
                        // getPushState finishes its server request before the callback is sent, so
                        // the page waits for the whole round trip.
                        sendCallback(payload.getString("callback"), "pushState", getPushState(), "getPushState");
                        break;
                    case getUser:
                        sendCallback(payload.getString("callback"), "user", getUserName(), "getUser");
                        break;
                    case getUuid:
                        sendCallback(payload.getString("callback"), "uuid", getUuid(), "getUuid");
                        break;
                    case getValue:
                        sendCallback(payload.getString("callback"), "value", getValue(payload.getJSONObject("params").getString("key")), "getValue");
                        break;
                    case isOnline:
                        sendCallback(payload.getString("callback"), "isOnline", isOnline() ? "Y" : "N", "isOnline");
                        break;
                    case isAppInstalled:
                        sendCallback(
                                payload.getString("callback"),
                                "isAppInstalled",
                                isAppInstalled(payload.getJSONObject("params").getString("packageName")) ? "Y" : "N",
                                "isAppInstalled");
                        break;
                    case openVideoMeeting:
                        launchVideoMeet(
                                payload.getJSONObject("params").getString("serverURL"),
                                payload.getJSONObject("params").getString("room"),
                                payload.getJSONObject("params").getString("userName"),
                                payload.getJSONObject("params").getBoolean("startAudioOnly"),
                                payload.getJSONObject("params").getString("token")
                        );
                        break;
                    case loadPage:
                        // Handled by the activity directly; this class has no bridge method for
                        // it.
                        activity.loadPage(payload.getJSONObject("params").getString("url"));
                        break;
                    case moveFile:
                        moveFile(
                                payload.getJSONObject("params").getString("fromPath"),
                                payload.getJSONObject("params").getString("fromFileName"),
                                payload.getJSONObject("params").getString("toPath"),
                                payload.getJSONObject("params").getString("toFileName"));
                        // The callback runs with no argument once moveFile returns, whatever
                        // moveFile did.
                        sendCallback(payload.getString("callback"), null, null, "moveFile");
                        break;
                    case removeNotification:
                        removeNotification(payload.getJSONObject("params").getInt("id"));
                        break;
                    case onload:
                        // Tells the activity that the page sent its onload message.
                        activity.onAppInitialized();
                        break;
                    case requestNotificationPermission:
                        requestNotificationPermission(getNullableString(payload, "callback"));
                        break;
                    case requestReview:
                        requestReview();
                        break;
                    case requestToken:
                        requestToken();
                        break;
                    case reset:
                        reset();
                        break;
                    case resumeLazyLoad:
                        resumeLazyLoad();
                        break;
                    case scheduleNotification:
                        scheduleNotification(
                                payload.getJSONObject("params").getString("id"),
                                payload.getJSONObject("params").getString("title"),
                                payload.getJSONObject("params").getString("body"),
                                getNullableString(payload.getJSONObject("params"), "landingPage"),
                                getNullableString(payload.getJSONObject("params"), "datetime"),
                                getNullableString(payload.getJSONObject("params"), "frequency"));
                        break;
                    case setCurrentPage:
                        setCurrentPage(payload.getJSONObject("params").getString("page"));
                        break;
                    case setLang:
                        setLang(payload.getJSONObject("params").getString("lang"));
                        break;
                    case setValue:
                        setValue(payload.getJSONObject("params").getString("key"), getNullableString(payload.getJSONObject("params"), "value"));
                        break;
                    case shareText:
                        shareText(payload.getJSONObject("params").getString("text"), payload.getJSONObject("params").getString("subject"));
                        break;
                    case showAppSettings:
                        showAppSettings();
                        break;
                    case showFileChooser:
                        // maxFiles is first tested for presence with getNullableString and then
                        // read with getInt. Example: {"maxFiles":3} gives 3, and no maxFiles gives
                        // null. resizeTo stays text for showFileChooser to parse.
                        showFileChooser(
                                payload.getString("callback"),
                                getNullableString(payload.getJSONObject("params"), "mode"),
                                getNullableString(payload.getJSONObject("params"), "resizeTo"),
                                getNullableString(payload.getJSONObject("params"), "maxFiles") == null
                                        ? null
                                        : payload.getJSONObject("params").getInt("maxFiles")
                        );
                        break;
                    case showImage:
                        showImage(payload.getJSONObject("params").getString("image"));
                        break;
                    case showNotification:
                        showNotification(
                                payload.getJSONObject("params").getInt("id"),
                                payload.getJSONObject("params").getBoolean("sticky"),
                                payload.getJSONObject("params").getString("title"),
                                payload.getJSONObject("params").getString("text"),
                                getNullableString(payload.getJSONObject("params"), "landingPage"),
                                payload.getJSONObject("params").getInt("timeoutMs"),
                                payload.getJSONObject("params").getString("channelId"),
                                payload.getJSONObject("params").getString("channelName"),
                                getNullableString(payload.getJSONObject("params"), "channelDescription")
                        );
                        break;
                    case showToast:
                        showToast(payload.getJSONObject("params").getString("text"));
                        break;
                    case syncFile: {
                        // Example: "done" becomes "done()", "done()" stays as it is, and a
                        // one-character "x" becomes "x()". The length check also keeps substring
                        // from failing on short names.
                        String callback = payload.getString("callback");
                        if (callback != null) {
                            int length = callback.length();
                            // append the call parentheses unless they are already there
                            if (length < 2 || !callback.substring(length - 2, length).equals("()")) {
                                callback = callback + "()";
                            }
                        }
                        syncFile(
                                payload.getJSONObject("params").getString("url"), callback, payload.getJSONObject("params").getString("filename")
                        );
                        break;
                    }
                    case syncFileAuth: {
                        // Adds "()" to the callback by the same rule as syncFile.
                        String callback = payload.getString("callback");
                        if (callback != null) {
                            int length = callback.length();
                            // append the call parentheses unless they are already there
                            if (length < 2 || !callback.substring(length - 2, length).equals("()")) {
                                callback = callback + "()";
                            }
                        }
                        syncFileAuth(
                                payload.getJSONObject("params").getString("url"), callback, payload.getJSONObject("params").getString("filename")
                        );
                        break;
                    }
                    case update:
                        // The mode comes from params.value. When absent, it is null and the update
                        // dialog is used.
                        update(getNullableString(payload.getJSONObject("params"), "landingPage"), getNullableString(payload.getJSONObject("params"), "value"));
                        break;
                    case vibrate:
                        // params.duration goes straight to the activity's vibrate; this class has
                        // no bridge method of that name.
                        activity.vibrate(payload.getJSONObject("params").getInt("duration"));
                        break;
                    default:
                        Log.w("MessageDelegate", msg);
                        break;
                }
                return;
            } else if (payload.has("callback")) {
                Log.d("MessageDelegate", "Found command: " + payload.get("callback"));
                // Answers from the page: only "gotCurrentPageType" is known. Its value is set as
                // the activity's page name before handleBack runs, so the back handling works on
                // the reported page.
                switch (payload.getString("callback")) {
                    case "gotCurrentPageType":
                        command = 0;
                        break;
                    default:
                        command = -1;
                        msg = "Callback not found: " + payload.get("callback");
                }
                switch (command) {
                    case 0:
                        activity.setPageName(payload.getString("value"));
                        activity.handleBack();
                        break;
                    default:
                        Log.w("MessageDelegate", msg);
                        break;
                }
                return;
            }
            Log.w(tag, "Got bridge message without command or callback");
        } catch (JSONException e) {
            // A missing or mistyped field ends here. For cases that read the callback only after
            // acting, such as deleteSyncFile or moveFile, the action has already happened and only
            // the callback is lost.
            Log.e(tag, "Invalid JSON", e);
        }
    }

    /**
     * Shows a dialog to set the used appconfig-ID for demo purposes.
     */
    public void showAppIdDialog() {
        // The config is loaded from files or assets only to prefill the current app id. Edits go
        // to info.xml in the same files folder.
        File filesDir = app.getFileHelper().getFilesDir();
        final CustomDialog appDialog = new CustomDialog(activity);
        LayoutInflater ltInflater = LayoutInflater.from(activity);
        View view = ltInflater.inflate(R.layout.demo_setting_dialog, null);
        appDialog.bindViews(view, R.id.demosaveButton, R.id.democancelButton, R.id.setting_title);
        AppConfig appConfig = new AppConfig().loadFromFileOrAssetsShowing(activity, filesDir, null);
        final EditText appIdText = view.findViewById(R.id.demo_setting_appid);
        appIdText.setText(appConfig.getApp());
        appDialog.setCanceledOnTouchOutside(false);
        appDialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appDialog.dismiss();
            }
        });
        appDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newAppID = appIdText.getText().toString();
                // Empty text only closes the dialog. Otherwise the "app" element of info.xml gets
                // the new id. Only a result of 1 counts as a change, and then "full" and "date"
                // are both set to "0". If the "full" update reported non-zero, the config is
                // reloaded and a wake-up requested. Any other outcome shows the not-changed toast.
                if (!newAppID.equals("")) {
                    Log.d(tag, "edit text : " + newAppID);
                    File configFile = new File(filesDir, "info.xml");

                    File configDate = new File(filesDir, "info.xml");

                    int changedAppID =
                            FileUtils.updateXmlElement(configFile, "app", newAppID);

                    if(changedAppID == 1) {
                        int wasUpdate = FileUtils.updateXmlElement(configDate, "full", "0");
                        FileUtils.updateXmlElement(configDate, "date", "0");
                        if (wasUpdate != 0) {
                            Toast.makeText(activity, R.string.demo_setting_appid_changed, Toast.LENGTH_LONG).show();
                            try {
                                app.loadConfig();
                                app.requestWakeUp();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(tag, e.getMessage());
                                appDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(activity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG).show();
                    }
                }
                // Closes the dialog after every save attempt, including when the text is empty or
                // nothing changed.
                appDialog.dismiss();
            }
        });
        appDialog.show();
    }
}
