/*
 * When the offline package has data for the session's URL, getResponseStream returns that stream
 * and records its headers; otherwise it falls back to the server's stream. getResponseHeaderFields
 * returns the recorded headers once they are set, so it reports the offline source only after
 * getResponseStream has chosen it.
 */
package com.tencent.abcmouse.web;

import android.content.Context;
import android.content.Intent;

import com.tencent.abcmouse.log.Logger;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page request of a Sonic session in offline-package mode
 * (WebActivity.MODE_SONIC_WITH_OFFLINE_CACHE): the page comes from the offline package
 * (OfflineManagerNew) when it holds it, else from the server.
 */
public class OfflinePkgSessionConnection extends SonicSessionConnection {
    private static final String TAG = "OfflinePkgSessionConnection";

    /**
     * Stays null unless an offline page is served, and while null the header reads go to the
     * server.
     */
    private Map<String, List<String>> offlineHeaders;

    public OfflinePkgSessionConnection(Context context, SonicSession session, Intent intent) {
        super(session, intent);
    }

    @Override
    protected InputStream getResponseStream() throws IOException {
        WebResourceResponse offline = OfflineManagerNew.getInstance().checkOffline(session.url);
        // A package hit without data counts as a miss.
        if (offline == null || offline.getData() == null) {
            return super.getResponseStream();
        }
        Logger.info(TAG, "page from the offline package: " + session.url);
        offlineHeaders = new HashMap<>();
        if (offline.getResponseHeaders() != null) {
            for (Map.Entry<String, String> header : offline.getResponseHeaders().entrySet()) {
                // Each single-valued offline header becomes a one-element list to fit the
                // multi-valued header map.
                offlineHeaders.put(header.getKey(), Collections.singletonList(header.getValue()));
            }
        }
        // Written after the copied headers, so it replaces any Content-Type the package gave; for
        // example "text/html" with "utf-8" yields "text/html; charset=utf-8".
        offlineHeaders.put("Content-Type", Collections.singletonList(offline.getMimeType() + "; charset=" + offline.getEncoding()));
        return offline.getData();
    }

    @Override
    protected Map<String, List<String>> getResponseHeaderFields() {
        return offlineHeaders != null ? offlineHeaders : super.getResponseHeaderFields();
    }
}
