package com.solbenia.apis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.solbenia.common.SessionManager;
import com.solbenia.util.DialogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request to the app's backend in the background and hands the reply to the callback
 * on the UI thread. Called as execute(url) or execute(url, authKey).
 * <ul>
 * <li>A url that starts with "http" is used as given; any other url is a path on
 * "http://" + the IP setting of SessionManager.</li>
 * <li>The params go form-encoded in UTF-8; a null value goes as an empty one. A non-empty auth
 * key goes as the header "Authorization: Bearer &lt;key&gt;".</li>
 * <li>The result is the response body, error bodies included. For DELETE, and whenever the body
 * is empty, it is the bare status code as text, e.g. "204".</li>
 * <li>When the server cannot be reached, the callback is not called: an Activity shows the
 * "NO RESPONSE" dialog of DialogManager, where the server's IP or url can be changed.</li>
 * </ul>
 */
public class RestAPICall extends AsyncTask<String, Void, String> {
	Context context;
	String method;
	AsyncTaskCompleteListener callback;
	HashMap<String, String> params;
	boolean noResponse;

	public RestAPICall(Context context, String method, AsyncTaskCompleteListener callback, HashMap<String, String> params) {
		this.context = context;
		this.method = method;
		this.callback = callback;
		this.params = params;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			String[] reply = request(context, method, urls[0], urls.length > 1 ? urls[1] : null, params);
			if (method.equals("DELETE") || reply[1].isEmpty()) {
				return reply[0];
			}
			return reply[1];
		} catch (IOException e) {
			e.printStackTrace();
			noResponse = true;
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (noResponse) {
			if (context instanceof Activity && !((Activity) context).isFinishing()) {
				new DialogManager(context).showDialog();
			}
		} else if (callback != null) {
			callback.onTaskComplete(result);
		}
	}

	/**
	 * Sends the request and returns {status code, body}. Throws when no reply arrives.
	 */
	static String[] request(Context context, String method, String url, String authKey, HashMap<String, String> params) throws IOException {
		if (!url.startsWith("http")) {
			url = "http://" + new SessionManager(context).getIP() + url;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(method);
			if (authKey != null && !authKey.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + authKey);
			}
			if (params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				writer.write(getPostDataString(params));
				writer.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			StringBuilder body = new StringBuilder();
			if (in != null) {
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[4096];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					body.append(buffer, 0, n);
				}
				reader.close();
			}
			return new String[]{String.valueOf(code), body.toString().trim()};
		} finally {
			conn.disconnect();
		}
	}

	private static String getPostDataString(HashMap<String, String> params) throws IOException {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}
}
