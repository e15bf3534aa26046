/*
 * Lists a store's deals. onCreate binds the views and helpers, sets the title from the intent
 * extra "title", and then requests the deals. The request posts the intent's "storeID" to the
 * backend through RestAPICall, which reports back through onTaskComplete because this activity is
 * its listener. parseResponse reads responseCode: "1" and "0" put responseMessage into the no-data
 * label, and any other code shows it in a dialog. Malformed JSON is only logged.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class OurOfferActivity extends Activity
		implements View.OnClickListener,AsyncTaskCompleteListener {

	TextView title, noData;

	ImageView back;

	ListView list;

	InternetReachability internet;
	AlertManager alertManager;

	SessionManager session;

	HashMap<String, String> userInfo;
	/**
	 * Row maps backing MyStoreAdapter; setAdapter binds whatever this list holds at the time of
	 * the call.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	MyStoreAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers);
		init();
		// Must run after init, because both the request and the parsed reply use the helpers and
		// views created there.
		doGetOfrerList();
	}

	private void init() {

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);
		list = (ListView) findViewById(R.id.myListView);
		title = (TextView) findViewById(R.id.title);
		noData = (TextView) findViewById(R.id.no_data);
		title.setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onTaskComplete(String result) {

		parseResponse(result);
	}

	private void doGetOfrerList() {

		userInfo = session.getUserDetails();
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "http://backend.example/backend_api/index.php/consumers/getDealsByStore";
		// A missing "storeID" extra puts a null value into the request parameters.
		params.put("storeID", getIntent().getStringExtra("storeID"));

		// When offline, no request is made and only the no-internet dialog appears, so the list
		// and the no-data label keep their layout defaults.
		if (internet.isConnected()) {

			// This activity is passed both as context and as the completion listener, which routes
			// the response body into onTaskComplete.
			RestAPICall mobileAPI = new RestAPICall(this, "POST", this, params);
			mobileAPI.execute(url);
		} else {

			alertManager.showDialog(getResources()
					.getString(R.string.no_internet), false, false);
		}
	}

	private void parseResponse(String result) {

		JSONObject outterJson;
		try {
			outterJson = new JSONObject(result);

			// Codes are compared as strings ignoring case. A reply without "responseCode" or
			// "responseMessage" throws JSONException, which the catch below only logs.
			if (outterJson.getString("responseCode").equalsIgnoreCase("1")) {

				noData.setVisibility(View.VISIBLE);

				noData.setText(outterJson.getString("responseMessage"));

			} else if (outterJson.getString("responseCode")
					.equalsIgnoreCase("0")) {

				noData.setVisibility(View.VISIBLE);

				noData.setText(outterJson.getString("responseMessage"));

			} else {

				// Any other code, for example "2", is shown in a modal alert instead of the inline
				// label.
				alertManager.showDialog(outterJson.getString("responseMessage"), false, false);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	private void setAdapter() {

		// The adapter is rebuilt over the shared data list before notifyDataSetChanged redraws the
		// rows.
		adapter = new MyStoreAdapter(this, data, 0,null);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
