package SLICE_UPLOAD;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The pass-through part of an upload: the upload type and the encoded business request.
 */
public final class UploadTouchuanReq extends JceStruct {

    public int iUploadType;
    public byte[] vReqData = new byte[0];

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(iUploadType, 0);
        os.write(vReqData, 1);
    }

    @Override
    public void readFrom(JceInputStream is) {
        iUploadType = is.read(iUploadType, 0, false);
        vReqData = is.read(new byte[0], 1, false);
    }
}
