// Stand-in for the Beacon SDK's BeaconEvent: one event to report, built by its Builder.
package com.tencent.beacon.event.open;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BeaconEvent {
    final String code;
    final String appKey;
    final Map<String, String> params;

    private BeaconEvent(Builder builder) {
        code = builder.code;
        appKey = builder.appKey;
        params = builder.params == null ? Collections.<String, String>emptyMap() : new HashMap<>(builder.params);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String code;
        private String appKey;
        private Map<String, String> params;

        public Builder withCode(String code) {
            this.code = code;
            return this;
        }

        public Builder withParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public BeaconEvent build() {
            return new BeaconEvent(this);
        }
    }
}
