/*
 * Stand-in for the X5 ConsoleMessage (an SDK no registry serves): a page's console line, as the
 * system WebView reports it.
 */
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    MessageLevel messageLevel();

    String message();
}
