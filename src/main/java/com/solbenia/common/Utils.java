/*
 * Scans the processes that ActivityManager reports as running for one whose name equals this app's
 * package name and whose importance is foreground.
 */
package com.solbenia.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Shared checks.
 *
 */
public class Utils {

	/**
	 * True when a process of this app runs with foreground importance.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list counts as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name must equal the package name exactly, so a process with a suffixed name
			// never matches.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
