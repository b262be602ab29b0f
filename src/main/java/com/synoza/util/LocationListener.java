package com.synoza.util;

import android.location.Location;

/**
 * Interface for listening location update
 */
public interface LocationListener {

	/**
	 * Receives two locations, each paired with its own distance value.
	 */
	void onLocationChanged(Location location1, long distance1,
						   Location location2, long distance2);
}
