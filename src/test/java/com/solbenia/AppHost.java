package com.solbenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbenia.common.SessionManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.security.Security;
import java.util.concurrent.Callable;

import androidkeystore.AndroidKeyStoreProvider;
import backend.Server;

/**
 * The host's part in the tests: the phone's key store, the backend stand-in on a free port of this
 * machine with the IP setting pointed at it, and waiting for the app's background calls.
 */
public final class AppHost {

    public static Server server;
    static int port;

    private AppHost() {
    }

    public static Server start() throws Exception {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        server = new Server();
        port = server.start(0);
        new SessionManager(RuntimeEnvironment.getApplication()).saveIP("127.0.0.1:" + port);
        return server;
    }

    /**
     * Logs the data file's member "demo" (PIN 1234) in at the backend and keeps the session as
     * LoginActivity does. Returns the member's auth key.
     */
    public static String login() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v1/users/login").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("username=demo&password=1234".getBytes(StandardCharsets.UTF_8));
        JSONObject user = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(user.getString("id"), user.getString("email"),
                user.getString("image"), user.getString("auth_key"), user.getString("firstName"), user.getString("lastName"),
                user.getString("sex"), user.getString("phone"), user.getString("fullName"), user.getString("username"),
                user.getString("dob"), "");
        return user.getString("auth_key");
    }

    public static void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's requests go on in the background. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
