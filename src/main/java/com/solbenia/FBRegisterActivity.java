/*
 * Fills a registration form from profile JSON passed in the fb_data intent extra and lets the user
 * pick a gender and a date of birth. Whenever the username or email field loses focus, the server
 * checks that value. Continue runs local checks in isFormValid, then posts every field to the
 * validateuser endpoint. The shared type field records which kind of request was sent last, and
 * onTaskComplete reads it to route the reply. Only a 200 for the full validation moves on,
 * bundling the form and the profile picture as a base64 JPEG for CreatePinActivity; errors are
 * shown through AlertManager.
 */
package com.solbenia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.fragments.DatePickerFragment;
import com.solbenia.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBRegisterActivity extends FragmentActivity implements
		View.OnClickListener, AsyncTaskCompleteListener {

	EditText username, email, gender, dob, firstName, lastName, phone;
	TextView btn_continue, terms, terms2, welcome;
	ImageLoader imgLoader;
	ImageView profilePic;
	CheckBox accept;
	AlertManager alertManager;
	InternetReachability internet;
	/**
	 * type is "userName", "email" or empty, set by each request method just before it posts;
	 * onTaskComplete branches on whatever value it holds when a reply arrives.
	 */
	String fbIdentifier, type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_register);

		init();
		// Without this extra the form starts empty and fbIdentifier stays null.
		if (getIntent().hasExtra("fb_data"))
			appendFBData(getIntent().getStringExtra("fb_data"));
	}

	private void init() {

		alertManager = new AlertManager(this);

		imgLoader = new ImageLoader(this);

		internet = new InternetReachability(this);

		btn_continue = (TextView) findViewById(R.id.btn_continue);
		terms = (TextView) findViewById(R.id.btn_terms);
		terms2 = (TextView) findViewById(R.id.btn_terms2);

		firstName = (EditText) findViewById(R.id.firstName);
		welcome = (TextView) findViewById(R.id.welcome_user);
		lastName = (EditText) findViewById(R.id.lastName);
		email = (EditText) findViewById(R.id.email);
		gender = (EditText) findViewById(R.id.gender);
		phone = (EditText) findViewById(R.id.phone);
		username = (EditText) findViewById(R.id.username);

		dob = (EditText) findViewById(R.id.dob);

		profilePic = (ImageView) findViewById(R.id.profilePic);
		accept = (CheckBox) findViewById(R.id.accept);

		// Both listener setups use the views found above, so they must stay after the findViewById
		// calls.
		setListenInterface();
		focusLoose();
	}
	
	
	private void focusLoose() {
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// The availability check runs every time the field loses focus, whatever it
				// contains, including when it is empty.
				if(!hasFocus){
					doValidateUserName();
				}
				
			}
		});
		

		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
					doValidateEmail();
				}
				
			}
		});
	}
	
	
	private void doValidateUserName(){
		// Set before posting so onTaskComplete treats the reply as a username check: a 200 leads
		// nowhere, and a 422 shows only an error whose field is username.
		type = "userName";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/checkusername";
		params.put("username", username.getText().toString());
		
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST",
					FBRegisterActivity.this, params);
			mobileAPI.execute(url, "");

		} else {
			// Without a connection no request is sent, but type keeps the value just set.
			alertManager.showAlert("Alert!", getResources()
					.getString(R.string.no_internet), false, false);
		}
	}
	
	
	
	private void doValidateEmail(){
		// Marks the reply as an email check: a 200 is ignored, and from a 422 only an error on the
		// email field is shown.
		type = "email";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/checkemail";
		params.put("email", email.getText().toString());
		
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST",
					FBRegisterActivity.this, params);
			mobileAPI.execute(url, "");

		} else {
			alertManager.showAlert("Alert!", getResources()
					.getString(R.string.no_internet), false, false);
		}
	}
	
	
	
	

	private void appendFBData(String data) {
		try {

			// Expects {"data":[{"message":{...}}]} and reads only the first element. If id or any
			// step of that path is missing, the JSONException skips everything after it and the
			// form stays empty.
			JSONObject obj = new JSONObject(data);
			JSONArray arr = obj.getJSONArray("data");

			JSONObject innerObj = arr.getJSONObject(0);
			JSONObject messageObj = innerObj.getJSONObject("message");

			fbIdentifier = messageObj.getString("id");

			// The picture is fetched by id from the Graph API and later read back from the
			// ImageView in goForCreatePIN.
			displayImage(fbIdentifier);
			
			if (messageObj.has("first_name")) {
				firstName.setText(messageObj.getString("first_name"));
			}
			if (messageObj.has("last_name"))
				lastName.setText(messageObj.getString("last_name"));

			if (messageObj.has("email"))
				email.setText(messageObj.getString("email"));

			if (messageObj.has("gender"))
				gender.setText(messageObj.getString("gender"));

			if (messageObj.has("phone"))
				phone.setText(messageObj.getString("phone"));

			if (messageObj.has("user_name"))
				username.setText(messageObj.getString("user_name"));

			// The birthday text is stored as given, and isDOBLarge accepts it only if it parses as
			// yyyy/MM/dd after its dashes become slashes.
			if (messageObj.has("birthday"))
				dob.setText(messageObj.getString("birthday"));

			// first_name and last_name are read here without a has check, so if either is missing
			// the fields above stay filled but the welcome text is not set.
			welcome.setText("Welcome, " + messageObj.getString("first_name")
					+ " " + messageObj.getString("last_name") + " !");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setListenInterface() {
		btn_continue.setOnClickListener(this);
		terms.setOnClickListener(this);
		terms2.setOnClickListener(this);
		email.setOnClickListener(this);
		gender.setOnClickListener(this);
		dob.setOnClickListener(this);
	}

	private void goForCreatePIN() {
		Bundle b = new Bundle();
		// buildDrawingCache runs before getDrawingCache so that the picture the ImageView
		// currently shows is captured as a Bitmap for encoding.
		profilePic.buildDrawingCache();
		String val = getEncoded64ImageStringFromBitmap(profilePic
				.getDrawingCache());
		b.putString("profile_pic", val);
		b.putString("fname", firstName.getText().toString());
		b.putString("lname", lastName.getText().toString());
		b.putString("gender", gender.getText().toString());
		b.putString("dob", dob.getText().toString());
		b.putString("email", email.getText().toString());
		b.putString("phone", phone.getText().toString());
		b.putString("username", username.getText().toString());
		b.putString("fbidentifier", fbIdentifier);

		// fbIdentifier is passed twice: inside the bundle and as its own extra.
		startActivity(new Intent(getApplicationContext(), CreatePinActivity.class)
				.putExtra("bundle", b).putExtra("fbidentifier", fbIdentifier));
		// Finishing here means Back from CreatePinActivity does not return to this form.
		finish();
	}

	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String m = "";
			String d = "";
			// DatePicker months are zero-based, so one is added; month and day are zero-padded to
			// two digits, so year 2001, month 2 and day 5 become 2001-03-05.
			monthOfYear += 1;

			if (monthOfYear < 10)
				m = "0" + monthOfYear;
			else
				m = String.valueOf(monthOfYear);

			if (dayOfMonth < 10)
				d = "0" + dayOfMonth;
			else
				d = String.valueOf(dayOfMonth);

			dob.setText(String.valueOf(year) + "-" + m + "-" + d);
		}
	};

	/**
	 * Validates the entered user details with the server.
	 */
	private void doValidate() {

		// An empty type marks the full validation, the only request whose 200 reply leads to
		// goForCreatePIN.
		type = "";
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "/api/v1/users/validateuser";
		String gender = "";

		// Any gender text other than male, ignoring case, is sent as 0, so Female and an empty
		// value both give 0.
		if (this.gender.getText().toString().equalsIgnoreCase("male"))
			gender = "1";
		else
			gender = "0";

		params.put("firstName", firstName.getText().toString());
		params.put("lastName", lastName.getText().toString());
		params.put("sex", gender);
		params.put("dob", dob.getText().toString());
		params.put("email", email.getText().toString());
		params.put("username", username.getText().toString());
		params.put("phone", phone.getText().toString());
		params.put("fbidentifier", fbIdentifier);

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST",
					FBRegisterActivity.this, params);
			mobileAPI.execute(url, "");

		} else {
			alertManager.showAlert("Alert!", getResources()
					.getString(R.string.no_internet), false, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dob:
			showDatePicker();
			break;

		case R.id.btn_terms:
			startActivity(new Intent(getApplicationContext(), Terms.class));
			
			break;

		case R.id.gender:
			showGenderDialog();
			break;

		case R.id.btn_continue:

			// After the local checks the server validates the details; its 200 leads on.
			if (isFormValid())
				doValidate();
			break;

		case R.id.btn_terms2:
			startActivity(new Intent(getApplicationContext(), Terms.class));
			break;

		}
	}

	private boolean isFormValid() {

		// Checks run in order and only the first failure is alerted; username and phone may be
		// empty at this stage.
		if (firstName.getText().toString().isEmpty()
				|| lastName.getText().toString().isEmpty()
				|| email.getText().toString().isEmpty()
				|| gender.getText().toString().isEmpty()
				|| dob.getText().toString().isEmpty()) {

			alertManager.showAlert("Alert!", "All Fields Requried!", false,
					false);

		} else if (validEmail(email.getText().toString()) == false) {
			alertManager.showAlert("Alert!",
					"Invalid Email! Please enter valid email.", false, false);

		} else if (isDOBLarge(dob.getText().toString()) == false) {
			alertManager
					.showAlert(
							"Alert!",
							"Date of birth should be less than or equal to the current date.",
							false, false);

		} else if (accept.isChecked() == false) {
			alertManager.showAlert("Alert!",
					"Please accept the terms and conditions first.", false,
					false);

		} else {
			return true;
		}

		return false;
	}

	private boolean isDOBLarge(String dob) {

		// Dashes become slashes to fit the yyyy/MM/dd pattern. If parsing fails, the date is
		// rejected.
		dob = dob.replace("-", "/");
		// SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll over
		// into a later date instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Calendar validDate = new GregorianCalendar();
		try {
			validDate.setTime(sdf.parse(dob));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		Calendar toDay = Calendar.getInstance();

		// Today's date passes, because the parsed date sits at the start of its day and the
		// current time is later; any future date gives false.
		return toDay.after(validDate);
	}

	/***
	 * This method validate the user Email Address.
	 */
	private boolean validEmail(String str_newEmail) {
		final String regEx = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		return str_newEmail.matches(regEx);
	}

	private void showGenderDialog() {
		final String Selected[] = { "Male", "Female" };
		new AlertDialog.Builder(this).setTitle("Please pick Gender.")
				.setItems(Selected, new DialogInterface.OnClickListener() {
					// The click event that triggers after its choosen..
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped index, so 0 gives Male and 1 gives Female.
						gender.setText(Selected[which]);
					}
				}).setNeutralButton("Close", null).show();
	}

	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		// The picker opens on today's date; the month is the zero-based Calendar.MONTH, which
		// follows the same convention as the onDateSet callback.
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

	/***
	 * This method is used for downloading the user profile image!
	 */
	public void displayImage(String ID) {
		// Builds the Graph API picture URL for the id with type=large and hands it to ImageLoader
		// along with the target view.
		String url = "https://graph.facebook.com/" + ID + "/picture?type=large";
		imgLoader.DisplayImage(url, profilePic);
	}

	public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 70 keeps the data smaller, and NO_WRAP keeps the base64 text on a single
		// line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		byte[] byteFormat = stream.toByteArray();
		// Encode into base64
		String imgString = Base64.encodeToString(byteFormat, Base64.NO_WRAP);

		return imgString;

	}

	@Override
	public void onTaskComplete(String result) {
		try {
			// A reply without a status field, or one whose data array is missing, throws
			// JSONException, which is only logged, and the user sees nothing.
			JSONObject outterJson = new JSONObject(result);

			// A 200 from the full validation leads to goForCreatePIN; a 200 from an availability
			// check needs nothing more.
			if (outterJson.getInt("status") == 200) {
				
				if (type.equals(""))
					goForCreatePIN();
				
			} else if (outterJson.getInt("status") == 422) {
				
				// A 422 lists field errors. Only the first error whose field matches the current
				// type is shown, and the rest are ignored. For the full validation with no match,
				// the first error is shown.
				JSONArray arr = outterJson.getJSONArray("data");

				for (int i = 0; i < arr.length(); i++) {
					JSONObject innerObj = arr.getJSONObject(i);
					String field = innerObj.getString("field");

					
					if (type.equals("email") && field.equals("email")) {
						alertManager.showAlert("Alert!",
								innerObj.getString("message"), false, false);
						return;
					}

					if (type.equals("userName")
							&& field.equals("username")) {
						alertManager.showAlert("Alert!",
								innerObj.getString("message"), false, false);
						return;
					}
					
					if (type.equals("") && field.equals("email")) {
						alertManager.showAlert("Alert!",
								innerObj.getString("message"), false, false);
						return;
					}
					
					if (type.equals("") && field.equals("username")) {
						alertManager.showAlert("Alert!",
								innerObj.getString("message"), false, false);
						return;
					}
				}

				if (type.equals("") && arr.length() > 0) {
					alertManager.showAlert("Alert!", arr.getJSONObject(0)
							.getString("message"), false, false);
				}

			} else {
				// Any status other than 200 or 422 shows the message of the first data element; an
				// empty array throws and is only logged.
				JSONArray arr = outterJson.getJSONArray("data");
				JSONObject innerObj = arr.getJSONObject(0);
				alertManager.showAlert("Alert!",
						innerObj.getString("message"), false, false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
