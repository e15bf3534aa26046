package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Server.addError;
import static backend.Server.error;
import static backend.Server.errors;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: beacons and push payloads. A beacon of data.json's "beacons" is tied to a
 * work order (a deal), to a store, or to a store's food orders (data.json's "foodorders"). Detections and
 * the seen/notified marks are kept per user. Replies take the shapes BeaconGEOAPICall maps to popup types:
 * an empty object for an unknown beacon, a work order (data + workorderpopup), a store as a work order of
 * kind 5, {"items": [...]} for food orders, or {"notify": id} once the user has seen that work order.
 */
public class Beacons {

    private final Server server;
    /** Every detection: user_id, beaconUUID, majorValue, minorValue, deviceID and what the beacon gave. */
    private final JSONArray detections = new JSONArray();
    /** Seen and notified marks: user_id, id, type ("1" work order seen, "2" food order seen, "" notified). */
    private final JSONArray marks = new JSONArray();

    public Beacons(Server server) {
        this.server = server;
        server.route("POST", "/api/v1/beacondetects", this::detect);
        server.route("GET", "/api/v1/beacondetects/{id}", this::mark);
        server.route("GET", "/api/v1/payloadmessages/{id}", this::payload);
    }

    private Server.Reply detect(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray errors = new JSONArray();
        for (String field : new String[]{"beaconUUID", "majorValue", "minorValue"})
            if (request.param(field).trim().isEmpty())
                addError(errors, field, field + " cannot be blank.");
        if (errors.length() > 0)
            return errors(errors);
        JSONObject beacon = beacon(request.param("beaconUUID"), request.param("majorValue"), request.param("minorValue"));
        JSONObject detection = new JSONObject().put("id", detections.length() + 1).put("user_id", user.get("id"))
                .put("beaconUUID", request.param("beaconUUID")).put("majorValue", request.param("majorValue"))
                .put("minorValue", request.param("minorValue")).put("deviceID", request.param("deviceID"));
        detections.put(detection);
        if (beacon == null)
            return ok(new JSONObject());
        if (beacon.has("workorder_id")) {
            String workorderId = beacon.getString("workorder_id");
            detection.put("workorder_id", workorderId);
            if (marked(user, workorderId, "1"))
                return ok(new JSONObject().put("notify", workorderId));
            return ok(workorder(request, user, deal(workorderId)));
        }
        JSONObject store = store(beacon.getString("store_id"));
        detection.put("store_id", store.get("id"));
        if (!beacon.has("foodorder"))
            return ok(storePopup(user, store));
        // Food orders of this user at this store that are finalized and wait for payment (status "1").
        JSONArray items = new JSONArray();
        JSONArray orders = server.data.optJSONArray("foodorders");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("user_id").equals(user.getString("id")) && order.getString("store_id").equals(store.getString("id"))
                    && order.getString("status").equals("1"))
                items.put(foodOrder(order, store));
        }
        if (items.length() == 0)
            return ok(new JSONObject());
        return ok(new JSONObject().put("items", items));
    }

    /**
     * GET /api/v1/beacondetects/{id}: type=1 marks work order {id} seen by the user, type=2 food order {id},
     * and no type marks work order {id} notified.
     */
    private Server.Reply mark(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        String id = request.pathParam("id");
        String type = request.param("type");
        if (type.equals("2") ? foodOrderById(id) == null : deal(id) == null)
            return error(404, "id", "Nothing was detected for " + id + ".");
        JSONObject mark = new JSONObject().put("user_id", user.get("id")).put("id", id).put("type", type);
        marks.put(mark);
        return ok(mark);
    }

    /** GET /api/v1/payloadmessages/{workorder_id}: the work order a push message names, as its popup shows it. */
    private Server.Reply payload(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject deal = deal(request.pathParam("id"));
        if (deal == null)
            return error(404, "id", "This offer is no longer available.");
        return ok(workorder(request, user, deal));
    }

    // ---- helpers

    /** The beacon with these ids; the UUID is compared as hex without "0x" and dashes, in any case. */
    private JSONObject beacon(String uuid, String major, String minor) throws JSONException {
        JSONArray beacons = server.data.getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            if (hex(beacon.getString("beaconUUID")).equals(hex(uuid)) && beacon.getString("majorValue").equals(major.trim())
                    && beacon.getString("minorValue").equals(minor.trim()))
                return beacon;
        }
        return null;
    }

    private static String hex(String uuid) {
        return uuid.trim().toLowerCase().replaceFirst("^0x", "").replace("-", "");
    }

    private boolean marked(JSONObject user, String id, String type) throws JSONException {
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            if (mark.getString("user_id").equals(user.getString("id")) && mark.getString("id").equals(id)
                    && mark.getString("type").equals(type))
                return true;
        }
        return false;
    }

    private JSONObject deal(String workorderId) throws JSONException {
        return find(server.data.getJSONArray("deals"), "workorder_id", workorderId);
    }

    private JSONObject store(String id) throws JSONException {
        return find(server.data.getJSONArray("stores"), "id", id);
    }

    private JSONObject foodOrderById(String id) throws JSONException {
        JSONArray orders = server.data.optJSONArray("foodorders");
        return orders == null ? null : find(orders, "order_id", id);
    }

    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString(field).equals(value))
                return list.getJSONObject(i);
        return null;
    }

    /** The user's list under {@code field} (bookmarked deal ids, favourite store ids) holds the id. */
    private static boolean listed(JSONObject user, String field, String id) throws JSONException {
        JSONArray list = user.optJSONArray(field);
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.getString(i).equals(id))
                return true;
        return false;
    }

    /**
     * A deal as a work order: its fields, its store's id (storeIDs) and address, and the user's bookmark,
     * with its workorderpopup, whose pass address is made whole with the request's host.
     */
    private JSONObject workorder(Server.Request request, JSONObject user, JSONObject deal) throws JSONException {
        JSONObject store = store(deal.getString("store_id"));
        JSONObject workorder = new JSONObject();
        for (String field : new String[]{"id", "workorder_id", "store_id", "workorderType", "type", "text", "advertiserName"})
            workorder.put(field, deal.get(field));
        workorder.put("storeIDs", deal.getString("store_id"));
        workorder.put("brandAddress", store.getJSONObject("address").getString("brandAddress"));
        workorder.put("is_bookmark", listed(user, "bookmarks", deal.getString("id")));
        JSONObject popup = new JSONObject(deal.getJSONObject("workorderpopup").toString());
        workorder.put("workorderpopup", popup.put("passUrl", request.address(popup.getString("passUrl"))));
        return workorder;
    }

    /** A store shown as a work order of kind 5: id is the store's id, and there is no work order to mark. */
    private JSONObject storePopup(JSONObject user, JSONObject store) throws JSONException {
        JSONObject address = store.getJSONObject("address");
        JSONObject popup = new JSONObject().put("offerTitle", address.getString("brandName")).put("offerText", "")
                .put("offerwas", "").put("offernow", "").put("logo", address.getString("brandLogo")).put("photo", "")
                .put("videokey", "").put("videoImage", "").put("readTerms", address.getString("brandDescription"));
        return new JSONObject().put("id", store.get("id")).put("workorder_id", 0).put("store_id", store.get("id"))
                .put("workorderType", "1").put("type", "5").put("text", address.getString("brandDescription"))
                .put("advertiserName", store.getString("orgName")).put("advertiserAddress", address.getString("brandAddress"))
                .put("isSelected", listed(user, "favourite_stores", store.getString("id"))).put("workorderpopup", popup);
    }

    /** A food order with the store's brand, as BuyFoodPopup reads items[0]. */
    private static JSONObject foodOrder(JSONObject order, JSONObject store) throws JSONException {
        JSONObject item = new JSONObject(order.toString());
        JSONObject address = store.getJSONObject("address");
        item.put("brandName", address.getString("brandName"));
        item.put("brandDescription", address.getString("brandDescription"));
        item.put("logo", address.getString("brandLogo"));
        return item;
    }
}
