/*
 * Stand-in for SonicSessionConnection of the Sonic SDK (not served by any registry): the request
 * for a session's page. This one asks the server over HTTP(S), with the intent's string extras as
 * request headers; an app's connection may answer from elsewhere.
 */
package com.tencent.sonic.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SonicSessionConnection {
    protected final SonicSession session;
    protected final Intent intent;
    private HttpURLConnection connection;

    public SonicSessionConnection(SonicSession session, Intent intent) {
        this.session = session;
        this.intent = intent;
    }

    /** The page's body; an HTTP error status throws. */
    protected InputStream getResponseStream() throws IOException {
        connection = (HttpURLConnection) new URL(session.url).openConnection();
        Bundle headers = intent.getExtras();
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.getString(name));
            }
        }
        return connection.getInputStream();
    }

    /** The response's header fields, once getResponseStream has answered. */
    protected Map<String, List<String>> getResponseHeaderFields() {
        return connection == null ? Collections.<String, List<String>>emptyMap() : connection.getHeaderFields();
    }
}
