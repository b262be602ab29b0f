/*
 * Merges GPS and network updates into one stream. Both providers report to this object, which
 * filters each fix and forwards accepted ones to the listener. startListening registers once;
 * stopListening unregisters and drops the listener.
 */
package com.synoza.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient implements LocationListener {

	private LocationProvider gpsProvider;
	private LocationProvider networkProvider;

	private LocationListener listener;
	private boolean listening;

	Location lastLocation;
	long lastLocationTime;

	public LocationClient(Context context) {
		this.gpsProvider = new LocationProvider(context,
				LocationProvider.ProviderType.GPS);
		this.networkProvider = new LocationProvider(context, LocationProvider.ProviderType.NETWORK);
	}

	/**
	 * The incoming lastLocation and lastLocationTime arguments are ignored; the stored fields are
	 * compared instead. Example: after a GPS fix, a network fix ten seconds later is dropped, but
	 * one more than 300000 ms later is passed on.
	 */
	@Override
	public void onLocationChanged(Location lastLocation, long lastLocationTime, Location newLocation, long newLocationTime) {
		boolean update = this.lastLocation == null || this.lastLocation.getProvider() != null && this.lastLocation.getProvider().equals(newLocation.getProvider())
				|| newLocation != null && newLocation.getProvider() != null && newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
				|| newLocationTime - this.lastLocationTime > 300000;
		// Accept the new location if there is none yet, it comes from the same
		// provider or from GPS, or the stored one is older than five minutes
		if (update) {
			if (listener != null) {
				listener.onLocationChanged(this.lastLocation,
						this.lastLocationTime, newLocation, newLocationTime);
			}
			this.lastLocation = newLocation;
			this.lastLocationTime = newLocationTime;
		}
	}

	public void startListening() {
		if (listening) return;
		gpsProvider.requestUpdates(this);
		networkProvider.requestUpdates(this);
		listening = true;
	}

	/**
	 * If the client is already listening, only the listener is replaced.
	 */
	public void startListeningWith(LocationListener locationListener) {
		this.startListening();
		this.listener = locationListener;
	}

	public void stopListening() {
		if (listening) {
			gpsProvider.removeUpdates();
			networkProvider.removeUpdates();
			listening = false;
			listener = null;
		}
	}
}
