/*
 * Holds the app's shared constants and two static helpers. The constants cover asset paths, result
 * codes, timeouts, folder names, XML element names, request parameters and preference keys.
 * getPreferences opens one private SharedPreferences file named after the application class, so
 * every caller reads and writes the same store. parseServerResponse turns a server XML string into
 * an AppConfig: it hands the string's bytes to XmlParser with TAG_SERVERROOT as the root element
 * and keeps the first parsed entry. The class is abstract and every member is static, so it is
 * used without instances.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.util.List;

public abstract class AppConstants {
    /**
     * A file URL into the packaged assets, unlike the splash paths below, which are relative to
     * the assets root and carry no scheme.
     */
    public static final String DEFAULT_HTML = "file:///android_asset/app/index.html";
    public static final String INDEX_HTML = "index.html";

    public static final String splashBackgroundJPGAssetPath = "app/splash/background.jpg";
    public static final String splashBackgroundPNGAssetPath = "app/splash/background.png";
    public static final String splashIconPNGAssetPath = "app/splash/icon.png";
    public static final String splashIconSVGAssetPath = "app/splash/icon.svg";

    /**
     * Result codes 1 through 6 are distinct, but TO_UPDATE shares the value 1 with SUCCESSES and
     * NON_UPDATE is 0. These two form a separate flag and must not be compared against the result
     * codes. TASK_CANCELLED sits apart at 120.
     */
    public static final int SUCCESSES = 1;
    public static final int ERROR = 2;
    public static final int URL_ERROR = 3;
    public static final int DOWNLOAD_NOT_COMPLETE = 4;
    public static final int NON_SPACE = 5;
    public static final int HTTP_NOT_FOUND = 6;
    public static final int TO_UPDATE = 1;
    public static final int NON_UPDATE = 0;
    public static final int TASK_CANCELLED = 120;

    public static final String ZIP_TEMP_FILE = "Appdialog_update.zip";
    public static final String ZIP_TEMP_FILE_FULL = "full.zip";
    public static final String ZIP_TEMP_FILE_INC = "incremental.zip";

    /**
     * DOWNLOAD_TIMEOUT is derived as 15000 × 8 = 120000, so changing CONNECT_TIMEOUT scales it
     * too.
     */
    public static final int SYSTEM_SLEEP_TIME = 2000;
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int DOWNLOAD_TIMEOUT = CONNECT_TIMEOUT * 8;

    /**
     * Sixteen ASCII characters, giving the 16 bytes that the AES block size requires of an IV such
     * as the one FileCrypto.cryptFile takes.
     */
    public static final String CRYPTO_IV = "jKJkljdaLKJAdkla";

    // For LocalPath and Storage sizes
    public static final String CACHE_FOLDER = "cache";
    public static final String FILE_FOLDER = "files";
    public static final String UPLOAD_FOLDER = "upload";
    public static final String SYNC_FOLDER = "sync";

    // default backend options
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * SimpleDateFormat patterns: HH is the 24-hour clock and MM the month, whereas lowercase mm
     * would mean minutes.
     */
    public static final String DATE_FORMAT_DEBUG = "yyyy-MM-dd HH:mm:ss";

    public static final long DEFAULT_AUTOREFRESH = 240L;
    public static final long DEFAULT_WAKEUPREFRESH = 0L;

    public static final long MAX_DOWNLOAD_SIZE = 1048576L; // 1024*1024 Byte = 1Mb
    public static final long MAX_DOWNLOAD_SIZE_WIFI = 3145728L; // 3072*1024 Byte = 3Mb
    /**
     * 51200000 is 50000 × 1024.
     */
    public static final long AVAILABLE_SPACE = 51200000L;
    /**
     * VERSION_FILE is a bare name, while LOCAL_VERSION_FILE sits under the same app/ asset folder
     * as DEFAULT_HTML and the splash images.
     */
    public static final String VERSION_FILE = "info.xml";
    public static final String LOCAL_VERSION_FILE = "app/info.xml";
    public static final String DOWNLOAD_URL_FILE = "urlpath.xml";

    public static final String TAG_LOCALROOT = "info";
    /**
     * parseServerResponse passes TAG_SERVERROOT to XmlParser.parseInfoList as the root element
     * name.
     */
    public static final String TAG_SERVERROOT = "response";

    public static final String TAG_DATE = "date";
    public static final String TAG_PATH = "path";

    /**
     * XML element names; TAG_FULL has the same value as UNZIP_TYPE_FULL.
     */
    public static final String TAG_TYPE = "type";
    public static final String TAG_URL = "url";
    public static final String TAG_SHA = "sha1";
    public static final String TAG_SIZE = "size";
    public static final String TAG_FULL = "full";

    public static final String TAG_ERROR = "error";

    // extra attributes for server side communication
    public static final String TAG_APP = "app";
    /**
     * Several of these names equal PARAM_ names below, such as app, uuid and lang. TAG_LAZYLOAD
     * and PARAM_LAZYLOAD differ by an underscore, however.
     */
    public static final String TAG_USER = "user";
    public static final String TAG_SECRET = "secret";
    public static final String TAG_UUID = "uuid";
    public static final String TAG_GCM = "gcm";
    public static final String TAG_EXPANDSIZE = "expandsize";
    public static final String TAG_MAXUPLOADSIZE = "maxuploadsize";
    public static final String TAG_LAZYLOAD = "lazyload";
    public static final String TAG_WAKEUPREFRESH = "wakeuprefresh";
    public static final String TAG_AUTOREFRESH = "autorefresh";
    public static final String TAG_AUTOREFRESHSILENT = "autorefreshsilent";
    public static final String TAG_HIDESOFTBUTTONS = "hidesoftbuttons";
    public static final String TAG_OFFLINERETENTION = "offlineretention";
    public static final String TAG_LANG = "lang";
    public static final String TAG_OTPKEY = "otpkey";
    public static final String TAG_LANDINGPAGE = "landingpage";
    public static final String TAG_ASKWIFI = "askwifi";
    public static final String TAG_ASKUMTS = "askumts";
    public static final String TAG_FORCE = "force";
    public static final String TAG_SCRIPT = "script";

    // server specific configuration
    public static final String TAG_SERVER_NAME = "servername";
    public static final String TAG_SERVER_PROTOCOL = "serverprotocol";
    public static final String TAG_SERVER_PATH = "serverpath";
    public static final String TAG_SERVER_FILE = "serverfile";
    public static final String TAG_SOCKET_SERVER_PATH = "socketserverpath";
    public static final String TAG_SOCKET_SERVER_URL = "socketserverurl";

    /**
     * Computed once when the class is initialised; the SDK number follows the text with no space
     * between them.
     */
    public static final String VALUE_OS_VERSION = "Android SDK" + Build.VERSION.SDK_INT;

    /**
     * CrashReportTask sends its own literal app and OS version strings instead of APP_VERSION and
     * VALUE_OS_VERSION, so changing these does not change crash reports.
     */
    public static final String APP_VERSION = "6.6";

    public static final String PARAM_ACTION_CRASHLOG = "crashlog";
    public static final String PARAM_ACTION_FCM = "fcm";
    /**
     * Unlike the other PARAM_ values, these already contain the method= key along with the value.
     */
    public static final String PARAM_FCM_ACTION_CHECK = "method=check";
    public static final String PARAM_FCM_ACTION_ACTIVATE = "method=activate";
    public static final String PARAM_FCM_ACTION_DEACTIVATE = "method=deactivate";
    public static final String PARAM_FCM_ACTION_SHARE = "method=share";
    public static final String PARAM_ACTION_FILE = "file";
    public static final String PARAM_ACTION_SERVERCALL = "servercall";

    // Parameter Codes for server communication
    public static final String PARAM_APP = "app";
    /**
     * CrashReportTask uses the literal names log, app, os_version and app_version, which equal
     * PARAM_LOG, PARAM_APP, PARAM_OS_VERSION and PARAM_APP_VERSION.
     */
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_LINE = "line";
    public static final String PARAM_OTP = "otp";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_LSYNC = "lsync";
    public static final String PARAM_LFSYNC = "lfsync";
    public static final String PARAM_LOG = "log";
    public static final String PARAM_OS_LANG = "os_lang";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_OS_VERSION = "os_version";
    public static final String PARAM_FILE_NAME = "name";
    public static final String PARAM_MANUFACTURER_MODEL = "manufacturer_model";
    public static final String PARAM_SYNC_MODE = "sync_mode";
    public static final String PARAM_LAZYLOAD = "lazy_load";
    public static final String PARAM_FCM_TOKEN = "token";
    public static final String PARAM_INAPP_TOKEN = "product";

    public static final String VALUE_SYNC_MODE_WAKEUP = "wakeup";

    // IDs and tags
    public static final String BUNDLE_TITLE = "title";
    /**
     * Keys for notification bundles; each _FG key is separate from its plain counterpart.
     * NotificationHandler stores the landing page under both BUNDLE_LANDINGPAGE and
     * BUNDLE_LANDINGPAGE_FG.
     */
    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_ALERT = "alert";
    public static final String BUNDLE_ALERT_FG = "alertFG";
    public static final String BUNDLE_SOUND = "sound";
    public static final String BUNDLE_SCRIPT = "script";
    public static final String BUNDLE_SCRIPT_FG = "scriptFG";
    public static final String BUNDLE_LANDINGPAGE = "landingPage";
    public static final String BUNDLE_LANDINGPAGE_FG = "landingPageFG";
    public static final String BUNDLE_SUPPRESSNOTIFICATION = "suppressNotification";

    /**
     * Keys of the WorkManager input Data that NotificationHandler.doWork reads. EXTRA_TITLE has
     * the same value as BUNDLE_TITLE.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_LANDINGPAGE = "landingpage";

    /**
     * Keys inside the getPreferences store; the three permission tags share the values denied and
     * allowed.
     */
    public static final String PREFTAG_INTSTORAGE = "intStorage";
    public static final String PREFTAG_NONCES = "nonces";
    public static final String PREFTAG_LANG = "lang";
    public static final String PREFTAG_LASTSYNC = "lastSync";
    public static final String PREFTAG_FCMSTATE = "fcmState";
    public static final String PREFTAG_LOCATIONPERMISSION = "locationPermission";
    public static final String PREFVALUE_LOCATIONPERMISSION_DENIED = "denied";
    public static final String PREFVALUE_LOCATIONPERMISSION_ALLOWED = "allowed";
    public static final String PREFTAG_EXTPERMISSION = "extPermission";
    public static final String PREFVALUE_EXTPERMISSION_DENIED = "denied";
    public static final String PREFVALUE_EXTPERMISSION_ALLOWED = "allowed";
    public static final String PREFTAG_RECORDINGPERMISSION = "recordingPermission";
    public static final String PREFVALUE_RECORDINGPERMISSION_DENIED = "denied";
    public static final String PREFVALUE_RECORDINGPERMISSION_ALLOWED = "allowed";

    public static final String APP_START_DATE = "app_date";

    /**
     * TIMEOUT1 has the same value as SYSTEM_SLEEP_TIME.
     */
    public static final int TIMEOUT1 = 2000;
    public static final int TIMEOUT2 = 12000;
    public static final int TIMEOUT3 = 18000;

    // zip tags
    public static final String UNZIP_TYPE_INC = "incremental";
    public static final String UNZIP_TYPE_FULL = "full";
    public static final String UNZIP_TYPE_NON = "nop";

    /**
     * Returns the preferences shared across the application.
     *
     * @return The preferences
     */
    public static SharedPreferences getPreferences(final Context context) {
        // The file name is tied to the application class name, so renaming that class drops stored
        // preferences.
        return context.getSharedPreferences(AppdialogApplication.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Parse the response of the Server.
     *
     * @param response The Server's Response
     * @return A {@link AppConfig} Object with all needed Information or
     * null if it fails.
     */
    public static AppConfig parseServerResponse(final String response) {
        // Stays null when the response is null or empty, when the parser returns null, or when
        // parsing throws.
        AppConfig appConfig = null;
        if (response != null && !response.isEmpty()) {
            // getBytes encodes the response with the platform default charset before it reaches
            // the parser.
            final ByteArrayInputStream serverResponseBuffer = new ByteArrayInputStream(response.getBytes());
            // The full response text is logged at debug level.
            Log.d("config", "Response: " + response);
            try {
                final List<AppConfig> configs = XmlParser.parseInfoList(serverResponseBuffer, TAG_SERVERROOT);
                // Only the first parsed entry is used. An empty list makes get(0) throw
                // IndexOutOfBoundsException, which the catch below turns into a null result.
                if (configs != null) appConfig = configs.get(0);

            } catch (final Exception exception) {
                // Errors are printed, not rethrown, so callers see only the null return.
                exception.printStackTrace();
            }
        }
        return appConfig;
    }
}
