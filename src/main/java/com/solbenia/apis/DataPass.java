/*
 * Callback contract that hands a JSONObject to whatever class implements it.
 */
package com.solbenia.apis;

import org.json.JSONObject;

/**
 * Interface for DataPass.
 *
 */
public interface DataPass {
	
	void passData(JSONObject jsonObject);

}
