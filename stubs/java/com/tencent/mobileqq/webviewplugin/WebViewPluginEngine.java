/*
 * Replacement for WebViewPluginEngine of the WebView plug-in engine (not served by any registry):
 * the page's bridge. A call arrives as a navigation to
 *     jsbridge://<namespace>/<method>?p=<argument>[&p=<argument>...]
 * (arguments URL-encoded, in order; the app's plug-ins take one JSON argument naming its
 * "callback"). The engine finds the plug-in inserted for the namespace, makes it once, checks
 * AuthorizeConfig.hasCommandRight(page url, "namespace.method") and hands it the call; the
 * plug-in answers through callJs.
 */
package com.tencent.mobileqq.webviewplugin;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewPluginEngine {
    private static final String TAG = "WebViewPluginEngine";
    private static final String SCHEME = "jsbridge";

    private final DefaultPluginRuntime runtime;
    private final Map<String, PluginInfo> infos = new HashMap<>();
    private final Map<String, WebViewPlugin> plugins = new HashMap<>();

    public WebViewPluginEngine(PluginInfo[] list, DefaultPluginRuntime runtime) {
        this.runtime = runtime;
        insertPlugin(list);
    }

    /** A later plug-in for a namespace takes the place of an earlier one. */
    public synchronized void insertPlugin(PluginInfo[] list) {
        for (PluginInfo info : list) {
            infos.put(info.namespace, info);
            plugins.remove(info.namespace);
        }
    }

    /** Takes a bridge call (true, also when it is refused, so the WebView does not open it). */
    public boolean canHandleJsRequest(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String namespace = uri.getHost();
        List<String> path = uri.getPathSegments();
        WebViewPlugin plugin = namespace == null ? null : getPlugin(namespace);
        if (plugin == null || path.isEmpty()) {
            Log.w(TAG, "no plug-in for " + Util.hideSidInUrl(url, "***"));
            return true;
        }
        String method = path.get(0);
        String page = runtime.getWebView().getUrl();
        AuthorizeConfig config = AuthorizeConfig.getInstance(runtime.context);
        if (config == null || !config.hasCommandRight(page, namespace + "." + method)) {
            Log.w(TAG, "no right for " + namespace + "." + method + " on " + page);
            return true;
        }
        List<String> args = uri.getQueryParameters("p");
        plugin.handleJsRequest(url, namespace, method, args.toArray(new String[0]));
        return true;
    }

    /** Plain navigations: no plug-in of this app takes one, so the WebView's client goes on. */
    public boolean handleRequest(String url) {
        return false;
    }

    public synchronized void onDestroy() {
        plugins.clear();
    }

    private synchronized WebViewPlugin getPlugin(String namespace) {
        WebViewPlugin plugin = plugins.get(namespace);
        PluginInfo info = infos.get(namespace);
        if (plugin == null && info != null) {
            try {
                plugin = info.pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make " + info.pluginClass.getName(), e);
            }
            plugin.mRuntime = runtime;
            plugins.put(namespace, plugin);
        }
        return plugin;
    }
}
