// Stand-in for the PRDownloader fork's OnPauseListener (obfuscated c_2): told the url of a
// download that was paused.
package com.downloader;

public interface c_2 {
    void onPause(String url);
}
