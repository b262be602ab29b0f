/*
 * Stand-in for GeckoView's ThreadUtils: postToUiThread(Runnable) posts the runnable to the UI
 * (main looper) thread.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
