// Stand-in for the zeus SDK's CD-key redeem server (not reachable here): serves on loopback
// "<base>redeem" and refuses every code ({"code":1001,"msg":"Invalid code"}); redeeming is a
// purchase check and stays in force. Point the app at it with the system property
// zeus.cdkey.url = the base URL that start returns.
package com.zeus.server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class RedeemServer {

    private static HttpServer server;
    private static final AtomicInteger requests = new AtomicInteger();

    /** Returns the base URL, e.g. "http://127.0.0.1:41235/". */
    public static synchronized String start() throws Exception {
        stop();
        requests.set(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/redeem", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            ConfigServer.sendJson(exchange, "{\"code\":1001,\"msg\":\"Invalid code\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many redeem requests arrived since start. */
    public static int getRequestCount() {
        return requests.get();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
