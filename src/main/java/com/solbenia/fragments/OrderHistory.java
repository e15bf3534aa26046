/*
 * Shows a store's food orders for the session user and drives what can be done with one: view its
 * items, edit one item's quantity and options, cancel, finalize, quick-reorder, and pay in the app
 * or in store. onCreateView fills the store header from the fragment arguments and requests the
 * order list; tapping a row requests that order's detail, and a dialog is built from the reply.
 * That reply JSON is kept in jsonData, and the edit, reorder, finalize and cart steps read or
 * rewrite it, while index and editIndex mark the list row and the order item in use. Requests that
 * pass this fragment as listener return through parseResponse, which branches on the type field
 * set just before each request; the others use inline listeners. Only one dialog is tracked at a
 * time in mDialog, so each new dialog replaces the one the close handlers dismiss.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.adapters.FoodOrderHistoryAdapter;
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
import com.solbenia.services.GPSTracker;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RoundedImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskCompleteListener so every RestAPICall created with this as its listener
 * reports its reply through onTaskComplete and then parseResponse.
 */
public class OrderHistory extends Fragment implements AsyncTaskCompleteListener{

	ImageLoader imgLoader;
	ListView orderHistoryList;
	/**
	 * type selects how parseResponse handles the next reply (1 order list, 3 finalize or update
	 * outcome, 4 order detail); index is the list row last tapped; qty is the quantity shown in
	 * the item edit dialog.
	 */
	int type, index, qty;
	/**
	 * Rows of the order list, shared with the adapter, so changes appear only after
	 * notifyDataSetChanged.
	 */
	ArrayList<Orders>data = new ArrayList<Orders>();
	FoodOrderHistoryAdapter adapter;
	AlertManager alertManager;
	SessionManager session;
	ImageView icon,favourite;
	TextView noData,address,storeName;
	HashMap<String, String>userInfo;
	DatabaseHelper dbHelper;
	/**
	 * The one dialog currently tracked; each showUserOrderDetail, showItemDetail and showDialog
	 * call overwrites it, so close handlers always dismiss the latest one.
	 */
	Dialog mDialog;
	/**
	 * jsonData holds the full JSON of the order shown last and is the source for editing,
	 * reordering, the finalize dialog and the cart.
	 */
	String loyaltyData, orderID, itemJson, jsonData;
	boolean isFavourite;
	/**
	 * extPrice is the per-unit sum of added option prices, set by appendExtraPrice and reused by
	 * the quantity buttons.
	 */
	double productPrice, extItemPrice, extPrice;
	GPSTracker gps;
	LayoutInflater inflator;
	InternetReachability internet;
	String storeID;
	/**
	 * Stays 0.0 when GPS cannot give a fix; sent with the finalize request.
	 */
	double latitude;
	double longitude;
	/**
	 * Position in the order's item array of the item being edited; appendProdect replaces the item
	 * at this position.
	 */
	int editIndex;
	/**
	 * Grand total and quantity sent with update and reorder requests; set by calculateQtyAndTotal
	 * or buildReorder just before getParameters uses them.
	 */
	double editGrandTotal = 0.0;
	double grandTotal;
	int ediQty = 0;
	String brandDesc = "";// for webView
	TextView title; //for heading
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sets the shared header of the host activity each time this view is created.
        MainActivity.title.setText("ORDER HISTORY");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);

		View view = inflater.inflate(R.layout.frag_order_history, null);
		init(view);   // for initialization
		appendData(); // for info
		// The arguments must carry "id" (store id) and "type"; type "0" or "1" is passed straight
		// through as the status filter of the list request.
		doGetOrderHistory(getArguments().getString("id"), getArguments().getString("type"));  // for order detail

        // Location is read after the list request starts; the coordinates are needed only later,
        // when an order is finalized.
        if(gps.canGetLocation())
    	{
    		latitude = gps.getLatitude();
    		longitude = gps.getLongitude();
    	}
        
		return view;
	}



	/**
	 * Creates helpers and finds views; must run before appendData, which writes into these views
	 * and the adapter.
	 */
	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		imgLoader = new ImageLoader(getActivity());
		dbHelper = new DatabaseHelper(getActivity());
		gps = new GPSTracker(getActivity());
		// The user details supply auth_key, sent with every request in this class.
		userInfo = session.getUserDetails();
		internet = new InternetReachability(getActivity());
		inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		icon = (ImageView) view.findViewById(R.id.icon);
		noData = (TextView) view.findViewById(R.id.no_data);
		orderHistoryList = (ListView) view.findViewById(R.id.mList);
		favourite = (ImageView) view.findViewById(R.id.favourite);
		storeName = (TextView) view.findViewById(R.id.name);
		address = (TextView) view.findViewById(R.id.address);
		title = (TextView) view.findViewById(R.id.title);
		// The adapter wraps the same list that parseResponse refills, so no new adapter is needed
		// per reply.
		adapter = new FoodOrderHistoryAdapter(getActivity(), data);
		orderHistoryList.setAdapter(adapter);
		// load the details of the tapped order
		orderHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				// The row is remembered before the request so the detail dialog and a later cancel
				// refer to the same order.
				index = i;
				doGetOrderDetail(data.get(i).getOrderId());
			}
		});
	}
	
	// fill in the store header
	private void appendData() {
		try {
			// A logo argument that is empty or the text "null" counts as absent and falls back to
			// a drawable.
			if (!getArguments().getString("brandLogo").equals("")&& !getArguments().getString("brandLogo").equals("null")) {
				new ImageLoader(getActivity()).DisplayImage(getArguments().getString("brandLogo"),icon);
			} else {
				icon.setImageResource(R.drawable.pink_btn);
			}
			if (!getArguments().getString("foregroundHexColour").equals("") && !getArguments().getString("foregroundHexColour").equals("null")) {
				// Color.parseColor throws IllegalArgumentException for an unparsable colour; the
				// catch below lets the header text and favourite star still be filled.
				storeName.setTextColor(Color.parseColor(getArguments().getString("foregroundHexColour")));// color
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		storeID = "";
		storeName.setText(getArguments().getString("name"));
		address.setText(getArguments().getString("store_address"));
		isFavourite = getArguments().getBoolean("isFavourite", false);
		if (isFavourite) {
			favourite.setImageResource(R.drawable.star_icn_hover);
		} else {
			favourite.setImageResource(R.drawable.star_icn);
		}
		adapter.notifyDataSetChanged();
		// Type "0" titles the screen as pending orders and "1" as history; any other value leaves
		// the layout title unchanged.
		if(getArguments().getString("type").equals("0")){
			title.setText("My Pending Orders");
		}else if (getArguments().getString("type").equals("1")){
			title.setText("My Order History");
		}
	}

	// for order history
	private void doGetOrderHistory(String storeID, String status) {
		// Setting type before the request makes parseResponse treat the reply as the order list.
		type = 1;
		// For store id 7 and status 0 this builds "/api/v1/foodorders?store_id=7&status=0".
		String endPoing = "/api/v1/foodorders?store_id="+storeID+"&status="+status;
		if (internet.isConnected()) {
			RestAPICall api = new RestAPICall(getActivity(), "GET", this, null);
			api.execute(new String[] { endPoing, userInfo.get("auth_key") });
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	// for order detail
	private void doGetOrderDetail(String orderID) {
		// Setting type to 4 makes parseResponse open the detail dialog with the reply.
		type = 4;
		String endPoing = "/api/v1/foodorders?orderid="+ orderID;
		if (internet.isConnected()) {
			RestAPICall api = new RestAPICall(getActivity(), "GET", this, null);
			api.execute(new String[] { endPoing, userInfo.get("auth_key") });
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	/**
	 * The status checked is the "status" field in the reply body, not a transport code; malformed
	 * JSON is only logged, so the user sees nothing.
	 */
	private void parseResponse(String result) {
		try {
			JSONObject outterJson = new JSONObject(result);
			if (outterJson.getInt("status") == 200) {
				if(type == 1){
					// Cleared first so a repeated load replaces rows instead of appending
					// duplicates.
					data.clear();
					JSONObject outterObj = outterJson.getJSONObject("data");
					JSONArray jsonArray = outterObj.getJSONArray("item");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject innerObj = jsonArray.getJSONObject(i);
						Orders order = new Orders();
						order.setStoreID(innerObj.getString("store_id"));
						order.setOrderId(innerObj.getString("order_id"));
						order.setQty(innerObj.getInt("qty"));
						order.setTaxAmount(innerObj.getString("tax_amount"));
						order.setGrandTotal(innerObj.getString("grand_total"));
						order.setDiscount(innerObj.getString("discount"));
						order.setStatus(innerObj.getString("status"));
						order.setMenuitem(innerObj.getString("menuitem"));
						order.setCreatedAt(innerObj.getString("created_at"));
						data.add(order);
					}
					adapter.notifyDataSetChanged();
					// An empty list shows the no-data label; a non-empty one hides it again.
					if(data.size() <= 0){
						noData.setVisibility(View.VISIBLE);
					} else {
						noData.setVisibility(View.GONE);
					}
				} else if(type == 3){
					// Type 3 is set by both doFinalizeOrder and getParameters, but only
					// doFinalizeOrder routes its reply here; a 200 opens the payment dialog built
					// from jsonData.
					showDialog();
				} else if(type == 4){
					showUserOrderDetail(outterJson.toString());
				}
			} else if (outterJson.getInt("status") == 422){
				if(type == 3){
					alertManager.showAlert("Success!", outterJson.getString("message"), false, false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	// for user order details
	private List<Product> getOrderedItemDetails(String jsonitem){
		// Returns the items parsed so far when a JSONException stops the loop, or an empty list if
		// none were parsed.
		List<Product>orderedItems = new ArrayList<>();
		try {
			JSONObject outterObj = new JSONObject(jsonitem);
			JSONArray outterArray = outterObj.getJSONObject("data").getJSONArray("item");
			for(int i=0;i<outterArray.length();i++){
				JSONObject innerObj = outterArray.getJSONObject(i);
				
				Product product = new Product();
				product.setName(innerObj.getString("name"));
				product.setPrice(innerObj.getString("price"));
				product.setGrandTotal(innerObj.getString("grand_total"));
				// Unit price is grand_total divided by qty: a grand total of 12.0 for qty 3 gives
				// 4.0. A qty of 0 does not throw here; the double division gives Infinity or NaN,
				// while a non-numeric qty throws NumberFormatException, which this catch does not
				// handle.
				int Qty = Integer.parseInt(innerObj.getString("qty"));
				double grandPrice = Double.parseDouble(innerObj.getString("grand_total"));
				double affectedPrice = grandPrice/Qty;
				
				product.setAffectedPrice(""+affectedPrice); //affected qty and price
				// Extras start at 0.0; appendExtraPrice recomputes them once the item is opened
				// for editing.
				product.setExtItemPrice("0.0");
				
				//All this for menu details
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
				for(int j=0;j<innerArray.length();j++){
					JSONObject productObj = innerArray.getJSONObject(j);
					
					Option child = new Option();
					// Included options get 'A' and others 'B'; showItemDetail shows its heading
					// where this letter changes between neighbouring options.
					if (productObj.getString("is_included").equals("1")) {
						child.setFirstChar('A');
					} else {
						child.setFirstChar('B');
					}
					child.setDefault(productObj.getString("is_included").equals("1"));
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
	
	// for total price and total qty after updating item
	private void calculateQtyAndTotal(String jsonitem){
		// Reset before summing so repeated calls do not add onto an earlier total.
		editGrandTotal = 0.0;
		ediQty = 0;
		
		try {
			JSONArray outterArray = new JSONObject(jsonitem).getJSONObject("data").getJSONArray("item");
			for(int i=0;i<outterArray.length();i++){
				JSONObject innerObj = outterArray.getJSONObject(i);
				// For items with grand totals 12.0 and 5.5 and quantities 3 and 1, this ends with
				// 17.5 and 4.
				editGrandTotal = editGrandTotal + Double.parseDouble(innerObj.getString("grand_total"));
				ediQty = ediQty + Integer.parseInt(innerObj.getString("qty"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the current store header, favourite flag, store id and colours on to the next
	 * fragment, with the given type, then swaps it in.
	 */
	private void prepareFragment(Fragment frag, String type){
		Bundle bundle2 = new Bundle();
		bundle2.putSerializable("store_address", address.getText().toString());
		bundle2.putString("name", storeName.getText().toString());
		bundle2.putBoolean("isFavourite", isFavourite);
		bundle2.putString("id", getArguments().getString("id"));
		bundle2.putString("type", type);
		bundle2.putString("brandLogo", getArguments().getString("brandLogo"));
		bundle2.putString("foregroundHexColour", getArguments().getString("foregroundHexColour"));
		bundle2.putString("backgroundHexColour", getArguments().getString("backgroundHexColour"));
		launchFragment(frag, bundle2);
	}
	
	// for showing order info
	private void showUserOrderDetail(String json) {
		// Each shown order replaces jsonData, including replies from update requests, so later
		// steps read the newest order.
		jsonData = json;
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_your_order);
		
		ImageView close = (ImageView) mDialog.findViewById(R.id.close);
		TextView price = (TextView)mDialog.findViewById(R.id.newPrice);
		TextView readTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
		TextView finalize_order = (TextView) mDialog.findViewById(R.id.finalize_order);
		TextView cancel_order = (TextView) mDialog.findViewById(R.id.cancel_order);
		LinearLayout lay_items = (LinearLayout) mDialog.findViewById(R.id.lay_items);
		TextView add_another = (TextView) mDialog.findViewById(R.id.add_another);
		
		// On the history screen the button reorders; on the pending screen its text follows the
		// tapped row's status, "1" finalized and "0" still open.
		if(getArguments().getString("type").equals("1")){
			finalize_order.setClickable(true);
			finalize_order.setText("QUICK REORDER");
		} else {
			if(data.get(index).getStatus().equals("1")){
				finalize_order.setText("ORDER FINALIZED");
				finalize_order.setClickable(false);
				add_another.setVisibility(View.GONE);
			} else if(data.get(index).getStatus().equals("0")){
				finalize_order.setClickable(true);
				finalize_order.setText("FINALIZE MY ORDER");
				add_another.setVisibility(View.VISIBLE);
			}
		}
		
		// for order ID
		try {
			// The id from this reply is used by finalize and cancel, and by the update request
			// built in showItemDetail.
			JSONObject obj = new JSONObject(json);
			orderID = obj.getJSONObject("data").getString("order_id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
			}
		});
		
		add_another.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
				
				// The order JSON is saved in the session before the Menu fragment is opened with
				// an empty type.
				session.saveTempOrderData(jsonData);  //save temp for order
				prepareFragment(new Menu(), ""); 
			}
		});
		
		// finalize order and reorder
		finalize_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// finalize my order
				if (data.get(index).getStatus().equals("0")) {
					// An open order (status "0") is finalized directly; the reorder path is taken
					// only on the history screen.
					doFinalizeOrder(orderID);
				} else if (getArguments().getString("type").equals("1")){
					
					String endPoint = "/api/v1/foodorders";
					if (internet.isConnected()) {
						// getParameters(null) runs while the request is built, so the body is the
						// old order's items and totals, and type becomes 3.
						RestAPICall api = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {  // simple order reorder
									
							@Override
							public void onTaskComplete(String result) {
								try {
									if(new JSONObject(result).getInt("status") == 200){ // if 200 then open buy
										if (mDialog != null && mDialog.isShowing()) {
											mDialog.dismiss();
										}
										// The reorder is a new order with the old one's items; its id
										// from the reply takes the old id's place.
										orderID = new JSONObject(result).getJSONObject("data").getString("order_id");
										JSONObject reorder = new JSONObject(jsonData);
										reorder.getJSONObject("data").put("order_id", orderID);
										jsonData = reorder.toString();
										// Finalizing reaches parseResponse with type 3, which
										// opens the payment dialog from the patched jsonData.
										doFinalizeOrder(orderID);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, getParameters(null));
						api.execute(new String[] { endPoint, userInfo.get("auth_key") });
					} else {
						alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
					} 
					
				}
			}
		});
		
		// cancel order
		cancel_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCancelOrderAlert(orderID);
			}
		});
		
		readTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
			}

		});
		
		
		// Old item rows are removed so reopening the dialog does not list items twice.
		if(lay_items.getChildCount()>0){
			lay_items.removeAllViews();
		}
		
		double totalPrice = 0.0;
		// Items are re-parsed from the JSON on each opening, so edits to Product objects that were
		// never sent are dropped.
		List<Product> orderedItems = getOrderedItemDetails(json);
		for(int i=0;i<orderedItems.size();i++){
			
			View parentView = getActivity().getLayoutInflater().inflate(R.layout.adapter_your_order, null);
			final Product product = orderedItems.get(i);
			TextView name = (TextView) parentView.findViewById(R.id.name);
			name.setText(product.getName());
			
			ImageView icon = (ImageView) parentView.findViewById(R.id.icon);
			imgLoader.DisplayImage(product.getImage(), icon);
			
			TextView itemPrice = (TextView) parentView.findViewById(R.id.price_item);
			double actualPrice = Double.valueOf(product.getGrandTotal());
			itemPrice.setText("$"+String.format("%.2f", Double.valueOf(actualPrice)));
			// The dialog total is the sum of item grand totals: items of 12.00 and 5.50 show
			// $17.50.
			totalPrice = totalPrice + actualPrice;
			
			// for edit item
			final TextView edit = (TextView) parentView.findViewById(R.id.edit); 
			
			// Edit visibility changes only on the pending screen; on the history screen the layout
			// default is kept.
			if(getArguments().getString("type").equals("0")){
				if(data.get(index).getStatus().equals("1")){
					edit.setVisibility(View.GONE);
				} else if(data.get(index).getStatus().equals("0")){
					edit.setVisibility(View.VISIBLE);
				}
			}
			
			// The tag carries the item's position as text; the click parses it back into editIndex
			// for appendProdect.
			edit.setTag(""+i);
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					editIndex = Integer.parseInt((String) edit.getTag());
					
					if (mDialog != null && mDialog.isShowing())
						mDialog.dismiss();
					
					showItemDetail(product, 2);
				}
			});
			
			lay_items.addView(parentView);
		}
		
		//TOTAL PRICE SHOW
		price.setText("$"+String.format("%.2f", Double.valueOf(totalPrice)));
		price.setTextSize(22);
		mDialog.show();
	}
	
	// sums the price of the added options
	private void appendExtraPrice(List<Option> childs, Product p) {

		double actPr;
		extPrice = 0.0;

		for (int i = 0; i < childs.size(); i++) {
			Option mChild = childs.get(i);
			if (mChild.isAdded()) {
				actPr = Double.parseDouble(mChild.getPrice());
				extPrice = extPrice + actPr;
			}
		}

		double totalExtPrice = qty * extPrice;
		p.setExtItemPrice(String.valueOf(totalExtPrice));
	}
	
	// make final prepare JSON
	private JSONObject appendProdect(Product p){
		JSONObject existingJson = null;
		double pPirce, itemTotalPrice, grandTotal;
		int pQty;
		try {
			
			JSONObject jsonObject  = new JSONObject();
			jsonObject.put("description", p.getDescription());
			jsonObject.put("thumb", p.getThumb());
			jsonObject.put("is_added", "1");
			jsonObject.put("sku", p.getSku());
			jsonObject.put("price", p.getPrice());
			jsonObject.put("image", p.getImage());
			jsonObject.put("product_id", p.getProduct_id());
			jsonObject.put("qty", p.getQty());
			jsonObject.put("p_type", p.getP_type());
			jsonObject.put("name", p.getName());
			jsonObject.put("sub_item_total_price", ""+p.getExtItemPrice());
			
			pQty = Integer.parseInt(p.getQty());
			pPirce = Double.parseDouble(p.getAffectedPrice());

			// Item total is unit price times quantity: an affected price of 4.5 and qty 3 give
			// 13.5, stored as text for both item_total_price and grand_total.
			itemTotalPrice = pPirce*pQty; // item total value
			jsonObject.put("item_total_price", ""+itemTotalPrice);
			grandTotal = Double.parseDouble(p.getExtItemPrice()) + Double.parseDouble(p.getAffectedPrice());
			jsonObject.put("grand_total", ""+itemTotalPrice); 
			
			ArrayList<Option> childs = p.getChilds();
			JSONArray jsonArray = new JSONArray();
			for (int j = 0; j < childs.size(); j++) {
				Option child = childs.get(j);
				
				JSONObject innerObject = new JSONObject();
				innerObject.put("id", child.getId());
				innerObject.put("is_included", child.isDefault() ? "1" : "0");
				innerObject.put("is_added", child.isAdded() ? "1" : "0");
				innerObject.put("price", child.getPrice());
				innerObject.put("product_id", child.getProduct_id());
				
				// Added options take the item's quantity; other options keep their own.
				if(child.isAdded()){
					innerObject.put("qty", p.getQty());
				} else {
					innerObject.put("qty", child.getQty());
				}
				
				innerObject.put("title", child.getTitle());
				jsonArray.put(innerObject);
			}
			jsonObject.put("options", jsonArray);
			
			existingJson = new JSONObject(jsonData);
			// JSONArray.put with an index replaces the element at that position, so the edited
			// item overwrites the old one in the copy while jsonData itself is left as it was.
			existingJson.getJSONObject("data").getJSONArray("item").put(editIndex, jsonObject);
			calculateQtyAndTotal(existingJson.toString()); // recompute total qty and grand total for the request
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return existingJson;
	}
	
	// for edit order
	private void showItemDetail(final Product p, int type){
		// qty and extPrice are reset per opening, as the quantity buttons and option toggles
		// update them in place.
		qty = Integer.parseInt(p.getQty());
		extPrice = 0.0;
		
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_menu_items);
		
		ImageView close = (ImageView) mDialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				
				showUserOrderDetail(jsonData);
			}
		});
		
		RoundedImageView icon = (RoundedImageView) mDialog.findViewById(R.id.icon);
		imgLoader.DisplayImage(p.getImage(), icon);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		title.setText(p.getName());
		
		final TextView price = (TextView) mDialog.findViewById(R.id.price);
		final TextView totalPrice = (TextView) mDialog.findViewById(R.id.newPrice);
		
		TextView qtyPlus = (TextView) mDialog.findViewById(R.id.qty_plus);
		TextView qtyMinus = (TextView) mDialog.findViewById(R.id.qty_minus);
		
		final TextView itemQty = (TextView) mDialog.findViewById(R.id.qty);
		itemQty.setText(""+qty);
		
		// if need add extras
		LinearLayout layExtra = (LinearLayout) mDialog.findViewById(R.id.lay_extra);
		
		// for hide add/remove extra if active child has no add/remove extra
		RelativeLayout lay_add_remove = (RelativeLayout) mDialog.findViewById(R.id.lay_add_remove);
		
		// The add/remove area is hidden when the item has no options.
		if (p.getChilds().size() > 0) {
			lay_add_remove.setVisibility(View.VISIBLE);
		} else {
			lay_add_remove.setVisibility(View.GONE);
		}
		
		if (layExtra.getChildCount() > 0) {
			layExtra.removeAllViews();
		}
		
		double grandPrice = Double.parseDouble(p.getGrandTotal());
		// Unit price comes from the item total: 12.00 for qty 3 shows $4.00 each and $12.00 in
		// total.
		double affectedPrice = grandPrice/qty;
		
		price.setText("$" + String.format(Locale.US, "%.2f",Double.valueOf(affectedPrice)));
		totalPrice.setText("$" + String.format("%.2f",Double.valueOf(grandPrice)));
		
		final ArrayList<Option> childs = p.getChilds();
		for (int i = 0; i < childs.size(); i++) {
			View view = getActivity().getLayoutInflater().inflate( R.layout.menu_child, null);
			TextView heading = (TextView) view.findViewById(R.id.text);
			TextView text_child_price = (TextView) view.findViewById(R.id.text_child_price);
			final TextView textChild = (TextView) view.findViewById(R.id.text_child);
			final Option option = childs.get(i);
			char currentF = option.getFirstChar();
			// The first row never has a heading; a later row gets one only when its letter differs
			// from the one before, as at the step from 'A' to 'B'.
			if (i == 0) {
				heading.setVisibility(View.GONE);
				heading.setText("");
			} else {
				char oldF = childs.get(i - 1).getFirstChar();
				if (!(currentF + "").equalsIgnoreCase(oldF + "")) {
					heading.setVisibility(View.VISIBLE);
					heading.setText("Choose ingredients to add/remove:");
				} else {
					heading.setVisibility(View.GONE);
					heading.setText("");
				}
			}
			
			if (option.isAdded()) {
				textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
			} else {
				textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);
			}
			
			// Runs once per row; after the last row extPrice reflects every added option.
			appendExtraPrice(childs, p); // extra price
			textChild.setTag(i); //index
			textChild.setText(option.getTitle());
			if (option.isDefault()) {
				text_child_price.setVisibility(View.GONE);
			} else {
				text_child_price.setVisibility(View.VISIBLE);
			}
			
			text_child_price.setText("$" + String.format("%.2f",Double.valueOf(Double.parseDouble(option.getPrice()))));
			textChild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (option.isAdded()) {
						textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox_unselected, 0, 0, 0);
					} else {
						textChild.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_checkbox, 0, 0, 0);
					}

					// The tag gives this row's position so the same Option in the list is updated.
					Option oneP = childs.get((Integer) textChild.getTag());
					
					oneP.setQty(qty);
					double finalPrice = -1;
					// Multiplying by qty and then dividing by it again leaves the single option
					// price: with qty 3 and an option at 0.50, itemprice ends as 0.50.
					double itemprice = qty * Double.parseDouble(oneP.getPrice());
					oneP.setAffectedPrice(String.valueOf(itemprice));
					childs.set((Integer) textChild.getTag(), oneP);
					
					String proPrc = price.getText().toString();
					// The unit price is read back from the shown text by stripping the leading
					// "$"; the Locale.US format used for it keeps the decimal point parseable.
					double _proPrc = Double.parseDouble(proPrc.substring(1, proPrc.length()));

					if (option.isAdded()) {
						itemprice = itemprice / qty;
						// Removing a 0.50 option from a $4.50 unit gives 4.00, and adding it back
						// gives 4.50; the flag flips after the price is worked out.
						finalPrice = _proPrc - itemprice;
						oneP.setIsAdded(false);
					} else {
						itemprice = itemprice / qty;
						finalPrice = _proPrc + itemprice;
						oneP.setIsAdded(true);
					}
					price.setText("$"+ String.format(Locale.US, "%.2f", Double.valueOf(finalPrice)));
					// The toggled unit price becomes the product's affected price, which
					// appendProdect and the quantity buttons read.
					p.setAffectedPrice(finalPrice + ""); // by default affected price = actual price
					appendExtraPrice(childs, p); // refresh extras total after toggle
					
					double actPrice = Double.parseDouble(p.getAffectedPrice());
					// Line total is qty times the new unit price: 3 at 4.50 shows $13.50.
					double affectedPrice = qty * actPrice;
					
					totalPrice.setText("$" + String.format("%.2f",Double.valueOf(affectedPrice)));
				}
			});

			layExtra.addView(view);
		}
		
		qtyPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String actualPrice = p.getAffectedPrice();

				final double actPrice = Double.parseDouble(actualPrice);

				qty++;
				// With unit 4.50 and qty raised from 2 to 3, the grand total becomes 13.5 and the
				// extras price becomes 3 times extPrice.
				double affectedPrice = qty * (actPrice);
				// extPrice holds the sum computed by appendExtraPrice, refreshed whenever an
				// option is toggled.
				double affectedExtPrice = qty * extPrice;

				itemQty.setText("" + qty);
				price.setText("$" + String.format(Locale.US, "%.2f", Double.valueOf(actPrice)));
				totalPrice.setText("$" + String.format("%.2f",
						Double.valueOf(affectedPrice)));

				p.setGrandTotal("" + affectedPrice);
				p.setExtItemPrice("" + affectedExtPrice);
				p.setQty("" + qty);
			}
		});
		
		qtyMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String actualPrice = p.getAffectedPrice();
				final double actPrice = Double.parseDouble(actualPrice);

				// Quantity never drops below 1; at 1 the totals are still rewritten with the same
				// values.
				if (qty > 1) {
					qty--;
				}

				double affectedPrice = qty * (actPrice);
				double affectedExtPrice = qty * extPrice;
				itemQty.setText("" + qty);
				price.setText("$" + String.format(Locale.US, "%.2f", Double.valueOf(actPrice)));
				totalPrice.setText("$" + String.format("%.2f",
						Double.valueOf(affectedPrice)));

				p.setGrandTotal("" + affectedPrice);
				p.setExtItemPrice("" + affectedExtPrice);
				p.setQty("" + qty);
			}
		});
		
		// update order
		TextView addOrder = (TextView) mDialog.findViewById(R.id.add_order);
		addOrder.setText("UPDATE ORDER");
		addOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The update uses the orderID of the order shown last; the body comes from
				// getParameters(p), which builds the edited item and totals.
				String endPoint = "/api/v1/foodorders/" + orderID;
				if (internet.isConnected()) {
					RestAPICall api = new RestAPICall(getActivity(), "PUT", new AsyncTaskCompleteListener() {
						
						@Override
						public void onTaskComplete(String result) {
							
							try {
								JSONObject job = new JSONObject(result);
								if(job.getInt("status") == 200){
									if (mDialog != null && mDialog.isShowing())
										mDialog.dismiss();
									
									// A 200 reply is the updated order, shown again and stored as
									// jsonData.
									showUserOrderDetail(job.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, getParameters(p));
					api.execute(new String[] { endPoint, userInfo.get("auth_key") });
				} else {
					alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
				} 
				
			}
		});
		
		TextView finalizeOrder = (TextView) mDialog.findViewById(R.id.finalize_order);
		finalizeOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();

				// Returns to the order dialog from jsonData, which edits not yet sent with UPDATE
				// ORDER do not change.
				showUserOrderDetail(jsonData);
				
			}
		});
		
		TextView continueBrowsing = (TextView) mDialog.findViewById(R.id.continue_browsing);
		continueBrowsing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		
		mDialog.show();
	}
	
	// builds the item json for a quick reorder
	private String buildReorder(){
		JSONObject newJson = new JSONObject();
		
		try {
			JSONObject job = new JSONObject(jsonData);
			editGrandTotal = Double.parseDouble(job.getJSONObject("data").getString("grand_total"));
			ediQty = Integer.parseInt(job.getJSONObject("data").getString("qty"));
			
			JSONObject dataJson = new JSONObject();
			dataJson.put("item", job.getJSONObject("data").getJSONArray("item"));
			newJson.put("data", dataJson);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newJson.toString();
	}
	
	/**
	 * Builds the body for update (product given) or reorder (null) requests and sets type to 3.
	 * The item is built first because appendProdect and buildReorder set the totals that are read
	 * below.
	 */
	private HashMap<String, String> getParameters(Product p){
		type = 3;
		
		HashMap<String, String>params = new HashMap<>();
		if(p != null){
			params.put("item", appendProdect(p).toString());
		} else {
			params.put("item", buildReorder());
		}
		
		
		params.put("grand_total", ""+editGrandTotal);
		params.put("tax_amount", "0.0");
		params.put("qty", ""+ediQty);
		params.put("discount", "0");
		params.put("status", "");
		params.put("foodorders", "1");
		params.put("store_id", getArguments().getString("id"));
		
		return params;
	}
	
	// finalize order
	private void doFinalizeOrder(String orderID) {

		type = 3;
		String endPoing = "/api/v1/foodorders/finalize";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_id", orderID);
		// The longitude goes under the key "lang".
		params.put("lat", ""+latitude);
		params.put("lang", ""+longitude);
		
		if (internet.isConnected()) {
			RestAPICall api = new RestAPICall(getActivity(), "POST", this, params);
			api.execute(new String[] { endPoing, userInfo.get("auth_key") });
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}
	
	// finalize dialog
	private void showDialog() {
		// An open dialog is closed before a new one replaces the mDialog reference.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_finalize_order);
		
		ImageView close = (ImageView) mDialog.findViewById(R.id.close);
		ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
		ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
		ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);
		TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
		TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
		TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
		// online order options
		ImageView imgBarcode = (ImageView) mDialog.findViewById(R.id.img_barcode);
		TextView buyInStore = (TextView) mDialog.findViewById(R.id.buy_instore);
		TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);
		// offline things
		ImageView offline_close = (ImageView) mDialog.findViewById(R.id.offline_close);
		final RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
		final RelativeLayout layOffline = (RelativeLayout) mDialog.findViewById(R.id.layout_offline);
		final WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);
		// sell form views
		final EditText selletPin = (EditText) mDialog.findViewById(R.id.seller_pin);
		final EditText amount = (EditText) mDialog.findViewById(R.id.amount);
		final EditText transaction_id = (EditText) mDialog.findViewById(R.id.transaction_id);
		TextView submit = (TextView) mDialog.findViewById(R.id.sellet_confirm);
		
		// Reads header, price, QR image and brand text from jsonData; a missing key stops the
		// remaining reads, leaving those views unfilled.
		try {
			JSONObject obj = new JSONObject(jsonData);
			JSONObject dataObj = obj.getJSONObject("data");
			orderID = dataObj.getString("order_id");
			imgLoader.DisplayImage(dataObj.getString("logo"), itemImage);
			imgLoader.DisplayImage(dataObj.getString("logo"), logo);
			ItemName.setText(dataObj.getString("brandName"));
			newPrice.setTextSize(20);
			newPrice.setText("$"+ String.format("%.2f",Double.valueOf(Double.parseDouble(dataObj.getString("grand_total")))));
			imgLoader.DisplayImage(dataObj.getString("qrurl"), imgBarcode);
			brandDesc = dataObj.getString("brandDescription");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		
		// keeps the amount formatted as dollars with two decimals
		amount.addTextChangedListener(new TextWatcher()
		{
			DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
				// Text not already in dollar form is rebuilt from its digits, taken as cents.
				if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$"))
				{
					String userInput = ""+ s.toString().replaceAll("[^\\d]", "");
					if (userInput.length() > 0)
					{
						// Typing 1, 2, 5 gives digits "125", 125 / 100 = 1.25, shown as "$1.25";
						// setText fires this watcher again, but "$1.25" matches the pattern, so it
						// stops there.
						Float in = Float.parseFloat(userInput);
						float dollars = in / 100;
						amount.setText("$" + dec.format(dollars));
						amount.setSelection(amount.getText().length());
					}
				}

			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
			}
		});
		
		buyInApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "/api/v1/carts";
				HashMap<String, String> params = new HashMap<String, String>();
				// The cart is one JSON object from makeJsonCart wrapped in two array levels.
				params.put("cart", "[[" + makeJsonCart() + "]]");
				params.put("foodorder", "1");
				if (internet.isConnected()) {
					RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
						new AsyncTaskCompleteListener() {
									
							@Override
							public void onTaskComplete(String result) {
								try {
									JSONObject outterJson = new JSONObject(result);
									if (outterJson.getInt("status") == 200) {
										JSONObject innerObject = outterJson.getJSONObject("data");
										session.saveSessionKey(innerObject.getString("session_key"));
										session.saveClientToken(innerObject.getString("clientToken"));
										loyaltyData = innerObject.get("loyalty").toString();
										
										if (mDialog != null&& mDialog.isShowing())
											mDialog.dismiss();
										// Cart, order JSON and order id are kept in the session
										// before the payment fragment is opened.
										session.saveTempData(makeJsonCart());
										session.saveTempItemData(jsonData);
										session.saveOrderID(orderID);

										Bundle bundle = new Bundle();
										bundle.putString("store_id", getArguments().getString("id"));
										bundle.putString("loyaltyData", innerObject.get("loyalty").toString());
										bundle.putString("foodorder", "1");
										launchFragment(new SelectPayment(), bundle);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, params);
					mobileAPI.execute(new String[] { url, userInfo.get("auth_key") });
				} else {
					alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
				}
			}
		});
		
		btnTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(layTerms.getVisibility() == View.GONE){
					layTerms.setVisibility(View.VISIBLE);
				}
				// brandDesc was filled when this dialog was built from jsonData.
				String html = "<html><head></head><body>"
						+ brandDesc + "</body></html>";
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
				// The length check comes first so substring(1) never runs on an empty field; only
				// "$" alone or an amount under 1 is rejected.
				if (amount.getText().length() <= 1|| Float.parseFloat(amount.getText().toString().substring(1)) < 1) {
					alertManager.showAlert("Alert!","Invalid amount. Please enter amount.", false, false);
				} else if (selletPin.getText().length() < 6) {
					alertManager.showAlert("Alert!","Please enter your seller 6-digit PIN.", false,false);
				} else if (transaction_id.getText().toString().equals("")) {
					alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
				} else {
					String endPoing = "/api/v1/offlines";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("order_id", orderID);
					params.put("workorderid", "0");
					params.put("pin", selletPin.getText().toString());
					params.put("foodorder", "1");
					params.put("foodorderID", orderID);
					params.put("amount", amount.getText().toString().substring(1));
					params.put("store_id", getArguments().getString("id"));
					params.put("transaction_id", transaction_id.getText().toString());
					RestAPICall apiCall = new RestAPICall(getActivity(), "POST",new AsyncTaskCompleteListener() {
							@Override
							public void onTaskComplete(String result) {
								try {
									JSONObject outterJson = new JSONObject(result);

									if (outterJson.getInt("status") == 200) {
										showLoyaltyAlert(outterJson.getString("message"));
										layOffline.setVisibility(View.GONE);
									} else if (outterJson.getInt("status") == 500) {
										alertManager.showAlert("Error!","Server not responding! Please try again after sometime.", false, false);
									} else {
										alertManager.showAlert("Error!",outterJson.getString("message"),false, false);

									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The PIN field is cleared after every reply, successful or not.
								selletPin.setText("");
							}
						}, params);
					apiCall.execute(new String[] { endPoing,userInfo.get("auth_key") });
				}
			}
		});
		
		mDialog.show();
	}
	
	// json cart for payment method
	private String makeJsonCart() {
		// Defaults stay for any field after a key that fails to parse, so a partial cart can still
		// be built.
		String orderID = "", qty = "0", grandTotalPrice = "", storeID = "", tax_amount = "", discount = "", logo = "", brandName = "";

		try {

			JSONObject innerObj = new JSONObject(jsonData).getJSONObject("data");

			orderID = innerObj.getString("order_id");
			qty = innerObj.getString("qty");
			grandTotalPrice = innerObj.getString("grand_total");
			storeID = innerObj.getString("store_id");
			tax_amount = innerObj.getString("tax_amount");
			discount = innerObj.getString("discount");
			logo = innerObj.getString("logo");
			brandName = innerObj.getString("brandName");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("productName", "");
			obj.put("storeID", storeID);
			obj.put("workOrderID", "0");
			obj.put("productID", "");
			obj.put("quantity", "" + qty);
			obj.put("dealCount", "0");
			obj.put("userID", userInfo.get("id"));
			obj.put("storeImage", logo);
			obj.put("productImage", "");
			obj.put("total", "" + grandTotalPrice);
			obj.put("type", "0");
			obj.put("price", "" + grandTotalPrice);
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
	
	//goto any fragment
	public void launchFragment(Fragment fragment, Bundle bundle) {
		// Replaces the content frame and adds to the back stack so Back returns to this screen;
		// the tag is this class's name.
		String backStateName = this.getClass().getName();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction()
		.replace(R.id.frame_container, fragment, backStateName)
		.addToBackStack(null).commit();
	}
	
	// for loyalty alert
	private void showLoyaltyAlert(String message) {
		// Cannot be cancelled by tapping outside; OK also closes whichever dialog mDialog holds.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Success!");
		builder.setMessage(message);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDialog != null && mDialog.isShowing())
							mDialog.dismiss();

					}
				});
		builder.show();
	}
	
	// alert before cancel order
	private void showCancelOrderAlert(final String orderID){
		// Cancellation runs only after YES; NO just closes the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Alert!");
		builder.setMessage("Do you want to cancel this order?");
		builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doCancelOrder(orderID);
					}
				});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	// for cancel user order 
	private void doCancelOrder(String orderID){
		String endPoing = "/api/v1/foodorders/"+orderID;
		
		RestAPICall apiCall = new RestAPICall(getActivity(), "DELETE", new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				// The reply is read as a bare status code, and 204 means the order was deleted.
				if(Integer.parseInt(result) == 204){
					showLoyaltyAlert(getResources().getString(R.string.order_delete));
					// Removes the row tapped last, which is the order whose detail dialog started
					// the cancel.
					data.remove(index);
					adapter.notifyDataSetChanged();
				} else {
					alertManager.showAlert("Error!", "Unable to execute your process. Please try after sometime.", false, false);
				}
				
			}
		}, null);
		apiCall.execute(new String[] { endPoing, userInfo.get("auth_key") });
	}
	
}
