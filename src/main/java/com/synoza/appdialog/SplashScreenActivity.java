/*
 * Shows the splash screen while a background thread starts the application. onStart registers the
 * activity with the app, keeps a "landingPage" extra as the pending URL and shows splash assets
 * or, without a logo asset, an animated logo. It then either brings an existing web view activity
 * to front or builds the startup thread, which calls initializeApp, runZipTaskDirectly,
 * startPolling and requestWakeUp in that order and then loops on its own Looper. The thread is
 * started by prepareStorageAndStart, and the permission result starts it only while it is still
 * NEW. The public show and set methods post their view work to the UI thread, so other threads may
 * call them.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.util.AppConstants;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class SplashScreenActivity extends Activity {

	/**
	 * The activity itself, set in onCreate; used for preferences in the permission result and for
	 * the web view intent.
	 */
	private Context context;
	private AppdialogApplication app;
	private final String logTag = getClass().getName();
	/**
	 * Request code that onRequestPermissionsResult handles.
	 */
	public static final int MY_GENERAL_PERMISSIONS = 1;
	/**
	 * Null until onStart builds it; it is never replaced afterwards.
	 */
	private Thread startupThread;
	/**
	 * Set only by startLogoAnimation, so stopLogoAnimation has nothing to stop when the image logo
	 * was shown.
	 */
	private AnimationDrawable logoAnimation;
	private TextView infoText;

	// get appdialog application instance
	AppdialogApplication getApp() {
		return app;
	}

	// get the text box to show info on splash screen
	TextView getInfoText() {
		return infoText;
	}

	// set the text box to show info on splash screen
	void setInfoText(TextView infoText) {
		this.infoText = infoText;
	}

	// load images to show on the splash screen
	private boolean showSplashImages() {
		// Tries icon.png, then icon.svg; a missing asset makes open throw and leaves the stream
		// null. The logo width is the screen width divided by 2.2, so 1080 px gives 491, and the
		// container's minimum height is the screen height divided by 1.7, so 1920 px gives 1129.
		// Returns true only when a logo was shown; an error in the logo part returns before the
		// background is tried.
		boolean showsLogo = false;

		try {
			ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);

			InputStream image = null;

			try {
				image = app.getAssets().open("app/splash/icon.png");
			} catch (IOException e) {
			}

			if (image == null) {
				try {
					image = app.getAssets().open("app/splash/icon.svg");
				} catch (IOException e) {
				}
			}

			if (image != null) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int screenWidth = size.x;
				int screenHeight = size.y;

				Drawable d = Drawable.createFromStream(image, null);
				image.close();
				splashLogo.setImageDrawable(d);

				RelativeLayout.LayoutParams splashLogoLayout = (RelativeLayout.LayoutParams) splashLogo
						.getLayoutParams();
				// -1 is RelativeLayout.TRUE, which turns the centering rule on.
				splashLogoLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

				int splashLogoWidth = (int) Math.round(screenWidth / 2.2);

				splashLogoLayout.width = splashLogoWidth;
				splashLogo.setLayoutParams(splashLogoLayout);

				RelativeLayout splashLogoContainer = (RelativeLayout) findViewById(R.id.splash_logo_container);
				splashLogoContainer.setMinimumHeight((int) Math.round(screenHeight / 1.7));

				TextView appNameField = (TextView) findViewById(R.id.app_name);
				// With an image logo, the app name and separator are hidden and the spinner is
				// shown.
				appNameField.setVisibility(View.GONE);

				View separatorLine = findViewById(R.id.separator);
				separatorLine.setVisibility(View.GONE);

				ProgressBar spinner = (ProgressBar) findViewById(R.id.loadingSpinner);
				spinner.setVisibility(View.VISIBLE);
				showsLogo = true;
			}
		} catch (Exception err) {
			Log.w(logTag, err.getLocalizedMessage());
			return showsLogo;
		}

		try {
			// background.png is tried before background.jpg; a failure here is only logged and
			// does not change the result.
			InputStream backgroundImage = null;

			try {
				backgroundImage = app.getAssets().open("app/splash/background.png");
			} catch (IOException e) {

			}

			if (backgroundImage == null) {
				try {
					backgroundImage = app.getAssets().open("app/splash/background.jpg");
				} catch (IOException e) {

				}
			}

			if (backgroundImage != null) {
				ImageView background = (ImageView) findViewById(R.id.splashscreenBackground);
				Drawable d = Drawable.createFromStream(backgroundImage, null);
				backgroundImage.close();

				background.setImageDrawable(d);
				background.setVisibility(View.VISIBLE);
			}
		} catch (Exception err) {
			Log.w(logTag, err.getLocalizedMessage());
		}
		return showsLogo;
	}

	public void setSplashTouchListener() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.splashscreen);
				layout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Any touch on the splash screen sends STATE_SKIPSPLASH to the application;
						// returning false lets the event continue.
						getApp().changeState(AppdialogApplication.STATE_SKIPSPLASH);
						return false;
					}
				});
			}
		});
	}

	/**
	 * Sets intStorage to true when storage permissions are missing, external storage is mounted
	 * and extPermission is not "denied"; it then starts the thread in every case. It must be
	 * called only while startupThread is set and not yet started, because Thread.start on a
	 * started thread throws IllegalThreadStateException.
	 */
	public void prepareStorageAndStart() {
		SharedPreferences preferences = AppConstants.getPreferences(this);
		String extPermission = preferences.getString("extPermission", "");
		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.STORAGE_PERMISSIONS)) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (!extPermission.equals("denied")) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("intStorage", true);
					editor.apply();
				}
			}
		}
		startupThread.start();
	}

	public void showSecondaryInfo(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textEl = (TextView) findViewById(R.id.info2);
				textEl.setText(message);
				textEl.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Keeps the info TextView in infoText before setting its text.
	 */
	public void setInfoMessage(final String message) {
		final SplashScreenActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textEl = (TextView) findViewById(R.id.info);
				activity.setInfoText(textEl);
				activity.getInfoText().setText(message);
			}
		});
	}

	/**
	 * For percent 40 the text is the update title followed by "......40%".
	 */
	public void showUpdateProgress(final int percent) {
		final SplashScreenActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textEl = (TextView) findViewById(R.id.info);
				activity.setInfoText(textEl);
				activity.getInfoText().setText(getResources().getString(R.string.update_title) + "......" + percent + "%");
			}
		});
	}

	public void showToast(final String message) {
		final SplashScreenActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Touches views directly, so it must run on the UI thread; the cast expects the animround_log
	 * resource to be an AnimationDrawable.
	 */
	public void startLogoAnimation() {
		ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);
		splashLogo.setImageResource(R.drawable.animround_log);
		logoAnimation = (AnimationDrawable) splashLogo.getDrawable();
		logoAnimation.start();
	}

	/**
	 * The transition is set before the animation is stopped.
	 */
	public void stopLogoAnimation() {
		overridePendingTransition(R.animator.right_in, R.animator.left_out);
		if (logoAnimation != null && logoAnimation.isRunning()) {
			logoAnimation.stop();
		}
	}

	/**
	 * Back closes every activity through the app instead of only this one.
	 */
	@Override
	public void onBackPressed() {
		getApp().finishAllActivities();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "onCreate => SplashScreenActivity");
		super.onCreate(savedInstanceState);
		context = this;
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy is called");
		Log.d(logTag, "thread name: " + Thread.currentThread().getName());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.d(logTag, "onPause is called");
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_GENERAL_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// On a grant the file helper is set up before the startup thread runs.
					app.getFileHelper().init();
				} else {
					SharedPreferences preferences = AppConstants.getPreferences(this.context);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("extPermission", "denied");
					editor.apply();
				}
				// The startup thread starts (unless onStart already started it) whether or not
				// permission is granted; a denial is stored so prepareStorageAndStart does not set
				// internal storage again.
				if (startupThread != null && startupThread.getState() == Thread.State.NEW) startupThread.start();
				return;
			// Other request codes also start the thread while it is still NEW.
			default:
				if (startupThread != null && startupThread.getState() == Thread.State.NEW) startupThread.start();
		}
	}

	@Override
	public void onStart() {
		Log.d(logTag, "onStart => SplashScreenActivity");
		super.onStart();

		// The application is fetched on each start, so app is null before the first onStart.
		app = (AppdialogApplication) getApplication();

		app.setSplashActivity(this);
		if (getIntent().getStringExtra("landingPage") != null) {
			app.setPendingUrl(getIntent().getStringExtra("landingPage"));
		}

		// display spplash screen with loading spinner
		if (!showSplashImages()) {
			startLogoAnimation();
		}

		// When a web view activity already exists it is brought to front and no startup thread is
		// created; a started activity that is started again keeps its one startup thread.
		if (app.getWebViewActivity() != null) {
			Intent webViewActivity = new Intent(context, WebViewActivity.class);
			webViewActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(webViewActivity);
		} else if (startupThread == null) {

			startupThread = new Thread() {
				@Override
				public void run() {
					// Looper.prepare lets code on this thread create handlers; Looper.loop keeps
					// the thread alive afterwards to process their messages until the looper
					// quits.
					Looper.prepare();
					getApp().initializeApp();
					getApp().runZipTaskDirectly();
					getApp().startPolling();
					getApp().requestWakeUp();
					Looper.loop();
				}
			};
			prepareStorageAndStart();
		}

	}
}
