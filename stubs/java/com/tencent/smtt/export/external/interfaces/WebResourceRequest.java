/*
 * Stand-in for the X5 WebResourceRequest (an SDK no registry serves): the request the system
 * WebView hands to the client, seen through the members the code reads.
 */
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

import java.util.Map;

public interface WebResourceRequest {
    Uri getUrl();

    Map<String, String> getRequestHeaders();
}
