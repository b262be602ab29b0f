package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.util.AppConstants;
import com.synoza.util.HttpRequester;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Push registration at the app server: POST to the app url with action=fcm and
 * method=activate|deactivate|check, params app, uuid and token. The server answers "success" to
 * activate/deactivate and "Y" or "N" to check; the state is kept in the preferences.
 */
public final class PushRegistrar {

    public static final String RESULT_SUCCESS = "success";
    public static final String STATE_ACTIVE = "Y";
    public static final String STATE_INACTIVE = "N";

    private static final String TAG = "PushRegistrar";
    private static final long REQUEST_TIMEOUT_MS = 30000;

    private PushRegistrar() {
    }

    /**
     * Activates or deactivates push messages for this device at the server.
     *
     * @return "success", or the server's other reply, or null when the request failed
     */
    public static String changeRegistration(boolean activate, Context context, String uuid, String token) {
        String reply = post(context, activate ? AppConstants.PARAM_FCM_ACTION_ACTIVATE : AppConstants.PARAM_FCM_ACTION_DEACTIVATE, uuid, token);
        if (reply == null) {
            return null;
        }
        reply = reply.trim();
        if (RESULT_SUCCESS.equals(reply)) {
            saveState(context, activate);
            return RESULT_SUCCESS;
        }
        return reply;
    }

    /**
     * Asks the server whether push messages are active for this device.
     *
     * @return "Y" or "N", or null when the request failed or the reply is neither
     */
    public static String requestState(Context context, String uuid, String token) {
        String reply = post(context, AppConstants.PARAM_FCM_ACTION_CHECK, uuid, token);
        if (reply == null) {
            return null;
        }
        reply = reply.trim();
        if (STATE_ACTIVE.equals(reply)) {
            return STATE_ACTIVE;
        } else if (STATE_INACTIVE.equals(reply)) {
            return STATE_INACTIVE;
        }
        Log.w(TAG, "Unexpected push state reply: " + reply);
        return null;
    }

    public static void saveState(Context context, boolean active) {
        SharedPreferences.Editor editor = AppConstants.getPreferences(context).edit();
        editor.putBoolean(AppConstants.PREFTAG_FCMSTATE, active);
        editor.apply();
    }

    /**
     * The server cannot be asked without a network: tell the user.
     */
    public static void handleOffline(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the request on a worker thread (callers run on the main thread) and waits for it.
     */
    private static String post(Context context, String method, String uuid, String token) {
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        final String url = app.getAppUrl() + "?" + AppConstants.PARAM_ACTION + "=" + AppConstants.PARAM_ACTION_FCM + "&" + method;
        final HashMap<String, String> params = new HashMap<>();
        params.put(AppConstants.PARAM_APP, app.getAppConfig() != null ? app.getAppConfig().getApp() : null);
        params.put(AppConstants.PARAM_UUID, uuid);
        params.put(AppConstants.PARAM_FCM_TOKEN, token);

        final AtomicReference<String> reply = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reply.set(new HttpRequester().sendRequest(url, "POST", params));
                } catch (Exception e) {
                    Log.w(TAG, "fcm " + method + " request failed: " + e.getLocalizedMessage());
                }
            }
        });
        worker.start();
        try {
            worker.join(REQUEST_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply.get();
    }
}
