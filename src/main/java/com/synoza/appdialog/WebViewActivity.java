/*
 * Hosts the app's local HTML pages in a GeckoView session and connects them to native Android
 * features: location, audio and notification permissions, SMS, file and photo picking, vibration,
 * toasts and dialogs. Native code reaches the page only through runScript, which posts a JSON
 * message over the WebExtension port that the built-in extension opens in onCreate. Page requests
 * arrive as JSON port messages and go to WebViewJavaScriptInterface. Each asynchronous request
 * stores the name of a JavaScript callback in a field, and the matching result handler
 * (onRequestPermissionsResult, onActivityResult, a dialog button) later builds a script call from
 * that name. Startup runs onCreate, then extension registration, then processLaunchTarget to
 * choose the first page; onResume and onNewIntent handle returns to the app and landing pages
 * delivered by intents.
 */
package com.synoza.appdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.synoza.util.AppConstants;
import com.synoza.util.FileUtils;
import com.synoza.util.GeckoPromptDelegate;
import com.synoza.util.LocaleUtils;
import com.synoza.util.NetworkUtils;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.FilePickerConst;
import droidninja.filepicker.models.sort.SortingTypes;

/**
 * Every call into the page goes through runScript, which needs the port set in the message
 * delegate's onConnect; a script sent before the port exists, or after it disconnects, is only
 * logged and never runs.
 */
@SuppressLint({"SetJavaScriptEnabled", "RestrictedApi"})
public class WebViewActivity extends AppCompatActivity {
    // Permission request codes passed to ActivityCompat.requestPermissions and matched again in
    // onRequestPermissionsResult; each must stay distinct so each result reaches the right
    // callback.
    public static final int MY_LOCATION_PERMISSIONS = 4;
    public static final int MY_RECORDING_PERMISSIONS = 8;
    public static final int MY_POST_NOTIFICATIONS_PERMISSIONS = 32;
    public static final int MY_SMS_PERMISSIONS = 2;
    public static final int MY_FILEPICKER_PERMISSIONS = 16;
    // Broadcast actions and the extra key put into the PendingIntents that sendSms creates for
    // every message part, so that a receiver can tell the sent and delivered reports of each part
    // apart.
    private static final String ACTION_SMS_SENT = "SMS_SENT";
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String EXTRA_MESSAGE_PART = "msg_part";
    // NATIVE_FILEPICKER_REQUEST_CODE_DOC goes to startActivityForResult for the system document
    // picker; PHOTOPICKER_REQUEST_CODE_IMAGE is never sent to another activity but is passed to
    // onActivityResult by deliverSinglePickerResult and deliverMultiPickerResult, so both picker
    // kinds share one result path.
    private static final int NATIVE_FILEPICKER_REQUEST_CODE_DOC = 334;
    private static final int PHOTOPICKER_REQUEST_CODE_IMAGE = 335;
    // Static, so it outlives one activity instance; onCreate creates it only when it is null, and
    // onDestroy shuts it down and sets it back to null so the next onCreate builds a new one.
    private static GeckoRuntime runtime = null;
    // Static as well: it is shared by all instances of this activity and is set in onResume and
    // cleared in onPause.
    private static boolean resumed;
    // Set by onAppInitialized and cleared when loadPage starts a new page or the activity is
    // destroyed; while it is false, initScript stays pending.
    protected boolean appReady = false;
    // Registered in onCreate and launched by openFilePicker: the first returns one image, the
    // others return up to 5 or 10.
    ActivityResultLauncher<PickVisualMediaRequest> imagePickerLauncher;
    ActivityResultLauncher<PickVisualMediaRequest> imagePicker5Launcher;
    ActivityResultLauncher<PickVisualMediaRequest> imagePicker10Launcher;
    private final String logTag = this.getClass().getName();
    private AppdialogApplication app;
    private Context context;
    private GeckoSession session;
    private GeckoView geckoView;
    private WebExtension.Port port;

    // Time of the last back press on the index page, in milliseconds; a second press within 2000
    // ms of it closes the app.
    private long lastBackPressTime = 0;
    // Assigned only by loadLandingPage when neither the requested page nor its localized copy
    // exists.
    private File newsFile;
    private File localizedNewsFile;
    private Resources resources;
    // File path of the last page this activity chose to load; it stays null until the first load,
    // and processLaunchTarget loads the start page only while it is null.
    private String currentPath;
    // Set from outside through setPageName; the value "index", or null, makes a back press count
    // toward closing the app instead of navigating back.
    private String pageName = "index";
    // Names of JavaScript functions, each stored when a request starts and read when its result
    // arrives; only one request of each kind can be pending, and a later one replaces the name of
    // an earlier one.
    private String locationCallback;
    private String recordingCallback;
    private String pushCallback;
    private String smsCallback;
    private String filePickerCallback;
    private String filePickerType;
    // Parameters of the last openFilePicker call, kept so the picker can be reopened with them
    // once the storage permission is granted; maxImageSize also decides whether picked images are
    // scaled down.
    private Integer maxImageSize;
    private Integer maxFileCount;
    private String confirmCallback;
    // Run once after initScript by onAppInitialized and then set back to null.
    private String deferredScript = null;
    // Script run once the page reports it is initialized; it can come from the intent's "script"
    // extra, from the sync state or from appendInitScript, and it is cleared after it runs.
    private String initScript = null;
    private File indexFile;
    private File localizedIndexFile;
    private boolean paused = false;
    // Changed only in onPause on platforms below Q; onResume takes its wake-up path only while
    // this is zero or more.
    private int screenLockCount = 0;
    // True when the current intent carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; the intent's
    // landing page and message extras are then ignored, so reopening from recent apps does not
    // repeat them.
    private boolean launchedFromHistory = false;

    // Applies the one-time extras of a launch intent: a non-empty "script" replaces initScript,
    // and a non-empty "message" is shown to the user.
    private void handleIntentExtras(Intent intent) {
        if (intent != null) {
            String script = intent.getStringExtra("script");
            if (script != null && !script.equals("")) {
                this.initScript = script;
                Log.d(logTag, "passing intent script: " + script);
            }
            String intentMessage = intent.getStringExtra("message");
            String intentTitle = intent.getStringExtra("title");
            if (intentMessage != null && !intentMessage.equals("")) {
                // The "alert" extra is read from the activity's current intent rather than from
                // the argument. When it is missing or "alert", a dialog is shown; when it is
                // "toast", title and message are toasted on two lines; with any other value
                // nothing is shown and only the log line is written.
                String alert = this.getIntent().getStringExtra("alert");
                if (alert != null && !alert.equals("alert")) {
                    if (alert.equals("toast")) {
                        this.showToast(intentTitle + "\n" + intentMessage, Toast.LENGTH_SHORT);
                    }
                } else {
                    // A dialog without a title falls back to the R.string.gcm_message text.
                    this.showAlert(intentMessage, intentTitle != null ? intentTitle : context.getString(R.string.gcm_message));
                }
                Log.d(logTag, "intent alert: " + alert + " with msg " + intentMessage + "/" + intentTitle);
            }
        }
    }

    /**
     * Process the result of a single media picker request, e.g. PVM
     */
    private void deliverSinglePickerResult(Uri uri) {
        // A null uri, as after a cancelled pick, leaves the intent without data; onActivityResult
        // then finds no URI and calls no callback.
        Intent intent = new Intent();
        if (uri != null) intent.setData(uri);

        this.onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, intent);
    }

    /**
     * Process the result of a multi media picker request, e.g. PVMX
     */
    private void deliverMultiPickerResult(List<Uri> uris) {
        Intent intent = new Intent();
        // we cannot set several entries in the Intent with setData(),
        // so we have to use a ClipData
        if (!uris.isEmpty()) {
            // A ClipData must start with one item, so it is built from the first URI and the rest
            // are appended; with three URIs the result has items 0, 1 and 2 in picking order. The
            // label is not read anywhere in this code.
            ClipData clipData = ClipData.newUri(this.getContentResolver(), "dummy", uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clipData.addItem(new ClipData.Item(uris.get(i)));
            }
            intent.setClipData(clipData);
        }
        // An empty list, as after a cancelled pick, reaches onActivityResult without clip data and
        // produces no callback.
        this.onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, intent);
    }

    // Called with the built-in extension once it is installed: setting the message delegate,
    // opening the session and attaching it to the view are posted to the UI thread together, so
    // the delegate is in place before the session's pages can connect.
    private void registerMessageDelegate(WebExtension.MessageDelegate delegate, WebExtension extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                extension.setMessageDelegate(delegate, "browser");
                session.open(runtime);
                geckoView.setSession(session);
            }
        });
        // Runs right after posting, on the calling thread, and picks and loads the first page.
        processLaunchTarget();
    }

    // Failure path of the extension install; without the extension there is no port, so the page
    // could never receive scripts, and the dialog's OK button finishes the activity.
    private void showStartupError(Throwable ex) {
        Log.e("MessageDelegate", "Error registering WebExtension", ex);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);

        alertDialog.setTitle("Wir haben ein Problem!")
                .setMessage("Die App kann nicht gestartet werden - bitte neu starten")
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    // Loads a page from the app's files directory, trying in order the localized page, the plain
    // page, the localized news page, the plain news page and finally the start page. With language
    // "de", "offers.html#top" is tried as "offers_de.html#top" and then "offers.html#top".
    private void loadLandingPage(String landingPage) {
        File landingPageFile;
        File landingPageFileTrans;
        String pageDir = ((AppdialogApplication) this.getApplication()).getFileHelper().getFilesDir().getAbsolutePath();
        AppConstants.getPreferences(context);

        // The fragment is split off first because the file lookup needs the bare name; it is
        // appended again to the URI, only for the requested page and not for the news fallback.
        // indexOf must be above zero, so a leading "#" is never split off.
        String hash = "";
        String basePage = landingPage;
        if (basePage.indexOf("#") > 0) {
            hash = basePage.substring(basePage.indexOf("#"));
            basePage = basePage.substring(0, basePage.indexOf("#"));
        }
        if (this.app != null) {
            // Query parameters are removed by the application object, so "page.html?x=1" is looked
            // up as "page.html"; the query is not added back to the loaded URI.
            basePage = this.app.stripQueryParams(basePage);
        }
        // The language code is inserted before ".html", so a name without ".html" gets no
        // localized variant and the localized file is the same as the plain one.
        landingPageFileTrans = new File(pageDir, basePage.replace(".html", "_" + this.app.getStoredLang() + ".html"));
        landingPageFile = new File(pageDir, basePage);

        if (landingPageFileTrans.exists()) {
            Log.d(this.logTag, "loading landing page " + basePage + " in language " + this.app.getStoredLang() + " from data folder");

            // currentPath is set before loading so that processLaunchTarget sees a page as already
            // chosen.
            this.currentPath = landingPageFileTrans.toString();
            this.session.load(new GeckoSession.Loader().uri("file:///" + landingPageFileTrans.toString() + hash));
        } else if (landingPageFile.exists()) {
            Log.d(this.logTag, "loading landing page " + basePage + " from data folder");

            this.currentPath = landingPageFile.toString();
            this.session.load(new GeckoSession.Loader().uri("file:///" + landingPageFile.toString() + hash));
        } else {
            // The fallback news page uses a fixed file name in the same directory.
            newsFile = new File(pageDir, "wedlich-app-news.html");
            localizedNewsFile = new File(pageDir, "wedlich-app-news.html".replace(".html", "_" + this.app.getStoredLang() + ".html"));

            if (localizedNewsFile.exists()) {
                Log.d(this.logTag, "loading news page in language " + this.app.getStoredLang() + " from config");

                this.currentPath = localizedNewsFile.toString();
                this.session.load(new GeckoSession.Loader().uri("file:///" + localizedNewsFile.toString()));
            } else if (newsFile.exists()) {
                Log.d(this.logTag, "loading news page from config");

                this.currentPath = newsFile.toString();
                this.session.load(new GeckoSession.Loader().uri("file:///" + newsFile.toString()));
            } else {
                Log.d(this.logTag, "Cannot find push landing page wedlich-app-news.html, loading start page instead ...");
                // Last fallback: loadStartPage, which itself ends at the bundled asset index page.
                this.loadStartPage();
            }
        }
    }

    // Runs the stored confirmCallback only if the page defines it. A plain name such as done
    // becomes "if (typeof done == 'function') done();"; a value holding "(" after its first
    // character is used without adding "()".
    private void scheduleConfirmCallback() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebViewActivity.this.runScript("if (typeof " + confirmCallback
                        + " == 'function') " + confirmCallback + ((confirmCallback.indexOf("(") > 0) ? "" : "()") + ";", null);
            }

        });
    }

    public String getCurrentPath() {
        return currentPath;
    }

    // Marks an external view as open before the system permission dialog, so the onResume that
    // follows skips the wake-up path.
    public void requestFilePickerPermission() {
        if (this.app != null) {
            this.app.setExternalViewOpen(true);
        }
        // The result comes back in onRequestPermissionsResult with MY_FILEPICKER_PERMISSIONS,
        // which reopens the picker with the stored arguments.
        ActivityCompat.requestPermissions((Activity) context, AppdialogApplication.WRITE_STORAGE_PERMISSIONS,
                MY_FILEPICKER_PERMISSIONS);
    }

    public boolean isAppReady() {
        return appReady;
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS, MY_LOCATION_PERMISSIONS);
    }

    // The callback is stored first because the answer arrives later in onRequestPermissionsResult
    // with MY_POST_NOTIFICATIONS_PERMISSIONS.
    public void requestPushPermission(String callback) {
        pushCallback = callback;

        ActivityCompat.requestPermissions(this, AppdialogApplication.NOTIFICATION_PERMISSIONS, MY_POST_NOTIFICATIONS_PERMISSIONS);
    }

    public void requestRecordingPermission() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.AUDIO_PERMISSIONS, MY_RECORDING_PERMISSIONS);
    }

    // Reads the static flag, so it reflects the last onResume or onPause of any instance of this
    // activity.
    public boolean isWebViewResumed() {
        return resumed;
    }

    // Answers the page's locationCallback with a JSON string such as '{"isAbleToLocate":"Y"}'.
    // With both providers off it answers "N"; without permission it shows a rationale dialog and
    // requests it, unless an earlier refusal was stored, in which case it answers "N"; with
    // permission it answers "Y".
    public void checkLocationPermission(String locationCallback) {
        this.locationCallback = locationCallback;

        String locationPermission = AppConstants.getPreferences(this).getString("locationPermission", "");

        final Runnable runnable;
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        LocationManager lm = (LocationManager) context
                .getSystemService(LOCATION_SERVICE);
        // An exception from a provider check leaves that provider counted as disabled.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // No enabled provider means no location can be obtained, so "N" is sent without asking for
        // permission.
        if (!gpsEnabled && !networkEnabled) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        WebViewActivity.this.runScript(WebViewActivity.this.locationCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                    } catch (Exception ex) {
                        Log.w(logTag, "Could not execute isLocationAllowedCallback " + WebViewActivity.this.locationCallback + ": " + ex.getLocalizedMessage());
                    }
                }
            };
        } else {
            // No dialog can be shown on a finishing activity, so the method returns with no answer
            // to the page.
            if (isFinishing()) return;

            if (!AppdialogApplication.hasPermissions(WebViewActivity.this, AppdialogApplication.LOCATION_PERMISSIONS)) {
                // "denied" is written by onRequestPermissionsResult after a refused request, so
                // the rationale and the system request are only shown until the first refusal.
                if (!locationPermission.equals("denied")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebViewActivity.this, R.style.myAlertDialogStyle);
                    String message = WebViewActivity.this.getResources().getString(R.string.location_permission_rationale);

                    alertDialogBuilder.setTitle(R.string.title_info);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The answer for this path comes later, from
                            // onRequestPermissionsResult with MY_LOCATION_PERMISSIONS.
                            WebViewActivity.this.requestLocationPermission();
                            return;
                        }
                    });

                    Dialog dialog = alertDialogBuilder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    // Returning here leaves the callback unanswered until the permission result
                    // arrives.
                    return;
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewActivity.this.runScript(WebViewActivity.this.locationCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + WebViewActivity.this.locationCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    };
                }
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewActivity.this.runScript(WebViewActivity.this.locationCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not execute isLocationAllowedCallback " + WebViewActivity.this.locationCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                };
            }
        }

        // Scripts are posted to the UI thread because this method may be reached from the bridge,
        // away from the UI thread.
        this.runOnUiThread(runnable);
    }

    // Works like checkLocationPermission with the answer '{"recordingPermission":"Y"}' or "N", but
    // has no provider check, and only a stored value of "allowed" skips the rationale dialog.
    public void checkRecordingPermission(String recordingCallback) {
        this.recordingCallback = recordingCallback;

        String recordingPermission = AppConstants.getPreferences(this).getString("recordingPermission", "");
        final Runnable runnable;

        // A finishing activity gets no dialog and the page gets no answer.
        if (isFinishing()) return;

        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.AUDIO_PERMISSIONS)) {
            if (!recordingPermission.equals("allowed")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                String message = this.getResources().getString(R.string.recording_permission_rationale);

                alertDialogBuilder.setTitle(R.string.title_info);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WebViewActivity.this.requestRecordingPermission();
                        return;
                    }
                });

                Dialog dialog = alertDialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // The answer follows from onRequestPermissionsResult with
                // MY_RECORDING_PERMISSIONS.
                return;
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewActivity.this.runScript(WebViewActivity.this.recordingCallback + "('{\"recordingPermission\":\"N\"}')", null);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not execute isRecordingAllowedCallback " + WebViewActivity.this.recordingCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                };
            }
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        WebViewActivity.this.runScript(WebViewActivity.this.recordingCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                    } catch (Exception ex) {
                        Log.w(logTag, "Could not execute isRecordingAllowedCallback " + WebViewActivity.this.recordingCallback + ": " + ex.getLocalizedMessage());
                    }
                }
            };
        }

        // Posted to the UI thread like the other permission answers.
        this.runOnUiThread(runnable);
    }

    // Without all SMS permissions the system request is started and the callback is answered later
    // in onRequestPermissionsResult with true or false; with them it is called with true at once.
    public void checkSmsPermission(String smsCallback) {
        this.smsCallback = smsCallback;

        String[] permissions = AppdialogApplication.SMS_PERMISSIONS;
        if (!AppdialogApplication.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, MY_SMS_PERMISSIONS);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The callback receives a boolean literal, not the JSON string used by the
                        // location and recording answers.
                        WebViewActivity.this.runScript(WebViewActivity.this.smsCallback + "(true)", null);
                    } catch (Exception ex) {
                        Log.w(logTag, "Could not execute isSMSAllowedCallback " + WebViewActivity.this.smsCallback + ": " + ex.getLocalizedMessage());
                    }
                }
            });
        }
    }

    // Loads a page by name from the files directory, preferring the language variant; when neither
    // file exists it only logs and leaves currentPath and the current page as they were.
    public void loadPage(String pageName) {
        File localizedPage = new File(this.app.getFileHelper().getFilesDir(), pageName.replace(".html", "_" + this.app.getStoredLang() + ".html"));
        File plainPage = new File(this.app.getFileHelper().getFilesDir(), pageName);

        final Runnable runnable;

        if (localizedPage.exists()) {
            // currentPath is updated at once, while the load itself is posted to the UI thread.
            currentPath = localizedPage.toString();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The new page must report its initialization again through onAppInitialized
                    // before a pending initScript runs.
                    WebViewActivity.this.appReady = false;
                    session.load(new GeckoSession.Loader().uri("file:///" + localizedPage));
                }
            };
        } else if (plainPage.exists()) {
            currentPath = plainPage.toString();
            runnable = new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.appReady = false;
                    session.load(new GeckoSession.Loader().uri("file:///" + plainPage));
                }
            };
        } else {
            Log.w(logTag, "Could not load " + pageName);
            return;
        }

        this.runOnUiThread(runnable);
    }

    // Called once the loaded page is ready; initScript always runs before deferredScript, and both
    // are cleared so that each runs only once.
    public void onAppInitialized() {
        this.appReady = true;

        if (this.initScript != null) {
            Log.i(logTag, "Applying script from scriptAppInit: " + this.initScript);
            this.runScript(this.initScript, null);
            this.initScript = null;
        }
        if (this.deferredScript != null) {
            this.runScript(this.deferredScript, null);
            this.deferredScript = null;
        }
    }

    // Sends the text to one number, split into parts by SmsManager, and returns true once
    // sendMultipartTextMessage has been called; missing permission or any exception shows a
    // failure toast and returns false.
    public boolean sendSms(String tel, String message) {
        if (AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            try {
                SmsManager gsmMgr = SmsManager.getDefault();

                // divideMessage yields one part for a short text and more for a long one; the
                // pending-intent lists must have one entry per part.
                ArrayList<String> parts = gsmMgr.divideMessage(message);
                int partsCount = parts.size();

                ArrayList<PendingIntent> sentIntents = new ArrayList<>(partsCount);
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(partsCount);

                // Each part gets its own request code, 0, 1, 2 for three parts, and its index in
                // EXTRA_MESSAGE_PART, so the one-shot PendingIntents of different parts stay
                // separate.
                int requestCode = 0;
                for (int i = 0; i < partsCount; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(
                            this, requestCode,
                            new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i),
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                    );
                    deliveryIntents.add(PendingIntent.getBroadcast(
                            this, requestCode,
                            new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i),
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                    );
                    requestCode++;
                }

                // No service centre address is given, so the platform default is used; true is
                // returned as soon as sending has been started, not after any report arrives.
                gsmMgr.sendMultipartTextMessage(tel, null, parts, sentIntents, deliveryIntents);

                // erfolgsmeldung -  !!! anderen text für sms.
                this.showToast(String.format(getResources().getString(R.string.sms_success), tel), Toast.LENGTH_SHORT);
                Log.i(logTag, "SMS sent: " + tel);
                return true;
            } catch (Exception ex) {
                // Any exception, including an invalid number, ends here with a failure toast and a
                // false result.
                this.showToast(String.format(getResources().getString(R.string.sms_failure), tel), Toast.LENGTH_SHORT);
                Log.i(logTag, "SMS failed: " + tel + " - " + ex.getLocalizedMessage());
            }
        } else {
            // Without the SMS permissions no request is made here; checkSmsPermission is the
            // method that asks for them.
            this.showToast(String.format(getResources().getString(R.string.sms_failure), tel), Toast.LENGTH_SHORT);
            Log.i(logTag, "SMS failed: " + tel + " due to missing permission");
        }

        return false;
    }

    public void setCurrentPath(String path) {
        this.currentPath = path;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setFilePickerCallback(String filePickerCallback) {
        this.filePickerCallback = filePickerCallback;
    }

    // Shows a dialog with a single OK button that only closes it; nothing is reported back to the
    // page.
    public void showAlert(String message, String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, R.style.myAlertDialogStyle);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                return;
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    // Without a callback no dialog is shown at all. OK runs the callback through
    // scheduleConfirmCallback, Cancel only closes the dialog, so the page learns nothing about a
    // cancel.
    public void showConfirm(String message, String title, String callback) {
        if (callback == null) return;
        this.confirmCallback = callback;

        // Confirm dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebViewActivity.this.context, R.style.myAlertDialogStyle);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        //on click (OK-Button)
        alertDialogBuilder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int arg1) {
                dialogInterface.dismiss();
                // The callback is posted to the UI thread rather than run inside the click
                // handler.
                WebViewActivity.this.scheduleConfirmCallback();
                return;
            }
        });

        //on click (cancel Button)
        alertDialogBuilder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int arg1) {
                dialogInterface.dismiss();
                return;
            }

        });

        AlertDialog alertDialog = alertDialogBuilder.create();//表示
        alertDialog.show();
    }

    // Picks files for the page and ends in onActivityResult, which copies the results into the
    // upload directory and calls the callback. From Android 12L on, images go to the system photo
    // picker; below Tiramisu, missing storage permission is asked for first; otherwise images use
    // the picker library, and other files use the system document picker from Q on or the picker
    // library below it.
    public void openFilePicker(String callbackName, String type, Integer maxImageSize, Integer maxFileCount) {
        // All arguments are stored before any branch because the permission result may reopen the
        // picker with them later.
        this.filePickerCallback = callbackName;
        this.filePickerType = type;
        this.maxImageSize = maxImageSize;
        this.maxFileCount = maxFileCount;

        // The launcher is chosen by the upper limit: maxFileCount 12 uses the 10-item picker, 7
        // the 5-item picker, and 3, 1 or null the single-item picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && type != null && type.equals("image")) {
            if (maxFileCount != null && maxFileCount >= 10)
                //calls deliverMultiPickerResult() on return
                this.imagePicker10Launcher.
                        launch(new PickVisualMediaRequest.Builder().
                                setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).
                                build());
            else if (maxFileCount != null && maxFileCount >= 5)
                //calls deliverMultiPickerResult() on return
                this.imagePicker5Launcher.
                    launch(new PickVisualMediaRequest.Builder().
                            setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).
                            build());
             else
                //calls deliverSinglePickerResult() on return
                this.imagePickerLauncher.
                        launch(new PickVisualMediaRequest.Builder().
                                setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).
                                build());

            // This branch returns without marking an external view as open.
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                !AppdialogApplication.hasPermissions(this.context, AppdialogApplication.WRITE_STORAGE_PERMISSIONS)) {
            // request the storage permission with a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted with a 500 ms delay; the picker is reopened from
                    // onRequestPermissionsResult once access is granted.
                    requestFilePickerPermission();
                }
            }, 500);
            // Returning leaves the picker closed until the permission result arrives.
            return;
        }

        // Marked so that the onResume after the picker closes skips the wake-up path.
        if (this.app != null) {
            this.app.setExternalViewOpen(true);
        }
        ((WebViewActivity) this.context).setFilePickerCallback(callbackName);

        if (type != null && type.equals("image")) {
            // image selection via the image picker library
            FilePickerBuilder.getInstance().setMaxCount((maxFileCount != null) ? maxFileCount : 1).setActivityTheme(R.style.LibAppTheme).sortDocumentsBy(SortingTypes.name).pickPhoto((WebViewActivity) this.context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // we rely on native Android file picker if available (API 29 and later)
            Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFile.setType("*/*");
            // Several documents can be picked only when more than one file is allowed; the results
            // then arrive as ClipData.
            if (maxFileCount != null && maxFileCount > 1) {
                chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The result comes back in onActivityResult with NATIVE_FILEPICKER_REQUEST_CODE_DOC.
            startActivityForResult(chooseFile, WebViewActivity.NATIVE_FILEPICKER_REQUEST_CODE_DOC);
        } else {
            // file selection via the picker library for API < 29
            FilePickerBuilder.getInstance().setMaxCount((maxFileCount != null) ? maxFileCount : 1).setActivityTheme(R.style.LibAppTheme).sortDocumentsBy(SortingTypes.name).pickFile((WebViewActivity) this.context);
        }
    }

    // Calls showLoading or hideLoading only when the page defines them, so pages without them are
    // not affected.
    public void setLoadingVisible(final boolean showLoading) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showLoading) {
                    WebViewActivity.this.runScript("if (typeof showLoading === 'function') showLoading();", null);
                } else {
                    WebViewActivity.this.runScript("if (typeof hideLoading === 'function') hideLoading();", null);
                }
            }
        });
    }

    // Depends on indexFile and localizedIndexFile, which onCreate builds from the stored language;
    // prefers the localized index, then the plain index, then the index bundled in the assets.
    public void loadStartPage() {
        if (localizedIndexFile.exists()) {
            Log.d(this.logTag, "loading html in language " + this.app.getStoredLang() + " from data folder");
            currentPath = localizedIndexFile.toString();
            session.load(new GeckoSession.Loader().uri("file:///" + localizedIndexFile.toString()));
        } else if (indexFile.exists()) {
            Log.d(this.logTag, "loading html from data folder");
            currentPath = indexFile.toString();
            session.load(new GeckoSession.Loader().uri("file:///" + indexFile.toString()));
        } else {
            Log.d(this.logTag, "loading default html");
            // currentPath takes the full URI here, while the other branches store plain file
            // paths.
            currentPath = "file:///android_asset/app/index.html";
            session.load(new GeckoSession.Loader().uri("file:///android_asset/app/index.html"));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleUtils so that resources and strings of this activity
        // use the chosen language.
        super.attachBaseContext(LocaleUtils.getLocalizedContext(newBase));
    }

    // Safe to call from any thread because the toast is built and shown on the UI thread.
    public void showToast(String message, int duration) {
        final String tMessage = message;
        final int tDuration = duration;
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, tMessage, tDuration);

                // getView can be null, for example for text toasts on newer platforms; the text is
                // then left uncentered.
                if (toast.getView() != null) {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        });
    }

    // Chooses the first page in order: the intent's "landingPage" extra unless launched from
    // history, the app's pending URL, then the sync state's landing page; an expired offline
    // retention overrides all of them with "force-sync.html". Afterwards it passes the one-time
    // sync script and applies the intent extras.
    public void processLaunchTarget() {
        Intent intent = this.getIntent();
        // The history flag is stored in a field so later steps of this call skip the intent's
        // one-time extras.
        this.launchedFromHistory = (intent != null && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        String startPage = null;
        if (!this.launchedFromHistory) {
            startPage = this.getIntent().getStringExtra("landingPage");
            // The extra is removed so that a later call with the same intent does not load the
            // landing page again.
            this.getIntent().removeExtra("landingPage");
        }

        if (startPage == null) {
            // The pending URL is cleared once taken, so it is used only once.
            startPage = this.app.getPendingUrl();
            if (startPage != null) {
                this.app.setPendingUrl(null);
            }
        }

        if (startPage == null && this.app.getSyncState() != null &&
                this.app.getSyncState().getLandingPage() != null &&
                !this.app.getSyncState().getLandingPage().equals("")) {
            startPage = this.app.getSyncState().getLandingPage();
        }

        // Only applies when the configuration sets an offline retention; with a retention of 7
        // days, the page is forced once lastSync plus 7 × 86400000 ms, or 604800000 ms, lies
        // before now.
        if (this.app.getAppConfig() != null && this.app.getAppConfig().getOfflineRetention() != null) {
            //goto force-sync.html if sync timespan exceeded
            String dateTime = this.app.getLastSync();

            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // lastSync is parsed as yyyyMMddHHmmss; a missing or malformed value throws, the
            // exception is ignored, and no forced sync is chosen.
            try {
                Date parsedDate = df.parse(dateTime);
                Date forcedUpdateDate = new Date(parsedDate.getTime() + (this.app.getAppConfig().getOfflineRetentionValue().longValue() * 86400000L));

                if (forcedUpdateDate.before(new Date())) { // restart app with forced update.
                    startPage = "force-sync.html";
                }
            } catch (Exception ignored) { // nothing
            }
        }

        // An empty start page counts as none.
        if (startPage != null && !startPage.equals("")) {
            loadLandingPage(startPage);
        } else if (this.currentPath == null) {
            // The start page is loaded only when nothing was loaded yet, so a repeated call such
            // as from onNewIntent keeps the current page.
            loadStartPage();
        }

        //pass script set by sync state (valid for one start)
        if (this.app.getSyncState() != null &&
                this.app.getSyncState().getScript() != null &&
                !this.app.getSyncState().getScript().equals("")) {
            // Replaces, rather than appends to, any initScript set earlier; the script is cleared
            // in the sync state so it is passed for one start only.
            initScript = this.app.getSyncState().getScript();
            Log.d(this.logTag, "passing sync state script: " + initScript);

            this.app.getSyncState().setScript(null);
        }

        // Runs last, so an intent's "script" extra replaces the sync-state script set above.
        if (!this.launchedFromHistory) {
            handleIntentExtras(this.getIntent());
        }
    }

    // Vibrates for duration milliseconds; Oreo and later use a one-shot VibrationEffect at default
    // strength, older versions use the plain duration call.
    public void vibrate(int duration) {
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(duration);
        }
    }

    // Back presses are passed to the page: it is asked for its current page type and answers
    // through its gotCurrentPageType function.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consume the back button; the page handles it via gotCurrentPageType
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key-down event triggers the query, so one press sends one message; the
            // key-up event is consumed here.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

            this.runScript("getCurrentPageType()", "gotCurrentPageType");
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    // Collects the result of every file picker into either a list of paths (picker library) or a
    // list of URIs (system document and photo pickers), copies each file into the app's upload
    // directory, and calls filePickerCallback once with all entries. Any failure shows a message
    // and returns without calling the callback, even for files already copied.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only one of these two lists is filled for a given request code, which decides which
        // branch below runs.
        ArrayList<String> callbackPayload = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();

        switch (requestCode) {
            // image picker library results
            case FilePickerConst.REQUEST_CODE_PHOTO: {
                // A cancelled or empty library result leaves the list empty and no callback is
                // called.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    callbackPayload.addAll(intent.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_MEDIA));
                    // An empty selection returns before any processing.
                    if (callbackPayload.size() == 0) return;
                }
                break;
            }
            case FilePickerConst.REQUEST_CODE_DOC: {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    callbackPayload.addAll(intent.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_DOCS));
                    if (callbackPayload.size() == 0) return;
                }
                break;
            }
            // native document picker and photo picker results
            case NATIVE_FILEPICKER_REQUEST_CODE_DOC:
            // Both the document picker and the photo picker deliver URIs, either several in
            // ClipData or a single one as data.
            case PHOTOPICKER_REQUEST_CODE_IMAGE: {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // ClipData is checked first because a multiple pick may leave the intent's
                    // data empty.
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            uris.add(clipData.getItemAt(i).getUri());
                        }
                    } else if (intent.getData() != null) {
                        uris.add(intent.getData());
                    }
                }
                break;
            }
        }

        // image picker library results
        if (callbackPayload.size() > 0) {
            // Each entry holds the stored name in the upload directory and a MIME type, and
            // becomes one object of the callback's argument.
            ArrayList<HashMap<String, String>> files = new ArrayList<>();

            for (String externalFilePath : callbackPayload) {
                File inputFile = new File(externalFilePath);
                String externalFilePathFull = inputFile.getAbsolutePath();
                String fileType = FileUtils.getMimeType(externalFilePathFull);
                String filePath;
                HashMap<String, String> file;

                Log.i(logTag, "Got file from chooser: " + externalFilePathFull + " with file type " + fileType);

                // Only files whose MIME type starts with "image" are scaled, and only when
                // maxImageSize is above zero; everything else is copied unchanged after the size
                // checks below.
                if (fileType != null && fileType.substring(0, 5).equals("image") &&
                        this.maxImageSize != null && this.maxImageSize > 0) {
                    //read and store in app directory also in upload directory for further processing
                    Bitmap imageBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());

                    // A file that cannot be decoded ends the whole result handling.
                    if (imageBitmap == null) {
                        Log.w(logTag, "Could not create image from " + externalFilePathFull);
                        this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                    //if necessary, scale image results as well
                    int originalHeight = imageBitmap.getHeight();
                    int originalWidth = imageBitmap.getWidth();
                    // The longer side ends at maxImageSize. With maxImageSize 1000, a 3000×4000
                    // portrait image gives resizeWidth = 1000 × 3000 / 4000 = 750, so the result
                    // is 750×1000; a 4000×3000 landscape image keeps resizeWidth 1000 and gives
                    // 1000×750.
                    int resizeWidth = maxImageSize;
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(inputFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Integer orientation = null;
                    // Without readable EXIF data, orientation stays null.
                    if(exif != null) orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    // Integer arithmetic is used: the product is formed before the division.
                    if (originalWidth < originalHeight) {
                        // we nail the smaller size (width if portrait image) to the maximum size,
                        resizeWidth = resizeWidth * originalWidth / originalHeight;
                    }
                    // The height keeps the aspect ratio: 4000 / (3000 / 750) = 1000. An image
                    // already at or below resizeWidth is copied unchanged instead.
                    if (originalWidth > resizeWidth) {
                        float scaleTo = (float) originalHeight / ((float) originalWidth / (float) resizeWidth); //这里用float/float得出来的东西确实是float
                        Bitmap imageScaledBitmap = Bitmap.createScaledBitmap(imageBitmap, resizeWidth, (int) scaleTo, false);

                        if (imageScaledBitmap != null) {
                            // Rotation follows the EXIF orientation and happens after scaling, so
                            // the width and height of the stored file are swapped for 90 and 270
                            // degrees.
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90);
                                imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(180);
                                imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(270);
                                imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                            }

                            //write the new bitmap to a stream -> compress to jpeg -> write output stream to file -> get path
                            ByteArrayOutputStream imageScaledBitmapStream = new ByteArrayOutputStream();
                            // Scaled images are always stored as JPEG at quality 75, under the
                            // original file name.
                            imageScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, imageScaledBitmapStream);

                            // A file of the same name already in the upload directory is
                            // overwritten.
                            File outputFile = new File(this.app.getFileHelper().getUploadDir(), inputFile.getName());
                            FileOutputStream outputStream;
                            try {
                                outputFile.createNewFile();
                                outputStream = new FileOutputStream(outputFile);
                                outputStream.write(imageScaledBitmapStream.toByteArray());
                                outputStream.close();
                                filePath = outputFile.getName();
                                // The EXIF tags of the original are copied, except image length,
                                // width and orientation, which no longer match the scaled and
                                // rotated image.
                                FileUtils.copyExifAttributes(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not create resized image " + externalFilePathFull + " in upload folder");
                                this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                        } else {
                            Log.w(logTag, "Could not create resized image " + externalFilePathFull);
                            this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    } else {
                        // use original image
                        //read original image to app upload file directory for further processing
                        File orgInputFile = new File(externalFilePathFull);
                        // The callback receives only the file name, relative to the upload
                        // directory.
                        File outputFile = new File(this.app.getFileHelper().getUploadDir(), inputFile.getName());
                        filePath = outputFile.getName();
                        try {
                            FileUtils.copyFile(orgInputFile, outputFile);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not copy file for upload: " + externalFilePathFull);
                            this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                } else {
                    // here, input is no image or no maximum image size is set
                    //read original input to app's upload directory for further processing
                    File orgInputFile = new File(externalFilePathFull);
                    // Non-images, or images with no size limit, are checked against the storage
                    // limit and for zero length before copying; either failure shows a dialog and
                    // ends all handling.
                    if (orgInputFile.length() > this.app.getStorageLimit()) {
                        Log.w(this.logTag, "Upload file size is too big: " + externalFilePathFull);
                        this.showAlert(String.format(context.getString(R.string.filechooser_size_error_hint), this.app.getFormattedStorageLimit()), context.getString(R.string.filechooser_size_error_big));
                        return;
                    } else if (orgInputFile.length() == 0) {
                        Log.w(this.logTag, "Upload file size is 0: " + "");
                        this.showAlert(context.getString(R.string.filechooser_size_error_zero), context.getString(R.string.filechooser_error));
                        return;
                    }
                    File outputFile = new File(this.app.getFileHelper().getUploadDir(), inputFile.getName());
                    filePath = outputFile.getName();
                    try {
                        FileUtils.copyFile(orgInputFile, outputFile);
                    } catch (Exception ex) {
                        Log.w(logTag, "Could not copy file for upload: " + externalFilePathFull);
                        this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                }

                // The stored name and the MIME type of the original path are sent back.
                file = new HashMap<>();
                file.put("filePath", filePath);
                file.put("fileType", fileType);

                files.add(file);
            }

            String js;
            // Anything other than exactly one file is sent as an array. The callback receives a
            // JSON string, for example callback("[{\"filePath\":\"a.jpg\",
            // \"fileType\":\"image/jpeg\"}, {...}]").
            if (files.size() != 1) {
                // multi select
                js = "[";

                int pos = 0;
                for (HashMap<String, String> fileinfo : files) {
                    if (pos > 0) js += ", ";
                    // filePath is quoted with JSONObject.quote, while fileType is inserted as it
                    // is.
                    js += "{\"filePath\":" + JSONObject.quote(fileinfo.get("filePath")) + ", " + "\"fileType\":\"" + fileinfo.get("fileType") + "\"}";
                    pos++;
                }
                // The whole array text is quoted once more, so the page gets a string it has to
                // parse.
                js = this.filePickerCallback + "(" + JSONObject.quote(js + "]") + ");";
            } else {
                // single select
                js = this.filePickerCallback + "(" + JSONObject.quote("{\"filePath\":" + JSONObject.quote(files.get(0).get("filePath")) + ", " + "\"fileType\":\"" + files.get(0).get("fileType") + "\"}") + ");";
            }

            this.runScript(js, null);
        } else if (uris.size() > 0) {
            // results delivered as URIs by the document picker or the photo picker
            ArrayList<HashMap<String, String>> files = new ArrayList<>();

            // Each URI is opened through the content resolver, checked for size, and written to
            // the upload directory under its display name.
            for (Uri u : uris) {
                String filePath = "", fileType;
                HashMap<String, String> file;
                InputStream inputStream = null;
                Cursor c = null;

                // Only content URIs are processed; file URIs are refused further down.
                if (u.getScheme().equals("content")) {
                    try {
                        inputStream = context.getContentResolver().openInputStream(u);

                        // The provider's display name and size are read before copying so
                        // oversized or empty files are refused without writing anything.
                        c = context.getContentResolver().query(u, null, null, null, null);
                        int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                        c.moveToFirst();
                        // Wrapping the display name in a File and taking getName keeps only the
                        // last path segment, so the copy cannot land outside the upload directory.
                        String fileName = new File(c.getString(nameIndex)).getName();
                        Long fileSize = c.getLong(sizeIndex);
                        c.close();

                        // The same storage limit as for library paths; either failure stops all
                        // handling and sends no callback.
                        if (fileSize > this.app.getStorageLimit()) {
                            Log.w(this.logTag, "Upload file size is too big: " + filePath);
                            this.showAlert(String.format(context.getString(R.string.filechooser_size_error_hint), this.app.getFormattedStorageLimit()), context.getString(R.string.filechooser_size_error_big));
                            return;
                        } else if (fileSize == 0) {
                            Log.w(this.logTag, "Upload file size is 0: " + filePath);
                            this.showAlert(context.getString(R.string.filechooser_size_error_zero), context.getString(R.string.filechooser_error));
                            return;
                        }

                        File of;
                        // Only photo picker results are scaled; document picker results are always
                        // copied unchanged.
                        if (requestCode == PHOTOPICKER_REQUEST_CODE_IMAGE && this.maxImageSize != null && this.maxImageSize > 0) {
                            of = new File(this.app.getFileHelper().getUploadDir(), fileName);
                            // Decoding consumes inputStream, so every later read of this URI opens
                            // a new stream.
                            Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);

                            if (imageBitmap == null) {
                                Log.w(logTag, "Could not create image from " + fileName);
                                this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                            //if necessary, scale image before uploading
                            int originalHeight = imageBitmap.getHeight();
                            int originalWidth = imageBitmap.getWidth();
                            int resizeWidth = maxImageSize;
                            ExifInterface exif = null;
                            // ExifInterface can read from an InputStream only from API 24 on; on
                            // older versions orientation stays null.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    try (InputStream exifStream = context.getContentResolver().openInputStream(u)) {
                                        exif = new ExifInterface(exifStream);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Integer orientation = null;
                            if(exif != null) orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            // Same scaling rule as for library paths: the longer side ends at
                            // maxImageSize, for example 3000×4000 becomes 750×1000 for a size of
                            // 1000.
                            if (originalWidth < originalHeight) {
                                // we nail the smaller size (width if portrait image) to the maximum size,
                                resizeWidth = resizeWidth * originalWidth / originalHeight;
                            }
                            // A 600×800 image with maxImageSize 1000 gives resizeWidth 750, is not
                            // wider than it, and is copied unchanged.
                            if (originalWidth > resizeWidth) {
                                // original image is bigger, selected image needs to be scaled down
                                float scaleTo = (float) originalHeight / ((float) originalWidth / (float) resizeWidth); //这里用float/float得出来的东西确实是float
                                Bitmap imageScaledBitmap = Bitmap.createScaledBitmap(imageBitmap, resizeWidth, (int) scaleTo, false);

                                if (imageScaledBitmap != null) {
                                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(90);
                                        imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180);
                                        imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(270);
                                        imageScaledBitmap = Bitmap.createBitmap(imageScaledBitmap, 0, 0, imageScaledBitmap.getWidth(), imageScaledBitmap.getHeight(), matrix, true);
                                    }

                                    //write the new bitmap to a stream -> compress to jpeg -> write output stream to file -> get path
                                    ByteArrayOutputStream imageScaledBitmapStream = new ByteArrayOutputStream();
                                    // Output is JPEG at quality 75, written under the display
                                    // name.
                                    imageScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, imageScaledBitmapStream);

                                    File outputFile = of;
                                    of = new File(this.app.getFileHelper().getUploadDir(), of.getName());
                                    FileOutputStream outputStream;
                                    try {
                                        of.createNewFile();
                                        outputStream = new FileOutputStream(of);
                                        outputStream.write(imageScaledBitmapStream.toByteArray());
                                        outputStream.close();
                                        filePath = of.getName();
                                        FileUtils.copyExifAttributes(outputFile.getAbsolutePath(), of.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});
                                    } catch (Exception ex) {
                                        Log.w(logTag, "Could not create resized image " + fileName + " in upload folder");
                                        this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                        return;
                                    }
                                } else {
                                    Log.w(logTag, "Could not create resized image " + fileName);
                                    this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                }
                            } else {
                                // scaled picture not needed, just transfer input stream
                                of = new File(this.app.getFileHelper().getUploadDir(), fileName);
                                filePath = of.getName();
                                // A new stream is opened because inputStream was consumed by
                                // decoding.
                                FileUtils.writeStreamToFile(context.getContentResolver().openInputStream(u), of);
                            }
                        } else {
                            // for native documents (or images with no maximum size) do just write original content to app's upload folder
                            of = new File(this.app.getFileHelper().getUploadDir(), fileName);
                            filePath = of.getName();
                            // Unscaled content is copied straight from the first stream.
                            FileUtils.writeStreamToFile(inputStream, of);
                        }

                        // The written file is checked again because the provider's size may differ
                        // from the real length; a file that fails is deleted before returning.
                        if (of.length() > this.app.getStorageLimit()) {
                            Log.w(this.logTag, "Upload file size is too big: " + filePath);
                            this.showAlert(String.format(context.getString(R.string.filechooser_size_error_hint), this.app.getFormattedStorageLimit()), context.getString(R.string.filechooser_size_error_big));
                            if (of.exists()) {
                                of.delete();
                            }
                            return;
                        } else if (of.length() == 0) {
                            Log.w(this.logTag, "Upload file size is 0: " + filePath);
                            this.showAlert(context.getString(R.string.filechooser_size_error_zero), context.getString(R.string.filechooser_error));
                            if (of.exists()) {
                                of.delete();
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        // Any exception, such as a missing cursor column or a failed copy, ends
                        // all handling with an error toast.
                        Log.w(logTag, "Could not copy file for upload");
                        this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    } finally {
                        // Cursor and stream are closed here on every path, including the early
                        // returns above.
                        if (c != null) c.close();
                        try {
                            if (inputStream != null) inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else if (u.getScheme().equals("file")) {
                    // File URIs are refused; the whole result is dropped with an error toast.
                    Log.w(logTag, "No handling for file:// file picker results...");
                    this.showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                    return;
                }

                file = new HashMap<>();
                file.put("filePath", filePath);
                // The MIME type is derived from the stored file name through
                // FileUtils.getMimeType.
                fileType = FileUtils.getMimeType(filePath);
                file.put("fileType", fileType);

                files.add(file);
            }

            String js;
            // Same format as for library results: an array string for zero or several files, one
            // object string for a single file.
            if (files.size() != 1) {
                // multi select
                js = "[";

                int pos = 0;
                for (HashMap<String, String> fileinfo : files) {
                    if (pos > 0) js += ", ";
                    js += "{\"filePath\":" + JSONObject.quote(fileinfo.get("filePath")) + ", " + "\"fileType\":\"" + fileinfo.get("fileType") + "\"}";
                    pos++;
                }
                js = this.filePickerCallback + "(" + JSONObject.quote(js + "]") + ");";
            } else {
                // single select
                js = this.filePickerCallback + "(" + JSONObject.quote("{\"filePath\":" + JSONObject.quote(files.get(0).get("filePath")) + ", " + "\"fileType\":\"" + files.get(0).get("fileType") + "\"}") + ");";
            }

            // The result reaches the page only through runScript, so it is lost if the port is not
            // connected.
            this.runScript(js, null);
        }
    }

    // On the index page a first press shows a hint and a second press within 2000 ms finishes all
    // activities; on other pages the session goes one step back in its history.
    @Override
    public void onBackPressed() {
        if (this.pageName == null || this.pageName.equals("index")) {
            // A press at 10000 ms records that time; a press at 11500 ms is within 2000 ms and
            // closes, while one at 12500 ms shows the hint again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                this.app.finishAllActivities();
            }
        } else {
            this.session.goBack();
        }
    }

    // Handled only by the superclass; the activity is not recreated here.
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Sets the language, inflates the GeckoView layout, registers the photo picker launchers,
    // creates the session and its delegates, and installs the messaging extension whose port
    // carries all traffic between page and activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes for the soft keyboard so input fields in the page stay visible.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.app = (AppdialogApplication) this.getApplication();
        // The application keeps a reference to this activity, so it can call back into it.
        this.app.setWebViewActivity(this);

        this.context = this;

        // The saved "lang" preference wins over the device language; an empty preference falls
        // back to the device language.
        String defaultLang = Locale.getDefault().getLanguage();
        String langCode = AppConstants.getPreferences(this.context).getString("lang", "");

        this.app.setStoredLang((!langCode.equals("")) ? langCode : defaultLang);
        // When a sync state exists and the configuration sets a different language, the
        // configuration wins and is saved and applied.
        if (this.app.getSyncState() != null && this.app.getAppConfig().getLang() != null && !this.app.getAppConfig().getLang().equals(this.app.getStoredLang())) {
            this.app.setStoredLang(this.app.getAppConfig().getLang());
            LocaleUtils.saveLanguage(this, this.app.getStoredLang());
            this.app.applyLanguage();
        }

        try {
            setContentView(R.layout.activity_main_view);
        } catch (Exception ex) {
            Log.e(logTag, "onCreate => setContentView", ex);
            // The exception is rethrown after logging, so a failed layout still stops creation.
            throw ex;
        }

        // Fullscreen ...
        if (this.app != null && this.app.getAppConfig() != null && this.app.getAppConfig().isHideSoftButtons()) {
            // Sticky immersive mode hides status and navigation bars when the configuration asks
            // to hide soft buttons.
            this.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Picker launchers must be registered before the activity is started, which is why this
        // happens in onCreate.
        WebViewActivity that = this;

        // Photo Picker: register callback functions for single picks, multi picks of 5 and 10
        this.imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> that.deliverSinglePickerResult(uri));
        // The number passed to PickMultipleVisualMedia is the most images the user may pick.
        this.imagePicker5Launcher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), list -> that.deliverMultiPickerResult(list));
        this.imagePicker10Launcher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), list -> that.deliverMultiPickerResult(list));

        this.resources = this.getResources();
        String pageDir = ((AppdialogApplication) this.getApplication()).getFileHelper().getFilesDir().getAbsolutePath();

        // Both index files are fixed here from the stored language, so a language change only
        // affects loadStartPage in a new instance.
        this.indexFile = new File(pageDir, "index.html");
        this.localizedIndexFile = new File(pageDir, "index.html".replace(".html", "_" + this.app.getStoredLang() + ".html"));

        this.geckoView = findViewById(R.id.activity_main);

        // A new session is created only when the view carries none.
        if (this.geckoView.getSession() == null) {
            // set session only if not set yet
            this.session = new GeckoSession();
        }

        final WebViewJavaScriptInterface bridge = new WebViewJavaScriptInterface(this, this.resources);
        // The runtime is created once and reused by later instances of this activity until
        // onDestroy shuts it down.
        if (runtime == null)
            runtime = GeckoRuntime.getDefault(this);

        // JavaScript must stay on because every native-to-page call is a script run by the
        // extension.
        this.session.getSettings().setAllowJavascript(true);

        this.session.getSettings().setUserAgentOverride("Mozilla 5.0 Android appdialog-geckoview-81.0.20200930150533");

        runtime.getSettings().setJavaScriptEnabled(true);

        // Handles the page's prompts, such as file input requests, through GeckoPromptDelegate.
        final GeckoPromptDelegate prompt = new GeckoPromptDelegate(this);
        prompt.
                requestCode = 16;
        this.session.setPromptDelegate(prompt);

        this.session.setContentDelegate(new GeckoSession.ContentDelegate() {

            @Override
            public void onCrash(GeckoSession session) {
                Log.w(logTag, "Gecko crashed");
                // After a crash or kill the same session is reopened on the runtime.
                session.open(runtime);
            }

            @Override
            public void onKill(GeckoSession session) {
                Log.w(logTag, "Gecko was killed");
                session.open(runtime);
            }
        });

        // Decides for every navigation whether GeckoView may load it: tel, sms and mailto links go
        // to the matching system app, other external URLs go to the system, and missing local
        // files are blocked with a toast.
        this.session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {

            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(final GeckoSession session, final LoadRequest request) {
                // tel, sms and mailto URIs start the system dialer, SMS app or mail app through an
                // intent.
                if (request != null && request.uri != null && request.uri.startsWith("tel:")) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.uri));
                    startActivity(dialIntent);
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }

                if (request != null && request.uri != null && request.uri.startsWith("sms:")) {
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(request.uri));
                    startActivity(smsIntent);
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }

                if (request != null && request.uri != null && request.uri.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse(request.uri));
                    startActivity(mailIntent);
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }

                // Any URI with "://" that is not a file URI and lacks "load_internal=true" opens
                // outside the app and is not loaded here; adding load_internal=true keeps an
                // external URL inside the view.
                if (request != null && request.uri != null && request.uri != null && request.uri.contains("://") && !request.uri.startsWith("file://") && !request.uri.contains("load_internal=true")) {
                    // open links to other external resources outside the app
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.uri));
                    startActivity(intent);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                // URIs containing "file_" are allowed only when the file exists; if the URI cannot
                // be parsed, the exception is ignored and the load is allowed.
                if (request != null && request.uri != null && request.uri.contains("file_")) {
                    try {
                        URL url = new URL(request.uri);
                        File f;
                        try {
                            f = new File(url.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(url.getPath());
                        }
                        // url.toURI fails on characters such as spaces, in which case the raw URL
                        // path is used to build the File.
                        if (!f.exists()) {
                            // file does not exist in configuration - so no link should be clicked to open file
                            WebViewActivity.this.showToast(WebViewActivity.this.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (request != null && request.uri != null && request.uri.startsWith("file://") && request.uri.contains(".html")) {
                    // Local HTML pages are checked the same way, with a page-not-found toast.
                    try {
                        URL url = new URL(request.uri);

                        File f;
                        try {
                            f = new File(url.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(url.getPath());
                        }

                        if (!f.exists()) {
                            // file does not exist in configuration - so no link should be clicked to open file
                            WebViewActivity.this.showToast(WebViewActivity.this.getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Everything not refused above is loaded.
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }

        });

        // Handles messages on the extension port: JSON messages are dispatched to the bridge, all
        // others are logged.
        WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            public WebExtension.Port currentPort = null;

            @Override
            public void onDisconnect(WebExtension.Port port) {
                // The port is cleared only if it is the current one, so a late disconnect of an
                // older port does not remove a newer one.
                if (port == WebViewActivity.this.port) {
                    WebViewActivity.this.port = null;
                }
            }

            @Override
            public void onPortMessage(Object message, WebExtension.Port port) {
                Log.d("PortDelegate", "Received message from WebExtension: " + message);

                // Only JSONObject messages are acted on.
                if (message instanceof JSONObject) {
                    bridge.dispatch((JSONObject) message);
                } else {
                    Log.e(logTag, "Not a JSON message: " + message.toString());
                }
            }
        };

        // Each new connection from the extension replaces the stored port and attaches the port
        // delegate.
        final WebExtension.MessageDelegate delegate = new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(WebExtension.Port port) {
                WebViewActivity.this.port = port;
                WebViewActivity.this.port.setDelegate(portDelegate);
            }
        };

        // Returning true consumes the long press, so GeckoView's default long-press handling does
        // not follow.
        this.geckoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Calls the page's longPress function only when it is defined.
                runScript("if (typeof longPress === 'function') setTimeout(window.longPress(), 100);", null);
                return true;
            }
        });

        // Installs the extension bundled in the assets; on success the message delegate is
        // registered and the session opened, on failure a dialog tells the user and closes the
        // activity.
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/messaging/", "messaging@example.com")
                .accept(
                        extension -> this.registerMessageDelegate(delegate, extension),
                        this::showStartupError);
    }

    // Inflates the menu with update and reset actions.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // Closes the session and shuts down the shared runtime, so the next onCreate creates a new
    // runtime.
    @Override
    protected void onDestroy() {
        Log.d(this.logTag, "onDestroy() is called");

        if (this.session != null)
            this.session.close();
        // The static runtime is set back to null so the next onCreate calls
        // GeckoRuntime.getDefault again.
        if (runtime != null) {
            runtime.shutdown();
            runtime = null;
        }

        // The view is emptied and released.
        if (this.geckoView != null) {
            this.geckoView.removeAllViews();
            this.geckoView = null;
        }

        // appReady is cleared so the page has to report its initialization again.
        this.appReady = false;

        super.onDestroy();
    }

    // Replaces the stored intent and chooses a page again, so a new landing page or intent extras
    // in an intent for a running activity are applied.
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(this.logTag, "new intent is called");
        super.onNewIntent(intent);

        // setIntent makes getIntent return the new intent, which processLaunchTarget reads.
        setIntent(intent);

        this.getIntent();

        // Because currentPath is already set, only an intent landing page, pending URL, sync
        // landing page or forced sync changes the page here.
        processLaunchTarget();
    }

    // The update action runs only with network access; the reset action shows the bridge's reset
    // dialog.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_update) {

            if (!NetworkUtils.isNetworkAvailable(this.context)) {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } else {
                // Each action creates a new bridge instance rather than using the one created in
                // onCreate.
                new WebViewJavaScriptInterface(this, this.resources).update();
            }
            return true;
        } else if (id == R.id.action_reset) {
            new WebViewJavaScriptInterface(this, this.resources).showResetDialog();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }


    // Marks the activity as paused and disconnects the app's socket; onResume reconnects it.
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(this.logTag, "activity is paused with screenLockStack " + this.screenLockCount);
        resumed = false;
        this.app.disconnectSocket();

        this.paused = true;

        // Below Q the screen state at pause time is counted: a pause with the screen off lowers
        // the count by one, so a count of 0 becomes -1 and the next onResume skips the wake-up
        // path; a pause with the screen on brings a count of 0 or above back to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isScreenOn()) {
                this.screenLockCount++;
                if (this.screenLockCount > 0)
                    this.screenLockCount = 0;
            } else
                this.screenLockCount--;
        }
    }

    // Turns each permission answer into a callback to the page, using the callback name stored by
    // the request; only the first grant result is looked at.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final Runnable runnable;

        // Request codes not handled below are ignored.
        switch (requestCode) {
            case MY_LOCATION_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Without a stored callback nothing is sent to the page.
                    if (this.locationCallback == null) return;

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewActivity.this.runScript(WebViewActivity.this.locationCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + WebViewActivity.this.locationCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    };
                } else {
                    // A refusal is stored as "denied" before the callback check, so later location
                    // checks answer "N" without another request.
                    SharedPreferences.Editor editor = AppConstants.getPreferences(WebViewActivity.this.context).edit();
                    editor.putString("locationPermission", "denied");
                    editor.apply();

                    if (this.locationCallback == null) return;

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewActivity.this.runScript(WebViewActivity.this.locationCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + WebViewActivity.this.locationCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    };
                }

                this.runOnUiThread(runnable);
                break;
            }
            // The SMS callback gets true or false; an empty result after a cancelled request
            // counts as refused.
            case MY_SMS_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                runnable = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewActivity.this.runScript(WebViewActivity.this.smsCallback + "(true)", null);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not execute isSMSAllowedCallback " + WebViewActivity.this.smsCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewActivity.this.runScript(WebViewActivity.this.smsCallback + "(false)", null);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not execute isSMSAllowedCallback " + WebViewActivity.this.smsCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                };
                this.runOnUiThread(runnable);

                break;
            }
            // An empty result counts as "N".
            case MY_RECORDING_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                final String answer = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? "Y" : "N";
                // No stored callback means the answer is not sent.
                if (this.recordingCallback == null) return;

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewActivity.this.runScript(WebViewActivity.this.recordingCallback + "('{\"recordingPermission\":\"" + answer + "\"}')", null);
                        } catch (Exception ex) {
                            Log.w(logTag, "Could not execute isRecordingAllowedCallback " + WebViewActivity.this.recordingCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                };
                this.runOnUiThread(runnable);
                break;
            }
            // Sends '{"permission":"Y"}' or "N" to the stored push callback; nothing is stored
            // when the request is refused.
            case MY_POST_NOTIFICATIONS_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.pushCallback == null) return;

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewActivity.this.runScript(WebViewActivity.this.pushCallback + "('{\"permission\":\"Y\"}')", null);
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not execute pushNotificationPermissionRequestCallback " + WebViewActivity.this.pushCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    };
                } else {
                    if (this.pushCallback == null) return;

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewActivity.this.runScript(WebViewActivity.this.pushCallback + "('{\"permission\":\"N\"}')", null);
                            } catch (Exception ex) {
                                Log.w(logTag, "Could not execute pushNotificationPermissionRequestCallback " + WebViewActivity.this.pushCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    };
                }

                this.runOnUiThread(runnable);
                break;
            }
            // A grant reopens the picker with the arguments stored by the earlier openFilePicker
            // call; a refusal shows the application's message dialog.
            case MY_FILEPICKER_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.openFilePicker(this.filePickerCallback, this.filePickerType, this.maxImageSize, this.maxFileCount);
                } else {
                    this.app.showMessageDialog(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
                }

                break;
            }
        }
    }

    // Loads the configuration if needed, then decides between the wake-up path and a plain resume;
    // both reconnect the socket, apply any landing page from a new intent, and clear the intent's
    // action so it is not applied twice.
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(this.logTag, "activity is resumed with screenLockStack " + this.screenLockCount);

        resumed = true;
        Intent intent = this.getIntent();
        // The configuration is reloaded when the application has none, such as after the process
        // was restarted.
        if (this.app != null && this.app.getAppConfig() == null) {
            this.app.loadConfig();
        }

        Log.d(logTag, "onResume with " + (this.app.isAppBackgrounded() ? "needsSync " : "no sync needed ") + (this.app.isExternalViewOpen() ? "onTopActive " : "no onTopActive "));
        // The wake-up path runs only when the count from onPause is not negative, the app was
        // backgrounded or the intent has an action, the view exists, and no picker or permission
        // dialog is open.
        if (this.app != null && this.screenLockCount >= 0 && (this.app.isAppBackgrounded() || (intent != null && intent.getAction() != null)) && this.geckoView != null && !this.app.isExternalViewOpen()) {
            // An intent with an action gives WAKEUP_STATUS_NOTYET, a plain return from the
            // background gives WAKEUP_STATUS_WAKEUP.
            this.app.setWakeUpStatus((intent != null && intent.getAction() != null) ? AppdialogApplication.WAKEUP_STATUS_NOTYET : AppdialogApplication.WAKEUP_STATUS_WAKEUP);
            this.app.clearAppBackgrounded();

            // An intent with an action may name a landing page to open at once.
            if (this.getIntent().getAction() != null) {
                String startPage = this.getIntent().getStringExtra("landingPage");
                if (startPage != null && !startPage.equals("")) {
                    this.loadLandingPage(startPage);
                }
                // Clearing the action prevents loading the same landing page on the next resume.
                this.getIntent().setAction(null);
            }

            // The result decides how resuming ends: 2 also calls the page's
            // showWakeUpNotification, 1 resumes plainly, and any other value falls through to the
            // common resume steps below.
            long wakeUpResult = this.app.checkWakeUp(intent != null && intent.getAction() != null);

            /*
             * 1 - normal resume, 2 - resume with notification of wake up
             */
            Log.d(logTag, "wakeUpResult = " + wakeUpResult);
            if (wakeUpResult == 2) {
                this.paused = false;
                this.app.setExternalViewOpen(false);

                resumed = true;
                this.app.reconnectSocket();

                runScript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                return;
            } else if (wakeUpResult == 1) {
                // Same steps as for 2, but without notifying the page.
                this.paused = false;
                this.app.setExternalViewOpen(false);

                resumed = true;
                this.app.reconnectSocket();

                return;
            }
        }

        // Common resume path, also taken after returning from a picker or permission dialog.
        this.paused = false;

        if (this.app != null) this.app.setExternalViewOpen(false);

        Log.d(this.logTag, "geckoWebView is " + ((this.geckoView == null) ? "null" : "not null"));
        Log.d(this.logTag, "geckoRuntime is " + ((runtime == null) ? "null" : "not null"));

        Log.d(this.logTag, "geckoSession is " + ((this.session == null) ? "null" : "not null"));

        // Landing pages from an intent with an action are also opened on this path, with the
        // action cleared afterwards.
        if (this.geckoView != null && this.getIntent().getAction() != null) {
            String startPage = this.getIntent().getStringExtra("landingPage");
            if (startPage != null && !startPage.equals("")) {
                this.loadLandingPage(startPage);
            }
            //mark as resumed to avoid repeated page reads when switching back from system screen
            this.getIntent().setAction(null);
        }
        // The socket closed in onPause is reconnected.
        resumed = true;
        this.app.reconnectSocket();

        Log.d(logTag, "End of webViewActivity.onResume");
    }

    /**
     * Appends the given String to initScript (adding it if script is not set yet)
     *
     * @param s Code to be integrated into startup script
     */
    public void appendInitScript(String s) {
        // Logged so the order of parts added to the startup script can be followed.
        Log.i(this.logTag, "Appended to scriptAppInit: " + s);
        // Parts are joined with ";": appending "b" to "a" gives "a;b"; the first part is stored as
        // it is.
        this.initScript = (this.initScript != null) ? this.initScript + ";" + s : s;
    }

    // Back handling on request: on the index page it uses the same two-press rule as
    // onBackPressed; elsewhere it calls the page's navigateBack, or history.go(-1) when that is
    // not defined.
    public void handleBack() {
        if (this.pageName == null || this.pageName.equals("index")) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                this.app.finishAllActivities();
            }
        } else {
            // Navigation runs inside the page rather than through session.goBack, so the page can
            // handle its own back step.
            this.runScript("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}", null);
        }
    }

    public void onReady() {
    }

    /**
     * Execute javascript and, optionally, return result of execution as a Javascript function
     *
     * @param jscript  Javascript code block or javascript variable to be returned
     * @param callback Name of javascript function to be called with result of jscript
     */
    public void runScript(String jscript, String callback) {

        // The script and optional callback name travel as one JSON message, {"script": ...,
        // "callback": ...}, over the extension port.
        if (this.port != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("script", jscript);
                if (callback != null) {
                    message.put("callback", callback);
                }
                // postMessage only sends the message; nothing waits here for the script to run.
                this.port.postMessage(message);
            } catch (Exception ex) {
                Log.e(logTag, "Could not build JSON for sending javascript");
            }
        } else {
            // Without a connected port the script is only logged and dropped, and nothing retries
            // it.
            Log.e(logTag, "mPort is not available for sending javascript " + jscript);
        }

    }
}
