// Stand-in for WNS's ExtraConfig: readOperator answers the operator of this device as WNS numbers
// it (1 China Mobile, 2 China Unicom, 3 China Telecom), or "" when it is none of them.
package com.tencent.wns.config;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.ServiceProvider;

public class ExtraConfig {
    public static String readOperator() {
        ServiceProvider provider = NetworkDash.getProvider();
        return provider == ServiceProvider.NONE ? "" : String.valueOf(provider.ordinal());
    }
}
