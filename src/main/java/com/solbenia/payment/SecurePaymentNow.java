/*
 * Shows a checkout summary of cart rows and submits the payment for them. appendData builds the
 * item list and total, either from the food-order JSON saved in the session or from database cart
 * rows, and then adjusts the total for loyalty points according to which intent extra is present:
 * credit_data, loyaltyPay or loyalty. The pay button does one of three things: it sends a stored
 * system token, it tokenizes a card through the Braintree fragment (whose nonce callback then
 * sends the cart), or it hands off to the wallet. sendNonceAndCartForPayment PUTs the cart to the
 * session's cart endpoint, and parseResponse shows a thanks fragment on status 200. In loyalty
 * mode the quantity buttons call the products endpoint, rebuild the list and re-post the cart to
 * refresh the session key, client token and points, sharing nettotal, the cart array and
 * isClickInProgress across callbacks.
 */
package com.solbenia.payment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.MyWallets;
import com.solbenia.services.GPSTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurePaymentNow extends Activity implements View.OnClickListener, PaymentMethodNonceCreatedListener, AsyncTaskCompleteListener {

	ImageView close;
	DatabaseHelper dbHelper;
	AlertManager alert;
	InternetReachability internet;
	SessionManager session;
	HashMap<String, String> userInfo;
	TextView cancelOrder, securePay;
	TextView grossTotal;
	TextView cardTitle, cardHolder, expiry;
	LinearLayout orderItemsLay;
	/**
	 * Cart rows loaded from the database, each a map of column name to value; in food-order mode
	 * appendData clears it and leaves it empty.
	 */
	ArrayList<HashMap<String, String>> allOrders = new ArrayList<HashMap<String, String>>();
	/**
	 * Running money total. appendData only adds to it, so any caller that re-runs appendData must
	 * set it to 0 first, and the loyalty branches then reduce it by loyaltyValue.
	 */
	double nettotal;
	/**
	 * Available points and their money value, read from intent extras or from the loyalty array in
	 * the cart POST response.
	 */
	double loyaltyPoint,loyaltyValue;
	double pointsForPay; // Calculated points need to pay the items
	double oneLoyaltyPoint; //Single loyalty point value
	BraintreeFragment mBraintreeFragment;
	/**
	 * This is 1 while a card is being tokenized, and it blocks a second tokenize from repeated
	 * taps. It is cleared in onStart and on a failed payment response. The systemToken and
	 * points-only paths also set it.
	 */
	int isClickInProgress = 0;
	double latitude, longitude;
	GPSTracker gps;
	/**
	 * Quantity parsed from a row when a plus or minus tap starts; it is sent as the query value.
	 */
	int _qty;
	/**
	 * Set only in food-order mode from the saved session JSON; when it is empty, parseResponse
	 * uses the first cart row's store_id instead.
	 */
	String storeID = "";
	/**
	 * Cart entries built by makeJsonCart; getExistingJSONObject searches this array so a combo row
	 * can attach to its regular entry.
	 */
	JSONArray array = new JSONArray();
	/**
	 * Both values come from the last successful cart POST: the points left after paying the
	 * current total, and the points that total needs, which the plus button compares before adding
	 * a deal.
	 */
	double lastRemainingPoints;
	double singlePoint;
	
	/**
	 * Runs each time the screen becomes visible again, so a pay attempt left pending when the user
	 * moved to another screen does not lock the button.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		isClickInProgress = 0;
	};

	/**
	 * Order matters here. The session must exist before the Braintree fragment because the client
	 * token is read from it, and init must run before the GPS read and appendData because they use
	 * the helpers and views it sets. If the token is rejected, mBraintreeFragment stays null and
	 * generateNonce shows an error instead of tokenizing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secure_payment);

		session = new SessionManager(SecurePaymentNow.this);
		
		try {
			mBraintreeFragment = BraintreeFragment.newInstance(this, session.getClientToken());
			// A tokenize failure lands here; clearing the flag lets the user tap pay again. alert
			// is assigned later in init, but this callback only fires after a tap.
			mBraintreeFragment.addListener(new BraintreeErrorListener() {
				@Override
				public void onError(Exception error) {
					isClickInProgress = 0;
					alert.showAlert("Error!", "There are some issue on server. Please try again.", false, false);
				}
			});
			// mBraintreeFragment is ready to use!
		} catch (InvalidArgumentException e) {
			// There was an issue with your authorization string.
			e.printStackTrace();
		}

		init();

		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		// Type 1 loads only the rows for the intent's store_id; any other type value would load
		// every cart.
		appendData(1);

		// For a loyalty checkout whose value extra is 0 or missing, the cart is posted to fetch
		// the points, a fresh session key and a client token, and the response fills the loyalty
		// labels.
		if(getIntent().hasExtra("loyalty") && (getIntent().getDoubleExtra("value", 0) == 0) ){
			generateSessionAndClientToken();
		}
	}

	/**
	 * Must run before any view or helper is used; userInfo supplies the auth_key that every
	 * request sends.
	 */
	private void init() {

		alert = new AlertManager(SecurePaymentNow.this);
		dbHelper = new DatabaseHelper(this);
		internet = new InternetReachability(SecurePaymentNow.this);
		gps = new GPSTracker(SecurePaymentNow.this);
		userInfo = session.getUserDetails();

		cardTitle = (TextView) findViewById(R.id.card_type);
		cardHolder = (TextView) findViewById(R.id.card_holder);
		expiry = (TextView) findViewById(R.id.expiry_date);

		orderItemsLay = (LinearLayout) findViewById(R.id.orderItemsLay);
		grossTotal = (TextView) findViewById(R.id.grossTotal);

		securePay = (TextView) findViewById(R.id.secure_pay);
		securePay.setOnClickListener(this);

		cancelOrder = (TextView) findViewById(R.id.cancel);
		cancelOrder.setOnClickListener(this);

		close = (ImageView) findViewById(R.id.left_buton);
		close.setOnClickListener(this);

	}

	/**
	 * Receives only the payment PUT response, because the quantity and cart POST requests pass
	 * their own anonymous listeners.
	 */
	@Override
	public void onTaskComplete(String result) {
		Log.d("response", result);
		parseResponse(result);
	}

	/**
	 * On status 200 the data fields are copied into the bundle as strings, using get().toString()
	 * so numeric values also work. The saved temp food data and order id are then cleared, the
	 * thanks fragment is shown and this screen finishes. A missing field throws JSONException
	 * before anything is launched. Any other status, or malformed JSON, re-enables the pay button
	 * and shows a generic error.
	 */
	private void parseResponse(String result) {
		try {
			JSONObject outterObject = new JSONObject(result);

			if (outterObject.getInt("status") == 200) {
				Bundle bundle = new Bundle();
				bundle.putString("order_id", outterObject.getJSONObject("data").getString("orderID"));
				bundle.putString("transactionID", outterObject.getJSONObject("data").getString("transactionID"));
				bundle.putString("isTicket", outterObject.getJSONObject("data").get("isTicket").toString());
				bundle.putString("points_available", outterObject.getJSONObject("data").get("points_available").toString());
				bundle.putString("points_obtain", outterObject.getJSONObject("data").get("points_obtain").toString());
				bundle.putString("points_used", outterObject.getJSONObject("data").get("points_used").toString());
				session.saveTempData("");
				session.saveOrderID("");
				// Food orders take the store from the session JSON; database carts take it from
				// their first row.
				if (storeID.isEmpty()) {
					bundle.putString("store_id", allOrders.get(0).get("store_id"));
				} else {
					bundle.putString("store_id", storeID);
				}
				launchFragment(new PaymentThanks(), bundle);
				finish();
				
				// Every paid cart row's work order is deleted here.
				for (int i = 0; i < allOrders.size(); i++) {
					dbHelper.deleteWorkOrder(allOrders.get(i).get("workorder_id"));
				}

			} else {
				isClickInProgress = 0;
				alert.showAlert("Error!", "There are some issue on server. Please try again.", false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isClickInProgress = 0;
			alert.showAlert("Error!", "There are some issue on server. Please try again.", false, false);
		}
	}
	
	/**
	 * Replaces the content of frame_container using MainActivity's static fragment manager rather
	 * than this activity's, so that field must already be set. commitAllowingStateLoss keeps the
	 * transaction from throwing if the host has already saved its state. The tag is this class's
	 * name, and the back-stack entry has no name.
	 */
	public void launchFragment(Fragment fragment, Bundle bundle) {

		String backStateName = this.getClass().getName();
		FragmentManager fragmentManager = MainActivity.fragmentManager;

		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commitAllowingStateLoss();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Cancel only finishes; unlike the close button, it never deletes the work order.
		case R.id.cancel:
			finish();
			break;

		case R.id.left_buton:
			// Only a loyalty checkout for a work order deletes it when leaving through the back
			// button.
			if(getIntent().hasExtra("loyalty") && getIntent().hasExtra("workorder_id")){
				dbHelper.deleteWorkOrder(getIntent().getStringExtra("workorder_id"));
			}
			onBackPressed();
			break;
			
		// The mode is chosen from intent extras in this order: credit_data (a stored token or card
		// tokenization), then loyaltyPay (hand-off to the wallet), then a plain submit with an
		// empty nonce. The in-progress flag guards the first and last paths only.
		case R.id.secure_pay:
			if (getIntent().hasExtra("credit_data")) {
				if (isClickInProgress == 0) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> creditData = (HashMap<String, String>) getIntent().getSerializableExtra("credit_data");
					// A stored system token is sent directly with tempcard "0"; otherwise the card
					// is tokenized and its nonce comes back asynchronously with tempcard "1".
					if (creditData.containsKey("systemToken")) {
						String systemToken = creditData.get("systemToken");
						isClickInProgress = 1;
						sendNonceAndCartForPayment(systemToken, "0");
					} else {
						generateNonce();
					}
				}
			} else if (getIntent().hasExtra("loyaltyPay")) {
				// Open the wallet with the loyalty points and value, then close this screen
				Bundle bundle = new Bundle();
				bundle.putString("credit", "");
				bundle.putDouble("points", loyaltyPoint);
				bundle.putDouble("value", loyaltyValue);
				bundle.putBoolean("useLoyalty", true);
				bundle.putString("store_id", getIntent().getStringExtra("store_id"));
				launchFragment(new MyWallets(), bundle);
				finish();
			}
			else if (isClickInProgress == 0) {
				isClickInProgress = 1;
				sendNonceAndCartForPayment("", "0");
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The flag is set before tokenizing and stays at 1 until the nonce or the error listener
	 * returns. The expiry must contain a slash; the text before the first slash is used as the
	 * month and the rest as the year.
	 */
	private void generateNonce() {
		if (mBraintreeFragment == null) {
			alert.showAlert("Error!", "There are some issue on server. Please try again.", false, false);
			return;
		}
		isClickInProgress = 1;
		if (getIntent().hasExtra("credit_data")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> creditData = (HashMap<String, String>) getIntent().getSerializableExtra("credit_data");
			
			String expiry = creditData.get("expiry");
			String month = expiry.substring(0, expiry.indexOf("/"));
			String year = expiry.substring(expiry.indexOf("/") + 1, expiry.length());
			
			
			CardBuilder mCardBuilder = new CardBuilder();
			mCardBuilder.cardNumber(creditData.get("cardNumber")); 
			mCardBuilder.expirationMonth(month).expirationYear(year);
			// The result arrives later, in onPaymentMethodNonceCreated or in the error listener
			// added in onCreate.
			Card.tokenize(mBraintreeFragment, mCardBuilder);
		}
	}

	/**
	 * The flag set in generateNonce stays at 1 here; only a failed response or onStart clears it.
	 */
	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		// Send this nonce to your server
		String nonce = paymentMethodNonce.getNonce();
		sendNonceAndCartForPayment(nonce, "1");
	}

	/**
	 * Builds the payment body. Food orders wrap the saved temp data in two levels of brackets.
	 * Database carts wrap makeJsonCart's array in one more level, so both become an array of
	 * arrays.
	 */
	private void sendNonceAndCartForPayment(String nonce, String type){
		// The session key in the path is the one last saved to the session, for example by
		// generateSessionAndClientToken.
		String url = "/api/v1/carts/"+session.getSessionKey();

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("tempcard", type); // "1" when the nonce comes from a freshly tokenized card
		params.put("nonce", nonce);
		// The coordinates stay at 0.0 when GPS could not give a location; the "lang" key carries
		// the longitude.
		params.put("lat", ""+latitude);
		params.put("lang", ""+longitude);

		if(MainActivity.isFoodOrder){
			params.put("foodorder", "1");
			params.put("foodorderID", session.getOrderID());
			params.put("cart", "[["+session.getTempData()+"]]");
		}else{
			params.put("foodorder", "0");
			params.put("foodorderID", "0");
			params.put("cart", "["+makeJsonCart()+"]");
		}

		// useloyalty is "1" for loyaltyPay and loyalty. For credit_data it follows the useLoyalty
		// extra, and with none of these extras the key is left out.
		if (getIntent().hasExtra("loyaltyPay") || getIntent().hasExtra("loyalty")) {
			params.put("useloyalty", "1");
		} else {
			if (getIntent().hasExtra("credit_data")) {
				if (getIntent().getBooleanExtra("useLoyalty", false)) {
					params.put("useloyalty", "1");
				} else {
					params.put("useloyalty", "0");
				}
			}
		}

		// The payment token is kept out of the log
		HashMap<String, String> loggedParams = new HashMap<String, String>(params);
		loggedParams.remove("nonce");
		Log.d("params", loggedParams.toString());

		// When offline, the flag is cleared so the user can retry.
		if(internet.isConnected()){
			RestAPICall mobileAPI = new RestAPICall(SecurePaymentNow.this,
					"PUT", SecurePaymentNow.this, params);
			// This activity is passed as the listener, so the response reaches onTaskComplete and
			// then parseResponse.
			mobileAPI.execute(url, userInfo.get("auth_key"));
		}else{
			isClickInProgress = 0;
			alert.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}

	/**
	 * Scans the cart array for the entry whose workOrderID, compared as a string, matches. It
	 * returns that stored object itself, so the caller's edits show up in the array. It returns
	 * null when nothing matches, and an entry that fails to read is skipped.
	 */
	private JSONObject getExistingJSONObject(String workorderID){
		JSONObject json = null;
		for(int j=0; j < array.length(); j++){
			try {
				json = array.getJSONObject(j);
				if(json.get("workOrderID").toString().equals(workorderID)){
					return json;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the cart array from allOrders on every call. A combo row is never added as its own
	 * entry; it is attached to the entry already built for the same work order id, so that regular
	 * row must come earlier in allOrders. For example, rows [regular W1, combo W1] give one entry
	 * with isCombo "1" and comboData holding the combo fields.
	 */
	private String makeJsonCart(){

		// The array is a field that getExistingJSONObject also reads, so entries from an earlier
		// call must be dropped before rebuilding.
		if(array.length() > 0){
			array =  new JSONArray();
		}


		for (int i = 0; i < allOrders.size(); i++) {
			HashMap<String, String> data = allOrders.get(i);
			JSONObject obj = new JSONObject();
			try {
				// Combo items are attached to their existing regular entry; other items are added as new entries
				if (data.get("type").equals("combo")) {
					JSONObject comboObject = new JSONObject();
					comboObject.put("productName", data.get("product_name"));
					comboObject.put("storeID", data.get("store_id"));
					comboObject.put("workOrderID", data.get("workorder_id"));
					comboObject.put("productID", data.get("product_id"));
					comboObject.put("quantity", data.get("quantity"));
					comboObject.put("dealCount", data.get("dealCount"));
					comboObject.put("userID", data.get("user_id"));
					comboObject.put("storeImage", data.get("brandLogo"));
					comboObject.put("productImage", data.get("image_url"));
					comboObject.put("total", data.get("total"));
					comboObject.put("type", data.get("type")); 					
					comboObject.put("price", data.get("total_price"));
					comboObject.put("productPrice", data.get("product_price"));
					comboObject.put("storeName", data.get("brandName"));
					comboObject.put("discount", data.get("discount"));

					JSONObject existingObj = getExistingJSONObject(data.get("workorder_id"));
					existingObj.put("isCombo", "1");
					existingObj.put("comboData", comboObject);

				} else {
					obj.put("productName", data.get("product_name"));
					obj.put("storeID", data.get("store_id"));
					obj.put("workOrderID", data.get("workorder_id"));
					obj.put("productID", data.get("product_id"));
					obj.put("quantity", data.get("quantity"));
					obj.put("dealCount", data.get("dealCount"));
					obj.put("userID", data.get("user_id"));
					obj.put("storeImage", data.get("brandLogo"));
					obj.put("productImage", data.get("image_url"));
					obj.put("total", data.get("total"));
					obj.put("type", data.get("type")); 
					obj.put("price", data.get("total_price"));
					obj.put("productPrice", data.get("product_price"));
					obj.put("storeName", data.get("brandName"));
					obj.put("isCombo", "0");
					obj.put("discount", data.get("discount"));
					array.put(obj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array.toString();
	}

	@SuppressWarnings("deprecation")
	private void appendData(int type){
		allOrders.clear();
		if(orderItemsLay.getChildCount() > 0){
			orderItemsLay.removeAllViews();
		}

		if(MainActivity.isFoodOrder){
			try{
				JSONObject outterObj = new JSONObject(session.getTempItemData());
				JSONObject dataObj = outterObj.getJSONObject("data");
				JSONArray arr;

				// The saved data either nests the items under items[0].item or holds them directly
				// under item, and storeID is read from the matching level.
				if(dataObj.has("items")){
					storeID = dataObj.getJSONArray("items").getJSONObject(0).getString("store_id");
					arr = dataObj.getJSONArray("items").getJSONObject(0).getJSONArray("item");
				}else{
					storeID = dataObj.getString("store_id");
					arr = dataObj.getJSONArray("item");
				}

				for(int i=0; i < arr.length(); i++){
					View view = getLayoutInflater().inflate(R.layout.lay_itemsorder_view, null);
					view.setTag(i);
					LinearLayout main = (LinearLayout) view.findViewById(R.id.main);
					TextView dealName = (TextView) view.findViewById(R.id.name);
					TextView qty = (TextView) view.findViewById(R.id.qty);
					TextView price = (TextView) view.findViewById(R.id.price);
					JSONObject obj = arr.getJSONObject(i);
					dealName.setText(obj.getString("name"));
					price.setText("$"+String.format(Locale.US, "%.2f", Double.parseDouble(obj.getString("grand_total"))));
					main.setBackgroundColor(Color.parseColor("#F3F3F3"));
					qty.setText(obj.getString("qty"));
					// The shown price is parsed back without its leading "$", so the total sums
					// rounded prices: a grand_total of 4.999 shows $5.00 and adds 5.0.
					nettotal += Double.parseDouble(price.getText().toString().substring(1));
					orderItemsLay.addView(view);
				}

				grossTotal.setText("$" + String.format("%.2f", nettotal));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}else{
			if(type==0){
				allOrders = dbHelper.getAllCarts();
			}else{
				String store_id = getIntent().getStringExtra("store_id");
				allOrders = dbHelper.getAllCarts(Integer.parseInt(store_id));
			}

			for(int i=0; i < allOrders.size(); i++){
				final View view = getLayoutInflater().inflate(R.layout.lay_itemsorder_view, null);
				// The tag holds the row's index into allOrders; the click listeners read it to
				// find the row and pass it on as the view position to remove.
				view.setTag(i);
				LinearLayout main = (LinearLayout) view.findViewById(R.id.main);
				TextView dealName = (TextView) view.findViewById(R.id.name);
				final TextView qtyMinus = (TextView) view.findViewById(R.id.qty_minus);
				final TextView qtyPlus = (TextView) view.findViewById(R.id.qty_plus);
				TextView qty = (TextView) view.findViewById(R.id.qty);	
				TextView price = (TextView) view.findViewById(R.id.price);

				dealName.setText(allOrders.get(i).get("offertitle"));
				price.setText("$"+allOrders.get(i).get("total_price"));

				// Combo items cannot change their quantity
				if (allOrders.get(i).get("type").equals("combo")) {
					main.setBackgroundColor(Color.parseColor("#dfdfdf"));
					qty.setText(allOrders.get(i).get("quantity"));
					qtyMinus.setVisibility(View.INVISIBLE);
					qtyPlus.setVisibility(View.INVISIBLE);
				} else {
					main.setBackgroundColor(Color.parseColor("#F3F3F3"));
					qty.setText(allOrders.get(i).get("dealCount"));
					nettotal += Double.parseDouble(price.getText().toString().substring(1));

					// Quantity buttons are shown only when paying with loyalty points
					if(getIntent().hasExtra("loyalty")){
						qtyMinus.setVisibility(View.VISIBLE);
						qtyPlus.setVisibility(View.VISIBLE);
					}
					qtyMinus.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (qtyMinus.getVisibility() == View.VISIBLE) {
								// The current quantity is sent as qtymin, and the unit price is
								// taken off nettotal at once. A successful response later resets
								// nettotal and recomputes it.
								String quantity = allOrders.get((Integer) view.getTag()).get("quantity");
								_qty = Integer.parseInt(quantity);
								doIncreaseDecreaseQuantity((Integer) view.getTag(), allOrders.get((Integer) view.getTag()).get("workorder_id"),
										"?qtymin=" + _qty);
								String _price = allOrders.get((Integer) view.getTag()).get("price");
								nettotal = nettotal - Double.parseDouble(_price);
							}
						}
					});
					
					qtyPlus.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (qtyPlus.getVisibility() == View.VISIBLE) {
								// singlePoint is the points needed for the whole current total, so
								// another deal is allowed only while the remaining points still
								// cover that amount.
								if(lastRemainingPoints >= singlePoint){
									String quantity = allOrders.get((Integer) view.getTag()).get("quantity");
									_qty = Integer.parseInt(quantity);
									doIncreaseDecreaseQuantity((Integer) view.getTag(), allOrders.get((Integer) view.getTag()).get("workorder_id"),
											"?qtyplus=" + _qty);
									String _price = allOrders.get((Integer) view.getTag()).get("price");
									nettotal = nettotal + Double.parseDouble(_price);
								}else{
									alert.showAlert("Alert!", "You don't have sufficient points to redeem more deals.", false, false);
								}
							}
						}
					});
				}

				orderItemsLay.addView(view);
			}
		}

		// The "##.##" pattern drops trailing zeros: 12.5 shows as "12.5" and 12.0 as "12".
		grossTotal.setText("$" + new DecimalFormat("##.##").format(nettotal));										
		
		if (getIntent().hasExtra("credit_data")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> creditData = (HashMap<String, String>) getIntent().getSerializableExtra("credit_data");
			cardHolder.setText(creditData.get("nameOnCard"));

			// The expiry line is blanked when the value is empty or the text "null".
			if (!creditData.get("expiry").equals("") && !(creditData.get("expiry").equals("null"))) {
				expiry.setText("Expiry: " + creditData.get("expiry"));
			}
			else {
				expiry.setText("");
			}

			if (getIntent().getBooleanExtra("useLoyalty", false)) {
				loyaltyPoint = getIntent().getDoubleExtra("points", 0);
				loyaltyValue = getIntent().getDoubleExtra("value", 0);
				
				// Example: 500 points worth $5 gives 0.01 per point, so an $8 total needs 800
				// points. pointsForPay is computed before the deduction, so it covers the full
				// total.
				oneLoyaltyPoint = loyaltyValue / loyaltyPoint;
				pointsForPay = nettotal / oneLoyaltyPoint;
				
				// The points' value is taken off the total and clamped at 0. A $30 total with $10
				// of points leaves $20 to pay by card, while an $8 total leaves 0, and then the
				// points figure is shown instead.
				if (loyaltyValue > 0) {
					if (nettotal > loyaltyValue) {
						nettotal = nettotal - loyaltyValue;
					} else {
						nettotal = 0;
					}
				}
				
				if(nettotal == 0){
					grossTotal.setText(new DecimalFormat("##.##").format(pointsForPay)+" pts");
				}else{
					grossTotal.setText("$"+new DecimalFormat("##.##").format(nettotal));
				}
			}

		} else if (getIntent().hasExtra("loyaltyPay")) {
			// Points and card together. The balance line shows what remains after the points value
			// is taken off.
			cardTitle.setText("POINTS & PAY");
			loyaltyPoint = getIntent().getDoubleExtra("points", 0);
			loyaltyValue = getIntent().getDoubleExtra("value", 0);
			cardHolder.setText("Points available:   "+ new DecimalFormat("##.##").format(loyaltyPoint));
			oneLoyaltyPoint = loyaltyValue / loyaltyPoint;
			pointsForPay = nettotal / oneLoyaltyPoint;
			
			if (loyaltyValue > 0) {
				if (nettotal > loyaltyValue) {
					nettotal = nettotal - loyaltyValue;
				} else {
					nettotal = 0;
				}
			}
			
			expiry.setText("Balance to be paid:   $"+new DecimalFormat("##.##").format(nettotal));

			if(nettotal == 0){
				grossTotal.setText(new DecimalFormat("##.##").format(pointsForPay)+" pts");
			}
			else if (pointsForPay > 0) {
				// This shows every available point (loyaltyPoint), not pointsForPay, as for
				// example "$20+500 pts".
				grossTotal.setText("$"+new DecimalFormat("##.##").format(nettotal)+"+"+new DecimalFormat("##.##").format(loyaltyPoint)+" pts");
			}
			else{
				grossTotal.setText("$"+new DecimalFormat("##.##").format(nettotal));
			}

		} else if (getIntent().hasExtra("loyalty")) {
			// Points-only checkout: the remaining label is available points minus the points
			// needed, and the needed figure is clamped at 0 before it is shown.
			cardTitle.setText("LOYALTY POINTS");
			loyaltyPoint = getIntent().getDoubleExtra("points", 0);
			loyaltyValue = getIntent().getDoubleExtra("value", 0);
			cardHolder.setTextSize(12);
			cardHolder.setText("Total Loyalty Points available: "+ new DecimalFormat("##.##").format(loyaltyPoint));
			oneLoyaltyPoint = loyaltyValue / loyaltyPoint;
			pointsForPay = nettotal / oneLoyaltyPoint;
			double remainingPoints = loyaltyPoint - pointsForPay;
			expiry.setTextSize(12);
			expiry.setText("Total Loyalty Points remaining (after purchase): "+ new DecimalFormat("##.##").format(remainingPoints));
			securePay.setText("PAY WITH POINTS NOW");
			if(pointsForPay < 0){
				pointsForPay = 0;
			}
			grossTotal.setText(new DecimalFormat("##.##").format(pointsForPay)+" pts");
		}
	}

	/**
	 * Sends a GET to the products endpoint with a query such as "?qtyplus=2" or "?qtymin=2".
	 * Status 204, or 200 with qty "0", removes the row; any other 200 updates the cart row and any
	 * combo row. Both cases then reset nettotal, rebuild through appendData(1) and re-post the
	 * cart to refresh the token and points. A 422 shows the server's message, and any other status
	 * shows a generic error.
	 */
	public void doIncreaseDecreaseQuantity(final int pos, final String workOrderId, String qty) {

		String endPoint = "/api/v1/products/"+workOrderId+qty;

		if (internet.isConnected()) {

			RestAPICall mConn = new RestAPICall(SecurePaymentNow.this, "GET", new AsyncTaskCompleteListener() {

				@Override
				public void onTaskComplete(String result) {
					try {
						JSONObject outterJson = new JSONObject(result);

						if (outterJson.getInt("status") == 204) {
							dbHelper.deleteWorkOrder(workOrderId);
							// The view is removed before appendData, which clears every row view
							// anyway when it rebuilds.
							orderItemsLay.removeViewAt(pos);
							nettotal = 0;
							appendData(1);
							generateSessionAndClientToken();
						} else if (outterJson.getInt("status") == 200) {
							JSONObject innerJSON = outterJson.getJSONObject("data");

							if (innerJSON.getString("qty").equals("0")) {
								dbHelper.deleteWorkOrder(workOrderId);
								orderItemsLay.removeViewAt(pos);
							} else {

								// The row id is read from allOrders at pos before appendData
								// reloads the list, so it still refers to the tapped row.
								dbHelper.updateCart(Integer.parseInt(allOrders.get(pos).get("id")), workOrderId, innerJSON.getString("qty"),
										innerJSON.get("effectedtprice").toString(), innerJSON.get("dealCount").toString(), innerJSON.get("discountprice").toString(), innerJSON.get("actualprice").toString());

								if (innerJSON.has("comboProduct")) {
									// comboProduct may be present but not an object; only an
									// object updates the combo row, and it takes the parent's
									// dealCount.
									if (innerJSON.get("comboProduct") instanceof JSONObject) {
										JSONObject comboJSON = innerJSON.getJSONObject("comboProduct");
										dbHelper.updateComboCart(Integer.parseInt(comboJSON.get("id").toString()), workOrderId, comboJSON.getString("qty"), comboJSON.get("effectedtprice").toString(),
												innerJSON.get("dealCount").toString());
									}
								}

							}
							// appendData only adds to nettotal, so it must be zeroed before the
							// rebuild.
							nettotal = 0;
							appendData(1);
							generateSessionAndClientToken();
							
						} else if (outterJson.getInt("status") == 422) {
							alert.showAlert("Alert!", outterJson.getString("message"), false, false);
						} else {
							alert.showAlert("Error!", "Error, Please try after some time.", false, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);

			mConn.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alert.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	/**
	 * POSTs the current cart, rebuilt from allOrders, as a non-food order. On status 200 it saves
	 * session_key and clientToken so the later payment PUT uses them. When the loyalty array is
	 * not empty, its first entry supplies the points and value. The labels are then filled in the
	 * same way as appendData's loyalty branch, and the two fields the plus button checks are
	 * recorded.
	 */
	private void generateSessionAndClientToken(){

		String url = "/api/v1/carts";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cart", "["+makeJsonCart()+"]");
		params.put("foodorder", "0");

		if(internet.isConnected()){
			RestAPICall mobileAPI = new RestAPICall(SecurePaymentNow.this,
					"POST", new AsyncTaskCompleteListener() {

				@Override
				public void onTaskComplete(String result) {
					try {
						JSONObject outterJson = new JSONObject(result);

						if(outterJson.getInt("status") == 200){
							JSONObject innerObject = outterJson.getJSONObject("data");
							session.saveSessionKey(innerObject.getString("session_key"));
							session.saveClientToken(innerObject.getString("clientToken"));

							JSONArray arr = innerObject.getJSONArray("loyalty");
							if(arr.length() > 0){
								loyaltyPoint = Double.parseDouble(arr.getJSONObject(0).getString("points"));
								loyaltyValue = Double.parseDouble(arr.getJSONObject(0).getString("value"));
								cardTitle.setText("LOYALTY POINTS");
								cardHolder.setTextSize(12);
								cardHolder.setText("Total Loyalty Points available: "+ new DecimalFormat("##.##").format(loyaltyPoint));
								// Example: 1000 points worth $10 gives 0.01 per point, so a $4
								// total needs 400 points and leaves 600; these become singlePoint
								// and lastRemainingPoints.
								oneLoyaltyPoint = loyaltyValue / loyaltyPoint;
								pointsForPay = nettotal / oneLoyaltyPoint;
								double remainingPoints = loyaltyPoint - pointsForPay;
								lastRemainingPoints = remainingPoints;
								singlePoint = pointsForPay;
								expiry.setTextSize(12);
								expiry.setText("Total Loyalty Points remaining (after purchase): "+ new DecimalFormat("##.##").format(remainingPoints));
								securePay.setText("PAY WITH POINTS NOW");
								if(pointsForPay < 0){
									pointsForPay = 0;
								}
								grossTotal.setText(new DecimalFormat("##.##").format(pointsForPay)+" pts");
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, params);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		}else{
			// Offline here only shows the dialog and leaves isClickInProgress as it was.
			alert.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}

}
