package wns_proxy;

/**
 * The HTTP method of a proxied request, by name ("eGET", "ePOST", …) and by the number sent in
 * HttpReq.method.
 */
public enum EnumHttpMethod {
    eGET(0), ePOST(1), ePUT(2), eDELETE(3), eHEAD(4);

    private final int value;

    EnumHttpMethod(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The method of that name, or null when there is none. */
    public static EnumHttpMethod convert(String name) {
        for (EnumHttpMethod method : values()) {
            if (method.name().equals(name)) {
                return method;
            }
        }
        return null;
    }
}
