/*
 * Holds one proxied HTTP request as a JCE struct. writeTo and readFrom map its four fields to tags
 * 0 to 3 in the same order, so both sides must keep these tag numbers.
 */
package wns_proxy;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * An HTTP request proxied over the channel: method (EnumHttpMethod value), header lines, body and
 * host.
 */
public final class HttpReq extends JceStruct {

    public int method;
    public String header = "";
    public String body = "";
    public String host = "";

    public HttpReq() {
    }

    public HttpReq(int method, String header, String body, String host) {
        this.method = method;
        this.header = header;
        this.body = body;
        this.host = host;
    }

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(method, 0);
        os.write(header, 1);
        os.write(body, 2);
        os.write(host, 3);
    }

    @Override
    public void readFrom(JceInputStream is) {
        // Each tag is read as not required, with the current method and empty strings passed as
        // the defaults.
        method = is.read(method, 0, false);
        header = is.read("", 1, false);
        body = is.read("", 2, false);
        host = is.read("", 3, false);
    }
}
