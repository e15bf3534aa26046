/*
 * Final sign-up step. It collects a PIN and its confirmation, adds the profile fields passed in
 * the launching Intent's "bundle" extra, and POSTs them to create the user with no auth key. The
 * reply goes through onTaskComplete to parseResponse. On status 200 or 201 it builds the login
 * session from the returned user, opens WelcomeActivity and finishes. The data field is filled in
 * doRegristration and read again in parseResponse, so a request must be sent before any reply is
 * parsed.
 */
package com.solbenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinActivity extends Activity implements View.OnClickListener,
		AsyncTaskCompleteListener {

	TextView createAccount;
	EditText confirmPIN, pin;
	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	Bundle data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_createpin);

		init();
	}

	private void init() {

		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);

		createAccount = (TextView) findViewById(R.id.btn_createac);
		pin = (EditText) findViewById(R.id.pin);
		confirmPIN = (EditText) findViewById(R.id.confirm_pin);
		setListenInterface();
	}

	private void setListenInterface() {
		createAccount.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_createac:
			if (isFormValid()) {
				doRegristration();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Returns true only when every check passes; otherwise it shows the first failing alert. Only
	 * a minimum length of 4 is checked, so "12" fails and "12345" passes. Matching is exact:
	 * "1234" against "1243" gives the mismatch alert.
	 */
	private boolean isFormValid() {
		boolean flag = false;
		String errorMessage = "";

		if (pin.getText().toString().isEmpty()) {
			errorMessage = "Please add a 4 Digit PIN";
			alertManager.showAlert("Alert!", errorMessage, false, false);

		} else if (pin.getText().toString().length() < 4) {
			errorMessage = "Please add a 4 Digit PIN. OK";
			alertManager.showAlert("Alert!", errorMessage, false, false);
		} else if (confirmPIN.getText().toString().isEmpty()) {
			errorMessage = "Please confirm your PIN";
			alertManager.showAlert("Alert!", errorMessage, false, false);
		} else if (!pin.getText().toString()
				.equals(confirmPIN.getText().toString())) {

			errorMessage = "Your PIN and confirmation PIN do not match. Please try again.";
			alertManager.showAlert("Alert!", errorMessage, false, false);
		} else {
			flag = true;
		}

		return flag;
	}

	@Override
	public void onTaskComplete(String result) {

		parseResponse(result);

	}

	private void doRegristration() {
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users";
		// The bundle and its gender key are required here, since data.getString("gender") is
		// dereferenced directly.
		data = getIntent().getBundleExtra("bundle");

		
		String gender;
		// Gender text maps to the server code: "male" in any case becomes "1", and anything else,
		// including "female", becomes "0".
		if (data.getString("gender").equalsIgnoreCase("male")) {
			gender = "1";
		} else {
			gender = "0";
		}
				
		params.put("firstName", data.getString("fname"));
		params.put("lastName", data.getString("lname"));
		params.put("sex", gender);
		params.put("device", "android");
		params.put("dob", data.getString("dob"));
		params.put("email", data.getString("email"));
		params.put("password_hash", pin.getText().toString());//register user with pin
		params.put("username", data.getString("username"));
		params.put("phone", data.getString("phone"));

		// fbidentifier comes from the Intent's top-level extras, not from the bundle, and is sent
		// only when present.
		if (getIntent().hasExtra("fbidentifier"))
			params.put("fbidentifier", getIntent().getExtras().getString(
					"fbidentifier"));

		// The picture is sent only when the bundle has a profile_pic key.
		if (data.containsKey("profile_pic")) {
			params.put("image", data.getString("profile_pic"));
		}

		params.put("device_token", session.getGCMKey());

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST", this, params);
			// The auth key slot is empty because the account does not exist yet.
			mobileAPI.execute(new String[] { url, "" });
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}

	}

	private void parseResponse(String result) {

		try {

			JSONObject outterJson = new JSONObject(result);
			// Both 201 and 200 count as success.
			if (Integer.parseInt(outterJson.getString("status")) == 201
					|| Integer.parseInt(outterJson.getString("status")) == 200) {

				JSONObject innerObject = outterJson.getJSONObject("data");

				// The image is optional here and defaults to an empty string; every other field
				// must be present or JSONException is thrown. The last argument is an empty string
				// where profile editing passes the profile JSON.
				session.createLoginSession(innerObject.getString("id"),
						innerObject.getString("email"),
						innerObject.has("image") ? innerObject
								.getString("image") : "",
						innerObject.getString("auth_key"),
						innerObject.getString("firstName"),
						innerObject.getString("lastName"),
						innerObject.getString("sex"),
						innerObject.getString("phone"),
						innerObject.getString("fullName"),
						innerObject.getString("username"),
						innerObject.getString("dob"), "");

				// The welcome name comes from the bundle sent in the request, not from the reply.
				startActivity(new Intent(getApplicationContext(),
						WelcomeActivity.class).putExtra("user",
						data.getString("fname")));

				finish();
			} else {

				// Error replies come in two shapes: a data array whose first entry holds the
				// message, or a top-level message.
				if (outterJson.has("data")) {
					alertManager.showDialog(outterJson.getJSONArray("data")
							.getJSONObject(0).getString("message"), false, false);
				} else {
					alertManager.showDialog(outterJson.getString("message"),
							false, false);
				}

			}

		} catch (JSONException e) {

			// Parse failures are only logged; no alert is shown and the form stays open.
			e.printStackTrace();
		}
	}

}
