package com.dalrinor.ruthsahanayathebestsongs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on this machine's loopback for the tests. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;

    LocalServer() throws IOException {
        this(0);
    }

    /** On the port that the app's remote tracks name, 8000. */
    static LocalServer onAppPort() throws IOException {
        return new LocalServer(8000);
    }

    private LocalServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        // The port is read from the bound address, so the URL is correct even when the system
        // chose the port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the body at the path with the content type. */
    LocalServer serve(String path, final String contentType, final byte[] body) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, contentType, body);
            }
        });
    }

    LocalServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, and creating a second context on the same path throws
        // IllegalArgumentException.
        server.createContext(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length becomes Content-Length. An empty body gives 0, which this API takes to mean a
        // chunked response.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
