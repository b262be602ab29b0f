package com.synoza.util;

import com.synoza.appdialog.WebViewActivity;

import org.mozilla.geckoview.GeckoSession;

/**
 * Prompt delegate of the web view's GeckoSession. It handles no prompt itself: GeckoView's
 * defaults apply. requestCode is the activity request code set by the WebViewActivity.
 */
public class GeckoPromptDelegate implements GeckoSession.PromptDelegate {
    private final WebViewActivity activity;
    public int requestCode;

    public GeckoPromptDelegate(WebViewActivity activity) {
        this.activity = activity;
    }
}
