// Stand-in for the PRDownloader fork's Error (obfuscated: a() = message, b() = code, the HTTP
// status or CONNECTION_ERROR, c() = the download's url).
package com.downloader;

public class Error {
    public static final int CONNECTION_ERROR = -1;
    private final String message;
    private final int code;
    private final String url;

    public Error(String message, int code, String url) {
        this.message = message;
        this.code = code;
        this.url = url;
    }

    public String a() {
        return message;
    }

    public int b() {
        return code;
    }

    public String c() {
        return url;
    }

    @Override
    public String toString() {
        return "Error{" + code + ", " + message + ", " + url + "}";
    }
}
