package NS_ABCMOUSE_PROTOCOL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The answer to a JSON command: its reply as JSON text.
 */
public final class JsonRsp extends JceStruct {

    public String json = "";

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(json, 0);
    }

    @Override
    public void readFrom(JceInputStream is) {
        json = is.read("", 0, false);
    }
}
