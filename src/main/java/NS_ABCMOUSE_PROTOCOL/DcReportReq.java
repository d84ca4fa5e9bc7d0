/*
 * Carries a report batch in JCE form: the table id under tag 0, then the record list under tag 1.
 */
package NS_ABCMOUSE_PROTOCOL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * A batch of data-centre report records for one report table (strDcId, e.g. "dc04143").
 */
public final class DcReportReq extends JceStruct {

    public String strDcId = "";
    public ArrayList<DcReportRecord> vecRecords = new ArrayList<>();

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(strDcId, 0);
        os.write(vecRecords, 1);
    }

    @Override
    public void readFrom(JceInputStream is) {
        // Each read names the same tag its writeTo counterpart used; renumbering one side alone
        // breaks decoding of the other.
        strDcId = is.read("", 0, false);
        vecRecords = is.read(new ArrayList<DcReportRecord>(), 1, false);
    }
}
