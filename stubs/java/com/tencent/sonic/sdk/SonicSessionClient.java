/*
 * Stand-in for SonicSessionClient of the Sonic SDK (not served by any registry): the app's side
 * of a session, which loads into its WebView. The session hands the page over by loadUrl and
 * serves it through requestResource; the loadData forms are for a page handed over as data,
 * which this stand-in does not do.
 */
package com.tencent.sonic.sdk;

import android.os.Bundle;

import java.util.HashMap;

public abstract class SonicSessionClient {
    SonicSession session;

    public abstract void loadUrl(String url, Bundle extraData);

    public abstract void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    public abstract void loadDataWithBaseUrlAndHeader(String baseUrl, String data, String mimeType, String encoding, String historyUrl, HashMap<String, String> headers);

    /** The WebView is ready: the session's page is loaded into it. */
    public boolean clientReady() {
        return session != null && session.onClientReady();
    }

    /** The WebView's request for url: the fetched page (the runtime's response), or null. */
    public Object requestResource(String url) {
        return session == null ? null : session.onRequestResource(url);
    }

    public void pageFinish(String url) {
        if (session != null) {
            session.onPageFinish();
        }
    }
}
