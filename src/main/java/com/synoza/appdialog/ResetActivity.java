/*
 * Resets the app's local state. It first lets page script run a postReset hook, then deletes the
 * data directory, reinitialises the file helper, copies the bundled "app" assets back in, reloads
 * the config and rewrites the internal script. Finally it clears all preferences and shows the web
 * view again. The script runs first because the data it may need is deleted afterwards.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.synoza.util.FileUtils;
import com.synoza.util.AppConstants;

import java.io.File;

/**
 * This class reset the WebView app.
 */

public class ResetActivity extends Activity {
    private final String tag = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppdialogApplication application = (AppdialogApplication) getApplication();
        application.addActivity(this);
        application.runScript("if (typeof window.postReset == 'function') {window.postReset();}", null);

        File dataFolder = application.getFileHelper().getDataDir();
        Log.d(tag, "Deleting dataFolder: " + dataFolder.toString());
        FileUtils.deleteRecursively(dataFolder);

        // If any rebuild step fails, the error is only printed; preferences are still cleared and
        // the web view is still shown.
        try {
            application.getFileHelper().init();
            FileUtils.copyAssetDir(this, "app", application.getFileHelper().getFilesDir());
            application.loadConfig();
            application.writeInternalScript();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences pm = AppConstants.getPreferences(this);
        SharedPreferences.Editor ed;
        ed = pm.edit();
        ed.clear();
        // commit writes synchronously, so preferences are already empty when showWebView runs.
        ed.commit();

        overridePendingTransition(R.animator.right_in, R.animator.left_out);
        application.showWebView();
        finish();
    }
}
