package com.quabera.apptest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helper: answers every request with the same body, for the apps' bad-answer paths. */
class FixedAnswerServer {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    FixedAnswerServer(String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    int requests() {
        return requests.get();
    }

    void stop() {
        server.stop(0);
    }
}
