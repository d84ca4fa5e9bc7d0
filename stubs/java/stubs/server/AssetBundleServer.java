/*
 * Stand-in for the asset bundle server (bundle-service.example) and the file hosts its bundle urls
 * name (files.example, and resources.example/artwork where the app's downloader rewrites them).
 * The bundle list and each bundle's newest version come from the zips in
 * stubs/bundles/<assetBundleId>/<version>.zip: size and md5 are computed from the file, the scene
 * and prefab names from its .fire and .prefab entries. Zips are served with HTTP Range.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class AssetBundleServer {

    static final File DIR = new File("stubs/bundles");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private AssetBundleServer() {
    }

    /** get_asset_bundle_list: {"body":"{\"assetBundles\":[{assetBundleId, desc}]}"}. */
    static void list(HttpExchange exchange) throws IOException {
        JSONArray bundles = new JSONArray();
        String[] ids = DIR.list();
        for (String id : new TreeSet<>(Arrays.asList(ids == null ? new String[0] : ids))) {
            if (newest(id) != null) {
                bundles.put(json("assetBundleId", id, "desc", id));
            }
        }
        answerBody(exchange, json("assetBundles", bundles));
    }

    /**
     * get_asset_bundle_info: the newest version of assetBundleId, as an update when the client
     * names no version or an older one.
     */
    static void info(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String id = query.get("assetBundleId");
        File zip = newest(id);
        String asked = query.get("assetBundleVersion");
        boolean haveUpdate = zip != null && (asked == null || compare(version(zip), asked) > 0);
        JSONObject info = json("haveUpdate", false);
        if (haveUpdate) {
            info = json("haveUpdate", true, "assetBundleId", id, "versionId", version(zip),
                    "url", "https://files.example/bundles/" + id + "/" + zip.getName(),
                    "size", zip.length(), "md5", md5(zip), "sceneName", entryName(zip, ".fire"),
                    "prefabName", entryName(zip, ".prefab"), "callback", "", "versionDesc", "");
        }
        answerBody(exchange, json("assetBundleInfo", info.toString()));
    }

    /** A zip of stubs/bundles, by the path after "/bundles/". */
    static void zip(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        serve(exchange, DIR, path.substring(path.indexOf("/bundles/") + "/bundles/".length()));
    }

    /**
     * Sends dir/name whole (200), or the part a "Range: bytes=from-[to]" header asks for (206,
     * the end clamped to the file); a range that starts past the file gets 416.
     */
    static void serve(HttpExchange exchange, File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (!m.matches() || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(status, to - from + 1);
        exchange.getResponseBody().write(data, from, to - from + 1);
    }

    /** The zip of the highest version in stubs/bundles/<id>/, or null. */
    private static File newest(String id) {
        File[] zips = id == null || id.contains("/") || id.contains("..") ? null
                : new File(DIR, id).listFiles((d, n) -> n.endsWith(".zip"));
        File best = null;
        for (File zip : zips == null ? new File[0] : zips) {
            if (best == null || compare(version(zip), version(best)) > 0) {
                best = zip;
            }
        }
        return best;
    }

    private static String version(File zip) {
        return zip.getName().substring(0, zip.getName().length() - ".zip".length());
    }

    /** Dotted numeric versions, part by part; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The base name of the zip's first entry ending in suffix, or "". */
    private static String entryName(File zip, String suffix) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.endsWith(suffix)) {
                    return name.substring(name.lastIndexOf('/') + 1, name.length() - suffix.length());
                }
            }
        }
        return "";
    }

    static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The gateway's envelope: {"body":"<json text>"}. */
    static void answerBody(HttpExchange exchange, JSONObject body) throws IOException {
        ReportServer.answer(exchange, 200, json("body", body.toString()).toString());
    }
}
