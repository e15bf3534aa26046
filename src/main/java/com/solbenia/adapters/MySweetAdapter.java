/*
 * Adapter that fills a list of deal rows from maps of strings and, when a row's image or redeem
 * button is tapped, opens a detail dialog. The dialog picks a banner (video poster, photo or
 * fallback), shows the points left after redeeming, and plays the deal video natively or in a web
 * view. Redeeming fetches the product, writes it (and any combo product) to the local cart, then
 * swaps in the wallet fragment. showDetails stores the tapped row in oneRecord and the dialog in
 * mDialog, and parseResponse later reads both to update bookmark state or open a pass. The list
 * itself is the caller's list, changed in place.
 */
package com.solbenia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.WalletListActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.AutoLoad;
import com.solbenia.apis.RestAPICall;
import com.solbenia.apis.VideoAPICall;
import com.solbenia.apis.YoutubeVideoAPI;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.BookMarkedDeals;
import com.solbenia.fragments.MyDeals;
import com.solbenia.fragments.MyWallets;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.FullscreenVideoView;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RegulerExp;
import com.solbenia.video.VideoUtil;
import com.solbenia.video.YouTubeId;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MySweetAdapter extends BaseAdapter {
	
	/**
	 * Used both as a Context and, by cast, as an Activity and a MainActivity, so the adapter must
	 * be built with a MainActivity or the dialog, video and fragment code throws
	 * ClassCastException.
	 */
	Context context; 
	 /**
	  * The caller's own list, not a copy; parseResponse edits and removes its entries directly
	  * before notifyDataSetChanged.
	  */
	 ArrayList<HashMap<String, String>> data; 
	 LayoutInflater inflator;
	 ImageLoader imgLoader;
	 AutoLoad mAutoLoadListener;
	 
	 DatabaseHelper dbHelper;
		
		AlertManager alertManager; 
		
		InternetReachability internet;
		

		SessionManager session;
		 
		/**
		 * Filled from the session on each showDetails call; its "id" and "auth_key" entries feed
		 * the cart insert and the product request.
		 */
		HashMap<String, String> userInfo;
		
		/**
		 * The row last opened in the dialog, held by reference so that data.indexOf in
		 * parseResponse finds that same list entry.
		 */
		HashMap<String, String> oneRecord;
		
		/**
		 * When non-null, a bookmark delete also removes the row from the list, not just its flag.
		 */
		BookMarkedDeals frag =null;
		
	/**
	 * Shared with the error callback in playVideo, which passes this field rather than the method
	 * parameter to the web fallback.
	 */
	FullscreenVideoLayout mVideoView;
	
	/**
	 * Chooses the branch in parseResponse: "delete" expects a bare status code, "add" a bookmark
	 * reply, anything else a pass reply.
	 */
	String type ="";
	
	/**
	 * The detail dialog currently open; the redeem flow and parseResponse dismiss it through this
	 * field.
	 */
	Dialog mDialog;
	/**
	 * The ImageLoader and DatabaseHelper are built once here and reused for every row and dialog.
	 */
	public MySweetAdapter(Context context, ArrayList<HashMap<String, String>> data,	AutoLoad autoloadListener,BookMarkedDeals frag) {
		this.context = context; 
		this.data = data;
		imgLoader= new ImageLoader(context);
		mAutoLoadListener = autoloadListener;
		this.frag = frag;
		dbHelper = new DatabaseHelper(this.context);
		inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return data.size();

	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Every row reports id 0, so list selection cannot tell rows apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; stored as the
	 * row's tag.
	 */
	static class ViewHolderItem {
		
		RelativeLayout middle_layout;
		TextView points;
		ImageView itemImage;
		ImageView logo;
		TextView ItemName;
		TextView bookmark_icon;
		TextView noBanner;
		TextView newPrice;
		TextView deals;
		TextView redeem;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolderItem viewHolder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder attached; otherwise the holder comes back from the tag.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.adapter_mysweets, null);
			viewHolder = new ViewHolderItem();

			viewHolder.middle_layout= (RelativeLayout) convertView.findViewById(R.id.middle_layout);
			viewHolder.points = (TextView) convertView.findViewById(R.id.points);
			viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
			viewHolder.ItemName = (TextView) convertView.findViewById(R.id.itemName);
			viewHolder.bookmark_icon = (TextView) convertView.findViewById(R.id.book_icon);
			viewHolder.noBanner = (TextView) convertView.findViewById(R.id.no_Banner);
			viewHolder.newPrice = (TextView) convertView.findViewById(R.id.newPrice);
			viewHolder.deals = (TextView) convertView.findViewById(R.id.deals);
			viewHolder.redeem = (TextView) convertView.findViewById(R.id.redeem);
			convertView.setTag(viewHolder);
		
		} else {

			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// The row map must carry mainPhotoUpload, logo and offerTitle, since each is read with
		// equals and a missing key throws NullPointerException.
		final HashMap<String, String> map = (HashMap<String, String>) getItem(position);
		if (map != null) {

			// The middle layout is shown only on the first row; the explicit GONE is needed
			// because a recycled first-row view may arrive at another position.
			if (position == 0) {
				viewHolder.middle_layout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.middle_layout.setVisibility(View.GONE);
			}
			viewHolder.points.setText(map.get("totalpoints"));
			
			// The literal text "null" is treated the same as an empty value, here and in the other
			// image and text checks.
			if (!map.get("mainPhotoUpload").equals("") && !map.get("mainPhotoUpload").equals("null")) {
				imgLoader.DisplayImage(map.get("mainPhotoUpload"),viewHolder.itemImage);
				viewHolder.noBanner.setVisibility(View.GONE);
			} else {
				viewHolder.noBanner.setVisibility(View.VISIBLE);

			}
			
			if (!map.get("logo").equals("") && !map.get("logo").equals("null")) {
				imgLoader.DisplayImage(map.get("logo"), viewHolder.logo);

			}
			
			// The bookmark icon is only touched when the key exists, so rows without it keep
			// whatever visibility the recycled view had.
			if (map.containsKey("is_bookmark")) {
				if (map.get("is_bookmark").equalsIgnoreCase("yes")) {
					viewHolder.bookmark_icon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.bookmark_icon.setVisibility(View.GONE);
				}
			}
	
			if (!map.get("offerTitle").equals("") && !map.get("offerTitle").equals("null")) {
				viewHolder.deals.setText(map.get("offerTitle"));
			}
			
			viewHolder.ItemName.setText(map.get("advertiserName"));
			
			
			
			viewHolder.newPrice.setText(map.get("dealpoints"));
			
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500); // You can manage the blinking time with this
									// parameter
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);

			// The image and the redeem label both open the same detail dialog for this row's map.
			viewHolder.itemImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDetails(map);
				}
			});
			
				
				viewHolder.redeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDetails(map);
					}
				});
				
				
			// Rendering the last row while MyDeals.hasMore is set asks the listener for the next
			// page; with 20 rows this fires when position 19 is drawn, and again on each redraw of
			// that row while the flag stays true.
			if (MyDeals.hasMore && position == (data.size() - 1)) {
				
				mAutoLoadListener.onAutoLoadEventFire();
				
			}

		}

		return convertView;

	}
	
	/**
	 * Builds a fresh dialog per tap and wires every control in it; the alert, reachability and
	 * session helpers are recreated here, so they exist only after the first tap.
	 */
	private void showDetails(final HashMap<String, String> data) {
		
		alertManager = new AlertManager(context);
		
		internet = new InternetReachability(context);

		session = new SessionManager(context);

		userInfo = session.getUserDetails();
		
		// Saved for parseResponse, which needs to know which row a later reply belongs to.
		oneRecord = data;
		
		// The transparent background and no-title feature are set before setContentView, since a
		// window feature cannot be requested after content is added.
		mDialog =new Dialog((Activity) context,R.style.DialogSlideAnim);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.setContentView(R.layout.dialog_mysweet);

		ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);
		ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);

		final ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
		
		final RelativeLayout layWebVideo =(RelativeLayout) mDialog.findViewById(R.id.lay_r_video);

		final RelativeLayout layImg = (RelativeLayout) mDialog.findViewById(R.id.lay_img);

		final RelativeLayout layVideo = (RelativeLayout) mDialog.findViewById(R.id.lay_video);
		
		final ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
		
		mVideoView= (FullscreenVideoLayout) mDialog.findViewById(R.id.VideoView);
		
		final ImageView play_pause= (ImageView) mDialog.findViewById(R.id.play_pause);
		
		final ImageView imgBG =(ImageView) mDialog.findViewById(R.id.bg);

		final ImageView video_close= (ImageView) mDialog.findViewById(R.id.video_close);
		
		final TextView broswe =(TextView) mDialog.findViewById(R.id.broswe);
		
		final ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);

		final TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);

		final TextView noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);

		final TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);

		final TextView points = (TextView) mDialog.findViewById(R.id.points);

		final TextView deals = (TextView) mDialog.findViewById(R.id.deals);

		final TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);

		final TextView redeem = (TextView) mDialog.findViewById(R.id.redeem);

		final RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);

		final WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);
		
		final WebView videoWebView = (WebView) mDialog.findViewById(R.id.video_webView);
		

		// An empty click handler on the video view, so taps on it do nothing here.
		mVideoView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		// Media is chosen in the order videokey, photo, videoImage; for example with no video,
		// photo "null" and a videoImage URL, the poster is drawn into the plain image layout
		// instead of the video layout.
		if (!data.get("videokey").equals("")
				&& !data.get("videokey").equals("null")) {

			layImg.setVisibility(View.GONE);

			layVideo.setVisibility(View.VISIBLE);

			imgLoader.DisplayImage(data.get("videoImage"), imgBG);
			imgBG.setVisibility(View.VISIBLE);
			
		} else if (!data.get("photo").equals("")
				&& !data.get("photo").equals("null")) {

			imgLoader.DisplayImage(data.get("photo"), itemImage);

			layVideo.setVisibility(View.GONE);

			layImg.setVisibility(View.VISIBLE);

		} else if (!data.get("videoImage").equals("")
				&& !data.get("videoImage").equals("null")) {

			imgLoader.DisplayImage(data.get("videoImage"), itemImage);

			layVideo.setVisibility(View.GONE);

			layImg.setVisibility(View.VISIBLE);

		} else {

			layVideo.setVisibility(View.GONE);

			layImg.setVisibility(View.VISIBLE);

			noBanner.setVisibility(View.VISIBLE);

		}

		
		// Unlike the row view, advertiserName is guarded with containsKey here, so a map without
		// it leaves the dialog title untouched.
		if (!data.get("logo").equals("null")
				&& !data.get("logo").equals("")) {
			imgLoader.DisplayImage(data.get("logo"), logo);

		} 
		
		if (!data.get("offerTitle").equals("")
				&& !data.get("offerTitle").equals("null")) {
			deals.setText(data.get("offerTitle"));

		}
		
		
		if(data.containsKey("advertiserName"))
		{
			if(!data.get("advertiserName").equals("null") && !data.get("advertiserName").equals("")){
				ItemName.setText(data.get("advertiserName"));
			}
		}
		
		
		newPrice.setText(data.get("dealpoints"));
		
		// Both balances must be present before parsing; with total 120 and deal 80 the text reads
		// "You'll have 40.0 points left!", while total 50 and deal 80 gives "You have 50.0
		// points.", the ".0" coming from double-to-string concatenation.
		if (!data.get("totalpoints").equals("") && !data.get("totalpoints").equals("null") && !data.get("dealpoints").equals("") && !data.get("dealpoints").equals("null")) {
			double total = Double.parseDouble(data.get("totalpoints"));
			double deals1 = Double.parseDouble(data.get("dealpoints"));
			if (total >= deals1) {

				double minus = total - deals1;
				points.setText("You'll have " + minus + " points left!");

			} else {
				points.setText("You have " + total + " points.");

			}
		}
		
		// Hides the web video layer and replaces its page with an empty load followed by a reload,
		// so the embedded page is dropped rather than only hidden.
		video_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(layWebVideo.getVisibility()==View.VISIBLE){
				layWebVideo.setVisibility(View.GONE);
				}
				
				if (videoWebView != null) {
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}
				
			}
		});
		// Runs the same web-player teardown as the close button, then hands videokey to any
		// activity handling ACTION_VIEW for that URI.
		broswe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	         
				if(layWebVideo.getVisibility()==View.VISIBLE){
					layWebVideo.setVisibility(View.GONE);
					}
					
					if (videoWebView != null) {
						videoWebView.stopLoading();
						videoWebView.loadUrl("");
						videoWebView.reload();
					}
					
				
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(data.get("videokey")));
				context.startActivity(browserIntent);
			}
		});
		
		// Redeeming needs enough points, a connection and a 200 reply from the product endpoint;
		// only then is the cart written and the wallet screen shown.
		redeem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// this is to redeem the Deals
				
				if (data.get("totalpoints").equals("") || data.get("totalpoints").equals("null") || data.get("dealpoints").equals("") || data.get("dealpoints").equals("null")) {
					// A missing or literal "null" balance ends the tap without any message, before
					// parseDouble could be reached.
					return;
				}
				double total = Double.parseDouble(data.get("totalpoints"));
				double deals = Double.parseDouble(data.get("dealpoints"));
				if ( total >= deals) {
					
					// The dialog closes before the request starts, so later errors surface as
					// alerts over the list, not inside the dialog.
					mDialog.dismiss();
					
					// The product path is built from the row's workorder_id; the auth_key from the
					// session goes along as the second execute argument.
					String endPoing ="/api/v1/products/"+data.get("workorder_id");
					
					if (internet.isConnected()){
					    
						RestAPICall mConn = new RestAPICall(context, "GET",
								new AsyncTaskCompleteListener() {

									@Override
									public void onTaskComplete(String result) {
										
										try {
											
											JSONObject outterJson = new JSONObject(result);
											// Only status 200 writes to the cart; any other status
											// shows a generic error, and a malformed reply throws
											// JSONException, which is only printed.
											if(outterJson.getInt("status")==200){
												
												JSONObject innerJSON = outterJson.getJSONObject("data");
												 
												// The effectedtprice value is passed in two argument
												// slots; numeric fields are read with
												// get().toString() so they parse whether the JSON
												// holds numbers or strings.
												dbHelper.addToCart(userInfo.get("id"),data.get("workorder_id"), Integer.parseInt(innerJSON.getString("id")),
														innerJSON.getString("name"), innerJSON.getString("description"), innerJSON.getString("qty"), 
														Double.parseDouble(innerJSON.get("effectedtprice").toString()), 
														Double.parseDouble(innerJSON.get("effectedtprice").toString()), 
														innerJSON.getString("image"), innerJSON.getString("store_id"), 
														innerJSON.getString("brandName"), innerJSON.getString("brandLogo"), "", Double.parseDouble(innerJSON.get("discountprice").toString()), Double.parseDouble(innerJSON.get("price").toString()), Double.parseDouble(innerJSON.get("actualprice").toString()),innerJSON.get("dealCount").toString(),innerJSON.get("offertitle").toString());
												
												
												// A combo is added only when comboProduct is a JSON
												// object, so a missing key, a null or a plain string
												// skips it; the combo row gets type "combo", deal
												// count "0" and a 0.0 discount when discountprice is
												// absent.
												if(innerJSON.has("comboProduct")&& ((innerJSON.get("comboProduct") instanceof JSONObject))){
													JSONObject comboJSON = innerJSON.getJSONObject("comboProduct");
												
                                                      dbHelper.addToCart(userInfo.get("id"),data.get("workorder_id"), Integer.parseInt(comboJSON.getString("id")),
                                                    		  comboJSON.getString("name"), comboJSON.getString("description"), comboJSON.getString("qty"), 
															Double.parseDouble(comboJSON.get("effectedtprice").toString()),
															Double.parseDouble(comboJSON.get("effectedtprice").toString()),
															comboJSON.getString("image"), comboJSON.getString("store_id"), 
															comboJSON.getString("brandName"), comboJSON.getString("brandLogo"), "combo",
															comboJSON.has("discountprice")?Double.parseDouble(comboJSON.get("discountprice").toString()):0.0, Double.parseDouble(comboJSON.get("price").toString()), Double.parseDouble(comboJSON.get("actualprice").toString()),"0","Combo Product");
														 
												 }
												
												// The wallet screen receives the store and work
												// order of the redeemed product, with an empty
												// loyalty value.
												Bundle bundle = new Bundle();
												bundle.putString("store_id",  innerJSON.getString("store_id"));
												bundle.putString("workorder_id", data.get("workorder_id"));
												bundle.putString("loyalty", "");
												launchFragment(new MyWallets(), bundle);
												
											}else{
												
												alertManager.showAlert("Error!", "Error, Please try after some time.", false, false);
													
												
											}
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										
										
									}
								}, null);
						
						mConn.execute(endPoing,userInfo.get("auth_key"));
					
					} else{
						
						alertManager.showAlert("Alert!", context.getResources().getString(R.string.no_internet), false, false);
					}
					
				}else{
					alertManager.showAlert("Sorry!", "You don\u00e2\u0080\u0099t have sufficient loyalty points to redeem deals.", false, false);
				}
				
			}
		});

		// Opening the terms panel wraps readTerms in a minimal HTML page and loads it with an
		// empty base URL, so any relative links in the terms do not resolve against a site.
		btnTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.GONE)
					layTerms.setVisibility(View.VISIBLE);
				String html = "<html><head></head><body>" + data.get("readTerms")
						+ "</body></html>";

				mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
			}
		});
		

		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		// Closes only the terms overlay; the dialog itself stays open.
		webview_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.VISIBLE)
					layTerms.setVisibility(View.GONE);
			}
		});

		
		// Playback follows the row's settings: browsercheck "1" opens the link outside the app,
		// links containing "youtu" or "vimeo" are first resolved to a stream URL, and any other
		// link is played directly.
		play_pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// A missing browsercheck is written into the row map as "", so the shared row
				// keeps this key after the first tap.
				if (!data.containsKey("browsercheck")) {
					data.put("browsercheck","");
				}
				if (!data.get("browsercheck").equals("") && !data.get("browsercheck").equals("null")
						&& data.get("browsercheck").equals("1")) {

					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(data.get("videokey")));

					context.startActivity(browserIntent);
					
				} else {
					
					if(data.get("videokey").contains("youtu")){
						
						
						String videoKey = data.get("videokey");
						
						String videoID  ="";
						
						// Long-form links (watch?v, embed and feed paths) use one id extractor;
						// anything else, such as a short share link, uses the other.
						if(videoKey.contains("watch?v")||videoKey.contains("com/embed/")||videoKey.contains("feeds/api/videos/")){

							videoID = RegulerExp.extractYoutubeVideoId(videoKey);
							
						}else{
							videoID = RegulerExp.extractYTId(videoKey);
						}
						
						
						// A null result means no usable id, and the video goes straight to the web
						// player without an API call.
						YouTubeId mYID = VideoUtil.isExecutable(videoID);
						
						if(mYID!=null)
						{
						
						YoutubeVideoAPI api = new YoutubeVideoAPI(context, new AsyncTaskCompleteListener() {

							@Override
							public void onTaskComplete(String result) {
								// A non-empty reply is taken as a playable stream; the original
								// link rides along so a native playback error can still fall back
								// to the web player.
								if (!result.isEmpty()) {
									playVideo(mVideoView ,play_pause, imgBG, progressBar,  layWebVideo , videoWebView , result, data.get("videokey"));
								}else{
									showWebVideoPlayer(mVideoView , play_pause, imgBG, progressBar,  layWebVideo , videoWebView ,data.get("videokey"));
								}
								
							}
						},1);
						api.execute(mYID);
						
						}else{
							showWebVideoPlayer(mVideoView , play_pause, imgBG, progressBar,  layWebVideo , videoWebView ,	data.get("videokey"));
						}
						
					}else if (data.get("videokey").contains("vimeo")) {
						
						String vimeoID = data.get("videokey").substring(data.get("videokey").lastIndexOf("/") + 1, data.get("videokey").length());
						
						VideoAPICall api = new VideoAPICall(context, new AsyncTaskCompleteListener() {

							@Override
							public void onTaskComplete(String result) {
								if (!result.isEmpty()) {
									
									playVideo(mVideoView ,play_pause, imgBG, progressBar,  layWebVideo , videoWebView , result, data.get("videokey"));
								}else{
									showWebVideoPlayer(mVideoView , play_pause, imgBG, progressBar,  layWebVideo , videoWebView ,data.get("videokey"));
								}
							}
						},2);
						api.execute(vimeoID);
						
						
					}else{
						// Other links are used both as the stream and as the fallback, so an error
						// reloads the same URL in the web view.
						String strURL=data.get("videokey");
						playVideo(mVideoView ,play_pause, imgBG, progressBar,  layWebVideo , videoWebView ,	strURL, strURL);
					}
					
				}
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * Plays url in the native video layout and keeps the overlay views in step with the player's
	 * state; actualURL is only used when the player reports an error.
	 */
	public void playVideo(final FullscreenVideoLayout videoplay, final ImageView play_pause,final ImageView imgBG, final ProgressBar progressBar,
			 final RelativeLayout layWebVideo ,final WebView videoWebView , String url,final String actualURL) {
		
		// The play button is hidden and the spinner shown before the URI is set, so the user sees
		// loading until onPrepared runs.
		play_pause.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		// If parsing or setting the URI throws, the spinner is hidden and the poster restored, but
		// the listeners below are still attached.
		try{
		Uri video = Uri.parse(url);
		videoplay.setActivity((Activity) context);
		videoplay.setShouldAutoplay(true);
		videoplay.setVideoURI(video);
		 } catch (Exception e) {
		        e.printStackTrace();
		        progressBar.setVisibility(View.GONE);
		        imgBG.setVisibility(View.VISIBLE);
		    }

		videoplay.requestFocus();

		videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				imgBG.setVisibility(View.GONE);
				mp.start();
				// Buffering start shows the spinner, and buffering end or first rendered frame
				// hides it; other info codes return false so they count as unhandled.
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						boolean result=true;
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
							result=false;
							break;
						}

						return result;
					}
				});
				
			}
		});

		// On completion the poster and play button return, any open web video is torn down,
		// fullscreen is left and the player reset so the next tap starts fresh.
		videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				imgBG.setVisibility(View.VISIBLE);
				play_pause.setVisibility(View.VISIBLE);
				
				if(layWebVideo.getVisibility()==View.VISIBLE){
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
					layWebVideo.setVisibility(View.GONE);
				}
				
				// Inside this check isFullscreen is true, so the ternary always passes false and
				// the layout leaves fullscreen.
				if (videoplay.isFullscreen()) {
					videoplay.setFullscreen(videoplay.isFullscreen() ? false : true);
				}
				videoplay.reset();
			}
		});
		
		videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// fall back to the web player with the original link
				showWebVideoPlayer( mVideoView , play_pause, imgBG, progressBar,  layWebVideo , videoWebView ,	actualURL);
			
				return true;
			}
		});


	}
	/**
	 * Switches from the native player to a web view showing url, leaving the poster and play
	 * button visible beneath it.
	 */
	private void showWebVideoPlayer(final FullscreenVideoLayout videoplay , final ImageView play_pause, final ImageView imgBG, final ProgressBar progressBar, 
			final RelativeLayout layWebVideo , final WebView videoWebView, String url) {
		
		// Resetting and forcing the IDLE state stops any native playback so audio from both
		// players does not overlap.
		videoplay.reset();
		videoplay.setCurrentState(FullscreenVideoView.State.IDLE);
		progressBar.setVisibility(View.GONE);
		imgBG.setVisibility(View.VISIBLE);
		play_pause.setVisibility(View.VISIBLE);
		layWebVideo.setVisibility(View.VISIBLE);
		
		// A plain WebViewClient keeps page navigation inside this web view instead of handing
		// links to another app; JavaScript and plugins are enabled for embedded players.
		videoWebView.setWebViewClient(new WebViewClient());
		videoWebView.getSettings().setJavaScriptEnabled(true);
		
		videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		videoWebView.setWebChromeClient(new WebChromeClient());
		videoWebView.loadUrl(url);
		
	}
	
	/**
	 * Replaces whatever is in frame_container with the given fragment and its arguments, pushing
	 * the change on the back stack so Back returns to the list.
	 */
	private void launchFragment(Fragment fragment,Bundle bundle) {

		String backStateName = "order";
		// Requires the adapter's context to be a MainActivity; any other context throws
		// ClassCastException here.
		FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();

	}
	
	
	
	/**
	 * Handles replies for bookmark deletes, bookmark adds and pass requests, branching on the type
	 * field and reading the row saved in oneRecord.
	 */
	private void parseResponse(String result) {
		
		// For deletes the reply is a bare HTTP code: 204 clears the bookmark flag, 404 shows a
		// retry message, any other code does nothing, and a non-numeric reply throws
		// NumberFormatException.
		if(type.equals("delete")){
			 if(Integer.parseInt(result)==204){
				 
				oneRecord.remove("is_bookmark");
				oneRecord.put("is_bookmark", "no");
				// oneRecord is the same map object as the list entry, so this index lookup finds
				// it; if the row had been removed, indexOf returns -1 and set throws.
				data.set(data.indexOf(oneRecord), oneRecord);
				
				// Only when a bookmark fragment was supplied is the row removed outright and the
				// open dialog closed.
				if (frag != null ) {
					data.remove(data.indexOf(oneRecord));
					if(mDialog!=null && mDialog.isShowing())
					{
						mDialog.dismiss();
					}
				}
				notifyDataSetChanged();
				 
			 }else if(Integer.parseInt(result)==404){
				
				 alertManager.showDialog("Unable to execute your process. Please try again after sometime", false, false);
				 
			 } 
			 
			 
		}else{
			
			
		
		try { 

			JSONObject outterJson = new JSONObject(result);
			// Status 200 either marks the row bookmarked or opens the pass, 422 shows a blocking
			// alert with the server message, and any other status shows the first message from the
			// data array.
			if(outterJson.getInt("status")==200){
				
				if(type.equals("add")){
					
					oneRecord.remove("is_bookmark");
					oneRecord.put("is_bookmark", "yes");
					data.set(data.indexOf(oneRecord), oneRecord);
					notifyDataSetChanged();	
					
				}else{
					
					// Copies the pass fields from the reply into a flat map for the pass screen;
					// the workorderpopup fields are only added when that object is present.
					JSONObject innerJSON = outterJson.getJSONObject("data");
					
					HashMap<String, String> passMap = new HashMap<String, String>();
					
					passMap.put("id", innerJSON.getString("id"));
					passMap.put("user_id", innerJSON.getString("user_id"));
					passMap.put("store_id", innerJSON.getString("store_id"));
					passMap.put("workorder_id", innerJSON.get("workorder_id").toString());
					passMap.put("workordername", innerJSON.getString("workordername"));
					passMap.put("brandLogo", innerJSON.getString("brandLogo"));
					passMap.put("brandName", innerJSON.getString("brandName"));
					passMap.put("brandAddress", innerJSON.getString("brandAddress"));
					passMap.put("passUrl", innerJSON.getString("passUrl"));

					if(innerJSON.has("type")){
						passMap.put("type", innerJSON.getString("type"));
					}
					
					
					if(innerJSON.has("workorderpopup")){
						
						passMap.put("sspMoreinfo", innerJSON.getJSONObject("workorderpopup").getString("sspMoreinfo"));
						passMap.put("readTerms", innerJSON.getJSONObject("workorderpopup").getString("readTerms"));
						passMap.put("expire date", innerJSON.getJSONObject("workorderpopup").getString("expire date"));
						passMap.put("buynow", innerJSON.getJSONObject("workorderpopup").get("buynow").toString());
						passMap.put("total", innerJSON.getJSONObject("workorderpopup").get("total").toString());
						passMap.put("freecount", innerJSON.getJSONObject("workorderpopup").get("freecount").toString());
						passMap.put("count", innerJSON.getJSONObject("workorderpopup").get("count").toString());
						passMap.put("Stampcardused", innerJSON.getJSONObject("workorderpopup").get("Stampcardused").toString());
						passMap.put("offerTitle", innerJSON.getJSONObject("workorderpopup").getString("offerTitle"));
						passMap.put("offerText", innerJSON.getJSONObject("workorderpopup").getString("offerText"));
						passMap.put("offerwas", innerJSON.getJSONObject("workorderpopup").getString("offerwas"));
						passMap.put("offernow", innerJSON.getJSONObject("workorderpopup").getString("offernow"));
						passMap.put("logo", innerJSON.getJSONObject("workorderpopup").getString("logo"));
						passMap.put("photo", innerJSON.getJSONObject("workorderpopup").getString("photo"));
						passMap.put("videokey", innerJSON.getJSONObject("workorderpopup").getString("videokey"));
						passMap.put("videoImage", innerJSON.getJSONObject("workorderpopup").getString("videoImage"));
						
						
						/*
						 * This is for Event ticket
						 */
						
						passMap.put("eventVenue", innerJSON.getJSONObject("workorderpopup").get("eventVenue").toString());
						passMap.put("eventDate", innerJSON.getJSONObject("workorderpopup").get("eventDate").toString());
						passMap.put("ticketinfo", innerJSON.getJSONObject("workorderpopup").get("ticketinfo").toString());
						
						}
					
					// The map is passed as a Serializable under "pass_data", titled "My Passes".
					Bundle bundle = new Bundle();
					bundle.putString("title", "My Passes");
					bundle.putSerializable("pass_data", passMap);
					
					launchFragment(new WalletListActivity(), bundle);
					
				}
				
				
				
			}else if(outterJson.getInt("status")==422){
				 
				// The 422 alert carries the saved row's workorder_id and store_id so its OK button
				// can open the matching wallet.
				showAlert("Alert!", outterJson.getString("message"), oneRecord.get("workorder_id"),oneRecord.get("store_id"));
				
			 }else {
				alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"), false, false);
			}

		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		
		}
	 
	}
	
	/**
	 * Shows a non-cancelable alert whose only OK button opens the wallet screen; the message text
	 * decides which wallet section the bundle marks.
	 */
	public void showAlert(String title, final String message,final String workorderId,final String storeID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity)context);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				
				// The message is matched by substring: "already redeemed that pass" adds the
				// "redeem_pass" key, "already redeemed that event ticket" adds "ticket", and any
				// other message adds "pass".
				if (message.contains("You have already redeemed that pass")) {
					bundle.putString("redeem_pass", "");
				} else if (message.contains("You have already redeemed that event ticket")) {
					bundle.putString("ticket", "");
				}else {
					bundle.putString("pass", "");
				}  
				bundle.putString("store_id", storeID);
				bundle.putString("workorderId", workorderId);
				
				launchFragment(new MyWallets(), bundle);
			}
		});
		builder.show();
	}
}
