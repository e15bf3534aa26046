package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static backend.Server.error;
import static backend.Server.json;
import static backend.Server.noContent;
import static backend.Server.ok;
import static backend.Server.status;

/**
 * Part of the backend stand-in: a member's orders. Food orders are kept in data.json's "foodorders" (the Menu
 * creates, edits, finalizes and cancels them); a paid cart becomes a store order in "storeorders" (Payment
 * creates them). Food order status: "0" open, "1" finalized, then it follows its store order: "2" placed,
 * "6" in the kitchen, "7" ready to collect, "4" collected, "5" cancelled.
 */
public class Orders {

    private final Server server;

    public Orders(Server server) {
        this.server = server;
        server.route("GET", "/api/v1/foodorders/allorder", this::allOrders);
        server.route("GET", "/api/v1/foodorders", this::foodOrders);
        server.route("GET", "/api/v1/store-orders", this::storeOrders);
        server.route("GET", "/api/v1/store-orders/{store}", this::storeOrder);
        server.route("POST", "/api/v1/orders/finalize", this::collect);
        server.route("DELETE", "/api/v1/orders/{id}", this::cancel);
    }

    /** MyOrders: the member's open food orders, then placed orders to be collected, then collected ones. */
    private Server.Reply allOrders(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray pending = new JSONArray();
        for (JSONObject order : list(server, "foodorders", user)) {
            String status = order.optString("status");
            if (!status.equals("0") && !status.equals("1"))
                continue;
            JSONObject row = storeFields(order.optString("store_id"));
            row.put("food_order_id", foodOrderId(order));
            row.put("qty", order.optString("qty"));
            row.put("tax_amount", order.optString("tax_amount", "0.0"));
            row.put("totalPrice", order.optString("grand_total"));
            row.put("discount", order.optString("discount", "0"));
            row.put("menuitem", itemNames(order.optJSONArray("item"), "name"));
            row.put("created_at", order.optString("created_at"));
            row.put("status", status);
            row.put("order_type", "1");
            pending.put(row);
        }
        JSONArray toCollect = new JSONArray();
        JSONArray completed = new JSONArray();
        for (JSONObject order : list(server, "storeorders", user)) {
            String status = order.getString("status");
            if (!status.equals("4") && !placed(status))
                continue;
            JSONObject row = storeFields(order.getString("store_id"));
            row.put("food_order_id", order.optString("food_order_id", "0"));
            row.put("order_id", order.getString("id"));
            row.put("qty", String.valueOf(sum(order.getJSONArray("items"), "qty")));
            row.put("tax_amount", "0.0");
            row.put("totalPrice", order.getString("payable"));
            row.put("name", names(order.getJSONArray("items")));
            row.put("created_at", order.getString("placedOn"));
            row.put("status", status);
            row.put("order_type", order.has("food_order_id") ? "1" : "0");
            (status.equals("4") ? completed : toCollect).put(row);
        }
        JSONObject item = new JSONObject().put("pendingFoodOrder", pending).put("OrderTobeCollected", toCollect)
                .put("completedOrder", completed);
        return ok(new JSONObject().put("item", item));
    }

    /**
     * ?orderid=: one food order as the order dialog shows it. ?store_id=&amp;status=: the member's food orders at
     * a store, status "0" the open and finalized ones, "1" the rest (history).
     */
    private Server.Reply foodOrders(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        if (request.has("orderid")) {
            JSONObject order = foodOrder(server, request.param("orderid"), user);
            if (order == null)
                return error(404, "orderid", "No such order.");
            return ok(detail(server, order));
        }
        boolean pending = request.param("status").equals("0");
        JSONArray items = new JSONArray();
        for (JSONObject order : list(server, "foodorders", user)) {
            String status = order.optString("status");
            if (!order.optString("store_id").equals(request.param("store_id")) || status.equals("5")
                    || pending != (status.equals("0") || status.equals("1")))
                continue;
            JSONObject row = new JSONObject();
            row.put("store_id", order.optString("store_id"));
            row.put("order_id", foodOrderId(order));
            row.put("qty", (int) Double.parseDouble(order.optString("qty", "0")));
            row.put("tax_amount", order.optString("tax_amount", "0.0"));
            row.put("grand_total", order.optString("grand_total"));
            row.put("discount", order.optString("discount", "0"));
            row.put("status", status);
            row.put("menuitem", itemNames(order.optJSONArray("item"), "name"));
            row.put("created_at", order.optString("created_at"));
            items.put(row);
        }
        return ok(new JSONObject().put("item", items));
    }

    /** Purchase history: every placed store order of the member, newest first. */
    private Server.Reply storeOrders(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray items = new JSONArray();
        List<JSONObject> orders = list(server, "storeorders", user);
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            if (order.getString("status").equals("5"))
                continue;
            JSONObject address = store(server, order.getString("store_id")).getJSONObject("address");
            JSONObject row = new JSONObject();
            row.put("brand", address.getString("brandName"));
            row.put("brandlogo", address.getString("brandLogo"));
            row.put("payable", order.getString("payable"));
            row.put("store_id", order.getString("store_id"));
            row.put("order_id", order.getString("id"));
            row.put("placedOn", order.getString("placedOn"));
            row.put("payment", order.getJSONObject("payment"));
            items.put(row);
        }
        return ok(new JSONObject().put("items", items));
    }

    /** One store order's items (?order_id=), each with the order's status. */
    private Server.Reply storeOrder(Server.Request request) throws JSONException {
        JSONObject order = storeOrder(request.param("order_id"), request.user());
        if (order == null || !order.getString("store_id").equals(request.pathParam("store")))
            return error(404, "order_id", "No such order.");
        JSONArray items = new JSONArray();
        for (int i = 0; i < order.getJSONArray("items").length(); i++)
            items.put(new JSONObject(order.getJSONArray("items").getJSONObject(i).toString()).put("status", order.getString("status")));
        return ok(new JSONObject().put("items", items));
    }

    /** Collecting a placed order: the store's seller confirms it with the store's PIN. */
    private Server.Reply collect(Server.Request request) throws JSONException {
        JSONObject order = storeOrder(request.param("id"), request.user());
        if (order == null || !order.getString("store_id").equals(request.param("store_id")))
            return error(404, "id", "No such order.");
        if (!placed(order.getString("status")))
            return error(422, "id", "This order cannot be collected.");
        if (!sellerPin(server, order.getString("store_id")).equals(request.param("pin")))
            return error(422, "pin", "The seller PIN is incorrect.");
        setStatus(order, "4");
        return json(200, null, "Your order has been collected. Enjoy!");
    }

    /** Cancelling a placed order, while the kitchen has not started it; answers the bare 204. */
    private Server.Reply cancel(Server.Request request) throws JSONException {
        JSONObject order = storeOrder(request.pathParam("id"), request.user());
        if (order == null)
            return status(404);
        if (!order.getString("status").equals("2"))
            return status(409);
        setStatus(order, "5");
        return noContent();
    }

    // ---- helpers, also used by Payment

    private void setStatus(JSONObject order, String status) throws JSONException {
        order.put("status", status);
        JSONObject food = order.has("food_order_id") ? foodOrder(server, order.getString("food_order_id"), null) : null;
        if (food != null)
            food.put("status", status);
    }

    private JSONObject storeOrder(String id, JSONObject user) throws JSONException {
        for (JSONObject order : list(server, "storeorders", user))
            if (order.getString("id").equals(id))
                return order;
        return null;
    }

    private JSONObject storeFields(String storeId) throws JSONException {
        JSONObject address = store(server, storeId).getJSONObject("address");
        return new JSONObject().put("storeID", storeId).put("storeImage", address.getString("brandLogo"))
                .put("storeName", address.getString("brandName"));
    }

    /** The entries of a data.json array that belong to the user (all of them when user is null). */
    static List<JSONObject> list(Server server, String name, JSONObject user) throws JSONException {
        if (!server.data.has(name))
            server.data.put(name, new JSONArray());
        List<JSONObject> entries = new ArrayList<>();
        JSONArray array = server.data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++)
            if (user == null || array.getJSONObject(i).optString("user_id").equals(user.getString("id")))
                entries.add(array.getJSONObject(i));
        return entries;
    }

    /** Placed and not yet collected: submitted, in the kitchen or ready. */
    static boolean placed(String status) {
        return status.equals("2") || status.equals("6") || status.equals("7");
    }

    static String foodOrderId(JSONObject order) {
        return order.has("order_id") ? order.optString("order_id") : order.optString("id");
    }

    static JSONObject foodOrder(Server server, String id, JSONObject user) throws JSONException {
        for (JSONObject order : list(server, "foodorders", user))
            if (foodOrderId(order).equals(id))
                return order;
        return null;
    }

    /** A food order with its store's name, description and logo, as the order and pay dialogs read it. */
    static JSONObject detail(Server server, JSONObject order) throws JSONException {
        JSONObject address = store(server, order.optString("store_id")).getJSONObject("address");
        JSONObject data = new JSONObject(order.toString());
        data.put("order_id", foodOrderId(order));
        data.put("store_id", order.optString("store_id"));
        data.put("brandName", address.getString("brandName"));
        data.put("brand", address.getString("brandName"));
        data.put("brandDescription", address.getString("brandDescription"));
        data.put("logo", address.getString("brandLogo"));
        data.put("qrurl", "");
        return data;
    }

    static JSONObject store(Server server, String id) throws JSONException {
        JSONArray stores = server.data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++)
            if (stores.getJSONObject(i).getString("id").equals(id))
                return stores.getJSONObject(i);
        throw new Server.Refusal(error(404, "store_id", "No such store."));
    }

    static String sellerPin(Server server, String storeId) throws JSONException {
        return server.data.getJSONObject("sellerpins").optString(storeId, "-");
    }

    static String itemNames(JSONArray items, String key) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++)
            names.append(i > 0 ? ", " : "").append(items.getJSONObject(i).optString(key));
        return names.toString();
    }

    private static String names(JSONArray items) throws JSONException {
        JSONArray products = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            products.put(items.getJSONObject(i).getJSONObject("product"));
        return itemNames(products, "name");
    }

    static int sum(JSONArray items, String key) throws JSONException {
        int total = 0;
        for (int i = 0; i < items.length(); i++)
            total += (int) Double.parseDouble(items.getJSONObject(i).optString(key, "0"));
        return total;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
