/*
 * Downloads a full or incremental sync archive described by a SyncState into the cache directory,
 * reporting progress and outcome through a Handler. configure must run first to set the
 * application, handler and state and to reset progress. run then resolves the URL, clears the
 * cache and streams to a .part file via downloadFile, which verifies the SHA-1 digest. On success
 * the file is renamed to full.zip or incremental.zip. Progress messages carry no value, so the
 * receiver reads getProgress, which returns the last percentage written by the worker thread.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.SyncState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

public class ZipDownloader implements Runnable {
    /**
     * Message.what values. A 404 is instead reported with AppConstants.HTTP_NOT_FOUND, so the
     * receiving handler must tell that code apart from these.
     */
    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_NO_SPACE = 1, DOWNLOAD_PROGRESS = 2, DOWNLOAD_ERROR = 3;

    private final String tag = getClass().getName();
    private AppdialogApplication app;
    private Handler handler;

    private SyncState info;

    private int lastPercent;

    public int getProgress() {
        return lastPercent;
    }
    public void configure(AppdialogApplication app, Handler handler, SyncState info) {
        this.app = app;
        this.handler = handler;
        this.info = info;
        this.lastPercent = 0;
    }
    @Override
    public void run() {
        String url = info.getPath();
        String type = info.getType();
        // A null or relative path is appended to the server base URL with no separator added, so
        // the path is expected to begin with a slash, as in /sync/full.zip.
        if(url == null || ! url.startsWith("http")) {
            String serverBaseUrl = "https://sync.appserver.example";
            if(app != null)
                serverBaseUrl = app.getServerBaseUrl();
            url = serverBaseUrl + url;
        }
        // Any other type, including null, sends DOWNLOAD_ERROR without touching the cache.
        if(type != null && (type.equals("full") || type.equals("incremental"))) {
            // Emptying the cache first means an earlier archive or a leftover .part file cannot be
            // mistaken for this download.
            app.getFileHelper().clearCacheDir();
            // Because the download goes to a .part name and is renamed only after it succeeds,
            // full.zip or incremental.zip appears only when the checksum matched or none was
            // given.
            File destination = new File(app.getFileHelper().getCacheDir(), (type.equals("full")? "full.zip" : "incremental.zip") + ".part");
            File finishedZipFile = new File(app.getFileHelper().getCacheDir(), (type.equals("full")? "full.zip" : "incremental.zip"));
            Log.d(tag, "save zip file to: " + destination.toString());
            Message msg = null;
            int result = downloadFile(destination, url);
            boolean renameOK = false;
            // downloadFile returns 1 on success
            if(result == AppConstants.SUCCESSES){
                renameOK = destination.renameTo(finishedZipFile);
                Log.d(tag,"zip file size: " + finishedZipFile.length());
                // The space check runs after the rename, so an oversized archive already carries
                // its final name when DOWNLOAD_NO_SPACE is sent.
                if(finishedZipFile.length()>AppConstants.AVAILABLE_SPACE){
                    msg = new Message();
                    msg.what = DOWNLOAD_NO_SPACE;
                }
                else{
                    if (! renameOK) {
                        Log.w(tag, "Could not rename zip file " + destination.toString() + " to " + finishedZipFile.toString());
                        msg = new Message();
                        msg.what = DOWNLOAD_ERROR;
                    } else {
                        msg = new Message();
                        msg.what = DOWNLOAD_OK;
                    }
                }
            } else if (result == AppConstants.HTTP_NOT_FOUND) {
                msg=new Message();
                msg.what = AppConstants.HTTP_NOT_FOUND;
            } else {
                msg = new Message();
                msg.what = DOWNLOAD_ERROR;
            }
            handler.sendMessage(msg);
            return;
        } else {
            Message msg = new Message();
            msg.what = DOWNLOAD_ERROR;
            handler.sendMessage(msg);
        }
    }

    /**
     * Streams the response to destinationFile while feeding each chunk to a SHA-1 digest, then
     * compares its hex form with the expected value from the SyncState; a null or empty expected
     * value skips verification. The returned code is one of SUCCESSES, HTTP_NOT_FOUND, ERROR,
     * URL_ERROR or DOWNLOAD_NOT_COMPLETE, and run maps each to a message.
     */
    private int downloadFile(File destinationFile, String sourceUrl) {

        app.getAppConfig();
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            long fileSize = info.getSize();
            URL url = new URL(sourceUrl);
            conn=(HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);

            if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d(tag, "got 404 from http for " + sourceUrl);
                return AppConstants.HTTP_NOT_FOUND;
            }
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(tag, "got non-200 from http for " + sourceUrl + ": " + conn.getResponseCode());
                return AppConstants.ERROR;
            }
            is=new BufferedInputStream(conn.getInputStream(), 10240);

            if(! destinationFile.exists()) {
                destinationFile.createNewFile();
            }
            os=new FileOutputStream(destinationFile, false);
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            int bytesRead = 0;
            byte[] buffer = new byte[4096];
            int totalBytesRead = 0;
            int percent = 0;
            do {
                bytesRead = is.read(buffer);
                if(bytesRead!=-1) {
                    totalBytesRead+=bytesRead;
                    os.write(buffer, 0, bytesRead);
                    md.update(buffer, 0, bytesRead);
                    // The percentage is measured against the size declared in the SyncState, not
                    // the Content-Length header: 3 MB of a declared 12 MB gives 25. A declared
                    // size of 0 makes the ratio infinite, and the int cast then yields
                    // Integer.MAX_VALUE.
                    percent = (int)(((float) totalBytesRead / (float) fileSize) * 100);
                    if(percent != lastPercent) {
                        lastPercent = percent;
                        Message msg = new Message();
                        msg.what = DOWNLOAD_PROGRESS;
                        handler.sendMessage(msg);
                    }
                }
            } while(bytesRead!=-1);
            conn.disconnect();
            is.close();
            os.close();
            byte[] sha1Bytes = md.digest();
            String sha1HexCode = app.getFileHelper().bytesToHex(sha1Bytes);
            // A result of 0 from compareStrings is taken as a match between the expected and
            // computed digests.
            int result = app.getFileHelper().compareStrings(info.getSha1(), sha1HexCode);
            Log.d(tag, "downloading sha1 " + sha1HexCode + " original sha1: " + info.getSha1());
            if( result == 0 || info.getSha1() == null || info.getSha1().equals("")) {
                Log.d(tag, "downloading finish");
                return AppConstants.SUCCESSES; // checksum matches or none given
            } else {

                Log.d(tag, "downloading sha1 " + sha1HexCode + " original sha1: " + info.getSha1());
                return AppConstants.DOWNLOAD_NOT_COMPLETE; // checksum mismatch
            }
        } catch(MalformedURLException e) {
            e.printStackTrace();
            return AppConstants.URL_ERROR;
        } catch(Exception e) {
            e.printStackTrace();
            return AppConstants.ERROR;
        } finally {
            // Also runs after the early returns, so the 404 and non-200 exits release the
            // connection; closing again after the normal path has no effect.
            if(conn != null)
                conn.disconnect();
            try {
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

}
