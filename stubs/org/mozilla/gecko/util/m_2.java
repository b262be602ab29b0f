/*
 * Stand-in for GeckoView's ThreadUtils (scrambled name m_2): n(Runnable) posts the runnable to the
 * UI (main looper) thread.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public final class m_2 {
    private m_2() {
    }

    public static void n(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
