package com.solbenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.solbenia.common.SessionManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.security.Security;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import androidkeystore.AndroidKeyStoreProvider;
import backend.Server;

/**
 * The host's part in the tests: the phone's key store, the backend stand-in on a free port of this
 * machine with the IP setting pointed at it, and waiting for the app's background calls.
 */
public final class AppHost {

    public static Server server;
    static int port;
    /** The app's background calls, run one after another as AsyncTask.execute runs them, and how many are left. */
    private static final ExecutorService calls = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "app calls");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final AtomicInteger pendingCalls = new AtomicInteger();

    private AppHost() {
    }

    public static Server start() throws Exception {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable call) {
                pendingCalls.incrementAndGet();
                calls.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            call.run();
                        } finally {
                            pendingCalls.decrementAndGet();
                        }
                    }
                });
            }
        });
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

    /** Waits until the app's background calls have ended and their results have reached the screen. */
    public static void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pendingCalls.get() == 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitFor, with the main looper's clock moving on so that delayed posts run too. */
    public static void waitWithClock(final Callable<Boolean> condition) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return condition.call();
            }
        });
    }

    /** The newest dialog on screen that holds the view. */
    public static Dialog dialogWith(final int id) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitWithClock(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--)
                    if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null)
                        found[0] = dialogs.get(i);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The message of the newest alert. */
    public static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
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
