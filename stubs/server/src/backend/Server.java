package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend (the server behind {@code "http://" + SessionManager.getIP() + "/api/v1/..."}),
 * which can't be had. State lives in memory; the starting content is stubs/server/data.json (on the test class
 * path). Every reply is computed from that state and the request.
 *
 * Each area of the app has its own class in this package with a constructor taking the Server, which adds
 * its endpoints through {@link #route}.
 */
public class Server {

    /** Starting content, read from data.json; areas keep their state in it or beside it. */
    public final JSONObject data;
    /** Registered accounts; each one holds its PIN and current auth_key. */
    public final JSONArray users;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private HttpServer http;

    public Server() {
        try (InputStream in = Server.class.getResourceAsStream("/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users = data.getJSONArray("users");
            new Users(this);
            new Categories(this);
            new Deals(this);
            new Stores(this);
            new Orders(this);
            new Payment(this);
            new Wallet(this);
            new Beacons(this);
            new Notifications(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        route("GET", "/images/{name}", this::image);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts the server alone: {@code backend.Server <port>}. */
    public static void main(String[] args) throws IOException {
        int port = new Server().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on 127.0.0.1:" + port);
    }

    // ---- routing

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.handler = handler;
        }
    }

    /**
     * Adds an endpoint. {@code {name}} segments match any one segment and reach the handler as path
     * parameters. Routes added first win, so a fixed path goes before a parameter one of the same shape;
     * a handler that answers null passes the request on to the next route that matches.
     */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Refusal refusal) {
            reply = refusal.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "", "Internal server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String[] segments = path.substring(1).split("/");
        Map<String, String> pathParams = new HashMap<>();
        Request request = null;
        for (Route route : routes) {
            if (!route.method.equals(exchange.getRequestMethod()) || route.parts.length != segments.length)
                continue;
            pathParams.clear();
            boolean matches = true;
            for (int i = 0; i < segments.length && matches; i++) {
                String part = route.parts[i];
                if (part.startsWith("{"))
                    pathParams.put(part.substring(1, part.length() - 1), decode(segments[i]));
                else
                    matches = part.equals(segments[i]);
            }
            if (!matches)
                continue;
            if (request == null)
                request = new Request(this, exchange, pathParams);
            Reply reply = route.handler.handle(request);
            if (reply != null)
                return reply;
        }
        return error(404, "", "Page not found.");
    }

    // ---- requests

    /** One request: path parameters, query and form fields, headers, and the user its token names. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> pathParams;
        public final Map<String, String> query;
        public final Map<String, String> form;
        private final Server server;
        private final HttpExchange exchange;

        Request(Server server, HttpExchange exchange, Map<String, String> pathParams) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.pathParams = pathParams;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            this.form = parseForm(body.toString(StandardCharsets.UTF_8));
        }

        /** A path parameter ({@code {name}} in the route). */
        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** A form field, else a query parameter, else "". */
        public String param(String name) {
            if (form.containsKey(name))
                return form.get(name);
            return query.containsKey(name) ? query.get(name) : "";
        }

        public boolean has(String name) {
            return form.containsKey(name) || query.containsKey(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** "http://host:port" as the client addressed this server, for URLs handed back to it. */
        public String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }

        /** An address of this server given from its root ("/..."), made whole with {@link #base()}; others as they are. */
        public String address(String address) {
            return address.startsWith("/") ? base() + address : address;
        }

        /** The token of {@code Authorization: Bearer <auth_key>}, or "". */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        /** The user whose auth_key the request carries; answers 401 when there is none. */
        public JSONObject user() {
            JSONObject user = server.userByToken(bearer());
            if (user == null)
                throw new Refusal(error(401, "auth_key", "You are requesting with an invalid credential."));
            return user;
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty())
            return fields;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            if (eq < 0)
                fields.put(decode(pair), "");
            else
                fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    // ---- replies

    public static final class Reply {
        public final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** Thrown by a handler to answer at once with the given reply. */
    public static final class Refusal extends RuntimeException {
        public final Reply reply;

        public Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /** {@code {"status": status, "data": data}} with the same HTTP status. */
    public static Reply json(int status, Object data) {
        return json(status, data, null);
    }

    /** {@code {"status": status, "data": data, "message": message}}; data or message may be null. */
    public static Reply json(int status, Object data, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", status);
            if (data != null)
                body.put("data", data);
            if (message != null)
                body.put("message", message);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    public static Reply ok(Object data) {
        return json(200, data);
    }

    /** An error whose data is {@code [{"field": field, "message": message}]}, as the screens read it. */
    public static Reply error(int status, String field, String message) {
        JSONArray errors = new JSONArray();
        addError(errors, field, message);
        return json(status, errors, message);
    }

    /** A 422 whose data lists every failed field; the message is the first one's. */
    public static Reply errors(JSONArray errors) {
        return json(422, errors, errors.optJSONObject(0).optString("message"));
    }

    public static void addError(JSONArray errors, String field, String message) {
        try {
            errors.put(new JSONObject().put("field", field).put("message", message));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** No body: RestAPICall then hands the bare status code to the screen ("204" for deletes). */
    public static Reply status(int status) {
        return new Reply(status, new byte[0], "text/plain");
    }

    public static Reply noContent() {
        return status(204);
    }

    // ---- shared state helpers

    /** The next id of a kind, above every id the data file already uses for it. */
    public int nextId(String kind, JSONArray existing) {
        int last = lastIds.containsKey(kind) ? lastIds.get(kind) : 0;
        for (int i = 0; i < existing.length(); i++)
            last = Math.max(last, existing.optJSONObject(i).optInt("id"));
        lastIds.put(kind, last + 1);
        return last + 1;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public JSONObject userByToken(String token) {
        if (token == null || token.isEmpty())
            return null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (token.equals(user.optString("auth_key")))
                return user;
        }
        return null;
    }

    /** Keeps a Base64 JPEG sent by the app and returns the URL it is served at. */
    public String saveImage(String base64, Request request) {
        String name = newToken() + ".jpg";
        images.put(name, Base64.getMimeDecoder().decode(base64));
        return request.base() + "/images/" + name;
    }

    private Reply image(Request request) {
        byte[] bytes = images.get(request.pathParam("name"));
        if (bytes == null)
            return status(404);
        return new Reply(200, bytes, "image/jpeg");
    }
}
