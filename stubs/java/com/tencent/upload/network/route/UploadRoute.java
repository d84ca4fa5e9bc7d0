// Stand-in for the upload SDK's UploadRoute: the server address an upload went to.
package com.tencent.upload.network.route;

public class UploadRoute {
    private final String ip;
    private final int port;

    public UploadRoute(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
