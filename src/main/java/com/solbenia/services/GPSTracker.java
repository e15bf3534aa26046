package com.solbenia.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device's last known location once, when it is made. Without a fix, latitude and
 * longitude stay 0.0. CoordinateTrack keeps the providers running so that fix stays current.
 *
 */
public class GPSTracker {
	Context context;
	boolean canGetLocation = false;
	double latitude = 0.0;
	double longitude = 0.0;

	public GPSTracker(Context context) {
		this.context = context;
		getLocation();
	}

	/**
	 * canGetLocation is true when the GPS or the network provider is on and the app may use it.
	 */
	private void getLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
			for (String provider : providers) {
				if (locationManager.isProviderEnabled(provider)) {
					canGetLocation = true;
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						break;
					}
				}
			}
		} catch (SecurityException e) {
			// Location permission not granted.
			canGetLocation = false;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Asks the user to turn location on, and opens the location settings on "Settings". A
	 * non-empty message replaces the default text.
	 */
	public void dialogforFirstLogin(final Context ctx, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Location");
		builder.setMessage(message.isEmpty() ? "Location is not enabled. Do you want to go to the settings menu?" : message);
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
