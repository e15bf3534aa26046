/*
 * Tests that a beacon detection sent by BeaconGEOAPICall to a local HTTP server comes back as a
 * popup type code plus a flat map of string values. setUp starts a LocalServer on a free port and
 * saves its address as the session's server IP, so every call in the test reaches it. The detect
 * helper sets the reply, runs the task to its end and then drains the main looper, so the callback
 * has recorded type and values before they are read. Each test calls detect several times in a
 * row, and tearDown stops the server.
 */
package com.solbenia.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solbenia.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BeaconGEOAPICallTest {
    LocalServer server;
    Context context;
    String type;
    HashMap<String, String> values;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        context = RuntimeEnvironment.getApplication();
        // The call builds its URL from this saved IP, so a path such as /api/v1/beacondetects
        // lands on the local server.
        new SessionManager(context).saveIP("127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.server.stop(0);
    }

    /** Posts a detection as MainActivity does, answered with the given reply, and returns the type. */
    String detect(int code, String reply) throws Exception {
        server.answer(code, reply);
        HashMap<String, String> params = new HashMap<>();
        params.put("majorValue", "1");
        params.put("minorValue", "2");
        params.put("beaconUUID", "0x2f234454cf6d4a0fadf2f4911ba9ffa6");
        params.put("deviceID", null);
        // The type is cleared so that a callback which never runs shows up as null, not as the
        // previous call's type.
        type = null;
        new BeaconGEOAPICall(context, "POST", new BeaconAPIComplete() {
            @Override
            public void onComplete(String resultType, HashMap<String, String> resultValues) {
                type = resultType;
                values = resultValues;
            }
        }, params).execute("/api/v1/beacondetects?expand=workorderpopup", "key1").get(20, TimeUnit.SECONDS);
        // get only waits for the background work; the callback is posted to the main looper, and
        // idling it here runs the callback before type is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return type;
    }

    @Test
    public void repliesMapToThePopupTypes() throws Exception {
        // A data object with workorderType "1" gives type "1", and its fields and the nested
        // workorderpopup fields are merged into one map of strings: false becomes "no", JSON null
        // becomes "null" and 5.5 becomes "5.5".
        assertEquals("1", detect(200, "{\"status\":200,\"data\":{\"id\":12,\"workorder_id\":\"40\",\"workorderType\":\"1\","
                + "\"type\":\"4\",\"is_bookmark\":false,\"advertiserName\":null,"
                + "\"workorderpopup\":{\"offerTitle\":\"Two for one\",\"offernow\":5.5,\"videokey\":\"\"}}}"));
        assertEquals("Bearer key1", server.authorization);
        assertEquals("12", values.get("id"));
        assertEquals("4", values.get("type"));
        assertEquals("no", values.get("is_bookmark"));
        assertEquals("null", values.get("advertiserName"));
        assertEquals("Two for one", values.get("offerTitle"));
        assertEquals("5.5", values.get("offernow"));
        assertFalse(values.containsKey("workorderpopup"));

        assertEquals("2", detect(200, "{\"status\":200,\"data\":{\"workorderType\":\"2\",\"workorder_id\":\"41\","
                + "\"workorderpopup\":{\"photo\":\"p.png\",\"offerTitle\":\"Notice\",\"offerText\":\"Closed Monday\"}}}"));
        assertEquals("Closed Monday", values.get("offerText"));

        // A data object holding items gives type "101", and the whole reply body is kept under
        // "data".
        String order = "{\"status\":200,\"data\":{\"items\":[{\"order_id\":\"9\",\"store_id\":\"3\"}]}}";
        assertEquals("101", detect(200, order));
        assertEquals(order, values.get("data"));

        // A data object with a notify entry gives type "5" and keeps the notify string as it was
        // sent.
        assertEquals("5", detect(200, "{\"status\":200,\"data\":{\"notify\":\"40?type=3\"}}"));
        assertEquals("40?type=3", values.get("notify"));

        // An empty data object and an empty data array both give type "3"; for the empty object
        // the values map is empty.
        assertEquals("3", detect(200, "{\"status\":200,\"data\":{}}"));
        assertTrue(values.isEmpty());
        assertEquals("3", detect(200, "{\"status\":200,\"data\":[]}"));
    }

    @Test
    public void failuresMapToTheErrorType() throws Exception {
        // Each failure gives type "4", with the error text taken from the top-level message or
        // from the first data entry's message.
        assertEquals("4", detect(401, "{\"status\":401,\"message\":\"Your request was made with invalid credentials.\"}"));
        assertEquals("Your request was made with invalid credentials.", values.get("error"));

        assertEquals("4", detect(422, "{\"status\":422,\"data\":[{\"field\":\"beaconUUID\",\"message\":\"Unknown beacon\"}]}"));
        assertEquals("Unknown beacon", values.get("error"));

        assertEquals("4", detect(500, "Internal error"));
        assertFalse(values.get("error").isEmpty());

        // Once the server is stopped the connection itself fails, and the callback still gets type
        // "4" with a non-empty error.
        server.server.stop(0);
        assertEquals("4", detect(200, ""));
        assertFalse(values.get("error").isEmpty());
    }
}
