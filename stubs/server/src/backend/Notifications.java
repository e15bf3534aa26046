package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Server.error;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: a member's notifications (data.json's "notifications", each kept read or
 * unread here) and the member's notification settings (push on or off, and the beacon popup limit).
 */
public class Notifications {

    private final Server server;

    public Notifications(Server server) {
        this.server = server;
        server.route("POST", "/api/v1/notificationsettings", this::settings);
        server.route("GET", "/api/v1/notifications", this::list);
        server.route("PUT", "/api/v1/notifications/read", this::read);
    }

    /** is_on is "0" or "1"; notification_allow is "0" (no limit) or the limit, 5 to 100. */
    private Server.Reply settings(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        String isOn = request.param("is_on");
        if (!isOn.equals("0") && !isOn.equals("1"))
            return error(422, "is_on", "Is On must be either \"0\" or \"1\".");
        String allow = request.param("notification_allow");
        if (!allow.equals("0") && !(allow.matches("\\d{1,3}") && Integer.parseInt(allow) >= 5 && Integer.parseInt(allow) <= 100))
            return error(422, "notification_allow", "Notification Allow must be 0 or a limit from 5 to 100.");
        user.put("is_on", isOn);
        user.put("notification_allow", allow);
        return ok(new JSONObject().put("user_id", user.getInt("id")).put("is_on", isOn).put("notification_allow", allow));
    }

    private Server.Reply list(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray all = server.data.getJSONArray("notifications");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.getJSONObject(i);
            if (notification.getInt("user_id") == user.getInt("id"))
                mine.put(new JSONObject().put("id", notification.getInt("id")).put("user_id", user.getInt("id"))
                        .put("msg", notification.getString("msg")).put("is_read", notification.optInt("is_read"))
                        .put("is_delete", 0));
        }
        return ok(mine);
    }

    /** Answers a bare 200 with no body, which the app reads as the text "200". */
    private Server.Reply read(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray all = server.data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.getJSONObject(i);
            if (String.valueOf(notification.getInt("id")).equals(request.param("id"))
                    && notification.getInt("user_id") == user.getInt("id")) {
                notification.put("is_read", 1);
                return Server.status(200);
            }
        }
        return error(404, "id", "The notification does not exist.");
    }
}
