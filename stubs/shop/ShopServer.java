/*
 * Stand-in for the shop's server: serves, at /mobile/cs/version.php, the version JSON it is
 * handed. The app reaches it with its URL unchanged through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort = the port given here), so requests arrive with the
 * absolute URL, as at a proxy.
 */
package shop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShopServer {
    public static HttpServer start(int port, String versionJson) throws IOException {
        final byte[] body = versionJson.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/cs/version.php", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
