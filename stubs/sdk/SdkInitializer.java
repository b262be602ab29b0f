// Stand-in for a third-party SDK's start call made from Application.onCreate: there is no SDK
// behind it, it only records that it ran and with which application context.
package sdk;

import android.content.Context;

public final class SdkInitializer {
    private static Context applicationContext;

    private SdkInitializer() {
    }

    public static synchronized void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Host side: whether initialize has run. */
    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
