package com.solbenia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The location service: while it runs (from MainActivity's start until logout or
 * MainActivity's end) it keeps the GPS and network providers updating, so the last known
 * location that GPSTracker reads stays current.
 *
 */
public class CoordinateTrack extends Service {
	LocationManager locationManager;

	LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// The system keeps the fix as the provider's last known location.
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
	};

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
			for (String provider : providers) {
				if (locationManager.isProviderEnabled(provider)) {
					// At most once a minute, and only after a move of 10 metres.
					locationManager.requestLocationUpdates(provider, 60000, 10, listener);
				}
			}
		} catch (SecurityException e) {
			// Location permission not granted: nothing is tracked.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(listener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
