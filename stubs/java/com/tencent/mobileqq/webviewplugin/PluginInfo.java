/*
 * Stand-in for PluginInfo of the WebView plug-in engine (com.tencent.mobileqq.webviewplugin, not
 * served by any registry): the plug-in class that answers one bridge namespace.
 */
package com.tencent.mobileqq.webviewplugin;

public class PluginInfo {
    final Class<? extends WebViewPlugin> pluginClass;
    final String namespace;
    final String description;
    final String version;

    public PluginInfo(Class<? extends WebViewPlugin> pluginClass, String namespace, String description, String version) {
        this.pluginClass = pluginClass;
        this.namespace = namespace;
        this.description = description;
        this.version = version;
    }

    /** The same class on the same namespace is the same plug-in. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PluginInfo && ((PluginInfo) o).pluginClass == pluginClass
                && ((PluginInfo) o).namespace.equals(namespace);
    }

    @Override
    public int hashCode() {
        return 31 * pluginClass.hashCode() + namespace.hashCode();
    }
}
