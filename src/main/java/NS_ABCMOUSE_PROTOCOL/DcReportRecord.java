/*
 * Wraps one record's field map for the JCE wire format, written and read under tag 0.
 */
package NS_ABCMOUSE_PROTOCOL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

/**
 * One report record: field name to value.
 */
public final class DcReportRecord extends JceStruct {

    public Map<String, String> dcFields = new HashMap<>();

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(dcFields, 0);
    }

    @Override
    public void readFrom(JceInputStream is) {
        // readFrom finds the map by its tag, so this 0 must stay equal to the one writeTo uses.
        dcFields = is.read(new HashMap<String, String>(), 0, false);
    }
}
