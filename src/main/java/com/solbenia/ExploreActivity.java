/*
 * Shows a six-page swipeable intro built from ExploreAdapter in a ViewPager, with six circle
 * indicators and a skip button. On Android 6.0 and later, onCreate first asks for any runtime
 * permissions not yet granted. It then calls init, which wires the pager, skip button and
 * indicators, and then setTab, which hooks page changes. Each page change relabels the skip button
 * and passes the position to btnAction, which marks one circle selected and resets the other five.
 * Tapping the skip button opens LoginActivity and closes the intro.
 */
package com.solbenia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.quaratra.group.R;
import com.solbenia.adapters.ExploreAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExploreActivity extends FragmentActivity implements View.OnClickListener {

	private ViewPager _mViewPager;
	private ExploreAdapter _adapter;
	
	/**
	 * circle1 to circle6 stand for pages 0 to 5 in order; skipIntro reads DONE instead of SKIP
	 * INTRO on the last page but keeps the same click behaviour.
	 */
	TextView skipIntro, circle1, circle2, circle3, circle4, circle5, circle6;
	BraintreeFragment mBraintreeFragment;
	String clientToken = "eyJ2ZXJzaW9uIjoyLCJhdXRob3JpemF0aW9uRmluZ2VycHJpbnQiOiI5MGZmMDUxZDMxYjljODBiYWI2OTNjNWNkNGRjZGM2ZWY2M2FhY2M4NTk1NWJmN2Y3ZGQ0MmU3YTg5YWI3YzAzfGNyZWF0ZWRfYXQ9MjAxNi0wNi0yOFQyMTo0MzoxNi4xNjg1MjA3MzYrMDAwMFx1MDAyNm1lcmNoYW50X2lkPWZ0eDR0c3E5eGhmcWpqNzdcdTAwMjZwdWJsaWNfa2V5PXpzM2hjajg3dGM0N2N4OXkiLCJjb25maWdVcmwiOiJodHRwczovL2FwaS5zYW5kYm94LmJyYWludHJlZWdhdGV3YXkuY29tOjQ0My9tZXJjaGFudHMvZnR4NHRzcTl4aGZxamo3Ny9jbGllbnRfYXBpL3YxL2NvbmZpZ3VyYXRpb24iLCJjaGFsbGVuZ2VzIjpbXSwiZW52aXJvbm1lbnQiOiJzYW5kYm94IiwiY2xpZW50QXBpVXJsIjoiaHR0cHM6Ly9hcGkuc2FuZGJveC5icmFpbnRyZWVnYXRld2F5LmNvbTo0NDMvbWVyY2hhbnRzL2Z0eDR0c3E5eGhmcWpqNzcvY2xpZW50X2FwaSIsImFzc2V0c1VybCI6Imh0dHBzOi8vYXNzZXRzLmJyYWludHJlZWdhdGV3YXkuY29tIiwiYXV0aFVybCI6Imh0dHBzOi8vYXV0aC52ZW5tby5zYW5kYm94LmJyYWludHJlZWdhdGV3YXkuY29tIiwiYW5hbHl0aWNzIjp7InVybCI6Imh0dHBzOi8vY2xpZW50LWFuYWx5dGljcy5zYW5kYm94LmJyYWludHJlZWdhdGV3YXkuY29tL2Z0eDR0c3E5eGhmcWpqNzcifSwidGhyZWVEU2VjdXJlRW5hYmxlZCI6ZmFsc2UsInBheXBhbEVuYWJsZWQiOnRydWUsInBheXBhbCI6eyJkaXNwbGF5TmFtZSI6IkJlb25pYyBUZWNoIFB0eSBMdGQiLCJjbGllbnRJZCI6bnVsbCwicHJpdmFjeVVybCI6Imh0dHA6Ly9leGFtcGxlLmNvbS9wcCIsInVzZXJBZ3JlZW1lbnRVcmwiOiJodHRwOi8vZXhhbXBsZS5jb20vdG9zIiwiYmFzZVVybCI6Imh0dHBzOi8vYXNzZXRzLmJyYWludHJlZWdhdGV3YXkuY29tIiwiYXNzZXRzVXJsIjoiaHR0cHM6Ly9jaGVja291dC5wYXlwYWwuY29tIiwiZGlyZWN0QmFzZVVybCI6bnVsbCwiYWxsb3dIdHRwIjp0cnVlLCJlbnZpcm9ubWVudE5vTmV0d29yayI6dHJ1ZSwiZW52aXJvbm1lbnQiOiJvZmZsaW5lIiwidW52ZXR0ZWRNZXJjaGFudCI6ZmFsc2UsImJyYWludHJlZUNsaWVudElkIjoibWFzdGVyY2xpZW50MyIsImJpbGxpbmdBZ3JlZW1lbnRzRW5hYmxlZCI6dHJ1ZSwibWVyY2hhbnRBY2NvdW50SWQiOiJiZW9uaWN0ZWNocHR5bHRkIiwiY3VycmVuY3lJc29Db2RlIjoiQVVEIn0sImNvaW5iYXNlRW5hYmxlZCI6ZmFsc2UsIm1lcmNoYW50SWQiOiJmdHg0dHNxOXhoZnFqajc3IiwidmVubW8iOiJvZmZsaW5lIn0=";
	/**
	 * Request code sent with the single batched permission request in checkPermissions.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expolore);

		/**
		 * Ask Permisson at start
		 */
		// Marshmallow+
		if (checkOS())
			checkPermissions();

		// init must run before setTab, because setTab attaches its listener to the pager that init
		// finds and relabels the skipIntro view that init assigns.
		init();
		
		setTab();
	}

	/***
	 * It will check if device having Marshmallow or having below Version.
	 */
	public boolean checkOS() {

		// VERSION_CODES.M is API 23, the first level with runtime permissions; onCreate uses this
		// result to guard checkPermissions, whose checkSelfPermission and requestPermissions calls
		// need that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return true;

		return false;
	}

	private void init() {
		_mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter is given the support fragment manager, so its pages are Fragments hosted by
        // this activity.
        _adapter = new ExploreAdapter(getSupportFragmentManager());
        
        _mViewPager.setAdapter(_adapter);
        _mViewPager.setCurrentItem(0);
		
		skipIntro = (TextView) findViewById(R.id.skip);
		skipIntro.setOnClickListener(this);

		circle1 = (TextView) findViewById(R.id.circle1);
		circle2 = (TextView) findViewById(R.id.circle2);
		circle3 = (TextView) findViewById(R.id.circle3);
		circle4 = (TextView) findViewById(R.id.circle4);
		circle5 = (TextView) findViewById(R.id.circle5);
		circle6 = (TextView) findViewById(R.id.circle6);
		
		// This starting state matches btnAction(0) for page 0, set just above, because the
		// page-change listener is only attached later in setTab and so reports nothing for the
		// first page.
		setButton(circle1, R.drawable.rounded_selected_cell);
		setButton(circle2, R.drawable.rounded_cell);
		setButton(circle3, R.drawable.rounded_cell);
		setButton(circle4, R.drawable.rounded_cell);
		setButton(circle5, R.drawable.rounded_cell);
		setButton(circle6, R.drawable.rounded_cell);

	}

	@Override
	public void onClick(View v) {
		// Only the skip view registers this listener, so this is the single way out to
		// LoginActivity; finish removes the intro so Back from login does not return to it.
		if (v.getId() == R.id.skip) {
			startActivity(new Intent(getApplicationContext(),
					LoginActivity.class));
			finish();
		}
	}
	
	//Set tabs 
	private void setTab() {
		_mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Position 5 is the last of the six pages (0 to 5), where the button reads DONE;
				// tapping it still goes through onClick to LoginActivity.
				if(position == 5)
					skipIntro.setText("DONE");
				else
					skipIntro.setText("SKIP INTRO");

				btnAction(position);
			}
			
			// Scroll progress is not used; only the settled page selection updates the label and
			// indicators.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * Each case gives the circle at the selected position (0 to 5 mapping to circle1 to circle6)
	 * rounded_selected_cell and resets the other five to rounded_cell; for example position 2
	 * selects circle3. A position outside 0 to 5 matches no case and leaves the indicators
	 * unchanged.
	 */
	private void btnAction(int action) {
		switch(action) {
		case 0:
			setButton(circle1, R.drawable.rounded_selected_cell);
			setButton(circle2, R.drawable.rounded_cell);
			setButton(circle3, R.drawable.rounded_cell);
			setButton(circle4, R.drawable.rounded_cell);
			setButton(circle5, R.drawable.rounded_cell);
			setButton(circle6, R.drawable.rounded_cell);
			
			break;
			
		case 1:
			setButton(circle2, R.drawable.rounded_selected_cell);
			setButton(circle1, R.drawable.rounded_cell);
			setButton(circle3, R.drawable.rounded_cell);
			setButton(circle4, R.drawable.rounded_cell);
			setButton(circle5, R.drawable.rounded_cell);
			setButton(circle6, R.drawable.rounded_cell);
			break;
			
		case 2:
			setButton(circle3, R.drawable.rounded_selected_cell);
			setButton(circle1, R.drawable.rounded_cell);
			setButton(circle2, R.drawable.rounded_cell);
			setButton(circle4, R.drawable.rounded_cell);
			setButton(circle5, R.drawable.rounded_cell);
			setButton(circle6, R.drawable.rounded_cell);
			
			break;
			
		case 3:
			setButton(circle4, R.drawable.rounded_selected_cell);
			setButton(circle1, R.drawable.rounded_cell);
			setButton(circle2, R.drawable.rounded_cell);
			setButton(circle3, R.drawable.rounded_cell);
			setButton(circle5, R.drawable.rounded_cell);
			setButton(circle6, R.drawable.rounded_cell);
			
			break;
			
		case 4:
			setButton(circle5, R.drawable.rounded_selected_cell);
			setButton(circle1, R.drawable.rounded_cell);
			setButton(circle2, R.drawable.rounded_cell);
			setButton(circle3, R.drawable.rounded_cell);
			setButton(circle4, R.drawable.rounded_cell);
			setButton(circle6, R.drawable.rounded_cell);
			
			break;
			
		case 5:
			setButton(circle6, R.drawable.rounded_selected_cell);
			setButton(circle1, R.drawable.rounded_cell);
			setButton(circle2, R.drawable.rounded_cell);
			setButton(circle3, R.drawable.rounded_cell);
			setButton(circle4, R.drawable.rounded_cell);
			setButton(circle5, R.drawable.rounded_cell);
			
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setButton(TextView btn, int back) {
		// Width and height both come from the circle_padding dimension, converted to pixels and
		// truncated to int, so every indicator is the same square whichever drawable it gets.
		btn.setWidth((int)getResources().getDimension(R.dimen.circle_padding));
		btn.setHeight((int)getResources().getDimension(R.dimen.circle_padding));
		// getDrawable(int) without a theme is deprecated, hence the suppression above;
		// View.setBackground itself needs API 16.
		btn.setBackground(getResources().getDrawable(back));
	}
	
	
	/**
	 * Asking permissions on Android M.
	 */

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissions() {

		// permissionsNeeded collects a readable label for each permission that addPermission
		// returns false for, while permissionsList collects every permission not yet granted.
		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList,
				android.Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList,
				android.Manifest.permission.READ_CONTACTS))
			permissionsNeeded.add("Read Contacts");
		if (!addPermission(permissionsList,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Storage");
		if (!addPermission(permissionsList,
				android.Manifest.permission.CAMERA))
			permissionsNeeded.add("Camera");
		if (!addPermission(permissionsList,
				android.Manifest.permission.READ_PHONE_STATE))
			permissionsNeeded.add("Phone");

		// All missing permissions go out in one call under one request code; when every permission
		// is already granted, nothing is requested.
		if (permissionsList.size() > 0) {

			requestPermissions(
					permissionsList.toArray(new String[permissionsList.size()]),
					REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			return;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(List<String> permissionsList,
			String permission) {
		// Any permission not yet granted is added to the list. The method returns false only when
		// the permission is not granted and no rationale is due, as on a first request or after
		// the user chose not to be asked again; it returns true when the permission is granted or
		// a rationale is due.
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		// OK runs okListener, while Cancel has no listener and just dismisses the dialog.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}
}
