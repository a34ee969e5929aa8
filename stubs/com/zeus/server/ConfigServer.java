// Stand-in for the zeus SDK's remote config server (not reachable here): serves on loopback the
// config document at "<base>config", read afresh on each request from remote_config.json beside
// this file (or a file given to start). Point the app at it with the system property
// zeus.config.url = the base URL that start returns.
package com.zeus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {

    public static final String DEFAULT_FILE = "stubs/com/zeus/server/remote_config.json";

    private static HttpServer server;

    /** Serves DEFAULT_FILE (a path relative to the project directory). */
    public static String start() throws Exception {
        return start(new File(DEFAULT_FILE));
    }

    /** Serves the given config file; returns the base URL, e.g. "http://127.0.0.1:41234/". */
    public static synchronized String start(final File configFile) throws Exception {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> sendJson(exchange, Files.readAllBytes(configFile.toPath())));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers 200 with the given JSON document; RedeemServer answers the same way. */
    static void sendJson(final HttpExchange exchange, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
