/*
 * Shows one store's deals as a paged list and offers a category filter panel. The "type" argument
 * picks one of three modes ("current_deal", "shop_now", or anything else for points deals), and
 * each mode has its own title, endpoint and adapter. onStart loads page 1, and the adapter's
 * AutoLoad callback fetches later pages. Every request is a RestAPICall that reports back through
 * onTaskComplete to parseResponse, which decides what the reply means from the shared `type` field
 * set by the last request method that ran. The filter panel fetches categories into categoryData
 * and turns them into a three-level Items tree in mainList. Checkbox rows edit that tree, and
 * printJson flattens it into the JSON sent to the server.
 */
package com.solbenia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.solbenia.adapters.MyDealAdapter;
import com.solbenia.adapters.MySweetAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.AutoLoad;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.MyDeals;
import com.solbenia.models.Items;
import com.solbenia.util.CustomAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every search and filter control, and as the completion listener
 * for each RestAPICall it starts, so all server replies arrive in onTaskComplete.
 */
public class CurrentDealsList extends Fragment implements View.OnClickListener,
		AsyncTaskCompleteListener {

	/**
	 * `search` and `category` toggle the search panel and the category panel, and `btnSearch`
	 * submits the typed keywords.
	 */
	TextView btnSearch, search, category;
	RelativeLayout layCategory, laySearch, top_layout;
	EditText searchKeywords;
	// Session Manager Class
	SessionManager session;
	InternetReachability internet;
	AlertManager alertManager;
	// Hash map for keeping user information
	HashMap<String, String> userInfo;

	/**
	 * One map of string values per deal, shared by reference with whichever adapter init creates;
	 * parseResponse clears or appends to it, and launchStoreInfo reads it by list position.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	MyDealAdapter adapter;
	MySweetAdapter sweetAdapter;
	TextView noData;
	ListView list;

	// Preferences Integration

	private ArrayList<Items> mainList = new ArrayList<Items>();
	/**
	 * Container for the first-level category rows that appendData inflates; callers empty it
	 * before rebuilding so rows are not duplicated.
	 */
	private LinearLayout mLinearListView;
	/**
	 * Shared by all rows rather than kept per row: when true, appendData and addSecondLevelViews
	 * build every row of that level already expanded.
	 */
	boolean isFirstViewClick = false;
	boolean isSecondViewClick = false;

	/**
	 * The top and bottom sets run identical actions in onClick, so a change to one set's case must
	 * be copied to the other.
	 */
	TextView btnTopApply, btnTopClearAll, btnTopSetCategories, btnBottomApply,
			btnBottomClearAll, btnBottomSetCategories;

	/**
	 * Raw category rows from /api/v1/categories; "subCategory" holds nested JSON as text, which
	 * getUserPreferences and clearAllPreferences parse later.
	 */
	ArrayList<HashMap<String, String>> categoryData = new ArrayList<HashMap<String, String>>();
	/**
	 * Flattened id/isSelected pairs built by printJson; doApplyDeals and doUpdatePreferencesList
	 * clear it first so each request lists the current tree.
	 */
	ArrayList<HashMap<String, String>> selected = new ArrayList<HashMap<String, String>>();
	/**
	 * Set true by printJson when any node is checked, and checked afterwards to decide whether a
	 * filter request is sent; parseResponse resets it after each parsed reply.
	 */
	boolean isCategorySelected = false;
	/**
	 * Tag of the last request: "" for a plain page load, "autoload", "search" or "category";
	 * parseResponse also tests for "update".
	 */
	String type = "";

	/**
	 * Message code that the handler answers by calling notifyDataSetChanged on the active adapter.
	 */
	private static final int REFRESH_DEAL_LIST = 0;

	// Pagination logic
	int page = 1;

	/**
	 * Passed to the adapter in init. It loads the next page from the endpoint that matches the
	 * list's mode.
	 */
	AutoLoad interfac = new AutoLoad() {

		@Override
		public void onAutoLoadEventFire() {
			// `page` is shared with onStart, which sets it back to 1, so the count restarts
			// whenever the fragment starts again.
			page++;
			// The request methods reset type to an empty string on entry, which is why the
			// assignment below has to come after this call.
			doReceivePage(page);
			// set after the request so the next page is appended to the list
			type = "autoload";
		}
	};
	/**
	 * Built in init on the main looper, so refreshDealList must not run before init.
	 */
	Handler mHandler;

	// Pagination logic ends
	public void refreshDealList() {
		// Posting a message instead of calling notifyDataSetChanged directly means the adapter is
		// updated on the main thread whatever thread calls this.
		Message msg = mHandler.obtainMessage(REFRESH_DEAL_LIST);
		msg.sendToTarget();
	}

	public void deals(Intent i) {
		// Forwards a result intent to MyDealAdapter, the adapter that init creates for the
		// "current_deal" and "shop_now" modes.
		adapter.onActivityResult(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// The arguments must hold "type" and "id". The comparison ignores case, so "SHOP_NOW" also
		// gives the "SHOP NOW" title; any other value falls to the points-deals title.
		if (getArguments().getString("type").equalsIgnoreCase("current_deal"))
			MainActivity.title.setText("CURRENT DEALS");
		else if (getArguments().getString("type").equalsIgnoreCase("shop_now"))
			MainActivity.title.setText("SHOP NOW");
		else
			MainActivity.title.setText("REDEEM DEALS");

		// Static flag on the adapter class, cleared here so the deal adapter treats this list as a
		// store's deals rather than bookmarks.
		MyDealAdapter.isBookmarkedDeals = false;

		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.current_deal_list, null);

		// init has to run before the view is returned, because onStart's request needs session,
		// internet, alertManager and the adapters to exist.
		init(view);
		return view;
	}

	public void onStart() {
		super.onStart();

		// Runs on every start and reloads the list from the first page.
		page = 1;
		// Example: after scrolling to page 3 and coming back, page becomes 1, the request method
		// sets type to "", and parseResponse clears data before adding page 1, so the list starts
		// over.
		doReceivePage(page);
	}

	// Requests the page from the endpoint that matches the list's mode.
	private void doReceivePage(int page) {
		// Uses the same three-way test as onCreateView, init and the handler, so the endpoint a
		// mode requests matches the adapter that mode created.
		if (getArguments().getString("type").equalsIgnoreCase("current_deal"))
			doReceiveDeals(page);
		else if (getArguments().getString("type").equalsIgnoreCase("shop_now"))
			doReceiveShopableDeals(page);
		else
			doGetPointsDeals(page);
	}

	private void doGetPointsDeals(int page) {
		// An empty type makes parseResponse replace the current list instead of appending to it.
		type = "";
		userInfo = session.getUserDetails();
		// The store id and page go in the query string; for id "42" and page 2 the path ends
		// "&id=42&page=2".
		String url = "/api/v1/deals/payviapoint?expand=workorderpopup,dealstore&id="
				+ getArguments().getString("id") + "&page=" + page;
		if (internet.isConnected()) {
			// The reply comes back asynchronously through onTaskComplete; the auth key from the
			// session is passed along with the path.
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			// When offline no request is made and the list is left as it is.
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	private void doReceiveShopableDeals(int page) {
		type = "";
		userInfo = session.getUserDetails();
		// Unlike the points endpoint, this one carries the store id as a path segment and the page
		// as a query parameter.
		String url = "/api/v1/shopdeals/" + getArguments().getString("id")
				+ "?expand=workorderpopup,dealstore&page=" + page;
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	/**
	 * Creates the helpers, binds the views, picks the adapter and creates the handler; every later
	 * method depends on these fields being set.
	 */
	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		noData = (TextView) view.findViewById(R.id.no_data);
		search = (TextView) view.findViewById(R.id.search);
		search.setOnClickListener(this);
		category = (TextView) view.findViewById(R.id.category);
		category.setOnClickListener(this);
		layCategory = (RelativeLayout) view.findViewById(R.id.lay_categories);
		laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);
		top_layout = (RelativeLayout) view.findViewById(R.id.top_layout);
		top_layout.setOnClickListener(this);
		searchKeywords = (EditText) view.findViewById(R.id.search_keywords);

		btnSearch = (TextView) view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		mLinearListView = (LinearLayout) view
				.findViewById(R.id.linear_ListView);

		btnTopApply = (TextView) view.findViewById(R.id.btn_apply);
		btnTopClearAll = (TextView) view.findViewById(R.id.btn_clear_all);
		btnTopSetCategories = (TextView) view.findViewById(R.id.btn_set);
		btnBottomApply = (TextView) view.findViewById(R.id.btn_apply_bot);
		btnBottomClearAll = (TextView) view.findViewById(R.id.btn_clear_all_bot);
		btnBottomSetCategories = (TextView) view.findViewById(R.id.btn_set_bot);

		list = (ListView) view.findViewById(R.id.myListView);

		// Both adapters share `data` and the AutoLoad callback, so parseResponse fills the same
		// list whichever adapter is active.
		if (getArguments().getString("type").equalsIgnoreCase("current_deal")
				|| getArguments().getString("type").equalsIgnoreCase(
						"shop_now")) {
			adapter = new MyDealAdapter(getActivity(), data, interfac, null);
			list.setAdapter(adapter);
		} else {
			sweetAdapter = new MySweetAdapter(getActivity(), data, interfac,
					null);
			list.setAdapter(sweetAdapter);
		}
		btnTopApply.setOnClickListener(this);
		btnTopClearAll.setOnClickListener(this);
		btnTopSetCategories.setOnClickListener(this);
		btnBottomApply.setOnClickListener(this);
		btnBottomClearAll.setOnClickListener(this);
		btnBottomSetCategories.setOnClickListener(this);

		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REFRESH_DEAL_LIST:
					// Repeats the adapter choice from init, because only the adapter matching the
					// mode was created.
					if (getArguments().getString("type").equalsIgnoreCase(
							"current_deal")
							|| getArguments().getString("type")
									.equalsIgnoreCase("shop_now"))
						adapter.notifyDataSetChanged();
					else
						sweetAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			}
		};

	}

	/**
	 * position must be a valid index into `data`; that deal's whole map is passed to
	 * StoreInfoActivity as "store_detail".
	 */
	public void launchStoreInfo(int position) {

		// The class name becomes the new fragment's tag, not the back stack name, since
		// addToBackStack gets null.
		String backStateName = this.getClass().getName();
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = new StoreInfoActivity();
		Bundle bundle = new Bundle();
		bundle.putSerializable("store_detail", data.get(position));
		fragment.setArguments(bundle);
		// Replacing within frame_container and adding to the back stack lets the back button
		// return to this list.
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment, backStateName)
				.addToBackStack(null).commit();

	}

	@Override
	public void onTaskComplete(String result) {
		// Every request this fragment starts ends here, so parseResponse must tell replies apart
		// using `type`.
		parseResponse(result);
	}

	private void doReceiveDeals(int page) {
		type = "";
		userInfo = session.getUserDetails();
		String url = "/api/v1/deals/" + getArguments().getString("id")
				+ "?expand=workorderpopup,dealstore&page=" + page;
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	/**
	 * Expects an object with "status"; only 200 is handled as success, and any other status shows
	 * the reply's "message". A JSONException is logged and ends parsing where it happened.
	 */
	private void parseResponse(String result) {

		try {
			JSONObject outterJson = new JSONObject(result);
			if (outterJson.getInt("status") == 200) {
				// The category branch also requires "data" to be an array; a "category" reply
				// whose data is not an array goes on to the deal branch below.
				if (type.equals("category")
						&& outterJson.get("data") instanceof JSONArray) {
					JSONArray outterArray = outterJson.getJSONArray("data");
					categoryData.clear();
					for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", innerObject.getString("id"));
						map.put("name", innerObject.getString("name"));
						// Flags are kept as strings and compared with "1" when the tree is built.
						map.put("isSelected",
								innerObject.getString("isSelected"));
						// toString turns the nested array into JSON text so it fits the string
						// map; getUserPreferences parses it back.
						map.put("subCategory", innerObject.get("subCategory")
								.toString());
						categoryData.add(map);
					}
					// Rebuilds mainList from the fresh categoryData and appends the rows; the
					// category click already emptied the container before the fetch.
					setCategories();
				} else if (type.equals("update")) {
					// A successful update only closes whichever panel is open; the deal list is
					// not touched.
					if (laySearch.getVisibility() == View.VISIBLE) {
						laySearch.setVisibility(View.GONE);
					}
					if (layCategory.getVisibility() == View.VISIBLE) {
						layCategory.setVisibility(View.GONE);
					}
				} else {
					// Deal replies carry the rows in data.items and the paging counts in
					// data._meta.
					JSONObject innerObj = outterJson.getJSONObject("data");
					JSONArray outterArray = innerObj.getJSONArray("items");
					// With no items the old list stays on screen and an alert is shown; only a
					// non-empty page replaces or extends `data`, closes the panels and clears the
					// keywords.
					if (outterArray.length() > 0) {
						// Only "autoload" keeps the current rows, so a later page is appended
						// while a fresh load or a search replaces them.
						if (!type.equals("autoload"))
							data.clear();
						if (laySearch.getVisibility() == View.VISIBLE) {
							laySearch.setVisibility(View.GONE);
						}
						searchKeywords.setText("");
						if (layCategory.getVisibility() == View.VISIBLE) {
							layCategory.setVisibility(View.GONE);
						}
					} else {
						// Searches get their own message; every other kind of load, autoload
						// included, gets the store message.
						if (type.equals("search"))
							alertManager
									.showAlert(
											"Alert!",
											"There are currently no Deal is available for the search term. Please search for another deal. Thanks",
											false, false);
						else
							alertManager
									.showAlert(
											"Alert!",
											"There are currently no deals available in this store. Please check back later.",
											false, false);

					}

					// Check for more Items
					if (!type.equals("search")
							&& innerObj.getJSONObject("_meta").getInt("pageCount") > innerObj
									.getJSONObject("_meta").getInt("currentPage"))
						MyDeals.hasMore = true;
					else
						MyDeals.hasMore = false;
					// Check for more Items ends

					for (int i = 0; i < outterArray.length(); i++) {
						// Keys read with getString or getJSONObject are required: a missing one
						// throws, the catch ends the parse, and refreshDealList is not reached for
						// this reply.
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", innerObject.getString("id"));
						// These two birthday offers and the advertiser name are optional and are
						// stored only when the item has them.
						if (innerObject.has("advertiserName")) {
							map.put("advertiserName",
									innerObject.getString("advertiserName"));
						}
						if (innerObject.has("storebdayOffer")) {
							map.put("storebdayOffer", innerObject.get(
									"storebdayOffer").toString());
						}
						if (innerObject.has("userbdayOffer")) {
							map.put("userbdayOffer", innerObject.get(
									"userbdayOffer").toString());
						}
						map.put("workorder_id",
								innerObject.getString("workorder_id"));

						map.put("store_id", innerObject.getString("store_id"));
						map.put("photo",
								innerObject.getJSONObject("workorderpopup")
										.getString("photo"));

						// DealVideokey||dealVideoImage

						map.put("dealvideokey",
								innerObject.getString("dealvideokey").trim());
						map.put("dealvideoImage",
								innerObject.getString("dealvideoImage").trim());
						map.put("dealbrowsercheck",
								innerObject.getString("dealbrowsercheck")
										.trim());

						map.put("videokey", innerObject
								.getJSONObject("workorderpopup")
								.getString("videokey").trim());

						// videoImage

						map.put("videoImage",
								innerObject.getJSONObject("workorderpopup")
										.getString("videoImage"));

						map.put("browsercheck",
								innerObject.getJSONObject("workorderpopup")
										.get("browsercheck").toString());

						map.put("logo", innerObject
								.getJSONObject("workorderpopup")
								.getString("logo"));
						// Old and new price
						map.put("offerwas", innerObject
								.getJSONObject("workorderpopup")
								.getString("offerwas"));
						map.put("offernow", innerObject
								.getJSONObject("workorderpopup")
								.getString("offernow"));
						// Shopable Deal Data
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
						// The boolean is stored as "yes" or "no" because every map value is a
						// string.
						map.put("is_bookmark",
								innerObject.getBoolean("is_bookmark") ? "yes"
										: "no");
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
						map.put("dealTitle",
								innerObject.getString("dealTitle"));
						// Every deal starts with buynow set to "0".
						map.put("buynow", "0");

						map.put("readTerms", innerObject
								.getJSONObject("workorderpopup")
								.getString("readTerms"));

						// Point values are optional; toString stores numbers as text.
						if (innerObject.getJSONObject("workorderpopup")
								.has("totalpoints"))
							map.put("totalpoints", innerObject
									.getJSONObject("workorderpopup")
									.get("totalpoints").toString());
						if (innerObject.getJSONObject("workorderpopup").has(
								"dealpoints"))
							map.put("dealpoints", innerObject
									.getJSONObject("workorderpopup")
									.get("dealpoints").toString());
						// Adding at data.size() appends, so rows keep the order the server sent.
						data.add(data.size(), map);
					}
					// One refresh after the whole page is in `data`, sent through the handler
					// rather than once per row.
					refreshDealList();

				}
			} else {
				alertManager.showDialog(outterJson.getString("message"), false,
						false);
			}
			// Runs after any parsed reply, non-200 included, but not when a JSONException skips
			// it.
			isCategorySelected = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		// Looks up whichever fragment now sits in frame_container, which need not be this one, and
		// removes it only when it is resumed.
		Fragment frag = getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.frame_container);
		if (frag.isResumed()) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(frag).commit();
		}
		super.onDestroy();
	}

	/**
	 * type "search" makes the results replace the list, turns off paging and selects the search
	 * wording if nothing is found.
	 */
	private void doSearchDeals(final String keywords) {
		type = "search";
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/deal/searchstorekeyword?expand=workorderpopup,dealstore";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyword", keywords);
		params.put("store_id", getArguments().getString("id"));

		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(getActivity(), "POST",
					this, params);
			connection.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	/**
	 * Clearing `selected` and the flag first means printJson(1) sees only the current tree and
	 * sets the flag only if something in it is checked.
	 */
	private void doApplyDeals() {
		type = "search";
		isCategorySelected = false;
		selected.clear();
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/deal/searchstore?expand=workorderpopup,dealstore";
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("store_id", getArguments().getString("id"));
			// Mode 1 sends {"categories":[...]} with category_id and status keys.
			params.put("categories", printJson(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// No request is made unless at least one category, subcategory or item is checked;
		// otherwise the user is asked to pick one.
		if (isCategorySelected) {
			if (internet.isConnected()) {
				RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
						this, params);
				mobileAPI.execute(endPoint, userInfo.get("auth_key"));
			} else {
				alertManager.showAlert("Alert!",
						getResources().getString(R.string.no_internet), false,
						false);
			}
		} else {
			alertManager
					.showAlert(
							"Alert!",
							"Please select the categories you are interested in so you only get the information you want to get.",
							false, false);
		}
	}

	private void setCategories() {
		// getUserPreferences rebuilds the tree with the server's checked states, replacing any
		// unsent local edits.
		mainList = getUserPreferences();
		appendData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			// Opening the search panel closes the category panel; closing the search panel also
			// clears the typed keywords.
			if (layCategory.getVisibility() == View.VISIBLE) {
				layCategory.setVisibility(View.GONE);
			}
			if (laySearch.getVisibility() == View.GONE) {
				laySearch.setVisibility(View.VISIBLE);
			} else {
				laySearch.setVisibility(View.GONE);
				searchKeywords.setText("");
			}
			break;
		case R.id.category:
			// Old rows are removed before the panel opens, so the rows appendData adds after the
			// fetch are not duplicated.
			if (mLinearListView.getChildCount() > 0)
				mLinearListView.removeAllViews();
			if (laySearch.getVisibility() == View.VISIBLE) {
				laySearch.setVisibility(View.GONE);
			}
			if (layCategory.getVisibility() == View.GONE) {
				layCategory.setVisibility(View.VISIBLE);
				// The categories are fetched again each time the panel opens, but not when it
				// closes.
				doGetPreferencesList();
			} else {
				layCategory.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_search:
			// The check is on the raw text length, so whitespace-only input is still sent.
			if (searchKeywords.getText().toString().length() > 0)
				doSearchDeals(searchKeywords.getText().toString());
			else
				alertManager.showAlert("Alert!",
						"Please type search keywords first.", false, false);
			break;
		case R.id.btn_apply:
			isCategorySelected = false;
			type = "";
			// doApplyDeals sets type to "search" and clears the flag itself, so its reply is
			// handled like a search.
			doApplyDeals();
			break;
		case R.id.btn_clear_all:
			isCategorySelected = false;
			if (mLinearListView.getChildCount() > 0)
				mLinearListView.removeAllViews();
			// Unchecks everything in the local tree only; categoryData keeps the server state and
			// nothing is sent until Apply.
			mainList = clearAllPreferences();
			appendData();
			break;
		case R.id.btn_set: {
			Intent intent = new Intent(getActivity(), PreferenceActivity.class);
			// The "inside" extra passes "current_deal" to the preference screen.
			intent.putExtra("inside", "current_deal");
			startActivity(intent);
		}
			break;
		case R.id.btn_apply_bot:
			isCategorySelected = false;
			type = "";
			doApplyDeals();
			break;
		case R.id.btn_clear_all_bot:
			isCategorySelected = false;
			if (mLinearListView.getChildCount() > 0)
				mLinearListView.removeAllViews();
			mainList = clearAllPreferences();
			appendData();
			break;
		case R.id.btn_set_bot: {
			Intent intent = new Intent(getActivity(), PreferenceActivity.class);
			intent.putExtra("inside", "current_deal");
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	private void doGetPreferencesList() {
		// The "category" type routes the reply to the branch that fills categoryData.
		type = "category";
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories";

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET",
					this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			// Offline, this method reports through CustomAlert instead of alertManager.
			new CustomAlert(getActivity()).showAlertDialog("Alert!",
					getResources().getString(R.string.no_internet), "OK", "",
					false);
		}
	}

	/**
	 * Sends the tree as a plain [{"id","isSelected"}] array. It does not set `type`, so
	 * parseResponse handles the reply by whatever value `type` already holds.
	 */
	private void doUpdatePreferencesList() {
		selected.clear();
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories/updatebatch";
		HashMap<String, String> params = new HashMap<String, String>();
		try {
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
				alertManager.showAlert("Alert!",
						getResources().getString(R.string.no_internet), false,
						false);
			}
		} else {
			alertManager
					.showAlert(
							"Alert!",
							"Please select the categories you are interested in so you only get the information you want to get.",
							false, false);
		}
	}

	// Categories Preferences
	public ArrayList<Items> getUserPreferences() {

		// Turns categoryData into the Items tree: each category, its subcategories and their
		// items, with "1" meaning checked and any other value unchecked.
		JSONObject ob;
		JSONArray outterArr;
		JSONArray innerArr;
		String val;
		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
		ArrayList<Items> listDataHeader = new ArrayList<Items>();

		for (int i = 0; i < categoryData.size(); i++) {
			try {

				outterArr = new JSONArray(
						categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<Items.SubCategory>();
				for (int j = 0; j < outterArr.length(); j++) {
					ob = outterArr.getJSONObject(j);
					// A subcategory without its own list gets a new empty one, since the list
					// variable is declared outside the loop and would otherwise still hold the
					// previous subcategory's items.
					if (ob.has("subCategory")) {
						val = ob.getJSONArray("subCategory").toString();
						try {
							innerArr = new JSONArray(val);
							subArrayListItem = new ArrayList<Items.SubCategory.ItemList>();
							for (int k = 0; k < innerArr.length(); k++) {
								JSONObject inob = innerArr.getJSONObject(k);
								// Adding at index k equals appending, because k always equals the
								// list's size here.
								subArrayListItem
										.add(k,
												new Items.SubCategory.ItemList(
														inob.getString("id"),
														inob.getString("name"),
														inob.getString(
																"isSelected")
																.equals("1") ? true
																: false));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						subArrayListItem = new ArrayList<Items.SubCategory.ItemList>();
					}
					subcat.add(j, new Items.SubCategory(ob.getString("id"), ob
							.getString("name"), subArrayListItem, ob.getString(
							"isSelected").equals("1") ? true : false));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The category is added even when its nested JSON failed to parse, so categories never
			// drop out of the tree.
			listDataHeader.add(i, new Items(categoryData.get(i).get("id"),
					categoryData.get(i).get("name"), subcat,
					categoryData.get(i).get("isSelected").equals("1") ? true
							: false));
		}
		return listDataHeader;
	}

	/**
	 * Walks the same nested JSON as getUserPreferences but sets every category, subcategory and
	 * item to unchecked.
	 */
	public ArrayList<Items> clearAllPreferences() {

		JSONObject ob;
		JSONArray outterArr;
		JSONArray innerArr;
		String val;
		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;
		ArrayList<Items> listDataHeader = new ArrayList<Items>();

		for (int i = 0; i < categoryData.size(); i++) {
			try {

				outterArr = new JSONArray(
						categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<Items.SubCategory>();
				for (int j = 0; j < outterArr.length(); j++) {
					ob = outterArr.getJSONObject(j);
					if (ob.has("subCategory")) {
						val = ob.getJSONArray("subCategory").toString();
						try {
							innerArr = new JSONArray(val);
							subArrayListItem = new ArrayList<Items.SubCategory.ItemList>();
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
						subArrayListItem = new ArrayList<Items.SubCategory.ItemList>();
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
	 * Appends one first-level row per mainList entry and does not empty the container itself; both
	 * callers in onClick remove old rows first.
	 */
	public void appendData() {

		for (int i = 0; i < mainList.size(); i++) {

			View mLinearView;

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLinearView = inflater.inflate(R.layout.cat_row_first, null);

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

			// Every row follows the shared expand flag, so one expanded row makes the next rebuild
			// open all of them with their subcategories.
			if (!isFirstViewClick) {
				mLinearScrollSecond.setVisibility(View.GONE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
			} else {
				mLinearScrollSecond.setVisibility(View.VISIBLE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
				addSecondLevelViews(mLinearScrollSecond, item);
			}

			// The tag holds the row's index in mainList; the click handler reads the current entry
			// back through it, because the checkbox handler swaps the entry for a new Items.
			mLinearFirstArrow.setTag(i);
			mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
						isFirstViewClick = true;
						mImageArrowFirst
								.setBackgroundResource(R.drawable.white_minus);
						mLinearScrollSecond.setVisibility(View.VISIBLE);
						// The second-level rows are removed before re-adding so expanding the same
						// row twice does not duplicate them.
						if (mLinearScrollSecond.getChildCount() > 0) {
							mLinearScrollSecond.removeAllViews();
						}
						addSecondLevelViews(mLinearScrollSecond,
								mainList.get((int) mLinearFirstArrow.getTag()));
					} else {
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

			// Checking a category cascades to all of it. Example: a category with 2 subcategories
			// of 3 items each gets 2 + 6 flags set to the new state, then the second level is
			// redrawn.
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// A new tree is built instead of editing subCatData, which still refers to the
					// lists captured when the row was drawn.
					ArrayList<Items.SubCategory> subCatDataCopy = new ArrayList<Items.SubCategory>();

					if (mLinearScrollSecond.getChildCount() > 0) {
						mLinearScrollSecond.removeAllViews();
					}

					for (int l = 0; l < subCatData.size(); l++) {
						Items.SubCategory model = subCatData.get(l);

						ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<Items.SubCategory.ItemList>();
						for (int j = 0; j < model.getmItemListArray().size(); j++) {
							Items.SubCategory.ItemList il = model
									.getmItemListArray().get(j);
							itemList.add(
									j,
									new Items.SubCategory.ItemList(il.getId(), il
											.getItemName(), isChecked));
						}
						subCatDataCopy.add(l, new Items.SubCategory(model
								.getId(), model.getpSubCatName(), itemList,
								isChecked));

					}
					// The arrow tag and chkBox tag both hold i, so the replaced entry and the one
					// redrawn below are the same.
					mainList.set((int) mLinearFirstArrow.getTag(),
							new Items(item.getId(), item.getpName(),
									subCatDataCopy, isChecked));

					addSecondLevelViews(mLinearScrollSecond,
							mainList.get((int) chkBox.getTag()));
				}
			});

			mLinearListView.addView(mLinearView);
		}
	}

	/**
	 * Inflates one row per subcategory of mainItem into the given container; the local
	 * categoryData is mainItem's list and hides the field of that name.
	 */
	public void addSecondLevelViews(LinearLayout mLinearScrollSecond,
			final Items mainItem) {

		final ArrayList<Items.SubCategory> categoryData = mainItem
				.getmSubCategoryList();
		for (int j = 0; j < categoryData.size(); j++) {
			View mLinearView2;

			LayoutInflater inflater2 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLinearView2 = inflater2.inflate(R.layout.cat_row_second, null);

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
			// Stores mainItem's index in mainList, found with indexOf, so the handlers can write
			// the updated Items back in its place.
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

						// Replaces the mainList entry with a new Items around the same subcategory
						// list, then reads the subcategory back by index for drawing.
						mainList.set(
								(int) chkBox2.getTag(),
								new Items(mainItem.getId(), mainItem.getpName(),
										categoryData, mainItem.isChecked()));

						ArrayList<Items.SubCategory> subCatData2 = mainList
								.get((int) chkBox2.getTag())
								.getmSubCategoryList();
						addThirdLevelView(
								mLinearScrollThird,
								mainList.get((int) chkBox2.getTag()),
								subCatData2
										.get((int) mLinearSecondArrow.getTag()));
					} else {
						isSecondViewClick = false;
						mImageArrowSecond
								.setBackgroundResource(R.drawable.white_plus);
						mLinearScrollThird.setVisibility(View.GONE);
					}
				}
			});

			// Subcategories with no items hide their expand arrow.
			if (subCat.getmItemListArray().size() == 0) {
				mImageArrowSecond.setVisibility(View.GONE);
			}
			mSubItemName.setText(subCat.getpSubCatName());
			chkBox2.setChecked(subCat.isChecked());
			chkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking a subcategory cascades to its items only; the category's own
					// checked state is kept as it was.
					ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<Items.SubCategory.ItemList>();
					if (mLinearScrollThird.getChildCount() > 0) {
						mLinearScrollThird.removeAllViews();
					}
					for (int j = 0; j < subCat.getmItemListArray().size(); j++) {
						Items.SubCategory.ItemList il = subCat
								.getmItemListArray().get(j);
						itemList.add(
								subCat.getmItemListArray().indexOf(
										il),
								new Items.SubCategory.ItemList(il.getId(), il
										.getItemName(), isChecked));
					}
					// Writes into mainItem's own list in place, so the new Items set into mainList
					// below holds the updated subcategory.
					categoryData.set(
							(int) mLinearSecondArrow.getTag(),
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
	 * Inflates one checkbox row per item of `parent`; `data` is the parent's own item list and is
	 * edited in place.
	 */
	public void addThirdLevelView(LinearLayout mLinearScrollThird,
			final Items items, final Items.SubCategory parent) {

		final ArrayList<Items.SubCategory.ItemList> data = parent
				.getmItemListArray();
		for (int k = 0; k < data.size(); k++) {
			final View mLinearView3;

			LayoutInflater inflater3 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLinearView3 = inflater3.inflate(R.layout.cat_row_third, null);

			final TextView mItemName = (TextView) mLinearView3
					.findViewById(R.id.textViewItemName);
			final CheckBox chkBox3 = (CheckBox) mLinearView3
					.findViewById(R.id.checkBox);

			final Items.SubCategory.ItemList il = data.get(k);
			mItemName.setText(il.getItemName());

			// The tags hold the item's index in the parent list, the category's index in mainList
			// and the subcategory's index in its category.
			mItemName.setTag(data.indexOf(il));
			mLinearView3.setTag(mainList.indexOf(items));

			chkBox3.setChecked(il.isChecked());
			chkBox3.setTag(items.getmSubCategoryList().indexOf(parent));

			mItemName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// toggle also fires the check listener below, which writes the same new state
					// into the tree.
					chkBox3.toggle();
					// The change is written at all three levels: the item list, the category's
					// subcategory list and the mainList entry.
					data.set(
							(int) mItemName.getTag(),
							new Items.SubCategory.ItemList(il.getId(), il
									.getItemName(), chkBox3.isChecked()));
					items.getmSubCategoryList().set(
							(int) chkBox3.getTag(),
							new Items.SubCategory(parent.getId(), parent
									.getpSubCatName(), data, parent.isChecked()));
					mainList.set((int) mLinearView3.getTag(), new Items(items
							.getId(), items.getpName(),
							items.getmSubCategoryList(), items.isChecked()));
				}
			});

			chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					data.set(
							(int) mItemName.getTag(),
							new Items.SubCategory.ItemList(il.getId(), il
									.getItemName(), chkBox3.isChecked()));
					items.getmSubCategoryList().set(
							(int) chkBox3.getTag(),
							new Items.SubCategory(parent.getId(), parent
									.getpSubCatName(), data, parent.isChecked()));
					mainList.set((int) mLinearView3.getTag(), new Items(items
							.getId(), items.getpName(),
							items.getmSubCategoryList(), items.isChecked()));
				}
			});
			mLinearScrollThird.addView(mLinearView3);
		}
	}

	/**
	 * Flattens mainList into `selected`, walking categories, then subcategories, then items. A
	 * pair is skipped when an equal id and flag pair is already present. Mode 1 builds
	 * {"categories":[{"category_id","status"}]} and any other mode a bare [{"id","isSelected"}]
	 * array. Example: checked category "5" with unchecked subcategory "9" gives
	 * [{"category_id":"5","status":"1"},{"category_id":"9","status":"0"}] inside "categories".
	 */
	public String printJson(int type) throws JSONException {
		for (int i = 0; i < mainList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", mainList.get(i).getId());
			map.put("isSelected", mainList.get(i).isChecked() ? "1" : "0");
			// Maps are equal when both id and flag match, so one id with two different flags would
			// be listed twice.
			if (!selected.contains(map))
				selected.add(map);

			ArrayList<Items.SubCategory> subCatData = mainList.get(i)
					.getmSubCategoryList();
			for (int j = 0; j < subCatData.size(); j++) {

				HashMap<String, String> map2 = new HashMap<String, String>();
				map2.put("id", subCatData.get(j).getId());
				map2.put("isSelected", subCatData.get(j).isChecked() ? "1" : "0");
				if (!selected.contains(map2))
					selected.add(map2);

				ArrayList<Items.SubCategory.ItemList> itemList = subCatData
						.get(j).getmItemListArray();
				for (int k = 0; k < itemList.size(); k++) {
					HashMap<String, String> map3 = new HashMap<String, String>();
					map3.put("id", itemList.get(k).getId());
					map3.put("isSelected", itemList.get(k).isChecked() ? "1"
							: "0");
					if (!selected.contains(map3))
						selected.add(map3);

				}
			}
		}

		JSONArray arr = new JSONArray();
		if (type == 1) {
			for (int i = 0; i < selected.size(); i++) {
				JSONObject ob = new JSONObject();
				ob.put("category_id", selected.get(i).get("id"));
				ob.put("status", selected.get(i).get("isSelected"));
				arr.put(ob);
			}
			for (int i = 0; i < arr.length(); i++) {
				// isCategorySelected is only ever set true here; callers clear it before calling
				// when a fresh answer is needed.
				if (arr.getJSONObject(i).get("status").equals("1")) {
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
			for (int i = 0; i < arr.length(); i++) {
				if (arr.getJSONObject(i).get("isSelected").equals("1")) {
					isCategorySelected = true;
					break;
				}
			}
		}

		String s;
		if (type == 1) {
			JSONObject object = new JSONObject();
			object.put("categories", arr);
			s = object.toString();
		} else
			s = arr.toString();

		return s;
	}

	/**
	 * Toggles a pair in `selected`: adds it when absent and removes it when an equal map is
	 * already present.
	 */
	public void addValues(HashMap<String, String> map) {
		if (!selected.contains(map))
			selected.add(map);
		else
			selected.remove(map);
	}
}
