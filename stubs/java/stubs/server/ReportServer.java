/*
 * Stand-in for the report servers (report SDK batches, full-link reports, ATTA kv, game events):
 * each request body is appended as one line "<path> <body>" to target/stub-server/<host>.txt,
 * where a run reads what arrived. While target/stub-server/<host>.down exists, that host answers
 * 503, as a server that is down.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class ReportServer {

    static final File DIR = new File("target/stub-server");
    /** What the report SDK is told to use from now on: rows per batch, ms between batches. */
    private static final int UPLOAD_NUM = 50;
    private static final int INTERVAL_TIME = 10 * 1000;

    private ReportServer() {
    }

    /** report.example: a report SDK batch, {common fields…, "msg":[{seq_id, log_flag, module…}]}. */
    static void reportSdk(HttpExchange exchange) throws IOException {
        String body = record(exchange);
        if (body == null) {
            return;
        }
        try {
            JSONArray msg = new JSONObject(body).getJSONArray("msg");
            for (int i = 0; i < msg.length(); i++) {
                msg.getJSONObject(i).getString("seq_id");
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"code\":1,\"msg\":" + JSONObject.quote(e.getMessage()) + "}");
            return;
        }
        answer(exchange, 200, "{\"code\":0,\"upload_num\":" + UPLOAD_NUM
                + ",\"interval_time\":" + INTERVAL_TIME + "}");
    }

    /** The other report end points: recorded, answered {"code":0}. */
    static void other(HttpExchange exchange) throws IOException {
        if (record(exchange) != null) {
            answer(exchange, 200, "{\"code\":0}");
        }
    }

    /** Appends the request to its host's file and returns its body; null once 503 is sent. */
    private static synchronized String record(HttpExchange exchange) throws IOException {
        String host = StubServer.host(exchange);
        if (down(host)) {
            exchange.sendResponseHeaders(503, -1);
            return null;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(read(in), StandardCharsets.UTF_8);
        }
        append(host + ".txt", exchange.getRequestURI() + " " + body.replace("\n", "\\n"));
        return body;
    }

    /** Whether target/stub-server/<host>.down exists: that host answers 503, as a server that is down. */
    static boolean down(String host) {
        return new File(DIR, host + ".down").exists();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Appends the line (and a line end) to target/stub-server/<name>. */
    static synchronized void append(String name, String line) throws IOException {
        DIR.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(DIR, name), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }
}
