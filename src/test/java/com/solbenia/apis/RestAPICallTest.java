/*
 * Tests RestAPICall against a LocalServer: how the request URL, headers and form body are built,
 * what the completion callback receives for each kind of reply, and how a call that gets no
 * response is handled. setUp points the session's saved IP at the server. The call helper runs the
 * task to its end, then drains the main looper so the callback has run before its reply is
 * returned. When the server cannot be reached, the call shows a dialog asking for a new address
 * instead of calling back, and a later call uses the address saved from that dialog.
 */
package com.solbenia.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestAPICallTest {
    LocalServer server;
    Context context;
    String result;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        context = RuntimeEnvironment.getApplication();
        // A path argument such as /api/v1/users is resolved against this saved IP.
        new SessionManager(context).saveIP("127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /** Runs the call to its end, callback included, and returns what the callback got. */
    String call(Context ctx, String method, HashMap<String, String> params, String... args) throws Exception {
        // The result is cleared so that a callback which never runs leaves null, which the
        // no-response test depends on.
        result = null;
        RestAPICall call = new RestAPICall(ctx, method, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String reply) {
                result = reply;
            }
        }, params);
        call.execute(args).get(20, TimeUnit.SECONDS);
        // The callback is posted to the main looper, so it runs only when the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void pathGoesToTheIpSettingWithFormBodyAndBearerKey() throws Exception {
        server.answer(201, "{\"status\":201}");
        HashMap<String, String> params = new HashMap<>();
        // The space in the key and the & in the value show that the body is form-encoded, and a
        // null value is sent as an empty one ("deviceID=").
        params.put("a b", "x&y");
        params.put("deviceID", null);

        assertEquals("{\"status\":201}", call(context, "POST", params, "/api/v1/users?expand=profile", "key1"));
        assertEquals("POST", server.method);
        assertEquals("/api/v1/users?expand=profile", server.uri);
        assertEquals("Bearer key1", server.authorization);
        assertEquals("application/x-www-form-urlencoded", server.contentType);
        // The pairs are compared as a set because a HashMap gives no fixed order for the body.
        assertEquals(new HashSet<>(Arrays.asList("a+b=x%26y", "deviceID=")), new HashSet<>(Arrays.asList(server.body.split("&"))));
    }

    @Test
    public void fullUrlIsUsedAsGivenAndNoKeyMeansNoHeader() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/backend_api/list";
        // The saved IP points at port 1, so the request reaching the server shows that a full http
        // URL is used as given and not joined to the saved IP.
        new SessionManager(context).saveIP("127.0.0.1:1");
        server.answer(200, "{\"status\":200}");

        assertEquals("{\"status\":200}", call(context, "GET", null, url));
        assertEquals("/backend_api/list", server.uri);
        assertNull(server.authorization);

        // Neither a missing key argument nor an empty key adds an Authorization header.
        call(context, "POST", new HashMap<String, String>(), url, "");
        assertNull(server.authorization);
    }

    @Test
    public void errorBodiesComeBackAndDeleteOrEmptyRepliesGiveTheBareCode() throws Exception {
        server.answer(422, "{\"status\":422,\"data\":[{\"field\":\"email\",\"message\":\"taken\"}]}");
        // On a status such as 422 the error body is passed to the callback unchanged.
        assertEquals("{\"status\":422,\"data\":[{\"field\":\"email\",\"message\":\"taken\"}]}",
                call(context, "POST", new HashMap<String, String>(), "/api/v1/users/checkemail", ""));

        server.answer(404, "{\"status\":404,\"message\":\"not found\"}");
        // A DELETE reports only the status code as text, even when the server sends a body.
        assertEquals("404", call(context, "DELETE", null, "/api/v1/bookmarkdeals/7", "key1"));
        assertEquals("DELETE", server.method);

        server.answer(204, "");
        assertEquals("204", call(context, "DELETE", null, "/api/v1/bookmarkdeals/7", "key1"));

        // An empty reply also gives just the status code, here for a PUT.
        server.answer(200, "");
        assertEquals("200", call(context, "PUT", null, "/api/v1/notifications/read?id=3", "key1"));
        assertEquals("PUT", server.method);
    }

    @Test
    public void noResponseAsksForANewServerAddressInsteadOfCallingBack() throws Exception {
        // Opening and closing a socket yields a port with no listener, so the connection to it is
        // refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        SessionManager session = new SessionManager(context);
        session.saveIP("127.0.0.1:" + closedPort);
        // A started activity is passed as the context because, on failure, the call shows its
        // address dialog there.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The null result shows that the callback is not called when there is no response.
        assertNull(call(activity, "GET", null, "/api/v1/categories", "key1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("NO RESPONSE", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        ((EditText) dialog.findViewById(R.id.ip)).setText(" 127.0.0.1:" + server.port() + " ");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("127.0.0.1:" + server.port(), session.getIP());
        server.answer(200, "{\"status\":200}");
        // The repeated call goes to the newly saved address and now gets the reply.
        assertEquals("{\"status\":200}", call(activity, "GET", null, "/api/v1/categories", "key1"));
    }
}
