/*
 * Stand-in for the hot-update server (update.example). Packs are the zips in stubs/hotfix/<n>.zip,
 * each the diff from the version before it; check_diff answers the first pack after the client's
 * localHotVersion (size and md5 computed from the file), and the packs are served with HTTP Range.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

final class HotUpdateServer {

    static final File DIR = new File("stubs/hotfix");

    private HotUpdateServer() {
    }

    /** check_diff: {"body":"{existNewVersion, resource:\"{url,size,type,md5,fromVersion,toVersion,msg}\"}"}. */
    static void checkDiff(HttpExchange exchange) throws IOException {
        long local = AssetBundleServer.parse(AssetBundleServer.query(exchange).get("localHotVersion"));
        File next = null;
        File[] packs = DIR.listFiles((d, n) -> n.endsWith(".zip"));
        for (File pack : packs == null ? new File[0] : packs) {
            long version = version(pack);
            if (version > local && (next == null || version < version(next))) {
                next = pack;
            }
        }
        JSONObject body = AssetBundleServer.json("existNewVersion", false);
        if (next != null) {
            JSONObject resource = AssetBundleServer.json("url", "https://update.example/packs/" + next.getName(),
                    "size", next.length(), "type", 1, "md5", AssetBundleServer.md5(next),
                    "fromVersion", String.valueOf(local), "toVersion", String.valueOf(version(next)), "msg", "");
            body = AssetBundleServer.json("existNewVersion", true, "resource", resource.toString());
        }
        AssetBundleServer.answerBody(exchange, body);
    }

    static void pack(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        AssetBundleServer.serve(exchange, DIR, path.substring("/packs/".length()));
    }

    private static long version(File pack) {
        return AssetBundleServer.parse(pack.getName().substring(0, pack.getName().length() - ".zip".length()));
    }
}
