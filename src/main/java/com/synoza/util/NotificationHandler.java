/*
 * Shows a scheduled local notification through WorkManager. enqueueWork queues one run of this
 * worker after a delay in milliseconds. It tags the request so that cancelWork can drop every
 * pending request with that tag. When the worker runs, doWork reads the title, text, landing page
 * and id from the input Data. It then builds a notification that opens WebViewActivity.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {
	public NotificationHandler(@NonNull final Context context, @NonNull final WorkerParameters param) {
		super(context, param);
	}

	public static void cancelWork(final String tag) {
		WorkManager.getInstance().cancelAllWorkByTag(tag);
	}

	/**
	 * data must use the EXTRA_ keys from AppConstants, because doWork reads those keys.
	 */
	public static void enqueueWork(final long delay, final Data data, final String tag) {
		final OneTimeWorkRequest workRequest = (new OneTimeWorkRequest.Builder(NotificationHandler.class)).setInitialDelay(delay, TimeUnit.MILLISECONDS).addTag(tag).setInputData(data).build();
		WorkManager.getInstance().enqueue(workRequest);
	}

	private void showNotification(final String title, final String message, final String landingPage, final int id) {
		final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses an
		// existing WebViewActivity by clearing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AppConstants.EXTRA_ID, id);
		intent.putExtra(AppConstants.BUNDLE_LANDINGPAGE, landingPage);
		// The landing page goes under both keys, so the activity finds it whichever one it reads.
		intent.putExtra(AppConstants.BUNDLE_LANDINGPAGE_FG, landingPage);
		// The request code comes from the current time, masked so the int stays non-negative.
		// Distinct codes give each notification its own PendingIntent rather than updating a
		// shared one.
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) (System.currentTimeMillis() & 268435455), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from API 26. Creating a channel whose id already exists leaves
			// it unchanged, so repeating this on every call does no harm.
			final NotificationChannel notificationChannel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
			Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
		}

		// getIdentifier returns 0 when no mipmap named noti_icon exists, and the app icon is used
		// then.
		final int notiIconId = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());
		final int smallIcon = R.mipmap.icon;

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "default")
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setSmallIcon(notiIconId > 0 ? notiIconId : smallIcon)
				.setAutoCancel(true);
		builder.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));

		// notify with an id that is already showing replaces that notification.
		if (notificationManager != null) {
			notificationManager.notify(id, builder.build());
		}
	}

	@Override
	public Result doWork() {
		// A missing id defaults to 0; notifications with the same id replace each other.
		showNotification(getInputData().getString(AppConstants.EXTRA_TITLE), getInputData().getString(AppConstants.EXTRA_TEXT), getInputData().getString(AppConstants.EXTRA_LANDINGPAGE), getInputData().getInt(AppConstants.EXTRA_ID, 0));
		return Result.success();
	}
}
