package com.solbenia.apis;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends a beacon detection or a work order lookup like RestAPICall (host, form body, bearer
 * header) and hands BeaconAPIComplete a result type and the string map the matching popup reads.
 * <p>
 * Both POST /api/v1/beacondetects?expand=workorderpopup (form: minorValue, majorValue,
 * beaconUUID, deviceID) and GET /api/v1/payloadmessages/{workorder_id}?expand=workorderpopup
 * answer with a JSON object {"status": 200, "data": ...}, read as follows:
 * <ul>
 * <li>"status" not 200: type "4", values "error" = the top-level "message", else
 * data[0].message. No reply or a body that is not JSON is also "4".</li>
 * <li>"data" absent, null, an empty object or an array: type "3" (no data), no values.</li>
 * <li>"data" has "items" (a food order ready for the user, BuyFoodPopup's "beacon" shape:
 * items[0] = {order_id, store_id, qrurl, brandName, brandDescription, logo, qty, grand_total,
 * tax_amount, discount, item[...]}): type "101", values "data" = the whole reply text.</li>
 * <li>"data" has "notify" (the detection only needs acknowledging): type "5", values "notify" =
 * its value, the path tail of GET /api/v1/beacondetects/{notify}.</li>
 * <li>any other "data" is a work order: every field of "data" and then every field of
 * "data.workorderpopup" goes into values as text (JSON true/false as "yes"/"no", null as
 * "null"). The type is "2" (PSA popup) when data.workorderType is "2", else "1" (work order
 * popup).</li>
 * </ul>
 * Fields of a work order: id (deal id; store id for kind 5), workorder_id, store_id,
 * workorderType ("1" deal, "2" PSA), type (kind: "1" pass, "2" stamp card, "4" ticket,
 * "5" store), text, is_bookmark (boolean), isSelected (boolean, kind 5: store is a favourite),
 * brandAddress, advertiserName, advertiserAddress; workorderpopup: offerTitle, offerText,
 * offerwas, offernow, logo, photo, videokey, videoImage, readTerms, and for tickets eventVenue,
 * eventDate, ticketinfo.
 */
public class BeaconGEOAPICall extends AsyncTask<String, Void, String[]> {
	Context context;
	String method;
	BeaconAPIComplete callback;
	HashMap<String, String> params;

	public BeaconGEOAPICall(Context context, String method, BeaconAPIComplete callback, HashMap<String, String> params) {
		this.context = context;
		this.method = method;
		this.callback = callback;
		this.params = params;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		try {
			return RestAPICall.request(context, method, urls[0], urls.length > 1 ? urls[1] : null, params);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] reply) {
		super.onPostExecute(reply);
		HashMap<String, String> values = new HashMap<>();
		String type;
		try {
			type = parse(reply, values);
		} catch (JSONException e) {
			values.clear();
			values.put("error", "Error, Please try after some time.");
			type = "4";
		}
		if (callback != null) {
			callback.onComplete(type, values);
		}
	}

	private String parse(String[] reply, HashMap<String, String> values) throws JSONException {
		// No reply, like any reply that cannot be read, gives "4" with a fixed error text.
		if (reply == null) {
			throw new JSONException("no response");
		}
		JSONObject json = new JSONObject(reply[1]);
		Object data = json.opt("data");
		if (json.optInt("status") != 200) {
			JSONArray errors = json.optJSONArray("data");
			if (json.has("message") || errors == null) {
				values.put("error", json.getString("message"));
			} else {
				values.put("error", errors.getJSONObject(0).getString("message"));
			}
			return "4";
		}
		if (!(data instanceof JSONObject) || ((JSONObject) data).length() == 0) {
			return "3";
		}
		JSONObject workorder = (JSONObject) data;
		if (workorder.has("items")) {
			values.put("data", reply[1]);
			return "101";
		}
		if (workorder.has("notify")) {
			values.put("notify", workorder.get("notify").toString());
			return "5";
		}
		putAll(workorder, values);
		if (workorder.opt("workorderpopup") instanceof JSONObject) {
			putAll(workorder.getJSONObject("workorderpopup"), values);
		}
		return "2".equals(values.get("workorderType")) ? "2" : "1";
	}

	private void putAll(JSONObject object, HashMap<String, String> values) throws JSONException {
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof Boolean) {
				values.put(key, (Boolean) value ? "yes" : "no");
			} else if (!key.equals("workorderpopup")) {
				values.put(key, value.toString());
			}
		}
	}
}
