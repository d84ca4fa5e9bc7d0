/*
 * Stand-in for the app's back-end servers, which are not reachable from here: one HTTPS server on
 * port 443 of a loopback address. stubs/hosts points every host the code names at this machine
 * (the build copies it to target/hosts with this checkout's own 127.x.y.1, used through
 * -Djdk.net.hosts.file), the build makes its key (target/stub-keystore.p12) and the trust store
 * the app's clients use (-Djavax.net.ssl.trustStore). Requests are routed by Host and path.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PORT = 443;

    /** Answers one request; the exchange is closed after it. */
    public interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** "host" + path prefix, in the order added; dispatch takes the longest prefix that matches. */
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        route("report.example", "/data_report/", ReportServer::reportSdk);
        route("report.fulllink.example", "/data_report/", ReportServer::other);
        route("h.trace-kv.example", "/kv", ReportServer::other);
        route("w.game-events.example", "/game/", ReportServer::other);
        route("game-events.example", "/apis/", ReportServer::other);
        route("assets.example", "/artwork/", MediaFiles::artwork);
        route("resource.cdn.example", "/artwork/", MediaFiles::artwork);
        route("files.example", "/cos/", CosServer::object);
        route("kidsapp.example", "/", MediaFiles::pages);
        route("app.host.example", "/", MediaFiles::pages);
        route("config.example", "/cc/", MediaFiles::pages);
        route("api.aisee.qq.com", "/upload-attach", ReportServer::other);
        TinyGateway gateway = new TinyGateway();
        for (String env : new String[]{"online", "test", "exp", "usatest", "dev", "gateway"}) {
            route(env + ".socket.example", "/", gateway);
        }
        route("bundle-service.example", "/gateway/cocos/get_asset_bundle_list", AssetBundleServer::list);
        route("bundle-service.example", "/gateway/cocos/get_asset_bundle_info", AssetBundleServer::info);
        route("bundle-service.example", "/gateway/cocos/report", ReportServer::other);
        route("files.example", "/bundles/", AssetBundleServer::zip);
        route("resources.example", "/artwork/bundles/", AssetBundleServer::zip);
        route("update.example", "/gateway/cocos/check_diff", HotUpdateServer::checkDiff);
        route("update.example", "/gateway/cocos/diff_report", ReportServer::other);
        route("update.example", "/packs/", HotUpdateServer::pack);
        route("logs.example", "/tinylog/upload/", LogServer::upload);
        route("cgi-proxy.example", "/cgi-proxy/tinylog/get_presignurl", LogServer::presign);
        route("cgi-proxy.example", "/cgi-proxy/tinylog/report_state", ReportServer::other);
        route("update.example", "/apk/", ApkServer::apk);
    }

    private StubServer() {
    }

    private static void route(String host, String pathPrefix, Route route) {
        ROUTES.put(host + pathPrefix, route);
    }

    /**
     * Starts the server once per JVM (Robolectric may load this class in several class loaders,
     * so the flag is a system property, and a port already served counts as started).
     */
    public static synchronized void start() {
        if (System.getProperty("stubs.server.started") != null || isServed()) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String path = System.getProperty("stubs.keystore", "target/stub-keystore.p12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), PORT), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", StubServer::dispatch);
            server.start();
            System.setProperty("stubs.server.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static boolean isServed() {
        try (Socket socket = new Socket(address(), PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The loopback address that the hosts file (-Djdk.net.hosts.file, target/hosts made by the
     * build) gives the hosts: one per checkout, so that checkouts tested side by side each reach
     * their own server.
     */
    private static String address() {
        String file = System.getProperty("jdk.net.hosts.file");
        try {
            for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file))) {
                if (line.startsWith("127.")) {
                    return line.split("\\s+")[0];
                }
            }
        } catch (IOException e) {
            // the default below
        }
        return "127.0.0.1";
    }

    /** The request's Host without its port ("" without one). */
    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = host(exchange);
            String path = exchange.getRequestURI().getPath();
            Route best = null;
            int bestLength = -1;
            for (Map.Entry<String, Route> entry : ROUTES.entrySet()) {
                String key = entry.getKey();
                int slash = key.indexOf('/');
                String routeHost = key.substring(0, slash);
                String prefix = key.substring(slash);
                if (routeHost.equals(host) && path.startsWith(prefix)
                        && prefix.length() > bestLength) {
                    best = entry.getValue();
                    bestLength = prefix.length();
                }
            }
            if (best == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                best.handle(exchange);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }
}
