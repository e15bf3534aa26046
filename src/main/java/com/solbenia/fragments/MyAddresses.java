/*
 * Loads the signed-in user's saved addresses from a REST endpoint into the shared `data` list and
 * shows them in a `ListView` through a `LoyaltyAdapter`, with a letter index bar for jumping.
 * Tapping a row opens `AddAddress` with that address. The same screen has a keyword search panel
 * and a three-level checkbox tree of categories; the tree is built from a categories endpoint and
 * its selections are serialized to JSON and posted. Every request uses this fragment as the
 * `RestAPICall` callback. The `type` field, set before a request, decides how `parseResponse`
 * reads the reply. The tree's state lives in `mainList`, which is rebuilt from `categoryData` and
 * rewritten in place by the checkbox listeners.
 */
package com.solbenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.solbenia.MainActivity;
import com.solbenia.PreferenceActivity;
import com.solbenia.StoreInfoActivity;
import com.solbenia.adapters.LoyaltyAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.models.Items;
import com.solbenia.util.CustomAlert;
import com.solbenia.util.SideBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAddresses extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

	SideBar indexBar;
	/**
	 * Static list of address rows, one map of string fields per row. It is cleared and refilled on
	 * each item-list reply, and row clicks index into it.
	 */
	public static ArrayList<HashMap<String, String>> data = new ArrayList<>();
	ListView list;
	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	HashMap<String, String> userInfo;
	/**
	 * When false, `onCreateView` builds the screen without requesting the address list.
	 */
	public static boolean runService = true;
	/**
	 * Static and null until the first item-list reply; the index bar checks for null before using
	 * it.
	 */
	public static LoyaltyAdapter adapter;
	TextView addNew, noData;
	private LinearLayout mLinearListView;
	TextView btnTopApply, btnTopClearAll, btnTopSetCategories, btnBottomApply, btnBottomClearAll, btnBottomSetCategories;
	/**
	 * Category tree model (category, subcategory, item). It is rebuilt by `setCategories` or
	 * `clearAllPreferences`, replaced entry by entry by the checkbox listeners, and flattened by
	 * `printJson`.
	 */
	private ArrayList<Items> mainList = new ArrayList<>();
	/**
	 * Expansion flags shared by every row of a level: rows built while a flag is true start
	 * expanded and draw their children immediately.
	 */
	boolean isFirstViewClick = false, isSecondViewClick = false;
	/**
	 * Top-level categories from the categories reply; each keeps its `subCategory` value as raw
	 * JSON text for later parsing.
	 */
	ArrayList<HashMap<String, String>> categoryData = new ArrayList<>();
	/**
	 * Flattened id/isSelected maps built by `printJson`; callers clear it first so entries from an
	 * earlier payload are not resent.
	 */
	ArrayList<HashMap<String, String>> selected = new ArrayList<>();
	/**
	 * Set to true by `printJson` when any node is selected, and used as the gate for sending a
	 * request; it is never set back to false inside `printJson`, so callers reset it.
	 */
	boolean isCategorySelected = false;
	TextView search, category, btnSearch;
	EditText searchKeywords;

	/**
	 * Kind of the pending request: "category", "update", "search" or empty. `parseResponse`
	 * branches on it.
	 */
	String type = "";
	RelativeLayout layCategory, laySearch;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Reuses the activity's static toolbar views, so `MainActivity` must have initialised them
		// before this fragment's view is created.
		MainActivity.title.setText("MY ADDRESSES");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		MainActivity.cancel.setVisibility(View.GONE);

		View view = inflater.inflate(R.layout.fragment_myaddresses, null);
		init(view);
		// The fetch is asynchronous; its reply arrives in `onTaskComplete` after this view has
		// been returned.
		if (runService) {
			doGetAddress();
		}

		return view;
	}


	@Override
	public void onStart() {
		super.onStart();

		// Runs after `onCreateView`, including when the fragment is re-attached after an update.
		// Clearing `type` here makes a pending address reply fall into the item-list branch of
		// `parseResponse`.
		type = "";
	}

	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		list = (ListView) view.findViewById(R.id.myListView);

		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Uses only the first character of the touched letter. -1 means the adapter has no
				// entry for that section, so the list is left where it is.
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					list.setSelection(position);
				}
			}
		});

		search = (TextView) view.findViewById(R.id.search);
		search.setOnClickListener(this);

		category = (TextView) view.findViewById(R.id.category);
		category.setOnClickListener(this);

		layCategory = (RelativeLayout) view.findViewById(R.id.lay_categories);
		laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);

		searchKeywords = (EditText) view.findViewById(R.id.search_keywords);

		btnSearch = (TextView) view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);

		addNew = (TextView) view.findViewById(R.id.wallet_add);
		addNew.setOnClickListener(this);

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

	}

	/**
	 * Every request made here reports back through this single callback whatever its endpoint;
	 * `type` tells `parseResponse` which kind of reply it is.
	 */
	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	private void doGetAddress() {


		// The session's `auth_key` is passed as the second `execute` argument for every request in
		// this class.
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/addresses";

		// When offline, only an alert is shown, no request is made, and the current list stays on
		// screen.
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(getActivity(), "GET", this, null);
			connection.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}


	private void parseResponse(String result) {

		try {
			JSONObject outterJson = new JSONObject(result);

			// Any status other than 200 shows the reply's "Response Message" text instead. A JSON
			// parse failure is only logged by the catch at the end.
			if (outterJson.getInt("status") == 200) {
				JSONArray outterArray;
				// Category replies carry the category array directly under "data", unlike item
				// lists, which sit under "data.items".
				if (type.equals("category")) {
					outterArray = outterJson.getJSONArray("data");

					categoryData.clear();

					for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("id", innerObject.getString("id"));
						map.put("name", innerObject.getString("name"));
						map.put("isSelected", innerObject.getString("isSelected"));
						// Stored as text via `toString` so the nested array can be re-parsed by
						// `getUserPreferences` and `clearAllPreferences`.
						map.put("subCategory", innerObject.get("subCategory").toString());
						categoryData.add(map);
					}
					// Only rebuilds the tree from server state; the caller has already removed old
					// rows from `mLinearListView`.
					setCategories();

				} else if (type.equals("update")) {
					if (laySearch.getVisibility() == View.VISIBLE) {
						laySearch.setVisibility(View.GONE);
					}
					if (layCategory.getVisibility() == View.VISIBLE) {
						layCategory.setVisibility(View.GONE);
					}

					// Detaching and attaching the fragment destroys and recreates its view.
					// `onCreateView` then runs again and, while `runService` is true, requests the
					// address list afresh.
					getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();

				} else {

					// Address lists and both search endpoints are read into this same shape, and
					// `data` is emptied before parsing.
					outterArray = outterJson.getJSONObject("data").getJSONArray("items");
					data.clear();

					// A non-empty result closes both panels and clears the keyword. An empty
					// result leaves the panels open and only alerts when the request was a search.
					if (outterArray.length() > 0) {
						if (laySearch.getVisibility() == View.VISIBLE) {
							laySearch.setVisibility(View.GONE);
						}
						searchKeywords.setText("");
						if (layCategory.getVisibility() == View.VISIBLE) {
							layCategory.setVisibility(View.GONE);
						}

					} else {
						if (type.equals("search")) {
							alertManager.showAlert("Alert!", "There are currently no address available for the search term. Please search for another deal. Thanks", false, false);
						}
					}


					// `getString` throws `JSONException` for a missing key. The catch below logs
					// it and `setAdapter` is not reached, so `data` keeps only the rows parsed so
					// far.
					for (int i = 0; i < outterArray.length(); i++) {
						JSONObject innerObject = outterArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("id", innerObject.getString("id"));
						map.put("fullname", makeFirstLetterCapitel(innerObject.getString("fullname")));
						map.put("addressLine1", innerObject.getString("addressLine1"));
						map.put("addressLine2", innerObject.getString("addressLine2"));
						map.put("city", innerObject.getString("city"));
						map.put("state", innerObject.getString("state"));
						map.put("pincode", innerObject.getString("pincode"));
						map.put("country_id", innerObject.getString("country_id"));
						map.put("mobile", innerObject.getString("mobile"));
						map.put("landmark", innerObject.getString("landmark"));
						// These three fields use `get().toString()`, so numeric or boolean JSON
						// values are stored as their text form, e.g. true becomes "true".
						map.put("address_type", innerObject.get("address_type").toString());
						map.put("is_shipping", innerObject.get("is_shipping").toString());
						map.put("is_billing", innerObject.get("is_billing").toString());
						map.put("address_typename", innerObject.getString("address_typename"));
						map.put("countryname", innerObject.getString("countryname"));
						data.add(map);
					}

					// A new adapter is built over the refilled `data` on every item-list reply.
					setAdapter(3);
				}
			} else {
				alertManager.showDialog(outterJson.getString("Response Message"), false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setAdapter(int type) {
		// The click listener receives a row index that is looked up in `data` at click time.
		adapter = new LoyaltyAdapter(getActivity(), type, data, new ListItemClickListener() {

			@Override
			public void onItemFound(int id) {

				Bundle bundle = new Bundle();
				// `getArguments()` must be non-null here. When it carries `address_type`, the
				// store and loyalty values are forwarded so `AddAddress` keeps that context.
				if (getArguments().containsKey("address_type")) {
					bundle.putInt("address_type", getArguments().getInt("address_type"));
					bundle.putString("store_id", getArguments().getString("store_id"));
					bundle.putString("loyaltyData", getArguments().getString("loyaltyData"));
				}
				// The row's `HashMap` is serializable, so the whole address map travels in the
				// bundle.
				bundle.putSerializable("address_data", data.get(id));
				launchFragment(new AddAddress(), bundle);
			}
		});
		list.setAdapter(adapter);

	}

	private void setCategories() {
		// Restores each node's checked state from the server's isSelected flags, then draws the
		// top-level rows.
		mainList = getUserPreferences();
		appendData();
	}

	/**
	 * Builds one `Items` per `categoryData` entry by parsing its `subCategory` JSON into
	 * subcategories and their item lists; a node is checked only when its isSelected is exactly
	 * "1".
	 */
	public ArrayList<Items> getUserPreferences() {

		ArrayList<Items> listDataHeader = new ArrayList<>();

		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;

		for (int i = 0; i < categoryData.size(); i++) {
			try {
				JSONArray outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<>();
				for (int j = 0; j < outterArr.length(); j++) {
					JSONObject ob = outterArr.getJSONObject(j);
					// A subcategory without a nested `subCategory` key gets an empty item list,
					// and `addSecondLevelViews` later hides its expander.
					if (!ob.has("subCategory")) {
						subArrayListItem = new ArrayList<>();
					} else {
						// The nested array is turned into text and parsed again into an
						// independent `JSONArray`.
						String val = ob.getJSONArray("subCategory").toString();
						try {
							JSONArray inArr = new JSONArray(val);
							subArrayListItem = new ArrayList<>();
							for (int k = 0; k < inArr.length(); k++) {
								JSONObject inob = inArr.getJSONObject(k);
								subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"), inob.getString("name"), inob.getString("isSelected").equals("1")));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"), subArrayListItem, ob.getString("isSelected").equals("1")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"), subcat, categoryData.get(i).get("isSelected").equals("1")));
		}
		return listDataHeader;
	}

	/**
	 * Requires non-empty input, because `charAt(0)` throws `StringIndexOutOfBoundsException` on an
	 * empty string. For example, "john doe" becomes "John doe"; only the first character changes.
	 */
	public String makeFirstLetterCapitel(String input) {

		return Character.toUpperCase(input.charAt(0)) + input.substring(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The search and category panels exclude each other. Closing the search panel also
			// clears the typed keyword.
			case R.id.search:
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

			case R.id.btn_search:

				// Only length is checked, so a keyword of spaces is still sent.
				if (searchKeywords.getText().toString().length() > 0) {
					doSearchDeals(searchKeywords.getText().toString());
				} else {
					alertManager.showAlert("Alert!", "Please type search keywords first.", false, false);
				}

				break;
			case R.id.category:
				// Old tree rows are removed first because `appendData` only appends. Every opening
				// of the panel refetches categories from the server.
				if (mLinearListView.getChildCount() > 0) {
					mLinearListView.removeAllViews();
				}

				if (laySearch.getVisibility() == View.VISIBLE) {
					laySearch.setVisibility(View.GONE);
				}

				if (layCategory.getVisibility() == View.GONE) {
					layCategory.setVisibility(View.VISIBLE);
					doGetPreferencesList();
				} else {
					layCategory.setVisibility(View.GONE);
				}
				break;
			case R.id.wallet_add:
				// Only `address_type` is forwarded here. The row-click path in `setAdapter` also
				// forwards `store_id` and `loyaltyData`.
				Bundle bundle = new Bundle();
				if (getArguments().containsKey("address_type")) {
					bundle.putInt("address_type", getArguments().getInt("address_type"));
				}
				launchFragment(new AddAddress(), bundle);
				break;

			// `doApplyDeals` resets the flag again and sets `type` to "search" itself, so these
			// two assignments are overwritten before the request.
			case R.id.btn_apply:
				isCategorySelected = false;
				type = "";
				doApplyDeals();
				break;

			// Resets every checkbox locally by rebuilding the tree with everything false and
			// redrawing it; nothing is sent to the server.
			case R.id.btn_clear_all:
				isCategorySelected = false;
				if (mLinearListView.getChildCount() > 0) {
					mLinearListView.removeAllViews();
				}
				mainList = clearAllPreferences();
				appendData();
				break;

			case R.id.btn_set:
				// Opens `PreferenceActivity` with the extra "inside" set to "1".
				Intent intent = new Intent(getActivity(), PreferenceActivity.class);
				intent.putExtra("inside", "1");
				startActivity(intent);
				break;

			// The bottom Apply, Clear All and Set buttons repeat the top buttons' behaviour
			// exactly.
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

				Intent intent1 = new Intent(getActivity(), PreferenceActivity.class);
				intent1.putExtra("inside", "1");
				startActivity(intent1);
				break;
		}
	}

	/**
	 * Replaces the container's fragment with `StoreInfoActivity`, passing the row at `position` in
	 * `data`. Adding to the back stack lets Back return to this list.
	 */
	public void launchStoreInfo(int position) {
		String backStateName = this.getClass().getName();

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = new StoreInfoActivity();
		Bundle bundle = new Bundle();
		bundle.putSerializable("store_detail", data.get(position));
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
	}

	/**
	 * Shared navigation helper: the bundle becomes the new fragment's arguments, and the
	 * transaction is tagged with this class name and added to the back stack.
	 */
	public void launchFragment(Fragment fragment, Bundle bundle) {
		String backStateName = this.getClass().getName();

		FragmentManager fragmentManager = getFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
	}


	/**
	 * Posts the preference payload, `printJson(0)`, to the update endpoint. `type` is not set
	 * here, so the reply is routed by whatever kind the previous request left.
	 */
	private void doUpdatePreferencesList() {
		selected.clear();
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories/updatebatch";

		HashMap<String, String> params = new HashMap<>();
		try {
			params.put("categories", printJson(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (isCategorySelected) {
			if (internet.isConnected()) {
				com.solbenia.apis.RestAPICall mobileAPI = new com.solbenia.apis.RestAPICall(getActivity(), "POST", this, params);
				mobileAPI.execute(url, userInfo.get("auth_key"));
			} else {
				alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
			}
		} else {
			alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.", false, false);
		}
	}

	// type 1 builds the category search payload, any other value the preference update payload
	public String printJson(int type) throws JSONException {

		// Flattens all three tree levels, in order, into `selected` as id/isSelected maps.
		// `contains` compares map contents, so an identical id and state pair is added once. For
		// example, a checked category 5 with an unchecked sub 7 gives
		// [{id:5,isSelected:1},{id:7,isSelected:0}].
		for (int i = 0; i < mainList.size(); i++) {
			HashMap<String, String> map = new HashMap<>();
			map.put("id", mainList.get(i).getId());
			map.put("isSelected", (mainList.get(i).isChecked() ? "1" : "0"));
			if (!selected.contains(map)) {
				selected.add(map);
			}

			ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();
			for (int j = 0; j < subCatData.size(); j++) {
				HashMap<String, String> map2 = new HashMap<>();
				map2.put("id", subCatData.get(j).getId());
				map2.put("isSelected", (subCatData.get(j).isChecked() ? "1" : "0"));
				if (!selected.contains(map2)) {
					selected.add(map2);
				}

				ArrayList<Items.SubCategory.ItemList> itemList = subCatData.get(j).getmItemListArray();
				for (int k = 0; k < itemList.size(); k++) {
					HashMap<String, String> map3 = new HashMap<>();
					map3.put("id", itemList.get(k).getId());
					map3.put("isSelected", (itemList.get(k).isChecked() ? "1" : "0"));
					if (!selected.contains(map3)) {
						selected.add(map3);
					}
				}
			}
		}

		JSONArray arr = new JSONArray();

		JSONObject ob;

		// With `type` 1, that example becomes
		// {"categories":[{"category_id":"5","status":"1"},{"category_id":"7","status":"0"}]}. Any
		// other value gives the bare array
		// [{"id":"5","isSelected":"1"},{"id":"7","isSelected":"0"}].
		if (type == 1) {

			for (int i = 0; i < selected.size(); i++) {
				ob = new JSONObject();
				ob.put("category_id", selected.get(i).get("id"));
				ob.put("status", selected.get(i).get("isSelected"));
				arr.put(ob);
			}

			for (int i = 0; i < arr.length(); i++) {
				// One selected node anywhere in the tree is enough to allow sending the request.
				if (arr.getJSONObject(i).get("status").equals("1")) {
					isCategorySelected = true;
					break;
				}
			}
		} else {
			for (int i = 0; i < selected.size(); i++) {
				ob = new JSONObject();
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

		String s = null;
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
	 * Toggles membership: a map equal to an existing entry removes that entry, otherwise the map
	 * is added.
	 */
	public void addValues(HashMap<String, String> map) {

		if (!selected.contains(map)) {
			selected.add(map);
		} else {
			selected.remove(map);
		}
	}

	/**
	 * Appends one top-level row per `mainList` entry to `mLinearListView` without clearing it, so
	 * callers remove old rows first.
	 */
	public void appendData() {

		for (int i = 0; i < mainList.size(); i++) {

			// INFLATE THE VIEW
			View mLinearView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cat_row_first, null);

			TextView mProductName = (TextView) mLinearView.findViewById(R.id.textViewName);
			final RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView.findViewById(R.id.linearFirst);
			final ImageView mImageArrowFirst = (ImageView) mLinearView.findViewById(R.id.imageFirstArrow);
			final LinearLayout mLinearScrollSecond = (LinearLayout) mLinearView.findViewById(R.id.linear_scroll);
			final CheckBox chkBox = (CheckBox) mLinearView.findViewById(R.id.checkBox);
			final ArrayList<Items.SubCategory> subCatData = mainList.get(i).getmSubCategoryList();
			final Items item = mainList.get(i);

			if (!isFirstViewClick) {
				mLinearScrollSecond.setVisibility(View.GONE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
			} else {
				mLinearScrollSecond.setVisibility(View.VISIBLE);
				mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
				addSecondLevelViews(mLinearScrollSecond, item);
			}

			// The tag holds this row's index in `mainList`. Listeners read the current entry
			// through it because checkbox changes replace entries with new `Items` objects.
			mLinearFirstArrow.setTag(i);
			mLinearFirstArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
						isFirstViewClick = true;
						mImageArrowFirst.setBackgroundResource(R.drawable.white_minus);
						mLinearScrollSecond.setVisibility(View.VISIBLE);
						// Existing child rows are removed before the second level is drawn again,
						// so repeated expanding does not duplicate them.
						if (mLinearScrollSecond.getChildCount() > 0) {
							mLinearScrollSecond.removeAllViews();
						}
						addSecondLevelViews(mLinearScrollSecond, mainList.get((Integer) mLinearFirstArrow.getTag()));
					} else {
						// Collapsing resets both level flags, so rows built afterwards start
						// collapsed.
						isFirstViewClick = false;
						isSecondViewClick = false;
						mImageArrowFirst.setBackgroundResource(R.drawable.white_plus);
						mLinearScrollSecond.setVisibility(View.GONE);
					}
				}
			});

			mProductName.setText(item.getpName());
			// The state is set before the listener is attached, so filling the row does not
			// trigger the cascade below.
			chkBox.setChecked(item.isChecked());
			chkBox.setTag(i);
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Checking or unchecking a category copies its whole subtree with every
					// subcategory and item set to the same state. It stores a new `Items` at this
					// row's index and redraws the second level from it. `subCatData` is the list
					// captured when the row was built.
					ArrayList<Items.SubCategory> subCatDataCopy = new ArrayList<>();

					if (mLinearScrollSecond.getChildCount() > 0) {
						mLinearScrollSecond.removeAllViews();
					}

					for (int l = 0; l < subCatData.size(); l++) {
						Items.SubCategory model = subCatData.get(l);
						ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();
						for (int j = 0; j < model.getmItemListArray().size(); j++) {
							Items.SubCategory.ItemList il = model.getmItemListArray().get(j);
							itemList.add(j, new Items.SubCategory.ItemList(il.getId(), il.getItemName(), isChecked));
						}
						subCatDataCopy.add(l, new Items.SubCategory(model.getId(), model.getpSubCatName(), itemList, isChecked));
					}
					mainList.set((Integer) mLinearFirstArrow.getTag(), new Items(item.getId(), item.getpName(), subCatDataCopy, isChecked));
					addSecondLevelViews(mLinearScrollSecond, mainList.get((Integer) chkBox.getTag()));
				}
			});
			mLinearListView.addView(mLinearView);
		}
	}

	/**
	 * Draws one row per subcategory of `mainItem` into `mLinearScrollSecond`. Each row's checkbox
	 * cascades to its items and writes the change back through `categoryData`, which is
	 * `mainItem`'s own subcategory list, into `mainList`.
	 */
	public void addSecondLevelViews(final LinearLayout mLinearScrollSecond, final Items mainItem) {

		final ArrayList<Items.SubCategory> categoryData = mainItem.getmSubCategoryList();

		for (int j = 0; j < categoryData.size(); j++) {
			LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View mLinearView2 = inflater2.inflate(R.layout.cat_row_second, null);

			TextView mSubItemName = (TextView) mLinearView2.findViewById(R.id.textViewTitle);
			final RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2.findViewById(R.id.linearSecond);
			final ImageView mImageArrowSecond = (ImageView) mLinearView2.findViewById(R.id.imageSecondArrow);
			final LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2.findViewById(R.id.linear_scroll_third);
			final CheckBox chkBox2 = (CheckBox) mLinearView2.findViewById(R.id.checkBox);
			// Holds `mainItem`'s position in `mainList`, found by `indexOf`. The listeners use it
			// to replace that entry.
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
				public void onClick(View v) {

					if (mLinearScrollThird.getVisibility() != View.VISIBLE) {
						isSecondViewClick = true;
						mImageArrowSecond.setBackgroundResource(R.drawable.white_minus);
						mLinearScrollThird.setVisibility(View.VISIBLE);
						if (mLinearScrollThird.getChildCount() > 0) {
							mLinearScrollThird.removeAllViews();
						}

						// Re-wraps the same subcategory list in a new `Items` at the category's
						// index before drawing, so the item rows read from `mainList`'s current
						// entry.
						mainList.set((Integer) chkBox2.getTag(), new Items(mainItem.getId(), mainItem.getpName(), categoryData, mainItem.isChecked()));

						final ArrayList<Items.SubCategory> subCatData = mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList();

						addThirdLevelView(mLinearScrollThird, mainList.get((Integer) chkBox2.getTag()), subCatData.get((Integer) mLinearSecondArrow.getTag()));
					} else {
						isSecondViewClick = false;
						mImageArrowSecond.setBackgroundResource(R.drawable.white_plus);
						mLinearScrollThird.setVisibility(View.GONE);
					}
				}
			});

			// Subcategories with no items show no expander icon, though the row itself stays
			// clickable.
			if (subCat.getmItemListArray().size() == 0) {
				mImageArrowSecond.setVisibility(View.GONE);
			}

			mSubItemName.setText(subCat.getpSubCatName());
			chkBox2.setChecked(subCat.isChecked());

			chkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Sets every item of this subcategory to the new state, replaces the
					// subcategory in the shared list, and re-wraps the category. The category
					// keeps its own checked state unchanged.
					ArrayList<Items.SubCategory.ItemList> itemList = new ArrayList<>();

					if (mLinearScrollThird.getChildCount() > 0) {
						mLinearScrollThird.removeAllViews();
					}

					for (int j = 0; j < subCat.getmItemListArray().size(); j++) {
						Items.SubCategory.ItemList il = subCat.getmItemListArray().get(j);
						itemList.add(subCat.getmItemListArray().indexOf(il), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), isChecked));
					}

					categoryData.set(((Integer) mLinearSecondArrow.getTag()), (new Items.SubCategory(subCat.getId(), subCat.getpSubCatName(), itemList, isChecked)));
					mainList.set(((Integer) chkBox2.getTag()), (new Items(mainItem.getId(), mainItem.getpName(), categoryData, mainItem.isChecked())));

					final ArrayList<Items.SubCategory> subCatData = mainList.get((Integer) chkBox2.getTag()).getmSubCategoryList();

					addThirdLevelView(mLinearScrollThird, mainList.get((Integer) chkBox2.getTag()), subCatData.get((Integer) mLinearSecondArrow.getTag()));
				}
			});

			mLinearScrollSecond.addView(mLinearView2);
		}
	}


	/**
	 * Draws one leaf row per item of `parent`. Tags record positions used for write-back: the name
	 * view holds the item's index, the row holds the category's index in `mainList`, and the
	 * checkbox holds the subcategory's index in `items`.
	 */
	public void addThirdLevelView(final LinearLayout mLinearScrollThird, final Items items, final Items.SubCategory parent) {

		final ArrayList<Items.SubCategory.ItemList> data = parent.getmItemListArray();

		for (int k = 0; k < data.size(); k++) {
			LayoutInflater inflater3 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View mLinearView3 = inflater3.inflate(R.layout.cat_row_third, null);

			final TextView mItemName = (TextView) mLinearView3.findViewById(R.id.textViewItemName);
			final CheckBox chkBox3 = (CheckBox) mLinearView3.findViewById(R.id.checkBox);
			final Items.SubCategory.ItemList il = data.get(k);
			mItemName.setText(il.getItemName());
			mItemName.setTag(data.indexOf(il));
			mLinearView3.setTag(mainList.indexOf(items));
			chkBox3.setChecked(il.isChecked());
			chkBox3.setTag(items.getmSubCategoryList().indexOf(parent));

			mItemName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Toggling fires the checkbox listener below, which performs the same three
					// writes; this handler then repeats them with the same values.
					chkBox3.toggle();

					data.set((Integer) mItemName.getTag(), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked()));
					items.getmSubCategoryList().set((Integer) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));
					mainList.set((Integer) mLinearView3.getTag(),
							new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));

				}
			});

			chkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Writes the change upward: item list, then the subcategory in `items`, then a
					// new `Items` at the category's index. Parent checkbox states are kept as they
					// were.
					data.set((Integer) mItemName.getTag(), new Items.SubCategory.ItemList(il.getId(), il.getItemName(), chkBox3.isChecked()));

					items.getmSubCategoryList().set((Integer) chkBox3.getTag(), new Items.SubCategory(parent.getId(), parent.getpSubCatName(), data, parent.isChecked()));

					mainList.set((Integer) mLinearView3.getTag(),
							new Items(items.getId(), items.getpName(), items.getmSubCategoryList(), items.isChecked()));
				}
			});
			mLinearScrollThird.addView(mLinearView3);
		}
	}

	/**
	 * Parses the same nested JSON as `getUserPreferences` but ignores every isSelected flag, so
	 * every node is unchecked.
	 */
	public ArrayList<Items> clearAllPreferences() {

		ArrayList<Items> listDataHeader = new ArrayList<>();

		ArrayList<Items.SubCategory> subcat = null;
		ArrayList<Items.SubCategory.ItemList> subArrayListItem = null;

		for (int i = 0; i < categoryData.size(); i++) {
			try {
				JSONArray outterArr = new JSONArray(categoryData.get(i).get("subCategory"));
				subcat = new ArrayList<>();
				for (int j = 0; j < outterArr.length(); j++) {
					JSONObject ob = outterArr.getJSONObject(j);
					if (!ob.has("subCategory")) {
						subArrayListItem = new ArrayList<>();
					} else {
						String val = ob.getJSONArray("subCategory").toString();
						try {
							JSONArray inArr = new JSONArray(val);
							subArrayListItem = new ArrayList<>();
							for (int k = 0; k < inArr.length(); k++) {
								JSONObject inob = inArr.getJSONObject(k);
								subArrayListItem.add(k, new Items.SubCategory.ItemList(inob.getString("id"), inob.getString("name"), false));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					subcat.add(j, new Items.SubCategory(ob.getString("id"), ob.getString("name"), subArrayListItem, false));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			listDataHeader.add(i, new Items(categoryData.get(i).get("id"), categoryData.get(i).get("name"), subcat, false));
		}
		return listDataHeader;
	}


	/**
	 * Sets `type` to "search" so the reply is parsed as an item list into `data`. The category
	 * payload is posted only when at least one node is checked.
	 */
	private void doApplyDeals() {
		type = "search";

		isCategorySelected = false;
		selected.clear();
		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/store/searchcategories";

		HashMap<String, String> params = new HashMap<>();
		try {
			// If building the payload throws, `params` lacks "categories" and the gate below
			// decides whether the request is still sent.
			params.put("categories", printJson(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (isCategorySelected) {
			if (internet.isConnected()) {
				com.solbenia.apis.RestAPICall mobileAPI = new com.solbenia.apis.RestAPICall(getActivity(), "POST", this, params);
				mobileAPI.execute(endPoint, userInfo.get("auth_key"));
			} else
				alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		} else
			alertManager.showAlert("Alert!", "Please select the categories you are interested in so you only get the information you want to get.", false, false);
	}

	private void doGetPreferencesList() {
		// Marks the reply for the category branch of `parseResponse`, which rebuilds
		// `categoryData` and the tree.
		type = "category";
		userInfo = session.getUserDetails();
		String url = "/api/v1/categories";

		if (internet.isConnected()) {
			com.solbenia.apis.RestAPICall mobileAPI = new com.solbenia.apis.RestAPICall(getActivity(), "GET", this, null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else
			new CustomAlert(getActivity()).showAlertDialog("Alert!", getResources().getString(R.string.no_internet), "OK", "", false);
	}

	/**
	 * Posts the typed keyword as a search. An empty result keeps the search panel open and shows
	 * the no-results alert.
	 */
	private void doSearchDeals(String keywords) {

		type = "search";

		userInfo = session.getUserDetails();
		String endPoint = "/api/v1/store/searchkeyword";

		HashMap<String, String> params = new HashMap<>();
		params.put("keyword", keywords);

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST", this, params);
			mobileAPI.execute(endPoint, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
		}
	}
}
