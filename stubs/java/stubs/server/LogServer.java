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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class LogServer {
    private static final String UPLOAD = "/tinylog/upload/";
    private static final File FILES = new File(ReportServer.DIR, "logs.example");

    private LogServer() {
    }

    /** logs.example/tinylog/upload/<key>: the presigned PUT (or POST) of a log zip. */
    static void upload(HttpExchange exchange) throws IOException {
        byte[] body = ReportServer.read(exchange.getRequestBody());
        String key = exchange.getRequestURI().getPath().substring(UPLOAD.length());
        int status = ReportServer.down("logs.example") || key.contains("..") ? 503 : 200;
        if (status == 200) {
            File file = new File(FILES, key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
        }
        ReportServer.append("logs.example.txt", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " " + exchange.getRequestHeaders().getFirst("x-cos-tagging") + " " + status);
        exchange.sendResponseHeaders(status, -1);
    }

    /** cgi-proxy.example/cgi-proxy/tinylog/get_presignurl: the upload URL of the asked key. */
    static void presign(HttpExchange exchange) throws IOException {
        String data;
        try {
            String key = new JSONObject(new String(ReportServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("key");
            JSONObject result = new JSONObject().put("url", "https://logs.example" + UPLOAD + key).put("httpMethod", "PUT");
            data = new JSONObject().put("result", result).toString();
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        ReportServer.answer(exchange, 200, data);
    }
}
