package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static backend.Server.addError;
import static backend.Server.error;
import static backend.Server.errors;
import static backend.Server.json;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: deals. The deal lists (the deals of the member's categories, a
 * store's deals, its shop-now and points deals, keyword and category searches, the member's
 * bookmarked deals), bookmarks, passes taken from a deal, a pass bought in store ("offlines")
 * and the product a pass buys in the app.
 *
 * Every list answers {"items": [...], "_meta": {...}} in pages of 20 ("page", default 1). The
 * app asks for the next page when totalCount is 20, so totalCount counts the deals of the page
 * given: a full page means more may follow.
 *
 * State kept in data.json's objects: the member's bookmarked deal ids in the user's "bookmarks";
 * the passes in "passes" (each as the app reads a pass, plus "redeemed"); the member's choice of
 * categories is read from the user's "categories" (as the categories area keeps it: id to "1" or "0") and,
 * while the member has made none, every deal is theirs; the member's points at a store from
 * "loyaltypoints", which the wallet and payment keep (a points deal's product paid with points spends
 * them there); each store's seller PIN from "sellerpins". An offer's pass address ("passUrl") is given
 * from the server's root and made whole with the request's host; the barcode images answer it with the pass.
 */
public class Deals {

    static final int PAGE_SIZE = 20;

    private final Server server;

    public Deals(Server server) throws JSONException {
        this.server = server;
        if (!server.data.has("passes"))
            server.data.put("passes", new JSONArray());
        server.route("GET", "/api/v1/deals", this::memberDeals);
        server.route("GET", "/api/v1/deals/payviapoint", this::pointsDeals);
        server.route("GET", "/api/v1/deals/{storeId}", this::storeDeals);
        server.route("GET", "/api/v1/shopdeals/{storeId}", this::shopDeals);
        server.route("POST", "/api/v1/deal/search", r -> categorySearch(r, allDeals(), null));
        server.route("POST", "/api/v1/deal/searchkeyword", r -> keywordSearch(r, allDeals(), null));
        server.route("POST", "/api/v1/deal/searchstore", r -> categorySearch(r, allDeals(), r.param("store_id")));
        server.route("POST", "/api/v1/deal/searchstorekeyword", r -> keywordSearch(r, allDeals(), r.param("store_id")));
        server.route("GET", "/api/v1/bookmarkdeals", r -> page(r, bookmarked(r.user())));
        server.route("POST", "/api/v1/bookmarkdeals", this::bookmark);
        server.route("DELETE", "/api/v1/bookmarkdeals/{id}", this::unbookmark);
        server.route("POST", "/api/v1/bookmarkdeal/search", r -> categorySearch(r, bookmarked(r.user()), null));
        server.route("POST", "/api/v1/bookmarkdeal/searchkeyword", r -> keywordSearch(r, bookmarked(r.user()), null));
        server.route("POST", "/api/v1/passes", this::takePass);
        server.route("POST", "/api/v1/offlines", this::buyInStore);
        server.route("GET", "/api/v1/products/{workorderId}", this::product);
    }

    // ---- lists

    private Server.Reply memberDeals(Server.Request request) throws JSONException {
        JSONObject chosen = request.user().optJSONObject("categories");
        if (chosen == null)
            return page(request, allDeals());
        Set<String> ids = new HashSet<>();
        for (Iterator<String> keys = chosen.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if ("1".equals(chosen.optString(id)))
                ids.add(id);
        }
        return page(request, inCategories(allDeals(), ids));
    }

    private Server.Reply storeDeals(Server.Request request) throws JSONException {
        request.user();
        return page(request, ofStore(allDeals(), request.pathParam("storeId")));
    }

    /** Deals of the store that can be bought in the app. */
    private Server.Reply shopDeals(Server.Request request) throws JSONException {
        request.user();
        List<JSONObject> deals = new ArrayList<>();
        for (JSONObject deal : ofStore(allDeals(), request.pathParam("storeId")))
            if ("1".equals(deal.getJSONObject("workorderpopup").optString("buynow")))
                deals.add(deal);
        return page(request, deals);
    }

    /** Deals of the store "id" that cost points; each carries the member's points there. */
    private Server.Reply pointsDeals(Server.Request request) throws JSONException {
        String storeId = request.param("id");
        String points = String.valueOf(Payment.points(server, request.user(), storeId));
        List<JSONObject> deals = new ArrayList<>();
        for (JSONObject deal : ofStore(allDeals(), storeId)) {
            if (deal.getJSONObject("workorderpopup").optDouble("dealpoints", 0) <= 0)
                continue;
            JSONObject copy = new JSONObject(deal.toString());
            copy.getJSONObject("workorderpopup").put("totalpoints", points);
            deals.add(copy);
        }
        return page(request, deals);
    }

    /** "categories" is {"categories": [{"category_id", "status"}...]}; status "1" picks the id. */
    private Server.Reply categorySearch(Server.Request request, List<JSONObject> deals, String storeId) throws JSONException {
        request.user();
        JSONArray entries;
        try {
            entries = new JSONObject(request.param("categories")).getJSONArray("categories");
        } catch (JSONException e) {
            return error(422, "categories", "Categories is invalid.");
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < entries.length(); i++)
            if ("1".equals(entries.getJSONObject(i).optString("status")))
                ids.add(entries.getJSONObject(i).getString("category_id"));
        return page(request, inCategories(storeId == null ? deals : ofStore(deals, storeId), ids));
    }

    /** The keyword, trimmed, is looked for in the deal's titles, texts and advertiser. */
    private Server.Reply keywordSearch(Server.Request request, List<JSONObject> deals, String storeId) throws JSONException {
        request.user();
        String keyword = request.param("keyword").trim().toLowerCase();
        if (keyword.isEmpty())
            return error(422, "keyword", "Keyword cannot be blank.");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject deal : storeId == null ? deals : ofStore(deals, storeId)) {
            JSONObject popup = deal.getJSONObject("workorderpopup");
            String text = deal.optString("dealTitle") + " " + deal.optString("text") + " " + deal.optString("advertiserName")
                    + " " + deal.optString("bulletPoints") + " " + popup.optString("offerTitle") + " " + popup.optString("offerText");
            if (text.toLowerCase().contains(keyword))
                found.add(deal);
        }
        return page(request, found);
    }

    /** One page of the deals, each with is_bookmark for the member; workorderpopup when expanded. */
    private Server.Reply page(Server.Request request, List<JSONObject> deals) throws JSONException {
        JSONArray bookmarks = bookmarks(request.user());
        int page;
        try {
            page = Math.max(1, Integer.parseInt(request.param("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(deals.size(), page * PAGE_SIZE); i++) {
            JSONObject item = new JSONObject(deals.get(i).toString());
            item.put("is_bookmark", contains(bookmarks, item.getString("id")));
            JSONObject popup = item.getJSONObject("workorderpopup");
            popup.put("passUrl", request.address(popup.getString("passUrl")));
            if (!request.param("expand").contains("workorderpopup"))
                item.remove("workorderpopup");
            items.put(item);
        }
        JSONObject meta = new JSONObject();
        meta.put("totalCount", items.length());
        meta.put("pageCount", Math.max(1, (deals.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        meta.put("currentPage", page);
        meta.put("perPage", PAGE_SIZE);
        return ok(new JSONObject().put("items", items).put("_meta", meta));
    }

    // ---- bookmarks

    private Server.Reply bookmark(Server.Request request) throws JSONException {
        JSONArray bookmarks = bookmarks(request.user());
        String id = request.param("deal_id");
        if (find(server.data.getJSONArray("deals"), "id", id) == null)
            return error(404, "deal_id", "This deal does not exist.");
        if (contains(bookmarks, id))
            return error(422, "deal_id", "You have already bookmarked this deal.");
        bookmarks.put(id);
        return ok(new JSONObject().put("deal_id", id));
    }

    /** Answers 204 when the bookmark is removed, 404 when the member had none for the deal. */
    private Server.Reply unbookmark(Server.Request request) throws JSONException {
        JSONArray bookmarks = bookmarks(request.user());
        for (int i = 0; i < bookmarks.length(); i++)
            if (bookmarks.getString(i).equals(request.pathParam("id"))) {
                bookmarks.remove(i);
                return Server.noContent();
            }
        return Server.status(404);
    }

    private JSONArray bookmarks(JSONObject user) throws JSONException {
        if (!user.has("bookmarks"))
            user.put("bookmarks", new JSONArray());
        return user.getJSONArray("bookmarks");
    }

    /** The member's bookmarked deals, in the order they were bookmarked. */
    private List<JSONObject> bookmarked(JSONObject user) throws JSONException {
        List<JSONObject> deals = new ArrayList<>();
        JSONArray bookmarks = bookmarks(user);
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject deal = find(server.data.getJSONArray("deals"), "id", bookmarks.getString(i));
            if (deal != null)
                deals.add(deal);
        }
        return deals;
    }

    // ---- passes

    /**
     * Puts a pass of the deal with "workorderid" in the member's wallet. A member holds one pass
     * of a deal at a time, and takes no more of them than the deal's "total" (0: no limit); both
     * refusals answer 422 with the message the app matches.
     */
    private Server.Reply takePass(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject deal = find(server.data.getJSONArray("deals"), "workorder_id", request.param("workorderid"));
        if (deal == null)
            return error(404, "workorderid", "This deal does not exist.");
        JSONObject popup = deal.getJSONObject("workorderpopup");
        String kind = "4".equals(deal.getString("type")) ? "event ticket" : "pass";
        JSONArray passes = server.data.getJSONArray("passes");
        int taken = 0;
        for (int i = 0; i < passes.length(); i++) {
            JSONObject pass = passes.getJSONObject(i);
            if (pass.getInt("user_id") == user.getInt("id") && pass.getString("workorder_id").equals(deal.getString("workorder_id"))) {
                if (!pass.getBoolean("redeemed"))
                    return json(422, null, "You have already saved that " + kind + " in your wallet.");
                taken++;
            }
        }
        if (popup.optInt("total") > 0 && taken >= popup.optInt("total"))
            return json(422, null, "You have already redeemed that " + kind + ".");
        JSONObject address = find(server.data.getJSONArray("stores"), "id", deal.getString("store_id")).getJSONObject("address");
        JSONObject pass = new JSONObject();
        pass.put("id", server.nextId("passes", passes));
        pass.put("user_id", user.getInt("id"));
        pass.put("store_id", deal.get("store_id"));
        pass.put("workorder_id", deal.get("workorder_id"));
        pass.put("workordername", deal.getString("dealTitle"));
        for (String key : new String[]{"brandLogo", "brandName", "brandAddress"})
            pass.put(key, address.getString(key));
        pass.put("passUrl", request.address(popup.getString("passUrl")));
        pass.put("type", deal.getString("type"));
        JSONObject passPopup = new JSONObject(popup.toString()).put("passUrl", pass.getString("passUrl"));
        for (String key : new String[]{"eventVenue", "eventDate", "ticketinfo"})
            passPopup.put(key, popup.optString(key));
        pass.put("workorderpopup", passPopup);
        pass.put("redeemed", false);
        passes.put(pass);
        JSONObject reply = new JSONObject(pass.toString());
        if (!request.param("expand").contains("workorderpopup"))
            reply.remove("workorderpopup");
        return ok(reply);
    }

    /**
     * The seller confirms a purchase in store with the member's pass of "workorderid": the store's
     * seller PIN, an amount above 0 and a transaction id not used at the store before. The pass
     * is then redeemed. A food order's payment ("foodorder" 1) is passed on to the orders area.
     */
    private Server.Reply buyInStore(Server.Request request) throws JSONException {
        if ("1".equals(request.param("foodorder")))
            return null;
        JSONObject user = request.user();
        JSONArray passes = server.data.getJSONArray("passes");
        JSONObject pass = null;
        for (int i = 0; i < passes.length(); i++) {
            JSONObject candidate = passes.getJSONObject(i);
            if (candidate.getInt("user_id") == user.getInt("id") && !candidate.getBoolean("redeemed")
                    && candidate.getString("workorder_id").equals(request.param("workorderid")))
                pass = candidate;
        }
        if (pass == null)
            return error(404, "workorderid", "There is no pass of this deal in your wallet.");
        JSONArray errors = new JSONArray();
        String storeId = pass.getString("store_id");
        if (!storeId.equals(request.param("store_id")))
            addError(errors, "store_id", "This pass is for another store.");
        if (!request.param("pin").equals(server.data.getJSONObject("sellerpins").optString(storeId)))
            addError(errors, "pin", "The seller PIN is incorrect.");
        double amount;
        try {
            amount = Double.parseDouble(request.param("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0)
            addError(errors, "amount", "Amount must be a number above 0.");
        String transaction = request.param("transaction_id").trim();
        if (transaction.isEmpty())
            addError(errors, "transaction_id", "Transaction id cannot be blank.");
        for (int i = 0; i < passes.length(); i++)
            if (passes.getJSONObject(i).getString("store_id").equals(storeId)
                    && transaction.equals(passes.getJSONObject(i).optString("transaction_id")))
                addError(errors, "transaction_id", "This transaction id has already been used.");
        if (errors.length() > 0)
            return errors(errors);
        pass.put("redeemed", true);
        pass.put("amount", String.format("%.2f", amount));
        pass.put("transaction_id", transaction);
        return json(200, pass, "Your purchase of $" + pass.getString("amount") + " at " + pass.getString("brandName")
                + " is recorded and your pass is redeemed.");
    }

    /**
     * The product a pass of the deal buys in the app, with its store's brand. A change of quantity
     * in the cart ("qtyplus", "qtymin") is passed on to the orders area.
     */
    private Server.Reply product(Server.Request request) throws JSONException {
        if (request.has("qtyplus") || request.has("qtymin"))
            return null;
        request.user();
        JSONObject product = find(server.data.getJSONArray("products"), "workorder_id", request.pathParam("workorderId"));
        if (product == null)
            return error(404, "workorder_id", "No product is sold with this deal.");
        JSONObject reply = new JSONObject(product.toString());
        JSONObject address = find(server.data.getJSONArray("stores"), "id", product.getString("store_id")).getJSONObject("address");
        for (JSONObject item : new JSONObject[]{reply, reply.optJSONObject("comboProduct")})
            if (item != null) {
                item.put("brandName", address.getString("brandName"));
                item.put("brandLogo", address.getString("brandLogo"));
            }
        return ok(reply);
    }

    // ---- helpers

    private List<JSONObject> allDeals() throws JSONException {
        List<JSONObject> deals = new ArrayList<>();
        JSONArray array = server.data.getJSONArray("deals");
        for (int i = 0; i < array.length(); i++)
            deals.add(array.getJSONObject(i));
        return deals;
    }

    private static List<JSONObject> ofStore(List<JSONObject> deals, String storeId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject deal : deals)
            if (deal.optString("store_id").equals(storeId))
                found.add(deal);
        return found;
    }

    private static List<JSONObject> inCategories(List<JSONObject> deals, Set<String> categoryIds) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject deal : deals)
            if (categoryIds.contains(deal.optString("category_id")))
                found.add(deal);
        return found;
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optString(field).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getString(i).equals(value))
                return true;
        return false;
    }
}
