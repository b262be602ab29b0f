package com.synoza.util;

import android.location.Location;

/**
 * Interface for listening location update
 */
public interface LocationListener {

	/**
	 * Receives the previous and the new location, each paired with the time it was received.
	 */
	void onLocationChanged(Location lastLocation, long lastTime,
						   Location newLocation, long newTime);
}
