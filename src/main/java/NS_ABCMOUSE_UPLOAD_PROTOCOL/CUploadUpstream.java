/*
 * Encodes an upload's business fields as a JCE struct with tags 0 to 7 in declaration order, and
 * readFrom reads each one back by the same tag.
 */
package NS_ABCMOUSE_UPLOAD_PROTOCOL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The business part of a media upload: what the file is and which activity, game result, member
 * and card it belongs to.
 */
public final class CUploadUpstream extends JceStruct {

    public int fileType;
    public int cardId;
    public int activityId;
    public String words = "";
    public String gameResultId = "";
    public String memberId = "";
    public String teacher_audio = "";
    public String pic_url = "";

    @Override
    public void writeTo(JceOutputStream os) {
        // The three ints take tags 0 to 2 and the five strings take 3 to 7; a peer decoding this
        // struct expects exactly these numbers.
        os.write(fileType, 0);
        os.write(cardId, 1);
        os.write(activityId, 2);
        os.write(words, 3);
        os.write(gameResultId, 4);
        os.write(memberId, 5);
        os.write(teacher_audio, 6);
        os.write(pic_url, 7);
    }

    @Override
    public void readFrom(JceInputStream is) {
        // The ints pass their current value as the read default, while the strings pass ""; every
        // tag must match writeTo one for one.
        fileType = is.read(fileType, 0, false);
        cardId = is.read(cardId, 1, false);
        activityId = is.read(activityId, 2, false);
        words = is.read("", 3, false);
        gameResultId = is.read("", 4, false);
        memberId = is.read("", 5, false);
        teacher_audio = is.read("", 6, false);
        pic_url = is.read("", 7, false);
    }
}
