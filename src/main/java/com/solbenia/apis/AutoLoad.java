package com.solbenia.apis;

/**
 * Listener asked for the next page when a list binds its last row.
 *
 */
public interface AutoLoad {

	void onAutoLoadEventFire();

}
