package com.tencent.abcmouse.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tencent.abcmouse.AppStarter;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part of the tests on web pages: Robolectric's WebView runs no JavaScript and loads
 * nothing, so what a page would do reaches the app's WebView clients here as the system WebView
 * hands it on (a bridge call is a navigation to jsbridge://…, a page's request a resource
 * request), and what the app answers is read where ShadowWebView keeps it. The game's side is
 * the Cocos stand-in's scripts file.
 */
public final class PageHost {
    private PageHost() {
    }

    /** A page the game opens with openWeb, from its screen. */
    public static ABCWebActivity openWeb(Activity gameScreen, String url) throws Exception {
        Game.execute("openWeb", "{\"url\":\"" + url + "\",\"immersive\":false}", "cbOpen");
        AppStarter.runLooper(100);
        Intent intent = shadowOf(gameScreen).getNextStartedActivityForResult().intent;
        ABCWebActivity page = Robolectric.buildActivity(ABCWebActivity.class, intent).setup().get();
        assertEquals(url, loaded(view(page)));
        return page;
    }

    /** The back end's side: the requests of command cmd that the gateway stand-in received. */
    public static List<String> requests(String cmd) throws Exception {
        List<String> lines = new ArrayList<>();
        File file = new File("target/stub-server/gateway.txt");
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : lines) {
            if (line.startsWith(cmd + " ")) {
                lines.add(line.substring(cmd.length() + 1));
            }
        }
        return lines;
    }

    /** The request of command cmd that holds text, waited for. */
    public static JSONObject request(String cmd, String text) throws Exception {
        String[] found = {null};
        AppStarter.runLooperUntil(() -> {
            for (String line : requests(cmd)) {
                found[0] = line.contains(text) ? line : found[0];
            }
            return found[0] != null;
        }, 20000);
        assertTrue(cmd + " with " + text, found[0] != null);
        return new JSONObject(found[0]);
    }

    public static WebView view(BaseWebActivity page) {
        return page.webView;
    }

    static android.webkit.WebView system(WebView page) {
        return (android.webkit.WebView) page.getChildAt(0);
    }

    /** The page calls namespace.method with one JSON argument (that names its callback). */
    public static boolean call(WebView page, String namespace, String method, String json) throws Exception {
        String url = "jsbridge://" + namespace + "/" + method + "?p=" + URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        return shadowOf(system(page)).getWebViewClient().shouldOverrideUrlLoading(system(page), url);
    }

    /** The page asks for url (a script, an image, a link of its own). */
    public static WebResourceResponse request(WebView page, final String url) {
        return shadowOf(system(page)).getWebViewClient().shouldInterceptRequest(system(page), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    public static String loaded(WebView page) {
        return shadowOf(system(page)).getLastLoadedUrl();
    }

    /** The last script the app ran in the page (a bridge answer is "callback(result);"). */
    public static String answer(WebView page) {
        return shadowOf(system(page)).getLastEvaluatedJavascript();
    }

    /** Waits until the page's last script contains text. */
    public static String awaitAnswer(WebView page, String text) throws Exception {
        AppStarter.runLooperUntil(() -> String.valueOf(answer(page)).contains(text), 20000);
        return answer(page);
    }

    /** The game's side: what the app has sent to its JavaScript since mark() was taken. */
    public static final class Game {
        private final File file = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
        private long mark = file.length();

        public String scripts() throws Exception {
            byte[] all = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            return new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark), StandardCharsets.UTF_8);
        }

        public void mark() {
            mark = file.length();
        }

        public boolean await(String text) throws Exception {
            return AppStarter.runLooperUntil(() -> scripts().contains(text), 20000);
        }

        public static Object execute(String method, String json, String callback) throws Exception {
            return Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", method, json, callback);
        }
    }
}
