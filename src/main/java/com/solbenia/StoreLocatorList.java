/*
 * Lists a brand's stores near the user inside the host activity. onCreateView sets the host's
 * static title bar, applies branding from the fragment arguments in init, reads a GPS fix and
 * requests the store list with that position through RestAPICall. The reply arrives in
 * onTaskComplete and goes to parseResponse, which rebuilds data as one string map per store,
 * including a seven-line opening-hours text. setAdapter then shows the count and binds a new
 * StoreLocatorAdapter. A tapped row sends its map plus the branding arguments to
 * StoreLocatorDetail. The arguments must carry the strings id, name, brandLogo,
 * foregroundHexColour and backgroundHexColour, and the boolean isFavourite.
 */
package com.solbenia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.adapters.StoreLocatorAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.services.GPSTracker;
import com.solbenia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocatorList extends Fragment implements
		AsyncTaskCompleteListener {

	// widgets of the screen
	StoreLocatorAdapter adapter;
	ImageView icon, favourite, background;
	TextView storeName;
	TextView noData, noOfStore;
	ListView locatorList;
	boolean isFavourite;
	/**
	 * Left at 0.0 when there is no fix, and then sent to the server as lat=0.0&lng=0.0.
	 */
	double latitude, longitude;
	AlertManager alertManager;
	SessionManager session;
	HashMap<String, String> userInfo;
	/**
	 * Shared with the adapter and the row click handler; it is cleared before each successful
	 * parse, so row positions match its indexes.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	InternetReachability internet;
	GPSTracker gps;
	RelativeLayout lay_top;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Writes to static views on MainActivity, so the host must have set those views before
		// this fragment is shown.
		MainActivity.title.setText("STORE LOCATOR");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.activity_store_locator_list, null);
		init(view);
		// The fix is read before doGetStoreLocatorList because the request URL includes the
		// coordinates.
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		} else {
			gps.dialogforFirstLogin(getActivity(), "");
		}
		doGetStoreLocatorList();
		return view;
	}

	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());
		gps = new GPSTracker(getActivity());
		icon = (ImageView) view.findViewById(R.id.icon);
		locatorList = (ListView) view.findViewById(R.id.mList);
		noData = (TextView) view.findViewById(R.id.no_data);
		favourite = (ImageView) view.findViewById(R.id.favourite);
		noOfStore = (TextView) view.findViewById(R.id.no_of_store);
		lay_top = (RelativeLayout) view.findViewById(R.id.lay_top);
		// The adapter here is still the null field; the real adapter is attached in setAdapter
		// once data arrives.
		locatorList.setAdapter(adapter);
		storeName = (TextView) view.findViewById(R.id.name);
		background = (ImageView) view.findViewById(R.id.background);

		try {
			// Uses the same colour, URL and hide rules as the detail screen; parseColor throws
			// IllegalArgumentException on malformed text, which skips the rest of this try but not
			// the name and favourite setup below.
			if (!getArguments().getString("backgroundHexColour").equals("")
					&& !getArguments().getString("backgroundHexColour").equals(
					"null")
					&& getArguments().getString("backgroundHexColour").contains(
							"#")) {

				lay_top.setBackgroundColor(Color.parseColor(getArguments()
						.getString("backgroundHexColour")));

			} else if (Patterns.WEB_URL.matcher(
					getArguments().getString("backgroundHexColour"))
					.matches()) {
				background.setVisibility(View.VISIBLE);
				ImageLoader image = new ImageLoader(getActivity());
				image.DisplayImage(
						getArguments().getString("backgroundHexColour"),
						background);
			} else {

				if (background.getVisibility() == View.VISIBLE) {

					background.setVisibility(View.GONE);

				}
			}

			if (!getArguments().getString("brandLogo").equals("")
					&& !getArguments().getString("brandLogo").equals("null")) {
				ImageLoader image = new ImageLoader(getActivity());
				image.DisplayImage(
						getArguments().getString("brandLogo"),
						icon);

			}else {
				icon.setImageResource(R.drawable.pink_btn);

			}
			if (!getArguments().getString("foregroundHexColour").equals("")
					&& !getArguments().getString("foregroundHexColour")
					.equals("null")) {
				storeName.setTextColor(Color.parseColor(getArguments()
						.getString("foregroundHexColour")));

			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}

		// Name and favourite star come straight from the arguments, and a missing isFavourite
		// defaults to false.
		storeName.setText(getArguments().getString("name"));
		isFavourite = getArguments().getBoolean("isFavourite", false);
		if (isFavourite) {
			favourite.setImageResource(R.drawable.star_icn_hover);
		} else {
			favourite.setImageResource(R.drawable.star_icn);
		}
	}

	// parse the server response
	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	// get store locator list from the server
	private void doGetStoreLocatorList() {
		userInfo = session.getUserDetails();
		// For example, id "7" with a fix at 12.5, 77.6 gives
		// "/api/v1/stores/storelocator/7?lat=12.5&lng=77.6"; the session's auth_key goes to the
		// call as a second argument.
		String url = "/api/v1/stores/storelocator/" + getArguments().getString("id")
				+ "?lat=" + latitude + "&lng=" + longitude;

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this,
					null);
			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	// parse the server response to display on the screen
	private void parseResponse(String result) {
		try {
			JSONObject outterJson = new JSONObject(result);

			// Only status 200 is treated as success, with the stores read from data.items; any
			// missing field throws JSONException, which is only logged, and setAdapter is then not
			// called.
			if (outterJson.getInt("status") == 200) {
				JSONObject pagination = outterJson.getJSONObject("data");
				JSONArray outterArray = pagination.getJSONArray("items");
				data.clear();
				for (int i = 0; i < outterArray.length(); i++) {
					JSONObject innerObject = outterArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", innerObject.getString("id"));
					map.put("address", innerObject.getString("address"));
					map.put("storename", innerObject.getString("storename"));
					map.put("city", innerObject.getString("city"));
					map.put("street", innerObject.getString("street"));
					map.put("distance", innerObject.getString("distance"));
					map.put("country", innerObject.getString("country"));
					map.put("state", innerObject.getString("state"));
					map.put("latitude", innerObject.getString("latitude"));
					map.put("longitude", innerObject.getString("longitude"));
					map.put("email", innerObject.getString("email"));
					map.put("phoneNumber", innerObject.getString("phoneNumber"));
					// When addopeninghours is "1", each day from Monday to Sunday adds one line:
					// "24 HOURS" if FullDayOpen is "1", otherwise "CLOSED" if FullDayClose is "1",
					// otherwise "AM - PM". For example, Monday open all day and Tuesday closed
					// start the text with "24 HOURS\nCLOSED\n".
					if (innerObject.getString("addopeninghours").equals("1")) {
						String times = "";
						if (innerObject.getString("mondayFullDayOpen").equals(
								"1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject.getString("mondayFullDayClose")
								.equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("mondayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("mondayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("tuesdayFullDayOpen").equals(
								"1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject.getString("tuesdayFullDayClose")
								.equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("tuesdayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("tuesdayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("wednesdayFullDayOpen")
								.equals("1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject
								.getString("wednesdayFullDayClose").equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("wednesdayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("wednesdayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("thursdayFullDayOpen")
								.equals("1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject
								.getString("thursdayFullDayClose").equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("thursdayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("thursdayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("fridayFullDayOpen").equals(
								"1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject.getString("fridayFullDayClose")
								.equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("fridayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("fridayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("saturdayFullDayOpen").equals(
								"1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject.getString("saturdayFullDayClose")
								.equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							times = times
									+ innerObject
											.getString("saturdayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("saturdayopeninghoursPM")
									+ "\n";
						}
						if (innerObject.getString("sundayFullDayOpen").equals(
								"1")) {
							times = times + "24 HOURS" + "\n";
						} else if (innerObject.getString("sundayFullDayClose")
								.equals("1")) {
							times = times + "CLOSED" + "\n";
						} else {
							// Sunday's line has no trailing newline, so the text ends without a
							// blank line.
							times = times
									+ innerObject
											.getString("sundayopeninghoursAM")
									+ " - "
									+ innerObject
											.getString("sundayopeninghoursPM");
						}
						map.put("times", times);
					} else {
						// "N/A" is the marker value that StoreLocatorDetail checks to hide the
						// hours section.
						map.put("times", "N/A");
					}
					data.add(map);
				}
				setAdapter();
			} else {
				alertManager.showDialog(
						outterJson.getString("responseMessage"), false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// to display no of stores found around the user
	private void setAdapter() {
		// For example, three parsed stores show " 3 Stores found near you".
		noOfStore.setText(" " + data.size() + " Stores found near you");
		// A new adapter is built on each response, bound to the same data list.
		adapter = new StoreLocatorAdapter(getActivity(), data,
				new ListItemClickListener() {
					@Override
					public void onItemFound(int id) {
						Intent intent = new Intent(getActivity(),
								StoreLocatorDetail.class);
						// The value passed to onItemFound is used as an index into data, and the
						// chosen HashMap is passed as a Serializable extra, which is how the
						// detail screen reads it back.
						intent.putExtra("locator_detail", data.get(id));
						intent.putExtra("name",
								getArguments().getString("name"));
						intent.putExtra("isFavourite", getArguments()
								.getBoolean("isFavourite"));
						intent.putExtra("id", getArguments().getString("id"));
						intent.putExtra("brandLogo", getArguments()
								.getString("brandLogo"));
						intent.putExtra("foregroundHexColour",
								getArguments().getString(
										"foregroundHexColour"));
						intent.putExtra(
								"backgroundHexColour",
								getArguments().getString(
										"backgroundHexColour"));
						startActivity(intent);
					}
				});
		locatorList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
