package wns_proxy;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The answer to a proxied HTTP request: its body.
 */
public final class HttpRsp extends JceStruct {

    public String body = "";

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(body, 0);
    }

    @Override
    public void readFrom(JceInputStream is) {
        body = is.read("", 0, false);
    }
}
