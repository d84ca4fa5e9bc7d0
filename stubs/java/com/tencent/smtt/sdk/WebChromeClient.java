/*
 * Stand-in for the X5 WebChromeClient (an SDK no registry serves). The X5 WebView stand-in hands
 * it the system WebView's callbacks; the defaults answer as Android's own client does.
 */
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;

public class WebChromeClient {
    /** What the page's file input asks for; the code reads none of it. */
    public static class FileChooserParams {
        FileChooserParams() {
        }
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }

    /** Not handled here: the page gets no file, and the system WebView's own answer follows. */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    /** The older single-file form; Android's WebView only asks through onShowFileChooser. */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
        uploadFile.onReceiveValue(null);
    }
}
