// Stand-in for the store's billing service: no store is reachable, so every purchase answers
// unpaid (nothing is bought, nothing may be unlocked). It records the last product asked for.
package billing;

import android.app.Activity;

public final class BillingStandIn {
    private static String lastRequestedSku;

    private BillingStandIn() {
    }

    /**
     * Asks for the purchase of sku.
     *
     * @return true when the purchase was paid; always false here
     */
    public static synchronized boolean purchase(Activity activity, String sku) {
        lastRequestedSku = sku;
        return false;
    }

    public static synchronized String getLastRequestedSku() {
        return lastRequestedSku;
    }
}
