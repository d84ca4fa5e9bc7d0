/*
 * Stand-in for the X5 SslErrorHandler (an SDK no registry serves): the system WebView's handler;
 * the client's default answer cancels the load, as Android's does.
 */
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
