package com.synoza.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * Location updates of one provider (GPS or network), forwarded to a {@link LocationListener}
 * together with the previous fix of this provider.
 */
public class LocationProvider implements android.location.LocationListener {

    public enum ProviderType {
        GPS(LocationManager.GPS_PROVIDER),
        NETWORK(LocationManager.NETWORK_PROVIDER);

        private final String providerName;

        ProviderType(String providerName) {
            this.providerName = providerName;
        }
    }

    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    private final String tag = getClass().getName();
    private final Context context;
    private final LocationManager locationManager;
    private final String providerName;

    private LocationListener listener;
    private Location lastLocation;
    private long lastTime;

    public LocationProvider(Context context, ProviderType type) {
        this.context = context;
        this.providerName = type.providerName;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates from this provider when it is enabled and the location permission is granted.
     */
    public void requestUpdates(LocationListener listener) {
        this.listener = listener;
        if (locationManager == null || !hasPermission()) {
            Log.w(tag, "No location manager or permission for " + providerName);
            return;
        }
        try {
            if (!locationManager.isProviderEnabled(providerName)) {
                Log.d(tag, "Location provider not enabled: " + providerName);
                return;
            }
            locationManager.requestLocationUpdates(providerName, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(tag, "Could not request updates from " + providerName + ": " + e.getLocalizedMessage());
        }
    }

    public void removeUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.w(tag, "Could not remove updates from " + providerName + ": " + e.getLocalizedMessage());
            }
        }
        listener = null;
    }

    private boolean hasPermission() {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        return LocationManager.NETWORK_PROVIDER.equals(providerName) && granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        if (listener != null) {
            listener.onLocationChanged(lastLocation, lastTime, location, now);
        }
        lastLocation = location;
        lastTime = now;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
