// Stand-in for the PRDownloader fork's OnStartOrResumeListener (obfuscated e_2): told the url of a
// download that starts, or starts again after a pause.
package com.downloader;

public interface e_2 {
    void onStartOrResume(String url);
}
