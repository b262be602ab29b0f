package com.synoza.appdialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synoza.util.BrowserWebViewJavaScriptInterface;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * BrowserActivity is class to implement Internal Browsing
 */
public class BrowserActivity extends AppCompatActivity {
    private XWalkView webView;

    private String url;

    private ProgressBar progressBar;

    private ImageButton homeButton, backButton, forwardButton;

    /**
     * Ties load events to the progress bar and the back/forward buttons. It reads the outer
     * activity's fields, so it must only be installed after onCreate has looked up those views.
     */
    class BrowserResourceClient extends XWalkResourceClient {
        BrowserResourceClient(XWalkView view) {
            super(view);
        }

        /**
         * shows the progressbar and lets the view load the url itself
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            // Returning false keeps navigation inside this XWalkView instead of handing the URL to
            // another app. The progress bar is shown here and hidden again in onLoadFinished.
            return false;
        }

        /**
         * hides the progressbar and updates the navigation buttons once the page is loaded
         * @param view
         * @param url
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            progressBar.setVisibility(View.GONE);
            updateNavigationButtons();
        }

        /**
         * updates the navigation button for the loaded pages in set View
         * @param view
         * @param url
         */
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // History may change as soon as a load starts, so the buttons are refreshed here as
            // well as when the load finishes.
            updateNavigationButtons();
        }
    }

    /**
     * Adds no behaviour of its own beyond the default XWalkUIClient.
     */
    class BrowserUiClient extends XWalkUIClient {
        BrowserUiClient(XWalkView view) {
            super(view);
        }
    }

    /**
     * sets backward navigation to previous page in xwalkview web history on navigation button click
     */
    private void goBack() {
        // Guarding with canGoBack makes a click with empty history do nothing. The step is always
        // one page.
        if (webView.getNavigationHistory().canGoBack()) {
            webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
    }

    /**
     * sets forward navigation to next page in xwalkview web history on navigation button click
     */
    private void goForward() {
        if (webView.getNavigationHistory().canGoForward()) {
            webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }

    /**
     * Installs the UI and resource clients and registers the JavaScript bridge. It runs before
     * loadUrl in onCreate so the first page load already has the clients and the bridge.
     */
    private void setUpWebView() {
        webView.setUIClient(new BrowserUiClient(webView));
        //enable the JavaScript support
        XWalkPreferences.setValue("enable-javascript", true);
        //set Client for the webview
        webView.setResourceClient(new BrowserResourceClient(webView));
        //adds custom JavaScript interface to the appdialog webview
        BrowserWebViewJavaScriptInterface bridge = new BrowserWebViewJavaScriptInterface(this, getResources(), webView);
        // Pages reach the bridge object under the name "appdialog".
        webView.addJavascriptInterface(bridge, "appdialog");
        //clears the resource cache, including disk files
        webView.clearCache(true);
    }

    /**
     * updates the navigation button for the loaded pages in set View
     */
    public boolean updateNavigationButtons() {
        // Alpha 130 of 255 dims a button that cannot navigate, and 255 restores it. Both buttons
        // are always set, so their state matches the current history.
        if (!webView.getNavigationHistory().canGoBack()) {
            backButton.setEnabled(false);
            backButton.setImageAlpha(130);
        } else {
            backButton.setEnabled(true);
            backButton.setImageAlpha(255);
        }
        if (!webView.getNavigationHistory().canGoForward()) {
            forwardButton.setEnabled(false);
            forwardButton.setImageAlpha(130);
        } else {
            forwardButton.setEnabled(true);
            forwardButton.setImageAlpha(255);
        }
        // Always returns true; the result carries no information.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = this.getIntent().getStringExtra("url");
        String title = this.getIntent().getStringExtra("title");
        String toolbarPosition = this.getIntent().getStringExtra("toolbarPosition");

        // Only the exact value "bottom" selects the bottom-toolbar layout. A missing or any other
        // value falls back to the default layout.
        if (toolbarPosition != null && toolbarPosition.equals("bottom")) {
            setContentView(R.layout.activity_browser_view_bottom);
        } else {
            setContentView(R.layout.activity_browser_view);
        }

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        webView = (XWalkView) findViewById(R.id.activity_main_view);

        // initialize the progressbar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // initialize the navigation button
        homeButton = (ImageButton) findViewById(R.id.action_home);
        backButton = (ImageButton) findViewById(R.id.action_back);
        forwardButton = (ImageButton) findViewById(R.id.action_forward);

        // initialize the title element on the toolbar
        TextView browserTitle = (TextView) findViewById(R.id.title);
        // A missing title keeps whatever text the layout defines.
        if (title != null) {
            browserTitle.setText(title);
        }

        // Home closes the browser and returns to the calling screen rather than loading a start
        // page.
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goForward();
            }
        });

        // This must come after the views are looked up, because the clients use progressBar and
        // the buttons.
        setUpWebView();

        // loads the url in webview
        webView.loadUrl(url);
    }
}
