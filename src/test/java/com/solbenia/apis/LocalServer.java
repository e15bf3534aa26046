/*
 * An HTTP server on the loopback address that answers every path with the status and body last
 * passed to answer. It records the method, URI, Authorization and Content-Type headers, and the
 * body of the latest request, so tests can check what a call actually sent.
 */
package com.solbenia.apis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A one-route HTTP server on this machine for the tests: it answers every request with the
 *  status and body set last, and keeps what the last request carried. */
class LocalServer implements HttpHandler {
    final HttpServer server;
    int code = 200;
    String reply = "";
    /**
     * These fields are written on the server's dispatch thread and read on the test thread;
     * volatile makes the latest values visible to the test.
     */
    volatile String method, uri, authorization, contentType, body;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void answer(int code, String reply) {
        this.code = code;
        this.reply = reply;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        uri = exchange.getRequestURI().toString();
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        // The whole request body is read before the response is sent.
        for (int n; (n = in.read(buffer)) != -1; ) {
            received.write(buffer, 0, n);
        }
        body = received.toString("UTF-8");
        byte[] bytes = reply.getBytes("UTF-8");
        // A length of -1 sends no body at all, so an empty reply gives a response with only
        // headers.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
