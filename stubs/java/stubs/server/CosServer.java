/*
 * Stand-in for the object storage (COS) that the upload auth (abcmouse.game.getUploadAuth in
 * stubs/gateway.json) points uploads at: files.example/cos/<module>/<name>. Each PUT or POST is
 * taken in and appended as one line "<path> <bytes> <md5>" to target/stub-server/cos.txt, where a
 * run reads what arrived; other methods get 405.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class CosServer {

    private CosServer() {
    }

    static synchronized void upload(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"PUT".equals(method) && !"POST".equals(method)) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long size = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new DigestInputStream(exchange.getRequestBody(), md5)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                size += n;
            }
        }
        StringBuilder line = new StringBuilder(exchange.getRequestURI().getPath()).append(' ').append(size).append(' ');
        for (byte b : md5.digest()) {
            line.append(String.format("%02x", b));
        }
        ReportServer.DIR.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(ReportServer.DIR, "cos.txt"), true)) {
            out.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(200, -1);
    }
}
