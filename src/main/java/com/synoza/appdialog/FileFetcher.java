/*
 * Fetches one named file from the app server and reports the outcome to a Handler as a Message
 * whose what field is one of the RESULT_ codes. configure stores the application, handler and
 * name, and must be called before run. run blocks on network and disk, so it belongs on a worker
 * thread. It posts the request as a form body and saves any nonces cookie through the application.
 * It then writes the body to a file named by the Content-Disposition header and unzips zip
 * downloads into the files directory. isInsideDir keeps that header-supplied name from resolving
 * outside the chosen directory.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class FileFetcher implements Runnable {
    /**
     * Values for Message.what that the receiving Handler switches on; run ends by sending one of
     * them.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 99;
    public static final int RESULT_HTTP_NOT_FOUND = 98;

    private final String tag = getClass().getName();
    private AppdialogApplication app;
    private Handler handler;

    private String name;

    /**
     * All three values are read by run. handler must be non-null because every outcome is sent
     * through it, and name goes out as the name request parameter.
     */
    public void configure(AppdialogApplication app, Handler handler, String name) {
        this.app = app;
        this.handler = handler;
        this.name = name;
    }

    @Override
    public void run() {

        String fileName = null;
        String nonce = null;
        int contentLength = 0;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            // Fallback server address, replaced by the application's configured URL whenever app
            // is set.
            String serverUrl = "https://sync.appserver.example/app/app.php";
            if (app != null) {
                serverUrl = app.getAppUrl();
            } else {
                Log.w(tag, "LazyLoad with empty appdialogApplication");
            }

            URL url = new URL(serverUrl);
            HttpURLConnection conn = null;
            // The scheme test only picks the HTTPS connection type; both branches get the same
            // settings below.
            if (serverUrl != null && serverUrl.substring(0, 8).equals("https://")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Redirects are not followed, so the response to this one request is the one that gets
            // inspected.
            conn.setInstanceFollowRedirects(false);

            // Uri.Builder percent-encodes each value, and getEncodedQuery below turns the
            // parameters into the string sent as the POST body.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "file");

            // ********************************
            // IMPORTANT add app info to query
            // ********************************

            builder.appendQueryParameter("app", this.app.getAppConfig().getApp());
            builder.appendQueryParameter("uuid", this.app.getAppConfig().getUuid());
            builder.appendQueryParameter("app_version", "6.6");
            builder.appendQueryParameter("os_version", AppConstants.VALUE_OS_VERSION);
            builder.appendQueryParameter( "os_lang", Locale.getDefault().getLanguage());
            builder.appendQueryParameter("name", name);

            // A stored nonce is sent only when non-empty; the server may answer with a fresh set
            // in a nonces cookie, which is handled below.
            nonce = this.app.loadNonce();
            if(nonce != null && !nonce.equals("")) {
                builder.appendQueryParameter("nonce", nonce);
            }
            if(app != null && app.getAppConfig() != null && app.getAppConfig().getOtpKey() != null) {
                // The one-time password is computed from the configured key at request time, so
                // each fetch sends a current value.
                builder.appendQueryParameter("otp", "" + app.getOtpGenerator().getTotpPassword(app.getAppConfig().getOtpKey()));
            }
            String query = builder.build().getEncodedQuery();

            // Writing and closing the body completes the request, and getResponseCode below then
            // waits for the server's answer.
            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            // A 404 is reported before any header parsing, so no nonces are saved for it.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                conn.disconnect();
                Log.d(tag, "got 404 from http");
                Message msg = new Message();
                msg.what = RESULT_HTTP_NOT_FOUND;
                handler.sendMessage(msg);
                return;
            }
            conn.getHeaderField("Content-Type");
            // Example: for attachment; filename="data.zip"; size=5, skipping the nine-character
            // key leaves "data.zip"; size=5. Keeping the part before the first semicolon, unquoted
            // and trimmed, gives data.zip. indexOf > 0 skips a header that starts with filename=.
            String cd = conn.getHeaderField("Content-Disposition");
            if (cd != null) {
                if(cd.indexOf("filename=") > 0) {
                    fileName = cd.substring(cd.indexOf("filename=") + 9);
                    fileName = fileName.split(";")[0].replace("\"", "").trim();
                }
            }
            // A cookie starting with nonces= has its value cut at the first semicolon and
            // URL-decoded before it is saved, so nonces=a%2Cb; Path=/ stores a,b.
            if(this.app != null && conn.getHeaderFields().containsKey("Set-Cookie")) {
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                for(String cookie : cookies) {
                    if(cookie.indexOf("nonces=") == 0) {
                        String newNonces = cookie.substring(7);
                        if(newNonces.contains(";")){
                            newNonces = newNonces.substring(0, newNonces.indexOf(";"));
                        }
                        newNonces = URLDecoder.decode(newNonces, "UTF-8");
                        this.app.saveNonces(newNonces);
                    }
                }
            }
            // Without a filename header nothing is written, and the method still falls through to
            // RESULT_OK.
            if(fileName != null) {
                File dst;
                File dstDir;
                contentLength = conn.getContentLength();
                // Names containing .zip after their first character go to the cache directory for
                // extraction; everything else is written straight into the files directory.
                if(fileName.indexOf(".zip") > 0)
                    dstDir = app.getFileHelper().getCacheDir();
                else
                    dstDir = app.getFileHelper().getFilesDir();
                dst = new File(dstDir, fileName);
                // Rejecting here, before any byte is read, turns a name like ../x into an
                // IOException and therefore RESULT_ERROR.
                if (!isInsideDir(dstDir, dst))
                    throw new IOException("Invalid file name: " + fileName);

                is = new BufferedInputStream(conn.getInputStream(), 10240);

                // The stream is opened with append false, so an existing file of the same name is
                // overwritten from the start.
                if(! dst.exists())
                    dst.createNewFile();

                fos = new FileOutputStream(dst, false);

                int bytesRead = 0;
                byte[] buffer = new byte[4096];

                do {
                    bytesRead = is.read(buffer);
                    if(bytesRead!=-1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                } while(bytesRead!=-1);

                conn.disconnect();
                is.close();
                fos.close();
                Log.d(tag, "downloading finish");
                // Both size checks run after the streams are closed, so dst.length() covers
                // everything written; a failed check sends RESULT_ERROR and skips extraction.
                if(dst.length()> AppConstants.AVAILABLE_SPACE){
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    handler.sendMessage(msg);
                    return;
                }
                // A content length of -1 (unknown) or 0 skips this comparison.
                if(contentLength > 0 && dst.length() != contentLength) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    handler.sendMessage(msg);
                    return;
                }
                // unzip result if .zip file
                if(fileName.indexOf(".zip")>0){
                    // Extracts into the files directory, then removes the archive from the cache.
                    FileUtils.unzip(dst,app.getFileHelper().getFilesDir());
                    dst.delete();
                }

            }
            Message msg = new Message();
            msg.what = RESULT_OK;
            handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = RESULT_ERROR;
            Log.w(tag, "got error in callserver: " + e.getLocalizedMessage());
            handler.sendMessage(msg);
            if (app != null && app.errorReporter != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stackTrace = sw.toString();
                app.errorReporter.reportError("XML error " + stackTrace);
            }
        } finally {
            // Closes the streams again for paths that left the try early; closing an already
            // closed stream has no effect.
            try {
                if(is != null)
                    is.close();
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.w(tag, "Could not close download streams: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. Appending the
     * separator stops a sibling with a longer name from matching: with dir /data/files,
     * /data/files2/a is rejected while /data/files/a passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
