/*
 * Stand-in for the media CDN (assets.example/artwork/, and its mirror resource.cdn.example/artwork/):
 * answers GET with the file of that path under stubs/media/, and 404 for any other path.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class MediaFiles {

    private static final File DIR = new File("stubs/media");

    private MediaFiles() {
    }

    static void artwork(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/artwork/".length());
        File file = new File(DIR, path);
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
