package com.solbenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbenia.common.SessionManager;

import org.robolectric.RuntimeEnvironment;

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

    private AppHost() {
    }

    public static Server start() throws Exception {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        server = new Server();
        int port = server.start(0);
        new SessionManager(RuntimeEnvironment.getApplication()).saveIP("127.0.0.1:" + port);
        return server;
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
