/*
 * Stand-in for the app's back end behind the Tiny channel (wss://*.socket.example, reached through
 * stubs/tiny/ShadowTinyChannel.java, whose header comment gives the framing). It is a game's back
 * end, so it stays plain: stubs/gateway.json gives, per command, the reply the app reads. A
 * command's WUP body is decoded; its struct (under the last segment of the command, e.g.
 * "ScoreInit", or the one struct it holds, e.g. "tiny_conn") gives the request's fields: the JSON
 * of a JsonReq, or the public fields of another struct. "${name}" in a reply is that request field
 * ("${name:bool}" as a boolean; "${a.0}" the first item of the field a; "${@object}" a new name for
 * each request, as a store names what it takes in), and "@"-keys are the file's own notes. Under
 * "@match", a field's value may name its own reply (e.g. {"module": {"x": {reply}}}). The reply
 * goes back as WUP holding a JsonRsp under the same key.
 * abcmouse.h5.webso has no entry: its HttpReq carries an HTTP request (request and header lines,
 * body, host), which is made as it is to that host over TLS (so, through the hosts file, to the
 * stand-in servers); a 2xx answer's body goes back in an HttpRsp, another status as the command's
 * error code, and a host that can't be reached as CODE_BAD_GATEWAY.
 * Entries with "@request"/"@reply" are protobuf commands: those name the message's fields in
 * number order. An unknown command is answered with error CODE_UNKNOWN_COMMAND. An entry with
 * "@login": true needs a logged-in connection (a tiny.unifiedConn token, not the anonymous one):
 * else it is refused with channel code CODE_LOGIN_EXPIRED. "@back_data" is put into the reply's
 * WUP as the server's back data. Each command and its request's fields (as JSON) are appended as
 * one line to target/stub-server/gateway.txt, where a run reads what arrived.
 * A "push" frame (X-Tiny-Cmd and the body) is queued for every open connection; each connection's
 * "poll" frame takes its queue.
 */
package stubs.server;

import NS_ABCMOUSE_PROTOCOL.JsonReq;
import NS_ABCMOUSE_PROTOCOL.JsonRsp;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.UnknownFieldSet;
import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceStruct;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import wns_proxy.HttpReq;
import wns_proxy.HttpRsp;

public final class TinyGateway implements StubServer.Route {
    /** The server's code for a command it has no entry for, and for a body it can't decode. */
    public static final int CODE_UNKNOWN_COMMAND = 404;
    public static final int CODE_BAD_REQUEST = 400;
    /** The channel code of a command that needs a login on a connection that has none. */
    public static final int CODE_LOGIN_EXPIRED = 533;
    /** The server's code for an HTTP request (abcmouse.h5.webso) whose host can't be reached. */
    public static final int CODE_BAD_GATEWAY = 502;
    private static final String WEBSO = "abcmouse.h5.webso";

    private static final int POLL_SECONDS = 20;
    private static final byte[] EMPTY = new byte[0];
    private static final byte[] CLOSED = new byte[0];
    private static final Pattern FIELD = Pattern.compile("\\$\\{([^}:]+)(:bool)?\\}");

    private final Map<String, BlockingQueue<byte[]>> connections = new ConcurrentHashMap<>();
    private JSONObject commands;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String frame = String.valueOf(exchange.getRequestHeaders().getFirst("X-Tiny-Frame"));
        String conn = exchange.getRequestHeaders().getFirst("X-Tiny-Conn");
        String cmd = exchange.getRequestHeaders().getFirst("X-Tiny-Cmd");
        byte[] body = ReportServer.read(exchange.getRequestBody());
        switch (frame) {
            case "open": {
                String id = UUID.randomUUID().toString();
                connections.put(id, new LinkedBlockingQueue<byte[]>());
                exchange.getResponseHeaders().set("X-Tiny-Conn", id);
                exchange.getResponseHeaders().set("X-Tiny-User-Ip",
                        exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, 200, EMPTY);
                break;
            }
            case "close": {
                BlockingQueue<byte[]> queue = conn == null ? null : connections.remove(conn);
                if (queue != null) {
                    queue.add(CLOSED);
                }
                send(exchange, 200, EMPTY);
                break;
            }
            case "poll":
                poll(exchange, conn);
                break;
            case "push": {
                ByteArrayOutputStream push = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(push);
                out.writeUTF(String.valueOf(cmd));
                out.writeInt(body.length);
                out.write(body);
                for (BlockingQueue<byte[]> queue : connections.values()) {
                    queue.add(push.toByteArray());
                }
                send(exchange, 200, String.valueOf(connections.size()).getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "msg":
                answer(exchange, String.valueOf(cmd), body);
                break;
            default:
                // text, binary and push acks need no answer
                send(exchange, 200, EMPTY);
        }
    }

    private void poll(HttpExchange exchange, String conn) throws IOException {
        BlockingQueue<byte[]> queue = conn == null ? null : connections.get(conn);
        byte[] first;
        try {
            first = queue == null ? CLOSED : queue.poll(POLL_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            first = null;
        }
        if (first == CLOSED) {
            exchange.sendResponseHeaders(410, -1);
        } else if (first == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            ByteArrayOutputStream pushes = new ByteArrayOutputStream();
            pushes.write(first);
            for (byte[] next; (next = queue.poll()) != null && next != CLOSED; ) {
                pushes.write(next);
            }
            send(exchange, 200, pushes.toByteArray());
        }
    }

    private void answer(HttpExchange exchange, String cmd, byte[] body) throws IOException {
        byte[] reply;
        try {
            if (WEBSO.equals(cmd)) {
                webso(exchange, cmd, body);
                return;
            }
            JSONObject entry = commands().optJSONObject(cmd);
            if (entry == null) {
                record(cmd, new JSONObject());
                error(exchange, 0, CODE_UNKNOWN_COMMAND, "unknown command " + cmd);
                return;
            }
            String tokenType = String.valueOf(exchange.getRequestHeaders().getFirst("X-Tiny-Token-Type"));
            boolean loggedIn = !entry.optBoolean("@login") || tokenType.matches("[0-2]/.*");
            reply = entry.has("@reply") ? protobuf(cmd, entry, body) : wup(cmd, entry, body, loggedIn);
            if (reply == null) {
                error(exchange, CODE_LOGIN_EXPIRED, CODE_LOGIN_EXPIRED, "login expired");
                return;
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 0, CODE_BAD_REQUEST, "bad request " + cmd + ": " + e);
            return;
        }
        send(exchange, 200, reply);
    }

    /** The reply's WUP; null (after the request is recorded) for a command refused for want of a login. */
    private byte[] wup(String cmd, JSONObject entry, byte[] body, boolean loggedIn) throws JSONException, IOException {
        String key = cmd.substring(cmd.lastIndexOf('.') + 1);
        Object struct = null;
        if (body.length > 0) {
            // The body is one JCE map (see com.qq.jce.wup.UniAttribute).
            JceInputStream in = new JceInputStream(body);
            Map<String, Object> values = in.read(new HashMap<String, Object>(), 0, true);
            struct = values.get(key);
            for (Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator(); struct == null && it.hasNext(); ) {
                Map.Entry<String, Object> value = it.next();
                if (value.getValue() instanceof JceStruct) {
                    key = value.getKey();
                    struct = value.getValue();
                }
            }
        }
        JSONObject request = request(struct);
        record(cmd, request);
        request.put("@object", UUID.randomUUID().toString());
        if (!loggedIn) {
            return null;
        }
        JSONObject match = entry.has("@match") ? entry.getJSONObject("@match") : new JSONObject();
        for (Iterator<String> fields = match.keys(); fields.hasNext(); ) {
            String field = fields.next();
            JSONObject reply = match.getJSONObject(field).optJSONObject(request.optString(field));
            if (reply != null) {
                entry = reply;
                break;
            }
        }
        UniAttribute out = new UniAttribute();
        out.setEncodeName("UTF-8");
        if (entry.has("@back_data")) {
            out.put("back_data", entry.getString("@back_data"));
        }
        JsonRsp rsp = new JsonRsp();
        rsp.json = fill(entry, request).toString();
        out.put(key, rsp);
        return out.encode();
    }

    /** abcmouse.h5.webso: the HTTP request its HttpReq carries, made to its host (see the top). */
    private static void webso(HttpExchange exchange, String cmd, byte[] body) throws JSONException, IOException {
        String key = cmd.substring(cmd.lastIndexOf('.') + 1);
        HttpReq req = (HttpReq) new JceInputStream(body).read(new HashMap<String, Object>(), 0, true).get(key);
        record(cmd, (JSONObject) json(req));
        URI host = URI.create("https://" + req.host);
        byte[] content = req.body.getBytes(StandardCharsets.UTF_8);
        String answer;
        try (Socket socket = SSLSocketFactory.getDefault().createSocket(host.getHost(), host.getPort() < 0 ? 443 : host.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write((req.header + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            answer = new String(ReportServer.read(socket.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            error(exchange, 0, CODE_BAD_GATEWAY, "no answer from " + req.host + ": " + e);
            return;
        }
        String status = answer.substring(0, answer.indexOf("\r\n"));
        String text = answer.substring(answer.indexOf("\r\n\r\n") + 4);
        int code = Integer.parseInt(status.split(" ")[1]);
        if (code / 100 != 2) {
            error(exchange, 0, code, (status + " " + text).trim());
            return;
        }
        HttpRsp rsp = new HttpRsp();
        rsp.body = text;
        UniAttribute reply = new UniAttribute();
        reply.setEncodeName("UTF-8");
        reply.put(key, rsp);
        send(exchange, 200, reply.encode());
    }

    private static JSONObject request(Object struct) throws JSONException {
        if (struct instanceof JsonReq) {
            String json = ((JsonReq) struct).json;
            return json != null && json.trim().startsWith("{") ? new JSONObject(json) : new JSONObject();
        }
        return struct == null ? new JSONObject() : (JSONObject) json(struct);
    }

    /** A struct's public fields (structs, lists and maps within them too) as JSON. */
    private static Object json(Object value) throws JSONException {
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(json(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return object;
        }
        if (!(value instanceof JceStruct)) {
            return JSONObject.wrap(value);
        }
        JSONObject object = new JSONObject();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    object.put(field.getName(), json(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }

    /** Appends "command request-json" to target/stub-server/gateway.txt. */
    private static void record(String cmd, JSONObject request) throws IOException {
        ReportServer.append("gateway.txt", cmd + " " + request);
    }

    private static byte[] protobuf(String cmd, JSONObject entry, byte[] body) throws JSONException {
        try {
            UnknownFieldSet fields = UnknownFieldSet.parseFrom(body);
            JSONArray names = entry.getJSONArray("@request");
            JSONObject request = new JSONObject();
            for (int i = 0; i < names.length(); i++) {
                UnknownFieldSet.Field field = fields.getField(i + 1);
                if (!field.getLengthDelimitedList().isEmpty()) {
                    request.put(names.getString(i), field.getLengthDelimitedList().get(0).toStringUtf8());
                } else if (!field.getVarintList().isEmpty()) {
                    request.put(names.getString(i), field.getVarintList().get(0));
                }
            }
            record(cmd, request);
            JSONObject reply = (JSONObject) fill(entry, request);
            names = entry.getJSONArray("@reply");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            for (int i = 0; i < names.length(); i++) {
                Object value = reply.opt(names.getString(i));
                if (value instanceof Boolean) {
                    out.writeBool(i + 1, (Boolean) value);
                } else if (value instanceof Number) {
                    out.writeInt64(i + 1, ((Number) value).longValue());
                } else if (value != null) {
                    out.writeString(i + 1, String.valueOf(value));
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The reply template with the request's fields put in place of "${name}". */
    private static Object fill(Object template, JSONObject request) throws JSONException {
        if (template instanceof JSONObject) {
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) template).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.startsWith("@")) {
                    out.put(key, fill(((JSONObject) template).get(key), request));
                }
            }
            return out;
        }
        if (template instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ((JSONArray) template).length(); i++) {
                out.put(fill(((JSONArray) template).get(i), request));
            }
            return out;
        }
        if (!(template instanceof String)) {
            return template;
        }
        Matcher matcher = FIELD.matcher((String) template);
        if (matcher.matches()) {
            return field(request, matcher);
        }
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(String.valueOf(field(request, matcher))));
        }
        return matcher.appendTail(text).toString();
    }

    private static Object field(JSONObject request, Matcher matcher) {
        Object value = request;
        for (String name : matcher.group(1).split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(name)
                    : value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(name)) : null;
        }
        if (value == null || value == JSONObject.NULL) {
            value = "";
        }
        if (matcher.group(2) == null || value instanceof Boolean) {
            return value;
        }
        return value instanceof Number ? ((Number) value).doubleValue() != 0
                : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    private synchronized JSONObject commands() throws JSONException {
        if (commands == null) {
            try {
                String path = System.getProperty("stubs.gateway", "stubs/gateway.json");
                commands = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("gateway data file", e);
            }
        }
        return commands;
    }

    private static void error(HttpExchange exchange, int channelCode, int code, String message) throws IOException {
        exchange.getResponseHeaders().set("X-Tiny-Channel-Code", String.valueOf(channelCode));
        exchange.getResponseHeaders().set("X-Tiny-Code", String.valueOf(code));
        exchange.getResponseHeaders().set("X-Tiny-Msg", message.replaceAll("[\\r\\n]", " "));
        send(exchange, 200, EMPTY);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
