/*
 * Shows one wallet section, chosen by the "title" argument: onStart maps the title to a numeric
 * type, doGetWalletList requests that section, and onTaskComplete hands the reply to
 * parseResponse, which fills data (allOrders for food) and installs one of three adapters. Row
 * taps push a detail fragment onto the back stack or open a pass, ticket or stamp-card dialog.
 * These dialogs share header-media rules, a terms overlay and video playback through playVideo
 * with showWebVideoPlayer as fallback. Their actions add products to the local cart before the
 * order summary, or confirm offline purchases and stamps with a seller PIN.
 */
package com.solbenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.adapters.FoodOrderAdapter;
import com.solbenia.adapters.LoyaltyAdapter;
import com.solbenia.adapters.MyStoreAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.apis.VideoAPICall;
import com.solbenia.apis.YoutubeVideoAPI;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.FlowLayout;
import com.solbenia.fragments.LoyaltyFragment;
import com.solbenia.models.Orders;
import com.solbenia.payment.OrderSummary;
import com.solbenia.services.GPSTracker;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.FullscreenVideoView;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RegulerExp;
import com.solbenia.util.SideBar;
import com.solbenia.video.VideoUtil;
import com.solbenia.video.YouTubeId;
import com.solbenia.wallet.AddCreditCard;
import com.solbenia.wallet.AddIDActivity;
import com.solbenia.wallet.AddLoyaltyActivity;
import com.solbenia.wallet.CardDetailActivity;
import com.solbenia.wallet.IdInfoActivity;
import com.solbenia.wallet.LoyaltyInfoActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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
 * Implements OnClickListener for the fragment's own header buttons and AsyncTaskCompleteListener,
 * so every request built with this fragment as listener (the list load, the ID search and the
 * card-type fetch) is routed through onTaskComplete into parseResponse. Requests made from inside
 * the dialogs use their own anonymous listeners instead, so their replies never reach
 * parseResponse or touch data directly.
 */
public class WalletListActivity extends Fragment implements OnClickListener,
		AsyncTaskCompleteListener {
	/**
	 * The one ListView for every section; setAdapter, setLoyaltyAdapter and setMyFoodAdapter each
	 * replace its adapter, so only the adapter matching the current type is live at any moment.
	 */
	ListView list;
	/**
	 * Holds the detail dialog most recently built by showTicketDetails, showPassDetails or
	 * showStampCardDetails. Each call overwrites it, and the dismiss calls inside their button
	 * handlers act on whatever dialog it holds when they run.
	 */
	Dialog mDialog;
	ImageView back;
	/**
	 * Main-looper handler created in init; refreshList posts REFRESH_WALLET_LIST to it so
	 * notifyDataSetChanged on the MyStoreAdapter runs on the UI thread, whatever thread calls
	 * refreshList. Being static, it is replaced by each new instance's init, so refreshList
	 * reaches the latest instance.
	 */
	public static Handler handler;
	RelativeLayout top_layout,laySearch;
	/**
	 * MyStoreAdapter used for credit cards and IDs (types 1 and 3); built by setAdapter and
	 * refreshed through handler.
	 */
	MyStoreAdapter adapter;
	/**
	 * LoyaltyAdapter used for loyalty rows and all four pass sections (types 2 and 4 to 7); built
	 * by setLoyaltyAdapter.
	 */
	LoyaltyAdapter loyaltyAdapter;
	ImageLoader imgLoader;
	AlertManager alertManager;
	SessionManager session;
	HashMap<String, String> userInfo;
	InternetReachability internet;
	/**
	 * Cart array read and replaced by makeJsonCart and searched by getExistingJSONObject when a
	 * combo row is attached to its main product.
	 */
	JSONArray array;
	GPSTracker gps;
	FullscreenVideoLayout mVideoView;
	TextView noData, wallet_title, btnSearch, addNew,expDate,searchNow;  EditText etSearchbox,searchKeywords;
	/**
	 * Row maps for types 1 to 7, in the order the current adapter was built with. Click callbacks
	 * receive a row position and index straight into this list, so it must not be reordered or
	 * cleared without rebuilding the adapter. Food orders use allOrders instead.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * New list taken after each credit-card or ID list is built; it holds the same row map objects
	 * as data, not copies of them.
	 */
	ArrayList<HashMap<String, String>> copyOfData;
	List<Orders> allOrders = new ArrayList<Orders>();
	FoodOrderAdapter myFoodAdapter;
	SideBar indexBar;
	DatabaseHelper dbHelper;

	/**
	 * Stamp-card counters filled by appendCountData: count is the number of slots (the "total"
	 * field), payable the highest numbered slot (the "count" field) and usedStamp the slots
	 * already stamped. showStampCardDetails zeroes all three before each dialog.
	 */
	int count,payable,usedStamp;
	FlowLayout layBtns;
	/**
	 * Slot number of the most recently tapped unstamped slot, stored as text by the slot click
	 * handler and sent as usedNo when the stamp form is submitted.
	 */
	String tag = "";
	
	/**
	 * Section code set from the title in onStart: 1 credit cards, 2 loyalty, 3 IDs, 4 passes, 5
	 * tickets, 6 stamp cards, 7 redeemed passes, 8 food orders. parseResponse and the row-click
	 * callbacks branch on it; a title matching none of these leaves the previous value.
	 */
	int type = 1;
	/**
	 * Empty for a plain list load and "search" once the search button is pressed; parseResponse
	 * uses it to decide whether an empty result clears the list or only raises a no-match alert.
	 * onStart sets it back to empty on every start.
	 */
	String contentType="";

	/**
	 * Read once in onCreateView when the tracker can get a location; otherwise both stay 0.0,
	 * which the offline-purchase form then sends as lat and lang.
	 */
	double latitude, longitude;
	private static final int REFRESH_WALLET_LIST = 0;

	/**
	 * Sets the shared activity header, inflates the layout and runs init before anything else,
	 * because the dialogs opened below use the helpers and views init creates. A "pass_data"
	 * argument opens the matching detail dialog at once; the list itself is loaded later in
	 * onStart.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// The header views are static fields on MainActivity, so they must already exist when this
		// fragment's view is created.
		MainActivity.title.setText("MY WALLET");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.activity_wallet_list, null);

		init(view);

		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		// Dispatches on the title; with a title other than these three no dialog opens, but the
		// key is still removed below.
		if (getArguments().containsKey("pass_data")) {
			if (getArguments().getString("title").equals("My Passes")) {
				showPassDetails((HashMap<String, String>) getArguments().getSerializable("pass_data"),0);
			}
			else if (getArguments().getString("title").equals("My Stamp Cards")) {
				showStampCardDetails((HashMap<String, String>) getArguments().getSerializable("pass_data"));
			} else if (getArguments().getString("title").equals("My Tickets")) {
				showTicketDetails((HashMap<String, String>) getArguments().getSerializable("pass_data"));
			}
			
			// The arguments Bundle stays with the fragment, so removing the key keeps a later
			// onCreateView for this same fragment, such as a return from the back stack, from
			// opening the dialog again.
			getArguments().remove("pass_data");
		}

		return view;
	}

	/**
	 * Runs at every start, so returning to the fragment reloads the list. Resetting contentType
	 * first makes that reload count as a plain load. Each branch sets type and the header
	 * controls: top_layout is shown only for IDs, expDate only for passes and redeemed passes, and
	 * addNew is hidden for types 4 to 8.
	 */
	@Override
	public void onStart() {
		super.onStart();
		contentType = "";
		if (getArguments().getString("title").equals("My Credit Cards")) {
			type = 1;
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);

		} else if (getArguments().getString("title").equals("My Loyalty")) {
			type = 2;
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
		} else if (getArguments().getString("title").equals("My IDs")) {
			type = 3;
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
		} else if (getArguments().getString("title").equals("My Passes")) {
			type = 4;
			addNew.setVisibility(View.GONE);
			expDate.setVisibility(View.VISIBLE);
			top_layout.setVisibility(View.GONE);
		} else if (getArguments().getString("title").equals("My Tickets")) {
			type = 5;
			addNew.setVisibility(View.GONE);
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
		} else if (getArguments().getString("title").equals("My Stamp Cards")) {
			type = 6;
			addNew.setVisibility(View.GONE);
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
		}
		else if (getArguments().getString("title").equals("My Redeemed Passes")) {
			type = 7;
			addNew.setVisibility(View.GONE);
			expDate.setVisibility(View.VISIBLE);
			top_layout.setVisibility(View.GONE);
		}
		else if (getArguments().getString("title").equals("My Food")) {
			type = 8;
			addNew.setVisibility(View.GONE);
			expDate.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
		}

		// The raw title, not type, picks the endpoint, so the title-to-type mapping above and the
		// title-to-URL mapping in doGetWalletList must stay in step when a section is added.
		doGetWalletList(getArguments().getString("title"));
	}

	/**
	 * The window token comes from the keywords field, so no view needs the focus.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchKeywords.getWindowToken(), 0);
	}

	/**
	 * Creates the session-bound helpers and binds the views; it must run before onStart and any
	 * dialog, since those read alertManager, internet, userInfo, imgLoader and the views set here.
	 * userInfo is read once here and read again by the search and dialog methods before their
	 * requests.
	 */
	private void init(View view) {
		back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(this);

		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		gps = new GPSTracker(getActivity());
		userInfo = session.getUserDetails();
		dbHelper = new DatabaseHelper(getActivity());
		imgLoader = new ImageLoader(getActivity());
		list = (ListView) view.findViewById(R.id.myListView);
		noData = (TextView) view.findViewById(R.id.no_data);
		wallet_title = (TextView) view.findViewById(R.id.wallet_title);
		expDate = (TextView) view.findViewById(R.id.exp);
		wallet_title.setText(getArguments().getString("title"));

		btnSearch = (TextView) view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);

		searchNow = (TextView) view.findViewById(R.id.butn_search);
		searchNow.setOnClickListener(this);
		
		laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);

		top_layout = (RelativeLayout) view.findViewById(R.id.top_layout);
		top_layout.setOnClickListener(this);

		searchKeywords = (EditText) view.findViewById(R.id.search_keywords);
		addNew = (TextView) view.findViewById(R.id.wallet_add);
		addNew.setOnClickListener(this);

		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		

		// Picks which adapter the side index bar queries, using the same title grouping that later
		// decides the adapter: LoyaltyAdapter for loyalty and all pass types, FoodOrderAdapter for
		// food, MyStoreAdapter otherwise. The null checks cover touches before the first reply has
		// built an adapter, and -1 from getPositionForSection means no row to jump to.
		if (getArguments().getString("title").equals("My Loyalty")
				|| getArguments().getString("title").equals("My Passes") || getArguments().getString("title").equals("My Tickets") || getArguments().getString("title").equals("My Stamp Cards") || getArguments().getString("title").equals("My Redeemed Passes")) {
			indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				public void onTouchingLetterChanged(String s) {
					int position = loyaltyAdapter == null ? -1 : loyaltyAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						list.setSelection(position);
					}
				}
			});
		}
		else if (getArguments().getString("title").equals("My Food" )){
			indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				public void onTouchingLetterChanged(String s) {
					int position = myFoodAdapter == null ? -1 : myFoodAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						list.setSelection(position);
					}
				}
			});
		}else {
			indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				public void onTouchingLetterChanged(String s) {
					int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						list.setSelection(position);
					}
				}
			});
		}

		etSearchbox = (EditText) view.findViewById(R.id.search);
		
		// Bound to the main looper explicitly, so messages are handled on the UI thread regardless
		// of which thread posts them. Only REFRESH_WALLET_LIST is handled; other message codes
		// fall through and are ignored.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REFRESH_WALLET_LIST:
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	/**
	 * POSTs the keyword to the ID search endpoint with the auth_key re-read from the session; the
	 * reply reaches parseResponse through onTaskComplete and is parsed under the current type.
	 * Without a connection only the no-internet dialog appears and no request is made.
	 */
	private void doSearchIds(String keywords) {
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/id/searchkeyword?expand=cardtype";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyword", keywords);
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(getActivity(), "POST",
					WalletListActivity.this, params);
			connection.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(
					R.string.no_internet), false, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.butn_search:
			// contentType is set before the keyword check and stays "search" until onStart resets
			// it, so later replies during this visit treat an empty list as a failed search.
			contentType = "search";
			hideSoftKeyboard();
			if (searchKeywords.getText().toString().length()>0) {
				doSearchIds(searchKeywords.getText().toString());
			}
			else
			{
				alertManager.showAlert("Alert!", "Please type search keywords first.", false, false);
			}
			break;

		// Toggles the search panel; closing it also clears the keywords, so a reopened panel
		// starts empty.
		case R.id.btn_search:
			if (laySearch.getVisibility()==View.GONE) {
				laySearch.setVisibility(View.VISIBLE);
			} else {
				laySearch.setVisibility(View.GONE);
				searchKeywords.setText("");
			}

			break;

		// Opens the add screen for the three sections that allow adding; IDs also pass the current
		// rows as "card_types" and an empty "list" extra. For other titles the click does nothing.
		case R.id.wallet_add:
			if (getArguments().getString("title").equals("My Credit Cards")) {
				startActivity(new Intent(getActivity(), AddCreditCard.class));
			} else if (getArguments().getString("title").equals("My Loyalty")) {
				startActivity(new Intent(getActivity(), AddLoyaltyActivity.class));
			} else if (getArguments().getString("title").equals("My IDs")) {
				startActivity(new Intent(getActivity(), AddIDActivity.class)
						.putExtra("card_types", data).putExtra("list", ""));
			}
			break;
		}
	}

	/**
	 * Replaces the content of frame_container with the given fragment, tagged with this class's
	 * name, and adds the transaction to the back stack so Back returns to this wallet list. The
	 * bundle becomes the new fragment's arguments, so it is set before the commit.
	 */
	public void launchCurrentDeals(Fragment fragment, Bundle bundle) {
		String backStateName = this.getClass().getName();

		FragmentManager fragmentManager = this.getFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment, backStateName)
				.addToBackStack(null).commit();
	}

	/**
	 * Parses first so data holds the fresh rows, then handles a deep link: with a "pass", "ticket"
	 * or "redeem_pass" argument it opens the dialog for the first row whose workorder_id equals
	 * the "workorderId" argument. Redeemed passes reuse showPassDetails in mode 1; no matching row
	 * opens nothing.
	 */
	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
		if (getArguments().containsKey("pass")) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).get("workorder_id").equals(getArguments().getString("workorderId"))) {
					showPassDetails(data.get(i),0);
					break;
				}
			}
		}
		else if (getArguments().containsKey("ticket")) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).get("workorder_id").equals(getArguments().getString("workorderId"))) {
					showTicketDetails(data.get(i));
					break;
				}
			}
		}

		else if (getArguments().containsKey("redeem_pass")) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).get("workorder_id").equals(getArguments().getString("workorderId"))) {
					showPassDetails(data.get(i),1);
					break;
				}
			}
		}
	}

	/**
	 * Maps the title to an endpoint with case-insensitive comparison, so "My LOYALTY" matches the
	 * "My Loyalty" title used elsewhere. The pass endpoints request expand=workorderpopup, the
	 * object parseResponse copies the dialog fields from. The GET reply goes to onTaskComplete;
	 * offline, only the no-internet dialog appears.
	 */
	private void doGetWalletList(String type) {
		String url = "";
		if (type.equalsIgnoreCase("My Credit Cards")) {
			url = "/api/v1/paymentcards";
		} else if (type.equalsIgnoreCase("My LOYALTY")) {
			url = "/api/v1/loyaltypoints";
		} else if (type.equalsIgnoreCase("My IDs")) {
			url = "/api/v1/ids?expand=cardtype";
		} else if (type.equalsIgnoreCase("My Passes")) {
			url = "/api/v1/passes?expand=workorderpopup";
		} else if (type.equalsIgnoreCase("My Tickets")) {
			url = "/api/v1/passes/eventticket?expand=workorderpopup";
		} else if (type.equalsIgnoreCase("My Stamp Cards")) {
			url = "/api/v1/passes/digitalstampcard?expand=workorderpopup";
		}
		else if (type.equalsIgnoreCase("My Redeemed Passes")) {
			url = "/api/v1/passes/redeem?expand=workorderpopup";
		}
		else if (type.equalsIgnoreCase("My Food")) {
			url = "/api/v1/foodorders/foodwallet";
		}

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					WalletListActivity.this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(
					R.string.no_internet), false, false);
		}
	}

	/**
	 * "" stays empty; otherwise, for example, "shop" becomes "Shop".
	 */
	public String makeFirstLetterCapitel(String str) {
		return str.isEmpty() ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * Serializes product rows into a JSON cart string. Ordinary rows become objects with isCombo
	 * "0" appended to array; a combo row gets no entry of its own but is attached as comboData to
	 * the already-appended entry with the same workorder_id, whose isCombo becomes "1". A combo
	 * row therefore needs its main product earlier in productData, because the lookup searches
	 * only entries already added. A JSONException abandons that row and the loop continues.
	 */
	private String makeJsonCart(ArrayList<HashMap<String, String>> productData) {
		// An array that already has entries is replaced, so entries from an earlier call are not
		// carried into this result.
		if (array.length() > 0) {
			array = new JSONArray();
		}

		for (int i = 0; i < productData.size(); i++) {
			// This local data shadows the field list for the rest of the loop body.
			HashMap<String, String> data = productData.get(i);

			JSONObject obj = new JSONObject();
			try {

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

					JSONObject existingObj = getExistingJSONObject(data
							.get("workorder_id"));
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

	/**
	 * Linear search of array for the first object whose workOrderID, compared as text, equals the
	 * argument; objects that throw JSONException are skipped, and null means no match. Comparing
	 * through toString lets a numeric and a string ID with the same digits match, e.g. 42 and
	 * "42".
	 */
	private JSONObject getExistingJSONObject(String workorderID) {
		for (int j = 0; j < array.length(); j++) {
			try {
				JSONObject jsonObject = array.getJSONObject(j);
				if (jsonObject.get("workOrderID").toString()
						.equals(workorderID)) {
					return jsonObject;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * Turns a list reply into rows for the current type. Status 200 fills data (or allOrders) and
	 * installs an adapter; 404 shows the server message in the no-data label; any other status
	 * shows the message in a dialog. A JSONException part-way through an item loop leaves the rows
	 * read so far in data but skips the adapter rebuild for that reply.
	 */
	private void parseResponse(String result) {
		JSONObject innerObject, object;
		HashMap<String, String> map;
		HashMap<String, String> passMap;
		JSONArray outterArray;
		JSONObject outterJson;

		try {
			outterJson = new JSONObject(result);
			if (outterJson.getInt("status") == 200) {
				if (type == 1) {
					outterArray = outterJson.getJSONObject("data").getJSONArray("items");

					// Credit cards clear the list even on an empty result. IDs and passes below
					// clear it only when items arrive or a plain load has none, so a search with
					// no hits leaves the earlier rows on screen.
					data.clear();

					// A non-empty reply closes the search panel and clears its text, whether it
					// came from a search or a plain load.
					if (outterArray.length() > 0) {
						if (laySearch.getVisibility()==View.VISIBLE) {
							laySearch.setVisibility(View.GONE);
						}
						
						searchKeywords.setText("");
					}
					else
					{
						// An empty plain load raises no alert, since the no-data label set further
						// down covers it; an empty search alerts instead.
						if (contentType.equals("")) {
							
						}
						else
						{
							alertManager.showAlert("Alert!", "There are currently no credit card is available for the search term. Please search for another credit card. Thanks", false, false);
						}
					}

					// Server fields are renamed (imageUrl to icon, cardholderName to nameOnCard,
					// maskedNumber to cardNumber, expirationDate to expiry) to the same keys the
					// ID rows use, since both lists go through setAdapter and MyStoreAdapter.
					// systemToken stays on the row and travels to CardDetailActivity inside
					// credit_data.
					for (int i = 0; i < outterArray.length(); i++) {
						innerObject = outterArray.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("id", innerObject.getString("id"));
						map.put("cardType", innerObject.getString("cardType"));
						map.put("icon", innerObject.getString("imageUrl"));
						map.put("user_id", innerObject.getString("user_id"));
						map.put("nameOnCard",innerObject.getString("cardholderName"));
						map.put("cardNumber",innerObject.getString("maskedNumber"));
						map.put("systemToken", innerObject.getString("systemToken"));
						map.put("expiry", innerObject.getString("expirationDate"));
						data.add(map);
					}

					copyOfData = new ArrayList<HashMap<String, String>>(data);
					setAdapter();
				} else if (type == 2) {
					// Loyalty replies carry the array directly under "data", unlike the other
					// sections' data.items, and always replace the rows, even when empty.
					outterArray = outterJson.getJSONArray("data");
					data.clear();
					for (int i = 0; i < outterArray.length(); i++) {
						innerObject = outterArray.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("brandLogo",innerObject.getString("brandLogo"));
						// Android's JSONObject.getString returns the text "null" for a JSON null,
						// so this check, like many below, treats that literal like an empty
						// string. A card without a brand takes its display name from nameOnCard,
						// e.g. brandName "" and nameOnCard "gold club" give "Gold club".
						if (!innerObject.getString("brandName").equals("")&& !innerObject.getString("brandName") .equals("null")) {
							map.put("brandName", makeFirstLetterCapitel(innerObject.getString("brandName")));
						}
						else
						{
							map.put("brandName", makeFirstLetterCapitel(innerObject.getString("nameOnCard")));
						}
						
						map.put("loyaltypoints",innerObject.getString("loyaltypoints"));
						map.put("store_id", innerObject.getString("store_id"));
						map.put("id", innerObject.getString("id"));
						map.put("loyaltycardbrand", innerObject.getString("loyaltycardbrand"));
						map.put("nameOnCard", innerObject.getString("nameOnCard"));
						map.put("cardNumber", innerObject.getString("cardNumber"));
						map.put("expiry", innerObject.getString("expiry"));
						map.put("loyaltystatus", innerObject.getString("loyaltystatus"));
						map.put("data", innerObject.getString("data"));
						map.put("image", innerObject.getString("image"));
						data.add(map);
					}

					// Mode 1 selects the loyalty-row form of LoyaltyAdapter; the pass sections
					// below use mode 2.
					setLoyaltyAdapter(1);
				} else if (type == 3) {
					outterArray = outterJson.getJSONObject("data").getJSONArray("items");

					// An empty search result keeps the current ID rows and alerts; an empty plain
					// load clears them.
					if (outterArray.length()>0) {
						data.clear();
						if (laySearch.getVisibility()==View.VISIBLE) {
							laySearch.setVisibility(View.GONE);
						}
						
						searchKeywords.setText("");
						for (int i = 0; i < outterArray.length(); i++) {
							innerObject = outterArray.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("id", innerObject.getString("id"));
							map.put("cardType", innerObject.getString("cardType"));
							// The nested cardtype object is present because both the list and the
							// search endpoints request expand=cardtype; name and icon come from it
							// rather than from the ID item itself.
							map.put("name", innerObject.getJSONObject("cardtype").getString("name"));
							map.put("icon", innerObject.getJSONObject("cardtype").getString("icon"));
							map.put("user_id", innerObject.getString("user_id"));
							map.put("nameOnCard", innerObject.getString("nameOnCard"));
							map.put("cardNumber", innerObject.getString("cardNumber"));
							map.put("expiry", innerObject.getString("expiry"));
							map.put("front", innerObject.getString("front"));
							map.put("back", innerObject.getString("back"));
							data.add(map);
						}
						copyOfData = new ArrayList<HashMap<String, String>>(data);
						setAdapter();
					}
					else
					{
						if (contentType.equals("")) {
							data.clear();
							setAdapter();
						}
						else
						{
							alertManager.showAlert("Alert!", "There are currently no id card is available for the search term. Please search for another id card. Thanks", false, false);
						}
					}
				}
				else if (type==4 || type==5 || type==6 || type==7) {
					outterArray = outterJson.getJSONObject("data").getJSONArray("items");

					if (outterArray.length()>0) {
						data.clear();
						if (laySearch.getVisibility()==View.VISIBLE) {
							laySearch.setVisibility(View.GONE);
						}
						
						searchKeywords.setText("");
						for (int i = 0; i < outterArray.length(); i++) {
							object = outterArray.getJSONObject(i);
							passMap = new HashMap<String, String>();
							passMap.put("id", object.getString("id"));
							passMap.put("user_id", object.getString("user_id"));
							passMap.put("store_id", object.getString("store_id"));
							// get(...).toString() turns a numeric workorder_id into text, so the
							// string comparisons in onTaskComplete and after a stamp submit match
							// however the server typed the value.
							passMap.put("workorder_id",	object.get("workorder_id").toString());
							passMap.put("workordername", object.getString("workordername"));
							passMap.put("brandLogo", object.getString("brandLogo"));
							passMap.put("brandName", object.getString("brandName"));
							passMap.put("brandAddress",	object.getString("brandAddress"));
							passMap.put("passUrl", object.getString("passUrl"));
							// type is optional; showPassDetails reads it only after a containsKey
							// check, to arrange the buy buttons.
							if (object.has("type")) {
								passMap.put("type",	object.getString("type"));	
							}
							// The popup fields are copied only when the object is present. The
							// detail dialogs read videokey, photo, logo, offerTitle, sspMoreinfo
							// and others without containsKey checks, so they expect rows that
							// carried a workorderpopup. The key "expire date" contains a space and
							// is copied under that name.
							if (object.has("workorderpopup")) {
								passMap.put("sspMoreinfo", object.getJSONObject("workorderpopup").getString("sspMoreinfo"));
								passMap.put("readTerms", object.getJSONObject("workorderpopup").getString("readTerms"));
								passMap.put("expire date", object.getJSONObject("workorderpopup").getString("expire date"));
								passMap.put("buynow", object.getJSONObject("workorderpopup").get("buynow").toString());
								passMap.put("total", object.getJSONObject("workorderpopup").get("total").toString());
								passMap.put("freecount", object.getJSONObject("workorderpopup").get("freecount").toString());
								passMap.put("count", object.getJSONObject("workorderpopup").get("count").toString());
								passMap.put("Stampcardused", object.getJSONObject("workorderpopup").get("Stampcardused").toString());
								passMap.put("offerTitle", object.getJSONObject("workorderpopup").getString("offerTitle"));
								passMap.put("offerText", object.getJSONObject("workorderpopup").getString("offerText"));
								passMap.put("offerwas",	object.getJSONObject("workorderpopup").getString("offerwas"));
								passMap.put("offernow",	object.getJSONObject("workorderpopup").getString("offernow"));
								passMap.put("logo", object.getJSONObject("workorderpopup").getString("logo"));
								passMap.put("photo", object.getJSONObject("workorderpopup").getString("photo"));
								passMap.put("videoImage", object.getJSONObject("workorderpopup").getString("videoImage"));
								passMap.put("browsercheck",	object.getJSONObject("workorderpopup").get("browsercheck").toString());
								passMap.put("videokey",	object.getJSONObject("workorderpopup").getString("videokey"));
								passMap.put("eventVenue",object.getJSONObject("workorderpopup").get("eventVenue").toString());
								passMap.put("eventDate", object.getJSONObject("workorderpopup").get("eventDate").toString());
								passMap.put("ticketinfo", object.getJSONObject("workorderpopup").get("ticketinfo").toString());
							}

							data.add(passMap);
						}

						setLoyaltyAdapter(2);

					}
					else
					{
						// An empty plain load clears the rows and shows a section-specific notice;
						// an empty search keeps the current rows and only alerts, as with IDs
						// above.
						if (contentType.equals("")) {
							data.clear();
							setLoyaltyAdapter(2);
							if (type==6) {
								alertManager.showAlert("Alert!", "You currently don't have any digital stamp cards saved. Add a digital stamp card from the loyalty section of a store.", false, false);
							}
							else if (type==5) {
								alertManager.showAlert("Alert!", "You currently don't have any event tickets saved. Save event ticket by clicking on \"Add to My Wallet\".", false, false);
							}
							
							else if (type==7) {
								alertManager.showAlert("Alert!", "You currently don't have any redeemed passes.", false, false);
							}
							
							else if (type==4) {
								alertManager.showAlert("Alert!", "You currently don't have any passes saved. Save passes by clicking on \"Add to My Wallet\".", false, false);
							}
						}
						else
						{
							if (type==5) {
								alertManager.showAlert("Alert!", "There are currently no event ticket is available for the search term. Please search for another event ticket. Thanks", false, false);
							}
							
							if (type==6) {
								alertManager.showAlert("Alert!", "There are currently no digital stamp card is available for the search term. Please search for another stamp card. Thanks", false, false);
							}
							
							else if (type==7) {
								alertManager.showAlert("Alert!", "There are currently no redeemed pass is available for the search term. Please search for another pass. Thanks", false, false);
								
							}
							
							else if (type==4) {
								alertManager.showAlert("Alert!", "There are currently no pass is available for the search term. Please search for another pass. Thanks.", false, false);
							}
						}
						
					}
				}
				else if (type==8) {
					// Food orders come from data.item.foodorder and become Orders objects in
					// allOrders rather than maps in data, so data keeps whatever an earlier
					// section left in it.
					JSONArray foodOrderArray = outterJson.getJSONObject("data").getJSONObject("item").getJSONArray("foodorder");
					Log.d("re", foodOrderArray.toString());
					allOrders.clear();
					for (int i = 0; i < foodOrderArray.length(); i++) {
						JSONObject orderObj = foodOrderArray.getJSONObject(i);

						Orders order = new Orders();
						order.setOrderId(orderObj.getString("order_id"));
						order.setStoreID(orderObj.getString("storeID"));
						order.setImg(orderObj.getString("storeImage"));
						order.setName(orderObj.getString("storeName"));
						String qty = orderObj.getString("qty");
						// Drops any fractional part before parsing, e.g. "2.00" becomes "2" and
						// "3" stays "3".
						if (qty.contains(".")) {
							qty = qty.substring(0,qty.indexOf("."));
						}
						order.setQty(Integer.parseInt(qty));
						order.setTaxAmount(orderObj.getString("tax_amount"));
						order.setGrandTotal(orderObj.getString("grand_total"));
						order.setDiscount(orderObj.getString("discount"));
						order.setMenuitem(orderObj.getString("menuitem"));
						order.setCreatedAt(orderObj.getString("created_at"));
						order.setStatus(orderObj.getString("status"));
						order.setOrderType(orderObj.getString("order_type"));

						allOrders.add(order);
					}
					setMyFoodAdapter();
				}

				// Sets the no-data text for an empty section. For types 1 to 7 the adapter setters
				// have already toggled the label and index bar; for food orders this is the only
				// place that does, and a non-empty food list only shows the index bar.
				if (type==8) {
					if (allOrders.size()==0) {
						indexBar.setVisibility(View.GONE);
						noData.setVisibility(View.VISIBLE);
						noData.setText("No Data Found");
					}
					else
					{
						indexBar.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (data.size()==0) {
						indexBar.setVisibility(View.GONE);
						noData.setVisibility(View.VISIBLE);
						noData.setText("No Data Found");
					}
					else
					{
						indexBar.setVisibility(View.VISIBLE);
					}
				}

			}
			else if (outterJson.getInt("status") == 404) {
				indexBar.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				noData.setText(outterJson.getString("message"));
			}
			else {
				alertManager.showDialog(outterJson.getString("message"), false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same back-stack replacement as launchCurrentDeals; the row click handlers use it to open the
	 * detail fragments for cards, IDs and loyalty entries.
	 */
	public void launchIDInfo(Fragment fragment, Bundle bundle) {
		String backStateName = this.getClass().getName();

		FragmentManager fragmentManager = this.getFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment, backStateName)
				.addToBackStack(null).commit();
	}

	/**
	 * Rebuilds the MyStoreAdapter over data in mode 1 and installs it. The callback receives a row
	 * position: for credit cards it opens CardDetailActivity with the row, and for IDs it opens
	 * IdInfoActivity with the row under "id_data". Taps in other types do nothing.
	 */
	private void setAdapter() {

		adapter = new MyStoreAdapter(getActivity(), data, 1,new ListItemClickListener() {
					@Override
					public void onItemFound(int id) {
						if (type == 1) {
							Bundle bundle2 = new Bundle();
							bundle2.putSerializable("credit_data", data.get(id));

							// A "credit" argument decides the branch; when present the loyalty
							// settings are forwarded with it, and getBoolean and getDouble give
							// false and 0.0 for keys that are missing. Without it credit is passed
							// as "delete".
							if (WalletListActivity.this.getArguments().containsKey("credit")) {

								bundle2.putString("credit", getArguments().getString("credit"));
								bundle2.putBoolean("useLoyalty", WalletListActivity.this.getArguments().getBoolean("useLoyalty"));
								bundle2.putDouble("points", WalletListActivity.this.getArguments().getDouble("points"));
								bundle2.putDouble("value", WalletListActivity.this.getArguments().getDouble("value"));
							} else {
								bundle2.putString("credit", "delete");
							}

							// store_id is forwarded in both branches; getString gives null when
							// the argument is absent.
							bundle2.putString("store_id", getArguments().getString("store_id"));

							launchIDInfo(new CardDetailActivity(), bundle2);

						} else if (type == 3) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("id_data", data.get(id));
							launchIDInfo(new IdInfoActivity(), bundle);
						}
					}
				});
		list.setAdapter(adapter);
		// Toggles the empty label and index bar to match data; the label's text is set in
		// parseResponse.
		if (data.size()==0) {
			indexBar.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
		else
		{
			noData.setVisibility(View.GONE);
			indexBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches one store with its address and, on status 200, opens LoyaltyFragment with the
	 * organization name, the id and the full detail map, the address kept as raw JSON text. Its
	 * own listener keeps the reply away from parseResponse, so data is untouched. Called for
	 * loyalty rows whose loyaltystatus is not "2" and from the stamp-card alert.
	 */
	private void doGetStoresDetail(String store_id) {
		String url = "/api/v1/stores/" + store_id + "?expand=address";
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {
							JSONObject outterJson, innerObject;
							HashMap<String, String> storeFullDetail;
							try {
								outterJson = new JSONObject(result);
								if (outterJson.getInt("status") == 200) {
									innerObject = outterJson.getJSONObject("data");
									storeFullDetail = new HashMap<String, String>();
									storeFullDetail.put("id",innerObject.getString("id"));
									storeFullDetail.put("isSelected",innerObject.getString("isSelected"));
									storeFullDetail.put("firstName",innerObject.getString("firstName"));
									storeFullDetail.put("lastName",innerObject.getString("lastName"));
									storeFullDetail.put("fullName",innerObject.getString("fullName"));
									storeFullDetail.put("orgName",innerObject.getString("orgName"));
									storeFullDetail.put("email",innerObject.getString("email"));
									storeFullDetail.put("phone",innerObject.getString("phone"));
									storeFullDetail.put("dob",innerObject.getString("dob"));
									storeFullDetail.put("latitude",innerObject.getString("latitude"));
									storeFullDetail.put("longitude",innerObject.getString("longitude"));
									storeFullDetail.put("address", innerObject.getJSONObject("address").toString());
									Bundle bundle1 = new Bundle();
									bundle1.putString("name",storeFullDetail.get("orgName"));
									bundle1.putString("id",storeFullDetail.get("id"));
									bundle1.putSerializable("store_detail",storeFullDetail);
									launchCurrentDeals(new LoyaltyFragment(), bundle1);
								} else {
									alertManager.showDialog(
											outterJson.getString("message"),
											false, false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(
					R.string.no_internet), false, false);
		}
	}

	/**
	 * Installs a LoyaltyAdapter over data, with _type 1 for loyalty rows and 2 for the pass
	 * sections. The callback branches on the field type, not _type: a loyalty row with
	 * loyaltystatus "2" opens LoyaltyInfoActivity with the row, other loyalty rows load the
	 * store's detail first, and the pass sections open their dialogs, redeemed passes through
	 * showPassDetails mode 1.
	 */
	private void setLoyaltyAdapter(int _type) {
		loyaltyAdapter = new LoyaltyAdapter(getActivity(),_type, data,new ListItemClickListener() {
					@Override
					public void onItemFound(int id) {
						if (type == 2) {
							if (data.get(id).get("loyaltystatus").equals("2")) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("loyalty_data", data.get(id));
								launchIDInfo(new LoyaltyInfoActivity(), bundle);
							} else {
								doGetStoresDetail(data.get(id).get("store_id"));
							}

						}

						else if (type==4) {
							showPassDetails(data.get(id),0);
						}
						else if (type==5) {
							showTicketDetails(data.get(id));
						}
						else if (type==6) {
							showStampCardDetails(data.get(id));
						}
						else if (type==7) {
							showPassDetails(data.get(id),1);
						}


					}
				});
		list.setAdapter(loyaltyAdapter);
		
		if (data.size()==0) {
			indexBar.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
		else
		{
			noData.setVisibility(View.GONE);
			indexBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GETs one card type with its IDs expanded and, since this fragment is the listener, hands the
	 * reply to parseResponse under the current type.
	 */
	private void doGetIdCard(String cardTypeId) {
		String url = "/api/v1/cardtypes/" + cardTypeId + "?expand=myids";
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					WalletListActivity.this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(
					R.string.no_internet), false, false);
		}
	}

	/**
	 * obtainMessage ties the message to handler and sendToTarget queues it, so the refresh runs
	 * later on the main thread. It needs init to have created handler, and it refreshes only the
	 * MyStoreAdapter held in adapter.
	 */
	public void refreshList() {
		Message msg = handler.obtainMessage(REFRESH_WALLET_LIST);
		msg.sendToTarget();
	}

	/**
	 * Builds and shows the event-ticket dialog from one pass-shaped row. Helpers and userInfo are
	 * rebuilt from the session first, so the buy request uses the current auth_key. The window
	 * gets a color drawable of 0, which is fully transparent, and no title bar.
	 */
	private void showTicketDetails(HashMap<String, String> data) {
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();

		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_tickets);

		RelativeLayout layImg = (RelativeLayout)mDialog.findViewById(R.id.lay_img);
		RelativeLayout layVideo = (RelativeLayout)mDialog.findViewById(R.id.lay_video);
		ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
		ImageView imgBG = (ImageView) mDialog.findViewById(R.id.bg);
		ImageView play_pause = (ImageView) mDialog.findViewById(R.id.play_pause);
		mVideoView = (FullscreenVideoLayout) mDialog.findViewById(R.id.VideoView);

		ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);
		ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
		ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
		ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);
		TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
		TextView  noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);
		TextView expiry_date = (TextView) mDialog.findViewById(R.id.expiry_date);
		TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
		TextView oldPrice = (TextView) mDialog.findViewById(R.id.oldPrice);
		TextView deals = (TextView) mDialog.findViewById(R.id.deals);

		TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
		TextView ssp_info = (TextView) mDialog.findViewById(R.id.ssp_info);

		TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);
		ImageView loyalty_img = (ImageView) mDialog.findViewById(R.id.loyalty_img);
		RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
		WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);

		RelativeLayout layWebVideo = (RelativeLayout) mDialog.findViewById(R.id.lay_r_video);
		WebView videoWebView = (WebView) mDialog.findViewById(R.id.video_webView);
		ImageView video_close = (ImageView) mDialog.findViewById(R.id.video_close);
		TextView broswe = (TextView) mDialog.findViewById(R.id.broswe);


		mVideoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {}
		});


		// Header media order: a video key shows the video layout with videoImage as its poster;
		// otherwise photo is shown, then videoImage as a still, and with none of them the
		// no-banner label. E.g. videokey "null", photo "" and a set videoImage show videoImage in
		// itemImage.
		if (data.get("videokey").equals("")|| data.get("videokey").equals("null")) {

			if (data.get("photo").equals("") || data.get("photo").equals("null")) {

				if (data.get("videoImage").equals("") || data.get("videoImage").equals("null")) {
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
					noBanner.setVisibility(View.VISIBLE);
				} else {
					imgLoader.DisplayImage(data.get("videoImage"), itemImage);
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
				}
			} else {
				imgLoader.DisplayImage(data.get("photo"), itemImage);
				layVideo.setVisibility(View.GONE);
				layImg.setVisibility(View.VISIBLE);
			}

		} else {

			layImg.setVisibility(View.GONE);
			layVideo.setVisibility(View.VISIBLE);
			imgLoader.DisplayImage(data.get("videoImage"), imgBG);
			imgBG.setVisibility(View.VISIBLE);
		}

		if (!data.get("logo").equals("null") && !data.get("logo").equals("")) {
			imgLoader.DisplayImage(data.get("logo"), logo);
		}

		// In this dialog deals holds the brand name and ItemName the venue or offer title; the
		// pass dialog uses the opposite pairing.
		if (data.containsKey("brandName")) {
			if (data.get("brandName").equals("null") || data.get("brandName").equals("")) {

			} else {
				deals.setText(data.get("brandName"));
			}
		}

		// ItemName prefers eventVenue and falls back to offerTitle when the venue is empty or
		// "null"; when the eventVenue key is absent, offerTitle is used directly.
		if (data.containsKey("eventVenue")) {
			if (data.get("eventVenue").equals("") || data.get("eventVenue").equals("null")) {
				if (data.get("offerTitle")
						.equals("")
						|| data.get("offerTitle").equals("null")) {

				} else {
					ItemName.setText(data.get("offerTitle"));
				}
			} else {
				ItemName.setText(data.get("eventVenue"));
			}

		} else {
			if (data.get("offerTitle").equals("")|| data.get("offerTitle").equals("null")) {

			} else {
				ItemName.setText(data.get("offerTitle"));
			}
		}


		if (data.containsKey("eventDate")) {
			if (data.get("eventDate").equals("null") || data.get("eventDate").equals("") ) {

			} else {
				expiry_date.setText(data.get("eventDate"));
			}
		}

		// ticketinfo, when set, replaces the price pair: it goes into newPrice at size 18 and
		// oldPrice is blanked.
		if (data.containsKey("ticketinfo")) {
			if (data.get("ticketinfo").equals("null") || data.get("ticketinfo").equals("") ) {

			} else {
				newPrice.setTextSize(18);
				newPrice.setText(data.get("ticketinfo"));
				oldPrice.setText("");
			}
		}

		// sspMoreinfo holds HTML and is rendered as styled text through Html.fromHtml.
		String sspInfo = data.get("sspMoreinfo");
		if (sspInfo.equals("") || sspInfo .equals("null")) {

		} else {
			ssp_info.setText(Html.fromHtml(sspInfo));
		}

		if (data.get("passUrl").equals("") || data.get("passUrl").equals("null")) {

		} else {
			imgLoader.DisplayImage(data.get("passUrl"), loyalty_img);
		}

		// Closing the web player stops loading and loads an empty URL, so the embedded video page
		// is replaced and stops playing; the same steps appear in broswe and in playVideo's
		// completion handler.
		video_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}

				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}
			}
		});

		// broswe closes the in-dialog web player the same way, then hands videokey to an external
		// app through ACTION_VIEW.
		broswe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}

				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
				startActivity(browserIntent);
			}
		});
		//buy in app click
		buyInApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				String endPoing = "/api/v1/products/" + data.get("workorder_id");
				System.out.println("URL-> " + endPoing);

				if (internet.isConnected()) {
					RestAPICall mConn = new RestAPICall(getActivity(), "GET",
							new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {
									JSONObject outterJson, innerJSON, comboJSON;

									System.out.println("RESULT-> " + result);
									try {
										outterJson = new JSONObject(result);
										if (outterJson.getInt("status") == 200) {
											innerJSON = outterJson.getJSONObject("data");

											// Add simple product into database
											dbHelper.addToCart(userInfo.get("id"),
													data.get("workorder_id"),
													Integer.parseInt(innerJSON.getString("id")),
													innerJSON.getString("name"),
													innerJSON.getString("description"),
													innerJSON.getString("qty"),
													Double.parseDouble(innerJSON.get("effectedtprice").toString()),
													Double.parseDouble(innerJSON.get("effectedtprice").toString()),
													innerJSON.getString("image"),
													innerJSON.getString("store_id"),
													innerJSON.getString("brandName"),
													innerJSON.getString("brandLogo"),
													"",
													Double.parseDouble(innerJSON.get("discountprice").toString()),
													Double.parseDouble(innerJSON.get("price").toString()),
													Double.parseDouble(innerJSON.get("actualprice").toString()),
													innerJSON.get("dealCount").toString(),
													innerJSON.get("offertitle").toString());

											// The instanceof test means a comboProduct that is not
											// a JSON object, such as false or a string, adds no
											// combo line; a missing discountprice on the combo is
											// stored as 0.
											if (innerJSON.has("comboProduct")
													&& innerJSON.get("comboProduct") instanceof JSONObject) {

												comboJSON = innerJSON
														.getJSONObject("comboProduct");
												dbHelper.addToCart(
														userInfo.get("id"),
														data.get("workorder_id"),
														Integer.parseInt(comboJSON.getString("id")),
														comboJSON.getString("name"),
														comboJSON.getString("description"),
														comboJSON.getString("qty"),
														Double.parseDouble(comboJSON.get("effectedtprice").toString()),
														Double.parseDouble(comboJSON.get("effectedtprice").toString()),
														comboJSON.getString("image"),
														comboJSON.getString("store_id"),
														comboJSON.getString("brandName"),
														comboJSON.getString("brandLogo"),
														"combo",
														comboJSON.has("discountprice") ? Double.parseDouble(comboJSON.get("discountprice").toString()) : 0,
														Double.parseDouble(comboJSON.get("price").toString()),
														Double.parseDouble(comboJSON.get("actualprice").toString()),
														"0",
														"Combo Product" );



											}

											Bundle bundle = new Bundle();
											bundle.putString("store_id",innerJSON.getString("store_id"));
											launchFragment(new OrderSummary(), bundle);

										} else {
											alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);

					mConn.execute(endPoing, userInfo.get("auth_key"));

				} else {
					alertManager.showAlert("Alert!", getActivity().getResources().getString(R.string.no_internet), false, false);
				}
			}
		});


		// Shows the terms overlay and loads readTerms wrapped in a minimal HTML page;
		// loadDataWithBaseURL renders the string directly as text/html in UTF-8.
		btnTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.GONE) {
					layTerms.setVisibility(View.VISIBLE);
				}
				String html = "<html><head></head><body background-color: #F3F3F3;>"
						+ data.get("readTerms") + "</body></html>";
				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		webview_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.VISIBLE) {
					layTerms.setVisibility(View.GONE);
				}
			}
		});
		// browsercheck "1" opens videokey externally. Otherwise links containing "youtu" get an ID
		// through extractYoutubeVideoId (watch?v, com/embed/ and feeds/api/videos/ forms) or
		// extractYTId (other forms), which VideoUtil.isExecutable turns into a YouTubeId or null;
		// links containing "vimeo" use the text after the last slash; anything else plays directly
		// as a stream URL. A null ID or an empty lookup result falls back to the web player with
		// the original link.
		play_pause.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {

				if (!data.get("browsercheck").equals("")&& !data.get("browsercheck").equals("null")&& data.get("browsercheck").equals("1"))
				{
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(data
									.get("videokey")));
					startActivity(browserIntent);
				} else {
					if (data.get("videokey").contains("youtu")) {
						String videokey = data.get("videokey");
						String videoID = "";

						if (videokey.contains("watch?v")
								|| videokey.contains("com/embed/")
								|| videokey
								.contains("feeds/api/videos/")) {
							videoID = RegulerExp
									.extractYoutubeVideoId(videokey);
						} else {
							videoID = RegulerExp
									.extractYTId(videokey);
						}

						YouTubeId mYID = VideoUtil
								.isExecutable(videoID);
						if (mYID!=null){
							YoutubeVideoAPI api = new YoutubeVideoAPI(getActivity(), new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {
									if (!result.isEmpty()) {
										playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result,data.get("videokey"));
									}
									else
									{
										showWebVideoPlayer(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,data.get("videokey"));
									}
								}
							},1);

							api.execute(mYID);
						}
						else
						{
							showWebVideoPlayer(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,data.get("videokey"));
						}

					} else if(data.get("videokey").contains("vimeo")){
						// E.g. a key ending in "/123456" gives the ID "123456"; a key ending in a
						// slash gives an empty ID.
						String vimeoID = data.get("videokey").substring(data.get("videokey").lastIndexOf("/") + 1, data.get("videokey").length());

						VideoAPICall api = new VideoAPICall(getActivity(), new AsyncTaskCompleteListener() {
							@Override
							public void onTaskComplete(String result) {
								if (!result.isEmpty()) {
									playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result,data.get("videokey"));
								}
								else
								{ 
									showWebVideoPlayer(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,data.get("videokey"));
								}
							}
						},2);
						api.execute(vimeoID);
					} else {
						playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,data.get("videokey"),data.get("videokey"));
					}
				}

			}
		});
		mDialog.show();
	}

	/**
	 * Uses the activity's support fragment manager and the tag "order", where launchIDInfo and
	 * launchCurrentDeals use this fragment's manager and the class name. The transaction goes on
	 * the back stack, so Back from the order summary returns here.
	 */
	private void launchFragment(Fragment fragment, Bundle bundle) {
		String backStateName = "order";

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment,
						backStateName).addToBackStack(null).commit();
	}

	/**
	 * Builds the pass dialog from a pass row; type here is a mode that shadows the field: 0 for an
	 * active pass, which shows the buy controls and hides the large barcode, and 1 for a redeemed
	 * pass, titled "MY REDEEMED PASS", which shows the barcode and hides the buy controls. It also
	 * wires the offline-purchase form and the in-app buy flow with a per-pass quantity limit.
	 */
	private void showPassDetails(HashMap<String, String> data,int type){
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();

		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_mypasses);

		RelativeLayout layImg = (RelativeLayout)mDialog.findViewById(R.id.lay_img);
		RelativeLayout layVideo = (RelativeLayout)mDialog.findViewById(R.id.lay_video);
		ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
		ImageView imgBG = (ImageView) mDialog.findViewById(R.id.bg);
		ImageView play_pause = (ImageView) mDialog.findViewById(R.id.play_pause);
		mVideoView = (FullscreenVideoLayout) mDialog.findViewById(R.id.VideoView);
		ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);

		ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
		ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
		ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);
		TextView  heading = (TextView) mDialog.findViewById(R.id.heading);
		TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
		TextView  noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);
		TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
		TextView oldPrice = (TextView) mDialog.findViewById(R.id.oldPrice);
		TextView deals = (TextView) mDialog.findViewById(R.id.deals);

		TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
		TextView ssp_info = (TextView) mDialog.findViewById(R.id.ssp_info);

		ImageView imgBarcode = (ImageView) mDialog.findViewById(R.id.img_barcode);
		ImageView barcode = (ImageView) mDialog.findViewById(R.id.barcode);
		TextView buyInStore = (TextView) mDialog.findViewById(R.id.buy_instore);
		TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);

		RelativeLayout layBuy = (RelativeLayout) mDialog.findViewById(R.id.lay_buy);
		RelativeLayout layOffline= (RelativeLayout) mDialog.findViewById(R.id.layout_offline);
		ImageView offline_close= (ImageView) mDialog.findViewById(R.id.offline_close);
		RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
		WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);

		EditText selletPin = (EditText) mDialog.findViewById(R.id.seller_pin);
		EditText amount = (EditText) mDialog.findViewById(R.id.amount);
		EditText transaction_id = (EditText) mDialog.findViewById(R.id.transaction_id);
		TextView submit = (TextView) mDialog.findViewById(R.id.sellet_confirm);

		RelativeLayout layWebVideo = (RelativeLayout) mDialog.findViewById(R.id.lay_r_video);
		WebView videoWebView = (WebView) mDialog.findViewById(R.id.video_webView);
		ImageView video_close = (ImageView) mDialog.findViewById(R.id.video_close);
		TextView broswe = (TextView) mDialog.findViewById(R.id.broswe);

		amount.addTextChangedListener(new TextWatcher() {
			// Locale.US symbols keep the decimal separator ".", so the reformatted text matches
			// the regex checked below.
			DecimalFormat dec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Treats typed digits as cents: text that is not already "$" plus dollars and an
			// optional two-digit fraction has everything but digits stripped and is divided by
			// 100. Typing 1, 2, 5 gives "$0.01", "$0.12", "$1.25", and deleting back to "$1.2"
			// gives "$0.12". setText fires this listener again, but the new text matches, so it
			// stops after one pass. Text with no digits, such as a lone "$", is left as typed.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");

					if(userInput.length() >0) {
						Float in = Float.parseFloat(userInput);
						float dollars = in/100;
						amount.setText("$" + dec.format(dollars));
						amount.setSelection(amount.getText().length());
					}
				}
			}
		});

		if (type==1){
			heading.setText("MY REDEEMED PASS");
		}else {
			heading.setText("MY PASS");
		}

		mVideoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { }
		});

		// Same header-media order as the ticket dialog: video, then photo, then videoImage as a
		// still, then the no-banner label.
		if (data.get("videokey").equals("")|| data.get("videokey").equals("null")) {
			if (data.get("photo").equals("") || data.get("photo").equals("null")) {

				if (data.get("videoImage").equals("") || data.get("videoImage").equals("null")) {
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
					noBanner.setVisibility(View.VISIBLE);

				} else {
					imgLoader.DisplayImage(data.get("videoImage"), itemImage);
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
				}

			} else {
				imgLoader.DisplayImage(data.get("photo"), itemImage);
				layVideo.setVisibility(View.GONE);
				layImg.setVisibility(View.VISIBLE);
			}
		} else {
			layImg.setVisibility(View.GONE);
			layVideo.setVisibility(View.VISIBLE);
			imgLoader.DisplayImage(data.get("videoImage"), imgBG);
			imgBG.setVisibility(View.VISIBLE);
		}

		if (!data.get("logo").equals("null") && !data.get("logo").equals("")) {
			imgLoader.DisplayImage(data.get("logo"), logo);
		}
		if (data.get("offerTitle").equals("") || data.get("offerTitle").equals("null")) { }
		else {
			deals.setText(data.get("offerTitle"));
		}

		if (data.containsKey("brandName")) {

			if (data.get("brandName").equals("null") || data.get("brandName").equals("")) {}
			else {
				ItemName.setText(data.get("brandName"));
			}
		}

		// An offernow of "0" shows offerText in larger type instead of prices; otherwise offernow
		// and offerwas are shown with a "$" prefix, the old price struck through, and each is
		// blanked when empty or "null". E.g. offernow "5" and offerwas "8" show "$5" and a struck
		// "$8".
		if (data.get("offernow").equals("0")) {
			newPrice.setTextSize(18);
			newPrice.setText(data.get("offerText"));
			oldPrice.setText("");

		} else {

			if(data.get("offernow").equals("") || data.get("offernow").equals("null")) {
				newPrice.setText("");
			}
			else {
				newPrice.setText("$" + data.get("offernow"));
			}

			oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			if(data.get("offerwas").equals("") || data.get("offerwas").equals("null")) {
				oldPrice.setText("");
			}else {
				oldPrice.setText("$" + data.get("offerwas"));
			}
		}

		String sspInfo = data.get("sspMoreinfo");
		if (sspInfo.equals("") || sspInfo .equals("null")) { }
		else {
			ssp_info.setText(Html.fromHtml(sspInfo));
		}

		// A redeemed pass shows passUrl in the large barcode view as well as the small one; an
		// active pass shows it only in the small one, since its large view is hidden below.
		if (data.get("passUrl").equals("") || data.get("passUrl").equals("null")) { }
		else {
			if (type==1){
				imgLoader.DisplayImage(data.get("passUrl"), barcode);
			}
			imgLoader.DisplayImage(data.get("passUrl"), imgBarcode);
		}
		// Buy buttons appear only for an active pass, and are arranged only when buynow is set and
		// the row has a type: type "4" hides in-store and centers in-app; type "1" with buynow "0"
		// hides in-app and centers in-store; type "1" with any other buynow shows both, in-app
		// aligned right. Other combinations keep the layout as inflated.
		if (type==0) {
			barcode.setVisibility(View.GONE);
			layBuy.setVisibility(View.VISIBLE);
			if (!data.get("buynow").equals("")
					&& !data.get("buynow").equals("null") && data .containsKey("type")) {

				if (data.get("type").equals("4")) {
					buyInStore.setVisibility(View.GONE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInApp.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					buyInApp.setLayoutParams(lp);

				} else if (data.get("type").equals("1")) {

					if (data.get("buynow").equals("0")) { // buy in store
						buyInApp.setVisibility(View.GONE);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInStore.getLayoutParams();
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						buyInStore.setLayoutParams(lp);

					} else {//buy in app and store
						buyInApp.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buyInApp.getLayoutParams();
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						buyInApp.setLayoutParams(lp);
					}
				}
			}
		} else {
			layBuy.setVisibility(View.GONE);
			barcode.setVisibility(View.VISIBLE);
		}

		video_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}

				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}
			}
		});

		broswe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}

				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("videokey")));
				startActivity(browserIntent);
			}
		});

		btnTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.GONE) {
					layTerms.setVisibility(View.VISIBLE);
				}
				String html = "<html><head></head><body background-color: #F3F3F3;>"
						+ data.get("readTerms") + "</body></html>";
				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		webview_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.VISIBLE) {
					layTerms.setVisibility(View.GONE);
				}
			}
		});

		// In-store buying opens the offline form (seller PIN, amount, transaction id) inside the
		// dialog.
		buyInStore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layOffline.getVisibility() == View.GONE) {
					layOffline.setVisibility(View.VISIBLE);
				}
			}
		});

		offline_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layOffline.getVisibility() == View.VISIBLE) {
					layOffline.setVisibility(View.GONE);
				}
			}
		});
		//buy in app click
		buyInApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				String endPoing = "/api/v1/products/" + data.get("workorder_id");

				if (internet.isConnected()) {
					RestAPICall mConn = new RestAPICall(getActivity(), "GET",
							new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {
									JSONObject outterJson, innerJSON, comboJSON;
									System.out.println("RESULT-> " + result);
									try {
										outterJson = new JSONObject(result);
										if (outterJson.getInt("status") == 200) {
											innerJSON = outterJson.getJSONObject("data");

											String existingQty =  dbHelper.getQtyCount(data.get("workorder_id"));

											if (Integer.parseInt(existingQty) < innerJSON.getInt("qtyPerPass")) {

												// Add simple product into database
												dbHelper.addToCart(
														userInfo.get("id"),
														data.get("workorder_id"),
														Integer.parseInt(innerJSON.getString("id")),
														innerJSON.getString("name"),
														innerJSON.getString("description"),
														innerJSON.getString("qty"),
														Double.parseDouble(innerJSON.get("effectedtprice").toString()),
														Double.parseDouble(innerJSON.get("effectedtprice").toString()),
														innerJSON.getString("image"),
														innerJSON.getString("store_id"),
														innerJSON.getString("brandName"),
														innerJSON.getString("brandLogo"),
														"",
														Double.parseDouble(innerJSON.get("discountprice").toString()),
														Double.parseDouble(innerJSON.get("price").toString()),
														Double.parseDouble(innerJSON.get("actualprice").toString()),
														innerJSON.get("dealCount").toString(),
														innerJSON.get("offertitle").toString());

												if (innerJSON.has("comboProduct")
														&& innerJSON.get("comboProduct") instanceof JSONObject) {

													comboJSON = innerJSON
															.getJSONObject("comboProduct");
													dbHelper.addToCart(
															userInfo.get("id"),
															data.get("workorder_id"),
															Integer.parseInt(comboJSON.getString("id")),
															comboJSON.getString("name"),
															comboJSON.getString("description"),
															comboJSON.getString("qty"),
															Double.parseDouble(comboJSON.get("effectedtprice").toString()),
															Double.parseDouble(comboJSON.get("effectedtprice").toString()),
															comboJSON.getString("image"),
															comboJSON.getString("store_id"),
															comboJSON.getString("brandName"),
															comboJSON.getString("brandLogo"),
															"combo",
															comboJSON.has("discountprice") ? Double.parseDouble(comboJSON.get("discountprice").toString()) : 0,
															Double.parseDouble(comboJSON.get("price").toString()),
															Double.parseDouble(comboJSON.get("actualprice").toString()),
															"0",
															"Combo Product");
												}

												Bundle bundle = new Bundle();
												bundle.putString("store_id",	innerJSON.getString("store_id"));
												launchFragment(new OrderSummary(), bundle);
											} else {
												showAlert(innerJSON.getString("store_id"),existingQty,1);
											}
										} else {
											alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);

					mConn.execute(endPoing, userInfo.get("auth_key"));

				} else {
					alertManager.showAlert("Alert!", getActivity().getResources().getString(R.string.no_internet), false, false);
				}
			}
		});


		// Validates in order and stops at the first failure: the amount must be longer than the
		// "$" and worth at least 1 once the "$" is stripped ("$0.50" fails, "$1.00" passes); the
		// PIN needs at least six characters; the transaction id must not be empty. The request
		// then sends the amount without "$", this row's workorder and store, and the location read
		// in onCreateView.
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (amount.getText().length() <= 1 ||	Float.parseFloat(amount.getText().toString().substring(1)) < 1) {
					alertManager.showAlert("Alert!", "Invalid amount. Please enter amount.", false, false);
				}
				else if(selletPin.getText().length() < 6)
				{
					alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN.", false, false);
				}
				else if (transaction_id.getText().toString().equals(""))
				{
					alertManager.showAlert("Alert!", "Please enter transaction id.", false, false);
				}
				else
				{
					String endPoing = "/api/v1/offlines";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("workorderid", data.get("workorder_id"));
					params.put("pin",selletPin.getText().toString());
					params.put("store_id",data.get("store_id"));
					params.put("lat",""+latitude);
					params.put("lang",""+longitude);
					params.put("amount",amount.getText().toString().substring(1));
					params.put("transaction_id",transaction_id.getText().toString());

					RestAPICall apiCall = new RestAPICall(getActivity(), "POST",
							new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {

									try {
										JSONObject outterJson = new JSONObject(result);
										// On 200 it shows the success alert, whose OK restarts
										// MainActivity, then clears the form and dismisses the
										// dialog. Status 500 shows a fixed server error; any other
										// status shows the server's message.
										if (outterJson.getInt("status") == 200) {

											showLoyaltyAlert(outterJson.getString("message"));
											layOffline.setVisibility(View.GONE);
											selletPin.setText("");
											amount.setText("");
											transaction_id.setText("");
											mDialog.dismiss();


										} else if (outterJson.getInt("status") == 500) {
											alertManager.showAlert("Error!", "Server not responding! Please try again after sometime.", false, false);

										} else {
											alertManager.showAlert("Alert!", outterJson.getString("message"), false, false);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, params);
					apiCall.execute(endPoing,userInfo.get("auth_key"));
				}
			}
		});

		play_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Stores an empty browsercheck when the key is absent, so the comparisons below
				// have a value; this writes into the row map, which is the same object held in
				// data when the dialog came from a row tap.
				if (!data.containsKey("browsercheck")){
					data.put("browsercheck","");
				}

				if (!data.get("browsercheck").equals("")&& !data.get("browsercheck").equals("null")&& data.get("browsercheck").equals("1")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,	Uri.parse(data.get("videokey")));
					startActivity(browserIntent);

				} else {
					if (data.get("videokey").contains("youtu")) {
						String videokey = data.get("videokey");
						String videoID = "";

						if (videokey.contains("watch?v") || videokey.contains("com/embed/") || videokey.contains("feeds/api/videos/")) {
							videoID = RegulerExp.extractYoutubeVideoId(videokey);
						} else {
							videoID = RegulerExp.extractYTId(videokey);
						}

						YouTubeId mYID = VideoUtil.isExecutable(videoID);
						if (mYID != null) {
							YoutubeVideoAPI api = new YoutubeVideoAPI(getActivity(), new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {

									if (!result.isEmpty()) {
										playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result,data.get("videokey"));
									} else {
										showWebVideoPlayer(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,data.get("videokey"));
									}
								}

							}, 1);
							api.execute(mYID);
						} else {
							showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView, data.get("videokey"));
						}

					} else if(data.get("videokey").contains("vimeo")){
						String vimeoID = data.get("videokey").substring(data.get("videokey").lastIndexOf("/") + 1, data.get("videokey").length());
						VideoAPICall api = new VideoAPICall(getActivity(), new AsyncTaskCompleteListener() {
							@Override
							public void onTaskComplete(String result) {
								if (!result.isEmpty()) {
									playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result,data.get("videokey"));
								} else {
									showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,	data.get("videokey"));
								}

							}
						},2);
						api.execute(vimeoID);
					} else {
						playVideo(mVideoView, play_pause, imgBG, progressBar, layWebVideo,	videoWebView, data.get("videokey"), data.get("videokey"));
					}
				}

			}
		});

		mDialog.show();
	}

	/**
	 * Builds the stamp-card dialog: header media and prices as in the pass dialog, a row of stamp
	 * slots from appendCountData, and a seller-PIN form. Tapping an unstamped slot records its
	 * number in tag and opens the form; submitting posts the workorder, the PIN and that slot
	 * number. The counters are zeroed first because appendCountData keeps a counter's old value
	 * when its field is not a digit string.
	 */
	private void showStampCardDetails(HashMap<String, String> stampData) {

		count =0;payable=0;usedStamp=0;
		alertManager = new AlertManager(getActivity());
		internet = new InternetReachability(getActivity());
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();

		mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_stamp);

		RelativeLayout layImg = (RelativeLayout)mDialog.findViewById(R.id.lay_img);
		RelativeLayout layVideo = (RelativeLayout)mDialog.findViewById(R.id.lay_video);
		ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
		ImageView imgBG = (ImageView) mDialog.findViewById(R.id.bg);
		ImageView play_pause = (ImageView) mDialog.findViewById(R.id.play_pause);
		mVideoView = (FullscreenVideoLayout) mDialog.findViewById(R.id.VideoView);
		ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);

		ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
		ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
		ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);
		TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
		TextView  noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);
		TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
		TextView oldPrice = (TextView) mDialog.findViewById(R.id.oldPrice);
		TextView deals = (TextView) mDialog.findViewById(R.id.deals);

		TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
		TextView view = (TextView) mDialog.findViewById(R.id.ssp_info);

		RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
		WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);
		layBtns= (FlowLayout) mDialog.findViewById(R.id.lay_btns);

		RelativeLayout layOffline= (RelativeLayout) mDialog.findViewById(R.id.layout_offline);
		ImageView offline_close= (ImageView) mDialog.findViewById(R.id.offline_close);
		EditText selletPin = (EditText) mDialog.findViewById(R.id.seller_pin);
		TextView submit = (TextView) mDialog.findViewById(R.id.sellet_confirm);

		RelativeLayout layWebVideo = (RelativeLayout) mDialog.findViewById(R.id.lay_r_video);
		WebView videoWebView = (WebView) mDialog.findViewById(R.id.video_webView);
		ImageView video_close = (ImageView) mDialog.findViewById(R.id.video_close);
		TextView broswe = (TextView) mDialog.findViewById(R.id.broswe);


		mVideoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {}
		});



		if (stampData.get("videokey").equals("") || stampData.get("videokey").equals("null")) {


			if (stampData.get("photo").equals("") || stampData.get("photo").equals("null")) {

				if (stampData.get("videoImage").equals("") || stampData.get("videoImage").equals("null")) {
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
					noBanner.setVisibility(View.VISIBLE);
				} else {

					imgLoader.DisplayImage(stampData.get("videoImage"), itemImage);
					layVideo.setVisibility(View.GONE);
					layImg.setVisibility(View.VISIBLE);
				}
			} else {

				imgLoader.DisplayImage(stampData.get("photo"), itemImage);
				layVideo.setVisibility(View.GONE);
				layImg.setVisibility(View.VISIBLE);
			}

		} else {
			layImg.setVisibility(View.GONE);
			layVideo.setVisibility(View.VISIBLE);
			imgLoader.DisplayImage(stampData.get("videoImage"), imgBG);
			imgBG.setVisibility(View.VISIBLE);
		}

		mVideoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { }
		});

		if (!stampData.get("logo").equals("null") && !stampData.get("logo").equals("")) {
			imgLoader.DisplayImage(stampData.get("logo"), logo);
		}

		// ItemName prefers brandAddress and falls back to offerTitle; deals shows brandName.
		if (stampData.containsKey("brandAddress")) {
			if (stampData.get("brandAddress").equals("") || stampData.get("brandAddress").equals("null")) {
				if (stampData.get("offerTitle").equals("") || stampData.get("offerTitle").equals("null")) {

				} else {
					ItemName.setText(stampData.get("offerTitle"));
				}
			} else {
				ItemName.setText(stampData.get("brandAddress"));
			}
		} else {
			if (stampData.get("offerTitle").equals("") || stampData.get("offerTitle").equals("null")) {

			} else {
				ItemName.setText(stampData.get("offerTitle"));
			}
		}
		if (stampData.containsKey("brandName")) {
			if (stampData.get("brandName").equals("null")|| stampData.get("brandName").equals("")) {

			} else {
				deals.setText(stampData.get("brandName"));
			}
		}

	 if (stampData.get("offernow").equals("0")) {
			newPrice.setTextSize(18);
			newPrice.setText(stampData.get("offerText"));
		 	oldPrice.setText("");

		} else {

			if(stampData.get("offernow").equals("") || stampData.get("offernow").equals("null")) {
				newPrice.setText("");
			}
			else {
				newPrice.setText("$" + stampData.get("offernow"));
			}

			oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			if(stampData.get("offerwas").equals("") || stampData.get("offerwas").equals("null")) {
				oldPrice.setText("");
			}else {
				oldPrice.setText("$" + stampData.get("offerwas"));
			}
		}


		// Draws the slots from the row's count, Stampcardused and total, with the brand logo
		// marking stamped slots.
		appendCountData(layBtns,stampData.get("count"),stampData.get("Stampcardused"),stampData.get("total"),stampData.get("logo"),layOffline);


		btnTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.GONE) {
					layTerms.setVisibility(View.VISIBLE);
				}
				String html = "<html><head></head><body background-color: #F3F3F3;>"+ stampData.get("readTerms") + "</body></html>";
				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
			}
		});

		video_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}
				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}
			}
		});

		broswe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layWebVideo.getVisibility()==View.VISIBLE) {
					layWebVideo.setVisibility(View.GONE);
				}
				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(stampData.get("videokey")));
				startActivity(browserIntent);
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		webview_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.VISIBLE) {
					layTerms.setVisibility(View.GONE);
				}
			}
		});

		offline_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layOffline.getVisibility() == View.VISIBLE) {
					layOffline.setVisibility(View.GONE);
				}
			}
		});

		// Only the PIN length is checked here; usedNo is the slot number from tag, e.g. "4" after
		// tapping the fourth slot.
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selletPin.getText().length()<6) {
					alertManager.showAlert("Alert!", "Please enter your seller 6-digit PIN", false,false);
				}
				else
				{
					String endPoing = "/api/v1/offertracks";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("workorder_id", stampData.get("workorder_id"));
					params.put("pin",selletPin.getText().toString());
					params.put("usedNo",tag);
					
					RestAPICall apiCall = new RestAPICall(getActivity(), "POST",
							new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {
									Log.d("stamp", result);
									try {
										JSONObject outterJson = new JSONObject(result);
										if (outterJson.getInt("status") == 200) {
											// A data array in a 200 reply closes the dialog and
											// shows the server message through showAlert mode 2,
											// whose OK opens the store's loyalty screen. A data
											// object shows the success alert, and a non-empty
											// returned Stampcardused redraws the slots and is
											// written into stampData and the matching row of data,
											// so reopening the card shows it.
											if (outterJson.get("data") instanceof JSONArray) {
												if (mDialog != null && mDialog.isShowing()) {
													mDialog.dismiss();
												}

												showAlert(stampData.get("store_id"), outterJson.getString("message"),2);
											} else {
												alertManager.showAlert("Success!","You have successfully stamped your digital stamp card.", false,false);
												layOffline.setVisibility(View.GONE);
												if (!outterJson.getJSONObject("data").get("Stampcardused").toString().isEmpty()) {
													// payable only carries the used count into
													// appendCountData, which then resets payable from
													// the count argument; e.g. count "8", total "10" and
													// a returned "4" redraw slots 1 to 4 stamped, 5 to 8
													// numbered and 9 to 10 "Free".
													payable = Integer.parseInt(outterJson.getJSONObject("data").get("Stampcardused").toString());

													appendCountData(layBtns, stampData.get("count"), payable+"", stampData.get("total"), stampData.get("logo"),layOffline);

													for (int i = 0; i < data.size(); i++) {
														if (data.get(i).get("workorder_id").equals(stampData.get("workorder_id"))) {

															stampData.put("Stampcardused", outterJson.getJSONObject("data").get("Stampcardused").toString());
															data.set(i, stampData);
															break;
														}
													}
												}
											}
											// The PIN field is cleared after any 200 reply,
											// whichever branch ran.
											selletPin.setText("");
										} else if (outterJson.getInt("status") == 500) {
											alertManager.showAlert("Error!","Server not responding! Please try again after sometime.",false, false);
										} else {
											alertManager.showAlert("Alert!",outterJson.getString("message"), false,false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, params);
					apiCall.execute(endPoing,userInfo.get("auth_key"));
				}
			}
		});

		// Same link resolution as the other dialogs; browsercheck is read here without a default,
		// so a stamp row needs that key.
		play_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!stampData.get("browsercheck").equals("") && !stampData.get("browsercheck").equals("null")	&& stampData.get("browsercheck").equals("1")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(stampData.get("videokey")));
					startActivity(browserIntent);
				} else {

					if (stampData.get("videokey").contains("youtu")) {
						String videokey = stampData.get("videokey");
						String videoID = "";

						if (videokey.contains("watch?v") || videokey.contains("com/embed/") || videokey.contains("feeds/api/videos/")) {
							videoID = RegulerExp.extractYoutubeVideoId(videokey);
						} else {
							videoID = RegulerExp.extractYTId(videokey);
						}

						YouTubeId mYID = VideoUtil.isExecutable(videoID);
						if (mYID != null) {
							YoutubeVideoAPI api = new YoutubeVideoAPI(getActivity(), new AsyncTaskCompleteListener() {
								@Override
								public void onTaskComplete(String result) {
									if (!result.isEmpty()) {
										playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result, stampData.get("videokey"));
									} else {
										showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,stampData.get("videokey"));
									}
								}
							}, 1);

							api.execute(mYID);
						} else {
							showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,stampData.get("videokey"));
						}

					} else if (stampData.get("videokey").contains("vimeo")) {
						String vimeoID = stampData.get("videokey").substring(stampData.get("videokey").lastIndexOf("/") + 1,stampData.get("videokey").length());
						VideoAPICall api = new VideoAPICall(getActivity(),new AsyncTaskCompleteListener() {
							@Override
							public void onTaskComplete(String result) {
								if (!result.isEmpty()) {
									playVideo(mVideoView,play_pause,imgBG,progressBar,layWebVideo,videoWebView,result, stampData.get("videokey"));
								} else {
									showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,stampData.get("videokey"));
								}
							}
						},2);
						api.execute(vimeoID);
					} else {
						playVideo(mVideoView, play_pause, imgBG, progressBar, layWebVideo,	videoWebView, stampData.get("videokey"), stampData.get("videokey"));
					}
				}

			}
		});
		mDialog.show();
	}

	/**
	 * Reads a connection's whole body into one string, taking the error stream for status codes
	 * outside 200 to 399, e.g. 404. Lines are joined without separators. Any exception, including
	 * a missing stream, gives "" because result is set only after the full read; the stream is
	 * closed in finally either way.
	 */
	private String readInputStreamToString(HttpURLConnection connection) {
		String result = "";
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		try {
			int statusCode = connection.getResponseCode();
			if (statusCode >= 200 && statusCode < 400) {
				is = connection.getInputStream();}
			else {
				is = connection.getErrorStream();}

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);}

			result = sb.toString();
		}
		catch (Exception e) {}
		finally {

			if (is != null) {

				try {
					is.close();}
				catch (IOException e) {}
			}
		}
		return result;
	}

	/**
	 * True only for one or more ASCII digits: "12" passes, while "", "-3" and "1.5" fail. The
	 * regex does not bound the length.
	 */
	public boolean isNumberValid(String data) {
		{

			String regex = "[0-9]+";

			return data.matches(regex);
		}
	}

	/**
	 * Rebuilds the stamp slots in layBtns: total sets how many slots (count), _count how many are
	 * numbered (payable) and stampcardUsed how many are stamped (usedStamp); a value that is not a
	 * digit string leaves its field unchanged, and an invalid total draws no slots. Slot i shows
	 * the logo when i is at most usedStamp, its number on the blue button when i is at most
	 * payable, and "Free" on the white button otherwise. E.g. total 10, count 8, used 3: slots 1
	 * to 3 logo, 4 to 8 numbered, 9 to 10 "Free".
	 */
	private void appendCountData(FlowLayout layBtns, String _count, String stampcardUsed, String total, String logo,  RelativeLayout layOffline) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first lets this be called again after a stamp, so the slots are redrawn rather
		// than appended.
		if (layBtns.getChildCount() > 0) {
			layBtns.removeAllViews();
		}

		if (!_count.isEmpty() && !_count.equals("null") && isNumberValid(_count)) {
			payable = Integer.parseInt(_count);
		}
		if (!stampcardUsed.isEmpty() && !stampcardUsed.equals("null")&& isNumberValid(stampcardUsed)) {
			usedStamp = Integer.parseInt(stampcardUsed);

		}
		if (!total.isEmpty() && !total.equals("null")&& isNumberValid(total)) {
			count = Integer.parseInt(total);

			for (int i=1;i<=count;i++ ) {
				View view = inflater.inflate(R.layout.flaw_btn, null);
				TextView btn = (TextView) view.findViewById(R.id.btn);
				ImageView img=(ImageView) view.findViewById(R.id.background);
				// The slot number kept as the view's tag lets the click handler know which slot
				// was tapped; taps on stamped slots (tag at most usedStamp) are ignored, and
				// usedStamp is read at tap time.
				img.setTag(i);
				if (i <= usedStamp) {
					btn.setText("");
					imgLoader.DisplayImage(logo, img);
				} else {
					if (i > payable) {
						btn.setText("Free");
						btn.setTextColor(Color.parseColor("#08afb5"));
						img.setImageResource(R.drawable.white_btn);
					} else {
						btn.setText("" + (i));
						btn.setTextColor(Color.WHITE);
						img.setImageResource(R.drawable.blue_btn);
					}
				}
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if((Integer) view.getTag()>usedStamp) {
							tag = ""+view.getTag();
							if (layOffline.getVisibility() == View.GONE) {
								layOffline.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				layBtns.addView(view);
			}
		}
	}

	/**
	 * Non-cancelable alert with two modes. Mode 1 reports the cart quantity limit using
	 * existingQty, and its OK opens OrderSummary for the store; any other mode shows existingQty
	 * as the whole message, which in mode 2 is the server's reply text, and its OK loads the
	 * store's detail screen.
	 */
	private void showAlert(final String STORE_ID, String existingQty, final int type) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Alert!");

		if (type==1) {
			builder.setMessage("The maximum number of purchase can not be more than " + existingQty);
		}
		else
		{
			builder.setMessage(existingQty);
		}


		builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type==1) {
							Bundle bundle = new Bundle();
							bundle.putString("store_id",STORE_ID);
							launchFragment(new OrderSummary(), bundle);
						}
						else
						{
							Log.d("type","In"+type);
							doGetStoresDetail(STORE_ID);

						}
					}
				});

		builder.show();
	}

	/**
	 * Non-cancelable success alert; OK saves position "0" in the session and starts MainActivity
	 * with the extra restart "0" and FLAG_ACTIVITY_CLEAR_TOP, so when a MainActivity instance is
	 * already in the task the activities above it are cleared.
	 */
	private void showLoyaltyAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Success!");
		builder.setMessage(message);


		builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				session.savePosition("0");
				startActivity(new Intent(getActivity(), MainActivity.class).putExtra("restart", "0").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});


		builder.show();
	}

	/**
	 * Plays url, the resolved stream, in the dialog's video layout, keeping actualURL, the
	 * original link, for the web-player fallback. The play button hides and the spinner shows
	 * until the player is prepared; info events then toggle the spinner while buffering. If
	 * setting the URI throws, it falls back at once. On completion it restores the poster and play
	 * button, closes any web player, leaves fullscreen and resets the player so the next tap
	 * starts fresh.
	 */
	public void playVideo(final FullscreenVideoLayout videoplay, final ImageView play_pause, final ImageView imgBG, final ProgressBar progressBar, final RelativeLayout layWebVideo, final WebView videoWebView, String url,final String actualURL) {
		play_pause.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		try {
			Uri video = Uri.parse(url);
			videoplay.setActivity(getActivity());
			videoplay.setShouldAutoplay(true);
			videoplay.setVideoURI(video);
		} catch (Exception e) {
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			imgBG.setVisibility(View.VISIBLE);
			showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,actualURL);
		}

		videoplay.requestFocus();
		videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				imgBG.setVisibility(View.GONE);
				mp.start();
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						switch (what) {
							case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
								progressBar.setVisibility(View.GONE);
								return true;

							case MediaPlayer.MEDIA_INFO_BUFFERING_START:
								progressBar.setVisibility(View.VISIBLE);
								return true;

							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								progressBar.setVisibility(View.GONE);
								return true;
						}
						return false;
					}
				});

			}
		});

		videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				imgBG.setVisibility(View.VISIBLE);
				play_pause.setVisibility(View.VISIBLE);

				if (layWebVideo.getVisibility()==View.VISIBLE) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
					layWebVideo.setVisibility(View.GONE);
				}


				if (videoplay.isFullscreen()) {
					// Inside the isFullscreen check the expression always yields false, so this
					// only leaves fullscreen.
					videoplay.setFullscreen(videoplay.isFullscreen() ? false : true);
				}
				videoplay.reset();
			}
		});

		videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

				showWebVideoPlayer(mVideoView, play_pause, imgBG, progressBar, layWebVideo, videoWebView,actualURL);
				// Returning true keeps MediaPlayer from also invoking the completion listener,
				// which would close the web player just opened.
				return true;
			}
		});
	}

	/**
	 * Fallback player: resets the native video view and sets its state to IDLE so it holds no
	 * stream, restores the poster and play button, and loads the original link in the dialog's
	 * WebView overlay with JavaScript and script-opened windows allowed. A plain WebViewClient
	 * keeps link navigation inside the WebView instead of handing it to another app.
	 */
	private void showWebVideoPlayer(final FullscreenVideoLayout videoplay, final ImageView play_pause,final ImageView imgBG, final ProgressBar progressBar, final RelativeLayout layWebVideo, final WebView videoWebView, String url) {

		videoplay.reset();
		videoplay.setCurrentState(FullscreenVideoView.State.IDLE);
		progressBar.setVisibility(View.GONE);
		imgBG.setVisibility(View.VISIBLE);
		play_pause.setVisibility(View.VISIBLE);
		layWebVideo.setVisibility(View.VISIBLE);
		videoWebView.setWebViewClient(new WebViewClient());
		videoWebView.getSettings().setJavaScriptEnabled(true);
		videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		videoWebView.setWebChromeClient(new WebChromeClient());
		videoWebView.loadUrl(url);
	}

	/**
	 * Builds a new FoodOrderAdapter over allOrders on each load; it leaves the no-data label
	 * alone, which parseResponse handles for food orders.
	 */
	private void setMyFoodAdapter() {
		myFoodAdapter = new FoodOrderAdapter(getActivity(), allOrders);
		list.setAdapter(myFoodAdapter);
		myFoodAdapter.notifyDataSetChanged();
	}
}
