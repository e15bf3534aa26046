/*
 * Runs the registration screen: it collects name, username, email, gender, date of birth, phone
 * and terms acceptance, checks them locally, then asks the server to validate them before moving
 * on to PIN creation. Gender buttons and the date picker write into the shared fields gender and
 * dob, while the continue button runs isFormValid and then doValidate. Three server requests (full
 * check, username check, email check) all answer through onTaskComplete into parseResponse, which
 * tells them apart by the shared type field, so type must be set before each request starts. The
 * email focus check stays off until flagEmail is turned on by a username check response.
 */
package com.solbenia;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.fragments.DatePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and as the completion listener handed to each
 * RestAPICall, so all server responses come back to this instance.
 */
public class RegisterActivity extends FragmentActivity implements
		View.OnClickListener, AsyncTaskCompleteListener {

	TextView btn_continue, terms, genderMale, genderFemale;
	EditText firstName, lastName, email, username, dob, phone;
	CheckBox accept;
	AlertManager alertManager;
	Resources res;
	/**
	 * gender starts as "male" and matches the initially selected button; type tags which request
	 * is in flight: "" for the full check, "userName" or "email" for the focus checks.
	 */
	String gender = "male", type;
	InternetReachability internet;
	/**
	 * Stays false until parseResponse handles a username check whose 422 error list ends without a
	 * username error; until then leaving the email field sends no request.
	 */
	boolean flagEmail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);
		// Must come after setContentView, because every findViewById inside init needs the
		// inflated layout.
		init();
	}

	private void init() {
		res = getResources();
		alertManager = new AlertManager(RegisterActivity.this);
		internet = new InternetReachability(RegisterActivity.this);
		btn_continue = (TextView) findViewById(R.id.btn_continue);
		terms = (TextView) findViewById(R.id.btn_terms);
		// ORing the underline flag into the existing paint flags keeps whatever flags the view
		// already has.
		terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		terms.setText(getResources().getString(R.string.terms));
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		email = (EditText) findViewById(R.id.email);
		genderMale = (TextView) findViewById(R.id.gender_male);
		genderFemale = (TextView) findViewById(R.id.gender_female);
		phone = (EditText) findViewById(R.id.phone);
		username = (EditText) findViewById(R.id.username);
		dob = (EditText) findViewById(R.id.dob);
		accept = (CheckBox) findViewById(R.id.accept);
		setListenInterface();
		focusLoose();
	}

	private void focusLoose() {
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Fires once each time the username field loses focus, even when it is empty,
					// and sends the username to the server check.
					doValidateUserName();
				}
			}
		});
		
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(flagEmail){
					if(!hasFocus){
						doValidateEmail();
					}
				}
			}
		});
		
	}

	private void setListenInterface() {
		btn_continue.setOnClickListener(this);
		terms.setOnClickListener(this);
		email.setOnClickListener(this);
		genderMale.setOnClickListener(this);
		genderFemale.setOnClickListener(this);
		dob.setOnClickListener(this);
	}

	/**
	 * Swaps whatever is in frame_container for the given fragment and adds an unnamed back stack
	 * entry, so the back button restores the earlier content.
	 */
	public void launchHelpScreen(Fragment fragment) {
		String backStackName = getClass().getName();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction()
				.replace(R.id.frame_container, fragment, backStackName)
				.addToBackStack(null).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dob:
			showDatePicker();
			break;
		case R.id.gender_male:
			// Selecting one gender restyles both buttons: the chosen one gets the white rounded
			// background, blue text and a matching icon, and the other gets the button background
			// and white text.
			gender = "male";
			genderMale
					.setBackgroundResource(R.drawable.rounded_corner_white);
			genderMale.setTextColor(getResources()
					.getColor(R.color.blue_btn));
			// Padding is set again after the background change, because a new background drawable
			// can replace the view's padding.
			genderMale.setPadding(
					(int) res.getDimension(R.dimen.male_leftpadding),
					(int) res.getDimension(R.dimen.male_toppadding),
					(int) res.getDimension(R.dimen.male_rightpadding),
					(int) res.getDimension(R.dimen.male_bottompadding));

			genderMale.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.male_icn, 0, 0, 0);
			genderFemale
					.setBackgroundResource(R.drawable.rounded_corner_button);
			genderFemale.setTextColor(Color.WHITE);
			genderFemale.setPadding(
					(int) res.getDimension(R.dimen.male_leftpadding),
					(int) res.getDimension(R.dimen.male_toppadding),
					(int) res.getDimension(R.dimen.male_rightpadding),
					(int) res.getDimension(R.dimen.male_bottompadding));
			genderFemale.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.female_icn, 0, 0, 0);
			break;
		case R.id.gender_female:
			gender = "female";
			genderFemale.setBackgroundResource(R.drawable.rounded_corner_white);
			genderFemale.setTextColor(getResources()
					.getColor(R.color.blue_btn));
			genderFemale.setPadding(
					(int) res.getDimension(R.dimen.male_leftpadding),
					(int) res.getDimension(R.dimen.male_toppadding),
					(int) res.getDimension(R.dimen.male_rightpadding),
					(int) res.getDimension(R.dimen.male_bottompadding));
			genderFemale.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.female_icn_blue, 0, 0, 0);
			genderMale.setBackgroundResource(R.drawable.rounded_corner_button);
			genderMale.setTextColor(Color.WHITE);
			genderMale.setPadding(
					(int) res.getDimension(R.dimen.male_leftpadding),
					(int) res.getDimension(R.dimen.male_toppadding),
					(int) res.getDimension(R.dimen.male_rightpadding),
					(int) res.getDimension(R.dimen.male_bottompadding));
			genderMale.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.male_icn_white, 0, 0, 0);
			break;
		case R.id.btn_terms:
			startActivity(new Intent(getApplicationContext(), Terms.class));
			break;
		case R.id.btn_continue:
			// The server request is sent only when every local check passes; otherwise isFormValid
			// has already shown an alert.
			if (isFormValid()) {
				doValidate();

			}
			break;
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so the user sees one alert at a
	 * time; phone is never checked and may be empty.
	 */
	private boolean isFormValid() {
		boolean flag = false;
		if (firstName.getText().toString().trim().isEmpty()) {
			alertManager.showAlert("Alert!", "Please enter first name.",
					false, false);
		} else if (lastName.getText().toString().trim().isEmpty()) {
			alertManager.showAlert("Alert!", "Please enter last name.", false,
					false);
		} else if (username.getText().toString().trim().isEmpty()) {
			alertManager.showAlert("Alert!", "Please enter user name.", false,
					false);
		} else if (email.getText().toString().trim().isEmpty()) {
			alertManager.showAlert("Alert!", "Please enter valid email.", false,
					false);
		} else if (!validEmail(email.getText().toString())) {
			alertManager.showAlert("Alert!", "Invalid email! Please enter valid email.", false,
					false);
		} else if (dob.getText().toString().trim().isEmpty()) {
			alertManager.showAlert("Alert!", "Please enter valid date of birth.", false,
					false);
		} else if (!isDOBLarge(dob.getText().toString().trim())) {
			alertManager.showAlert("Alert!", "Date of birth should be less than or equal to the current date.", false,
					false);
		} else if (!accept.isChecked()) {
			alertManager.showAlert("Alert!",
					"Please accept the terms and conditions first.", false,
					false);
		} else {
			flag = true;
		}
		return flag;
	}
	
	private boolean isDOBLarge(String dob){
		// The picker writes dates as yyyy-MM-dd, so "2001-03-09" becomes "2001/03/09" to fit the
		// pattern. Text that cannot be parsed returns false, which the caller reports with the
		// future-date message.
		String v = dob.replace("-","/");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		Calendar validDate = new GregorianCalendar();
		try {
			validDate.setTime(sdf.parse(v));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		Calendar now = Calendar.getInstance();
		// The parsed date falls at midnight, so today's date passes once the current time is past
		// midnight, while any later date fails.
		return now.after(validDate);
	}

	private boolean validEmail(String str_newEmail) {
		boolean matcher = str_newEmail
				.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		return matcher;
	}

	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			String month, day;
			// monthOfYear is zero-based, so one is added; month and day are padded to two digits.
			// Year 2001, month index 2 and day 9 give "2001-03-09".
			if (monthOfYear + 1 < 10)
				month = "0" + (monthOfYear + 1);
			else
				month = String.valueOf(monthOfYear + 1);

			if (dayOfMonth < 10)
				day = "0" + dayOfMonth;
			else
				day = String.valueOf(dayOfMonth);

			dob.setText(year + "-" + month + "-" + day);

		}
	};

	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		// Calendar.MONTH is also zero-based, which is the same base the picker's month index uses.
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");

	}

	@Override
	public void onTaskComplete(String result) {

		// Every request this screen starts ends here, whatever its type.
		parseResponse(result);

	}

	private void doValidate() {
		// The empty tag marks the full check; parseResponse goes on to PIN creation only for this
		// tag.
		type = "";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/validateuser";
		String gen;
		// The server receives gender as "1" for male and "0" for anything else, while the bundle
		// for the next screen keeps the word.
		if (gender.equalsIgnoreCase("male"))
			gen = "1";
		else
			gen = "0";
		params.put("firstName", firstName.getText().toString());
		params.put("lastName", lastName.getText().toString());
		params.put("sex", gen);
		params.put("dob", dob.getText().toString());
		params.put("email", email.getText().toString());
		params.put("username", username.getText().toString());
		params.put("phone", phone.getText().toString());
		// When there is no connection no request is made and type keeps its new value.
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(RegisterActivity.this,
					"POST", RegisterActivity.this, params);
			mobileAPI.execute(url, "");
		} else {
			alertManager.showAlert("Alert!", getResources().getString(
					R.string.no_internet), false, false);
		}
	}
	
	private void doValidateUserName(){
		type="userName";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/checkusername";
		params.put("username", username.getText().toString());
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(RegisterActivity.this,
					"POST", RegisterActivity.this, params);
			mobileAPI.execute(url, "");
		} else {
			alertManager.showAlert("Alert!", getResources().getString(
					R.string.no_internet), false, false);
		}
	}
	
	private void doValidateEmail(){
		type = "email";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/checkemail";
		params.put("email", email.getText().toString());
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(RegisterActivity.this,
					"POST", RegisterActivity.this, params);
			mobileAPI.execute(url, "");
		} else {
			alertManager.showAlert("Alert!", getResources().getString(
					R.string.no_internet), false, false);
		}
	}

	/**
	 * Responses from all three requests arrive here and are told apart only by type: "" for the
	 * full check, "userName" or "email" for the focus-loss checks. Whichever request last set type
	 * decides how every later response is read. Only a 200 for the full check leads on to the PIN.
	 */
	private void parseResponse(String result) {
		try {

			JSONObject outterJson = new JSONObject(result);
			// A 200 for a username or email check needs no action, so only the full check moves
			// on.
			if (outterJson.getInt("status") == 200) {
				if (type.equals(""))
					goForCreatePIN();
			}else if(outterJson.getInt("status") == 422){
				// A 422 carries a data array of objects, each with a field name and a message.
				JSONArray arr=outterJson.getJSONArray("data");
				// The loop returns at the first entry that matches the pending check, so at most
				// one alert is shown per response.
				for(int i=0;i<arr.length();i++){
					JSONObject innerObj=arr.getJSONObject(i);
					String field = innerObj.getString("field");
						if (type.equals("email") && field.equals("email")) {
							email.requestFocus();
							email.setSelection(email.getText().length());
							alertManager.showAlert("Alert!",
									innerObj.getString("message"), false, false);

							return;

						} else if (type.equals("userName") && field.equals("username")) {
							// Email focus is cleared first so that the username field can take
							// focus while the alert explains the error.
							email.clearFocus();
							username.requestFocus();
							username.setSelection(username.getText().length());
							alertManager.showAlert("Alert!",
									innerObj.getString("message"), false, false);

							return;

						} else if (type.equals("") && field.equals("email")) {
							email.requestFocus();
							email.setSelection(email.getText().length());
							alertManager.showAlert("Alert!",
									innerObj.getString("message"), false, false);

							return;

						} else if (type.equals("") && field.equals("username")) {
							username.requestFocus();
							username.setSelection(username.getText().length());
							alertManager.showAlert("Alert!",
									innerObj.getString("message"), false, false);

							return;

						}else if (type.equals("userName") && i == arr.length() - 1){
							email.setFocusableInTouchMode(true);
							email.requestFocus();
							flagEmail = true;
							return;
						}
				}
				// For the full check with no email or username error, the first error is shown.
				if (type.equals("") && arr.length() > 0) {
					alertManager.showAlert("Alert!", arr.getJSONObject(0)
							.getString("message"), false, false);
				}
				
			} else {
				// For any other status the first entry's message is shown; an empty data array
				// throws JSONException here, which the catch logs without showing an alert.
				JSONObject innerJson = outterJson.getJSONArray("data")
						.getJSONObject(0);
				alertManager.showAlert("Alert!", innerJson.getString("message"),
						false, false);
			}

		} catch (JSONException e) {
			// A response that is not JSON or lacks status or data ends here, so the user sees no
			// alert.
			e.printStackTrace();
		}
		
	}

	private void goForCreatePIN() {
		Bundle bundle = new Bundle();
		// The next screen reads these values from one bundle stored under the key "bundle".
		bundle.putString("fname", firstName.getText().toString());
		bundle.putString("lname", lastName.getText().toString());
		bundle.putString("gender", gender);
		bundle.putString("dob", dob.getText().toString());
		bundle.putString("email", email.getText().toString());
		bundle.putString("phone", phone.getText().toString());
		bundle.putString("username", username.getText().toString());
		startActivity(new Intent(getApplicationContext(),
				CreatePinActivity.class).putExtra("bundle", bundle));
		// Finishing removes this screen, so going back from PIN creation does not return to the
		// filled-in form.
		finish();
		
	}

}
