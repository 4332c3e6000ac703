/*
 * A stand-in web host for the outside web services that the app names by fixed host names
 * (utils/HTTPSender). Not any real service: runs and tests map those names to this machine
 * (-Djdk.net.hosts.file=stubs/hosts), and this host listens on 127.0.0.1 port 80 (http) and 443
 * (https, a self-signed certificate in stubs/web/stand-in.p12 that the run trusts through
 * -Djavax.net.ssl.trustStore=stubs/web/trust.p12; both made with keytool, see README). Each
 * request goes to the stand-in registered for its Host header. The ports are taken while any
 * stand-in is registered; another run holding them is waited for.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebHosts {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final long BIND_WAIT_MS = 60000;

    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    /** Serves the host name over http and https; the first host starts listening. */
    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        hosts.put(host, handler);
        if (http != null)
            return;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        long until = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(local, 80), 50);
                https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
                break;
            } catch (BindException e) {
                if (http != null)
                    http.stop(0);
                http = null;
                if (System.currentTimeMillis() > until)
                    throw e;
                sleep();
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", WebHosts::dispatch);
            server.start();
        }
    }

    /** Stops serving the host name; the last one frees the ports. */
    public static synchronized void remove(String host) {
        hosts.remove(host);
        if (hosts.isEmpty() && http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    /** Answers with the status and a UTF-8 JSON body. */
    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = hosts.get(host);
        if (handler == null)
            reply(exchange, 404, "{\"error\":\"unknown host " + host + "\"}");
        else
            handler.handle(exchange);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "web", "stand-in.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void sleep() throws IOException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
