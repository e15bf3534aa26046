/*
 * Asks the system ConnectivityManager for the active network and reports a connection only when
 * one exists and is connected; a missing service counts as offline.
 */
package com.solbenia.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 *
 */
public class InternetReachability {
	Context context;

	public InternetReachability(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
