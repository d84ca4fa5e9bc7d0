/*
 * Stand-in for the media CDN (assets.example/artwork/, and its mirror resource.cdn.example/artwork/):
 * answers GET with the file of that path under stubs/media/, and 404 for any other path. The servers
 * of the app's web pages (lesson pages and the files they load) answer the same way from stubs/web/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class MediaFiles {

    private static final File DIR = new File("stubs/media");
    private static final File PAGES = new File("stubs/web");

    private MediaFiles() {
    }

    static void artwork(HttpExchange exchange) throws IOException {
        serve(exchange, DIR, exchange.getRequestURI().getPath().substring("/artwork/".length()));
    }

    static void pages(HttpExchange exchange) throws IOException {
        serve(exchange, PAGES, exchange.getRequestURI().getPath().substring(1));
    }

    private static void serve(HttpExchange exchange, File dir, String path) throws IOException {
        File file = new File(dir, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
