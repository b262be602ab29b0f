/*
 * Downloads a file into the sync directory as an AsyncTask while showing a progress notification,
 * then reports the outcome with a toast and can run a script callback. onPreExecute builds the
 * notification on the UI thread, and doInBackground delegates to download, which builds the final
 * URL and calls downloadToFile. Progress flows from publishProgress through onProgressUpdate to
 * updateProgress, and the integer result code reaches showResult through onPostExecute. The
 * Context must be a WebViewActivity, because both constructors cast it to reach the application
 * and its file helper. With cookies enabled the request carries app identity, nonce and one-time
 * password parameters, and a nonces cookie in the response is saved back.
 */
package com.synoza.appdialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.AppConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class ZipDownloadTask extends AsyncTask {
    private final String logTag = getClass().getName();
    private NotificationCompat.Builder notificationBuilder;
    private Context context;
    /**
     * Last percentage sent to the notification; it seeds the bar in onPreExecute and suppresses
     * publishProgress calls when the value has not changed.
     */
    private int lastProgress;
    private String downloadUrl;
    private String fileName;
    /**
     * Script passed to application.runScript after a successful download; null means none runs.
     */
    private String completionCallback;
    private File downloadDir;
    private PendingIntent pendingIntent = null;
    private NotificationManager notificationManager = null;

    /**
     * Fixed id shared by notify and cancel, so the progress notification is updated in place and
     * removed at the end.
     */
    private final int notificationId = 1234;
    private AppdialogApplication application;

    /**
     * Set only by the five-argument constructor; when false the URL is sent unchanged and
     * Set-Cookie headers are ignored.
     */
    private boolean cookiesEnabled = false;

    /**
     * fileName may be null; then a Content-Disposition name or the last path segment of the URL
     * names the file.
     */
    public ZipDownloadTask(Context context, String urlToDownload, String callback, String fileName) {
        this.context = context;
        downloadDir = ((AppdialogApplication) ((WebViewActivity) context).getApplication()).getFileHelper().getSyncDir();
        this.downloadUrl = urlToDownload;
        this.fileName = fileName;
        this.completionCallback = callback;
        notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
        lastProgress = 0;
        application = (AppdialogApplication) ((WebViewActivity) this.context).getApplication();
    }

    public ZipDownloadTask(Context context, String urlToDownload, String callback, String fileName, boolean enableCookies) {
        this.context = context;
        downloadDir = ((AppdialogApplication) ((WebViewActivity) context).getApplication()).getFileHelper().getSyncDir();
        this.downloadUrl = urlToDownload;
        this.fileName = fileName;
        this.completionCallback = callback;
        notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
        lastProgress = 0;
        application = (AppdialogApplication) ((WebViewActivity) this.context).getApplication();
        cookiesEnabled = enableCookies;
    }

    protected Integer download(Integer... params) {
        Log.i(logTag, "doInBackground called, downloadUrl=" + downloadUrl);
        String url = downloadUrl;
        if (!url.startsWith("http")) {
            String serverUrl = "https://sync.appserver.example/app/app.php";
            if (application != null)
                serverUrl = application.getAppUrl();
            int slashIndex = serverUrl.lastIndexOf("/");
            serverUrl = serverUrl.substring(0, slashIndex);
            url = serverUrl + "/" + url;
        }
        if (cookiesEnabled) {
            // An existing query string gets & and a plain path gets ?. Only os_version goes
            // through Uri.encode; the other values are appended as they are.
            if (url.indexOf("?") > 1)
                url = url + "&";
            else
                url = url + "?";
            url = url + "app=" + application.getAppConfig().getApp();
            url = url + "&uuid=" + application.getAppConfig().getUuid();
            url = url + "&app_version=6.6";
            url = url + "&os_version=" + Uri.encode(AppConstants.VALUE_OS_VERSION);
            url = url + "&os_lang=" + Locale.getDefault().getLanguage();
            String nonce = application.loadNonce();
            if (nonce != null && !nonce.equals("")) {
                url = url + "&nonce=" + nonce;
            }
            if (application != null && application.getAppConfig() != null && application.getAppConfig().getOtpKey() != null)
                url = url + "&otp=" + application.getOtpGenerator().getTotpPassword(application.getAppConfig().getOtpKey());
        }
        // The destination name comes from fileName or from the original downloadUrl, never from
        // the URL with appended parameters. Only the part after the last slash is kept, so
        // files/a.zip becomes a.zip.
        String baseFileName = fileName == null ? downloadUrl : fileName;
        if (baseFileName.lastIndexOf("/") >= 0) {
            baseFileName = baseFileName.substring(baseFileName.lastIndexOf("/") + 1);
        }
        File destination = new File(downloadDir, baseFileName);
        Log.d(logTag, "save zip file to: " + destination.toString());
        int result;
        // Cancellation is checked once, before the transfer starts.
        if (isCancelled()) {
            result = AppConstants.TASK_CANCELLED;
        } else {
            Log.i(logTag, "Starting download from " + url);
            result = downloadToFile(destination, url);
        }
        return result;
    }

    /**
     * Runs on the UI thread for each published value and draws the bar out of 100.
     * notificationBuilder is assigned in onPreExecute, which AsyncTask always runs before any
     * progress update.
     */
    protected void updateProgress(Integer... progress) {
        Log.i(logTag, "onProgressUpdate() called: " + progress[0] + "%");
        super.onProgressUpdate(progress);
        notificationBuilder.setProgress(100, progress[0].intValue(), false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Runs on the UI thread with the code from downloadToFile and first removes the progress
     * notification. On success it shows a toast and runs the completion script, ignoring any
     * exception the script throws. On failure it picks a message by result code, and unlisted
     * codes such as ERROR, URL_ERROR or HTTP_NOT_FOUND fall to the default message.
     */
    protected void showResult(Integer result) {
        Log.i(logTag, "onPostExecute() called");
        notificationManager.cancel(notificationId);
        if (result == AppConstants.SUCCESSES) {
            String baseFileName = fileName == null ? downloadUrl : fileName;
            if (baseFileName.lastIndexOf("/") >= 0) {
                baseFileName = baseFileName.substring(baseFileName.lastIndexOf("/") + 1);
            }
            String completeFileName = baseFileName.lastIndexOf(".") >= 0 ?
                    baseFileName.substring(0, baseFileName.lastIndexOf(".")) + ".complete" : baseFileName;
            File completeFile = new File(downloadDir, completeFileName);
            Toast.makeText(context, R.string.sync_file_success, Toast.LENGTH_LONG).show();
            Log.i(logTag, "onPostExecute() succeeded");
            if (completionCallback != null) {
                try {
                    application.runScript(completionCallback, null);
                } catch (Exception e) {
                }
            }
        } else {
            Log.i(logTag, "onPostExecute() failed: " + result);
            switch (result) {
                case AppConstants.NON_SPACE:
                    Toast.makeText(context, R.string.not_enough_space_on_device, Toast.LENGTH_LONG).show();
                    break;
                case AppConstants.DOWNLOAD_NOT_COMPLETE:
                    Toast.makeText(context, R.string.downlod_not_complete, Toast.LENGTH_LONG).show();
                    break;
                case AppConstants.TASK_CANCELLED:
                    Toast.makeText(context, R.string.task_cancel, Toast.LENGTH_LONG).show();
                    break;
                case AppConstants.NON_UPDATE:
                    Toast.makeText(context, R.string.noneed_update, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(context, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
                    break;
            }
            // The overridden onCancelled only delegates to AsyncTask's own implementation.
            onCancelled();
        }
    }

    /**
     * Returns an AppConstants code instead of throwing: 404 gives HTTP_NOT_FOUND, other non-200
     * answers give ERROR, a bad URL gives URL_ERROR and any other exception gives ERROR. When a
     * debugger is attached it waits for it first.
     */
    private int downloadToFile(File destinationFile, String sourceUrl) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream os = null;
        int percent = 0;
        int oldPercent = 0;
        try {
            URL url = new URL(sourceUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            Log.i(logTag, "HTTP response code: " + conn.getResponseCode());
            // A single 301 or 302 is followed by opening the Location URL with the same timeouts;
            // a further redirect from there counts as a non-200 answer and yields ERROR.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                Log.i(logTag, "got 301/302 from http");
                String newUrl = conn.getHeaderField("Location");
                url = new URL(newUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                conn.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
                Log.i(logTag, "following redirect url " + newUrl);
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(logTag, "got 404 from http for " + sourceUrl);
                return AppConstants.HTTP_NOT_FOUND;
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(logTag, "got non-200 from http for " + sourceUrl + ": " + conn.getResponseCode());
                return AppConstants.ERROR;
            }
            int contentLength = conn.getContentLength();
            Log.i(logTag, "Content length: " + contentLength);
            conn.getHeaderField("Content-Type");
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            // A cookie beginning with nonces= is cut at the first semicolon, URL-decoded and
            // saved; without cookiesEnabled these headers are ignored.
            if (cookiesEnabled && conn.getHeaderFields().containsKey("Set-Cookie")) {
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                for (String cookie : cookies) {
                    if (cookie.indexOf("nonces=") == 0) {
                        String newNonces = cookie.substring(7);
                        if (newNonces.contains(";"))
                            newNonces = newNonces.substring(0, newNonces.indexOf(";"));
                        newNonces = URLDecoder.decode(newNonces, "UTF-8");
                        application.saveNonces(newNonces);
                    }
                }
            }
            // A header name replaces the destination only when three things hold: the caller gave
            // no fileName, the name has a dot after its first character, and it resolves inside
            // downloadDir. A name such as ../a.zip is logged and the original destination is kept.
            if (contentDisposition != null) {
                if (contentDisposition.indexOf("filename=") > 0) {
                    String extractedFileName = contentDisposition.substring(contentDisposition.indexOf("filename=") + 9);
                    extractedFileName = extractedFileName.split(";")[0].replace("\"", "").trim();
                    if (extractedFileName.indexOf(".") > 0 && fileName == null) {
                        File extractedFile = new File(downloadDir, extractedFileName);
                        if (isInsideDir(downloadDir, extractedFile))
                            destinationFile = extractedFile;
                        else
                            Log.w(logTag, "Ignoring file name outside download dir: " + extractedFileName);
                    }
                }
            }
            is = new BufferedInputStream(conn.getInputStream(), 10240);
            // Append false overwrites any earlier file with this name.
            if (!destinationFile.exists())
                destinationFile.createNewFile();
            os = new FileOutputStream(destinationFile, false);
            int bytesRead = 0;
            byte[] buffer = new byte[4096];
            int totalBytesRead = 0;
            do {
                bytesRead = is.read(buffer);
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead;
                    os.write(buffer, 0, bytesRead);
                    // With a known length, 5000 of 20000 bytes gives 25. When the length is -1 the
                    // ratio is negative, so a synthetic value replaces it. Each chunk adds a fifth
                    // of the remaining gap by integer division (20, 36, 48, 58 and so on),
                    // levelling off at 96, where a gap of 4 divided by 5 is 0.
                    percent = (int) (((float) totalBytesRead / (float) contentLength) * 100);
                    // unknown length: approach 100% step by step
                    if (contentLength < 0) {
                        oldPercent += (100 - oldPercent) / 5;
                        percent = oldPercent;
                    }
                    // Publishing only on a change gives roughly one notification update per
                    // percentage point, however many chunks arrive.
                    if (percent != lastProgress) {
                        lastProgress = percent;
                        // The explicit Integer[] becomes the varargs array itself, which is why
                        // the (Integer[]) cast in onProgressUpdate succeeds.
                        publishProgress(new Integer[]{percent});
                    }
                }
            } while (bytesRead != -1);
            conn.disconnect();
            is.close();
            os.close();
            Log.d(logTag, "downloading finish");
            // The size limit and, for a known length, the byte count are checked after the streams
            // are closed. A failing file is deleted so no partial download stays in the sync
            // directory.
            if (destinationFile.length() > AppConstants.AVAILABLE_SPACE) {
                destinationFile.delete();
                return AppConstants.NON_SPACE;
            }
            if (totalBytesRead != contentLength && contentLength >= 0) {
                destinationFile.delete();
                return AppConstants.DOWNLOAD_NOT_COMPLETE;
            }
            return AppConstants.SUCCESSES;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
            return AppConstants.URL_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
            return AppConstants.ERROR;
        } finally {
            // Also runs for every return above, so the early 404 and non-200 exits release the
            // current connection too.
            if (conn != null)
                conn.disconnect();
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                Log.w(logTag, "Could not close download streams: " + e.getMessage());
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the trailing separator keeps a sibling
     * directory such as sync2 from matching a base of sync.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on the UI thread before the background work. It builds a progress notification whose
     * tap opens WebViewActivity, seeded with lastProgress, and shows a starting toast.
     * setOnlyAlertOnce keeps the frequent progress re-posts from alerting again.
     */
    @Override
    protected void onPreExecute() {
        Log.i(logTag, "onPreExecute() called.");
        String tickerText = context.getString(R.string.sync_file_progress);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.icon);

        Intent intent;
        intent = new Intent(context, WebViewActivity.class);
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT because recent Android versions
        // require a PendingIntent to declare its mutability.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel of NotificationHandler: on Android O and later a notification needs one
            notificationManager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationBuilder = new NotificationCompat.Builder(context, "default").setOnlyAlertOnce(true);
        notificationBuilder.setContentTitle("Sample App")
                .setContentText(tickerText)
                .setTicker("Sample App")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(bm)
                .setProgress(100, lastProgress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
        Toast.makeText(context, R.string.sync_file, Toast.LENGTH_SHORT).show();
    }

    /**
     * The params array is not used; download is called with no arguments.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return download();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    /**
     * The Integer returned by download arrives as Object because of the raw AsyncTask type, and
     * the cast restores it for showResult.
     */
    @Override
    protected void onPostExecute(Object obj) {
        showResult((Integer) obj);
    }
}
