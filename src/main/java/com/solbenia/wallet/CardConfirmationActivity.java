/*
 * Shows a confirmation screen for a card whose details arrive as intent extras. onCreate runs init
 * to bind the views and session helpers, then appendData fills in the user's full name from the
 * session and the holder name and number from the extras. Back and update details both return to
 * the previous screen, while confirm posts the stored card fields together with the session's
 * consumer ID through RestAPICall, with this activity as the completion listener.
 */
package com.solbenia.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

public class CardConfirmationActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener {

	private TextView confirm, update_details;
	private ImageView profile_pic;
	ImageView back;
	TextView fullName;
	SessionManager session;
	AlertManager alertManager;
	InternetReachability internet;
	HashMap<String, String> userInfo;
	TextView nameOnCard, cardNumber;
	/**
	 * Copied from the launching intent's extras in appendData; they stay null when the intent has
	 * no extras, and doConfirmCard sends them as they are.
	 */
	String card_name, card_number, cvv, exp_date, card_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_confirmation);
		// init must run first, because appendData writes into views and reads userInfo that init
		// sets up, and would throw NullPointerException otherwise.
		init();
		appendData();
	}
	
	private void appendData() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			card_name = b.getString("name");
			card_number = b.getString("card_no");
			cvv = b.getString("cvv");
			exp_date = b.getString("exp_date");
			card_type = b.getString("cardid");
		}
		// The header name comes from the session's stored user details, not from the card extras.
		fullName.setText(userInfo.get("fullName"));
		nameOnCard.setText(card_name);
		cardNumber.setText(card_number);
	}

	private void init() {
		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);
		userInfo = session.getUserDetails();
		
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		profile_pic = (ImageView) findViewById(R.id.profile_pic);
		back.setOnClickListener(this);
		
		fullName = (TextView) findViewById(R.id.my_name);
		
		update_details = (TextView) findViewById(R.id.update_details);
		update_details.setOnClickListener(this);
		
		confirm = (TextView) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		
		nameOnCard = (TextView) findViewById(R.id.name_on_card);
		cardNumber = (TextView) findViewById(R.id.card_number);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both buttons share one case and simply close this screen through onBackPressed.
		case R.id.back: 
		case R.id.update_details: 
			onBackPressed();
			break;
		case R.id.confirm:
			doConfirmCard();
			break;
		}
	}
	
	private void doConfirmCard() {
		HashMap<String, String> param = new HashMap<String, String>();
		String url = "https://api.example/backend_api/index.php/consumers/DeleteFavoriteStore";
		
		// These keys are the form fields of the POST body; consumerID comes from the session and
		// the rest from the extras read in appendData.
		param.put("consumerID", userInfo.get("consumer_id"));
		param.put("nameOnCard", card_name);
		param.put("cardNumber", card_number);
		param.put("cardTypeID", card_type);
		param.put("cvv", cvv);
		param.put("expDate", exp_date);
		
		// The request starts only when a connection is reported; otherwise the no_internet message
		// is shown through AlertManager and nothing is sent.
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST", this, param);
			mobileAPI.execute(new String[] {url});
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet),
					false, false);
		}
	}
	
	private void parseResponse(String result) {
		try {
			JSONObject outterJson = new JSONObject(result);
			if (outterJson.getString("responseCode").equalsIgnoreCase("1")) {
				alertManager.showDialog(outterJson.getString("responseMessage"), false,
						false);
			} else {
				alertManager.showDialog(outterJson.getString("responseMessage"), false,
						false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onTaskComplete(String result) {
		
	}
}
