/*
 * Answers each request on the loopback address by how its path ends: .mp3 gets the fixed AUDIO
 * bytes as audio/mpeg with 200, .html a small page with 200, and anything else that same page as
 * text/html with 404. url builds an absolute URL on the bound port, and close stops the server
 * with no delay.
 */
package com.lanlevan.dev502387.turque2020;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server for the tests: a path ending in .mp3 answers audio bytes, one ending in
 * .html a page, any other 404.
 */
final class AudioServer implements AutoCloseable {
    /**
     * Each byte is i * 31 cut to a byte, so a shifted or truncated copy fails assertArrayEquals.
     */
    static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
    }

    private final HttpServer server;

    AudioServer(int port) throws IOException {
        // A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes("UTF-8");
            int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The exact body length is sent as the content length, so clients read a fixed-length
            // body.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        // Reads the port actually bound, which is needed when the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
