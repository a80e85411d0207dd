/*
 * Runs a loopback HTTP server on a free port. It records each request's method, path, headers and
 * body in requests, and answers every path with the status, Content-Type and body given to the
 * constructor, plus two X-Test values. The constructor starts the server, url builds addresses on
 * the bound port, and close stops it without waiting.
 */
package com.prisavik.ucang;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 that answers every request with one body and keeps the requests. */
final class LocalServer implements AutoCloseable {

    static final class Request {
        String method;
        String path;
        Map<String, List<String>> headers;
        byte[] body;
    }

    /**
     * Handlers run on the server's threads while the test reads this list, so it is a
     * copy-on-write list.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(int status, String contentType, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = exchange.getRequestBody().readAllBytes();
            requests.add(request);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.getResponseHeaders().add("X-Test", "a");
            exchange.getResponseHeaders().add("X-Test", "b");
            // A zero length, as for the empty 404 body, makes HttpServer send a chunked response,
            // which closing the exchange ends.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
