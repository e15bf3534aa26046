/*
 * Registers checkout and address routes on the shared Server and serves them from server.data, the
 * in-memory JSON store that Orders also reads and writes. A cart session is opened by newCart,
 * kept in the carts map under a fresh key, and ends through pay or dropCart, which both refuse a
 * key opened by another member. pay rebuilds the cart from the request rather than from the stored
 * session, spends points at POINT_VALUE each, credits POINTS_PER_DOLLAR points per cash dollar
 * rounded down, and appends a store order with status "2". A food cart comes from Orders.foodOrder
 * and is marked "2" once its order is stored, while a collected order (status "4") is paid as a
 * copy that becomes a new food order. Addresses are checked by fill against the countries and
 * addresstypes lists before they are stored, and an update is tried on a copy first, so a failed
 * edit leaves the stored address unchanged.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static backend.Server.addError;
import static backend.Server.error;
import static backend.Server.errors;
import static backend.Server.json;
import static backend.Server.noContent;
import static backend.Server.ok;
import static backend.Server.status;

/**
 * Part of the backend stand-in: checkout. Carts (a checkout session with the billing client token and the
 * member's points at the store), paying a cart by saved card token, billing nonce or points (the paid cart
 * becomes a store order, see Orders), cart quantities of a deal's product (Deals answers the plain GET),
 * paying a food order in store (offlines; Deals takes a pass's), and the member's addresses with their
 * countries, states and types.
 *
 * Points are kept per member and store in data.json's "loyaltypoints" (shared with the wallet); a point is worth POINT_VALUE dollars,
 * and each dollar paid by card earns POINTS_PER_DOLLAR points. Seller PINs are data.json's "sellerpins".
 */
public class Payment {

    static final double POINT_VALUE = 0.05;
    static final int POINTS_PER_DOLLAR = 10;

    private final Server server;
    /** Open checkout sessions by session key. */
    private final Map<String, JSONObject> carts = new HashMap<>();

    public Payment(Server server) {
        this.server = server;
        server.route("POST", "/api/v1/carts", this::newCart);
        server.route("PUT", "/api/v1/carts/{key}", this::pay);
        server.route("DELETE", "/api/v1/carts/{key}", this::dropCart);
        server.route("GET", "/api/v1/products/{workorder}", this::product);
        server.route("POST", "/api/v1/offlines", this::offline);
        server.route("GET", "/api/v1/addresses", this::addresses);
        server.route("POST", "/api/v1/addresses", this::addAddress);
        server.route("PUT", "/api/v1/addresses/{id}", this::updateAddress);
        server.route("DELETE", "/api/v1/addresses/{id}", this::deleteAddress);
        server.route("GET", "/api/v1/addresstypes", this::addressTypes);
        server.route("GET", "/api/v1/country", this::countries);
        server.route("GET", "/api/v1/states", this::states);
    }

    // ---- carts and payment

    /**
     * Opens a checkout session for the cart ("cart": the cart rows nested one level, "foodorder": "1" when it
     * holds a finalized food order). Answers the session key, a billing client token and the member's points
     * at the store.
     */
    private Server.Reply newCart(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject cart = cart(request, user);
        String key = Server.newToken();
        carts.put(key, cart);
        JSONArray loyalty = new JSONArray();
        int points = points(server, user, cart.getString("store_id"));
        if (points > 0)
            loyalty.put(new JSONObject().put("points", String.valueOf(points)).put("value", money(points * POINT_VALUE)));
        return ok(new JSONObject().put("session_key", key).put("clientToken", "client-" + Server.newToken())
                .put("loyalty", loyalty));
    }

    /**
     * Pays the session's cart. "nonce" is a saved card's token ("tempcard" "0"), a billing nonce ("tempcard"
     * "1"), or empty when points cover it all; "useloyalty" "1" spends the member's points first.
     */
    private Server.Reply pay(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject session = carts.get(request.pathParam("key"));
        if (session == null || !session.getString("user_id").equals(user.getString("id")))
            return error(404, "session_key", "This checkout has expired. Please start again.");
        JSONObject cart = cart(request, user);
        String storeId = cart.getString("store_id");
        double total = cart.getDouble("total");
        int available = points(server, user, storeId);
        int used = 0;
        if (request.param("useloyalty").equals("1"))
            used = (int) Math.min(available, Math.ceil(total / POINT_VALUE - 1e-9));
        double cash = Math.max(0, total - used * POINT_VALUE);
        String nonce = request.param("nonce");
        if (cash > 0 && nonce.isEmpty())
            return error(422, "nonce", "Your points do not cover this order.");
        if (cash > 0 && request.param("tempcard").equals("0") && card(user, nonce) == null)
            return error(422, "nonce", "The card was declined.");
        int obtained = (int) Math.floor(cash * POINTS_PER_DOLLAR + 1e-9);
        setPoints(user, storeId, available - used + obtained);

        JSONObject order = new JSONObject();
        order.put("id", String.valueOf(server.nextId("storeorders", server.data.getJSONArray("storeorders"))));
        order.put("user_id", user.getString("id"));
        order.put("store_id", storeId);
        order.put("status", "2");
        order.put("payable", money(total));
        order.put("placedOn", Orders.now());
        order.put("items", cart.getJSONArray("items"));
        String transaction = "txn" + Server.newToken().substring(0, 12);
        order.put("payment", new JSONObject().put("transactionID", transaction).put("amount", money(cash))
                .put("points_used", used).put("method", cash == 0 ? "points" : nonce.isEmpty() ? "" : "card"));
        if (cart.has("food") && cart.getJSONObject("food").has("reorder")) {
            JSONArray foodOrders = server.data.getJSONArray("foodorders");
            int id = server.nextId("foodorders", foodOrders);
            JSONObject food = cart.getJSONObject("food");
            food.remove("reorder");
            foodOrders.put(food.put("id", id).put("order_id", String.valueOf(id)).put("created_at", Orders.now()));
        }
        if (cart.has("food"))
            order.put("food_order_id", Orders.foodOrderId(cart.getJSONObject("food")));
        server.data.getJSONArray("storeorders").put(order);
        if (cart.has("food"))
            cart.getJSONObject("food").put("status", "2");
        carts.remove(request.pathParam("key"));

        JSONObject data = new JSONObject();
        data.put("orderID", order.getString("id"));
        data.put("transactionID", transaction);
        data.put("isTicket", String.valueOf(cart.getBoolean("ticket")));
        data.put("points_available", String.valueOf(available - used + obtained));
        data.put("points_obtain", obtained > 0 ? String.valueOf(obtained) : "");
        data.put("points_used", used > 0 ? String.valueOf(used) : "");
        return ok(data);
    }

    private Server.Reply dropCart(Server.Request request) throws JSONException {
        JSONObject session = carts.get(request.pathParam("key"));
        if (session == null || !session.getString("user_id").equals(request.user().getString("id")))
            return status(404);
        carts.remove(request.pathParam("key"));
        return noContent();
    }

    /**
     * Reads the request's "cart" into {user_id, store_id, total, ticket, items (as a store order lists them),
     * food (the food order, for a food cart; a copy marked "reorder" for a collected one)}. A food cart costs its
     * order's grand total; a deal cart the sum of its rows' prices.
     */
    private JSONObject cart(Server.Request request, JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        try {
            JSONArray outer = new JSONArray(request.param("cart"));
            for (int i = 0; i < outer.length(); i++) {
                Object entry = outer.get(i);
                JSONArray inner = entry instanceof JSONArray ? (JSONArray) entry : new JSONArray().put(entry);
                for (int j = 0; j < inner.length(); j++)
                    rows.put(inner.getJSONObject(j));
            }
        } catch (JSONException e) {
            rows = new JSONArray();
        }
        if (rows.length() == 0)
            throw new Server.Refusal(error(422, "cart", "Your cart is empty."));
        JSONObject cart = new JSONObject().put("user_id", user.getString("id")).put("ticket", false);
        JSONArray items = new JSONArray();
        if (request.param("foodorder").equals("1")) {
            String id = request.has("foodorderID") ? request.param("foodorderID") : rows.getJSONObject(0).optString("order_id");
            JSONObject food = Orders.foodOrder(server, id, user);
            if (food != null && food.optString("status").equals("4"))
                // A collected order is ordered again: its items make a new food order, kept once it is paid.
                food = new JSONObject(food.toString()).put("status", "1").put("reorder", true);
            if (food == null || !food.optString("status").equals("1"))
                throw new Server.Refusal(error(422, "order_id", "Please finalize the order before paying."));
            JSONArray foodItems = food.optJSONArray("item");
            for (int i = 0; foodItems != null && i < foodItems.length(); i++) {
                JSONObject item = foodItems.getJSONObject(i);
                items.put(new JSONObject().put("product", new JSONObject().put("name", item.optString("name")))
                        .put("payable", item.optString("grand_total")).put("qty", item.optString("qty"))
                        .put("orderType", "1").put("deal_count", "0").put("isCombo", "0"));
            }
            return cart.put("food", food).put("store_id", food.optString("store_id")).put("items", items)
                    .put("total", Double.parseDouble(food.optString("grand_total", "0")));
        }
        double total = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            total += Double.parseDouble(row.optString("price", "0"));
            JSONObject item = new JSONObject().put("product", new JSONObject().put("name", row.optString("productName")))
                    .put("payable", row.optString("price")).put("qty", row.optString("quantity"))
                    .put("orderType", "0").put("deal_count", row.optString("dealCount")).put("isCombo", row.optString("isCombo", "0"));
            JSONObject combo = row.optJSONObject("comboData");
            if (combo != null)
                item.put("subitems", new JSONArray().put(new JSONObject()
                        .put("product", new JSONObject().put("name", combo.optString("productName")))
                        .put("total", combo.optString("price")).put("qty", combo.optString("quantity"))));
            items.put(item);
            JSONObject deal = deal(row.optString("workOrderID"));
            if (deal != null && deal.optString("type").equals("4"))
                cart.put("ticket", true);
        }
        return cart.put("store_id", rows.getJSONObject(0).optString("storeID")).put("items", items).put("total", total);
    }

    /**
     * A deal's product for the cart, with ?qtymin=N or ?qtyplus=N (the count in the cart): the quantities and
     * prices for N-1 or N+1 of the deal, at most the deal's qtyPerPass; 0 takes it out.
     */
    private Server.Reply product(Server.Request request) throws JSONException {
        request.user();
        JSONObject product = null;
        JSONArray products = server.data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("workorder_id").equals(request.pathParam("workorder")))
                product = products.getJSONObject(i);
        if (product == null)
            return error(404, "workorder_id", "This deal has no product.");
        int count;
        try {
            count = request.has("qtymin") ? Integer.parseInt(request.param("qtymin")) - 1
                    : Integer.parseInt(request.param("qtyplus")) + 1;
        } catch (NumberFormatException e) {
            return error(422, "qty", "Invalid quantity.");
        }
        if (count < 0 || count > product.getInt("qtyPerPass"))
            return error(422, "qty", "You can buy up to " + product.getInt("qtyPerPass") + " of this deal.");
        JSONObject address = Orders.store(server, product.getString("store_id")).getJSONObject("address");
        JSONObject data = scaled(product, count, address);
        data.put("id", product.getString("id"));
        data.put("workorder_id", product.getString("workorder_id"));
        data.put("dealCount", String.valueOf(count * product.getInt("dealCount")));
        data.put("offertitle", product.getString("offertitle"));
        data.put("qtyPerPass", product.getInt("qtyPerPass"));
        if (product.has("comboProduct"))
            data.put("comboProduct", scaled(product.getJSONObject("comboProduct"), count, address)
                    .put("id", product.getJSONObject("comboProduct").getString("id")));
        return ok(data);
    }

    /** A product's text fields with its quantity and price totals for count deals. */
    private static JSONObject scaled(JSONObject product, int count, JSONObject address) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"name", "description", "image", "price"})
            data.put(key, product.getString(key));
        data.put("store_id", product.getString("store_id"));
        data.put("brandName", address.getString("brandName"));
        data.put("brandLogo", address.getString("brandLogo"));
        data.put("qty", String.valueOf(count * product.getInt("qty")));
        for (String key : new String[]{"actualprice", "discountprice", "effectedtprice"})
            data.put(key, money(count * product.getDouble(key)));
        return data;
    }

    /**
     * Paying a food order ("foodorder" "1", "foodorderID") in store: the store's seller enters the store PIN,
     * the amount paid and the till's transaction id; the order is then placed like one paid in the app.
     */
    private Server.Reply offline(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray errors = new JSONArray();
        double amount = 0;
        try {
            amount = Double.parseDouble(request.param("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0)
            addError(errors, "amount", "Please enter the amount paid.");
        if (request.param("transaction_id").trim().isEmpty())
            addError(errors, "transaction_id", "Please enter the transaction id.");
        if (!Orders.sellerPin(server, request.param("store_id")).equals(request.param("pin")))
            addError(errors, "pin", "The seller PIN is incorrect.");
        if (errors.length() > 0)
            return errors(errors);
        JSONObject address = Orders.store(server, request.param("store_id")).getJSONObject("address");
        JSONObject food = Orders.foodOrder(server, request.param("foodorderID"), user);
        if (food == null || !(food.optString("status").equals("0") || food.optString("status").equals("1")))
            return error(422, "foodorderID", "This order cannot be paid.");
        JSONObject order = new JSONObject();
        order.put("id", String.valueOf(server.nextId("storeorders", server.data.getJSONArray("storeorders"))));
        order.put("user_id", user.getString("id"));
        order.put("store_id", food.optString("store_id"));
        order.put("food_order_id", Orders.foodOrderId(food));
        order.put("status", "2");
        order.put("payable", money(amount));
        order.put("placedOn", Orders.now());
        order.put("items", new JSONArray().put(new JSONObject().put("product", new JSONObject().put("name",
                Orders.itemNames(food.optJSONArray("item"), "name"))).put("payable", money(amount))
                .put("qty", food.optString("qty")).put("orderType", "1").put("deal_count", "0").put("isCombo", "0")));
        order.put("payment", new JSONObject().put("transactionID", request.param("transaction_id"))
                .put("amount", money(amount)).put("method", "in store"));
        server.data.getJSONArray("storeorders").put(order);
        food.put("status", "2");
        return json(200, null, "Thank you! Your payment of $" + money(amount) + " at " + address.getString("brandName")
                + " is recorded.");
    }

    // ---- addresses

    private Server.Reply addresses(Server.Request request) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject address : Orders.list(server, "addresses", request.user()))
            items.put(shown(address));
        return ok(new JSONObject().put("items", items));
    }

    private Server.Reply addAddress(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject address = new JSONObject();
        address.put("id", String.valueOf(server.nextId("addresses", server.data.getJSONArray("addresses"))));
        address.put("user_id", user.getString("id"));
        JSONArray errors = fill(address, request);
        if (errors.length() > 0)
            return errors(errors);
        server.data.getJSONArray("addresses").put(address);
        return ok(shown(address));
    }

    private Server.Reply updateAddress(Server.Request request) throws JSONException {
        JSONObject address = address(request);
        if (address == null)
            return error(404, "id", "No such address.");
        JSONObject changed = new JSONObject(address.toString());
        JSONArray errors = fill(changed, request);
        if (errors.length() > 0)
            return errors(errors);
        fill(address, request);
        return ok(shown(address));
    }

    private Server.Reply deleteAddress(Server.Request request) throws JSONException {
        JSONObject address = address(request);
        if (address == null)
            return status(404);
        JSONArray all = server.data.getJSONArray("addresses");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i) == address)
                all.remove(i);
        return noContent();
    }

    private JSONObject address(Server.Request request) throws JSONException {
        for (JSONObject address : Orders.list(server, "addresses", request.user()))
            if (address.getString("id").equals(request.pathParam("id")))
                return address;
        return null;
    }

    /** Copies the form onto the address; every field but the second line is required. */
    private JSONArray fill(JSONObject address, Server.Request request) throws JSONException {
        JSONArray errors = new JSONArray();
        String[][] fields = {{"fullname", "Full name"}, {"addressLine1", "Address line 1"}, {"city", "City"},
                {"state", "State"}, {"country_id", "Country"}, {"pincode", "Zip code"}, {"mobile", "Phone"},
                {"landmark", "Landmark"}, {"address_type", "Address type"}};
        for (String[] field : fields) {
            if (request.param(field[0]).trim().isEmpty())
                addError(errors, field[0], field[1] + " cannot be blank.");
            address.put(field[0], request.param(field[0]).trim());
        }
        if (errors.length() == 0 && named("countries", "id_countries", address.getString("country_id")) == null)
            addError(errors, "country_id", "Country is invalid.");
        if (errors.length() == 0 && named("addresstypes", "id", address.getString("address_type")) == null)
            addError(errors, "address_type", "Address type is invalid.");
        address.put("addressLine2", request.param("addressLine2").trim());
        address.put("is_shipping", request.param("is_shipping").equals("1") ? "1" : "0");
        address.put("is_billing", request.param("is_billing").equals("1") ? "1" : "0");
        return errors;
    }

    /** The address with its country's and type's names. */
    private JSONObject shown(JSONObject address) throws JSONException {
        JSONObject country = named("countries", "id_countries", address.getString("country_id"));
        JSONObject type = named("addresstypes", "id", address.getString("address_type"));
        return new JSONObject(address.toString()).put("countryname", country == null ? "" : country.getString("name"))
                .put("address_typename", type == null ? "" : type.getString("name"));
    }

    private Server.Reply addressTypes(Server.Request request) throws JSONException {
        request.user();
        JSONArray items = new JSONArray();
        JSONArray types = server.data.getJSONArray("addresstypes");
        for (int i = 0; i < types.length(); i++)
            items.put(new JSONObject().put("id", types.getJSONObject(i).get("id")).put("type", types.getJSONObject(i).getString("name")));
        return ok(new JSONObject().put("items", items));
    }

    private Server.Reply countries(Server.Request request) throws JSONException {
        return ok(server.data.getJSONArray("countries"));
    }

    private Server.Reply states(Server.Request request) throws JSONException {
        JSONArray states = new JSONArray();
        JSONArray all = server.data.getJSONArray("states");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("country_id").equals(request.param("id")))
                states.put(all.getJSONObject(i));
        return ok(states);
    }

    // ---- helpers

    private JSONObject named(String list, String key, String value) throws JSONException {
        JSONArray entries = server.data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).getString(key).equals(value))
                return entries.getJSONObject(i);
        return null;
    }

    private JSONObject deal(String workorder) throws JSONException {
        JSONArray deals = server.data.getJSONArray("deals");
        for (int i = 0; i < deals.length(); i++)
            if (deals.getJSONObject(i).getString("workorder_id").equals(workorder))
                return deals.getJSONObject(i);
        return null;
    }

    private JSONObject card(JSONObject user, String token) throws JSONException {
        for (JSONObject card : Orders.list(server, "paymentcards", user))
            if (card.getString("systemToken").equals(token))
                return card;
        return null;
    }

    /** The member's points at the store, as "loyaltypoints" keeps them; 0 without a record. */
    static int points(Server server, JSONObject user, String storeId) throws JSONException {
        for (JSONObject entry : Orders.list(server, "loyaltypoints", user))
            if (entry.getString("store_id").equals(storeId))
                return entry.getInt("points");
        return 0;
    }

    private void setPoints(JSONObject user, String storeId, int points) throws JSONException {
        for (JSONObject entry : Orders.list(server, "loyaltypoints", user))
            if (entry.getString("store_id").equals(storeId)) {
                entry.put("points", String.valueOf(points));
                return;
            }
        server.data.getJSONArray("loyaltypoints").put(new JSONObject().put("user_id", user.getString("id"))
                .put("store_id", storeId).put("points", String.valueOf(points)));
    }

    static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
