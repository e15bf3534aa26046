/*
 * A screen that lists stores either for a category or for the user's favourites. onCreate binds
 * the views and posts the request right away. The activity is its own completion listener, so
 * onTaskComplete passes the response to parseResponse, which turns each store object into a string
 * map in data and then attaches MyStoreAdapter. Response code "1" fills the list, "0" shows the
 * server message in noData, and any other code shows it in a dialog.
 */
package com.solbenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.adapters.MyStoreAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.services.GPSTracker;
import com.solbenia.util.SideBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStoreList extends Activity implements View.OnClickListener,
		AsyncTaskCompleteListener {

	ListView list;
	/**
	 * Rows are only appended and never cleared.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<>();
	MyStoreAdapter adapter;
	InternetReachability internet;
	GPSTracker gps;
	TextView noData;
	AlertManager alertManager;
	SessionManager session;
	HashMap<String, String> userInfo;

	ImageView back;
	SideBar indexBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_mystore_list);

		init();
		doGetStoresList();

	}

	private void init() {

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);
		gps = new GPSTracker(this);

		list = (ListView) findViewById(R.id.myListView);

		noData = (TextView) findViewById(R.id.no_data);

		indexBar = (SideBar) findViewById(R.id.sideBar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	private void doGetStoresList() {
		userInfo = session.getUserDetails();
		RestAPICall mobileAPI;
		String url;

		HashMap<String, String> params = new HashMap<>();

		// The intent must carry a "catname" extra, compared ignoring case. The favourites request
		// sends no preferenceID; other requests send parent_id, which defaults to 0.
		if (getIntent().getStringExtra("catname").equalsIgnoreCase("My Favourites")) {
			url = "http://api.example/SweetSpot/backend_api/index.php/consumers/GetFavoriteStore";
		} else {
			url = "http://api.example/SweetSpot/backend_api/index.php/consumers/GetStoreList";
			params.put("preferenceID", getIntent().getIntExtra("parent_id", 0)
					+ "");
		}

		params.put("consumerID", userInfo.get("consumer_id"));
		// Coordinates are read from GPSTracker when the request is built and sent as text.
		params.put("latitude", gps.getLatitude() + "");
		params.put("longitude", gps.getLongitude() + "");

		// With no connection nothing is requested: a dialog is shown and the list stays empty.
		if (internet.isConnected()) {
			mobileAPI = new RestAPICall(this, "POST", this, params);
			mobileAPI.execute(url);
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	private void parseResponse(String result) {

		try {
			JSONObject outterJson = new JSONObject(result);

			if (outterJson.getString("responseCode").equals("1")) {
				JSONArray outterArray;
				// The store array may come under "storesData" or "data", depending on the
				// endpoint.
				if(outterJson.has("storesData")) {
					outterArray = outterJson.getJSONArray("storesData");
				} else {
					outterArray = outterJson.getJSONArray("data");
				}

				for (int i = 0; i < outterArray.length(); i++) {
					JSONObject innerObject = outterArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<>();

					// These keys are required. If one is missing, a JSONException jumps to the
					// catch, which keeps the rows already added but never sets the adapter.
					map.put("storeID", innerObject.getString("storeID"));
					map.put("address", innerObject.getString("address"));
					map.put("storeImage", innerObject.getString("storeImage"));
					map.put("latitude", innerObject.getString("latitude"));
					map.put("longitude", innerObject.getString("longitude"));
					map.put("distance", innerObject.getString("distance"));
					map.put("storeName", innerObject.getString("storeName"));
					map.put("type", innerObject.getString("type"));
					map.put("isFavourite", innerObject.getString("isFavourite"));
					// The logo can arrive under either key spelling.
					if(innerObject.has("storeLogo")) {
						map.put("storeLogo", innerObject.getString("storeLogo"));
					} else {
						map.put("storeLogo", innerObject.getString("store_logo"));
					}

					// Optional keys are copied only when present, so adapter code must allow for
					// them being absent.
					if(innerObject.has("campaignID")) {
						map.put("campaignID", innerObject.getString("campaignID"));
					}

					if(innerObject.has("catID")) {
						map.put("catID", innerObject.getString("catID"));
					}

					if(innerObject.has("phone_no")) {
						map.put("phone_no", innerObject.getString("phone_no"));
					}

					if(innerObject.has("emailID")) {
						map.put("emailID", innerObject.getString("emailID"));
					}

					if(innerObject.has("favID")) {
						map.put("favID", innerObject.getString("favID"));
					}

					if(innerObject.has("status")) {
						map.put("status", innerObject.getString("status"));
					}

					if(innerObject.has("consumerID")) {
						map.put("consumerID", innerObject.getString("consumerID"));
					}

					data.add(map);
				}

				setAdapter();

			} else if (outterJson.getString("responseCode").equals("0")) {
				indexBar.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				noData.setText(outterJson.getString("responseMessage"));
			} else {
				alertManager.showDialog(
						outterJson.getString("responseMessage"), false, false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure the side bar is hidden and noData is shown with whatever text it
			// already had.
			indexBar.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}

	}

	private void setAdapter() {
		// The adapter is built only after every row has parsed, and it works over the shared data
		// list.
		adapter = new MyStoreAdapter(this, data, 0, null);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
