/*
 * Stand-in for the merchant's line server (none exists here): serves
 * GET /wps/system/domainRoute?device=N as {"value":{"domainList":[{"domainName":...}]}} built from
 * the lines it is given, on 127.0.0.1.
 * Usage: java linestub.LineServer PORT LINE[,LINE...]
 */
package linestub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class LineServer {

    private LineServer() {
    }

    public static HttpServer start(int port, String lines) throws IOException {
        List<Map<String, String>> domains = new ArrayList<>();
        for (String line : lines.split("\\s*,\\s*")) {
            domains.add(Collections.singletonMap("domainName", line));
        }
        byte[] body = new Gson().toJson(Collections.singletonMap("value",
                Collections.singletonMap("domainList", domains))).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wps/system/domainRoute", exchange -> {
            boolean get = "GET".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(get ? 200 : 405, get ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (get) out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("line server on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
