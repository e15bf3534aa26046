/*
 * Shows one store's order screen in two modes chosen by the arguments. Without an "orders" key, it
 * lists the local cart rows for the store, lets the user change quantities through the server and
 * starts checkout. With that key, it loads a placed order from the server, shows its items and
 * status, and offers PIN-confirmed collection or cancellation. Store, order, address and cart
 * requests pass this fragment as their listener, so their replies all reach parseResponse, and the
 * shared type field, set before each request, picks how a reply is read: 1 store detail, 2 cart
 * upload, 4 order detail, 5 addresses. Checkout runs pay now, address fetch, address popup, cart
 * upload, then the payment screen.
 */
package com.solbenia.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.WebViewActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.MyAddresses;
import com.solbenia.util.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for its own buttons and as the shared network callback. The view
 * fields are bound once in init, so init must run before any handler or reply touches them.
 */
public class OrderSummary extends Fragment implements OnClickListener, AsyncTaskCompleteListener {

	TextView collectNow, cancel_collect, readMore, payNow, grossTotal, description, storeName, address, orderStatus, cancel, cancel_order;
	LinearLayout orderItemsLay, layPurchase, layCollect, layStatus;
	/**
	 * Running sum of row prices. Both row builders add to it without resetting it, so it is zeroed
	 * first, by onStart and by the quantity callbacks before they rebuild.
	 */
	double nettotal;
	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	/**
	 * Current rows: cart maps from DatabaseHelper in cart mode, or maps built from the order
	 * detail reply in order mode. Rows are addressed by list index, which each cart row view keeps
	 * as its tag.
	 */
	ArrayList<HashMap<String, String>> allOrders = new ArrayList<HashMap<String,String>>();
	DatabaseHelper dbHelper;
	/**
	 * Holds whichever custom dialog was shown last; the collect, details and address dialogs all
	 * reuse this one field, and their close listeners dismiss through it.
	 */
	Dialog mDialog;
	String _storeName, storeAddress, storeDesc;
	ImageView img, background;
	RelativeLayout topLay;
	HashMap<String, String> userInfo = new HashMap<String, String>();
	/**
	 * Selects the parseResponse branch for the next reply delivered to this fragment. It must be
	 * set before the matching request is made, because the reply carries nothing else that tells
	 * the branches apart.
	 */
	int type = 1;
	JSONObject addressObject;
	/**
	 * Static, so another screen can set it; when true, onStart reopens the address popup. This
	 * class only reads it.
	 */
	public static boolean isAddress = false;
	/**
	 * Shipping and billing text built from the addresses reply. Each stays empty until an address
	 * flagged for it arrives, and an empty value blocks Continue in the popup.
	 */
	String addressShipping = "", addressBilling = "";
	// ---for collecting items
	String status;
	/**
	 * Quantity read from the tapped row just before a quantity request; it is the value sent in
	 * the qtymin or qtyplus query.
	 */
	int _qty;
	/**
	 * Cart upload payload, rebuilt by makeJsonCart; getExistingJSONObject searches it while it is
	 * being built.
	 */
	JSONArray array = new JSONArray();
	/**
	 * loyaltyData is filled from the cart upload reply and passed to the address editor. The other
	 * three hold brand styling from the store reply as raw strings, which can be a literal "null".
	 */
	String loyaltyData, brandLogo = "", foregroundColor = "", backgroundColor = "";

	/**
	 * Opens WebViewActivity with the given text in its "content" extra.
	 */
	public void displayView(String content) {
		startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("content", content));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Zeroed on each start so order rows rendered by a later reply total from nothing.
		nettotal = 0;
		// When isAddress is set, the popup is rebuilt from the addresses kept in the session, not
		// from addressShipping and addressBilling.
		if(isAddress == true){
			showAddressPopup(session.getShippingAddress(), session.getBillingAddress());
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Updates the shared header held as static views on MainActivity: title text, back arrow
		// icon, and a hidden bookmark.
		MainActivity.title.setText("MY ORDERS");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.activity_order_summary, null);
		init(view);
		
		// Both posts use the same 100 ms delay on a Handler of the calling thread, so they run in
		// posting order: the store request goes out first, then the cart rows are built. type is
		// set to 1 right before the request so its reply is read as store detail.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				type = 1;
				String store_id = getArguments().getString("store_id");
				doGetStoresDetail(store_id);
			}
		}, 100);
		
		// In cart mode, rows come from the local database and the purchase bar shows. Order mode
		// hides all three bars; appendOrderHistoryData picks one once the order detail reply
		// arrives.
		if(getArguments().containsKey("orders") == false){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					appendData(1);
				}
			}, 100);
			layPurchase.setVisibility(View.VISIBLE);
			layCollect.setVisibility(View.GONE);
			layStatus.setVisibility(View.GONE);
		} else if(getArguments().containsKey("orders")){
			layCollect.setVisibility(View.GONE);
			layPurchase.setVisibility(View.GONE);
			layStatus.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Rebuilds the cart rows from the local database. type 0 loads every cart; any other value
	 * loads only the carts of the store_id argument, which must parse as an int. The parameter
	 * shadows the field of the same name, so this does not change which reply parseResponse
	 * expects.
	 */
	private void appendData(int type) {
		allOrders.clear();

		//-----Removing all views of cart
		if(orderItemsLay.getChildCount() > 0)
			orderItemsLay.removeAllViews();

		if(type == 0){
			allOrders = dbHelper.getAllCarts();
		} else {
			String store_id = getArguments().getString("store_id");
			allOrders = dbHelper.getAllCarts(Integer.parseInt(store_id));
		}

		for(int i=0; i<allOrders.size(); i++){

			// Each row keeps its list index as its tag so the quantity listeners can find their
			// map after the loop has ended.
			final View view = getActivity().getLayoutInflater().inflate(R.layout.lay_itemsorder, null);
			view.setTag(i);
			LinearLayout main = (LinearLayout)view.findViewById(R.id.main);
			TextView dealName = (TextView)view.findViewById(R.id.name);
			TextView qty = (TextView)view.findViewById(R.id.qty);
			TextView qtyMinus = (TextView)view.findViewById(R.id.qty_minus);
			TextView qtyPlus = (TextView)view.findViewById(R.id.qty_plus);
			TextView price = (TextView)view.findViewById(R.id.price);

			dealName.setText(allOrders.get(i).get("offertitle"));
			price.setText("$"+allOrders.get(i).get("total_price"));


			// Combo rows are greyed, take their quantity from "quantity", have no +/- buttons and
			// add nothing to the total. A one-character value is zero-padded, so "5" shows as
			// "05".
			if(allOrders.get(i).get("type").equals("combo")){

				main.setBackgroundColor(Color.parseColor("#dfdfdf"));

				if(allOrders.get(i).get("quantity").trim().length() == 1)
					qty.setText("0"+allOrders.get(i).get("quantity"));
				else
					qty.setText(allOrders.get(i).get("quantity"));

				qtyMinus.setVisibility(View.INVISIBLE);
				qtyPlus.setVisibility(View.INVISIBLE);

			} else {

				// Regular rows show dealCount, padded the same way, and add their price to the
				// total.
				main.setBackgroundColor(Color.parseColor("#F3F3F3"));

				if(allOrders.get(i).get("dealCount").trim().length() == 1)
					qty.setText("0"+allOrders.get(i).get("dealCount"));
				else
					qty.setText(allOrders.get(i).get("dealCount"));

				// The price is read back from the label by dropping the leading "$": total_price
				// "12.50" becomes "$12.50", then 12.5 is added.
				nettotal = nettotal + Double.parseDouble(price.getText().toString().substring(1));

				qtyMinus.setVisibility(View.VISIBLE);
				qtyPlus.setVisibility(View.VISIBLE);

				qtyMinus.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Sends the row's current quantity as qtymin. The server reply decides the
						// new value, and a 200 or 204 reply zeroes nettotal and rebuilds,
						// replacing the local subtraction below.
						String quantity = allOrders.get((Integer)view.getTag()).get("quantity");
						_qty = Integer.parseInt(quantity);
						doIncreaseDecreaseQuantity((Integer)view.getTag(), allOrders.get((Integer)view.getTag()).get("workorder_id"), "?qtymin="+_qty);
						String _price = allOrders.get((Integer)view.getTag()).get("price");
						nettotal = nettotal - Double.parseDouble(_price);
					}
				});

				// Same as minus but with qtyplus; the unit price is added locally until a reply
				// triggers a rebuild.
				qtyPlus.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						String quantity = allOrders.get((Integer)view.getTag()).get("quantity");
						_qty = Integer.parseInt(quantity);
						doIncreaseDecreaseQuantity((Integer)view.getTag(), allOrders.get((Integer)view.getTag()).get("workorder_id"), "?qtyplus="+_qty);
						String _price = allOrders.get((Integer)view.getTag()).get("price");
						nettotal = nettotal + Double.parseDouble(_price);
					}
				});

			}

			orderItemsLay.addView(view);
		}
		// DecimalFormat("##.##") keeps at most two decimals and drops trailing zeros: 12.5 prints
		// as $12.5 and 7.0 as $7.
		grossTotal.setText("$"+ (new DecimalFormat("##.##").format(nettotal)));
		// Pay now is dimmed and detached only when the total is exactly zero, for example with an
		// empty cart or one holding only combo rows; otherwise it is reattached to this fragment.
		if(nettotal == 0.0){
			payNow.getBackground().setAlpha(128);
			payNow.setOnClickListener(null);
		} else {
			payNow.getBackground().setAlpha(255);
			payNow.setOnClickListener(this);
		}
	}

	/**
	 * Creates the helpers and binds every view used later. onStart, the delayed posts and every
	 * reply rely on these fields being set.
	 */
	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		dbHelper = new DatabaseHelper(getActivity());
		// userInfo supplies the auth_key sent with every request in this class.
		userInfo = session.getUserDetails();
		
		topLay = (RelativeLayout)view.findViewById(R.id.lay_top);
		img = (ImageView)view.findViewById(R.id.icon);
		background = (ImageView)view.findViewById(R.id.background);
		storeName = (TextView)view.findViewById(R.id.store_name);
		readMore = (TextView)view.findViewById(R.id.read_more);
		readMore.setOnClickListener(this);
		description = (TextView)view.findViewById(R.id.desc);
		address = (TextView)view.findViewById(R.id.store_address);

		orderItemsLay = (LinearLayout)view.findViewById(R.id.orderItemsLay);

		cancel = (TextView)view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		payNow = (TextView)view.findViewById(R.id.pay_now);
		payNow.setOnClickListener(this);
		collectNow = (TextView)view.findViewById(R.id.collect);
		collectNow.setOnClickListener(this);
		cancel_order = (TextView)view.findViewById(R.id.cancel_order);
		cancel_order.setOnClickListener(this);
		cancel_collect = (TextView)view.findViewById(R.id.cancel_collect);
		cancel_collect.setOnClickListener(this);

		orderStatus = (TextView)view.findViewById(R.id.orderStatus);

		grossTotal = (TextView)view.findViewById(R.id.grossTotal);
		
		layPurchase = (LinearLayout)view.findViewById(R.id.lay_purchase);
		layCollect = (LinearLayout)view.findViewById(R.id.lay_collect);
		layStatus = (LinearLayout)view.findViewById(R.id.lay_status);
	}

	/**
	 * The dialog cannot be dismissed by tapping outside, so the user must pick a button; only YES
	 * sends the delete request.
	 */
	private void showCancelOrderAlert(final String orderID){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setCancelable(false);
		alertDialog.setTitle("Alert!");
		alertDialog.setMessage("Do you want to cancel this order?");
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doCancelOrder(orderID);
			}
		}); 

		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Sends DELETE /api/v1/orders/<id> with its own listener, so type is left untouched. The
	 * result is read as a bare number: 204 leaves this screen, and any other value shows a generic
	 * error.
	 */
	private void doCancelOrder(String orderID){
		String endPoing = "/api/v1/orders/"+orderID;
		RestAPICall apiCall = new RestAPICall(getActivity(), "DELETE", new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				if(Integer.parseInt(result) == 204){
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
				}
			}
		}, null);
		apiCall.execute(new String[] {endPoing, userInfo.get("auth_key")});	
	}

	@Override
	public void onClick(View v) {
		// Handles the buttons bound in init. pay_now sets type 5 before requesting addresses, so
		// parseResponse builds the address popup from that reply.
		switch (v.getId()) {
		case R.id.cancel:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.read_more:
			showDetails(_storeName, storeAddress, storeDesc);
			break;
		case R.id.pay_now:
			type = 5;
			getAddress();
			break;
		case R.id.cancel_collect:
			// Uses the order_id argument; the order is only cancelled after the YES confirmation.
			showCancelOrderAlert(getArguments().getString("order_id"));
			break;
		case R.id.collect:
			showCollectDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for the seller PIN and finalizes the order with it. The helpers are re-created first,
	 * which also reloads userInfo from the session.
	 */
	private void showCollectDialog() {
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_collect);

		ImageView cross = (ImageView)mDialog.findViewById(R.id.offline_close);
		final EditText sellerPIN = (EditText)mDialog.findViewById(R.id.seller_pin);
		TextView submit = (TextView)mDialog.findViewById(R.id.sellet_confirm);

		cross.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only length is checked: fewer than 6 characters is rejected, and 6 or more is
				// sent as typed.
				if(sellerPIN.getText().length() < 6){
					alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN", false, false);
				} else {
					// The POST body carries the order id, store id and PIN. The reply goes to this
					// inner listener, not parseResponse, so type is not changed.
					String endPoing = "/api/v1/orders/finalize";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", getArguments().getString("order_id"));
					params.put("store_id", getArguments().getString("store_id"));
					params.put("pin", sellerPIN.getText().toString());
					RestAPICall apiCall = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {
							try {
								JSONObject outterJson = new JSONObject(result);
								// The outcome comes from the JSON status field. 200 switches the
								// bottom area to the status bar with empty text, 500 shows a fixed
								// server message, and any other status shows the message of the
								// first element of data.
								if(outterJson.getInt("status") == 200){
									alertManager.showAlert("Success!", outterJson.getString("message"), false, false);
									sellerPIN.setText("");
									if (mDialog != null && mDialog.isShowing()){
										mDialog.dismiss();
									}
									layCollect.setVisibility(View.GONE);
									layPurchase.setVisibility(View.GONE);
									layStatus.setVisibility(View.VISIBLE);
									orderStatus.setText("");
								} else if(outterJson.getInt("status") == 500) {
									alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);
								} else {
									alertManager.showAlert("Alert!", outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
								}
							} catch (JSONException e) {
								// A reply that is not JSON, or lacks a key read above, only prints
								// the stack trace and leaves the dialog open.
								e.printStackTrace();
							}
						}
					}, params);
					apiCall.execute(new String[] {endPoing, userInfo.get("auth_key")});
				}
			}
		});
		mDialog.show();
	}
	
	/**
	 * Shows the store name, address and description in a dialog. The parameters shadow the fields
	 * of the same names, so those fields are only read, not changed.
	 */
	private void showDetails(String name, String address, String description) {
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_description);

		ImageView cross = (ImageView)mDialog.findViewById(R.id.close);
		TextView storeName = (TextView)mDialog.findViewById(R.id.name);
		TextView storeAddress = (TextView)mDialog.findViewById(R.id.address);
		TextView desc = (TextView)mDialog.findViewById(R.id.desc);
		TextView find = (TextView)mDialog.findViewById(R.id.find);
		TextView cancel = (TextView)mDialog.findViewById(R.id.cancel);

		// The find button is hidden and the cancel button is centred by adding a rule to its
		// existing layout params.
		find.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cancel.getLayoutParams();
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		storeName.setText(name);
		storeAddress.setText(address);
		desc.setText(description);
		
		cross.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}
	
	/**
	 * Sets the fragment's arguments, then replaces frame_container with it. The transaction is
	 * tagged with this class's name and added to the back stack, so Back returns to this screen.
	 */
	public void launchFragment(Fragment fragment, Bundle bundle){
		String backStateName = this.getClass().getName();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
	}
	
	/**
	 * Asks the server to change one cart row's quantity and mirrors the answer in the local
	 * database. qty is a ready query string, so workOrderId "57" with "?qtyplus=3" gives
	 * /api/v1/products/57?qtyplus=3. pos is the row's index in allOrders at click time.
	 */
	public void doIncreaseDecreaseQuantity(final int pos, final String workOrderId, String qty){

		String endPoint = "/api/v1/products/" + workOrderId + qty;

		//-- checking for internet connectivity
		if (internet.isConnected()) {

			RestAPICall mConn = new RestAPICall(getActivity(), "GET", new AsyncTaskCompleteListener() {

				@Override
				public void onTaskComplete(String result) {

					try {
						JSONObject outterJson = new JSONObject(result);
						// A 204 in the body means the item is gone: its work order is deleted
						// locally and the list is rebuilt from the database.
						if(outterJson.getInt("status") == 204){
							//-- clearing work database of this item
							dbHelper.deleteWorkOrder(workOrderId);
							//-- making views gone from screen
							orderItemsLay.removeViewAt(pos);

							//-- empty arraylist and working again
							nettotal = 0;
							appendData(1);

						} else if(outterJson.getInt("status") == 200){
							// A 200 carries the new state. A qty of "0" deletes the item locally;
							// any other value updates the cart row whose id comes from
							// allOrders.get(pos).
							JSONObject innerJSON = outterJson.getJSONObject("data");

							//--check if there is non-zero quantity then update quantity fields in database
							if(innerJSON.getString("qty").equals("0")){
								//-- clearing work database of this item
								dbHelper.deleteWorkOrder(workOrderId);
								//-- making views gone from screen
								orderItemsLay.removeViewAt(pos);
							} else {
								dbHelper.updateCart(Integer.parseInt(allOrders.get(pos).get("id")),
										workOrderId, innerJSON.getString("qty"), innerJSON.get("effectedtprice").toString(), innerJSON.get("dealCount").toString(),
										innerJSON.get("discountprice").toString(), innerJSON.get("actualprice").toString());

								// comboProduct is only read when it is a JSON object. The combo
								// row gets its own id, qty and effectedtprice, but the parent's
								// dealCount.
								if(innerJSON.has("comboProduct") && innerJSON.get("comboProduct") instanceof JSONObject){
									JSONObject comboJSON = innerJSON.getJSONObject("comboProduct");
									dbHelper.updateComboCart(Integer.parseInt(comboJSON.get("id").toString()), workOrderId, comboJSON.getString("qty"),
											comboJSON.get("effectedtprice").toString(), innerJSON.get("dealCount").toString());
								}
							}

							//-- empty arraylist and working again
							nettotal = 0;
							// nettotal is zeroed just above because appendData only adds to the
							// total.
							appendData(1);

						} else if (outterJson.getInt("status") == 422){
							// A 422 shows the server's own message and leaves the rows and
							// database as they are.
							alertManager.showAlert("Alert!", outterJson.getString("message"), false, false);
						} else {
							alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);

			mConn.execute(new String[] {endPoint, userInfo.get("auth_key")});

		} else {
			// Without a connection no request is made and the database is left unchanged.
			alertManager.showAlert("Alert!", getActivity().getResources().getString(R.string.no_internet), false, false);
		}		
	}

	/**
	 * Requests the store with its address expanded. The reply reaches parseResponse, where type 1
	 * must already be set.
	 */
	private void doGetStoresDetail(String storeID){
		String url = "/api/v1/stores/" + storeID + "?expand=address";
		if(internet.isConnected()){
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);	
			mobileAPI.execute(new String[] {url, userInfo.get("auth_key")});
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/**
	 * Requests the order's items for this store with products expanded; callers set type 4 first
	 * so the reply is read as order detail.
	 */
	private void doGetOrderDetail(String storeID, String orderID){
		String url = "/api/v1/store-orders/" + storeID + "?expand=product&order_id=" + orderID;
		if(internet.isConnected()){
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);	
			mobileAPI.execute(new String[] {url, userInfo.get("auth_key")});
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/**
	 * Searches the payload built so far, in order, for the entry whose workOrderID matches as
	 * text. An element that cannot be read is skipped, and null means there is no match.
	 */
	private JSONObject getExistingJSONObject(String workorderID){
		for(int j=0; j<array.length(); j++){
			try {
				JSONObject jsonObject = array.getJSONObject(j);
				if (jsonObject.get("workOrderID").toString().equals(workorderID)) {
					return jsonObject;
				}
			} catch (JSONException e1) {
			}
		}
		return null;
	}

	/***
	 * Make a json array of data present in the cart table in SQLite database
	 **/
	private String makeJsonCart() {

		// A fresh array on each call stops repeated checkouts from sending rows twice.
		if (array.length() > 0) {
			array = new JSONArray();
		}

		for (int i = 0; i < allOrders.size(); i++) {
			HashMap<String, String> data = allOrders.get(i);
			JSONObject obj = new JSONObject();
			try {

				// Combo rows are not added as entries of their own; they are attached as
				// comboData, with isCombo "1", to the entry with the same workorder_id. That entry
				// must already exist, so a combo row has to come after its parent row in
				// allOrders; otherwise the lookup returns null.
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

					// Regular rows become entries with isCombo "0". The map keys are renamed to
					// the server's field names, for example total_price goes out as price and
					// brandName as storeName.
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

		// Returns the whole array as text, such as [{...},{...}].
		return array.toString();
	}

	/**
	 * Uploads the cart. The array text is wrapped in one more pair of brackets, so two rows go out
	 * as [[{...},{...}]]. The reply is read by the type 2 branch, which the popup's Continue
	 * button sets.
	 */
	private void generateSessionAndClientToken() {

		String url = "/api/v1/carts";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cart", "[" + makeJsonCart() + "]");
		params.put("foodorder", "0");

		if (internet.isConnected()) {

			RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
			mobileAPI.execute(new String[] { url, userInfo.get("auth_key") });

		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/**
	 * Loads the user's saved addresses; pay_now has already set type 5 for the reply.
	 */
	private void getAddress(){
		String url = "/api/v1/addresses";
		if(internet.isConnected()){
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);	
			mobileAPI.execute(new String[] {url, userInfo.get("auth_key")});
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	/*******
	 * Parse the JSON result from the server and display data
	 *******/
	private void parseResponse(String result) {
		try {
			// A reply that is not JSON, or that lacks any key read below, ends in the catch with
			// only a stack trace, so nothing later in that branch runs.
			JSONObject outterJson = new JSONObject(result);
			if(outterJson.getInt("status") == 200){
				// Type 1 copies the store fields into a map, keeping the address object as JSON
				// text for appendData(HashMap) to parse.
				if(type == 1){
					JSONObject innerObject = outterJson.getJSONObject("data");
					HashMap<String, String> storeFullDetail = new HashMap<String, String>();
					storeFullDetail.put("id", innerObject.getString("id"));
					storeFullDetail.put("firstName", innerObject.getString("firstName"));
					storeFullDetail.put("lastName", innerObject.getString("lastName"));
					storeFullDetail.put("fullName", innerObject.getString("fullName"));
					storeFullDetail.put("orgName", innerObject.getString("orgName"));
					storeFullDetail.put("email", innerObject.getString("email"));
					storeFullDetail.put("phone", innerObject.getString("phone"));
					storeFullDetail.put("dob", innerObject.getString("dob"));
					storeFullDetail.put("latitude", innerObject.getString("latitude"));
					storeFullDetail.put("longitude", innerObject.getString("longitude"));
					storeFullDetail.put("address", innerObject.getJSONObject("address").toString());

					appendData(storeFullDetail);
				} else if(type == 2){
					// Type 2 handles the cart upload reply. The session key and client token are
					// saved, and the payment screen opens with store_id and the loyalty data.
					JSONObject innerObject = outterJson.getJSONObject("data");
					session.saveSessionKey(innerObject.getString("session_key"));
					session.saveClientToken(innerObject.getString("clientToken"));
					loyaltyData = innerObject.get("loyalty").toString();
					Bundle bundle = new Bundle();
					bundle.putString("store_id", getArguments().getString("store_id"));
					bundle.putString("loyaltyData", innerObject.get("loyalty").toString());
					launchFragment(new SelectPayment(), bundle);
				} else if(type == 3){
					// Type 3 leaves this screen.
					getActivity().getSupportFragmentManager().popBackStack();
				} else if(type == 4){
			    	// Type 4 rebuilds allOrders from the order's items, each followed by its combo
			    	// subitems.
			    	JSONArray outterArray = outterJson.getJSONObject("data").getJSONArray("items");
			    	if(allOrders.size() > 0){
			    		allOrders.clear();
			    	}
			    	for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						
						// Overwritten for each item, so the last item's status decides which bar
						// and text are shown.
						status = innerObject.getString("status");
						map.put("name", innerObject.getJSONObject("product").getString("name"));
						map.put("payable", innerObject.get("payable").toString());
						map.put("qty", innerObject.get("qty").toString());
						// orderType "1" marks a food order, whose row shows qty; other items get
						// an empty type and show deal_count.
						if(innerObject.get("orderType").toString().equals("1")){
							map.put("type", "foodorder");
						} else {
							map.put("type", "");
						}
						map.put("deal_count", innerObject.get("deal_count").toString());
						allOrders.add(map);
						
			    		// Subitems go in right after their parent as combo rows priced from their
			    		// total; deal_count is copied only when it is present.
			    		if(innerObject.get("isCombo").toString().equals("1")){
			    			JSONArray innerArr = innerObject.getJSONArray("subitems");
			    			for (int j = 0; j < innerArr.length(); j++) {
			    				JSONObject innerObj = innerArr.getJSONObject(j);
			    				map = new HashMap<String, String>();
			    				map.put("name", innerObj.getJSONObject("product").getString("name"));
			    				map.put("payable", innerObj.get("total").toString());
			    				map.put("qty", innerObj.get("qty").toString());
			    				map.put("type", "combo");
			    				if(innerObj.has("deal_count")){
			    					map.put("deal_count", innerObj.get("deal_count").toString());
			    				}
			    				allOrders.add(map);
							}
			    		}
			    	}
					appendOrderHistoryData();
				} else if(type == 5){
			    	// Type 5 scans the addresses and stops once both strings are non-empty. An
			    	// address flagged as both shipping and billing fills both strings.
			    	JSONArray outterArray = outterJson.getJSONObject("data").getJSONArray("items");
			    	for (int i = 0; i < outterArray.length(); i++) {
						JSONObject object = outterArray.getJSONObject(i);
						// An address is built as "fullname\naddressLine1 addressLine2,
						// city\nstate, countryname, pincode", and addressLine2 is left out when
						// empty or null.
						if(object.getInt("is_shipping") == 1){
							// For fullname "N", addressLine1 "L1", addressLine2 "null", city "C",
							// state "S", countryname "K" and pincode "P", this yields "N\nL1,
							// C\nS, K, P".
							addressShipping = object.getString("fullname").trim()+"\n"+object.getString("addressLine1").trim();
							if(!object.get("addressLine2").toString().isEmpty() && !object.get("addressLine2").toString().equals("null"))
								addressShipping = addressShipping+" "+object.get("addressLine2").toString().trim();
							addressShipping = addressShipping+", "+object.get("city").toString().trim()+"\n"+object.get("state").toString().trim()+", "+object.get("countryname").toString().trim()+", "+object.get("pincode").toString().trim();
						}
						if(object.getInt("is_billing") == 1){
							addressBilling = object.getString("fullname").trim()+"\n"+object.getString("addressLine1").trim();
							if(!object.get("addressLine2").toString().isEmpty() && !object.get("addressLine2").toString().equals("null"))
								addressBilling = addressBilling+" "+object.get("addressLine2").toString().trim();
							addressBilling = addressBilling+", "+object.get("city").toString().trim()+"\n"+object.get("state").toString().trim()+", "+object.get("countryname").toString().trim()+", "+object.get("pincode").toString().trim();
						}
						if(!addressBilling.isEmpty() && !addressShipping.isEmpty())
							break;
					}
					// The popup opens even when one string is still empty; Continue then refuses
					// to go on.
					showAddressPopup(addressShipping, addressBilling);
			    }
			} else {
				// On a non-200 status in order mode, this shows the server message and then asks
				// for the order detail with type 4, unless the failing reply was the order detail.
				alertManager.showDialog(outterJson.getString("message"), false, false);
				if(getArguments().containsKey("orders") && type != 4){
					type = 4;
					doGetOrderDetail(getArguments().getString("store_id"), getArguments().getString("order_id"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Styles the header from the store reply and, in order mode, starts the order request.
	 * Starting it here means type moves to 4 only after the type 1 reply has been handled.
	 */
	public void appendData(HashMap<String, String> data){
		if(data.containsKey("address")){
			try {
				addressObject = new JSONObject(data.get("address"));
				// The colour and logo fields keep the raw text, so both "" and "null" are tested
				// before use.
				foregroundColor = addressObject.getString("foregroundHexColour");
				backgroundColor = addressObject.getString("backgroundHexColour");
				brandLogo = addressObject.getString("brandLogo");
				storeName.setText(addressObject.getString("brandName"));
				_storeName = addressObject.getString("brandName");
				// Joined as "houseNumber street, city, state, country" for the details dialog.
				storeAddress = addressObject.getString("houseNumber")+" "+addressObject.getString("street")+", "+addressObject.getString("city")+", "+addressObject.getString("state")+", "+addressObject.getString("country");
				
				// Falls back to the pink_btn drawable when there is no logo.
				if(!brandLogo.equals("") && !brandLogo.equals("null")){
					new ImageLoader(getActivity()).DisplayImage(brandLogo, img);
				} else {
					img.setImageResource(R.drawable.pink_btn);
				}
				
				try {
					// A value containing "#" is treated as a colour for the top bar, and a web URL
					// as an image for the background view. Anything else hides the background
					// image.
					if(!backgroundColor.equals("") && !backgroundColor.equals("null") && backgroundColor.contains("#")){
						topLay.setBackgroundColor(Color.parseColor(backgroundColor));
					} else if(Patterns.WEB_URL.matcher(backgroundColor).matches()){
						background.setVisibility(View.VISIBLE);
						new ImageLoader(getActivity()).DisplayImage(backgroundColor, background);
					} else if(background.getVisibility() == View.VISIBLE){
						background.setVisibility(View.GONE);
					}
					
					if(!foregroundColor.equals("") && !foregroundColor.equals("null")){
						storeName.setTextColor(Color.parseColor(foregroundColor));
						readMore.setTextColor(Color.parseColor(foregroundColor));
						description.setTextColor(Color.parseColor(foregroundColor));
					}
				} catch (IllegalArgumentException e) {
					// Color.parseColor rejects a malformed value with IllegalArgumentException.
					// Catching it here skips the remaining colour steps but still runs the
					// description and order request below.
					e.printStackTrace();
				}
				
				// The description is HTML. storeDesc keeps its plain-text rendering for the
				// details dialog, and Read more is hidden when there is no description.
				if(!addressObject.get("brandDescription").toString().equals("") && !addressObject.get("brandDescription").toString().equals("null")){
					readMore.setVisibility(View.VISIBLE);
					String desc = addressObject.get("brandDescription").toString();
					description.setText(Html.fromHtml(desc));
					storeDesc = ""+Html.fromHtml(desc);
				} else {
					readMore.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// This sits outside the JSON try, so the order request is still made when the address
		// object cannot be parsed.
		if(getArguments().containsKey("orders")){
			type = 4;
			doGetOrderDetail(getArguments().getString("store_id"), getArguments().getString("order_id"));
		}
	}
	
	/**
	 * Shared callback for the requests that pass this fragment as listener; all reading happens in
	 * parseResponse.
	 */
	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}
	
	/**
	 * Renders the order rows parsed by type 4 and picks the bottom bar from status. It does not
	 * reset nettotal, so the total counts from the zero set in onStart.
	 */
	private void appendOrderHistoryData() {
		//-----Removing all views of cart
		if(orderItemsLay.getChildCount() > 0)
			orderItemsLay.removeAllViews();

		for(int i=0; i<allOrders.size(); i++){

			View view = getActivity().getLayoutInflater().inflate(R.layout.lay_itemsorder_view, null);
			view.setTag(i);
			LinearLayout main = (LinearLayout)view.findViewById(R.id.main);
			TextView dealName = (TextView)view.findViewById(R.id.name);
			TextView qty = (TextView)view.findViewById(R.id.qty);
			TextView price = (TextView)view.findViewById(R.id.price);
			dealName.setText(allOrders.get(i).get("name"));
			price.setText("$"+allOrders.get(i).get("payable"));

			// Combo rows show qty and are not totalled. Food orders show qty and regular items
			// show deal_count; both add their payable amount, read back from the label without the
			// "$".
			if(allOrders.get(i).get("type").equals("combo")){
				main.setBackgroundColor(Color.parseColor("#dfdfdf"));
				qty.setText(allOrders.get(i).get("qty"));
				
			} else if(allOrders.get(i).get("type").equals("foodorder")){
				main.setBackgroundColor(Color.parseColor("#F3F3F3"));
				qty.setText(allOrders.get(i).get("qty"));
				nettotal = nettotal + Double.parseDouble(price.getText().toString().substring(1));
			} else {
				main.setBackgroundColor(Color.parseColor("#F3F3F3"));
				qty.setText(allOrders.get(i).get("deal_count"));
				nettotal = nettotal + Double.parseDouble(price.getText().toString().substring(1));
			}

			orderItemsLay.addView(view);
		}
		
		grossTotal.setText("$"+ (new DecimalFormat("##.##").format(nettotal)));

		// Status "4" shows the status bar. Otherwise the collect bar appears only when the orders
		// argument is "collect" and status is 2, 6 or 7; every other case shows the status bar.
		if(status.equals("4")){
			layCollect.setVisibility(View.GONE);
			layPurchase.setVisibility(View.GONE);
			layStatus.setVisibility(View.VISIBLE);
		} else {
			if(getArguments().getString("orders").equals("collect") && (status.equals("2") || status.equals("6") || status.equals("7"))){
				layPurchase.setVisibility(View.GONE);
				layCollect.setVisibility(View.VISIBLE);
				layStatus.setVisibility(View.GONE);
			} else {
				layCollect.setVisibility(View.GONE);
				layPurchase.setVisibility(View.GONE);
				layStatus.setVisibility(View.VISIBLE);
			}
		}
		
		// Only statuses 2, 6 and 7 set a text; any other status leaves orderStatus as it was.
		if(status.equals("2")){
			orderStatus.setText("Order successfully submitted.");
		} else if(status.equals("6")) {
			orderStatus.setText("Order is active in kitchen.");
		} else if(status.equals("7")) {
			orderStatus.setText("Order is ready to collect.");
		}
	}
	
	/**
	 * Shows the shipping and billing addresses with EDIT links and a Continue button. The helpers
	 * are re-created first, as in the other dialogs.
	 */
	private void showAddressPopup(final String shippingAddress, final String billingAddress) {
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_pick_address);

		ImageView close = (ImageView)mDialog.findViewById(R.id.cancel);

		TextView shippingEdit = (TextView)mDialog.findViewById(R.id.shipping_edit);
		TextView addressShipping = (TextView)mDialog.findViewById(R.id.address_shipping);
		TextView billingEdit = (TextView)mDialog.findViewById(R.id.billing_edit);
		TextView addressBilling = (TextView)mDialog.findViewById(R.id.address_billing);
		TextView btnContinue = (TextView)mDialog.findViewById(R.id.btn_continue);

		addressShipping.setText(shippingAddress);
		addressBilling.setText(billingAddress);

		billingEdit.setText("EDIT");
		shippingEdit.setText("EDIT");

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});
		
		// Shipping edit opens the address list with address_type 1 and billing edit with 2. Both
		// set MyAddresses.runService and pass store_id and loyaltyData along.
		shippingEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MyAddresses.runService = true;
				mDialog.dismiss();
				Bundle b = new Bundle();
				b.putInt("address_type", 1);
				b.putString("store_id", getArguments().getString("store_id"));
				b.putString("loyaltyData", loyaltyData);
				launchFragment(new MyAddresses(), b);
			}
		});

		billingEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
				MyAddresses.runService = true;
				Bundle b = new Bundle();
				b.putInt("address_type", 2);
				b.putString("store_id", getArguments().getString("store_id"));
				b.putString("loyaltyData", loyaltyData);
				launchFragment(new MyAddresses(), b);
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both strings must be non-empty. type is then set to 2 before the cart upload, so
				// its reply is read as the session reply.
				if(billingAddress.isEmpty() || shippingAddress.isEmpty()){
					alertManager.showAlert("Alert!", "Please add a billing and shipping address before placing your order.", false, false);
				} else {
					mDialog.dismiss();
					type = 2;
					generateSessionAndClientToken();
				}
			}
		});
		mDialog.show();
	}
}
