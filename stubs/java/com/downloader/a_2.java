// Stand-in for the PRDownloader fork's OnCancelListener (obfuscated a_2): told the url of a
// download that was cancelled.
package com.downloader;

public interface a_2 {
    void onCancel(String url);
}
