/*
 * Registers the account endpoints on the Server in its constructor and answers each one by reading
 * and changing the shared server.users JSON array. Login, Facebook login and registration go
 * through signIn, which creates an auth_key only when the account has none. Registration and
 * profile updates run check before fill copies the request fields onto the account. Replies are
 * built from userData.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static backend.Server.addError;
import static backend.Server.error;
import static backend.Server.errors;
import static backend.Server.json;
import static backend.Server.ok;

/**
 * Part of the backend stand-in: accounts. Login by username or e-mail and PIN, Facebook login (data.json's
 * "facebook" maps sign-in tokens to the profiles the sign-in service would give), registration and its
 * checks, forgotten PIN, logout, PIN change and profile update.
 */
public class Users {

    private static final String EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private final Server server;

    public Users(Server server) {
        this.server = server;
        server.route("POST", "/api/v1/users/login", this::login);
        server.route("POST", "/api/v1/users/facebooklogin", this::facebookLogin);
        server.route("POST", "/api/v1/users/forgot", this::forgot);
        server.route("POST", "/api/v1/users/validateuser", this::validate);
        server.route("POST", "/api/v1/users/checkusername", this::validate);
        server.route("POST", "/api/v1/users/checkemail", this::validate);
        server.route("POST", "/api/v1/users/logout", this::logout);
        server.route("POST", "/api/v1/users/changepassword", this::changePassword);
        server.route("POST", "/api/v1/users", this::register);
        server.route("PUT", "/api/v1/users/{id}", this::update);
    }

    private Server.Reply login(Server.Request request) throws JSONException {
        JSONArray errors = new JSONArray();
        String name = request.param("username").trim();
        if (name.isEmpty())
            addError(errors, "username", "Username cannot be blank.");
        if (request.param("password").isEmpty())
            addError(errors, "password", "Password cannot be blank.");
        if (errors.length() > 0)
            return errors(errors);
        JSONObject user = null;
        for (int i = 0; i < server.users.length(); i++) {
            JSONObject candidate = server.users.getJSONObject(i);
            if (name.equalsIgnoreCase(candidate.getString("username")) || name.equalsIgnoreCase(candidate.getString("email")))
                user = candidate;
        }
        if (user == null || !user.getString("password").equals(request.param("password")))
            return error(422, "password", "Incorrect username or PIN.");
        user.put("device_token", request.param("device_token"));
        user.put("latitude", request.param("latitude"));
        user.put("longitude", request.param("longitude"));
        return ok(signIn(user));
    }

    /**
     * A token whose Facebook id belongs to an account logs in. Any other known token answers 404 with the
     * Facebook profile as data[0].message, which FBRegisterActivity fills its form from.
     */
    private Server.Reply facebookLogin(Server.Request request) throws JSONException {
        JSONObject profile = server.data.getJSONObject("facebook").optJSONObject(request.param("token"));
        if (profile == null)
            return error(401, "token", "Invalid Facebook token.");
        JSONObject user = find("fbidentifier", profile.getString("id"));
        if (user != null)
            return ok(signIn(user));
        JSONArray data = new JSONArray();
        data.put(new JSONObject().put("field", "fbidentifier").put("message", profile));
        return json(404, data, "No account is registered with this Facebook account.");
    }

    private Server.Reply forgot(Server.Request request) throws JSONException {
        String email = request.param("email").trim();
        if (email.isEmpty())
            return error(422, "email", "Email cannot be blank.");
        JSONObject user = find("email", email);
        if (user == null)
            return error(404, "email", "This email address is not registered.");
        user.put("password_reset_token", Server.newToken());
        return ok(new JSONObject().put("message", "A reset link has been sent to " + user.getString("email") + "."));
    }

    /**
     * validateuser, checkusername and checkemail: the fields sent are checked as a registration would check
     * them, so a free username or address alone answers 422 listing the other fields still missing.
     */
    private Server.Reply validate(Server.Request request) throws JSONException {
        JSONArray errors = check(request, null, true);
        if (errors.length() > 0)
            return errors(errors);
        return ok(new JSONObject().put("message", "The details are valid."));
    }

    private Server.Reply register(Server.Request request) throws JSONException {
        JSONArray errors = check(request, null, true);
        if (request.param("password_hash").isEmpty())
            addError(errors, "password_hash", "PIN cannot be blank.");
        if (errors.length() > 0)
            return errors(errors);
        JSONObject user = new JSONObject();
        user.put("id", server.nextId("users", server.users));
        user.put("username", request.param("username").trim());
        user.put("password", request.param("password_hash"));
        user.put("fbidentifier", request.param("fbidentifier"));
        user.put("image", "");
        user.put("auth_key", "");
        user.put("device_token", request.param("device_token"));
        fill(user, request);
        server.users.put(user);
        return json(201, signIn(user));
    }

    /** The token comes as the "access-token" field, or as the bearer token. */
    private Server.Reply logout(Server.Request request) throws JSONException {
        String token = request.has("access-token") ? request.param("access-token") : request.bearer();
        JSONObject user = server.userByToken(token);
        if (user == null)
            return error(401, "access-token", "You are requesting with an invalid credential.");
        user.put("auth_key", "");
        return ok(new JSONObject().put("message", "You have been logged out."));
    }

    /** A new PIN also gives a new auth_key, which the app stores in place of the old one. */
    private Server.Reply changePassword(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        JSONArray errors = new JSONArray();
        if (!user.getString("password").equals(request.param("password")))
            addError(errors, "password", "Your current PIN is incorrect.");
        if (request.param("newPassword").isEmpty())
            addError(errors, "newPassword", "New PIN cannot be blank.");
        if (errors.length() > 0)
            return errors(errors);
        user.put("password", request.param("newPassword"));
        user.put("auth_key", Server.newToken());
        return ok(userData(user));
    }

    /** PUT /api/v1/users/{id}: the signed-in user's own details; expand=profile adds the profile object. */
    private Server.Reply update(Server.Request request) throws JSONException {
        JSONObject user = request.user();
        if (!request.pathParam("id").equals(user.getString("id")))
            return error(403, "id", "You are not allowed to update another user.");
        JSONArray errors = check(request, user, false);
        if (errors.length() > 0)
            return errors(errors);
        fill(user, request);
        JSONObject data = userData(user);
        if (request.query.containsKey("expand") && request.query.get("expand").contains("profile"))
            data.put("profile", profile(user));
        return ok(data);
    }

    // ---- helpers

    private JSONObject find(String field, String value) throws JSONException {
        for (int i = 0; i < server.users.length(); i++) {
            JSONObject user = server.users.getJSONObject(i);
            if (!value.isEmpty() && value.equalsIgnoreCase(user.getString(field)))
                return user;
        }
        return null;
    }

    /**
     * Registration rules over the fields of the request: username and e-mail first (free, and the e-mail
     * well formed), then names and date of birth (yyyy-M-d, not in the future). The phone is optional; a
     * Facebook registration may leave the username empty. {@code self} is the user being updated, else null.
     */
    private JSONArray check(Server.Request request, JSONObject self, boolean newAccount) throws JSONException {
        JSONArray errors = new JSONArray();
        if (newAccount) {
            String username = request.param("username").trim();
            if (username.isEmpty() && request.param("fbidentifier").isEmpty())
                addError(errors, "username", "Username cannot be blank.");
            else if (find("username", username) != null)
                addError(errors, "username", "Username \"" + username + "\" has already been taken.");
            if (find("fbidentifier", request.param("fbidentifier")) != null)
                addError(errors, "fbidentifier", "This Facebook account is already registered.");
        }
        String email = request.param("email").trim();
        JSONObject owner = find("email", email);
        if (email.isEmpty())
            addError(errors, "email", "Email cannot be blank.");
        else if (!email.matches(EMAIL))
            addError(errors, "email", "Email is not a valid email address.");
        else if (owner != null && owner != self)
            addError(errors, "email", "Email \"" + email + "\" has already been taken.");
        if (request.param("firstName").trim().isEmpty())
            addError(errors, "firstName", "First Name cannot be blank.");
        if (request.param("lastName").trim().isEmpty())
            addError(errors, "lastName", "Last Name cannot be blank.");
        if (request.param("dob").trim().isEmpty())
            addError(errors, "dob", "Date of birth cannot be blank.");
        else if (date(request.param("dob")) == null)
            addError(errors, "dob", "Date of birth must be a past date as yyyy-mm-dd.");
        return errors;
    }

    private static Date date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
        format.setLenient(false);
        try {
            Date date = format.parse(text.trim());
            return date.after(new Date()) ? null : date;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Copies the editable details of the request onto the user. */
    private void fill(JSONObject user, Server.Request request) throws JSONException {
        user.put("email", request.param("email").trim());
        user.put("firstName", request.param("firstName").trim());
        user.put("lastName", request.param("lastName").trim());
        user.put("sex", "1".equals(request.param("sex")) ? "1" : "0");
        user.put("dob", new SimpleDateFormat("yyyy-MM-dd").format(date(request.param("dob"))));
        user.put("phone", request.param("phone").trim());
        if (!request.param("image").isEmpty())
            user.put("image", server.saveImage(request.param("image"), request));
    }

    private JSONObject signIn(JSONObject user) throws JSONException {
        if (user.getString("auth_key").isEmpty())
            user.put("auth_key", Server.newToken());
        return userData(user);
    }

    /** The fields every sign-in screen stores in its session. */
    private static JSONObject userData(JSONObject user) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"id", "email", "image", "auth_key", "firstName", "lastName", "sex", "phone",
                "username", "dob"})
            data.put(key, user.get(key));
        data.put("id", String.valueOf(user.getInt("id")));
        data.put("fullName", user.getString("firstName") + " " + user.getString("lastName"));
        return data;
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("user_id", String.valueOf(user.getInt("id")));
        for (String key : new String[]{"firstName", "lastName", "sex", "dob", "phone", "image"})
            profile.put(key, user.get(key));
        return profile;
    }
}
