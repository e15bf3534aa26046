package com.solbenia.apis;

/**
 * Listener notified when an item is found.
 *
 */
public interface ListItemClickListener {
	
	/**
	 * Called with the position found; no range is enforced here.
	 */
	void onItemFound(int mLocation);

}
