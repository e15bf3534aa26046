package com.solbenia.apis;

import java.util.HashMap;

/**
 * Result callback of BeaconGEOAPICall, called on the UI thread.
 *
 */
public interface BeaconAPIComplete {

	/**
	 * type: "1" work order popup, "2" PSA popup, "101" food order, "3" no data, "4" error,
	 * "5" notify. values holds the strings the matching popup reads.
	 */
	void onComplete(String type, HashMap<String, String> values);

}
