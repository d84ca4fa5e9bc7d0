/*
 * Holds one teaching card's word, image and video URLs, and as soon as it is constructed starts
 * downloading the image and the ask, teach and guide videos through TalkShowStore. Each successful
 * download writes its local absolute path into the matching local field by reflection, using the
 * field name passed along with the URL. The good and bad video URLs are stored but not downloaded,
 * so they have no local counterpart. Local getters return null until their download succeeds.
 */
package com.tencent.abcmouse.talkshow.bean;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;

import java.lang.reflect.Field;

/**
 * 教学卡片数据
 */
public class TeachCardBean {
    private static final String TAG = "TeachCardBean";
    private String word;
    private String img;
    private int cardId;
    private String askVideo;
    private String teachVideo;
    private String guideVideo;
    private String goodVideo;
    private String badVideo;
    /**
     * Spelled locolImg, and the constructor passes that exact string to downloadFile. Renaming
     * this or any local field without changing the matching string makes the reflective write
     * fail.
     */
    private String locolImg;
    private String localAskVideo;
    private String localTeachVideo;
    private String localGuideVideo;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getCardId() {
        return cardId;
    }

    public String getAskVideo() {
        return askVideo;
    }

    public String getTeachVideo() {
        return teachVideo;
    }

    public String getLocolImg() {
        return locolImg;
    }

    public String getGuideVideo() {
        return guideVideo;
    }

    public String getGoodVideo() {
        return goodVideo;
    }

    public String getBadVideo() {
        return badVideo;
    }

    public String getLocalAskVideo() {
        return localAskVideo;
    }

    public String getLocalTeachVideo() {
        return localTeachVideo;
    }

    public String getLocalGuideVideo() {
        return localGuideVideo;
    }

    /**
     * @param word      单词名称
     * @param img       单词图片
     * @param cardId    卡片id
     * @param askVideo  ask -提问视频
     * @param teachVideo teach - 教学动画和讲解视频
     * @param guideVideo guide - 引导视频
     * @param goodVideo 鼓励视频
     * @param badVideo  指导视频
     */
    public TeachCardBean(String word, String img, int cardId, String askVideo,
                         String teachVideo, String guideVideo, String goodVideo, String badVideo) {
        this.word = word;
        this.img = img;
        this.cardId = cardId;
        this.askVideo = askVideo;
        this.teachVideo = teachVideo;
        this.guideVideo = guideVideo;
        this.goodVideo = goodVideo;
        this.badVideo = badVideo;

        // The downloads start inside the constructor, so merely building a card, as
        // ServerBean.init does for each card, triggers four downloads. A failed download leaves
        // its local field null.
        downloadFile(img, this, "locolImg");
        downloadFile(askVideo, this, "localAskVideo");
        downloadFile(teachVideo, this, "localTeachVideo");
        downloadFile(guideVideo, this, "localGuideVideo");
    }

    /**
     * Every call passes this as teachCardBean. The callback writes through that reference by
     * reflection rather than through a setter, so fieldName must be the exact Java field name.
     */
    private void downloadFile(String url, final TeachCardBean teachCardBean, final String fieldName) {
        Logger.debug(TAG, "downloadFile url=" + url + " fieldName=" + fieldName);
        TalkShowStore.download(url, new TalkShowStore.DownloadCallback() {
            @Override
            public void onDownloadSuccess(String fileAbsloutePath) {
                try {
                    // 通过反射把本地文件路径写入对应字段
                    Field fieldTeachCardBean = teachCardBean.getClass().getDeclaredField(fieldName);
                    // The local fields are private, so setAccessible(true) is needed before
                    // Field.set; without it, set throws IllegalAccessException.
                    fieldTeachCardBean.setAccessible(true);
                    fieldTeachCardBean.set(teachCardBean, fileAbsloutePath);
                    Logger.debug(TAG, "onDownloadSuccess() url=" + url + " fieldName=" + fieldName + " fileAbsloutePath=" + fileAbsloutePath);
                } catch (NoSuchFieldException e) {
                    // A wrong field name is only logged; nothing retries, and the local field
                    // stays null.
                    Logger.info(TAG, "NoSuchFieldException() ", e);
                } catch (IllegalAccessException e) {
                    Logger.info(TAG, "IllegalAccessException() ", e);
                }

            }

            @Override
            public void onDownloadFailed() {
                // Only the URL is logged, not the field name, so the failing field must be
                // inferred from the URL.
                Logger.debug(TAG, "onDownloadFailed() url=" + url);
            }
        });

    }


    @Override
    public String toString() {
        return "TeachCardBean{" +
                "word='" + word + '\'' +
                ", img='" + img + '\'' +
                ", cardId=" + cardId +
                ", askVideo='" + askVideo + '\'' +
                ", teachVideo='" + teachVideo + '\'' +
                ", guideVideo='" + guideVideo + '\'' +
                ", goodVideo='" + goodVideo + '\'' +
                ", badVideo='" + badVideo + '\'' +
                ", locolImg='" + locolImg + '\'' +
                ", localAskVideo='" + localAskVideo + '\'' +
                ", localTeachVideo='" + localTeachVideo + '\'' +
                ", localGuideVideo='" + localGuideVideo + '\'' +
                '}';
    }
}
