package com.solbenia.apis;

/**
 * Listener notified with the key of a tapped row.
 *
 */
public interface ClickEventListener {

	void onEventGenerate(String key);

}
