/*
 * Stand-in for the server of the app's installation packages (update.example/apk/): answers GET
 * with the file of that name under stubs/apk/ (a small APK), and 404 for any other name. The body
 * goes out in small pieces at a phone network's pace, so that a download shows its progress and
 * can be cancelled while it runs.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class ApkServer {

    private static final File DIR = new File("stubs/apk");
    private static final int PIECE = 64;
    private static final long PIECE_MILLIS = 100;

    private ApkServer() {
    }

    static void apk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        File file = new File(DIR, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += PIECE) {
                out.write(body, offset, Math.min(PIECE, body.length - offset));
                out.flush();
                Thread.sleep(PIECE_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
