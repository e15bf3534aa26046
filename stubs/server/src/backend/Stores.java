/*
 * Registers its handlers on the shared Server in the constructor, and each handler reads and
 * changes the JSON held in server.data in place, so edits to a member's favourite_stores or to the
 * foodorders array are seen by later requests until the process ends. Member lookups go through
 * member or Request.user, which abort with a 401 Refusal, so every handler past that point has a
 * user. A food order starts pending (status "0") in addOrder; updateOrder may refill it,
 * cancelOrder removes it whatever its status, and finalizeOrder moves it to "1", after which
 * update and finalize answer 422. Both addOrder and updateOrder call fill, which prices the items
 * against the menu of the order's own store and rewrites the order's items, qty and grand_total; a
 * refused fill changes nothing on an existing order and keeps a new one out of the list.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static backend.Server.error;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: stores. The store list and its keyword and category searches, store details,
 * favourites per member (kept in the member's "favourite_stores"), the store locator (each location's distance
 * from the lat/lng sent, nearest first), the food menu of a store, and the member's food orders (data.json's
 * "foodorders": add, update, cancel, finalize), whose totals come from the menu's prices and the options added.
 * Each screen reads the error text under its own key; the replies use the key of the screen that calls them.
 */
public class Stores {

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    /** MyStores reads errors under this key, StoreLocatorList under "responseMessage", the rest under "message". */
    private static final String LIST_MESSAGE = "Response Message";

    private final Server server;

    public Stores(Server server) {
        this.server = server;
        server.route("GET", "/api/v1/stores", this::list);
        server.route("POST", "/api/v1/store/searchkeyword", this::searchKeyword);
        server.route("POST", "/api/v1/store/searchcategories", this::searchCategories);
        server.route("GET", "/api/v1/stores/storelocator/{id}", this::locator);
        server.route("GET", "/api/v1/stores/{id}", this::detail);
        server.route("PUT", "/api/v1/stores/{id}", this::addFavourite);
        server.route("DELETE", "/api/v1/stores/{id}", this::removeFavourite);
        server.route("GET", "/api/v1/foodproduct", this::foodProduct);
        server.route("POST", "/api/v1/foodorders/finalize", this::finalizeOrder);
        server.route("POST", "/api/v1/foodorders", this::addOrder);
        server.route("PUT", "/api/v1/foodorders/{id}", this::updateOrder);
        server.route("DELETE", "/api/v1/foodorders/{id}", this::cancelOrder);
    }

    // ---- stores

    private Server.Reply list(Server.Request request) throws JSONException {
        JSONObject user = member(request, LIST_MESSAGE);
        return ok(rows(user, null, null));
    }

    /** Stores whose name, brand, address or description holds the keyword, ignoring case. */
    private Server.Reply searchKeyword(Server.Request request) throws JSONException {
        JSONObject user = member(request, LIST_MESSAGE);
        String keyword = request.param("keyword").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty())
            return reply(422, LIST_MESSAGE, "Please type search keywords first.");
        return ok(rows(user, keyword, null));
    }

    /** categories = {"categories":[{"category_id":..,"status":"1"|"0"}]}: stores in any category with status "1". */
    private Server.Reply searchCategories(Server.Request request) throws JSONException {
        JSONObject user = member(request, LIST_MESSAGE);
        List<Integer> chosen = new ArrayList<>();
        try {
            JSONArray sent = new JSONObject(request.param("categories")).getJSONArray("categories");
            for (int i = 0; i < sent.length(); i++)
                if ("1".equals(sent.getJSONObject(i).optString("status")))
                    chosen.add(sent.getJSONObject(i).getInt("category_id"));
        } catch (JSONException e) {
            return reply(422, LIST_MESSAGE, "Categories must be sent as {\"categories\":[...]}.");
        }
        if (chosen.isEmpty())
            return reply(422, LIST_MESSAGE, "Please select at least one category.");
        return ok(rows(user, null, chosen));
    }

    private JSONArray rows(JSONObject user, String keyword, List<Integer> categories) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray stores = server.data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            JSONObject address = store.getJSONObject("address");
            if (keyword != null && !(store.getString("orgName") + " " + address.getString("brandName") + " "
                    + address.getString("brandAddress") + " " + address.getString("brandDescription"))
                    .toLowerCase(Locale.ROOT).contains(keyword))
                continue;
            if (categories != null && !inAny(store.getJSONArray("categories"), categories))
                continue;
            JSONObject row = new JSONObject();
            row.put("id", String.valueOf(store.getInt("id")));
            row.put("orgName", store.getString("orgName"));
            row.put("isSelected", isFavourite(user, store) ? "1" : "0");
            for (String key : new String[]{"brandLogo", "foregroundHexColour", "backgroundHexColour"})
                row.put(key, address.getString(key));
            rows.put(row);
        }
        return rows;
    }

    private static boolean inAny(JSONArray storeCategories, List<Integer> chosen) {
        for (int i = 0; i < storeCategories.length(); i++)
            if (chosen.contains(storeCategories.optInt(i)))
                return true;
        return false;
    }

    /** GET /stores/{id}; expand=address adds the branding and address object. */
    private Server.Reply detail(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.pathParam("id"));
        if (store == null)
            return error(404, "id", "Store not found.");
        JSONObject data = new JSONObject();
        data.put("id", String.valueOf(store.getInt("id")));
        data.put("isSelected", isFavourite(user, store) ? "1" : "0");
        for (String key : new String[]{"firstName", "lastName", "orgName", "email", "phone", "dob", "latitude", "longitude"})
            data.put(key, store.getString(key));
        data.put("fullName", store.getString("firstName") + " " + store.getString("lastName"));
        if (request.query.containsKey("expand") && request.query.get("expand").contains("address"))
            data.put("address", store.getJSONObject("address"));
        return ok(data);
    }

    private Server.Reply addFavourite(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.pathParam("id"));
        if (store == null)
            return error(404, "id", "Store not found.");
        if (isFavourite(user, store))
            return error(422, "id", "This store is already in your favourite list.");
        favourites(user).put(store.getInt("id"));
        return Server.json(200, null, "Store added successfully to your favourite list.");
    }

    /** 204 when the store was a favourite, else 404: StoreInfoActivity takes only a bare 204 as success. */
    private Server.Reply removeFavourite(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.pathParam("id"));
        JSONArray favourites = favourites(user);
        for (int i = 0; store != null && i < favourites.length(); i++) {
            if (favourites.getInt(i) == store.getInt("id")) {
                favourites.remove(i);
                return Server.noContent();
            }
        }
        return Server.status(404);
    }

    private JSONArray favourites(JSONObject user) throws JSONException {
        if (!user.has("favourite_stores"))
            user.put("favourite_stores", new JSONArray());
        return user.getJSONArray("favourite_stores");
    }

    private boolean isFavourite(JSONObject user, JSONObject store) throws JSONException {
        JSONArray favourites = favourites(user);
        for (int i = 0; i < favourites.length(); i++)
            if (favourites.getInt(i) == store.getInt("id"))
                return true;
        return false;
    }

    /** The store's locations with their distance in km from lat/lng, nearest first, and their opening hours. */
    private Server.Reply locator(Server.Request request) throws JSONException {
        member(request, "responseMessage");
        JSONObject store = store(request.pathParam("id"));
        if (store == null)
            return reply(404, "responseMessage", "Store not found.");
        double lat, lng;
        try {
            lat = Double.parseDouble(request.param("lat"));
            lng = Double.parseDouble(request.param("lng"));
        } catch (NumberFormatException e) {
            return reply(422, "responseMessage", "lat and lng must be numbers.");
        }
        List<JSONObject> rows = new ArrayList<>();
        JSONArray locations = store.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"address", "storename", "city", "street", "country", "state", "latitude",
                    "longitude", "email", "phoneNumber", "addopeninghours"})
                row.put(key, location.getString(key));
            row.put("id", String.valueOf(location.getInt("id")));
            double km = distance(lat, lng, location.getDouble("latitude"), location.getDouble("longitude"));
            row.put("km", km);
            row.put("distance", String.format(Locale.US, "%.2f km", km));
            JSONObject hours = location.optJSONObject("openinghours");
            for (int d = 0; hours != null && d < DAYS.length; d++) {
                JSONArray day = hours.getJSONArray(DAYS[d]);
                boolean closed = "closed".equals(day.getString(0));
                boolean allDay = "00:00".equals(day.getString(0)) && "24:00".equals(day.getString(1));
                row.put(DAYS[d] + "FullDayOpen", allDay ? "1" : "0");
                row.put(DAYS[d] + "FullDayClose", closed ? "1" : "0");
                row.put(DAYS[d] + "openinghoursAM", closed ? "" : day.getString(0));
                row.put(DAYS[d] + "openinghoursPM", closed ? "" : day.getString(1));
            }
            rows.add(row);
        }
        rows.sort((a, b) -> Double.compare(a.optDouble("km"), b.optDouble("km")));
        JSONArray items = new JSONArray();
        for (JSONObject row : rows) {
            row.remove("km");
            items.put(row);
        }
        return ok(new JSONObject().put("items", items));
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- food menu

    /** ?storeid= gives the store's menu by category; ?pid= one product with its options, included ones added. */
    private Server.Reply foodProduct(Server.Request request) throws JSONException {
        request.user();
        if (request.has("storeid")) {
            JSONObject store = store(request.param("storeid"));
            if (store == null)
                return error(404, "storeid", "Store not found.");
            JSONArray categories = menu(store.getInt("id"));
            return ok(new JSONObject().put("items", categories != null ? categories : new JSONArray()));
        }
        JSONObject product = product(request.param("pid"));
        if (product == null)
            return error(404, "pid", "Product not found.");
        JSONObject data = new JSONObject();
        for (String key : new String[]{"name", "price", "description", "image", "thumb", "sku", "p_type"})
            data.put(key, product.getString(key));
        data.put("product_id", String.valueOf(product.getInt("product_id")));
        data.put("qty", "1");
        JSONArray options = new JSONArray();
        JSONArray given = product.getJSONArray("options");
        for (int i = 0; i < given.length(); i++) {
            JSONObject option = given.getJSONObject(i);
            boolean included = "1".equals(option.getString("is_included"));
            options.put(option(option, included, included ? 1 : 0, data.getString("product_id")));
        }
        data.put("options", options);
        return ok(data);
    }

    private JSONArray menu(int storeId) throws JSONException {
        JSONArray menus = server.data.getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++)
            if (menus.getJSONObject(i).getInt("store_id") == storeId)
                return menus.getJSONObject(i).getJSONArray("categories");
        return null;
    }

    /** A product of any store's menu by product_id, or of the given store's menu when storeId is not null. */
    private JSONObject product(String id, Integer storeId) throws JSONException {
        JSONArray menus = server.data.getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++) {
            if (storeId != null && menus.getJSONObject(i).getInt("store_id") != storeId)
                continue;
            JSONArray categories = menus.getJSONObject(i).getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                JSONArray products = categories.getJSONObject(j).optJSONArray("product");
                for (int k = 0; products != null && k < products.length(); k++)
                    if (String.valueOf(products.getJSONObject(k).getInt("product_id")).equals(id))
                        return products.getJSONObject(k);
            }
        }
        return null;
    }

    private JSONObject product(String id) throws JSONException {
        return product(id, null);
    }

    private static JSONObject option(JSONObject option, boolean added, int qty, String productId) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("id", String.valueOf(option.getInt("id")));
        row.put("title", option.getString("title"));
        row.put("price", option.getString("price"));
        row.put("is_included", option.getString("is_included"));
        row.put("is_added", added ? "1" : "0");
        row.put("qty", String.valueOf(qty));
        row.put("product_id", productId);
        return row;
    }

    // ---- food orders

    /**
     * POST /foodorders: a new pending order of the member at store_id, from item = {"data":{"item":[...]}}. The
     * reply is the order as the apps keep it: {order_id, store_id, status, qty, grand_total, tax_amount, discount,
     * logo, brandName, brandDescription, qrurl, item[]}.
     */
    private Server.Reply addOrder(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.param("store_id"));
        if (store == null)
            return error(422, "store_id", "Store not found.");
        JSONArray orders = server.data.getJSONArray("foodorders");
        JSONObject order = new JSONObject();
        int id = server.nextId("foodorders", orders);
        order.put("id", id);
        order.put("order_id", String.valueOf(id));
        order.put("user_id", user.getInt("id"));
        order.put("store_id", String.valueOf(store.getInt("id")));
        order.put("status", "0");
        order.put("tax_amount", "0.00");
        order.put("discount", "0.00");
        JSONObject address = store.getJSONObject("address");
        order.put("logo", address.getString("brandLogo"));
        order.put("brandName", address.getString("brandName"));
        order.put("brandDescription", address.getString("brandDescription"));
        order.put("qrurl", request.base() + "/api/v1/barcodes?id=" + id);
        order.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        Server.Reply refused = fill(order, request);
        if (refused != null)
            return refused;
        orders.put(order);
        return ok(order);
    }

    /** PUT /foodorders/{id}: the items of item = the order document as the app edited it replace the order's. */
    private Server.Reply updateOrder(Server.Request request) throws JSONException {
        JSONObject order = order(request.user(), request.pathParam("id"));
        if (order == null)
            return error(404, "order_id", "Order not found.");
        if (!"0".equals(order.getString("status")))
            return error(422, "order_id", "This order has already been finalized.");
        Server.Reply refused = fill(order, request);
        return refused != null ? refused : ok(order);
    }

    private Server.Reply cancelOrder(Server.Request request) throws JSONException {
        JSONObject order = order(request.user(), request.pathParam("id"));
        JSONArray orders = server.data.getJSONArray("foodorders");
        for (int i = 0; order != null && i < orders.length(); i++) {
            if (orders.getJSONObject(i) == order) {
                orders.remove(i);
                return Server.noContent();
            }
        }
        return Server.status(404);
    }

    /** A pending order becomes "1" (finalized, to be paid); finalizing it again answers 422. */
    private Server.Reply finalizeOrder(Server.Request request) throws JSONException {
        JSONObject order = order(request.user(), request.param("order_id"));
        if (order == null)
            return error(404, "order_id", "Order not found.");
        if (!"0".equals(order.getString("status")))
            return error(422, "order_id", "This order has already been finalized.");
        order.put("status", "1");
        order.put("lat", request.param("lat"));
        order.put("lng", request.param("lang"));
        return ok(order);
    }

    private JSONObject order(JSONObject user, String orderId) throws JSONException {
        JSONArray orders = server.data.getJSONArray("foodorders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("order_id").equals(orderId) && order.getInt("user_id") == user.getInt("id"))
                return order;
        }
        return null;
    }

    /**
     * Prices the items sent against the store's menu and puts them on the order with its qty and grand_total.
     * An item costs (price + extras added - included options taken off) x qty. Returns a 422 when the items
     * can't be read, are empty, or name a product that is not on the menu.
     */
    private Server.Reply fill(JSONObject order, Server.Request request) throws JSONException {
        JSONArray sent;
        try {
            sent = new JSONObject(request.param("item")).getJSONObject("data").getJSONArray("item");
        } catch (JSONException e) {
            return error(422, "item", "The order items can't be read.");
        }
        if (sent.length() == 0)
            return error(422, "item", "Please add an item to your order.");
        JSONArray items = new JSONArray();
        int totalQty = 0;
        double total = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject given = sent.getJSONObject(i);
            JSONObject product = product(given.optString("product_id"), Integer.valueOf(order.getString("store_id")));
            int qty = given.optInt("qty");
            if (product == null || qty < 1)
                return error(422, "item", "An item is not on this store's menu.");
            String productId = String.valueOf(product.getInt("product_id"));
            double unit = product.getDouble("price");
            double extras = 0;
            JSONArray options = new JSONArray();
            JSONArray menuOptions = product.getJSONArray("options");
            for (int j = 0; j < menuOptions.length(); j++) {
                JSONObject option = menuOptions.getJSONObject(j);
                boolean included = "1".equals(option.getString("is_included"));
                boolean added = included;
                JSONArray givenOptions = given.optJSONArray("options");
                for (int k = 0; givenOptions != null && k < givenOptions.length(); k++)
                    if (givenOptions.getJSONObject(k).optString("id").equals(String.valueOf(option.getInt("id"))))
                        added = "1".equals(givenOptions.getJSONObject(k).optString("is_added"));
                if (added && !included)
                    extras += option.getDouble("price");
                if (!added && included)
                    unit -= option.getDouble("price");
                options.put(option(option, added, added ? qty : 0, productId));
            }
            unit += extras;
            JSONObject item = new JSONObject();
            for (String key : new String[]{"name", "price", "description", "image", "thumb", "sku", "p_type"})
                item.put(key, product.getString(key));
            item.put("product_id", productId);
            item.put("is_added", "1");
            item.put("qty", String.valueOf(qty));
            item.put("sub_item_total_price", money(extras * qty));
            item.put("item_total_price", money(unit * qty));
            item.put("grand_total", money(unit * qty));
            item.put("options", options);
            items.put(item);
            totalQty += qty;
            total += unit * qty;
        }
        order.put("item", items);
        order.put("qty", String.valueOf(totalQty));
        order.put("grand_total", money(total));
        return null;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    // ---- helpers

    private JSONObject store(String id) throws JSONException {
        JSONArray stores = server.data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++)
            if (String.valueOf(stores.getJSONObject(i).getInt("id")).equals(id))
                return stores.getJSONObject(i);
        return null;
    }

    /** The member the token names; else a 401 with the error under the calling screen's key. */
    private JSONObject member(Server.Request request, String key) throws JSONException {
        JSONObject user = server.userByToken(request.bearer());
        if (user == null)
            throw new Server.Refusal(reply(401, key, "You are requesting with an invalid credential."));
        return user;
    }

    /** {"status": status, key: message} with the same HTTP status. */
    private static Server.Reply reply(int status, String key, String message) throws JSONException {
        JSONObject body = new JSONObject().put("status", status).put(key, message);
        return new Server.Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }
}
