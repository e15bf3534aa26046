/*
 * Shows the signed-in user's bookmarked deals in a paged list and lets the user filter them by
 * keyword or by a three-level category tree. Each request goes through RestAPICall with the
 * session's auth key, and its reply reaches parseResponse, which picks how to read it from the
 * shared type field. Deal rows are collected as string maps in data, which the adapter displays,
 * and the list is redrawn through a main-looper Handler. Category rows are kept twice: as raw maps
 * in categoryData and as an Items tree in mainList, which the checkbox views edit and printJson
 * flattens into a request body. init must run before any request, because the listeners and the
 * parser use the views and managers it sets up.
 */
package com.solbenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.PreferenceActivity;
import com.solbenia.adapters.MyDealAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.AutoLoad;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Items;
import com.solbenia.util.CustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the panel buttons and as the completion listener for the
 * batch category update, whose reply is parsed with whatever type is current when it arrives.
 */
public class BookMarkedDeals extends Fragment implements
		android.view.View.OnClickListener, AsyncTaskCompleteListener {

	/**
	 * Created in init with data as its backing list and interfac as the callback for loading the
	 * next page.
	 */
	MyDealAdapter adaper;
	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	RelativeLayout laySearch, top_layout, layCategory;
	ListView myDealList;
	TextView noData, search, category, btnBottomSetCategories,
			btnBottomClearAll, btnBottomApply, btnSearch, btnTopApply,
			btnTopClearAll, btnTopSetCategories;
	EditText searchKeywords;
	/**
	 * Bound to the main looper so notifyDataSetChanged runs on the UI thread whichever thread
	 * calls refreshDealList.
	 */
	Handler handler;
	private static final int REFRESH_DEAL_LIST = 0;
	HashMap<String, String> userInfo;
	/**
	 * Deal rows shared with the adapter; replaced by a non-empty first page or search reply and
	 * appended to by autoload pages.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	// category xml
	private LinearLayout mLinearListView;
	/**
	 * Category tree shown in the panel; rebuilt from categoryData and replaced entry by entry as
	 * checkboxes change.
	 */
	private ArrayList<Items> mainList = new ArrayList<Items>();
	/**
	 * Each flag is shared by every row of one level: while it is true, newly built rows of that
	 * level start expanded.
	 */
	boolean isFirstViewClick = false;
	boolean isSecondViewClick = false;
	/**
	 * Raw category rows from the categories reply; subCategory is kept as JSON text and parsed
	 * again by getUserPreferences and clearAllPreferences.
	 */
	ArrayList<HashMap<String, String>> categoryData = new ArrayList<HashMap<String, String>>();
	/**
	 * Flat id/isSelected pairs built by printJson; callers clear it first so pairs from an earlier
	 * tree state don't remain.
	 */
	ArrayList<HashMap<String, String>> selected = new ArrayList<HashMap<String, String>>();
	/**
	 * Set true by printJson when any node is checked, and reset to false by each caller before
	 * printJson runs.
	 */
	boolean isCategorySelected = false;
	/**
	 * Kind of the pending reply: "" or "autoload" for the deal list, "search", "category" or
	 * "update"; parseResponse branches on it.
	 */
	String type = "";
	/**
	 * Number of the page to request; reset to 1 only in onCreateView and incremented by the
	 * autoload callback.
	 */
	int page = 1;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Writes the host activity's static title bar widgets, so MainActivity must have set them
		// up before this view is created.
		MainActivity.title.setText("BOOKMARKED DEALS");
		MainActivity.left_button.setImageResource(R.drawable.title_nav);
		MainActivity.bookmark.setVisibility(View.GONE);
		// Static flag set before init builds the adapter, so the adapter sees it from its first
		// use.
		MyDealAdapter.isBookmarkedDeals = true;
		View view = inflater.inflate(R.layout.fragment_bookmarked_deal, null);
		init(view);
		page = 1;
		type = "";
		// page and type are reset just above so a recreated view always starts with page 1 as a
		// plain list load.
		doReceiveBookmarkedDeals(page);
		return view;
	}

	/**
	 * Passes a result intent on to the adapter; adaper only exists once onCreateView has run init.
	 */
	public void deals(Intent i) {
		adaper.onActivityResult(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// adaper stays null until onCreateView has run init.
		if (adaper != null)
			adaper.onRefresh();
	}

	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		myDealList = (ListView) view.findViewById(R.id.dealList);
		// interfac is a field initializer, so it is already set when init hands it to the adapter.
		adaper = new MyDealAdapter(getActivity(), data, interfac, this);
		myDealList.setAdapter(adaper);
		noData = (TextView) view.findViewById(R.id.no_data);
		search = (TextView) view.findViewById(R.id.search);
		search.setOnClickListener(this);
		category = (TextView) view.findViewById(R.id.category);
		category.setOnClickListener(this);
		layCategory = (RelativeLayout) view.findViewById(R.id.lay_categories);
		top_layout = (RelativeLayout) view.findViewById(R.id.top_layout);
		top_layout.setOnClickListener(this);
		laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);
		searchKeywords = (EditText) view.findViewById(R.id.search_keywords);
		btnSearch = (TextView) view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		mLinearListView = (LinearLayout) view.findViewById(R.id.linear_ListView);
		btnTopApply = (TextView) view.findViewById(R.id.btn_apply);
		btnTopClearAll = (TextView) view.findViewById(R.id.btn_clear_all);
		btnTopSetCategories = (TextView) view.findViewById(R.id.btn_set);
		btnBottomApply = (TextView) view.findViewById(R.id.btn_apply_bot);
		btnBottomClearAll = (TextView) view.findViewById(R.id.btn_clear_all_bot);
		btnBottomSetCategories = (TextView) view.findViewById(R.id.btn_set_bot);
		btnTopApply.setOnClickListener(this);
		btnTopClearAll.setOnClickListener(this);
		btnTopSetCategories.setOnClickListener(this);
		btnBottomApply.setOnClickListener(this);
		btnBottomClearAll.setOnClickListener(this);
		btnBottomSetCategories.setOnClickListener(this);
		// Only REFRESH_DEAL_LIST is handled; other message codes are ignored.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REFRESH_DEAL_LIST:
					adaper.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	/**
	 * Captures the request kind when the request is sent and writes it back into type just before
	 * parsing, so a reply is read by its own request's kind. Example: a categories request goes
	 * out with "category", the user then taps search so type becomes "search", and when the
	 * categories reply arrives type is set back to "category" and it fills categoryData.
	 */
	private AsyncTaskCompleteListener listenerFor(final String requestType) {
		return new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				type = requestType;
				parseResponse(result);
			}
		};
	}

	/**
	 * Resets type to ""; the response is parsed as a deal list, appended when type was "autoload"
	 * on entry. Without a connection only an alert is shown and no request is sent.
	 */
	private void doReceiveBookmarkedDeals(int page) {
		// Example: after the autoload callback requestType is "autoload", so the reply appends its
		// items to data; any other entry value gives "" and a non-empty page replaces the list.
		final String requestType = type.equals("autoload") ? "autoload" : "";
		type = "";
		userInfo = session.getUserDetails();
		String url = "/api/v1/bookmarkdeals?expand=workorderpopup,dealstore&page="
				+ page;
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					listenerFor(requestType), null);
			// The session's auth_key is passed as the second argument to execute; with page 3 the
			// request path ends in &page=3.
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!",
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	private void doSearchBookmstkedDeals(String keywords) {
		// Search replies skip the hasMore paging flag and get the search-specific empty message in
		// parseResponse.
		type = "search";
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/bookmarkdeal/searchkeyword?expand=workorderpopup,dealstore";
		HashMap<String, String> params = new HashMap<>();
		params.put("keyword", keywords);
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
					listenerFor(type), params);
			mobileAPI.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	/**
	 * Each request's listener sets type back to the value its request used before parsing runs.
	 * Only status 200 is parsed; any other status shows the server's message, and a
	 * JSONException is only logged, leaving lists and panels as they were.
	 */
	private void parseResponse(String result) {
		JSONObject outterJson;
		try {
			outterJson = new JSONObject(result);
			if (outterJson.getInt("status") == 200) {
				if (type.equals("category")) {
					JSONArray outterArray = outterJson.getJSONArray("data");
					// Each categories reply replaces the whole category list, then setCategories
					// rebuilds mainList and the row views from it.
					categoryData.clear();
					for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("id", innerObject.getString("id"));
						map.put("name", innerObject.getString("name"));
						map.put("isSelected",
								innerObject.getString("isSelected"));
						// Kept as the JSON text of the nested array; getUserPreferences parses it
						// again.
						map.put("subCategory",
								innerObject.get("subCategory").toString());
						categoryData.add(map);
					}
					// Appends rows without clearing mLinearListView; the category tap that sent
					// this request already removed the old rows.
					setCategories();
				} else if (type.equals("update")) {
					// An update reply only closes open panels; the deal list is left as it is.
					if (laySearch.getVisibility() == View.VISIBLE)
						laySearch.setVisibility(View.GONE);
					if (layCategory.getVisibility() == View.VISIBLE)
						layCategory.setVisibility(View.GONE);
				} else {
					// Every other type, including "", "autoload" and "search", reads data.items as
					// deal rows.
					JSONObject innerObj = outterJson.getJSONObject("data");
					JSONArray outterArray = innerObj.getJSONArray("items");
					if (layCategory.getVisibility() == View.VISIBLE)
						layCategory.setVisibility(View.GONE);
					if (outterArray.length() > 0) {
						// A non-empty first page or search reply replaces the list; an autoload
						// page is appended instead.
						if (!type.equals("autoload"))
							data.clear();
						if (laySearch.getVisibility() == View.VISIBLE)
							laySearch.setVisibility(View.GONE);

						// The keyword field is emptied only when the reply has items.
						searchKeywords.setText("");

					} else if (!type.equals("autoload")) {
						// On an empty page the existing rows stay and, unless type is "autoload",
						// an alert is shown; its wording depends on whether type is "search".
						if (type.equals("search"))
							alertManager
									.showAlert("Alert!",
											"There are currently no bookmarked Deal available for the search term. Please search for another deal. Thanks",
											false, false);
						else
							alertManager
									.showAlert("Alert!",
											"You currently have no bookmarked deals. Deals can be found in MY DEALS.",
											false, false);
					}
					// Writes the static MyDeals.hasMore flag. Example: pageCount 3, currentPage 2
					// give true; currentPage 3, or any "search" response, give false.
					if (!type.equals("search")
							&& innerObj.getJSONObject("_meta").getInt("pageCount") > innerObj
									.getJSONObject("_meta").getInt("currentPage")) {
						MyDeals.hasMore = true;
					} else {
						MyDeals.hasMore = false;
					}
					// Each getString or getJSONObject here throws when its key is missing, leaving
					// the loop for the catch: rows added before that stay in data and
					// refreshDealList is not reached.
					for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("id", innerObject.getString("id"));
						// Only these three keys are optional; each later key must be present.
						if (innerObject.has("advertiserName"))
							map.put("advertiserName",
									innerObject.getString("advertiserName"));
						if (innerObject.has("storebdayOffer"))
							map.put("storebdayOffer",
									innerObject.get("storebdayOffer")
											.toString());
						if (innerObject.has("userbdayOffer"))
							map.put("userbdayOffer",
									innerObject.get("userbdayOffer")
											.toString());
						map.put("workorder_id",
								innerObject.getString("workorder_id"));
						map.put("store_id", innerObject.getString("store_id"));
						// Most display fields come from the nested workorderpopup object, the rest
						// from the item itself.
						map.put("photo", innerObject
								.getJSONObject("workorderpopup")
								.getString("photo"));
						map.put("videokey", innerObject
								.getJSONObject("workorderpopup")
								.getString("videokey").trim());
						map.put("videoImage", innerObject
								.getJSONObject("workorderpopup")
								.getString("videoImage"));
						map.put("browsercheck", innerObject
								.getJSONObject("workorderpopup")
								.get("browsercheck").toString());
						map.put("dealvideokey", innerObject
								.getString("dealvideokey").trim());
						map.put("dealvideoImage", innerObject
								.getString("dealvideoImage").trim());
						map.put("dealbrowsercheck", innerObject
								.getString("dealbrowsercheck").trim());
						map.put("logo", innerObject
								.getJSONObject("workorderpopup")
								.getString("logo"));
						map.put("offerwas", innerObject
								.getJSONObject("workorderpopup")
								.getString("offerwas"));
						map.put("offernow", innerObject
								.getJSONObject("workorderpopup")
								.getString("offernow"));
						map.put("mainPhotoUpload",
								innerObject.getString("mainPhotoUpload"));

						map.put("additionalPhotoUpload",
								innerObject.getString("additionalPhotoUpload"));
						map.put("colorOptions",
								innerObject.getString("colorOptions"));
						map.put("size", innerObject.getString("size"));
						map.put("type", innerObject.getString("type"));
						map.put("text", innerObject.getString("text"));
						map.put("bulletPoints",
								innerObject.getString("bulletPoints"));
						// Stored as "yes" or "no" rather than the JSON boolean.
						map.put("is_bookmark", innerObject
								.getBoolean("is_bookmark") ? "yes" : "no");
						map.put("passUrl", innerObject
								.getJSONObject("workorderpopup")
								.getString("passUrl"));
						map.put("offerTitle", innerObject
								.getJSONObject("workorderpopup")
								.getString("offerTitle"));
						map.put("offerText", innerObject
								.getJSONObject("workorderpopup")
								.getString("offerText"));
						map.put("logoUpload",
								innerObject.getString("logoUpload"));
						map.put("dealTitle", innerObject.getString("dealTitle"));
						// Each row starts with buynow "0"; the reply isn't read for it.
						map.put("buynow", "0");
						map.put("readTerms", innerObject
								.getJSONObject("workorderpopup")
								.getString("readTerms"));

						// Inserting at data.size() appends at the end, as add(map) would.
						data.add(data.size(), map);
					}
					// The adapter is notified through the handler, not directly.
					refreshDealList();
				}
			} else {
				alertManager.showDialog(outterJson.getString("message"), false,
						false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called from any thread; the adapter is notified when the main looper handles the
	 * message.
	 */
	public void refreshDealList() {
		Message msg = handler.obtainMessage(REFRESH_DEAL_LIST);
		msg.sendToTarget();
	}

	/**
	 * Rebuilds mainList from categoryData, keeping the server's selections, then appends one row
	 * per category.
	 */
	private void setCategories() {
		mainList = getUserPreferences();
		appendData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			// Opening search closes the category panel; closing search also empties the keyword
			// field.
			if (layCategory.getVisibility() == View.VISIBLE)
				layCategory.setVisibility(View.GONE);
			if (laySearch.getVisibility() == View.GONE)
				laySearch.setVisibility(View.VISIBLE);
			else {
				laySearch.setVisibility(View.GONE);
				searchKeywords.setText("");
			}
			break;

		case R.id.btn_search:
			// Any non-empty text is sent, including text made only of spaces.
			if (searchKeywords.getText().toString().length() > 0) {
				doSearchBookmstkedDeals(searchKeywords.getText().toString());
			} else
				alertManager.showAlert("Alert!",
						"Please type search keywords first.", false, false);
			break;
		case R.id.category:
			// Row views are removed on every tap, so reopening the panel rebuilds them from a new
			// categories reply instead of stacking duplicates.
			if (mLinearListView.getChildCount() > 0)
				mLinearListView.removeAllViews();
			if (laySearch.getVisibility() == View.VISIBLE)
				laySearch.setVisibility(View.GONE);
			if (layCategory.getVisibility() == View.GONE) {
				layCategory.setVisibility(View.VISIBLE);
				doGetPreferencesList();
			} else {
				layCategory.setVisibility(View.GONE);
			}

			break;
		case R.id.btn_apply:
			// type is set to "" here, but doApplyDeals sets it to "search" before sending.
			isCategorySelected = false;
			type = "";
			doApplyDeals();
			break;
		case R.id.btn_clear_all:
			// Unchecks every node in the panel only; nothing is sent until Apply.
			isCategorySelected = false;
			if (mLinearListView.getChildCount() > 0) {
				mLinearListView.removeAllViews();
			}
			// Built from categoryData, which this leaves unchanged, so a later getUserPreferences
			// brings back the server's flags.
			mainList = clearAllPreferences();
			appendData();
			break;
		case R.id.btn_set:
			Intent intent1 = new Intent(getActivity(), PreferenceActivity.class);
			intent1.putExtra("inside", "6");
			startActivity(intent1);
			break;
		case R.id.btn_apply_bot:
			isCategorySelected = false;
			type = "";
			doApplyDeals();
			break;
		case R.id.btn_clear_all_bot:
			isCategorySelected = false;
			if (mLinearListView.getChildCount() > 0) {
				mLinearListView.removeAllViews();
			}
			mainList = clearAllPreferences();
			appendData();
			break;
		case R.id.btn_set_bot:
			Intent intent2 = new Intent(getActivity(), PreferenceActivity.class);
			intent2.putExtra("inside", "6");
			startActivity(intent2);
			break;

		}
	}

	/**
	 * Sends the checked tree as a search filter. Order matters: type, isCategorySelected and
	 * selected are reset first, printJson(1) then sets isCategorySelected, and only after that is
	 * the flag tested. If no node is checked, no request is sent and the select-categories alert
	 * is shown.
	 */
	private void doApplyDeals() {
		type = "search";
		isCategorySelected = false;
		selected.clear();
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/bookmarkdeal/search?expand=workorderpopup,dealstore";
		HashMap<String, String> params = new HashMap<>();
		try {
			// Example: category "5" checked with one unchecked child "7" gives a categories array
			// holding category_id "5" with status "1" and category_id "7" with status "0".
			params.put("categories", printJson(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isCategorySelected) {
			if (internet.isConnected()) {
				RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
						listenerFor(type), params);
				mobileAPI.execute(endPoint, userInfo.get("auth_key"));
			} else {
				alertManager
						.showAlert("Alert!",
								getResources().getString(R.string.no_internet),
								false, false);
			}
		} else {
			alertManager
					.showAlert("Alert!",
							"Please select the categories you are interested in so you only get the information you want to get.",
							false, false);
		}
	}

	private void doGetPreferencesList() {
		// The reply fills categoryData and builds the panel rows through setCategories.
		type = "category";
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories";
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					listenerFor(type), null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			// The offline message here uses CustomAlert rather than AlertManager.
			CustomAlert customAlert = new CustomAlert(getActivity());
			customAlert.showAlertDialog("Alert!",
					getResources().getString(R.string.no_internet), "OK", "",
					false);
		}
	}

	/**
	 * Saves the checked tree in the flat form printJson(0) builds. The fragment itself is the
	 * listener, so the reply is parsed with whatever type is current when it arrives rather than a
	 * captured one.
	 */
	private void doUpdatePreferencesList() {
		selected.clear();
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories/updatebatch";
		HashMap<String, String> params = new HashMap<>();
		try {
			// Example: the same tree as in doApplyDeals gives a bare array with id "5", isSelected
			// "1" and id "7", isSelected "0".
			params.put("categories", printJson(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isCategorySelected) {
			if (internet.isConnected()) {
				RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
						this, params);
				mobileAPI.execute(url, userInfo.get("auth_key"));
			} else {
				alertManager
						.showAlert("Alert!",
								getResources().getString(R.string.no_internet),
								false, false);
			}
		} else
			alertManager
					.showAlert("Alert!",
							"Please select the categories you are interested in so you only get the information you want to get.",
							false, false);
	}

	/**
	 * Turns categoryData into the three-level Items tree; a node counts as checked only when its
	 * isSelected is exactly "1". Example: a subcategory with isSelected "0" or "true" is built
	 * unchecked. A subcategory without its own subCategory array gets an empty item list, which
	 * later hides its expand arrow.
	 */
	public ArrayList<Items> getUserPreferences() {
		ArrayList<Items> listDataHeader = new ArrayList<Items>();
		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
		JSONArray outterArr = null;
		for (int i = 0; i < categoryData.size(); i++) {
			try {
				outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<>();
				for (int j = 0; j < outterArr.length(); j++) {
					JSONObject ob = outterArr.getJSONObject(j);
					if (ob.has("subCategory")) {
						String val = ob.getJSONArray("subCategory").toString();
						try {
							JSONArray innerArr = new JSONArray(val);
							subArrayListItem = new ArrayList<>();
							for (int k = 0; k < innerArr.length(); k++) {
								JSONObject inob = innerArr.getJSONObject(k);
								subArrayListItem.add(k,
										new Items.SubCategory.ItemList(inob
												.getString("id"), inob
												.getString("name"), inob
												.getString("isSelected")
												.equals("1")));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else
						subArrayListItem = new ArrayList<>();
					subcat.add(j, new Items.SubCategory(ob.getString("id"), ob
							.getString("name"), subArrayListItem, ob.getString(
							"isSelected").equals("1")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// One Items per categoryData row at the same index, so mainList indexes line up with
			// categoryData.
			listDataHeader.add(i, new Items(categoryData.get(i).get("id"),
					categoryData.get(i).get("name"), subcat, categoryData
							.get(i).get("isSelected").equals("1")));
		}

		return listDataHeader;
	}

	/**
	 * Same walk as getUserPreferences, but each node is built unchecked whatever the server sent.
	 */
	public ArrayList<Items> clearAllPreferences() {
		ArrayList<Items> listDataHeader = new ArrayList<Items>();
		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
		JSONArray outterArr = null;
		for (int i = 0; i < categoryData.size(); i++) {
			try {
				outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<>();
				for (int j = 0; j < outterArr.length(); j++) {
					JSONObject ob = outterArr.getJSONObject(j);
					if (ob.has("subCategory")) {
						String val = ob.getJSONArray("subCategory").toString();
						try {
							JSONArray innerArr = new JSONArray(val);
							subArrayListItem = new ArrayList<>();
							for (int k = 0; k < innerArr.length(); k++) {
								JSONObject inob = innerArr.getJSONObject(k);
								subArrayListItem
										.add(k,
												new Items.SubCategory.ItemList(
														inob.getString("id"),
														inob.getString("name"),
														false));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						subArrayListItem = new ArrayList<>();
					}
					subcat.add(j, new Items.SubCategory(ob.getString("id"), ob
							.getString("name"), subArrayListItem, false));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listDataHeader.add(i, new Items(categoryData.get(i).get("id"),
					categoryData.get(i).get("name"), subcat, false));
		}

		return listDataHeader;
	}

	/**
	 * Inflates one first-level row per mainList entry into mLinearListView; it never clears that
	 * layout, so callers remove the old rows first or rows are doubled.
	 */
	public void appendData() {
		for (int i = 0; i < mainList.size(); i++) {

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View mLinearView = inflater.inflate(R.layout.cat_row_first,
					null);
			final TextView mProductName = (TextView) mLinearView
					.findViewById(R.id.textViewName);
			final RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView
					.findViewById(R.id.linearFirst);
			final ImageView mImageArrowFirst = (ImageView) mLinearView
					.findViewById(R.id.imageFirstArrow);
			final LinearLayout mLinearScrollSecond = (LinearLayout) mLinearView
					.findViewById(R.id.linear_scroll);
			final CheckBox chkBox = (CheckBox) mLinearView
					.findViewById(R.id.checkBox);
			final ArrayList<Items.SubCategory> subCatData = mainList.get(i)
					.getmSubCategoryList();
			final Items item = mainList.get(i);

			// isFirstViewClick is one flag for every row, so rows built after any expansion start
			// expanded.
			if (!isFirstViewClick) {
				mLinearScrollSecond.setVisibility(View.GONE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
			} else {
				mLinearScrollSecond.setVisibility(View.VISIBLE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
				addSecondLevelViews(mLinearScrollSecond, item);
			}
			// The tag holds the row's index so listeners read the current mainList entry, which
			// checkbox changes replace with new Items objects.
			mLinearFirstArrow.setTag(i);
			mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
						isFirstViewClick = true;
						mImageArrowFirst
								.setBackgroundResource(R.drawable.white_minus);
						mLinearScrollSecond.setVisibility(View.VISIBLE);
						// Removes second-level rows left from an earlier expansion before
						// rebuilding them.
						if (mLinearScrollSecond.getChildCount() > 0) {
							mLinearScrollSecond.removeAllViews();
						}

						addSecondLevelViews(mLinearScrollSecond,
								mainList.get((int) mLinearFirstArrow.getTag()));
					} else {
						// Collapsing also clears the second-level flag, so rows built later at
						// both levels start collapsed.
						isFirstViewClick = false;
						isSecondViewClick = false;
						mImageArrowFirst
								.setBackgroundResource(R.drawable.white_plus);
						mLinearScrollSecond.setVisibility(View.GONE);
					}
				}
			});

			mProductName.setText(item.getpName());
			chkBox.setChecked(item.isChecked());
			chkBox.setTag(i);
			// Checking or unchecking a category copies its whole subtree with the same state,
			// stores the copy in mainList at this row's index and rebuilds the second-level rows.
			// The copy starts from subCatData, the list captured when this row was built.
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					ArrayList<Items.SubCategory> subCatDataCopy = new ArrayList<>();
					if (mLinearScrollSecond.getChildCount() > 0) {
						mLinearScrollSecond.removeAllViews();
					}
					for (int l = 0; l < subCatData.size(); l++) {
						Items.SubCategory model = subCatData.get(l);
						ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();
						for (int j = 0; j < model.getmItemListArray().size(); j++) {
							Items.SubCategory.ItemList il = model
									.getmItemListArray().get(j);
							itemList.add(j, new Items.SubCategory.ItemList(il
									.getId(), il.getItemName(), isChecked));
						}
						subCatDataCopy.add(l, new Items.SubCategory(
								model.getId(), model.getpSubCatName(), itemList,
								isChecked));
					}
					mainList.set((int) mLinearFirstArrow.getTag(), new Items(
							item.getId(), item.getpName(), subCatDataCopy,
							isChecked));
					// Rebuilt even while the section is collapsed; the views stay hidden until it
					// is expanded.
					addSecondLevelViews(mLinearScrollSecond,
							mainList.get((int) chkBox.getTag()));
				}
			});

			mLinearListView.addView(mLinearView);
		}
	}

	/**
	 * Builds one second-level row per subcategory of mainItem into the given layout. Here the
	 * local categoryData is mainItem's subcategory list and hides the field of the same name.
	 */
	public void addSecondLevelViews(LinearLayout mLinearScrollSecond,
			final Items mainItem) {
		final ArrayList<Items.SubCategory> categoryData = mainItem
				.getmSubCategoryList();

		for (int j = 0; j < categoryData.size(); j++) {
			LayoutInflater inflater2 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View mLinearView2 = inflater2.inflate(R.layout.cat_row_second,
					null);

			final TextView mSubItemName = (TextView) mLinearView2
					.findViewById(R.id.textViewTitle);
			final RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2
					.findViewById(R.id.linearSecond);
			final ImageView mImageArrowSecond = (ImageView) mLinearView2
					.findViewById(R.id.imageSecondArrow);
			final LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2
					.findViewById(R.id.linear_scroll_third);
			final CheckBox chkBox2 = (CheckBox) mLinearView2
					.findViewById(R.id.checkBox);
			// indexOf compares with equals, so mainItem has to match an entry now in mainList; the
			// callers pass the stored entry.
			chkBox2.setTag(mainList.indexOf(mainItem));
			if (!isSecondViewClick) {
				mLinearScrollThird.setVisibility(View.GONE);
				mImageArrowSecond.setBackgroundResource(R.drawable.white_plus);
			} else {
				mLinearScrollThird.setVisibility(View.VISIBLE);
				mImageArrowSecond.setBackgroundResource(R.drawable.white_minus);
				addThirdLevelView(mLinearScrollThird, mainItem, categoryData.get(j));
			}
			final Items.SubCategory subCat = categoryData.get(j);
			mLinearSecondArrow.setTag(j);
			mLinearSecondArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mLinearScrollThird.getVisibility() != View.VISIBLE) {
						isSecondViewClick = true;
						mImageArrowSecond
								.setBackgroundResource(R.drawable.white_minus);
						mLinearScrollThird.setVisibility(View.VISIBLE);
						if (mLinearScrollThird.getChildCount() > 0) {
							mLinearScrollThird.removeAllViews();
						}
						// The item is written back into mainList before being read again, so the
						// third level is built from the stored entry.
						mainList.set(
								(int) chkBox2.getTag(),
								new Items(mainItem.getId(), mainItem.getpName(),
										categoryData, mainItem.isChecked()));
						ArrayList<Items.SubCategory> subCatData2 = mainList.get(
								(int) chkBox2.getTag()).getmSubCategoryList();
						addThirdLevelView(mLinearScrollThird,
								mainList.get((int) chkBox2.getTag()),
								subCatData2.get((int) mLinearSecondArrow
										.getTag()));
					} else {
						isSecondViewClick = false;
						mImageArrowSecond
								.setBackgroundResource(R.drawable.white_plus);
						mLinearScrollThird.setVisibility(View.GONE);
					}
				}
			});

			// With no third-level items the expand arrow is hidden, though the row keeps its click
			// listener.
			if (subCat.getmItemListArray().size() == 0) {
				mImageArrowSecond.setVisibility(View.GONE);
			}
			mSubItemName.setText(subCat.getpSubCatName());
			chkBox2.setChecked(subCat.isChecked());
			// Gives all items of this subcategory its new state, writes the new subcategory into
			// the local list and the category into mainList, then rebuilds the third-level rows.
			// The parent category's own checkbox is not changed.
			chkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();
					if (mLinearScrollThird.getChildCount() > 0) {
						mLinearScrollThird.removeAllViews();
					}
					for (int j = 0; j < subCat.getmItemListArray().size(); j++) {
						Items.SubCategory.ItemList il = subCat
								.getmItemListArray().get(j);
						itemList.add(
								subCat.getmItemListArray().indexOf(il),
								new Items.SubCategory.ItemList(il.getId(), il
										.getItemName(), isChecked));
					}
					categoryData.set((int) mLinearSecondArrow.getTag(),
							new Items.SubCategory(subCat.getId(), subCat
									.getpSubCatName(), itemList, isChecked));
					mainList.set(
							(int) chkBox2.getTag(),
							new Items(mainItem.getId(), mainItem.getpName(),
									categoryData, mainItem.isChecked()));
					ArrayList<Items.SubCategory> subCatData2 = mainList.get(
							(int) chkBox2.getTag()).getmSubCategoryList();
					addThirdLevelView(mLinearScrollThird,
							mainList.get((int) chkBox2.getTag()),
							subCatData2.get((int) mLinearSecondArrow.getTag()));
				}
			});
			mLinearScrollSecond.addView(mLinearView2);
		}
	}

	/**
	 * Builds one checkbox row per item of parent; here data is parent's item list and hides the
	 * deal-list field. Three tags let listeners write changes back level by level: the name's tag
	 * is the item index, the row's tag the category's index in mainList, and the checkbox's tag
	 * the subcategory's index within the category.
	 */
	public void addThirdLevelView(LinearLayout mLinearScrollThird,
			final Items items, final Items.SubCategory parent) {
		final ArrayList<Items.SubCategory.ItemList> data = parent
				.getmItemListArray();

		for (int k = 0; k < data.size(); k++) {
			LayoutInflater inflater3 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View mLinearView3 = inflater3.inflate(R.layout.cat_row_third,
					null);

			final TextView mItemName = (TextView) mLinearView3
					.findViewById(R.id.textViewItemName);
			final CheckBox chkBox3 = (CheckBox) mLinearView3
					.findViewById(R.id.checkBox);

			final Items.SubCategory.ItemList il = data.get(k);
			mItemName.setText(il.getItemName());
			mItemName.setTag(data.indexOf(il));
			mLinearView3.setTag(mainList.indexOf(items));
			chkBox3.setChecked(il.isChecked());
			chkBox3.setTag(items.getmSubCategoryList().indexOf(parent));

			mItemName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// toggle() goes through setChecked, so the checked-change listener below also
					// runs and makes the same writes; both read the box's new state.
					chkBox3.toggle();
					data.set((int) mItemName.getTag(),
							new Items.SubCategory.ItemList(il.getId(), il
									.getItemName(), chkBox3.isChecked()));
					items.getmSubCategoryList().set((int) chkBox3.getTag(),
							new Items.SubCategory(parent.getId(), parent
									.getpSubCatName(), data, parent.isChecked()));
					mainList.set(
							(int) mLinearView3.getTag(),
							new Items(items.getId(), items.getpName(), items
									.getmSubCategoryList(), items.isChecked()));
				}
			});
			chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Only the item changes; the parent subcategory and category keep their own
					// checked flags.
					data.set((int) mItemName.getTag(),
							new Items.SubCategory.ItemList(il.getId(), il
									.getItemName(), chkBox3.isChecked()));
					items.getmSubCategoryList().set((int) chkBox3.getTag(),
							new Items.SubCategory(parent.getId(), parent
									.getpSubCatName(), data, parent.isChecked()));
					mainList.set(
							(int) mLinearView3.getTag(),
							new Items(items.getId(), items.getpName(), items
									.getmSubCategoryList(), items.isChecked()));
				}
			});
			mLinearScrollThird.addView(mLinearView3);
		}
	}

	/**
	 * Given to the adapter in init and fired when it asks for the next page.
	 */
	AutoLoad interfac = new AutoLoad() {

		@Override
		public void onAutoLoadEventFire() {
			// Example: after page 1 loads, the first call asks for page 2; page is never lowered
			// here.
			page++;
			// Marks the request as autoload; doReceiveBookmarkedDeals reads and then resets the type
			type = "autoload";
			doReceiveBookmarkedDeals(page);
		}
	};

	/**
	 * Flattens mainList into selected as id/isSelected pairs in tree order (category, its
	 * subcategories, their items) and serializes them; 1 gives the search body, any other value
	 * the update body. The int parameter hides the type field. contains compares maps by content,
	 * so two nodes with the same id and state add one pair. isCategorySelected is only ever set
	 * true here, never false.
	 */
	public String printJson(int type) throws JSONException {
		for (int i = 0; i < mainList.size(); i++) {
			HashMap<String, String> map = new HashMap<>();
			map.put("id", mainList.get(i).getId());
			map.put("isSelected", mainList.get(i).isChecked() ? "1" : "0");
			if (!selected.contains(map))
				selected.add(map);
			ArrayList<Items.SubCategory> subCatData = mainList.get(i)
					.getmSubCategoryList();
			for (int j = 0; j < subCatData.size(); j++) {
				HashMap<String, String> map2 = new HashMap<>();
				map2.put("id", subCatData.get(j).getId());
				map2.put("isSelected", subCatData.get(j).isChecked() ? "1" : "0");
				if (!selected.contains(map2))
					selected.add(map2);
				ArrayList<Items.SubCategory.ItemList> itemList = subCatData
						.get(j).getmItemListArray();
				for (int k = 0; k < itemList.size(); k++) {
					HashMap<String, String> map3 = new HashMap<>();
					map3.put("id", itemList.get(k).getId());
					map3.put("isSelected", itemList.get(k).isChecked() ? "1"
							: "0");
					if (!selected.contains(map3))
						selected.add(map3);
				}
			}
		}
		JSONArray arr = new JSONArray();
		// For 1 the keys are renamed to category_id and status.
		if (type == 1) {
			for (int i = 0; i < selected.size(); i++) {
				JSONObject ob = new JSONObject();
				ob.put("category_id", selected.get(i).get("id"));
				ob.put("status", selected.get(i).get("isSelected"));
				arr.put(ob);
			}
			for (int j = 0; j < arr.length(); j++) {
				// Stops at the first checked node.
				if (arr.getJSONObject(j).get("status").equals("1")) {
					isCategorySelected = true;
					break;
				}
			}
		} else {
			for (int i = 0; i < selected.size(); i++) {
				JSONObject ob = new JSONObject();
				ob.put("id", selected.get(i).get("id"));
				ob.put("isSelected", selected.get(i).get("isSelected"));
				arr.put(ob);
			}
			for (int j = 0; j < arr.length(); j++) {
				if (arr.getJSONObject(j).get("isSelected").equals("1")) {
					isCategorySelected = true;
					break;
				}
			}
		}
		String s = "";
		// For 1 the array is wrapped in an object under categories; otherwise the bare array is
		// returned.
		if (type == 1) {
			JSONObject object = new JSONObject();
			object.put("categories", arr);
			s = object.toString();
		} else {
			s = arr.toString();
		}
		return s;
	}

	/**
	 * Toggles an exact id/isSelected pair in selected: added when absent, removed when present.
	 */
	public void addValues(HashMap<String, String> map) {

		if (!selected.contains(map))
			selected.add(map);
		else
			selected.remove(map);

	}

}
