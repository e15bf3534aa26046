package com.solbenia.apis;

/**
 * Listener that receives the result of a background call on the UI thread.
 *
 */
public interface AsyncTaskCompleteListener {

	/**
	 * Called with the reply text: a response body, or a bare status code such as "204".
	 */
	void onTaskComplete(String result);

}
