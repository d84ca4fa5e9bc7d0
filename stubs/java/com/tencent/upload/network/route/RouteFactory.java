// Stand-in for the upload SDK's RouteFactory, which holds the server category type.
package com.tencent.upload.network.route;

public class RouteFactory {
    public enum ServerCategory {
        OTHER
    }
}
