package com.solbenia.apis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solbenia.video.PlaylistId;
import com.solbenia.video.VideoId;
import com.solbenia.video.YouTubeId;
import com.solbenia.video.YouTubeUtility;

/**
 * Resolves the media URL of a YouTube video or of the latest video of a playlist in the
 * background and passes it to the callback.
 *
 */
public class YoutubeVideoAPI extends AsyncTask<YouTubeId, Void, String> {
	/**
	 * Only 1 triggers the lookup; any other value makes the task return an empty string.
	 */
	int type;
	/* variables to set data */
	Context context;
	AsyncTaskCompleteListener callback;
	/* variable to show ProgressDialog while loading data */
	ProgressDialog dialog;

	/* method to show ProgressDialog */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The cast throws unless context is an Activity, before any work starts.
		dialog = new ProgressDialog((Activity) context);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		dialog.show();
	}

	/* constructor */
	public YoutubeVideoAPI(Context context, AsyncTaskCompleteListener callback,int type) {
		this.context = context;
		this.callback = callback;
		this.type = type;
	}

	/*
	 * method which make call to internet to get disired output and pass back in onPostExecute()
	 */
	@Override
	protected String doInBackground(YouTubeId ... params) {
		// An empty string is the result for failure, cancellation and any type other than 1.
		String response = "";
		if (type == 1) {
			try {
				// A call with no params throws here and is caught, giving an empty string.
				response = performGetCall(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				response = "";
			}
		}
		return response;
	}

	/* hide the ProgressDialog and pass control on respective method */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The dialog is dismissed even when no callback is set.
		if (callback != null) {
			callback.onTaskComplete(result);
		}
	}

	private String performGetCall(YouTubeId videoId) throws Exception {
		// Cancellation is checked before and after each slow step so a cancelled task stops early.
		if (isCancelled()) {
			return "";
		}

		String result = null;

		String lYouTubeFmtQuality = "17"; // Default quality for slow connections.
		String lYouTubeVideoId = null;		
		try {
			final WifiManager lWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final TelephonyManager lTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// && binds tighter than ||, so Wi-Fi with a nonzero IP suffices alone, while the
			// listed mobile types also need DATA_CONNECTED.
			if ((lWifiManager.isWifiEnabled() && lWifiManager.getConnectionInfo() != null && lWifiManager.getConnectionInfo().getIpAddress() != 0)
					|| (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
					|| lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
					|| lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
					|| lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA || lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0 || lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A)
					&& lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				lYouTubeFmtQuality = "18"; // Better quality on Wi-Fi or fast mobile data.
			}
		// Other YouTubeId subtypes leave the id null.
		if (videoId instanceof PlaylistId) {
			final PlaylistId playlistId = (PlaylistId) videoId;
			lYouTubeVideoId = YouTubeUtility.queryLatestPlaylistVideo(playlistId);
		} else if (videoId instanceof VideoId) {
			lYouTubeVideoId = videoId.getId();
		}
		
		if (isCancelled()) {
			return "";
		}
		
		String videoStr = lYouTubeVideoId;
		String qualityStr = lYouTubeFmtQuality;
		String mediaUrlStr = YouTubeUtility.calculateYouTubeUrl(qualityStr, true, videoStr);
		if (isCancelled()) {
			return "";
		}
		
		if(mediaUrlStr != null){
			result = mediaUrlStr;
		}
		
		 } catch (Exception e) {
             Log.e(getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
         }
         // A null URL or any exception inside becomes an empty string, never null.
         return result != null ? result : "";
	}
}
