package com.solbenia.apis;

import android.content.Context;
import android.os.AsyncTask;

import com.solbenia.video.YouTubeUtility;

import org.json.JSONObject;

/**
 * Resolves a direct stream url for a video id in the background: type 1 takes a YouTube id,
 * type 2 a Vimeo id. The callback gets the url, or "" when none can be had; callers then fall
 * back to the web player.
 *
 */
public class VideoAPICall extends AsyncTask<String, Void, String> {
	Context context;
	AsyncTaskCompleteListener callback;
	int type;

	public VideoAPICall(Context context, AsyncTaskCompleteListener callback, int type) {
		this.context = context;
		this.callback = callback;
		this.type = type;
	}

	@Override
	protected String doInBackground(String... ids) {
		String url = null;
		try {
			if (type == 1) {
				url = YouTubeUtility.calculateYouTubeUrl("18", true, ids[0]);
			} else if (type == 2) {
				// The player config lists the progressive files; the first one is played.
				String[] reply = RestAPICall.request(context, "GET", "https://player.vimeo.com/video/" + ids[0] + "/config", null, null);
				if (reply[0].equals("200")) {
					url = new JSONObject(reply[1]).getJSONObject("request").getJSONObject("files")
							.getJSONArray("progressive").getJSONObject(0).getString("url");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url != null ? url : "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onTaskComplete(result);
		}
	}
}
