// Stand-in for the WNS base library's access point: the APN in use and its operator.
package com.tencent.base.os.info;

public class AccessPoint {
    private final String name;
    private final ServiceProvider provider;

    AccessPoint(String name, ServiceProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public ServiceProvider getProvider() {
        return provider;
    }
}
