// Stand-in for the PRDownloader fork's HttpClient (obfuscated d.b_2): one download's connection.
package com.downloader.d;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

public interface b_2 {
    /** Requests the download's url with these headers, from byte rangeStart on when it is above 0. */
    Response a(Map<String, String> headers, long rangeStart) throws IOException;

    /** Stops the request, which makes a read in progress fail. */
    void b();
}
