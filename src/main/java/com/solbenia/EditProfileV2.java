/*
 * Profile-editing screen for the signed-in user. It fills the form from session data and lets the
 * user toggle gender, pick a date of birth and change the photo. It then PUTs the fields to the
 * user's resource with the session auth_key. CameraHandler receives this activity's results and
 * the profile ImageView and supplies a bitmap, which is JPEG-encoded to Base64 when present. The
 * gender field is set only by the two gender toggles, and setProfileData calls one of them at
 * start-up, so doUpdateProfile always finds it set. A 200 reply rebuilds the session from the
 * returned user.
 */
package com.solbenia;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.DatePickerFragment;
import com.solbenia.util.CameraHandler;
import com.solbenia.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileV2 extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener{

	TextView cancel;
	ImageView profile_pic;

	EditText first_name, last_name, email, dob, mobile;
	private TextView sexMale, sexFemale;
	RelativeLayout upperImg;
	CameraHandler cameraHandler;

	private TextView update;
	ImageLoader imgLoader;
	Resources res;
	/**
	 * Holds "male" or "female" as set by the toggles; doUpdateProfile reads it to choose the sex
	 * code.
	 */
	String gender;

	AlertManager alertManager;
	SessionManager session;
	InternetReachability internet;
	HashMap<String, String> userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_profile_v2);

		init();

	}

	private void init() {

		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);
		imgLoader = new ImageLoader(this);
		// Session details are read once here; this snapshot supplies the form values, the URL id
		// and the auth_key.
		userInfo = session.getUserDetails();
		res = getResources();
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		profile_pic = (ImageView) findViewById(R.id.profile_pic_edit);
		first_name = (EditText) findViewById(R.id.first_name);
		last_name = (EditText) findViewById(R.id.last_name);
		email = (EditText) findViewById(R.id.email);

		dob = (EditText) findViewById(R.id.dob);
		dob.setOnClickListener(this);
		sexMale = (TextView) findViewById(R.id.gender_male);
		sexMale.setOnClickListener(this);
		sexFemale = (TextView) findViewById(R.id.gender_female);
		sexFemale.setOnClickListener(this);

		mobile = (EditText) findViewById(R.id.mobile);

		update = (TextView) findViewById(R.id.done);
		update.setOnClickListener(this);
		
		

		upperImg = (RelativeLayout) findViewById(R.id.upperImg);
		upperImg.setOnClickListener(this);
		cameraHandler = new CameraHandler(this);
		cameraHandler.setIvPicture(profile_pic);

		// Must run after the views and imgLoader exist, since it fills them and calls a gender
		// toggle.
		setProfileData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upperImg:
			cameraHandler.showView();
			break;

		case R.id.cancel:
			onBackPressed();
			break;

		case R.id.dob:
			showDatePicker();
			break;

		case R.id.gender_male:

			setGenderMale();

			break;

		case R.id.gender_female:
			setGenderFemale();
			break;

		case R.id.done:
			doUpdateProfile();
			break;
		}
	}

	/**
	 * Highlights female with a black rounded background and white text, and resets male to a white
	 * background with blue text. Padding is set again after each background change because a new
	 * background can bring its own padding. Both views use the male_* dimensions.
	 */
	private void setGenderFemale() {
		gender = "female";
		sexFemale.setBackgroundResource(R.drawable.rounded_corner_black);
		sexFemale.setTextColor(res.getColor(android.R.color.white));
		sexFemale.setPadding((int) res.getDimension(R.dimen.male_leftpadding),
				(int) res.getDimension(R.dimen.male_toppadding),
				(int) res.getDimension(R.dimen.male_rightpadding),
				(int) res.getDimension(R.dimen.male_bottompadding));
		sexFemale.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.female_icn, 0, 0, 0);

		sexMale.setBackgroundResource(R.drawable.rounded_corner_white);
		sexMale.setTextColor(res.getColor(R.color.blue_btn));
		sexMale.setPadding((int) res.getDimension(R.dimen.male_leftpadding),
				(int) res.getDimension(R.dimen.male_toppadding),
				(int) res.getDimension(R.dimen.male_rightpadding),
				(int) res.getDimension(R.dimen.male_bottompadding));

		sexMale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.male_icn, 0,
				0, 0);

	}

	/**
	 * Mirror of setGenderFemale: male is highlighted with the white male icon, and female goes
	 * back to its blue icon.
	 */
	private void setGenderMale() {

		gender = "male";
		sexMale.setBackgroundResource(R.drawable.rounded_corner_black);
		sexMale.setTextColor(res.getColor(android.R.color.white));
		sexMale.setPadding((int) res.getDimension(R.dimen.male_leftpadding),
				(int) res.getDimension(R.dimen.male_toppadding),
				(int) res.getDimension(R.dimen.male_rightpadding),
				(int) res.getDimension(R.dimen.male_bottompadding));
		sexMale.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.male_icn_white, 0, 0, 0);

		sexFemale.setBackgroundResource(R.drawable.rounded_corner_white);
		sexFemale.setTextColor(res.getColor(R.color.blue_btn));
		sexFemale.setPadding((int) res.getDimension(R.dimen.male_leftpadding),
				(int) res.getDimension(R.dimen.male_toppadding),
				(int) res.getDimension(R.dimen.male_rightpadding),
				(int) res.getDimension(R.dimen.male_bottompadding));
		sexFemale.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.female_icn_blue, 0, 0, 0);

	}

	private void setProfileData() {
		first_name.setText(userInfo.get("firstName"));
		last_name.setText(userInfo.get("lastName"));
		email.setText(userInfo.get("email"));
		
		dob.setText(userInfo.get("dob")); 
		imgLoader.DisplayImage(userInfo.get("image"), profile_pic);
		
		// Only a stored sex of "1" selects male; any other value selects female. The sex key must
		// exist, or equals is called on null.
		if(userInfo.get("sex").equals("1")){
			setGenderMale();
		}else{
			setGenderFemale();
		}
				
		mobile.setText(userInfo.get("phone"));

	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	private void doUpdateProfile() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The query asks for the profile expansion; parseResponse reads data.profile and falls to
		// the error alert if it is absent.
		String url = "/api/v1/users/" + userInfo.get("id")
				+ "?expand=profile";

		
		
		params.put("email", email.getText().toString());
		params.put("phone", mobile.getText().toString());
		params.put("firstName", first_name.getText().toString());		
		params.put("lastName", last_name.getText().toString());
		// The comparison ignores case, so "male" from setGenderMale sends "1" and "female" sends
		// "0".
		if(gender.equalsIgnoreCase("Male")){
			params.put("sex", "1");
		}else{
			params.put("sex", "0");
		}
		
		// The date is sent as the field shows it: either the stored value or the picker's unpadded
		// year-month-day, such as "1990-3-7".
		params.put("dob", dob.getText().toString());

		// The image key is added only when cameraHandler holds a bitmap; otherwise no image is
		// sent.
		if (cameraHandler.getProfileBitmap() != null) {
			String val = getEncoded64ImageStringFromBitmap(cameraHandler.getProfileBitmap());
			params.put("image", val);
		}

		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "PUT", this, params);
			mobileAPI.execute(new String[] { url, userInfo.get("auth_key") });
		} else {
			alertManager.showAlert("Alert!",
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}
	
	/**
	 * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which inserts line breaks
	 * into the output.
	 */
	public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		String imgString = Base64.encodeToString(stream.toByteArray(),
				Base64.DEFAULT);

		return imgString;
	}
	
	private void parseResponse(String result) {

		try {

			JSONObject outterJson = new JSONObject(result);

			if (Integer.parseInt(outterJson.getString("status")) == 200) {

				JSONObject innetObject = outterJson.getJSONObject("data");

				// The whole session is rebuilt from the response, with profile stored as a JSON
				// string. Unlike registration, image is required here. A missing key throws
				// JSONException, so nothing is saved and an error alert is shown.
				session.createLoginSession(innetObject.getString("id"),
						innetObject.getString("email"),
						innetObject.getString("image"),
						innetObject.getString("auth_key"),
						innetObject.getString("firstName"),
						innetObject.getString("lastName"),
						innetObject.getString("sex"),
						innetObject.getString("phone"),
						innetObject.getString("fullName"), 
						innetObject.getString("username"),
						innetObject.getString("dob"), 
						innetObject.getJSONObject("profile").toString());

				alertManager.showAlert("Success!",
						"You have updated your profile successfully.", false,
						true);
				
			} else {
				// Error replies are expected to hold data as an array; the first entry's message
				// is shown.
				alertManager.showAlert("Error!", outterJson.getJSONArray("data")
						.getJSONObject(0).getString("message"), false, false);
			}

		} catch (JSONException e) {

			e.printStackTrace();
			// Malformed JSON or any missing key, including image or profile, ends here.
			alertManager.showAlert("Error!",
					"Your profile could not be updated. Please try again.", false,
					false);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to cameraHandler along with its request and result
		// codes.
		cameraHandler.onResult(requestCode, resultCode, data);
	}

	/**
	 * monthOfYear is zero-based, hence the +1. Example: 7 March 1990 arrives as (1990, 2, 7) and
	 * is written as "1990-3-7".
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dob.setText(String.valueOf(year) + "-"
					+ String.valueOf(monthOfYear + 1) + "-"
					+ String.valueOf(dayOfMonth));
		}
	};
	
	/**
	 * The picker receives today's year, month and day as arguments, not the current dob value. The
	 * month is zero-based, as Calendar.MONTH returns it.
	 */
	private void showDatePicker() {

		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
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

}
