/*
 * Resolves string resources in the language saved under the "lang" preference, falling back to the
 * device default language when none is saved. getLocalizedText gets a context from
 * getLocalizedContext, which reads the preference and passes it to createLocalizedContext.
 * saveLanguage writes the value those later lookups read. Building a localized context also
 * replaces the JVM default Locale.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.synoza.appdialog.R;

import java.util.Locale;

/**
 * Locale utility class
 */
public abstract class LocaleUtils {

	private static final String LOG_TAG = "LocaleManager";


	/**
	 * On any failure the requested id is dropped: it returns R.string.js_title_message from the
	 * base resources, or "***" if even that fails.
	 */
	public static String getLocalizedText(Context baseContext, int resourceId) {
		Resources translatedResources, systemResources;
		Configuration overrideConfiguration;
		try {
			Context localizedContext = getLocalizedContext(baseContext);
			translatedResources = localizedContext.getResources();
			overrideConfiguration = translatedResources.getConfiguration();
			Context context = baseContext.createConfigurationContext(overrideConfiguration);
			return context.getText(resourceId).toString();
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "Could not get localized message " +resourceId);
			try {
				systemResources = baseContext.getResources();
				return systemResources.getString(R.string.js_title_message);
			}
			catch (Exception ignored) {
				return "***";
			}
		}
	}


	public static void saveLanguage(Context context, String language) {
		SharedPreferences.Editor preferences = AppConstants.getPreferences(context).edit();
		preferences.putString("lang", language);
		preferences.apply();
	}

	public static Context getLocalizedContext(Context context) {
		SharedPreferences preferences = AppConstants.getPreferences(context);
		// With nothing saved this is the device language, e.g. "de" for German.
		String language = preferences.getString("lang", Locale.getDefault().getLanguage());
		return createLocalizedContext(context, language);
	}

	public static Context createLocalizedContext(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// Copies the current configuration so only the locale changes and all other settings are
		// kept.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}
}
