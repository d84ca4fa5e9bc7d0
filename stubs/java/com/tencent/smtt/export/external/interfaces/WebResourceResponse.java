/*
 * Stand-in for the X5 (Tencent Browsing Service) WebResourceResponse, an SDK no registry serves.
 * It is Android's own response, under the name the code uses, so the system WebView under the
 * X5 stand-in serves it as it is.
 */
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;

public class WebResourceResponse extends android.webkit.WebResourceResponse {
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
