/*
 * Shows a food-order checkout in a dialog, built from an order JSON string passed in the launching
 * intent. onCreate parses that JSON into an order id, a store id, brand text, a QR image and a
 * list of Product rows, then wires up the dialog's buttons. Paying in the app posts a cart to the
 * carts endpoint, saves the returned session data, and then either returns a bundle to the caller
 * or opens the payment fragment. Paying in store posts the seller PIN, amount and transaction id
 * to the offlines endpoint. Most exits report back through goBack with an action string.
 */
package com.solbenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.models.Option;
import com.solbenia.models.Orders;
import com.solbenia.models.Product;
import com.solbenia.payment.SelectPayment;
import com.solbenia.util.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFoodPopup extends Activity {
	
	ImageLoader imgLoader;
	AlertManager alertManager;
	InternetReachability internet;
	DatabaseHelper dbHelper;
	Dialog mDialog;
	SessionManager session;
	/**
	 * Raw order JSON taken from the intent's data map. onCreate, makeJsonCart and
	 * getOrderedItemDetails each parse it again, and the in-app flow stores it in the session
	 * unchanged.
	 */
	String jsonData;
	HashMap<String, String> userInfo = new HashMap<String, String>();
	/**
	 * orderID and storeID stay empty if the JSON lacks them, and they are then sent as-is by the
	 * cart, offline and notify requests.
	 */
	String orderID = "";
	String storeID = "";
	String brandDesc = "";
	/**
	 * onCreate sets this from the JSON shape: a data.items array means beacon, otherwise userWish.
	 * After a successful in-app cart post, beacon returns a bundle to the caller and userWish
	 * opens the payment fragment.
	 */
	String viewType = "beacon";
	/**
	 * Holds the loyalty value from the last successful cart response, as a string.
	 */
	String loyaltyData;
	
	/**
	 * Copies the intent's data map into a new Orders object key by key. qty must parse as an int,
	 * so a missing or non-numeric value throws NumberFormatException.
	 */
	private void convertHashMapToModel(){
		@SuppressWarnings("unchecked")
		HashMap<String, String> data =  (HashMap<String, String>) getIntent().getSerializableExtra("data");
		Orders order = new Orders();
		order.setQr(data.get("barcode"));
		order.setProduceID(data.get("product_id"));
		order.setStoreID(data.get("store_id"));
		order.setLogo(data.get("logo"));
		order.setBrand(data.get("brand"));
		order.setName(data.get("name"));
		order.setDescription(data.get("description"));
		order.setExtraItemTotalPrice(data.get("extraItem_totalPrice"));
		order.setProductTotalPrice(data.get("product_totalPrice"));
		order.setGrandTotal(data.get("grand_total"));
		order.setQty(Integer.parseInt(data.get("qty")));
		order.setOrderId(data.get("order_id"));
		order.setTaxAmount(data.get("tax_amount"));
		order.setDescription(data.get("description"));
		order.setImg(data.get("image"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgLoader = new ImageLoader(this);
		alertManager = new AlertManager(this);
		internet = new InternetReachability(this);
		dbHelper = new DatabaseHelper(this);
		session = new SessionManager(this);
		userInfo = session.getUserDetails();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> data =  (HashMap<String, String>) getIntent().getSerializableExtra("data");
		// The launching intent must carry a serializable HashMap under data, whose own data entry
		// holds the order JSON. Without the map, data.get throws NullPointerException.
		jsonData = data.get("data");
		mDialog = new Dialog(BuyFoodPopup.this, R.style.DialogSlideAnim);
		// Back presses do not dismiss the dialog, so leaving goes through the close icon or one of
		// the purchase flows, which finish the activity.
		mDialog.setCancelable(false);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_finalize_order);
		ImageView close = (ImageView)mDialog.findViewById(R.id.close);
		final ImageView webview_close = (ImageView)mDialog.findViewById(R.id.webview_close);
		final TextView ItemName = (TextView)mDialog.findViewById(R.id.itemName);
		final TextView newPrice = (TextView)mDialog.findViewById(R.id.newPrice);
		final TextView btnTerms = (TextView)mDialog.findViewById(R.id.btn_terms);
		TextView buyInStore = (TextView)mDialog.findViewById(R.id.buy_instore);
		TextView buyInApp = (TextView)mDialog.findViewById(R.id.buy_inapp);
		final ImageView imgBarcode = (ImageView)mDialog.findViewById(R.id.img_barcode);
		ImageView offline_close = (ImageView)mDialog.findViewById(R.id.offline_close);
		final RelativeLayout layTerms = (RelativeLayout)mDialog.findViewById(R.id.lay_terms);
		final RelativeLayout layOffline = (RelativeLayout)mDialog.findViewById(R.id.layout_offline);
		final WebView mWebView =(WebView)mDialog.findViewById(R.id.webView);
		
		final EditText selletPin = (EditText)mDialog.findViewById(R.id.seller_pin);
		final EditText amount = (EditText)mDialog.findViewById(R.id.amount);
		final EditText transaction_id = (EditText)mDialog.findViewById(R.id.transaction_id);
		TextView submit = (TextView)mDialog.findViewById(R.id.sellet_confirm);
		final LinearLayout lay_items = (LinearLayout)mDialog.findViewById(R.id.lay_items);
		
		// Two JSON shapes are accepted. In the beacon shape, data.items[0] holds order_id,
		// store_id, qrurl, brandName and brandDescription. Otherwise data holds order_id, store_id
		// and qrurl, and the brand fields come from data.item[0]. A JSONException stops parsing
		// where it happens and leaves the remaining fields at their defaults.
		try {
			JSONObject obj = new JSONObject(jsonData);
			JSONObject dataObj;
			if (obj.getJSONObject("data").has("items")) {
				viewType = "beacon";
				dataObj = obj.getJSONObject("data").getJSONArray("items").getJSONObject(0);
				orderID = dataObj.getString("order_id");
				storeID = dataObj.getString("store_id");
				imgLoader.DisplayImage(dataObj.getString("qrurl"), imgBarcode);
			} else {
				viewType = "userWish";
				dataObj = obj.getJSONObject("data").getJSONArray("item").getJSONObject(0);
				orderID = obj.getJSONObject("data").getString("order_id");
				storeID = obj.getJSONObject("data").getString("store_id");
				imgLoader.DisplayImage(obj.getJSONObject("data").getString("qrurl"), imgBarcode);
			}
			ItemName.setText(dataObj.getString("brandName"));
			brandDesc = dataObj.getString("brandDescription");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		amount.addTextChangedListener(new TextWatcher() {
			// Formats with a period as the decimal separator whatever the device locale, so the
			// result matches the pattern the watcher checks.
			DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reformat the typed digits as a dollar amount in cents
				if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
					// Example: typing 1, 2, 5 gives "$0.01", then "$0.012", which is reduced to 12
					// cents as "$0.12", then "$0.125", which is reduced to 125 cents as "$1.25".
					// Text with no digits is left untouched.
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					if (userInput.length() > 0) {
						Float in = Float.parseFloat(userInput);
						float dollars = (in / 100);
						// setText calls this listener again, but the new text already matches the
						// pattern, so the call stops there. The cursor then moves to the end so
						// typing keeps appending digits.
						amount.setText("$"+dec.format(dollars));
						amount.setSelection(amount.getText().length());
					}
				}
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before finishing so its window does not outlive the
				// activity. The caller receives action close with no bundle.
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				goBack("close", null, "");
			}
		});
		
		buyInApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "/api/v1/carts";
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	// The cart param is the single cart object from makeJsonCart wrapped in two array
	        	// levels, giving a JSON array that holds one array of one cart.
	        	params.put("cart", "[["+makeJsonCart()+"]]");
	        	params.put("foodorder", "1");
	        	if(internet.isConnected()){
		        	RestAPICall mobileAPI = new RestAPICall(BuyFoodPopup.this, "POST", new AsyncTaskCompleteListener() {
						
						@Override
						public void onTaskComplete(String result) {
							// Only a status of 200 acts. Other statuses and unparsable bodies
							// leave the dialog as it is.
							try {
								JSONObject outterJson = new JSONObject(result);
								if (outterJson.getInt("status") == 200) {
									JSONObject innerObject = outterJson.getJSONObject("data");
									session.saveSessionKey(innerObject.getString("session_key"));
									session.saveClientToken(innerObject.getString("clientToken"));
									loyaltyData = innerObject.get("loyalty").toString();
									if(mDialog != null && mDialog.isShowing()){
										mDialog.dismiss();
									}
									// The cart, the raw order JSON and the order id are kept in
									// the session alongside the new session key and client token.
									// makeJsonCart runs again on the unchanged jsonData and yields
									// the same cart string.
									session.saveTempData(makeJsonCart());
									session.saveTempItemData(jsonData);
									session.saveOrderID(orderID);
									Bundle bundle = new Bundle();
									bundle.putString("store_id", storeID);
									bundle.putString("loyaltyData", innerObject.get("loyalty").toString());
									bundle.putString("foodorder", "1");
									// The same bundle, holding the store id, loyalty and foodorder
									// 1, goes to the caller for beacon orders or becomes the
									// payment fragment's arguments for userWish orders.
									if (viewType.equals("beacon")){
										goBack("foodorder", bundle, "");
									} else if (viewType.equals("userWish")){
										proceesForBuy(bundle);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, params);
		        	// The auth_key from the stored user details is passed with the URL to
		        	// RestAPICall.
		        	mobileAPI.execute(url, userInfo.get("auth_key"));
		        } else {
		        	alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		        }
			}
		});
		
		
		
		btnTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Terms shows brandDesc, the brand description parsed in onCreate, wrapped in a
				// minimal HTML page. It stays empty if parsing failed before that field.
				if(layTerms.getVisibility() == View.GONE){
					layTerms.setVisibility(View.VISIBLE);
				}
				String html = "<html><head></head><body>"+brandDesc+"</body></html>";	
				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
				
			}
		});
		
		webview_close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(layTerms.getVisibility() == View.VISIBLE){
					layTerms.setVisibility(View.GONE);
				}
			}
		});
		
		buyInStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Buy in store only reveals the offline form; the request is sent from the submit
				// button.
				if(layOffline.getVisibility() == View.GONE){
					layOffline.setVisibility(View.VISIBLE);
				}
			}
		});
		
		offline_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(layOffline.getVisibility() == View.VISIBLE){
					layOffline.setVisibility(View.GONE);
				}
			}
		});
		
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The field holds "$x.xx", so substring(1) drops the "$". The length check must
				// come first, because an empty field or a lone "$" would throw. Amounts below
				// 1.00 are rejected.
				if (amount.getText().length() <= 1 || (Float.parseFloat(amount.getText().toString().substring(1)) < 1)){
					alertManager.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
				} else {
					
					// Only the length is checked: the PIN needs at least six characters.
					if (selletPin.getText().length() < 6){
						alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN.", false, false);
					} else if (transaction_id.getText().toString().equals("")){
						alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
					} else {
						
					
						String endPoing = "/api/v1/offlines";
						HashMap<String, String> params = new HashMap<String, String>();
						// Offline payment sends orderID as both order_id and foodorderID, with
						// workorderid fixed at 0. The amount goes without its leading dollar sign,
						// so "$12.50" is sent as "12.50".
						params.put("order_id", orderID);
						params.put("foodorderID", orderID);
						params.put("workorderid", "0");
						params.put("pin", selletPin.getText().toString());
						params.put("foodorder", "1");
						params.put("amount", amount.getText().toString().substring(1));
						params.put("store_id", storeID);
						params.put("transaction_id", transaction_id.getText().toString());
						RestAPICall apiCall = new RestAPICall(BuyFoodPopup.this, "POST", new AsyncTaskCompleteListener() {
							
							@Override
							public void onTaskComplete(String result) {
								try {
									JSONObject outterJson = new JSONObject(result);
									// On 200 the server message appears in a success alert, whose
									// OK closes the dialog and returns action offline. Status 500
									// gets a fixed message, and any other status shows the
									// server's message.
									if (outterJson.getInt("status") == 200){						
										showLoyaltyAlert(outterJson.getString("message"));
										layOffline.setVisibility(View.GONE);
									} else if (outterJson.getInt("status") == 500) {
										alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
									} else {
										alertManager.showAlert("Error!", outterJson.getString("message"), false, false);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The PIN is cleared after every response, including one whose
								// body fails to parse, so each submit needs it entered again.
								selletPin.setText("");
							}
						}, params);
						apiCall.execute(endPoing, userInfo.get("auth_key"));		
					}
				}
			}
		});
		
		
		// Cart items
		
		if(lay_items.getChildCount() > 0){
			// The item list is emptied before filling, so only rows built from the parsed JSON
			// appear.
			lay_items.removeAllViews();
		}
		double totalPrice = 0.0;
		// Each product's grand_total is shown on its row and added to the total; for example, rows
		// of 4.50 and 3.25 give a total of 7.75. Each row's edit link is hidden. If the JSON fails
		// to parse, the list is empty and the total is zero.
		List<Product> orderedItems = getOrderedItemDetails(jsonData);
		for(int i=0; i<orderedItems.size();i++){
			ImageView icon;
			TextView name;
			TextView itemPrice;
			TextView edit;
			
			View parentView = getLayoutInflater().inflate(R.layout.adapter_your_order,null);
			Product product = orderedItems.get(i);
			
			name = (TextView)parentView.findViewById(R.id.name);
			name.setText(product.getName());
		
			icon = (ImageView)parentView.findViewById(R.id.icon);
			imgLoader.DisplayImage(product.getImage(), icon);
			itemPrice = (TextView)parentView.findViewById(R.id.price_item);
			double actualPrice = Double.valueOf(product.getGrandTotal());
			
			itemPrice.setText("$"+String.format("%.2f", actualPrice));
			totalPrice += actualPrice;
			edit = (TextView)parentView.findViewById(R.id.edit);
			edit.setVisibility(View.GONE);
			
			lay_items.addView(parentView);
		}
		newPrice.setTextSize(22);
		newPrice.setText("$"+String.format("%.2f", totalPrice));
		mDialog.show();
		// Runs once, when the dialog first shows. It is skipped when offline, and its response is
		// ignored.
		if (savedInstanceState == null) {
			doNotifyWordorder(orderID);
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed first.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Sends a GET to the beacondetects endpoint with the given id in the path and type=2, and no
	 * params; the callback does nothing.
	 */
	private void doNotifyWordorder(String workorderId) {
		String url = "/api/v1/beacondetects/"+workorderId+"?type=2";
    	if(internet.isConnected()){
    		
        	RestAPICall mobileAPI = new RestAPICall(BuyFoodPopup.this, "GET", new AsyncTaskCompleteListener() {
				
				@Override
				public void onTaskComplete(String result) {
					
				}
			},null);
        	mobileAPI.execute(url, userInfo.get("auth_key"));
        }
	}

	/**
	 * Builds the single cart object posted to the carts endpoint. Beacon JSON supplies the fields
	 * from data.items[0] and the brand from brandName, while the other shape reads them from data
	 * itself and the brand from brand. If a key is missing, fields read before it keep their
	 * values and the rest keep the defaults set here, such as qty 0.
	 */
	private String makeJsonCart(){
		String orderID = "";
		String qty = "0";
		String grandTotalPrice = "";
		String storeID = "";
		String tax_amount = "";
		String discount = "";
		String logo = "";
		String brandName = "";
		JSONObject innerObj;
		try {
			JSONObject tempObj = new JSONObject(jsonData);
			if (tempObj.getJSONObject("data").has("items")) {
				innerObj = tempObj.getJSONObject("data").getJSONArray("items").getJSONObject(0);
				brandName = innerObj.getString("brandName");
			} else {
				innerObj = tempObj.getJSONObject("data");
				brandName = innerObj.getString("brand");
			}
			orderID = innerObj.getString("order_id");
			qty = innerObj.getString("qty");
			grandTotalPrice = innerObj.getString("grand_total");
			storeID = innerObj.getString("store_id");
			tax_amount = innerObj.getString("tax_amount");
			discount = innerObj.getString("discount");
			logo = innerObj.getString("logo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Product-level fields are sent empty or as 0. Both total and price carry the order's
		// grand_total, and userID comes from the stored user details.
		JSONObject obj = new JSONObject();

		try {
			
			obj.put("productName", "");
			obj.put("storeID", storeID);
			obj.put("workOrderID", "0");
			obj.put("productID", "");
			obj.put("quantity", ""+qty);
			obj.put("dealCount", "0");
			obj.put("userID", userInfo.get("id"));
			obj.put("storeImage", logo);
			obj.put("productImage", "");
			obj.put("total", ""+grandTotalPrice);
			obj.put("type", "0");
			obj.put("price", ""+grandTotalPrice);
			obj.put("productPrice", "");
			obj.put("storeName", brandName);
			obj.put("isCombo", "0");
			obj.put("discount", discount);
			obj.put("offerTitle", "0");
			obj.put("tax_amount", tax_amount);
			obj.put("order_id", orderID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	return obj.toString();
	}
	
	
	/**
	 * The alert cannot be cancelled, so the user must press OK, which closes the order dialog and
	 * returns action offline to the caller.
	 */
	private void showLoyaltyAlert(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Success!");
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
	            goBack("offline", null, "");
	        }
	    });
		builder.show();
	}
	
	/**
	 * Returns RESULT_OK with the extras action, data and type, then finishes. The actions used
	 * here are close, foodorder and offline, and type is always empty from these callers.
	 */
	public void goBack(String action, Bundle data, String type) {
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra("action",action);
	    returnIntent.putExtra("data", data);
	    returnIntent.putExtra("type", type);
	    setResult(RESULT_OK,returnIntent);
	    finish();
	}
	
	/**
	 * Builds one Product per entry in the item array: data.items[0].item for beacon JSON,
	 * data.item otherwise. A JSONException ends parsing, and the products built before it are
	 * still returned.
	 */
	private List<Product> getOrderedItemDetails(String jsonitem){
		List<Product> orderedItems;
		orderedItems = new ArrayList<Product>();
		try {
			JSONObject outterObj = new JSONObject(jsonitem);
			JSONArray outterArray;
			if (outterObj.getJSONObject("data").has("items")) {
				outterArray = outterObj.getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONArray("item");
			} else {
				outterArray = outterObj.getJSONObject("data").getJSONArray("item");
			}
			
			for(int i=0; i<outterArray.length(); i++){
				JSONObject innerObj = outterArray.getJSONObject(i);
				Product product = new Product();
				product.setName(innerObj.getString("name"));
				product.setPrice(innerObj.getString("price"));
				product.setGrandTotal(innerObj.getString("grand_total"));
				// affectedPrice is the per-unit price, grand_total divided by qty; for example,
				// 9.00 over 3 gives 3.0. qty is promoted to double, so a qty of 0 gives Infinity
				// instead of throwing.
				int Qty = Integer.parseInt(innerObj.getString("qty"));
				double grandPrice = Double.parseDouble(innerObj.getString("grand_total"));
				double affectedPrice = grandPrice/Qty;
				product.setAffectedPrice(""+affectedPrice);
				product.setExtItemPrice("0.0");
				// A product without is_added counts as checked; when the key is present, only the
				// value 1 checks it.
				if(innerObj.has("is_added")){
					product.setChecked(innerObj.get("is_added").toString().equals("1"));
				} else {
					product.setChecked(true);
				}
				product.setQty(innerObj.getString("qty"));
				product.setProduct_id(innerObj.get("product_id").toString());
				product.setImage(innerObj.getString("image"));
				product.setSku(innerObj.getString("sku"));
				product.setDescription(innerObj.getString("description"));
				product.setThumb(innerObj.getString("thumb"));
				product.setItem_total_price(innerObj.getString("item_total_price"));
				product.setSub_item_total_price(innerObj.getString("sub_item_total_price"));
				product.setP_type(innerObj.getString("p_type"));
				ArrayList<Option> childs = new ArrayList<Option>();
				JSONArray innerArray = innerObj.getJSONArray("options");
				for(int j=0; j<innerArray.length(); j++){
					JSONObject productObj = innerArray.getJSONObject(j);
					Option child = new Option();
					// Options with is_included 1 become defaults with first char A, and all
					// others, including ones without the key, get B. Unlike is_included, is_added
					// and qty are required on each option, and qty must parse as an int.
					if(productObj.has("is_included")){
						child.setDefault(productObj.getString("is_included").equals("1"));
						if(productObj.getString("is_included").equals("1")){
							child.setFirstChar('A');
						} else {
							child.setFirstChar('B');
						}
					} else {
						child.setDefault(false);
						child.setFirstChar('B');
					}
					child.setId(productObj.getString("id"));
					child.setTitle(productObj.getString("title"));
					child.setPrice(productObj.getString("price"));
					child.setIsAdded(productObj.get("is_added").toString().equals("1"));
					child.setQty(Integer.parseInt(productObj.get("qty").toString()));
					child.setProduct_id(productObj.get("product_id").toString());
					childs.add(child);
				}
				product.setChilds(childs);
				orderedItems.add(product); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return orderedItems;
	}
	
	/**
	 * Puts SelectPayment with the order bundle into MainActivity's frame_container through its
	 * static fragmentManager, adds it to the back stack, then finishes this activity.
	 * commitAllowingStateLoss does not throw if that manager's state has already been saved, as it
	 * may be while this activity covers MainActivity.
	 */
	private void proceesForBuy(Bundle orderData) {
		Fragment fragment = new SelectPayment();
		String backStateName = fragment.getClass().getName();
		fragment.setArguments(orderData);
		MainActivity.fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, 
				backStateName).addToBackStack(null).commitAllowingStateLoss();
		finish();
	}
}
