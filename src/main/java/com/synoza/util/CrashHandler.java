/*
 * Catches uncaught exceptions and reports them to the server. init stores the application, then
 * installs the one shared instance as the default handler and keeps the previous handler. On a
 * crash, handleException shows a toast and gathers package and Build fields into deviceInfo. It
 * then posts them with the stack trace through CrashReportTask on the crashing thread, padding the
 * whole step toward three seconds. After that, control passes to the previous handler, or the
 * process is killed. reportError sends a non-fatal message the same way, but on a new thread.
 */
package com.synoza.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 异常处理器，处理异常
 *
 * @ClassName: CrashHandler
 */
public class CrashHandler implements UncaughtExceptionHandler {
	/**
	 * Created eagerly, and the constructor is private, so getInstance always returns this one
	 * object.
	 */
	private static CrashHandler instance = new CrashHandler();
	private AppdialogApplication application;
	/**
	 * Captured in init; uncaughtException forwards to it after reporting, so the platform's normal
	 * crash handling still runs.
	 */
	private UncaughtExceptionHandler defaultHandler;
	/**
	 * Keyed by name with String values, which handleException casts back. Repeated collection
	 * overwrites the same keys rather than adding duplicates.
	 */
	private Map deviceInfo = new HashMap();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private static final String TAG = "crashHandler";
	private File logFile = null;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * A null versionName is stored as the text "null". If the package lookup fails, the version
	 * entries are skipped, but Build fields are still read.
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;

				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// getDeclaredFields includes non-public fields, hence setAccessible. A field whose read
		// throws is printed and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// Reads static Build fields, so the receiver argument is ignored; a null field
				// value is recorded as "null".
				deviceInfo.put(field.getName(), String.valueOf(field.get("")));
				Log.d(TAG, field.getName() + ":" + field.get(""));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public void handleException(Throwable ex) {
		//Ignore everything error in the Showtoastthread
		Long startTime = System.currentTimeMillis();
		// Toast needs a thread with a Looper, and the crashing thread may never return to its own
		// loop. So the toast runs on a fresh thread, and loop() keeps that thread alive while the
		// toast shows.
		try {
			new Thread(){
				public void run() {
					Looper.prepare();
					Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.app_crashed), Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}.start();
		}catch (Exception ignored){ }

		// Requires init to have run, so that application is set.
		collectDeviceInfo(this.application);
		StrictMode.ThreadPolicy permitAllPolicy;
		// permitAll lifts StrictMode thread checks, so the synchronous network post below is not
		// rejected on the main thread.
		permitAllPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(permitAllPolicy);

		String info = "";
		// The report is one key=value line per entry, then a separator, then the stack trace.
		for (Object o : deviceInfo.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			info += key + "=" + value + "\n";
		}
		info += "\n\n====\n\n";
		info += Log.getStackTraceString(ex);
		CrashReportTask crashReportTask = new CrashReportTask();
		crashReportTask.setMessage("Crash:\n" + info);
		// run() is called directly, so the post finishes or fails before the process is handed on
		// to be killed.
		crashReportTask.run();
		Long endTime = System.currentTimeMillis();
		long minimumProcessingTime = 3000;
		// Example: if the work took 1200 ms, the thread sleeps 1800 ms; if it took 3500 ms, the
		// value is negative and there is no sleep.
		Long processingTime = minimumProcessingTime - (endTime - startTime);
		if (processingTime > 0) {
			try {
				Thread.sleep(processingTime);
			} catch (InterruptedException e) { }
		}
	}

	public void init(AppdialogApplication application) {
		this.application = application;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void reportError(String error) {
		CrashReportTask crashReportTask = new CrashReportTask();
		crashReportTask.setMessage("Error:\n" + error);
		// The report runs on its own thread, so reportError returns at once and the caller's
		// thread does no network work.
		Thread thread = new Thread(crashReportTask);
		thread.start();
	}

	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		handleException(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, ex);
		} else {
			// Without a previous handler, the process waits three seconds and then kills itself;
			// exit status 2 follows as a fallback.
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(2);
		}
	}

	private AppdialogApplication getApplication() {
		return application;
	}

	/**
	 * Inner rather than static, so it reads the enclosing handler's application.
	 */
	public class CrashReportTask implements Runnable {
		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			HttpRequester requestor = new HttpRequester();
			HashMap params = new HashMap();
			params.put("log", message);
			params.put("app", "sampleapp");
			params.put("os_version", "Android SDK" + Build.VERSION.SDK_INT);
			params.put("app_version", "6.6");
			FileUtils fileUtils = new FileUtils(getApplication());
			String baseUrl = "https://sync-sampleapp.example/app/app.php";
			// The URL comes from the application's getAppUrl once init has run, with the literal
			// as fallback; the crashlog action is appended as a query parameter.
			baseUrl = getApplication() != null ? getApplication().getAppUrl() : baseUrl;
			baseUrl = baseUrl + "?action=" + "crashlog";

			try {
				requestor.sendRequest(baseUrl, "POST", params);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
