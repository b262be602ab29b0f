/*
 * A Firebase messaging service that handles pushed messages and token refreshes. onMessageReceived
 * reads the data payload and posts foreground actions to the UI thread through the application
 * object: running a script, loading a landing page, or showing an alert or toast. Unless
 * suppressed, it then calls showNotification, which posts a system notification whose tap opens
 * WebViewActivity with the payload in its extras. onNewToken stores the token on the application
 * and posts it to a server whose URL comes from the saved AppConfig, or from a default when the
 * config is incomplete.
 */
package com.synoza.appdialog.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.AppConfig;
import com.synoza.util.FileUtils;
import com.synoza.util.HttpRequester;
import com.synoza.util.SequenceGenerator;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService {

	/**
	 * Of these IDs, only notifyID_1 is used in this class, for messages that carry a collapse key.
	 */
	public static final int notifyID_0 = 9005;
	public static final int notifyID_1 = 9001;
	public static final int notifyID_2 = 9002;
	public static final int notifyID_3 = 9003;
	public static final int notifyID_4 = 9004;
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String logTag = getClass().getName();

	/**
	 * The sound argument only decides whether DEFAULT_SOUND is added; it is not put into the
	 * extras handed to WebViewActivity.
	 */
	@SuppressWarnings("SameParameterValue")
	private void showNotification(String message, String title, int messageId, String landingPage, String script, String alert, String sound) {

		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("message", message); 
		bundle.putString("title", title);
		bundle.putString("landingPage", landingPage);
		bundle.putString("script", script);
		bundle.putString("alert", alert);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The intent action takes part in intent equality, so a unique action keeps each
		// notification's PendingIntent separate and FLAG_UPDATE_CURRENT cannot overwrite an older
		// notification's extras.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtras(bundle);
		// Masking keeps the low 28 bits of the clock, so the request code is always a non-negative
		// int.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		// Only the exact value "default" adds the sound; on Android O and later the silent channel
		// created below governs sound instead.
		if (sound != null && sound.equals("default")) {
			defaults = defaults | Notification.DEFAULT_SOUND;
		}

		AppdialogApplication application = (AppdialogApplication) getApplication();

        String channelId = "pnChannelId";

        // Creating a channel that already exists with this ID is allowed and does not change the
        // importance of the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "pushNotifications", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Push Notifications");
            channel.setSound(null, null);
            NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

		// getIdentifier returns 0 when no "noti_icon" mipmap exists, which triggers the fallback
		// to R.mipmap.icon.
		int iconResID = application.getResources().getIdentifier("noti_icon", "mipmap", application.getPackageName());
		if (iconResID <= 0) {
			iconResID = R.mipmap.icon;
		}

		NotificationCompat.Builder pnBuilder = new NotificationCompat.Builder(application, channelId)
			.setContentTitle(title)
			.setContentText(message)
			.setDefaults(defaults)
			.setAutoCancel(true)
			.setSmallIcon(iconResID)
			.setSound(null)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setCategory(NotificationCompat.CATEGORY_STATUS)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		pnBuilder.setContentIntent(pendingIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
		// Posting with an ID already on screen replaces that earlier notification.
		notificationManager.notify(messageId, pnBuilder.build());

	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		String from = message.getFrom();
		Map<String,String> data = message.getData();
		RemoteMessage.Notification notification = message.getNotification();

		// All keys are read up front; a missing data map leaves every value null.
		String landingPage = data != null ? data.get("landingPage") : null;
		String landingPageForeground = data != null ? data.get("landingPageFG") : null;
		String script = data != null ? data.get("script") : null;
		String scriptForeground = data != null ? data.get("scriptFG") : null; 
		String alert = data != null ? data.get("alert") : null;
		String alertForeground = data != null ? data.get("alertFG") : null;
		String sound = data != null ? data.get("sound") : null;
		String dialogMessage = data != null ? data.get("message") : null;
		final String messageTitle = data != null ? data.get("title") : null;
		String suppressNotification = data != null ? data.get("suppressNotification") : null;

		if (data != null) {

			final AppdialogApplication application = (AppdialogApplication) getApplication();

			if (application != null) {

				//foreground functionality
				if (scriptForeground != null && !scriptForeground.equals("")) {
					// The foreground script takes precedence, so at most one of the two scripts
					// runs.
					final String finalScriptForeground = scriptForeground;
					Runnable notificationJavaScript = new Runnable() {
						public void run() {
							application.runScript(finalScriptForeground, null); 
						}
					};
					// The work is posted to the UI thread rather than run on the thread delivering
					// this callback.
					ThreadUtils.postToUiThread(notificationJavaScript);
				} else if (script != null && !script.equals("")) {
					final String finalScript = script;
					Runnable notificationJavaScript = new Runnable() {
						public void run() {
							application.runScript(finalScript, null);
						}
					};
					ThreadUtils.postToUiThread(notificationJavaScript);
				}

				// The landing page is loaded independently of which script, if any, was run.
				if (landingPageForeground != null && !landingPageForeground.equals("")) {
					final String finalContent = landingPageForeground;
					Runnable notificationHtml = new Runnable() {
						public void run() {
							application.loadUrl(finalContent);
						}
					};
					ThreadUtils.postToUiThread(notificationHtml);
				}

				if (dialogMessage != null && !dialogMessage.equals("")) {

					//prevent further processing if webView is not available
					if (application.hasWebView()) { 

						// When alertFG is missing, the general alert mode applies.
						if (alertForeground == null) { 
							alertForeground = alert;
						}

						// Mode selection: null or "alert" shows a dialog, "toast" shows a toast,
						// and any other value shows nothing.
						if (alertForeground != null && !alertForeground.equals("alert")) {
							if (alertForeground.equals("toast")) {
								final String finalDialogMessage = dialogMessage;
								final String finalMessageTitle = messageTitle;
								Runnable notificationHtml = new Runnable() {
									public void run() {
										// A title, when present, is put on its own line above the
										// message.
										application.showMessageWithMode((finalMessageTitle != null ? finalMessageTitle + "\n" : "") + finalDialogMessage, Toast.LENGTH_LONG);
									}
								};
								ThreadUtils.postToUiThread(notificationHtml);
							}
						} else {
							final String finalMessage = dialogMessage;
							final String finalTitle = messageTitle;
							Runnable notificationHtml = new Runnable() {
								public void run() {
									application.showMessageDialog(finalMessage, finalTitle);
								}
							};
							ThreadUtils.postToUiThread(notificationHtml);
						}

					} else {
						//webView not available
						suppressNotification = ""; 
					}

				}

			}
		}

		// When the WebView is missing, suppressNotification is set to an empty string, which is
		// not "true", so the system notification is shown even if the payload asked to suppress
		// it.
		if (notification != null && (suppressNotification == null || !suppressNotification.equals("true"))){

			String title = notification.getTitle(); 
			String body = notification.getBody(); 
			String collapseKey = message.getCollapseKey();

			Log.d(logTag, "From: " + from);
			Log.d(logTag, "Message: " + body);
			Log.d(logTag, "title: " + title);
			Log.d(logTag, "collapseKey: " + collapseKey);
			Log.d(logTag, "landingPage: " + landingPage);

			// Messages sent to a topic never produce a system notification here.
			if (!(from != null && from.startsWith("/topics/"))) {
				int id;
				// Every message with a collapse key shares notifyID_1 and so replaces the previous
				// one; other messages get a fresh ID from SequenceGenerator.
				if (collapseKey != null) {
					id = notifyID_1;
				} else {
					id = SequenceGenerator.nextId();
				}
				// Title and body come from the notification part, while the landing page, script,
				// alert and sound come from the data map.
				showNotification(body, title, id, landingPage, script, alert, sound);
			}
		}
	}

	/**
	 * The token is stored locally first, so it is kept even when the server request fails.
	 */
	@Override
	public void onNewToken(String token) {

		Log.d(logTag, "Refreshed FCM token: " + token);
		AppdialogApplication application = (AppdialogApplication) getApplication();

		if (application != null) {

			application.setFcmToken(token);

			HttpRequester httpRequester = new HttpRequester();
			Map<String,String> param = new HashMap<>();
			param.put("token", token);
			Log.d(logTag, "regId: " + token);
			param.put("app", "exampleapp");

			String response = "";
			// The config may be null, and each use below checks for that.
			AppConfig config = AppConfig.loadFromFile(this, new FileUtils(this).getFilesDir());

            String url = "https://app-server.example/app/app.php";
            if (config != null && config.getServerProtocol() != null && !config.getServerProtocol().equals("")
                    && config.getServerName() != null && !config.getServerName().equals("")
                    && config.getServerPath() != null && !config.getServerPath().equals("")
                    && config.getServerFile() != null && !config.getServerFile().equals("")) {
				url = config.getServerProtocol() + config.getServerName() + config.getServerPath() + config.getServerFile();
			}
			// The query is appended to both the default and the configured URL.
			url += "?action=fcm&method=share";

			if (config != null && config.getUuid() != null) {
				param.put("uuid", config.getUuid());
			}

            try {
                // The request is sent on the thread running this callback; on failure, response
                // stays empty and the failure is only logged.
                response = httpRequester.sendRequest(url, "POST", param);
			} catch (Exception e) {
				Log.w(logTag, "The JSON call to store reg id failed");
				e.printStackTrace();
            }
			Log.d(logTag, "response from server: " + response);

        }
    }

}
