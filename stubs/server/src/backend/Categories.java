package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Server.error;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: the category tree (data.json's "categories": category, subcategory, item)
 * and each member's chosen categories. A member's choices are kept on the user as "categories", an object
 * from category id to "1" or "0"; an id never applied is "0".
 */
public class Categories {

    private final Server server;

    public Categories(Server server) {
        this.server = server;
        server.route("GET", "/api/v1/categories", this::list);
        server.route("POST", "/api/v1/categories/updatebatch", this::updateBatch);
    }

    /** The whole tree, every node with the member's isSelected. */
    private Server.Reply list(Server.Request request) throws JSONException {
        return ok(tree(server.data.getJSONArray("categories"), chosen(request.user())));
    }

    /**
     * "categories" is a JSON list of {id, isSelected}, applied in order, so a later entry for the same id
     * wins. Every id must be in the tree; nothing is kept when one is not.
     */
    private Server.Reply updateBatch(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray batch;
        try {
            batch = new JSONArray(request.param("categories"));
        } catch (JSONException e) {
            return error(422, "categories", "Categories must be a list of {id, isSelected}.");
        }
        JSONObject known = new JSONObject();
        collectIds(server.data.getJSONArray("categories"), known);
        JSONObject chosen = new JSONObject(chosen(user).toString());
        for (int i = 0; i < batch.length(); i++) {
            JSONObject entry = batch.optJSONObject(i);
            String id = entry == null ? "" : entry.optString("id");
            if (!known.has(id))
                return error(422, "categories", "Category \"" + id + "\" does not exist.");
            chosen.put(id, "1".equals(entry.optString("isSelected")) ? "1" : "0");
        }
        user.put("categories", chosen);
        return ok(tree(server.data.getJSONArray("categories"), chosen));
    }

    private static JSONObject chosen(JSONObject user) {
        JSONObject chosen = user.optJSONObject("categories");
        return chosen != null ? chosen : new JSONObject();
    }

    private static JSONArray tree(JSONArray nodes, JSONObject chosen) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String id = String.valueOf(node.get("id"));
            JSONObject copy = new JSONObject().put("id", id).put("name", node.getString("name"))
                    .put("isSelected", "1".equals(chosen.optString(id)) ? "1" : "0");
            if (node.has("subCategory"))
                copy.put("subCategory", tree(node.getJSONArray("subCategory"), chosen));
            out.put(copy);
        }
        return out;
    }

    private static void collectIds(JSONArray nodes, JSONObject ids) throws JSONException {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            ids.put(String.valueOf(node.get("id")), true);
            JSONArray subs = node.optJSONArray("subCategory");
            if (subs != null)
                collectIds(subs, ids);
        }
    }
}
