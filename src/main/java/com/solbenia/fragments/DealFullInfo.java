/*
 * Shows one deal, taken from the static map MyDealAdapter.oneRecord, as a full-screen page with
 * its poster, photo or video, title, prices, terms and bookmark state. onCreate binds the views,
 * sets the click listeners and then fills them from that record, in that order, because appendData
 * needs the bound views. Button taps in onClick start REST calls for bookmarking, unbookmarking or
 * adding a pass. All three calls report to parseResponse, and the shared field type tells it which
 * request the result belongs to. Video starts with prepareVideo, which resolves a playable stream
 * for the native player and falls back to an in-page WebView player when no stream is found or
 * playback fails.
 */
package com.solbenia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.WalletListActivity;
import com.solbenia.adapters.MyDealAdapter;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.apis.VideoAPICall;
import com.solbenia.apis.YoutubeVideoAPI;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.FullscreenVideoView;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RegulerExp;
import com.solbenia.video.VideoUtil;
import com.solbenia.video.YouTubeId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain Activity that reads and writes the shared deal record in MyDealAdapter and hands finished
 * pass or wallet results to fragments hosted by MainActivity.
 */
public class DealFullInfo extends Activity implements View.OnClickListener {

	RelativeLayout layImg, layVideo, layTerms, layWebVideo;
	ImageView imgBG;
	FullscreenVideoLayout videoplay;
	ProgressBar progressBar;
	FrameLayout fLay;
	String VIDEO_ID = "";
	/**
	 * SCREEN_ORIENTATION_SENSOR_PORTRAIT exists only from API level 9, so older devices get plain
	 * portrait instead.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	WebView mWebView, videoWebView;
	MediaPlayer mediaPlayer;
	ImageView play_pause, cancel, logo, itemImage;
	ImageView webview_close, video_close;
	TextView bookMarkDeal, addToPassbook, deals, newPrice, ItemName, noBanner, btnTerms, broswe, oldPrice;
	SessionManager session;
	HashMap<String, String> userInfo;
	AlertManager alertManager;
	InternetReachability internet;
	/**
	 * Set to "add", "delete" or "" just before each request so parseResponse can tell which reply
	 * format to expect.
	 */
	String type = "";
	ImageLoader imgLoader;
	boolean found;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the video layout re-measure itself after a rotation or other configuration change.
		videoplay.resize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_mydeal_demo);

		init();
		initListeners();
		appendData();
	}

	private void init() {
		imgLoader = new ImageLoader(DealFullInfo.this);
		alertManager = new AlertManager(DealFullInfo.this);
		internet = new InternetReachability(DealFullInfo.this);
		session = new SessionManager(DealFullInfo.this);
		userInfo = session.getUserDetails();
		// Prepares the beacon sound once; onStart plays it, and onDestroy releases it.
		mediaPlayer = MediaPlayer.create(DealFullInfo.this, R.raw.beacon);

		layImg = (RelativeLayout) findViewById(R.id.lay_img);
		layVideo = (RelativeLayout) findViewById(R.id.lay_video);
		layTerms = (RelativeLayout) findViewById(R.id.lay_terms);
		layWebVideo = (RelativeLayout) findViewById(R.id.lay_r_video);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		fLay = (FrameLayout) findViewById(R.id.flay);
		videoplay = (FullscreenVideoLayout) findViewById(R.id.VideoView);
		play_pause = (ImageView) findViewById(R.id.play_pause);
		imgBG = (ImageView) findViewById(R.id.bg);
		play_pause = (ImageView) findViewById(R.id.play_pause);

		cancel = (ImageView) findViewById(R.id.close);
		webview_close = (ImageView) findViewById(R.id.webview_close);
		video_close = (ImageView) findViewById(R.id.video_close);
		itemImage = (ImageView) findViewById(R.id.itemImage);
		logo = (ImageView) findViewById(R.id.logo);
		ItemName = (TextView) findViewById(R.id.itemName);
		noBanner = (TextView) findViewById(R.id.no_Banner);
		newPrice = (TextView) findViewById(R.id.newPrice);
		bookMarkDeal = (TextView) findViewById(R.id.bookmark_deal);
		oldPrice = (TextView) findViewById(R.id.oldPrice);
		deals = (TextView) findViewById(R.id.deals);
		btnTerms = (TextView) findViewById(R.id.btn_terms);
		addToPassbook = (TextView) findViewById(R.id.addToPassbook);
		broswe = (TextView) findViewById(R.id.broswe);
		mWebView = (WebView) findViewById(R.id.webView);
		videoWebView = (WebView) findViewById(R.id.video_webView);
	}

	private void initListeners() {
		play_pause.setOnClickListener(this);
		cancel.setOnClickListener(this);
		webview_close.setOnClickListener(this);
		broswe.setOnClickListener(this);
		bookMarkDeal.setOnClickListener(this);
		addToPassbook.setOnClickListener(this);
		btnTerms.setOnClickListener(this);
		videoplay.setOnClickListener(this);
		video_close.setOnClickListener(this);
	}

	/**
	 * Plays the beacon sound; a failure to start is only logged so the page still opens.
	 */
	private void playSound() {
		try {
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rewinds the sound once it has played through so it can play again.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.seekTo(0);
			}

		});
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_terms:
			if (layTerms.getVisibility() == View.GONE)
				layTerms.setVisibility(View.VISIBLE);
			// The terms come as an HTML fragment, so they are wrapped in a minimal document before
			// loading with an empty base URL.
			String html = "<html><head></head><body>" + MyDealAdapter.oneRecord.get("readTerms") + "</body></html>";
			mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
			break;
		case R.id.play_pause:
			prepareVideo();
			break;
		case R.id.close:
			onBackPressed();
			break;
		case R.id.bookmark_deal:
			// Whether this is a bookmark or an unbookmark is read from the button's current label,
			// which appendData and parseResponse keep in step with the record's is_bookmark value.
			if (!bookMarkDeal.getText().toString().contains("Unbookmark")) {
				type = "add";
				doAddToBookmark(MyDealAdapter.oneRecord.get("id"));
			} else {
				type = "delete";
				doDeleteBookmark(MyDealAdapter.oneRecord.get("id"));
			}
			break;
		case R.id.addToPassbook:
			// An empty type sends the reply down parseResponse's add-to-pass path.
			type = "";
			doAddToPass(MyDealAdapter.oneRecord.get("workorder_id"));
			break;
		case R.id.webview_close:
			if (layTerms.getVisibility() == View.VISIBLE)
				layTerms.setVisibility(View.GONE);
			break;
		case R.id.broswe:
			if (layWebVideo.getVisibility() == View.VISIBLE)
				layWebVideo.setVisibility(View.GONE);
			// Stopping, blanking and reloading the web player clears the loaded video page from it
			// before the deal's video link opens in an external app.
			if (videoWebView != null) {
				videoWebView.stopLoading();
				videoWebView.loadUrl("");
				videoWebView.reload();
			}

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyDealAdapter.oneRecord.get("videokey")));
			startActivity(browserIntent);
			break;
		case R.id.video_close:
			if (layWebVideo.getVisibility() == View.VISIBLE)
				layWebVideo.setVisibility(View.GONE);
			// Same teardown as for the browse button, so the hidden web player no longer holds the
			// video page.
			if (videoWebView != null) {
				videoWebView.stopLoading();
				videoWebView.loadUrl("");
				videoWebView.reload();
			}
			break;
		default:
			break;
		}
	}

	private void doAddToPass(String workorderid) {
		// Posts the deal's work order ID with the auth key, asking the server to expand the
		// workorderpopup details that parseResponse copies into the pass.
		final HashMap<String, String> params = new HashMap<String, String>();
		final String url = "/api/v1/passes?expand=workorderpopup";
		params.put("workorderid", workorderid);
		// Every request is guarded by the connectivity check; offline, only an alert appears and
		// type keeps its new value.
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(DealFullInfo.this, "POST", new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					parseResponse(result);
				}
			}, params);
			connection.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	private void doAddToBookmark(String dealID) {
		final HashMap<String, String> params = new HashMap<String, String>();
		final String url = "/api/v1/bookmarkdeals";
		// The deal ID travels in the POST body, while doDeleteBookmark puts it in the URL path and
		// sends no parameters.
		params.put("deal_id", dealID);
		
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(DealFullInfo.this, "POST", new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					parseResponse(result);
				}
			}, params);
			connection.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	private void doDeleteBookmark(String dealID) {
		final String url = "/api/v1/bookmarkdeals/" + dealID;
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(DealFullInfo.this, "DELETE", new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					parseResponse(result);
				}
			}, null);
			connection.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	private String readInputStreamToString(HttpURLConnection connection) {
		String result = "";
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		try {
			int statusCode = connection.getResponseCode();
			if (statusCode >= 200 && statusCode < 400) {
				// Create an InputStream in order to extract the response
				// object

				is = connection.getInputStream();
			} else {
				is = connection.getErrorStream();
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";

			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}

			result = sb.toString();

		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * A browsercheck of "1" sends the video link to an external app. Otherwise YouTube and Vimeo
	 * links are first resolved to a stream URL, and any other key is played as a direct media URL.
	 */
	private void prepareVideo() {
		if (!MyDealAdapter.oneRecord.get("browsercheck").equals("") && !MyDealAdapter.oneRecord.get("browsercheck").equals("null") && MyDealAdapter.oneRecord.get("browsercheck").equals("1")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyDealAdapter.oneRecord.get("videokey")));
			startActivity(browserIntent);
		} else {
			if (MyDealAdapter.oneRecord.get("videokey").contains("youtu")) {
				String videoID = "";
				String videoKey = MyDealAdapter.oneRecord.get("videokey");
				// Watch, embed and feed style links go to one ID extractor; every other YouTube
				// form, such as a short link, goes to the other.
				if (videoKey.contains("watch?v") || videoKey.contains("com/embed/") || videoKey.contains("feeds/api/videos/"))
					videoID = RegulerExp.extractYoutubeVideoId(videoKey);
				else
					videoID = RegulerExp.extractYTId(videoKey);

				// A null result means no usable ID, so the web player is used without calling the
				// API.
				YouTubeId mYID = VideoUtil.isExecutable(videoID);
				if (mYID != null) {
					YoutubeVideoAPI api = new YoutubeVideoAPI(DealFullInfo.this, new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {
							// An empty stream URL from the lookup means no playable stream, so the
							// page-based player takes over.
							if (!result.isEmpty())
								playVideo(result);
							else
								showWebVideoPlayer();
						}
					}, 1);
					api.execute(mYID);
				} else
					showWebVideoPlayer();
			} else if (MyDealAdapter.oneRecord.get("videokey").contains("vimeo")) {
				// The Vimeo ID is the text after the last slash; for example, a key ending in
				// "/12345" gives "12345".
				String vimeoID = MyDealAdapter.oneRecord.get("videokey").substring(MyDealAdapter.oneRecord.get("videokey").lastIndexOf("/") + 1, MyDealAdapter.oneRecord.get("videokey").length());
				VideoAPICall api = new VideoAPICall(DealFullInfo.this, new AsyncTaskCompleteListener() {
					@Override
					public void onTaskComplete(String result) {
						if (!result.isEmpty())
							playVideo(result);
						else
							showWebVideoPlayer();
					}
				}, 2);
				api.execute(vimeoID);

			} else {
				// Keys that match neither service are treated as URLs the native player can open
				// directly.
				playVideo(MyDealAdapter.oneRecord.get("videokey"));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The sound plays on each start, including when the user returns to this screen, but only
		// while the session setting allows it.
		if (session.isBeaconSoundOn())
			playSound();
	}

	@Override
	protected void onDestroy() {
		// Releases the native player and clears the reference so a later playSound call cannot use
		// a released instance.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void appendData() {

		// display poster or video
		if (!MyDealAdapter.oneRecord.get("videokey").equals("") && !MyDealAdapter.oneRecord.get("videokey").equals("null")) {
			layImg.setVisibility(View.GONE);
			layVideo.setVisibility(View.VISIBLE);
			// videoImage
			imgLoader.DisplayImage(MyDealAdapter.oneRecord.get("videoImage"), imgBG);
			imgBG.setVisibility(View.VISIBLE);
		}
		else if (!MyDealAdapter.oneRecord.get("photo").equals("") && !MyDealAdapter.oneRecord.get("photo").equals("null")) {
			imgLoader.DisplayImage(MyDealAdapter.oneRecord.get("photo"), itemImage);
			layVideo.setVisibility(View.GONE);
			layImg.setVisibility(View.VISIBLE);
		} else if (!MyDealAdapter.oneRecord.get("videoImage").equals("") && !MyDealAdapter.oneRecord.get("videoImage").equals("null")) {
			imgLoader.DisplayImage(MyDealAdapter.oneRecord.get("videoImage"), itemImage);
			layVideo.setVisibility(View.GONE);
			layImg.setVisibility(View.VISIBLE);
		} else {
			layVideo.setVisibility(View.GONE);
			layImg.setVisibility(View.VISIBLE);
			noBanner.setVisibility(View.VISIBLE);
		}
		
		if (!MyDealAdapter.oneRecord.get("logo").equals("null") && !MyDealAdapter.oneRecord.get("logo").equals("")){
			imgLoader.DisplayImage(MyDealAdapter.oneRecord.get("logo"), logo);
		}
			
		// deal title
		if (!MyDealAdapter.oneRecord.get("offerTitle").equals("") && !MyDealAdapter.oneRecord.get("offerTitle").equals("null"))
			deals.setText(MyDealAdapter.oneRecord.get("offerTitle"));

		if (MyDealAdapter.oneRecord.containsKey("advertiserName")) {
			if (!MyDealAdapter.oneRecord.get("advertiserName").equals("null") && !MyDealAdapter.oneRecord.get("advertiserName").equals("")) {
				ItemName.setText(MyDealAdapter.oneRecord.get("advertiserName"));
			}
		}
		
		// An offernow of "0" means no price, so the offer text is shown larger in its place.
		// Otherwise, for example, offernow "5" and offerwas "10" show "$5" next to a
		// struck-through "$10".
		if(MyDealAdapter.oneRecord.get("offernow").equals("0")){
			newPrice.setTextSize(18);
			newPrice.setText(MyDealAdapter.oneRecord.get("offerText"));
			oldPrice.setText("");
		}else{
		
			
			if(!MyDealAdapter.oneRecord.get("offernow").equals("") && !MyDealAdapter.oneRecord.get("offernow").equals("null")){
				newPrice.setText("$"+ MyDealAdapter.oneRecord.get("offernow"));
			}else{
					newPrice.setText("");
				}
			oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			if(!MyDealAdapter.oneRecord.get("offerwas").equals("") && !MyDealAdapter.oneRecord.get("offerwas").equals("null")){
				oldPrice.setText("$"+MyDealAdapter.oneRecord.get("offerwas"));
			}else{
				oldPrice.setText("");
			}
		}
		
		

		// Only "yes" or "no", in any case, changes the button; any other value keeps the layout's
		// default label.
		if (MyDealAdapter.oneRecord.containsKey("is_bookmark")) {

			if (MyDealAdapter.oneRecord.get("is_bookmark").equalsIgnoreCase("no")) {
				bookMarkDeal.setText("Bookmark this deal");
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
			} else if (MyDealAdapter.oneRecord.get("is_bookmark").equalsIgnoreCase("yes")) {
				bookMarkDeal.setText("Unbookmark this deal");
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);

			}
		}
	}

	private void parseResponse(String result) {

		// A delete reply arrives as a bare HTTP status code string, while add and pass replies are
		// JSON objects with a status field.
		if (type.equals("delete")) {
			// A 204 means the bookmark is gone, so the label, icon and shared record switch back
			// to unbookmarked.
			if (Integer.parseInt(result) == 204) {
				bookMarkDeal.setText("Bookmark this deal");
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
				MyDealAdapter.oneRecord.remove("is_bookmark");
				MyDealAdapter.oneRecord.put("is_bookmark", "no");
				MyDealAdapter.data.set(MyDealAdapter.data.indexOf(MyDealAdapter.oneRecord),MyDealAdapter.oneRecord);
				// In the bookmarked-only list the deal no longer belongs, so it is removed from
				// the adapter data and this screen closes.
				if(MyDealAdapter.isBookmarkedDeals){
					MyDealAdapter.data.remove(MyDealAdapter.data.indexOf(MyDealAdapter.oneRecord));
					finish();
				}
			} else if (Integer.parseInt(result) == 404) {
				alertManager.showDialog("Unable to execute your process. Please try again after sometime", false, false);
			} 
	
		} else {
			//add to bookmarks and add to pass 
			try {
				JSONObject outterJson = new JSONObject(result);
				// Status 200 is a success for both add requests; type then decides between the
				// bookmark toggle and building a pass.
				if (outterJson.getInt("status") == 200) {
					if(type.equals("add")){
						bookMarkDeal.setText("Unbookmark this deal");
						bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
						MyDealAdapter.oneRecord.remove("is_bookmark");
						MyDealAdapter.oneRecord.put("is_bookmark", "yes");
						MyDealAdapter.data.set(MyDealAdapter.data.indexOf(MyDealAdapter.oneRecord),MyDealAdapter.oneRecord);
						
					}else{//add to pass
						
						// Copies the new pass's fields into a map for the wallet screen. Values
						// that may be non-string JSON are read with get().toString().
						JSONObject object = outterJson.getJSONObject("data");
						HashMap<String, String> passMap = new HashMap<String, String>();
						passMap.put("id", object.getString("id"));
						passMap.put("user_id", object.getString("user_id"));
						passMap.put("store_id", object.getString("store_id"));
						passMap.put("workorder_id", object.get("workorder_id").toString());
						passMap.put("workordername", object.getString("workordername"));
						passMap.put("brandLogo", object.getString("brandLogo"));
						passMap.put("brandName", object.getString("brandName"));
						passMap.put("brandAddress", object.getString("brandAddress"));
						passMap.put("passUrl", object.getString("passUrl"));
						
						// type and workorderpopup are optional in the reply and are copied only
						// when present; a missing required field raises JSONException, which is
						// logged and leaves the screen as it was.
						if (object.has("type"))
							passMap.put("type", object.getString("type"));
						
						if (object.has("workorderpopup")) {
							passMap.put("sspMoreinfo", object.getJSONObject("workorderpopup").getString("sspMoreinfo"));
							passMap.put("readTerms", object.getJSONObject("workorderpopup").getString("readTerms"));
							passMap.put("expire date", object.getJSONObject("workorderpopup").getString("expire date"));
							passMap.put("buynow", object.getJSONObject("workorderpopup").get("buynow").toString());
							// total
							passMap.put("total", object.getJSONObject("workorderpopup").get("total").toString());
							// freeCount
							passMap.put("freecount", object.getJSONObject("workorderpopup").get("freecount").toString());
							// count
							passMap.put("count", object.getJSONObject("workorderpopup").get("count").toString());
							// stampCardUsed
							passMap.put("Stampcardused", object.getJSONObject("workorderpopup").get("Stampcardused").toString());
							// offerTitle
							passMap.put("offerTitle", object.getJSONObject("workorderpopup").getString("offerTitle"));
							// offerText
							passMap.put("offerText", object.getJSONObject("workorderpopup").getString("offerText"));
							// offerwas
							passMap.put("offerwas", object.getJSONObject("workorderpopup").getString("offerwas"));
							// offernow
							passMap.put("offernow", object.getJSONObject("workorderpopup").getString("offernow"));
							// logo
							passMap.put("logo", object.getJSONObject("workorderpopup").getString("logo"));
							// photo
							passMap.put("photo", object.getJSONObject("workorderpopup").getString("photo"));
							// videokey
							passMap.put("videokey", object.getJSONObject("workorderpopup").getString("videokey"));
							// videoImage
							passMap.put("videoImage", object.getJSONObject("workorderpopup").getString("videoImage"));

							// Event Venue
							passMap.put("eventVenue", object.getJSONObject("workorderpopup").get("eventVenue").toString());
							// Event Date
							passMap.put("eventDate", object.getJSONObject("workorderpopup").get("eventDate").toString());
							// Ticket Info
							passMap.put("ticketinfo", object.getJSONObject("workorderpopup").get("ticketinfo").toString());
							
						}
						
						// The pass map is serializable, so it travels in the fragment arguments
						// under "pass_data".
						Bundle bundle = new Bundle();
						bundle.putString("title", "My Passes");
						bundle.putSerializable("pass_data", passMap);
						launchFragment(new WalletListActivity(), bundle);
					}
				} else if (outterJson.getInt("status") == 422) {
					showAlert("Alert!", outterJson.getString("message"), MyDealAdapter.oneRecord.get("workorder_id"), MyDealAdapter.oneRecord.get("store_id"));
				} else {
					// Any other status is expected to carry its error text in the first element of
					// the data array.
					alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a dialog that cannot be dismissed except with OK. The OK button opens the wallet
	 * fragment, with a flag chosen from the server message: "redeem_pass" for an already redeemed
	 * pass, "ticket" for an already redeemed event ticket, otherwise "pass".
	 */
	public void showAlert(String title, final String message, final String workorderId, final String storeID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				if (message.contains("You have already redeemed that pass"))
					bundle.putString("redeem_pass", "");
				else if (message.contains("You have already redeemed that event ticket"))
					bundle.putString("ticket", "");
				else
					bundle.putString("pass", "");

				bundle.putString("store_id", storeID);
				bundle.putString("workorderId", workorderId);
				launchFragment(new MyWallets(), bundle);
			}
		});
		builder.show();

	}

	/**
	 * Closes this activity first, then swaps the given fragment into MainActivity's container
	 * through its static FragmentManager and adds the change to the back stack.
	 */
	private void launchFragment(Fragment fragment, Bundle bundle) {
		finish();

		String backStateName = "order";
		FragmentManager fragmentManager = MainActivity.fragmentManager;
		fragment.setArguments(bundle);
		// commitAllowingStateLoss avoids the exception a plain commit throws if the host's state
		// has already been saved.
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commitAllowingStateLoss();

	}

	/**
	 * Starts native playback of the given URL with a spinner until the player is prepared. A
	 * failure to set the URI, or a later player error, switches to the web player.
	 */
	public void playVideo(String url) {
		play_pause.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		try {
			Uri video = Uri.parse(url);
			videoplay.setActivity(DealFullInfo.this);
			videoplay.setShouldAutoplay(true);
			videoplay.setVideoURI(video);

		} catch (Exception e) {
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			imgBG.setVisibility(View.VISIBLE);
			showWebVideoPlayer();
		}
		videoplay.requestFocus();
		// Playback starts only once preparation completes; then the spinner and poster are hidden.
		videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				imgBG.setVisibility(View.GONE);
				mp.start();
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// The spinner follows buffering start and end. Returning false for any
						// other info code leaves that event unhandled.
						switch (what) {
						case MediaPlayer.MEDIA_INFO_BUFFERING_START:
							progressBar.setVisibility(View.VISIBLE);
							break;
						case MediaPlayer.MEDIA_INFO_BUFFERING_END:
							progressBar.setVisibility(View.GONE);
							break;
						case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							progressBar.setVisibility(View.GONE);
							break;
						default:
							return false;
						}
						return true;
					}
				});
			}// onPrepared
		});

		// On completion the poster and play button return, any open web player is torn down, and
		// the video layout is reset so the next tap can prepare again.
		videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				imgBG.setVisibility(View.VISIBLE);
				play_pause.setVisibility(View.VISIBLE);

				if (layWebVideo.getVisibility() == View.VISIBLE) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
					layWebVideo.setVisibility(View.GONE);
				}

				if (videoplay.isFullscreen())
					videoplay.setFullscreen(!videoplay.isFullscreen() ? true : false);
				videoplay.reset();
			}
		});

		videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, which keeps the player from also
				// calling the completion listener.
				showWebVideoPlayer();
				return true;
			}
		});

	}

	/**
	 * Resets the native player to IDLE and shows the poster and play button again, so the user can
	 * still retry natively. It then loads the raw video link into the in-page WebView.
	 */
	private void showWebVideoPlayer() {
		videoplay.reset();
		videoplay.setCurrentState(FullscreenVideoView.State.IDLE);
		progressBar.setVisibility(View.GONE);
		imgBG.setVisibility(View.VISIBLE);
		play_pause.setVisibility(View.VISIBLE);
		layWebVideo.setVisibility(View.VISIBLE);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to a browser app.
		videoWebView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = videoWebView.getSettings();
		// JavaScript, pop-up windows, plugins and a WebChromeClient are enabled so hosted video
		// pages can run their own players.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		videoWebView.setWebChromeClient(new WebChromeClient());
		videoWebView.loadUrl(MyDealAdapter.oneRecord.get("videokey"));
	}

}
