/*
 * Stand-in for the shop's HTTPS server: serves the version JSON it is handed at
 * /mobile/cs/version.php. The app's URL stays: the tests' JVM goes through the proxy
 * https.proxyHost=127.0.0.1, https.proxyPort = the port given here, whose CONNECT this answers,
 * and trusts the certificate for www.shop.example that aar.sh makes in target/shop.p12 (pom).
 */
package shop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ShopServer {
    public static ServerSocket start(int port, String versionJson) throws Exception {
        byte[] body = versionJson.getBytes(StandardCharsets.UTF_8);
        char[] password = "shopshop".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File("target/shop.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket tunnel = server.accept()) {
                    head(tunnel);
                    tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    SSLSocket shop = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, null, port, true);
                    shop.setUseClientMode(false);
                    boolean found = head(shop).startsWith("GET /mobile/cs/version.php ");
                    byte[] answer = found ? body : new byte[0];
                    OutputStream out = shop.getOutputStream();
                    out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: application/json;"
                            + " charset=utf-8\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(answer);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }).start();
        return server;
    }

    // Reads a request's head; returns its first line.
    private static String head(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String first = in.readLine();
        for (String line = first; line != null && !line.isEmpty(); line = in.readLine()) {
        }
        return String.valueOf(first);
    }
}
