package com.synoza.util;

import android.content.Context;

import com.synoza.appdialog.AppdialogApplication;

/**
 * Network utility class
 */
public abstract class NetworkUtils {

	/**
	 * @param context
	 * @return True if any network connection is available
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any network type other than NETWORK_NONE counts as available.
		int networkType = AppdialogApplication.getNetworkType(context);
		return networkType != AppdialogApplication.NETWORK_NONE;
	}

	/**
	 * @param context
	 * @return True if connected over Wi-Fi
	 */
	public static boolean isWifiConnected(Context context) {
		int networkType = AppdialogApplication.getNetworkType(context);
		// Only a Wi-Fi network type counts; other connected types return false.
		return networkType==AppdialogApplication.NETWORK_WIFI;
	}
}
