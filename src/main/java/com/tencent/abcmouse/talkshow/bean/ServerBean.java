/*
 * Parses the server's activity JSON into fields and a list of TeachCardBean objects, and builds
 * full URLs by prefixing relative paths with the content_info cdn value. init walks payload, then
 * engine_info, then activity_info and content_info, silently skipping any missing level, so absent
 * data leaves fields null or empty rather than failing. Building each card immediately starts its
 * file downloads through the TeachCardBean constructor. The URL getters return cdn-prefixed
 * strings, or null when either the cdn or the relative path is empty.
 */
package com.tencent.abcmouse.talkshow.bean;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerBean {
    private static final String TAG = "ServerBean";
    /**
     * Public and mutable. init appends to this list without clearing it, so calling init twice on
     * one instance yields cards from both payloads.
     */
    public List<TeachCardBean> mTeachCardBeanList = new ArrayList<>();

    private JSONObject mJsonObjectData;

    public String mCoverPag;
    public String mBgmMp3;
    public String mCDN;
    public long mActivityId;
    public String mActivityName;
    public String mChildName;

    /**
     * Set at the end of init to the number of cards actually built. For example, 5 card entries
     * with one lacking a video object give 4.
     */
    public int mTeachNum;

    public String mTeacherStartMp4;
    public String mTeacherEndMp4;
    public String mTeacherListenMp4;
    public String mAbcmosueEndMp4;
    public String mCallingMp3;
    public String mHang_up;
    public String mLearned;
    public String mStart_bling;
    public String mRecording_hint;
    public JSONArray mBadMp4s;
    public JSONArray mGoodMp4s;

    public ServerBean() {

    }

    public long mGameResultId;

    public ServerBean(JSONObject jsonObjectData) {
        init(jsonObjectData);
    }

    public void init(JSONObject jsonObjectData) {
        mJsonObjectData = jsonObjectData;
        if (mJsonObjectData != null) {
            JSONObject payloadObject = mJsonObjectData.optJSONObject("payload");
            if (payloadObject != null) {
                JSONObject engineInfoObject = payloadObject.optJSONObject("engine_info");
                mGameResultId = payloadObject.optLong("game_result_id");
                if (engineInfoObject != null) {
                    JSONObject activityInfoObject = engineInfoObject.optJSONObject("activity_info");
                    if (activityInfoObject != null) {
                        mActivityId = activityInfoObject.optLong("id");
                        // Besides storing the id in this object, init hands it to TalkShowStore,
                        // so parsing has an effect beyond this instance.
                        TalkShowStore.setActivityId(mActivityId);
                        mActivityName = activityInfoObject.optString("name");
                    }

                    JSONObject contentInfoObject = engineInfoObject.optJSONObject("content_info");
                    if (contentInfoObject != null) { //content_info
                        // optString returns an empty string for a missing key, so mCDN is never
                        // null once content_info exists. When cdn is absent, card URLs become bare
                        // relative paths.
                        mCDN = contentInfoObject.optString("cdn");
                        mBgmMp3 = contentInfoObject.optString("bgm");
                        mChildName = contentInfoObject.optString("child_name");
                        mCoverPag = contentInfoObject.optString("cover_pag");
                        mCallingMp3 = contentInfoObject.optString("calling");
                        mHang_up = contentInfoObject.optString("hang_up");
                        mLearned = contentInfoObject.optString("learned");
                        mStart_bling = contentInfoObject.optString("start_bling");
                        mRecording_hint = contentInfoObject.optString("recording_hint");

                        // Must be parsed before the cards loop below, because each card picks its
                        // good and bad clip from mGoodMp4s and mBadMp4s. Read afterwards, those
                        // arrays would still be null and every pick would be the empty string.
                        JSONObject videoObject = contentInfoObject.optJSONObject("video");
                        if (videoObject != null) {
                            mTeacherStartMp4 = videoObject.optString("teacher_start");
                            mTeacherEndMp4 = videoObject.optString("teacher_end");
                            mTeacherListenMp4 = videoObject.optString("teacher_listen");
                            mAbcmosueEndMp4 = videoObject.optString("abcmouse_end");
                            mBadMp4s = videoObject.optJSONArray("bad");
                            mGoodMp4s = videoObject.optJSONArray("good");
                        }

                        JSONArray cardJsonArray = contentInfoObject.optJSONArray("cards");
                        if (cardJsonArray != null && cardJsonArray.length() > 0) {
                            for (int i = 0; i < cardJsonArray.length(); i++) {
                                // A JSONException on one entry is printed and the loop moves on,
                                // so a bad entry drops only that card.
                                try {
                                    JSONObject subCardJsonObject = (JSONObject) cardJsonArray.get(i);
                                    JSONObject subVideoJsonObject = subCardJsonObject.optJSONObject("video");
                                    String subWordName = subCardJsonObject.optString("word_name");
                                    String subWordImg = subCardJsonObject.optString("word_img");
                                    int subCardId = subCardJsonObject.optInt("card_id");

                                    // Cards with no video object are skipped entirely: no
                                    // TeachCardBean is built and nothing is downloaded for them.
                                    if (subVideoJsonObject != null) {
                                        String subVideoTeach = subVideoJsonObject.optString("teach");
                                        String subVideoGuide = subVideoJsonObject.optString("guide");
                                        String subVideoAsk = subVideoJsonObject.optString("ask");

                                        String strGoodMp4 = getRandomItem(mGoodMp4s);
                                        String strBadMpt = getRandomItem(mBadMp4s);

                                        // Every path, including the random good and bad picks, is
                                        // joined to mCDN; when a pick is empty, that URL is just
                                        // the cdn prefix.
                                        TeachCardBean teachCardBean = new TeachCardBean(subWordName, mCDN + subWordImg, subCardId,
                                                mCDN + subVideoAsk, mCDN + subVideoTeach, mCDN + subVideoGuide, mCDN + strGoodMp4, mCDN + strBadMpt);

                                        mTeachCardBeanList.add(teachCardBean);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Logger.error(TAG, "cards data is empty.");
                        }
                    }
                }
            }
        }

        // Computed even when the parse never reached the cards, so a payload without cards leaves
        // this at the list's current size, which is 0 for a fresh instance.
        mTeachNum = mTeachCardBeanList != null ? mTeachCardBeanList.size() : 0;
    }

    private String getRandomItem(JSONArray jsonArray) {
        String strItem = "";
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                // Math.random() is in [0, 1), so the truncated product lies in 0..length-1. For
                // length 3 and a draw of 0.7, the product 2.1 gives index 2.
                int index = (int) (Math.random() * jsonArray.length());
                strItem = (String) jsonArray.get(index);
            }
        } catch (Exception e) {
            // Any failure, such as an element that is not a String, is logged, and the empty
            // string is returned instead.
            Logger.info(TAG, "getRandomItem() exception = ", e);
        }

        return strItem;
    }

    public TeachCardBean getTeachData(int position) {
        // Positions at or past the end return null instead of throwing, so callers must check for
        // null.
        if (mTeachCardBeanList != null && mTeachCardBeanList.size() > position) {
            return mTeachCardBeanList.get(position);
        }
        return null;
    }

    public String getCallingMp3() {
        // TextUtils.isEmpty treats null and "" alike, so this returns null both before init runs
        // and when either part is absent. The same rule holds for every URL getter below.
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mCallingMp3)) {
            return mCDN + mCallingMp3;
        }

        return null;
    }

    public String getBgmMp3() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mBgmMp3)) {
            return mCDN + mBgmMp3;
        }
        return null;
    }

    public String getHungUpMp3() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mHang_up)) {
            return mCDN + mHang_up;
        }
        return null;
    }

    public String getLearnedMp3() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mLearned)) {
            return mCDN + mLearned;
        }
        return null;
    }

    public String getStartBlingMp3() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mStart_bling)) {
            return mCDN + mStart_bling;
        }
        return null;
    }

    public String getRecordingHintMp3() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mRecording_hint)) {
            return mCDN + mRecording_hint;
        }
        return null;
    }

    public String getTeacherEndMp4() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mTeacherEndMp4)) {
            return mCDN + mTeacherEndMp4;
        }
        return null;
    }

    public String getTeacherListenMp4() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mTeacherListenMp4)) {
            return mCDN + mTeacherListenMp4;
        }
        return null;
    }

    public String getTeacherStartMp4() {
        if (!TextUtils.isEmpty(mCDN) && !TextUtils.isEmpty(mTeacherStartMp4)) {
            return mCDN + mTeacherStartMp4;
        }
        return null;
    }
}
