package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.Server.addError;
import static backend.Server.error;
import static backend.Server.errors;
import static backend.Server.json;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: the member's wallet. The wallet PIN (the account PIN), payment cards (a card
 * added from a billing nonce takes its type, last four digits and expiry from the nonce, as the billing
 * stand-in makes it), IDs and their types, personal loyalty cards and store loyalty points, passes and
 * their kinds, stamping a stamp card, the food wallet, and the barcode and QR images.
 *
 * State lives in data.json's arrays: "paymentcards", "ids", "loyaltycards", "loyaltypoints" (points per member
 * and store), "passes" and "foodorders" (the orders' records, read here). A pass is kept as the app reads it plus
 * "redeemed" (true moves it to the redeemed list), so the deals' POST /passes adds to the same list; the data
 * file may give a starting pass as its id, user_id and workorder_id alone. Sellers confirm in-store steps with
 * their store's PIN in "sellerpins" (store id to 6-digit PIN).
 */
public class Wallet {

    private final Server server;
    /** Loyalty card front images by name; a card keeps its name, so an update replaces the picture. */
    private final Map<String, byte[]> cardImages = new HashMap<>();

    public Wallet(Server server) throws JSONException {
        this.server = server;
        JSONArray passes = list("passes");
        for (int i = 0; i < passes.length(); i++)
            if (!passes.getJSONObject(i).has("workorderpopup"))
                passes.put(i, passJson(passes.getJSONObject(i)));
        server.route("POST", "/api/v1/wallet/validatepin", this::validatePin);
        server.route("GET", "/api/v1/paymentcardtypes", request -> items(server.data.getJSONArray("paymentcardtypes")));
        server.route("POST", "/api/v1/paymentcards/token", this::clientToken);
        server.route("GET", "/api/v1/paymentcards", this::paymentCards);
        server.route("POST", "/api/v1/paymentcards", this::addPaymentCard);
        server.route("PUT", "/api/v1/paymentcards/{id}", this::updatePaymentCard);
        server.route("DELETE", "/api/v1/paymentcards/{token}", this::deletePaymentCard);
        server.route("GET", "/api/v1/cardtypes", request -> items(server.data.getJSONArray("idcardtypes")));
        server.route("GET", "/api/v1/cardtypes/{id}", this::cardType);
        server.route("GET", "/api/v1/ids", this::ids);
        server.route("POST", "/api/v1/ids", this::saveId);
        server.route("PUT", "/api/v1/ids/{id}", this::saveId);
        server.route("DELETE", "/api/v1/ids/{id}", this::deleteId);
        server.route("POST", "/api/v1/id/searchkeyword", this::searchIds);
        server.route("GET", "/api/v1/loyaltypoints", this::loyaltyList);
        server.route("GET", "/api/v1/loyaltypoints/{store}", this::storeLoyalty);
        server.route("POST", "/api/v1/loyaltypoints", this::earnPoints);
        server.route("GET", "/api/v1/loyaltycards", this::loyaltyCards);
        server.route("POST", "/api/v1/loyaltycards", this::saveLoyaltyCard);
        server.route("PUT", "/api/v1/loyaltycards/{id}", this::saveLoyaltyCard);
        server.route("DELETE", "/api/v1/loyaltycards/{id}", this::deleteLoyaltyCard);
        server.route("GET", "/SweetSpotV2/api/web/loyaltycardImage/{name}", this::cardImage);
        server.route("GET", "/api/v1/passes", request -> passes(request, "pass"));
        server.route("GET", "/api/v1/passes/eventticket", request -> passes(request, "eventticket"));
        server.route("GET", "/api/v1/passes/digitalstampcard", request -> passes(request, "digitalstampcard"));
        server.route("GET", "/api/v1/passes/redeem", request -> passes(request, "redeem"));
        server.route("POST", "/api/v1/offertracks", this::stamp);
        server.route("GET", "/api/v1/foodorders/foodwallet", this::foodWallet);
        server.route("PUT", "/api/v1/qrs/{id}", this::qr);
        server.route("GET", "/api/v1/barcodes", this::barcode);
    }

    // ---- wallet PIN

    private Server.Reply validatePin(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        if (request.param("walletpin").isEmpty())
            return error(422, "walletpin", "Wallet PIN cannot be blank.");
        if (!user.getString("password").equals(request.param("walletpin")))
            return error(422, "walletpin", "The wallet PIN is incorrect.");
        return ok(new JSONObject().put("message", "The wallet is open."));
    }

    // ---- payment cards

    private Server.Reply clientToken(Server.Request request) throws JSONException {
        // The token here is a random UUID with its dashes removed, not a client token issued by
        // the Braintree gateway. A real Braintree client token is a longer Base64 string that a
        // Braintree client SDK needs before it can tokenize a card.
        request.user().put("braintree_client_token", Server.newToken());
        return ok(request.user().getString("braintree_client_token"));
    }

    private Server.Reply paymentCards(Server.Request request) throws JSONException {
        JSONArray cards = mine("paymentcards", request.user());
        JSONArray items = new JSONArray();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            JSONObject type = byField(server.data.getJSONArray("paymentcardtypes"), "name", card.getString("cardType"));
            items.put(new JSONObject().put("id", card.getInt("id")).put("user_id", card.getInt("user_id"))
                    .put("cardType", card.getString("cardType")).put("imageUrl", type == null ? "" : type.getString("icon"))
                    .put("cardholderName", card.getString("cardholderName")).put("maskedNumber", card.getString("maskedNumber"))
                    .put("systemToken", card.getString("systemToken")).put("expirationDate", card.getString("expirationDate")));
        }
        return ok(new JSONObject().put("items", items));
    }

    /** The billing stand-in's nonce reads "type|last four|month|year|random"; another one leaves the card's details blank. */
    private Server.Reply addPaymentCard(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        String[] details = request.param("nonce").split("\\|");
        boolean described = details.length == 5 && details[1].matches("\\d{4}") && details[2].matches("\\d{1,2}")
                && details[3].matches("\\d{2}|\\d{4}");
        JSONArray errors = new JSONArray();
        if (request.param("nonce").isEmpty())
            addError(errors, "nonce", "Payment method nonce cannot be blank.");
        if (request.param("cardholderName").trim().isEmpty())
            addError(errors, "cardholderName", "Cardholder name cannot be blank.");
        if (errors.length() > 0)
            return errors(errors);
        JSONArray cards = list("paymentcards");
        JSONObject card = new JSONObject().put("id", server.nextId("paymentcards", cards)).put("user_id", user.getInt("id"))
                .put("cardType", described ? details[0] : "").put("cardholderName", request.param("cardholderName").trim())
                .put("maskedNumber", described ? "************" + details[1] : "")
                .put("expirationDate", described ? String.format("%02d/%s", Integer.parseInt(details[2]),
                        details[3].length() == 2 ? "20" + details[3] : details[3]) : "")
                .put("systemToken", Server.newToken());
        cards.put(card);
        return ok(card);
    }

    /** cardType is a type id, expiry yyyy/MM; a number still masked ("*") keeps the stored one. */
    private Server.Reply updatePaymentCard(Server.Request request) throws JSONException {
        JSONObject card = byId(mine("paymentcards", request.user()), request.pathParam("id"));
        if (card == null)
            return error(404, "id", "Card not found.");
        JSONArray errors = new JSONArray();
        JSONObject type = byField(server.data.getJSONArray("paymentcardtypes"), "id", request.param("cardType"));
        String number = request.param("cardNumber").trim();
        boolean amex = type != null && type.getString("name").equals("American Express");
        if (type == null)
            addError(errors, "cardType", "Card type is invalid.");
        if (request.param("nameOnCard").trim().isEmpty())
            addError(errors, "nameOnCard", "Name on card cannot be blank.");
        if (!number.contains("*") && !number.matches(amex ? "\\d{15}" : "\\d{16}"))
            addError(errors, "cardNumber", "Card number is invalid.");
        if (!request.param("cvv").matches(amex ? "\\d{4}" : "\\d{3}"))
            addError(errors, "cvv", "CVV is invalid.");
        String[] expiry = request.param("expiry").split("/");
        if (expiry.length != 2 || !expiry[0].matches("\\d{4}") || !expiry[1].matches("\\d{1,2}") || past(expiry[0], expiry[1]))
            addError(errors, "expiry", "Expiry date must be a month to come as yyyy/mm.");
        if (errors.length() > 0)
            return errors(errors);
        card.put("cardType", type.getString("name")).put("cardholderName", request.param("nameOnCard").trim());
        if (!number.contains("*"))
            card.put("maskedNumber", number.substring(0, 6) + number.substring(6, number.length() - 4).replaceAll(".", "*")
                    + number.substring(number.length() - 4));
        card.put("expirationDate", String.format("%02d/%s", Integer.parseInt(expiry[1]), expiry[0]));
        return ok(card);
    }

    private Server.Reply deletePaymentCard(Server.Request request) throws JSONException {
        return remove("paymentcards", byField(mine("paymentcards", request.user()), "systemToken", request.pathParam("token")), 204);
    }

    // ---- IDs

    private Server.Reply cardType(Server.Request request) throws JSONException {
        JSONObject type = byId(server.data.getJSONArray("idcardtypes"), request.pathParam("id"));
        if (type == null)
            return error(404, "id", "Card type not found.");
        JSONObject data = new JSONObject(type.toString());
        if (request.param("expand").contains("myids")) {
            JSONArray ids = new JSONArray();
            JSONArray mine = mine("ids", request.user());
            for (int i = 0; i < mine.length(); i++)
                if (String.valueOf(mine.getJSONObject(i).get("cardType")).equals(type.get("id").toString()))
                    ids.put(idJson(mine.getJSONObject(i), false));
            data.put("myids", ids);
        }
        return ok(data);
    }

    private Server.Reply ids(Server.Request request) throws JSONException {
        JSONArray mine = mine("ids", request.user());
        if (mine.length() == 0)
            return json(404, null, "You have no saved IDs.");
        return idItems(mine, request.param("expand").contains("cardtype"));
    }

    /** Matches the keyword in the name on the card, the number or the type's name, ignoring case. */
    private Server.Reply searchIds(Server.Request request) throws JSONException {
        String keyword = request.param("keyword").trim().toLowerCase();
        if (keyword.isEmpty())
            return error(422, "keyword", "Keyword cannot be blank.");
        JSONArray mine = mine("ids", request.user());
        JSONArray found = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject id = mine.getJSONObject(i);
            String text = id.getString("nameOnCard") + " " + id.getString("cardNumber") + " "
                    + idJson(id, true).getJSONObject("cardtype").getString("name");
            if (text.toLowerCase().contains(keyword))
                found.put(id);
        }
        return idItems(found, request.param("expand").contains("cardtype"));
    }

    private Server.Reply idItems(JSONArray ids, boolean expand) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++)
            items.put(idJson(ids.getJSONObject(i), expand));
        return ok(new JSONObject().put("items", items));
    }

    private JSONObject idJson(JSONObject id, boolean expand) throws JSONException {
        JSONObject json = new JSONObject(id.toString());
        if (expand) {
            JSONObject type = byId(server.data.getJSONArray("idcardtypes"), String.valueOf(id.get("cardType")));
            json.put("cardtype", new JSONObject().put("name", type == null ? "" : type.getString("name"))
                    .put("icon", type == null ? "" : type.getString("icon")));
        }
        return json;
    }

    /**
     * POST adds, PUT /{id} updates: a known card type, one other detail, and a given expiry (yyyy-mm) not
     * past. Photos come as Base64; an empty one on update keeps the stored photo.
     */
    private Server.Reply saveId(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject id = null;
        if (request.pathParam("id") != null && (id = byId(mine("ids", user), request.pathParam("id"))) == null)
            return error(404, "id", "ID not found.");
        JSONArray errors = new JSONArray();
        if (byId(server.data.getJSONArray("idcardtypes"), request.param("cardType")) == null)
            addError(errors, "cardType", "Card type is invalid.");
        String expiry = request.param("expiry").trim();
        if (!expiry.isEmpty() && (!expiry.matches("\\d{4}-\\d{2}") || past(expiry.substring(0, 4), expiry.substring(5))))
            addError(errors, "expiry", "Expiry date must be a month to come as yyyy-mm.");
        if (id == null && request.param("nameOnCard").trim().isEmpty() && request.param("cardNumber").trim().isEmpty()
                && expiry.isEmpty() && request.param("front").isEmpty() && request.param("back").isEmpty())
            addError(errors, "nameOnCard", "Please give at least one detail of the ID.");
        if (errors.length() > 0)
            return errors(errors);
        if (id == null) {
            id = new JSONObject().put("id", server.nextId("ids", list("ids"))).put("user_id", user.getInt("id"))
                    .put("front", "").put("back", "");
            list("ids").put(id);
        }
        id.put("cardType", Integer.parseInt(request.param("cardType"))).put("nameOnCard", request.param("nameOnCard").trim())
                .put("cardNumber", request.param("cardNumber").trim()).put("expiry", expiry);
        for (String side : new String[]{"front", "back"})
            if (!request.param(side).isEmpty())
                id.put(side, server.saveImage(request.param(side), request));
        return json(request.pathParam("id") == null ? 201 : 200, idJson(id, true));
    }

    private Server.Reply deleteId(Server.Request request) throws JSONException {
        return remove("ids", byId(mine("ids", request.user()), request.pathParam("id")), 204);
    }

    // ---- loyalty

    /** The member's points at each store (loyaltystatus "1"), then the member's own cards (loyaltystatus "2"). */
    private Server.Reply loyaltyList(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray data = new JSONArray();
        JSONArray points = mine("loyaltypoints", user);
        for (int i = 0; i < points.length(); i++) {
            JSONObject store = store(points.getJSONObject(i).get("store_id"));
            JSONObject address = store.getJSONObject("address");
            data.put(new JSONObject().put("id", store.getInt("id")).put("store_id", store.getInt("id"))
                    .put("brandLogo", address.getString("brandLogo")).put("brandName", address.getString("brandName"))
                    .put("nameOnCard", "").put("loyaltypoints", points.getJSONObject(i).getString("points"))
                    .put("loyaltycardbrand", address.getString("brandName")).put("cardNumber", "").put("expiry", "")
                    .put("loyaltystatus", "1").put("data", "").put("image", ""));
        }
        JSONArray cards = mine("loyaltycards", user);
        for (int i = 0; i < cards.length(); i++)
            data.put(loyaltyCardJson(cards.getJSONObject(i), request));
        if (data.length() == 0)
            return json(404, null, "You have no loyalty cards yet.");
        return ok(data);
    }

    private Server.Reply loyaltyCards(Server.Request request) throws JSONException {
        JSONArray cards = mine("loyaltycards", request.user());
        JSONArray items = new JSONArray();
        for (int i = 0; i < cards.length(); i++)
            items.put(loyaltyCardJson(cards.getJSONObject(i), request));
        return ok(new JSONObject().put("items", items));
    }

    /** data is the barcode image of the scanned content and image the front photo, both as URLs. */
    private JSONObject loyaltyCardJson(JSONObject card, Server.Request request) throws JSONException {
        return new JSONObject().put("id", card.getInt("id")).put("store_id", "").put("brandLogo", "").put("brandName", "")
                .put("nameOnCard", card.getString("nameOnCard")).put("loyaltypoints", "")
                .put("loyaltycardbrand", card.getString("nameOnCard")).put("cardNumber", card.getString("cardNumber"))
                .put("expiry", card.getString("expiry")).put("loyaltystatus", "2").put("type", card.getString("type"))
                .put("data", card.getString("data").isEmpty() ? "" : barcodeUrl(card.getString("data"), request))
                .put("image", card.getString("image").isEmpty() ? ""
                        : request.base() + "/SweetSpotV2/api/web/loyaltycardImage/" + card.getString("image"));
    }

    /**
     * POST adds, PUT /{id} updates: one detail at least, a given expiry (yyyy-mm) not past. On update an empty
     * data or image keeps the stored one. The reply's image is the card's image name.
     */
    private Server.Reply saveLoyaltyCard(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject card = null;
        if (request.pathParam("id") != null && (card = byId(mine("loyaltycards", user), request.pathParam("id"))) == null)
            return error(404, "id", "Loyalty card not found.");
        JSONArray errors = new JSONArray();
        String expiry = request.param("expiry").trim();
        if (!expiry.isEmpty() && (!expiry.matches("\\d{4}-\\d{2}") || past(expiry.substring(0, 4), expiry.substring(5))))
            addError(errors, "expiry", "Expiry date must be a month to come as yyyy-mm.");
        if (card == null && request.param("nameOnCard").trim().isEmpty() && request.param("cardNumber").trim().isEmpty()
                && expiry.isEmpty() && request.param("data").isEmpty() && request.param("image").isEmpty())
            addError(errors, "nameOnCard", "Please give at least one detail of the card.");
        if (errors.length() > 0)
            return errors(errors);
        if (card == null) {
            card = new JSONObject().put("id", server.nextId("loyaltycards", list("loyaltycards"))).put("user_id", user.getInt("id"))
                    .put("data", "").put("type", "").put("image", "");
            list("loyaltycards").put(card);
        }
        card.put("nameOnCard", request.param("nameOnCard").trim()).put("cardNumber", request.param("cardNumber").trim())
                .put("expiry", expiry);
        if (!request.param("data").isEmpty())
            card.put("data", request.param("data")).put("type", request.param("type"));
        if (!request.param("image").isEmpty()) {
            card.put("image", "card" + card.getInt("id") + ".png");
            cardImages.put(card.getString("image"), Base64.getMimeDecoder().decode(request.param("image")));
        }
        JSONObject data = loyaltyCardJson(card, request);
        data.put("image", card.getString("image"));
        return ok(data);
    }

    private Server.Reply deleteLoyaltyCard(Server.Request request) throws JSONException {
        return remove("loyaltycards", byId(mine("loyaltycards", request.user()), request.pathParam("id")), 200);
    }

    private Server.Reply cardImage(Server.Request request) {
        byte[] image = cardImages.get(request.pathParam("name"));
        return image == null ? Server.status(404) : new Server.Reply(200, image, "image/png");
    }

    /** A store's card: the member's points, its stamp card deal (null when none) and the member's card image. */
    private Server.Reply storeLoyalty(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.pathParam("store"));
        if (store == null)
            return error(404, "store_id", "Store not found.");
        JSONObject points = pointsAt(user, store.getInt("id"));
        Object stampCard = JSONObject.NULL;
        JSONArray deals = server.data.getJSONArray("deals");
        for (int i = 0; i < deals.length(); i++)
            if (deals.getJSONObject(i).getInt("store_id") == store.getInt("id") && deals.getJSONObject(i).getString("type").equals("2"))
                stampCard = deals.getJSONObject(i).get("workorder_id");
        return ok(new JSONObject().put("workorder_id", stampCard)
                .put("loyaltypoints", points == null ? "0" : points.getString("points"))
                .put("loyaltyID", barcodeUrl("M" + user.getInt("id") + "S" + store.getInt("id"), request)));
    }

    /** A purchase the seller confirms with the store's PIN earns one point per whole dollar; each transaction once. */
    private Server.Reply earnPoints(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject store = store(request.param("store_id"));
        if (store == null)
            return error(404, "store_id", "Store not found.");
        if (!store.getJSONObject("address").getString("addLoyalty").equals("1"))
            return error(422, "store_id", "This store has no loyalty card.");
        Server.Reply refused = checkSellerPin(store.getInt("id"), request.param("pin"));
        if (refused != null)
            return refused;
        double amount;
        try {
            amount = Double.parseDouble(request.param("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount < 1)
            return error(422, "amount", "The amount must be at least 1.00.");
        String transaction = store.getInt("id") + ":" + request.param("transaction_id").trim();
        if (request.param("transaction_id").trim().isEmpty())
            return error(422, "transaction_id", "Transaction id cannot be blank.");
        JSONArray used = list("loyaltytransactions");
        for (int i = 0; i < used.length(); i++)
            if (used.getString(i).equals(transaction))
                return error(422, "transaction_id", "This transaction has already earned points.");
        used.put(transaction);
        JSONObject points = pointsAt(user, store.getInt("id"));
        if (points == null) {
            points = new JSONObject().put("user_id", user.getInt("id")).put("store_id", store.getInt("id")).put("points", "0");
            list("loyaltypoints").put(points);
        }
        int earned = (int) amount;
        points.put("points", String.valueOf(Integer.parseInt(points.getString("points")) + earned));
        return json(200, points, "You have earned " + earned + " points at " + store.getString("orgName") + ".");
    }

    private JSONObject pointsAt(JSONObject user, int storeId) throws JSONException {
        JSONArray points = mine("loyaltypoints", user);
        for (int i = 0; i < points.length(); i++)
            if (points.getJSONObject(i).getInt("store_id") == storeId)
                return points.getJSONObject(i);
        return null;
    }

    private Server.Reply checkSellerPin(int storeId, String pin) throws JSONException {
        if (!pin.equals(server.data.getJSONObject("sellerpins").optString(String.valueOf(storeId))))
            return error(422, "pin", "The seller PIN is incorrect.");
        return null;
    }

    // ---- passes

    /**
     * pass: passes and tickets not redeemed; eventticket: tickets (deal type "4"); digitalstampcard: stamp cards
     * (deal type "2"); redeem: redeemed ones. The list is empty, not 404, when nothing matches.
     */
    private Server.Reply passes(Server.Request request, String kind) throws JSONException {
        JSONArray mine = mine("passes", request.user());
        JSONArray items = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject pass = new JSONObject(mine.getJSONObject(i).toString());
            pass.put("passUrl", request.address(pass.getString("passUrl")));
            pass.getJSONObject("workorderpopup").put("passUrl", pass.getString("passUrl"));
            boolean redeemed = pass.optBoolean("redeemed");
            String type = pass.getString("type");
            if (kind.equals("redeem") ? redeemed : !redeemed && (kind.equals("eventticket") ? type.equals("4")
                    : kind.equals("digitalstampcard") ? type.equals("2") : !type.equals("2"))) {
                if (!request.param("expand").contains("workorderpopup"))
                    pass.remove("workorderpopup");
                items.put(pass);
            }
        }
        return ok(new JSONObject().put("items", items));
    }

    /**
     * A pass as the app reads it, plus "redeemed", from a record of the data file that may name only its id,
     * user_id and workorder_id (and a stamp card's Stampcardused): the rest comes from the deal and its store.
     */
    private JSONObject passJson(JSONObject record) throws JSONException {
        JSONObject deal = byField(server.data.getJSONArray("deals"), "workorder_id", String.valueOf(record.get("workorder_id")));
        JSONObject address = store(deal.get("store_id")).getJSONObject("address");
        JSONObject popup = new JSONObject(deal.getJSONObject("workorderpopup").toString());
        for (String key : new String[]{"eventVenue", "eventDate", "ticketinfo"})
            popup.put(key, popup.optString(key));
        popup.put("Stampcardused", record.optString("Stampcardused", popup.getString("Stampcardused")));
        JSONObject pass = new JSONObject().put("id", record.getInt("id")).put("user_id", record.get("user_id"))
                .put("store_id", deal.get("store_id")).put("workorder_id", deal.get("workorder_id"))
                .put("workordername", deal.getString("dealTitle")).put("brandLogo", address.getString("brandLogo"))
                .put("brandName", address.getString("brandName")).put("brandAddress", address.getString("brandAddress"))
                .put("passUrl", popup.getString("passUrl")).put("type", deal.getString("type"))
                .put("workorderpopup", popup).put("redeemed", record.optBoolean("redeemed"));
        return pass;
    }

    /**
     * Stamps the member's stamp card up to the tapped slot (usedNo) once the seller gives the store's PIN.
     * Stamping the last slot completes the card: it moves to the redeemed passes and data is an empty array.
     */
    private Server.Reply stamp(Server.Request request) throws JSONException {
        JSONObject pass = null;
        JSONArray mine = mine("passes", request.user());
        for (int i = 0; i < mine.length(); i++)
            if (String.valueOf(mine.getJSONObject(i).get("workorder_id")).equals(request.param("workorder_id"))
                    && mine.getJSONObject(i).getString("type").equals("2") && !mine.getJSONObject(i).optBoolean("redeemed"))
                pass = mine.getJSONObject(i);
        if (pass == null)
            return error(404, "workorder_id", "This stamp card is not in your wallet.");
        JSONObject popup = pass.getJSONObject("workorderpopup");
        Server.Reply refused = checkSellerPin(pass.getInt("store_id"), request.param("pin"));
        if (refused != null)
            return refused;
        int used = Integer.parseInt(popup.getString("Stampcardused"));
        int slot = request.param("usedNo").matches("\\d+") ? Integer.parseInt(request.param("usedNo")) : 0;
        if (slot <= used || slot > popup.getInt("total"))
            return error(422, "usedNo", "Please choose a stamp that is not used yet.");
        popup.put("Stampcardused", String.valueOf(slot));
        if (slot == popup.getInt("total")) {
            pass.put("redeemed", true);
            return json(200, new JSONArray(), "Your stamp card is complete. Enjoy your free reward!");
        }
        return json(200, new JSONObject().put("Stampcardused", slot), "Stamped.");
    }

    // ---- food wallet

    /** The member's food orders placed and not yet collected (status "2" placed, "6" in the kitchen, "7" ready). */
    private Server.Reply foodWallet(Server.Request request) throws JSONException {
        JSONArray orders = mine("foodorders", request.user());
        JSONArray rows = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (!order.getString("status").matches("[267]"))
                continue;
            JSONObject address = store(order.get("store_id")).getJSONObject("address");
            StringBuilder items = new StringBuilder();
            JSONArray item = order.optJSONArray("item");
            for (int j = 0; item != null && j < item.length(); j++)
                items.append(j > 0 ? ", " : "").append(item.getJSONObject(j).getString("name"));
            rows.put(new JSONObject().put("order_id", order.has("order_id") ? order.get("order_id") : order.get("id"))
                    .put("storeID", order.get("store_id")).put("storeImage", address.getString("brandLogo"))
                    .put("storeName", address.getString("brandName")).put("qty", order.getString("qty"))
                    .put("tax_amount", order.getString("tax_amount")).put("grand_total", order.getString("grand_total"))
                    .put("discount", order.optString("discount", "0")).put("menuitem", items.toString())
                    .put("created_at", order.getString("created_at")).put("status", order.getString("status"))
                    .put("order_type", "1"));
        }
        return ok(new JSONObject().put("item", new JSONObject().put("foodorder", rows)));
    }

    // ---- barcode and QR images (a plain stand-in picture of the content, not a scannable code)

    private Server.Reply qr(Server.Request request) throws JSONException, IOException {
        if (request.param("data").isEmpty())
            return error(422, "data", "Data cannot be blank.");
        return ok("data:image/png;base64," + Base64.getEncoder().encodeToString(picture(request.param("data"), true)));
    }

    private Server.Reply barcode(Server.Request request) throws IOException {
        if (request.param("id").isEmpty())
            return Server.status(404);
        return new Server.Reply(200, picture(request.param("id"), false), "image/png");
    }

    /** Bars (or QR squares) drawn from the bits of the content's bytes. */
    private static byte[] picture(String content, boolean square) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int cells = bytes.length * 8;
        int side = square ? (int) Math.ceil(Math.sqrt(cells)) : cells;
        BufferedImage image = new BufferedImage(square ? side * 4 : side * 2, square ? side * 4 : 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < cells; i++)
            if ((bytes[i / 8] >> (7 - i % 8) & 1) == 1) {
                if (square)
                    g.fillRect(i % side * 4, i / side * 4, 4, 4);
                else
                    g.fillRect(i * 2, 0, 2, 40);
            }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String barcodeUrl(String content, Server.Request request) {
        return request.base() + "/api/v1/barcodes?id=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
    }

    // ---- helpers

    private Server.Reply items(JSONArray array) throws JSONException {
        return ok(new JSONObject().put("items", array));
    }

    /** A data.json array, made empty when the file has none. */
    private JSONArray list(String name) throws JSONException {
        if (!server.data.has(name))
            server.data.put(name, new JSONArray());
        return server.data.getJSONArray(name);
    }

    private JSONArray mine(String name, JSONObject user) throws JSONException {
        JSONArray all = list(name);
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("user_id") == user.getInt("id"))
                mine.put(all.getJSONObject(i));
        return mine;
    }

    private static JSONObject byField(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (String.valueOf(array.getJSONObject(i).opt(field)).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    private static JSONObject byId(JSONArray array, String id) throws JSONException {
        return byField(array, "id", id);
    }

    private JSONObject store(Object id) throws JSONException {
        return byId(server.data.getJSONArray("stores"), String.valueOf(id));
    }

    /** Takes the record out of its array; the bare status answers, as the delete screens check it. */
    private Server.Reply remove(String name, JSONObject record, int status) throws JSONException {
        if (record == null)
            return Server.status(404);
        JSONArray all = list(name);
        for (int i = 0; i < all.length(); i++)
            if (all.get(i) == record) {
                all.remove(i);
                break;
            }
        return Server.status(status);
    }

    /** True when year and month name a month before the current one. */
    private static boolean past(String year, String month) {
        Calendar now = Calendar.getInstance();
        return Integer.parseInt(year) * 100 + Integer.parseInt(month) < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
    }
}
