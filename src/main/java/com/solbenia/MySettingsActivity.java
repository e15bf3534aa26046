/*
 * A settings fragment that mirrors the push, GPS, Bluetooth, beacon-sound and beacon-limit
 * switches and lets the user edit the server host. Each switch keeps its state in its view tag as
 * "1" or "0". checkAndSetTags fills those tags from the session and system state on every onStart,
 * and the click handlers read them. Push and limit clicks do not flip anything at once: they build
 * an is_on / notification_allow request, and doUpdateNotification changes the tag, image and saved
 * session only after the server answers status 200. Bluetooth and sound switches change locally
 * right away. init must run first because it creates the session and binds every view.
 */
package com.solbenia;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingsActivity extends Fragment {

	EditText ip;
	TextView changeIP;

	/**
	 * Switch images whose tag is "1" for on and "0" for off; request parameters are built from
	 * these tags.
	 */
	ImageView push, gps, ble, limit, beconTone, lmtMius, lmtPlus;
	LinearLayout limitLay;
	/**
	 * lmt holds the beacon notification limit as integer text, which the plus, minus and set
	 * handlers parse or send.
	 */
	TextView lmt, set;
	ImageView back;

	SessionManager session;
	AlertManager alert;
	HashMap<String, String> userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater,           
			@Nullable ViewGroup container,                              
			@Nullable Bundle savedInstanceState) {


		// Writes into the host activity's static header views, so MainActivity must have set them
		// before this view is created.
		MainActivity.title.setText("MY SETTINGS");
		MainActivity.left_button.setImageResource(R.drawable.back_arrow);
		MainActivity.bookmark.setVisibility(View.GONE);


		View view = inflater.inflate(R.layout.activity_my_settings, null);

		// init must come before appendData, which reads session and ip.
		init(view);

		appendData();

		return view;
	}

	/**
	 * Shows the saved host as plain read-only text with no padding or border; it is also called
	 * after a new host is saved to leave edit mode.
	 */
	private void appendData() {

		ip.setText(session.getIP());
		ip.setPadding(0, 0, 0, 0);
		ip.setBackground(null);
		appendFocus(false);
	}

	/**
	 * GPS and Bluetooth switches come from live system state, the others from the session. lmt is
	 * filled in both limit branches, so the stored value is kept while the limit row is hidden.
	 */
	private void checkAndSetTags() {

		if (session.isPushOn()) {
			push.setTag("1");
			push.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
		} else {
			push.setTag("0");
			push.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
		}


		if (isGPSEnagle()) {
			gps.setTag("1");
			gps.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
		} else {
			gps.setTag("0");
			gps.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
		}

		if (isBluetoothOn()) {
			ble.setTag("1");
			ble.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
		} else {
			ble.setTag("0");
			ble.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
		}

		if (session.isBeaconSoundOn()) {
			beconTone.setTag("1");
			beconTone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
		} else {
			beconTone.setTag("0");
			beconTone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
		}

		if (session.isBeaconLimtiOn()) {
			limit.setTag("1");
			limitLay.setVisibility(View.VISIBLE);
			set.setVisibility(View.VISIBLE);
			lmt.setText(session.getBeaconNotificationLimit());
			limit.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
		} else {
			limit.setTag("0");
			limitLay.setVisibility(View.GONE);
			set.setVisibility(View.GONE);
			lmt.setText(session.getBeaconNotificationLimit());
			limit.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs each time the fragment becomes visible, so coming back from the location
		// settings screen refreshes the GPS switch.
		checkAndSetTags();
	}

	private void init(View view) {
		session = new SessionManager(getActivity());
		userInfo = session.getUserDetails();

		alert = new AlertManager(getActivity());
		ip = (EditText) view.findViewById(R.id.ip);
		changeIP = (TextView) view.findViewById(R.id.changeIp);

		push = (ImageView) view.findViewById(R.id.push_switch);
		gps = (ImageView) view.findViewById(R.id.gps_switch);
		ble = (ImageView) view.findViewById(R.id.ble_switch);
		beconTone = (ImageView) view.findViewById(R.id.sound_switch);
		limit = (ImageView) view.findViewById(R.id.beacon_switch);
		limitLay = (LinearLayout) view.findViewById(R.id.limit_notification);
		lmt = (TextView) view.findViewById(R.id.lmt);
		lmtMius = (ImageView) view.findViewById(R.id.lmt_minus);
		lmtPlus = (ImageView) view.findViewById(R.id.lmt_plus);
		set = (TextView) view.findViewById(R.id.set);

		push.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Requests the opposite of the current push state without touching the tag.
				// notification_allow carries the limit only while the limit switch is on,
				// otherwise "0".
				if(push.getTag().toString().equals("1")) {
					HashMap<String,String> params = new HashMap<>();
					params.put("is_on","0");
					params.put("notification_allow",limit.getTag().toString().equals("1") ? lmt.getText().toString() : "0");
					doUpdateNotification(1,params);
				} else {
					HashMap<String,String> params = new HashMap<>();
					params.put("is_on","1");
					params.put("notification_allow",limit.getTag().toString().equals("1") ? lmt.getText().toString() : "0");
					doUpdateNotification(1,params);
				}

			}
		});

		gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// GPS cannot be switched from here, so the system settings screen opens; the
				// switch is re-read in onStart.
				Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getActivity().startActivity(intent);
			}
		});

		ble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Tag and image change at once; the adapter's real state is read again by
				// checkAndSetTags on the next onStart.
				if (ble.getTag().toString().equals("1")) {
					ble.setTag("0");
					setBluetooth(false);
					ble.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
				} else {
					ble.setTag("1");
					setBluetooth(true);
					ble.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
				}
			}
		});

		beconTone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Beacon sound is stored only in the session, with no server request.
				if (beconTone.getTag().toString().equals("1")) {
					beconTone.setTag("0");
					session.saveBeaconSound(false);
					beconTone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.off_btn));
				} else {
					beconTone.setTag("1");
					session.saveBeaconSound(true);
					beconTone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.on_btn));
				}

			}
		});

		changeIP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Two-step button: the first click makes ip editable and bordered and tags the
				// button "save"; the next click validates and saves. Invalid input shows an alert
				// and stays in edit mode.
				if(!v.getTag().equals("save")){
					appendFocus(true);
					ip.setBackground(getResources().getDrawable(R.drawable.rounded_corner_imput_blue_border));
					ip.setPadding(40,20,20,20);
					changeIP.setText("Save IP");
					changeIP.setTag("save");
				} else {
					if(isIPorHostValid()){
						session.saveIP(ip.getText().toString());
						appendFocus(false);
						appendData();
						changeIP.setText("Change IP");
						changeIP.setTag("change");
					} else {
						alert.showAlert("Alert!", "Invalid IP! Please enter valid IP or Host name", false, false);
					}
				}

			}
		});

		limit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Push state is passed on unchanged from its tag. Turning the limit off sends "0",
				// turning it on sends the current lmt value.
				if (limit.getTag().toString().equals("1")) {
					HashMap<String,String> params = new HashMap<>();
					params.put("is_on",push.getTag().toString());
					params.put("notification_allow","0");
					doUpdateNotification(2, params);
				} else {
					HashMap<String,String> params = new HashMap<>();
					params.put("is_on",push.getTag().toString());
					params.put("notification_allow",lmt.getText().toString());
					doUpdateNotification(2, params);
				}

			}
		});

		lmtPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String currentLmt = lmt.getText().toString();
				// lmt text must parse as an integer. Only values from 5 to 99 are raised, so 99
				// becomes 100 and 100 stays 100. The value is saved even when it did not change.
				int currlmt = Integer.parseInt(currentLmt);

				if (currlmt >= 5 && currlmt < 100) {
					currlmt = currlmt + 1;
				}

				session.saveBeaconNotificationLimit(currlmt + "");
				lmt.setText(currlmt + "");
			}
		});

		lmtMius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String currentLmt = lmt.getText().toString();
				int currlmt = Integer.parseInt(currentLmt);
				// Lowers only values from 6 to 100, giving a floor of 5: 6 becomes 5 and 5 stays
				// 5.
				if (currlmt > 5 && currlmt <= 100) {
					currlmt = currlmt - 1;
				}
				session.saveBeaconNotificationLimit(currlmt + "");
				lmt.setText(currlmt + "");

			}
		});

		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the current limit as type 3, keeping push as it is.
				HashMap<String,String> params = new HashMap<>();
				params.put("is_on",push.getTag().toString());
				params.put("notification_allow",lmt.getText().toString());
				doUpdateNotification(3,params);
			}
		});

	}

	private boolean isIPorHostValid() {
		return (Patterns.WEB_URL.matcher(ip.getText().toString()).matches() || Patterns.IP_ADDRESS
				.matcher(ip.getText().toString()).matches());
	}

	/**
	 * Controls whether ip can take focus and be typed into, both by touch and by other navigation.
	 */
	public void appendFocus(boolean state) {
		ip.setFocusableInTouchMode(state);
		ip.setFocusable(state);
	}

	private void selectIP()
	{
		final CharSequence[] items = {"203.0.113.10","ss.host.example", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Host!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Index 2 is the last item and only closes the dialog; the other items fill ip and
				// save that host.
				if(item != 2){
					ip.setText(items[item]);
					session.saveIP(""+String.valueOf(items[item]));
				}

				dialog.dismiss();

			}
		});
		builder.show();
	}

	private boolean isBluetoothOn() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth, which counts as off.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Returns false with no adapter. It calls enable or disable only when the state differs and
	 * returns that call's result; otherwise it returns true.
	 */
	public boolean setBluetooth(boolean enable) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			return false;
		boolean isEnabled = bluetoothAdapter.isEnabled();
		if (enable && !isEnabled) {
			return bluetoothAdapter.enable();
		}
		else if(!enable && isEnabled) {
			return bluetoothAdapter.disable();
		}
		// No need to change bluetooth state
		return true;
	}

	private void turnOnGPS(){
		Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
		intent.putExtra("enabled", true);
		getActivity().sendBroadcast(intent);
	}

	private void turnOffGPS(){
		Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
		intent.putExtra("enabled", false);
		getActivity().sendBroadcast(intent);
	}

	private boolean isGPSEnagle(){
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Checks the GPS provider only, not network location.
		return lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}

	/**
	 * type picks what a successful reply updates: 1 the push switch, 2 the limit switch, 3 the
	 * limit value. The same params map is sent and later read to decide the new state. A non-200
	 * status or a body that is not JSON leaves the UI and session unchanged.
	 */
	private void doUpdateNotification(final int type, final HashMap<String, String> params){
		final String endPoint = "/api/v1/notificationsettings";

		RestAPICall api = new RestAPICall(getActivity(), "POST", new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {

				try {
					JSONObject outterObject = new JSONObject(result);
					if (outterObject.getInt("status") == 200) {
						if (type == 1) {
							// The new push state is taken from the requested is_on, not from the
							// response body.
							if("0".equals(params.get("is_on"))) {
								push.setTag("0");
								session.savePushOn(false);
								push.setImageDrawable(ContextCompat.getDrawable(push.getContext(), R.drawable.off_btn));
							} else {
								push.setTag("1");
								session.savePushOn(true);
								push.setImageDrawable(ContextCompat.getDrawable(push.getContext(), R.drawable.on_btn));
							}
						} else if(type == 2) {
							if ("0".equals(params.get("notification_allow"))) {
								limit.setTag("0");
								session.saveBeaconLimtiOn(false);
								// Switching the limit off also resets the stored limit to "5".
								session.saveBeaconNotificationLimit("5");
								limitLay.setVisibility(View.GONE);
								set.setVisibility(View.GONE);
								limit.setImageDrawable(ContextCompat.getDrawable(limit.getContext(), R.drawable.off_btn));
							} else if (limit.getTag().toString().equals("0")) {
								limit.setTag("1");
								limitLay.setVisibility(View.VISIBLE);
								set.setVisibility(View.VISIBLE);
								session.saveBeaconLimtiOn(true);
								session.saveBeaconNotificationLimit(lmt.getText().toString());
								lmt.setText(session.getBeaconNotificationLimit() + "");
								limit.setImageDrawable(ContextCompat.getDrawable(limit.getContext(), R.drawable.on_btn));
							}
						} else if (type == 3) {
							// Saves lmt as it reads when the reply arrives.
							session.saveBeaconNotificationLimit(lmt.getText().toString());
							lmt.setText(session.getBeaconNotificationLimit() + "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, params);
		// The endpoint and the user's auth_key from the session details are passed together to
		// execute.
		api.execute(endPoint, userInfo.get("auth_key"));
	}
}
