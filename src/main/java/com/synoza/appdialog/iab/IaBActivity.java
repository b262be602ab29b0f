package com.synoza.appdialog.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import billing.BillingStandIn;

/**
 * Runs a purchase for the page (extras method="launchPurchase" and sku) and finishes; an unpaid
 * purchase unlocks nothing.
 */
public class IaBActivity extends Activity {
    private final String tag = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String method = getIntent().getStringExtra("method");
        String sku = getIntent().getStringExtra("sku");
        if ("launchPurchase".equals(method) && sku != null) {
            boolean paid = BillingStandIn.purchase(this, sku);
            Log.d(tag, "purchase of " + sku + (paid ? " paid" : " not paid"));
        } else {
            Log.w(tag, "Unknown purchase request: " + method);
        }
        finish();
    }
}
