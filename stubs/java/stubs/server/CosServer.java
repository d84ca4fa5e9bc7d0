/*
 * Stand-in for the COS object store behind the upload auth (abcmouse.game.getUploadAuth and
 * abcmouse.debug.client_log_auth give an http_uri under files.example/cos/): a PUT or POST stores
 * the request body as target/stub-server/cos/<path> and answers 200; a GET answers that file, else
 * 404. While target/stub-server/files.example.down exists, the store answers 503, as a server that
 * is down.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class CosServer {

    private static final File DIR = new File(ReportServer.DIR, "cos");

    private CosServer() {
    }

    static void object(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cos/".length());
        File file = new File(DIR, path);
        String method = exchange.getRequestMethod();
        if (path.isEmpty() || path.contains("..")) {
            exchange.sendResponseHeaders(400, -1);
        } else if (ReportServer.down("files.example")) {
            exchange.sendResponseHeaders(503, -1);
        } else if ("PUT".equals(method) || "POST".equals(method)) {
            file.getParentFile().mkdirs();
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            exchange.sendResponseHeaders(200, -1);
        } else if (file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
