/*
 * Shows a beacon-triggered offer as a non-cancelable dialog over this activity, filled from the
 * "data" map passed in the launching intent. onCreate builds the views, picks texts by the "type"
 * code and wires the click handlers. Those handlers call REST methods whose callbacks go through
 * parseResponse, which reads the shared type field to tell add from delete and updates both the
 * labels and the data map. Video playback runs from prepareVideo to playVideo, with a web-view
 * fallback. The close button and goBack both re-arm MainActivity's beacon detection flag after a
 * minute and finish the activity.
 */
package com.solbenia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.apis.VideoAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.FullscreenVideoView;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.RegulerExp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with no layout of its own: all of its UI lives in mDialog, and each flow that ends the
 * dialog also finishes the activity.
 */
public class WorkorderBeaconPopup extends Activity{

	/**
	 * Popup payload read from the "data" extra. Its string values are compared with "" and the
	 * literal "null". parseResponse writes is_bookmark and isSelected back into it, so later
	 * clicks and checks see the current state.
	 */
	HashMap<String, String> data;
	ImageView imgBG, webview_close, video_close;
	ImageLoader imgLoader;
	AlertManager alertManager;
	InternetReachability internet;
	DatabaseHelper dbHelper;
	SessionManager session;
	/**
	 * Session user details. Only auth_key is read here, and it is sent with every REST call below.
	 */
	HashMap<String, String> userInfo = new HashMap<String, String>();
	Dialog mDialog;
	RelativeLayout layImg, layVideo, layTerms, layWebVideo;
	FullscreenVideoLayout mVideoView;
	ImageView play_pause;
	TextView bookMarkDeal, favouriteStore;
	WebView mWebView, videoWebView;
	/**
	 * Pending action, "add" or "delete". The bookmark and favourite click handlers set it just
	 * before a request, and parseResponse reads it when the reply arrives, so it must be set
	 * before any call that ends in parseResponse.
	 */
	String type;
	TextView broswe;
	ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*-------------To retrieve bundle data--------------*/
		data = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		imgLoader = new ImageLoader(this);
		alertManager = new AlertManager(this);
		internet = new InternetReachability(WorkorderBeaconPopup.this);
		dbHelper = new DatabaseHelper(this);
		session = new SessionManager(this);
		userInfo = session.getUserDetails();

		// Titleless dialog with a transparent background (color 0). Because it is not cancelable,
		// Back and outside touches do not close it; only the close button and the action paths end
		// it.
		mDialog = new Dialog(this, R.style.DialogSlideAnim);
		mDialog.setCancelable(false);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_beaconpopup);

		layImg=(RelativeLayout)mDialog.findViewById(R.id.lay_img);
		layVideo=(RelativeLayout)mDialog.findViewById(R.id.lay_video);
		layWebVideo=(RelativeLayout)mDialog.findViewById(R.id.lay_r_video);
		progressBar=(ProgressBar)mDialog.findViewById(R.id.progressBar);
		imgBG=(ImageView)mDialog.findViewById(R.id.bg);
		play_pause=(ImageView)mDialog.findViewById(R.id.play_pause);
		mVideoView=(FullscreenVideoLayout)mDialog.findViewById(R.id.VideoView);

		ImageView cancel=(ImageView)mDialog.findViewById(R.id.close);
		ImageView itemImage=(ImageView)mDialog.findViewById(R.id.itemImage);
		ImageView logo=(ImageView)mDialog.findViewById(R.id.logo);
		TextView ItemName=(TextView)mDialog.findViewById(R.id.itemName);
		TextView title=(TextView)mDialog.findViewById(R.id.title);
		webview_close=(ImageView)mDialog.findViewById(R.id.webview_close);
		TextView noBanner=(TextView)mDialog.findViewById(R.id.no_Banner);
		TextView newPrice=(TextView)mDialog.findViewById(R.id.newPrice);
		bookMarkDeal=(TextView)mDialog.findViewById(R.id.bookmark_deal);
		favouriteStore=(TextView)mDialog.findViewById(R.id.favourite);
		broswe=(TextView)mDialog.findViewById(R.id.broswe);
		TextView oldPrice=(TextView)mDialog.findViewById(R.id.oldPrice);
		TextView deals=(TextView)mDialog.findViewById(R.id.deals);
		TextView btnTerms=(TextView)mDialog.findViewById(R.id.btn_terms);
		layTerms=(RelativeLayout)mDialog.findViewById(R.id.lay_terms);
		mWebView=(WebView)mDialog.findViewById(R.id.webView);
		videoWebView=(WebView)mDialog.findViewById(R.id.video_webView);
		video_close=(ImageView)mDialog.findViewById(R.id.video_close);
		TextView addToPassbook=(TextView)mDialog.findViewById(R.id.addToPassbook);


		// Type codes map to headings: "4" is a ticket, "2" a stamp card, "1" a pass and "5" a
		// store. Any other code keeps the layout's own title.
		if(data.get("type").equals("4")){
			title.setText("MY TICKET");
		}else if(data.get("type").equals("2")){
			title.setText("MY STAMP CARD");
		}else
		if(data.get("type").equals("1")){
			title.setText("MY PASS");
		}else
		if(data.get("type").equals("5")){
			title.setText("MY STORE");
		}
		// Only stores (type 5) get the favourite toggle, and for them the main button leads to the
		// store instead of adding a pass.
		if(data.get("type").equals("5")){
			addToPassbook.setText("GO TO STORE");
			favouriteStore.setVisibility(View.VISIBLE);
		}else{
			favouriteStore.setVisibility(View.GONE);
		}
		// Media is chosen in order: a video key wins, then a photo, and otherwise the no-banner
		// notice shows. For example, videokey "" with photo set shows the photo layout. The video
		// poster comes from videoImage and stays visible until playback starts.
		if (!data.get("videokey").equals("") && !data.get("videokey").equals("null")) {
			layImg.setVisibility(View.GONE);
			layVideo.setVisibility(View.VISIBLE);
			imgLoader.DisplayImage(data.get("videoImage"),imgBG);
			imgBG.setVisibility(View.VISIBLE);

		} else if (!data.get("photo").equals("") && !data.get("photo").equals("null")) {
			imgLoader.DisplayImage(data.get("photo"), itemImage);
			layVideo.setVisibility(View.GONE);
			layImg.setVisibility(View.VISIBLE);
		}else {
			layVideo.setVisibility(View.GONE);
			layImg.setVisibility(View.VISIBLE);
			noBanner.setVisibility(View.VISIBLE);
		}


		if(!data.get("logo").equals("null") && !data.get("logo").equals("")) {
			imgLoader.DisplayImage(data.get("logo"), logo);
		}


	    if (!data.get("offerTitle").equals("") && !data.get("offerTitle").equals("null")) {
			deals.setText(data.get("offerTitle"));
		} 
	    // For non-stores the subtitle prefers brandAddress. Failing that it uses advertiserName,
	    // with eventVenue appended directly and, only when a venue is present, eventDate on a new
	    // line. Stores show advertiserAddress instead.
	    if(!data.get("type").equals("5")){
		if (data.containsKey("brandAddress") && !data.get("brandAddress").equals("null")) {
			ItemName.setText(data.get("brandAddress"));
		} else if (data.containsKey("advertiserName") && !data.get("advertiserName").equals("null")) {
			ItemName.setText(data.get("advertiserName"));
			if (data.containsKey("eventVenue")&&  !data.get("eventVenue").equals("") && !data.get("eventVenue").equals("null")) {
				ItemName.append(data.get("eventVenue"));
				if (data.containsKey("eventDate") && !data.get("eventDate").equals("null") && !data.get("eventDate").equals("")) {
					ItemName.append("\n" + data.get("eventDate"));
				}
			}
		}
	    }else{
		ItemName.setText(data.get("advertiserAddress"));	
	    }
	    // Price area for non-stores: ticketinfo wins; otherwise offernow "0" shows the free-form
	    // text at size 18. Otherwise prices are shown in dollars, so offernow "12" and offerwas
	    // "20" give "$12" beside a struck-through "$20". Stores skip this block entirely.
	    if(!data.get("type").equals("5")){
	    if(data.containsKey("ticketinfo") && !data.get("ticketinfo").equals("null") && !data.get("ticketinfo").equals("")){
	    	newPrice.setTextSize(18);
			newPrice.setText(data.get("ticketinfo"));
			oldPrice.setText("");
		}else if(data.get("offernow").equals("0")){
			newPrice.setTextSize(18);
			newPrice.setText(data.get("text"));
			oldPrice.setText("");
		}else{
	    if(!data.get("offernow").equals("") && !data.get("offernow").equals("null")) {
			newPrice.setText("$"+data.get("offernow"));
		}else{
			newPrice.setText("");
		}
        oldPrice.setPaintFlags(oldPrice.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        if(!data.get("offerwas").equals("") && !data.get("offerwas").equals("null")) {
			oldPrice.setText("$"+data.get("offerwas"));
		}else{
			oldPrice.setText("");
		}
		}
		}


		// The bookmark label and icon come from is_bookmark ("yes" or "no", in any case). After
		// that, the label text itself is the only state the click handler checks. With no
		// is_bookmark key the layout text stays, and types outside 1, 2 and 4 get the icon but
		// keep the layout text.
		if (data.containsKey("is_bookmark")) {

			if (data.get("is_bookmark").equalsIgnoreCase("no")) {
				if (data.get("type").equals("4")) {
					bookMarkDeal.setText("Bookmark this ticket");
				} else if (data.get("type").equals("2")) {
					bookMarkDeal.setText("Bookmark this stamp card");
				} else if (data.get("type").equals("1")) {
					bookMarkDeal.setText("Bookmark this pass");
				}
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
			} else if (data.get("is_bookmark").equalsIgnoreCase("yes")) {
				if (data.get("type").equals("4")) {
					bookMarkDeal.setText("Unbookmark this ticket");
				} else if (data.get("type").equals("2")) {
					bookMarkDeal.setText("Unbookmark this stamp card");
				} else if (data.get("type").equals("1")) {
					bookMarkDeal.setText("Unbookmark this pass");
				}
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
			}
		}

		// Favourite state for stores comes from isSelected. Only exactly "yes" shows the filled
		// star; any other value shows the outline.
		if(data.get("type").equals("5")){
			if(data.get("isSelected").equals("yes")){
				favouriteStore.setText("Unfavourite this store");
				favouriteStore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_icn_hover_blue, 0, 0, 0);
				
			}else{
				favouriteStore.setText("Favourite this store");
				favouriteStore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_icn_blue, 0, 0, 0);
				
			}
		}

		// Chooses add or delete by whether the visible label contains "Unbookmark". Labels set
		// here and in parseResponse must keep that word for the bookmarked state.
		bookMarkDeal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!bookMarkDeal.getText().toString()
						.contains("Unbookmark")) {
					type = "add";
					// Bookmarks use the popup's id, while the pass action below uses workorder_id.
					doAddToBookmark(data.get("id"));
				} else {
					type = "delete";
					doDeleteBookmark(data.get("id"));
				}
			}
		});

		// The same label-driven toggle for store favourites, keyed on the word "Unfavourite" and
		// sending the popup's id.
		favouriteStore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!favouriteStore.getText().toString().contains("Unfavourite")) {
					type = "add";
					doAddFavourite(data.get("id"));
				} else {
					type = "delete";
					doRemoveFavourite(data.get("id"));
				}
			}
		});

		// For stores, closes the dialog and returns store_id to the caller through goBack.
		// Otherwise it posts a pass request and leaves the result to doAddToPass.
		addToPassbook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (data.get("type").equals("5")) {
					mDialog.dismiss();
					goBack("store", null,data.get("store_id"));
				} else {
					doAddToPass(data.get("workorder_id"));
				}
			}
		});

		btnTerms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				
				// Opens the terms panel. readTerms is inserted as raw HTML into the page body, so
				// its markup is rendered rather than shown as text, and each tap loads it again.
				if (layTerms.getVisibility() == View.GONE) {
					layTerms.setVisibility(View.VISIBLE);
				}
				String text = "<html><head>"
						+ "</head><body>" + data.get("readTerms") + "</body></html>";
				mWebView.loadDataWithBaseURL("", text, "text/html", "utf-8", "");
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The Handler is created on the UI thread, so the delayed runnable runs there even
				// after finish(). It only touches the static flag on MainActivity.
				final Handler handler = new Handler();

		            // re-enable beacon detection after one minute
		            handler.postDelayed(new Runnable() {
		              @Override
		              public void run() {
		            	  MainActivity.sendbeacondetectflag = true;
		              }
		          }, 60000);
				
				// The dialog is dismissed before finish so its window closes together with the
				// activity.
				mDialog.dismiss();
				finish();

			}
		});


		video_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the web player and stops its page. Loading an empty URL and then reloading
				// resets the view instead of leaving the old video page loaded.
				if(layWebVideo.getVisibility()==View.VISIBLE){
					layWebVideo.setVisibility(View.GONE);
				}
				if(videoWebView!=null){
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}


			}
		});

		// Tears down the web player the same way, then hands the raw videokey to whichever app
		// handles ACTION_VIEW for that URI.
		broswe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(layWebVideo.getVisibility()==View.VISIBLE){
					layWebVideo.setVisibility(View.GONE);
				}
				if(videoWebView!=null){
					videoWebView.stopLoading();
					videoWebView.loadUrl("");
					videoWebView.reload();
				}

				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(data.get("videokey")));
				startActivity(i);

			}
		});

		// Closing the terms only hides the panel; the HTML stays loaded until the next open
		// replaces it.
		webview_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layTerms.getVisibility() == View.VISIBLE) {
					layTerms.setVisibility(View.GONE);
				}
			}
		});

		// Each tap restarts the whole lookup in prepareVideo. playVideo hides this button until
		// the video finishes or falls back.
		play_pause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

					prepareVideo();

			}
		});

		mDialog.show();
		// Notifies the server only on first creation, so a recreated activity with saved state
		// does not report the same detection again.
		if (savedInstanceState == null) {
			doNotifyWorkorder(data.get("workorder_id"));
		}

	}

	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing keeps Android from reporting a leaked window
		// when the activity is destroyed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Resolves videokey to a playable stream. YouTube and Vimeo links go through VideoAPICall
	 * (mode 1 or 2), and any other key is played as-is. An empty lookup result falls back to the
	 * web player.
	 */
	private void prepareVideo(){

		if (data.get("videokey").contains("youtu")) {

            String videoKey = data.get("videokey");
            String videoID;
            // Full watch, embed and feed URLs use one extractor; other YouTube forms go to
            // extractYTId.
            if (videoKey.contains("watch?v") || videoKey.contains("com/embed/") || videoKey.contains("feeds/api/videos/")) {
                videoID = RegulerExp.extractYoutubeVideoId(videoKey);
            } else videoID = RegulerExp.extractYTId(videoKey);
            VideoAPICall api = new VideoAPICall(WorkorderBeaconPopup.this, new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    if (!result.isEmpty()) playVideo(result);
                    else showWebVideoPlayer();
                }
            }, 1);
            api.execute(videoID);
        } else if (data.get("videokey").contains("vimeo")) {
            String vimeoID = data.get("videokey").substring(data.get("videokey").lastIndexOf("/") + 1, data.get("videokey").length());
            VideoAPICall api = new VideoAPICall(WorkorderBeaconPopup.this, new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    if (!result.isEmpty()) playVideo(result);
                    else showWebVideoPlayer();
                }
            }, 2);
            api.execute(vimeoID);
        } else {
            playVideo(data.get("videokey"));
        }
    }

    /**
     * Plays a stream URI in the custom video layout with autoplay on, showing the spinner until
     * the player is prepared. The listeners registered here drive the spinner, the poster and the
     * fallback.
     */
    public void playVideo(String url) {
		play_pause.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
        try {
			 Uri video = Uri.parse(url);
            mVideoView.setActivity(this);
            mVideoView.setShouldAutoplay(true);
            mVideoView.setVideoURI(video);
        } catch (Exception e) {
            e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			imgBG.setVisibility(View.VISIBLE);
        }
        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

				progressBar.setVisibility(View.GONE);
				imgBG.setVisibility(View.GONE);
                mp.start();

				// Buffering start shows the spinner, and buffering end hides it; info code 3 also
				// hides it. These return true as handled, and all other codes return false.
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {

						switch (what) {
							case MediaPlayer.MEDIA_INFO_BUFFERING_START:
								progressBar.setVisibility(View.VISIBLE);
								return true;
							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								progressBar.setVisibility(View.GONE);
								return true;
							case 3:
								progressBar.setVisibility(View.GONE);
								return true;
						}
						return false;
					}
				});
            }
        });
        // On completion, restores the poster and play button, closes any open web player, leaves
        // fullscreen and resets the view, so the next tap starts again from prepareVideo.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

                // Inside this check isFullscreen() is true, so the expression passes false and the
                // view leaves fullscreen.
                if (mVideoView.isFullscreen())
                    mVideoView.setFullscreen(!mVideoView.isFullscreen() ? true : false);

                mVideoView.reset();
            }
        });
        // Any playback error switches to the web player. Returning true tells MediaPlayer the
        // error was handled, so the completion listener is not called for it.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
				showWebVideoPlayer();
				return true;
			}
		});
    }

	/**
	 * Fallback for when native playback fails or no stream was found. It resets the video view to
	 * IDLE, restores the poster and play button, and opens videokey in the embedded web view.
	 */
	private void showWebVideoPlayer(){

		mVideoView.reset();
		mVideoView.setCurrentState(FullscreenVideoView.State.IDLE);
		progressBar.setVisibility(View.GONE);
		imgBG.setVisibility(View.VISIBLE);
		play_pause.setVisibility(View.VISIBLE);

		layWebVideo.setVisibility(View.VISIBLE);
		// A plain WebViewClient keeps link navigation inside this view rather than handing it to
		// another app. JavaScript, automatic window opening and plugins are enabled for hosted
		// players, and a WebChromeClient receives the page's browser-UI callbacks.
		videoWebView.setWebViewClient(new WebViewClient());
		videoWebView.getSettings().setJavaScriptEnabled(true);
		videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		videoWebView.setWebChromeClient(new WebChromeClient());
		videoWebView.loadUrl(data.get("videokey"));
	}
	/**
	 * Puts a fragment, with the given arguments, into MainActivity's frame_container through its
	 * static FragmentManager. It is tagged "order" and added to the back stack, so Back returns to
	 * the previous content.
	 */
	private void launchFragment(Fragment fragment, Bundle bundle) {
		FragmentManager fragmentManager = MainActivity.fragmentManager;
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment, "order").addToBackStack(null).commit();
	}

	/**
	 * Reports the beacon detection of this work order with a GET. The reply is ignored, and
	 * nothing is shown when offline.
	 */
	private void doNotifyWorkorder(final String workorderId){
		String url="/api/v1/beacondetects/"+workorderId+"?type=1";
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(WorkorderBeaconPopup.this, "GET", new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
				}
			}, null);

			mobileAPI.execute(url,userInfo.get("auth_key"));
		}

	}



	/**
	 * Bookmarks a deal by POSTing deal_id. The reply goes to parseResponse, which expects JSON
	 * with a status field for adds.
	 */
	private void doAddToBookmark(final String dealID) {

		HashMap<String,String> params=new HashMap<>();
		String url="/api/v1/bookmarkdeals";
		params.put("deal_id", dealID);
		if (internet.isConnected()) {

			RestAPICall mobileAPI = new RestAPICall(
					WorkorderBeaconPopup.this, "POST",new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {

							parseResponse(result);
						}
					}, params);

			mobileAPI.execute(url,userInfo.get("auth_key"));
		} else {

			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	/**
	 * Deletes the bookmark by id. For deletes, parseResponse expects the callback result to be a
	 * bare numeric status code.
	 */
	private void doDeleteBookmark(String dealID) {

		String url="/api/v1/bookmarkdeals/"+dealID;
		if (internet.isConnected()) {
			RestAPICall mobileAPI = new RestAPICall(WorkorderBeaconPopup.this, "DELETE", new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {

					parseResponse(result);
				}
			}, null);

			mobileAPI.execute(url,userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}

	/**
	 * Favourites a store with a PUT to the store resource. When offline it uses showDialog rather
	 * than the titled alert used for bookmarks.
	 */
	private void doAddFavourite(String storeID) {

		String url="/api/v1/stores/"+storeID;
		if (internet.isConnected()) {

			RestAPICall mobileAPI = new RestAPICall(
					WorkorderBeaconPopup.this, "PUT",new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {

							parseResponse(result);
						}
					}, null);

			mobileAPI.execute(url,userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet),false,false);
		}
	}

	/**
	 * Uses the same store URL as doAddFavourite, with DELETE to remove the favourite.
	 */
	private void doRemoveFavourite(String storeID) {
		String url="/api/v1/stores/"+storeID;

		if (internet.isConnected()) {

			RestAPICall mobileAPI = new RestAPICall(
					WorkorderBeaconPopup.this, "DELETE",new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String result) {

							parseResponse(result);
						}
					}, null);

			mobileAPI.execute(url, userInfo.get("auth_key"));
		} else {
			alertManager.showDialog(getResources().getString(R.string.no_internet),false,false);
		}
	}

	// parse response of api
	private void parseResponse(String result) {

		// Delete replies are numeric codes. 204 sets the store or bookmark control back to its
		// unset label and writes "no" into data; 404 shows a retry message; any other number
		// changes nothing.
		if (type.equals("delete")) {
			if(Integer.parseInt(result)==204){
				if(data.get("type").equals("5")){
					favouriteStore.setText("Favourite this store");
					favouriteStore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_icn_blue, 0, 0, 0);
					data.put("isSelected", "no");
				}else{
				if (data.get("type").equals("4")) {
					bookMarkDeal.setText("Bookmark this ticket");
				} else if (data.get("type").equals("2")) {
					bookMarkDeal.setText("Bookmark this stamp card");
				} else if (data.get("type").equals("1")) {
					bookMarkDeal.setText("Bookmark this pass");
				}
				bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmark_deal, 0, 0, 0);
				data.put("is_bookmark", "no");
				}
			}else if(Integer.parseInt(result)==404){
				alertManager.showDialog("Unable to execute your process. Please try again after sometime",false,false);
			}
		} else {
			// Add replies are JSON. Status 200 sets the control to its set state and writes "yes"
			// into data; otherwise the first message in the data array is shown. A JSON error is
			// only logged, and the label stays as it was.
			try {
				JSONObject outterJson = new JSONObject(result);
				if(outterJson.getInt("status")==200) {
					if(data.get("type").equals("5")){
						favouriteStore.setText("Unfavourite this store");
						favouriteStore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_icn_hover_blue, 0, 0, 0);
						data.put("isSelected", "yes");
					}else{
					if (data.get("type").equals("4")) {
						bookMarkDeal.setText("Unbookmark this ticket");
					} else if (data.get("type").equals("2")) {
						bookMarkDeal.setText("Unbookmark this stamp card");
					} else if (data.get("type").equals("1")) {
						bookMarkDeal.setText("Unbookmark this pass");
					}
					bookMarkDeal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_bookmark, 0, 0, 0);
					data.put("is_bookmark", "yes");
					}
				}else{
					alertManager.showDialog(outterJson.getJSONArray("data").getJSONObject(0).getString("message"),false,false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns a result to the caller with action, an optional map and a string extra named "type",
	 * then finishes. The parameter type hides the field of the same name: the store path passes
	 * store_id in it, and the pass path passes the popup's type code. Like the close button, it
	 * re-arms beacon detection a minute later.
	 */
	public void goBack(String action, HashMap<String, String> map, String type) {
		final Handler handler = new Handler();

		// re-enable beacon detection after one minute
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MainActivity.sendbeacondetectflag = true;
			}
		}, 60000);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", action);
		returnIntent.putExtra("data", map);
		returnIntent.putExtra("type", type);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * POSTs workorderid to create a pass, expanding workorderpopup so the reply also carries the
	 * popup fields.
	 */
	private void doAddToPass(String workorderid) {


		final HashMap<String, String> params = new HashMap<>();
		String url = "/api/v1/passes?expand=workorderpopup";
		params.put("workorderid", workorderid);
		if (internet.isConnected()) {
			RestAPICall connection = new RestAPICall(WorkorderBeaconPopup.this, "POST", new AsyncTaskCompleteListener() {

				@Override
				public void onTaskComplete(String result) {

					try {
						JSONObject outterJson = new JSONObject(result);
						// On status 200, copies the pass fields into a new map. type and the
						// workorderpopup block are copied only when present, and any other missing
						// key throws into the JSONException branch.
						if (outterJson.getInt("status") == 200) {
							JSONObject object = outterJson.getJSONObject("data");
							HashMap<String, String> passMap = new HashMap<>();
							passMap.put("id", object.getString("id"));
							passMap.put("user_id", object.getString("user_id"));
							passMap.put("store_id", object.getString("store_id"));
							passMap.put("workorder_id", object.get("workorder_id").toString());
							passMap.put("workordername", object.getString("workordername"));
							passMap.put("brandLogo", object.getString("brandLogo"));
							passMap.put("brandName", object.getString("brandName"));
							passMap.put("brandAddress", object.getString("brandAddress"));
							passMap.put("passUrl", object.getString("passUrl"));
							if (object.has("type")) {
								passMap.put("type", object.getString("type"));
							}
							if (object.has("workorderpopup")) {
								passMap.put("sspMoreinfo", object.getJSONObject("workorderpopup").getString("sspMoreinfo"));
								passMap.put("readTerms", object.getJSONObject("workorderpopup").getString("readTerms"));
								passMap.put("expire date", object.getJSONObject("workorderpopup").getString("expire date"));
								passMap.put("buynow", object.getJSONObject("workorderpopup").get("buynow").toString());
								passMap.put("total", object.getJSONObject("workorderpopup").get("total").toString());
								passMap.put("freecount", object.getJSONObject("workorderpopup").get("freecount").toString());
								passMap.put("count", object.getJSONObject("workorderpopup").get("count").toString());
								passMap.put("Stampcardused", object.getJSONObject("workorderpopup").get("Stampcardused").toString());
								passMap.put("offerTitle", object.getJSONObject("workorderpopup").getString("offerTitle"));
								passMap.put("offerText", object.getJSONObject("workorderpopup").getString("offerText"));
								passMap.put("offerwas", object.getJSONObject("workorderpopup").getString("offerwas"));
								passMap.put("offernow", object.getJSONObject("workorderpopup").getString("offernow"));
								passMap.put("logo", object.getJSONObject("workorderpopup").getString("logo"));
								passMap.put("photo", object.getJSONObject("workorderpopup").getString("photo"));
								passMap.put("videokey", object.getJSONObject("workorderpopup").getString("videokey"));
								passMap.put("videoImage", object.getJSONObject("workorderpopup").getString("videoImage"));
								passMap.put("eventVenue", object.getJSONObject("workorderpopup").get("eventVenue").toString());
								passMap.put("eventDate", object.getJSONObject("workorderpopup").get("eventDate").toString());
								passMap.put("ticketinfo", object.getJSONObject("workorderpopup").get("ticketinfo").toString());
							}
							mDialog.dismiss();
							// Returns "passes" with the new map. The type extra comes from this
							// popup's data, not from the response.
							goBack("passes",passMap,data.get("type"));
						} else {
							// On a non-200 status the dialog closes and the server's message is
							// shown. On a parse error, handled below, the dialog stays open and a
							// generic retry message is shown.
							mDialog.dismiss();
							alertManager.showAlert("Alert!", outterJson.getString("message"), false, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						alertManager.showAlert("Alert!", "Unable to execute your process. Please try again after sometime", false, false);
					}
				}
			}, params);
			connection.execute(url,userInfo.get("auth_key"));
		} else {
			alertManager.showAlert("Alert!", getResources().getString(R.string.no_internet), false, false);
		}
	}
}
