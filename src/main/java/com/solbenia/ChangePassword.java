/*
 * Fragment that lets a signed-in user change their PIN. On Confirm it checks three fields locally,
 * then POSTs the old and new PIN with the session's auth_key. The reply arrives in onTaskComplete
 * and is parsed. On status 200 the new auth_key from the reply replaces the stored token, and a
 * dialog's OK removes this fragment. The oldpin and newpin fields are set in onClick and read
 * later by doChangePIN, so each request carries the values from the latest Confirm.
 */
package com.solbenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ChangePassword extends Fragment implements View.OnClickListener,
		AsyncTaskCompleteListener {

	TextView confirm;
	private EditText old_pin, new_pin, confirm_new_pin;

	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	HashMap<String, String> userInfo;
	String ID;
	String id, oldpin, newpin, confm_pin;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
        // Title and back icon are set through static views on MainActivity, so MainActivity must
        // have created them before this fragment is shown.
        MainActivity.title.setText("MY PROFILE");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		View view = inflater.inflate(R.layout.change_password_page, null);
		init(view);
		return view;
	}

	private void init(View view) {
		alertManager = new AlertManager(getActivity());
		session = new SessionManager(getActivity());
		internet = new InternetReachability(getActivity());

		old_pin = (EditText) view.findViewById(R.id.old_pin);
		new_pin = (EditText) view.findViewById(R.id.new_pin);
		confirm_new_pin = (EditText) view.findViewById(R.id.confirm_new_pin);

		confirm = (TextView) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.confirm:
			oldpin = old_pin.getText().toString();
			newpin = new_pin.getText().toString();
			confm_pin = confirm_new_pin.getText().toString();

			// Checks run in order (empty field, mismatch, new equal to old), and only the first
			// failure is shown; nothing is sent until all pass. Example: old "1234", new "5678",
			// confirm "5679" gives the mismatch alert. Comparisons ignore case, so "abcd" and
			// "ABCD" count as equal.
			if (oldpin.equalsIgnoreCase("") || newpin.equalsIgnoreCase("")
					|| confm_pin.equalsIgnoreCase("")) {
				alertManager.showAlert("Alert!",
						"Please complete above fields", false, false);
			} else if (!newpin.equalsIgnoreCase(confm_pin)) {
				alertManager.showAlert("Alert!",
						"The pins you entered do not match.", false, false);
			} else if(newpin.equalsIgnoreCase(oldpin)){
				alertManager.showAlert("Alert!",
						"Old and new pin should not be same.", false, false);
			}else {			
				doChangePIN();
			}

			break;

		default:
			break;
		}

	}

	private void doChangePIN() {
		// User details are read at send time, so the auth_key is the token saved most recently.
		userInfo = session.getUserDetails();
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/changepassword";
		params.put("password", oldpin);
		params.put("newPassword", newpin);

		// When offline, only the no_internet dialog is shown and no request is made.
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(getActivity(), "POST",
					this, params);
			mobileAPI.execute(new String[] { url, userInfo.get("auth_key") });
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	private void parseResponse(String result) {

		try {

			JSONObject outterJson = new JSONObject(result);

			// The status is read as a string and then parsed. A non-numeric value throws
			// NumberFormatException, which the JSONException handler below does not catch.
			if (Integer.parseInt(outterJson.getString("status")) == 200) {

				JSONObject innerJson = outterJson.getJSONObject("data");

				// Later authenticated calls depend on this token, since the reply carries a fresh
				// auth_key.
				session.saveToken(innerJson.getString("auth_key"));
				
				showAlert(this,"Success!", "You have changed your PIN successfully.", false, true);

			} else {

				// Error replies are expected to hold data as an array; only the first entry's
				// message is shown.
				alertManager.showDialog(outterJson.getJSONArray("data")
						.getJSONObject(0).getString("message"), false, false);
			}

		} catch (JSONException e) {

			e.printStackTrace();
			// Malformed JSON or any missing key lands here with a generic message.
			alertManager.showDialog(
					"Unable to change your PIN. Please try again.", false,
					false);
		}

	}

	@Override
	public void onTaskComplete(String result) {

		parseResponse(result);
	}

	/**
	 * OK removes frag and pops the back stack only when isFinishActivity is true; otherwise the
	 * button just closes the dialog.
	 */
	public void showAlert(final Fragment frag, String title, String message,
			boolean isCancelable, final boolean isFinishActivity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setCancelable(isCancelable);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (isFinishActivity) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});

		builder.show();
	}
}
