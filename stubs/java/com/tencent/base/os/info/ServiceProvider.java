// Stand-in for the WNS base library's ServiceProvider: the mobile operator, from the SIM's
// MCC+MNC code.
package com.tencent.base.os.info;

public enum ServiceProvider {
    NONE("Unknown"), CHINA_MOBILE("China Mobile"), CHINA_UNICOM("China Unicom"), CHINA_TELECOM("China Telecom");

    private final String name;

    ServiceProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static ServiceProvider fromOperator(String mccMnc) {
        switch (mccMnc == null ? "" : mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return CHINA_MOBILE;
            case "46001": case "46006": case "46009":
                return CHINA_UNICOM;
            case "46003": case "46005": case "46011":
                return CHINA_TELECOM;
            default:
                return NONE;
        }
    }
}
