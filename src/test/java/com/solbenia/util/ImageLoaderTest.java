/*
 * Checks image display against a local HTTP server that counts the requests it gets, so the count
 * shows whether an image came from the network or from the cache. Before each test a new server
 * starts on a free loopback port, and after each test it stops. The helper shows a URL in a new
 * view and runs the main looper until a drawable appears. The second test checks that values that
 * are not URLs leave the view empty and send no request.
 */
package com.solbenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ImageLoader downloads an image once and then reads FileCache's file; deleting that file, as
 * AddLoyaltyActivity does after a card update, makes the next display download it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private HttpServer server;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private byte[] png;

    @Before
    public void startServer() throws IOException {
        // A real 4×4 PNG, encoded once per test, so that every reply is an image that can be
        // decoded.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                downloads.incrementAndGet();
                // Giving the exact byte count sends the body with a fixed length rather than in
                // chunks.
                exchange.sendResponseHeaders(200, png.length);
                OutputStream os = exchange.getResponseBody();
                os.write(png);
                os.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private void displayAndWait(ImageLoader loader, String url) throws InterruptedException {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage(url, view);
        // Polls for at most 200 × 25 ms, which is 5 s, idling the main looper each round so that
        // work posted to it runs.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(url, view.getDrawable());
    }

    @Test
    public void cachedUntilTheFileIsDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(context);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/barcodes?id=42";

        displayAndWait(loader, url);
        // The second display of the same URL must not reach the server.
        displayAndWait(loader, url);
        assertEquals(1, downloads.get());

        // The delete must succeed, which proves the image was stored at the path FileCache gives
        // for this URL.
        assertTrue(new FileCache(context).getFile(url).delete());
        displayAndWait(loader, url);
        assertEquals(2, downloads.get());
    }

    @Test
    public void emptyOrNonUrlValuesAreIgnored() throws Exception {
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage(null, view);
        loader.DisplayImage("", view);
        loader.DisplayImage("null", view);
        loader.DisplayImage("LOYALTY-123", view);
        // No drawable is expected, so nothing can be polled; a short wait and one idle let any
        // stray request arrive before the counts are checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertEquals(0, downloads.get());
    }
}
