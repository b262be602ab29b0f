/*
 * Holds the object that BrowserActivity exposes to page scripts as "appdialog". Its constructor
 * requires a BrowserActivity context, because it casts it to reach the AppdialogApplication; any
 * other context throws ClassCastException.
 */
package com.synoza.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.BrowserActivity;

import org.xwalk.core.XWalkView;

public class BrowserWebViewJavaScriptInterface extends Activity {

    public BrowserWebViewJavaScriptInterface(Context context, Resources resources, XWalkView webView) {
        AppdialogApplication appdialogApplication;
        appdialogApplication = (AppdialogApplication) ((BrowserActivity) context).getApplication();
    }
}
