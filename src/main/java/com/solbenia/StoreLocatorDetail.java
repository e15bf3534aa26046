/*
 * Shows one store's details and location on a map screen. The store arrives as a serialized string
 * map under the extra "locator_detail", alongside branding extras for colours, logo and favourite
 * state. onCreate binds the views and reads a GPS fix, then posts a runnable that asks the map
 * fragment for its GoogleMap. The first map delivered runs setUpMap, which fills the views through
 * setData, places the store marker and wires the map listeners. Clicks on phone, email and
 * directions start other apps with intents built from the same store map; doAddRemoveFavourite
 * posts through RestAPICall, whose reply comes back through onTaskComplete to parseResponse.
 */
package com.solbenia;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.services.GPSTracker;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocatorDetail extends FragmentActivity implements
		View.OnClickListener, AsyncTaskCompleteListener {
	/**
	 * Stays null until the first onMapReady, and that null check is the once-only guard for
	 * setUpMap; addMarker and setupListeners dereference it, so they must run only after it is
	 * set.
	 */
	GoogleMap supportMap;
	TextView name, address, times, email, mobile;
	TextView directions, txtmobile, txtemail, txttimes, days;
	ImageView icon, favourite, background;
	/**
	 * Both stay 0.0 when the GPS has no fix, and getDirection treats the pair 0.0, 0.0 as "no
	 * start point".
	 */
	double latitude, longitude;
	boolean isFavourite;
	RelativeLayout brandLay;
	GPSTracker gps;
	ImageView back;
	AlertManager alertManager;
	SessionManager session;
	HashMap<String, String> userInfo;
	InternetReachability internet;
	/**
	 * The store map from the list screen; this class reads the keys storename, address,
	 * phoneNumber, email, times, latitude, longitude and storeID from it.
	 */
	HashMap<String, String> storeDetail;
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread, where map and view calls must happen.
	 */
	Handler handler = new Handler();
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);
		// init has to run first, because it creates gps and binds every view that later steps
		// touch.
		init();
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		} else {
			gps.dialogforFirstLogin(this, "");
		}
		// Map setup is not done inline; it runs 100 ms later through the handler, and onResume
		// posts the same runnable again.
		handler.postDelayed(updateMarker, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but setUpMap, setData and addMarker run only once, for the first
		// map delivered.
		handler.postDelayed(updateMarker, 100);

	}

	Runnable updateMarker = new Runnable() {
		@Override
		public void run() {
			setUpMapIfNeeded();

		}
	};

	/**
	 * Looks up the map fragment by R.id.map in the inflated layout and requests its map
	 * asynchronously; the callback may be delivered on every resume, so the work inside is
	 * guarded.
	 */
	public void setUpMapIfNeeded() {
		SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));

		fragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Only the first non-null map is kept and set up, so the repeated posts from
				// onResume do not add a second marker or re-run setData.
				if (supportMap == null && googleMap != null) {
					supportMap = googleMap;
					// The Map is verified. It is now safe to manipulate the
					// map.
					supportMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					setUpMap();
				}

			}
		});

	}

	/**
	 * Creates the helpers, binds views and click listeners, and reads storeDetail from the intent;
	 * setData later calls equals on several of its values, so those keys must be present.
	 */
	private void init() {
		alertManager = new AlertManager(this);
		session = new SessionManager(this);
		internet = new InternetReachability(this);
		gps = new GPSTracker(this);
		// setting up the toolbar
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		favourite = (ImageView) findViewById(R.id.favourite);
		icon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		address = (TextView) findViewById(R.id.address);
		directions = (TextView) findViewById(R.id.getDirections);
		directions.setOnClickListener(this);
		// view fields
		txtmobile = (TextView) findViewById(R.id.txtphone);
		txtemail = (TextView) findViewById(R.id.txtemail);
		txttimes = (TextView) findViewById(R.id.txttimes);
		mobile = (TextView) findViewById(R.id.mobile);
		mobile.setOnClickListener(this);
		email = (TextView) findViewById(R.id.email);
		email.setOnClickListener(this);
		times = (TextView) findViewById(R.id.times);
		days = (TextView) findViewById(R.id.days);
		back = (ImageView) findViewById(R.id.back);
		brandLay = (RelativeLayout) findViewById(R.id.lay_top);
		background = (ImageView) findViewById(R.id.background);
		imageLoader = new ImageLoader(this);
		back.setOnClickListener(this);
		storeDetail = (HashMap<String, String>) getIntent()
				.getSerializableExtra("locator_detail");

	}

	/**
	 * Returning false from the marker click lets the map also run its default behaviour of
	 * centring on the marker and showing its info window.
	 */
	public void setupListeners() {
		supportMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				return false;
			}

		});
		supportMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// Returning null here makes the map keep its default window frame and ask
			// getInfoContents for the body.
			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				// The body is a single text row showing the marker's snippet, which addMarker sets
				// to the store name.
				View v = getLayoutInflater().inflate(
						R.layout.row_spinner_item, null);

				TextView info = (TextView) v.findViewById(R.id.items);

				info.setText(marker.getSnippet());

				return v;
			}
		});

	}

	@Override
	public void onTaskComplete(String result) {
		parseResponse(result);
	}

	// to add a new marker to the specified co-ordinates
	public void addMarker(String lati, String lngi, String store_name) {
		// parseDouble throws NumberFormatException on non-numeric text; setData passes "0.0"
		// instead when the latitude is empty or "null".
		double lat = Double.parseDouble(lati);
		double lng = Double.parseDouble(lngi);
		MarkerOptions markerOption = new MarkerOptions().title(store_name)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.map_pointer))
				.position(new LatLng(lat, lng)).snippet(store_name);
		Marker marker = supportMap.addMarker(markerOption);
		marker.showInfoWindow();
		// The camera jumps straight to zoom 15, zoomIn starts an animation one level closer, and
		// the following zoomTo(15) animation over 2000 ms takes over, so the view settles back at
		// 15.
		supportMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lng), 15f));
		supportMap.animateCamera(CameraUpdateFactory.zoomIn());
		supportMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

	}

	// call api to add remove from favourite
	private void doAddRemoveFavourite(int type) {
		// type 1 selects the add endpoint and any other value the delete endpoint; both send
		// consumerID from the session and storeID from storeDetail, and a dialog replaces the
		// request when there is no connection.
		userInfo = session.getUserDetails();
		HashMap<String, String> params = new HashMap<String, String>();
		String url;
		if (type == 1)// add store
		{
			url = "http://backend.example/backend_api/index.php/consumers/AddFavouriteStore";
		} else // remove from fav
		{
			url = "http://backend.example/backend_api/index.php/consumers/DeleteFavoriteStore";
		}
		params.put("consumerID", userInfo.get("consumer_id"));
		params.put("storeID", storeDetail.get("storeID"));
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(this, "POST", this, params);
			mobileAPI.execute(url);
		} else {
			alertManager.showDialog(
					getResources().getString(R.string.no_internet), false,
					false);
		}
	}

	// parse the server response
	private void parseResponse(String result) {
		try {
			JSONObject outterJson = new JSONObject(result);
			// responseCode "1" is matched case-insensitively; both branches show responseMessage,
			// and a missing key raises JSONException, which is only logged.
			if (outterJson.getString("responseCode").equalsIgnoreCase("1")) // success
			{
				alertManager.showDialog(
						outterJson.getString("responseMessage"), false, false);
			} else // failed
			{
				alertManager.showDialog(
						outterJson.getString("responseMessage"), false, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// initial setting of the data
	private void setData() {
		// The background value chooses the header style: a non-empty, non-"null" value containing
		// "#" is parsed as a colour (for example "#FF0000" gives red), a web URL is loaded as a
		// background image, and anything else hides that image; parseColor throws
		// IllegalArgumentException on bad text, which skips the remaining branding steps.
		try {
			if (!getIntent().getStringExtra("backgroundHexColour")
					.equals("")
					&& !getIntent().getStringExtra("backgroundHexColour")
					.equals("null")
					&& getIntent().getStringExtra("backgroundHexColour")
					.contains("#")) {

				brandLay.setBackgroundColor(Color.parseColor(getIntent()
						.getStringExtra("backgroundHexColour")));

			} else if (Patterns.WEB_URL.matcher(
					getIntent().getStringExtra("backgroundHexColour")).matches()) {
				background.setVisibility(View.VISIBLE);
				ImageLoader image = new ImageLoader(this);
				image.DisplayImage(
						getIntent().getStringExtra("backgroundHexColour"),
						background);
			} else {

				if (background.getVisibility() == View.VISIBLE) {

					background.setVisibility(View.GONE);

				}
			}
			if (!getIntent().getStringExtra("backgroundHexColour")
					.equals("")
					&& !getIntent().getStringExtra("backgroundHexColour")
					.equals("null") && getIntent().getStringExtra("backgroundHexColour").contains("#")) {
				brandLay.setBackgroundColor(Color.parseColor(getIntent()
						.getStringExtra("backgroundHexColour")));
			}
			// A usable logo URL is loaded into icon; an empty or "null" value falls back to the
			// pink_btn drawable.
			if (!getIntent().getStringExtra("brandLogo").equals("")
					&& !getIntent().getStringExtra("brandLogo").equals(
					"null")) {
				ImageLoader image = new ImageLoader(this);
				image.DisplayImage(
						getIntent().getStringExtra("brandLogo"),
						icon);

			}else {
				icon.setImageResource(R.drawable.pink_btn);

			}
			// A single foreground colour is applied to the name, the address and the directions
			// text.
			if (!getIntent().getStringExtra("foregroundHexColour")
					.equals("")
					&& !getIntent().getStringExtra("foregroundHexColour")
					.equals("null")) {
				name.setTextColor(Color.parseColor(getIntent()
						.getStringExtra("foregroundHexColour")));
				address.setTextColor(Color.parseColor(getIntent()
						.getStringExtra("foregroundHexColour")));
				directions.setTextColor(Color.parseColor(getIntent()
						.getStringExtra("foregroundHexColour")));

			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}
		// The store fields sit outside the try, so a bad colour string still leaves name, address
		// and contacts filled in.
		name.setText(storeDetail.get("storename"));
		isFavourite = getIntent().getBooleanExtra("isFavourite", false);
		if (isFavourite) {
			favourite.setImageResource(R.drawable.star_icn_hover);
		} else {
			favourite.setImageResource(R.drawable.star_icn);
		}
		address.setText(storeDetail.get("address"));
		// An empty or "null" phone hides both the value and its label; email below follows the
		// same rule.
		if (!storeDetail.get("phoneNumber").equals("")
				&& !storeDetail.get("phoneNumber").equals("null")) {
			mobile.setText(storeDetail.get("phoneNumber"));
		} else {
			txtmobile.setVisibility(View.GONE);
			mobile.setVisibility(View.GONE);
		}
		if (!storeDetail.get("email").equals("")
				&& !storeDetail.get("email").equals("null")) {
			email.setText(storeDetail.get("email"));
		} else {
			txtemail.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
		}
		// "N/A" is the text the list screen stores when a store has no opening hours, and it hides
		// the hours label, text and days row together.
		if (!storeDetail.get("times").equals("N/A")) {
			times.setText(storeDetail.get("times"));
		} else {
			txttimes.setVisibility(View.GONE);
			times.setVisibility(View.GONE);
			days.setVisibility(View.GONE);
		}
		// When the latitude is missing, the marker falls back to coordinates 0,0 so the map still
		// shows a pin.
		if (!storeDetail.get("latitude").equals("")
				&& !storeDetail.get("latitude").equals("null")) {
			addMarker(storeDetail.get("latitude"),
					storeDetail.get("longitude"), storeDetail.get("storename"));
		} else {
			addMarker("0.0", "0.0", storeDetail.get("storename"));
		}

	}

	private void getDirection() {
		// saddr is left out when there was no location fix, and daddr is taken from the
		// store's raw latitude and longitude strings.
		String start = (latitude == 0.0 && longitude == 0.0) ? ""
				: "saddr=" + latitude + "," + longitude + "&";
		// For example, a fix at 12.5, 77.6 and a store at "12.9", "77.5" build
		// maps?saddr=12.5,77.6&daddr=12.9,77.5.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?" + start
						+ "daddr=" + storeDetail.get("latitude")
						+ "," + storeDetail.get("longitude")));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Setting the class name makes the intent explicit to the Google Maps app activity, so no
		// app chooser is shown.
		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		startActivity(intent);

	}

	// configure the map, then fill in the store data and listeners
	private void setUpMap() {
		// With zoom gestures and controls turned off, the user cannot change the zoom level that
		// addMarker sets.
		supportMap.setMyLocationEnabled(true);
		supportMap.getUiSettings().setZoomGesturesEnabled(false);
		supportMap.getUiSettings().setZoomControlsEnabled(false);
		// setData runs only after supportMap is assigned, because its addMarker call adds to that
		// map.
		setData();
		setupListeners();
	}

	// click actions
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id: back closes the screen, while email, mobile and
		// getDirections hand off to other apps; any other id does nothing.
		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.email:
				doComposeEmail(storeDetail.get("email"));
				break;
			case R.id.mobile:
				doMakeCall(storeDetail.get("phoneNumber"));
				break;
			case R.id.getDirections:
				getDirection();
				break;
		}
	}

	// making call from the app
	private void doMakeCall(String num) {
		// ACTION_CALL places the call directly instead of opening the dialer, which Android allows
		// only when the app holds the CALL_PHONE permission.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ num));
		startActivity(callIntent);
	}

	// sending email from the app
	private void doComposeEmail(String mailTo) {
		// Opens a mail app through a mailto URI addressed to the store, with a fixed subject and
		// body.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
				+ mailTo));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Auto generated subject");
		intent.putExtra(Intent.EXTRA_TEXT, "Auto generated message");
		startActivity(intent);
	}
}
