package com.solbenia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Wraps the "pclub_prefs" preference file that holds the login session and app settings. Every
 * save writes synchronously with commit.
 */
public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;
	// Editor for Shared preferences
	SharedPreferences.Editor editor;
	// Context
	Context _context;
	// Shared pref mode
	int PRIVATE_MODE = 0;
	// Sharedpref file name
	private static final String PREF_NAME = "pclub_prefs";
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "isLoggedIn";
	private static final String KEY_ID = "id";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String KEY_SEX = "sex";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_DOB = "dob";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_AUTH_KEY = "auth_key";
	
	// Constructor
	@SuppressLint("CommitPrefEdits")
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is created here and reused by every setter, each of which commits at once.
		// The lint suppression covers the missing commit in the constructor.
		editor = pref.edit();
	}
	
	/**
	 * Save GCMKey
	 * @param key
	 */
	public void saveGCMKey(String key){
		editor.putString("gcm_key", key);
		// commit
		editor.commit();
	}
	
	/**
	 * 
	 * @return key
	 */
	public String getGCMKey(){
		return pref.getString("gcm_key", "");
	}
	
	/**
	 * Create login session
	 * */
	public void createLoginSession(String id, String email, String image,String authKey,
			String fName, String lName, String sex, String phone,
			String fullName, String userName, String dob, String profile) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);

		// Storing user details in pref
		editor.putString(KEY_ID, id);
		editor.putString(KEY_EMAIL, email);
		editor.putString(KEY_IMAGE, image);
		editor.putString(KEY_AUTH_KEY, authKey);
		editor.putString(KEY_FIRST_NAME, fName);
		editor.putString(KEY_LAST_NAME, lName);
		editor.putString(KEY_SEX, sex);
		editor.putString(KEY_PHONE, phone);
		editor.putString(KEY_FULL_NAME, fullName);
		editor.putString(KEY_USERNAME, userName);
		editor.putString(KEY_DOB, dob);
		// An empty profile leaves any earlier stored profile in place, so it survives the new
		// login. A null profile throws NullPointerException here.
		if(!profile.equals(""))
		editor.putString(KEY_PROFILE, profile);

		// commit
		editor.commit();
	}

	/**
	 * A static final String constant, so using it above its declaration in createLoginSession
	 * compiles and reads the same value.
	 */
	private static final String KEY_FULL_NAME = "fullName";

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		// Keys that were never stored come back as empty strings, so the map always holds all
		// twelve entries.
		HashMap<String, String> user = new HashMap<String, String>();
		// user id
		user.put(KEY_ID, pref.getString(KEY_ID, ""));
		// user email
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));
		// user image
		user.put(KEY_IMAGE, pref.getString(KEY_IMAGE, ""));
		// authKey
		user.put(KEY_AUTH_KEY, pref.getString(KEY_AUTH_KEY, ""));
		// first name
		user.put(KEY_FIRST_NAME, pref.getString(KEY_FIRST_NAME, ""));
		// last name
		user.put(KEY_LAST_NAME, pref.getString(KEY_LAST_NAME, ""));
		// sex
		user.put(KEY_SEX, pref.getString(KEY_SEX, ""));
		// phone
		user.put(KEY_PHONE, pref.getString(KEY_PHONE, ""));
		// full name
		user.put(KEY_FULL_NAME, pref.getString(KEY_FULL_NAME, ""));
		// username
		user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, ""));
		// dob
		user.put(KEY_DOB, pref.getString(KEY_DOB, ""));
		user.put(KEY_PROFILE, pref.getString(KEY_PROFILE, ""));

		// return user
		return user;
	}

	/**
	 * Clear session details
	 * */
	public void logoutUser() {
		// Clearing all user data from Shared Preferences
		editor.clear();
		// Clear wipes the whole preference file, not only the login keys. The GCM key, toggles,
		// saved IP, addresses and temporary cart data all fall back to their defaults, such as
		// sound on and a beacon limit of "5".
		editor.commit();
	}
	
	/**
	 * Save Temp Item Data
	 * @param data
	 */
	public void saveTempItemData(String data){
		editor.putString("tempItem", data);
		editor.commit();
	}
	/**
	 * get Temp Item Data
	 */
	public String getTempItemData(){
		return pref.getString("tempItem", "");
	}
	/**
	 * Save Temp Data
	 * @param data
	 */
	public void saveTempData(String data){
		editor.putString("temp", data);
		editor.commit();
	}
	/**
	 * get Temp Data
	 */
	public String getTempData(){
		return pref.getString("temp", "");
	}
	
	/**
	 * Save Order ID
	 * @param orderID
	 */
	public void saveOrderID(String orderID){
		editor.putString("orderID", orderID);
		editor.commit();
	}
	
	/**
     * Get Order ID
     */
    public String getOrderID(){
        return pref.getString("orderID", "");
    }

	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn() {
		// False until createLoginSession runs, and false again after logoutUser.
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * @param token
	 */
	public void saveToken(String token) {
		// This is the same key that createLoginSession writes the auth key to, so getToken and the
		// auth_key entry of getUserDetails always read one value.
		editor.putString(KEY_AUTH_KEY, token);
		editor.commit();

	}

	/**
	 * @return token
	 */
	public String getToken() {
		return pref.getString(KEY_AUTH_KEY, "");
	}

	/**
	 * has saved categories
	 * 
	 * @return boolean flag
	 */
	public boolean hasSavedPreferences() {
		return pref.getBoolean("has_categories", false);
	}

	public void savePreferences(boolean flag) {
		// Set Preferences flag
		editor.putBoolean("has_categories", flag);
		editor.commit();
	}

	/**
	 * The key is chosen by the caller and shares the file with the fixed keys, so a matching name
	 * overwrites that setting. Logout clears these flags too.
	 */
	public void saveDialogvalue(String Key, boolean flag) {
		editor.putBoolean(Key, flag);
		editor.commit();
	}

	public boolean getsavedDialogvalue(String key) {
		return pref.getBoolean(key, false);
	}
	
	/**
	 * Save IP address
	 * 
	 * @param IP
	 *            : IP address
	 */
	public void saveIP(String IP) {
		editor.putString("ip", IP);
		editor.commit();
	}
	
	/**
	 * Get IP address
	 */
	public String getIP() {
		return pref.getString("ip", "api.example");
	}
	
	
	/**
	 * Save beacon notification limit
	 * 
	 * @param limit
	 *          
	 */
	public void saveBeaconNotificationLimit(String limit) {
		editor.putString("beacon_limit", limit);
		editor.commit();
	}
	
	/**
	 * Get beacon limit
	 */
	public String getBeaconNotificationLimit() {
		// The limit is kept as a string and reads as "5" until one is saved.
		return pref.getString("beacon_limit", "5");
	}
	
	
	/**
	 * is beacon limit ON
	 */
	public boolean isBeaconLimtiOn() {
		return pref.getBoolean("beacon_toggle", false);
	}
	
	/**
	 * Save beacon limit ON flag
	 */
	public void saveBeaconLimtiOn(boolean value) {
		editor.putBoolean("beacon_toggle", value);
		editor.commit();
	}
	
	/**
	 * is PUSH ON
	 */
	public boolean isPushOn() {
		return pref.getBoolean("push_toggle", false);
	}
	
	/**
	 * Save PUSH ON flag
	 */
	public void savePushOn(boolean value) {
		editor.putBoolean("push_toggle", value);
		editor.commit();
	}
	
	/**
	 * is Beacon Sound ON
	 */
	public boolean isBeaconSoundOn() {
		// Sound defaults to on, while the push and beacon limit toggles default to off.
		return pref.getBoolean("tune_toggle", true);
	}
	
	/**
	 * Save beacon sound flag
	 */
	public void saveBeaconSound(boolean value) {
		editor.putBoolean("tune_toggle", value);
		editor.commit();
	}
	
	/**
	 * save position ID
	 * 
	 * @param pos
	 */
	
	public void savePosition(String pos) {
		editor.putString("position", pos);
		editor.commit();
	}
	
	/**
	 * Save Billing Address
	 * @param billingAddress
	 */
	public void saveBillingAddress(String billingAddress){
	    editor.putString("billing", billingAddress);
	    editor.commit();
	}
	
	/**
     * Save Shipping Address
     * @param shippingAddress
     */
    public void saveShippingAddress(String shippingAddress){
        editor.putString("shipping", shippingAddress);
        editor.commit();
    }
    
    /**
     * get Shipping Address
     */
    public String getShippingAddress(){
       return  pref.getString("shipping", "");
    }
    
    /**
     * get Billing Address
     */
    public String getBillingAddress(){
       return  pref.getString("billing", "");
    }
	
	/**
	 * get Position Id
	 * 
	 */
	public String getPosition() {
		return pref.getString("position", "");
	}
	
	/**
	 * Save Client Token
	 * 
	 * @param token
	 */
	public void saveClientToken(String token) {
		editor.putString("clientToken", token);
		editor.commit();
	}
	
	/**
	 * Get Client Token
	 */
	public String getClientToken() {
		return pref.getString("clientToken", "");
	}
	
	/**
     * Save Session Key
     * 
     * @param key
     */
    public void saveSessionKey(String key) {
        editor.putString("session_key", key);
        editor.commit();
    }
    
    /**
     * Get Session Key
     */
    public String getSessionKey() {
        return pref.getString("session_key", "");
    }
    
	
	/**
     * Save Temporary cart data
     * @param temp_order
     */
    public void saveTempOrderData(String temp_order) {
        editor.putString("temp_order", temp_order);
        editor.commit();
    }
    
    /**
     * Get Temporary Order Data
     */
    public String getTempOrderData() {
        return pref.getString("temp_order", "");
    }
}
