/*
 * Stand-in for the log upload end points of the tinylog SDK: the presigned-URL store
 * (logs.example/tinylog/upload/<key>, the URL that the gateway's tiny.log.getPresignUrl and the
 * HTTP route give), and the HTTP route itself (cgi-proxy.example/cgi-proxy/tinylog/get_presignurl
 * {"key","tags"} → {"result":{"url","httpMethod"}}; report_state goes to ReportServer). Each
 * uploaded file is kept as target/stub-server/logs.example/<key>, and each upload is appended as
 * "<method> <path> <x-cos-tagging> <status>" to target/stub-server/logs.example.txt. While
 * target/stub-server/logs.example.down exists, uploads are answered 503.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class LogServer {
    private static final String UPLOAD = "/tinylog/upload/";
    private static final File FILES = new File(ReportServer.DIR, "logs.example");

    private LogServer() {
    }

    /** logs.example/tinylog/upload/<key>: the presigned PUT (or POST) of a log zip. */
    static void upload(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String key = exchange.getRequestURI().getPath().substring(UPLOAD.length());
        int status = new File(ReportServer.DIR, "logs.example.down").exists() || key.contains("..") ? 503 : 200;
        if (status == 200) {
            File file = new File(FILES, key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
        }
        synchronized (LogServer.class) {
            try (OutputStream out = new FileOutputStream(new File(ReportServer.DIR, "logs.example.txt"), true)) {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("x-cos-tagging") + " " + status + "\n";
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        }
        exchange.sendResponseHeaders(status, -1);
    }

    /** cgi-proxy.example/cgi-proxy/tinylog/get_presignurl: the upload URL of the asked key. */
    static void presign(HttpExchange exchange) throws IOException {
        byte[] data;
        try {
            String key = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("key");
            JSONObject result = new JSONObject().put("url", "https://logs.example" + UPLOAD + key).put("httpMethod", "PUT");
            data = new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
