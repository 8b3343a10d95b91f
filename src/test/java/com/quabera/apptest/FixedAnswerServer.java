package com.quabera.apptest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helper: answers every request with the same body, for the apps' bad-answer paths. */
class FixedAnswerServer {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile so handler threads see the latch hold() swaps in.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    FixedAnswerServer(String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupted wait keeps the interrupt flag and still answers.
                Thread.currentThread().interrupt();
            }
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

    /** Keeps every answer back until release(). */
    void hold() {
        hold = new CountDownLatch(1);
    }

    void release() {
        hold.countDown();
    }

    int requests() {
        return requests.get();
    }

    void stop() {
        server.stop(0);
    }
}
