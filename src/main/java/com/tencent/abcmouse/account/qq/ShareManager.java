/*
 * Sends QQ and Qzone shares through the SDK object it is given and reports the outcome to the
 * JavaScript share controller. Before sharing, the image goes through
 * FileUtils.copyFileToExternalShare. The path of a copy is kept in mImagePath so that onComplete,
 * onError or onCancel can delete it when the reply arrives through onActivityResult. Only one
 * pending path is held, so a second share started before the first ends replaces it.
 */
package com.tencent.abcmouse.account.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.IShareModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ShareManager implements IShareModel, IUiListener {

    private static final String TAG = "ShareManager";
    private Tencent mAuth;
    private Context mContext;
    /**
     * Path of the copy made for the current share, or empty when there is nothing to delete; all
     * three result callbacks read it.
     */
    private String mImagePath;
    private boolean mDeleteImage;

    public static final int SHARE_TYPE_TO_QQ = 1;
    public static final int SHARE_TYPE_TO_QQZONE = 2;

    public ShareManager(Tencent tencent, Context context) {
        mAuth = tencent;
        mContext = context;
        mImagePath = "";
        mDeleteImage = false;
    }

    @Override
    public void shareTextWx(String text, int scene, IUiListener listener) {
    }

    @Override
    public void shareImg(int resId, int scene, IUiListener listener) {
    }

    @Override
    public void shareMusicWx(String url, String title, String description, int resId, int scene, IUiListener listener) {
    }

    @Override
    public void shareVideoWx(String url, String title, String description, int resId, int scene, IUiListener listener) {
    }

    @Override
    public boolean shareWebPage(String url, String title, String description, int resId, int scene) {
        return false;
    }

    @Override
    public boolean shareUrl(String url, String title, String description, String thumbImgUrl, int scene, IUiListener listener) {
        return false;
    }

    @Override
    public boolean shareMiniProgram(String url, String userName, String title, String description, String path, String imagePath, String envVersion, IUiListener listener) {
        return false;
    }

    /**
     * Hands every result to the SDK with this object as the listener, so the SDK can deliver share
     * replies to the callbacks below.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object response) {
        Logger.trace(TAG, "onComplete=" + response.toString());
        // Reports code 0 with the localized success text; this script is posted to the GL thread
        // after a 150 ms delay, while onError posts at once.
        final String rslt = Cocos2dxActivity.getContext().getResources().getString(R.string.errcode_success);
        FileUtils.delete(this.mImagePath);
        Cocos2dxHelper.postGLRunnableDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("window.ABCShareController && window.ABCShareController.onNotifyShareResult('0','" + rslt + "')");
                } catch (Exception e) {
                    Logger.warn(TAG, "share " + e.getMessage());
                }
            }
        }, 150L);
    }

    @Override
    public void onError(UiError error) {
        Logger.trace(TAG, "onError=" + error.errorDetail + " " + error.errorMessage + "  " + error.errorCode);
        // Reports code -1 with the unsupported-error text whatever the UiError said; the error
        // details go only to the log.
        final String rslt = Cocos2dxActivity.getContext().getResources().getString(R.string.errcode_unsupported);
        FileUtils.delete(this.mImagePath);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("window.ABCShareController && window.ABCShareController.onNotifyShareResult('-1','" + rslt + "')");
                } catch (Exception e) {
                    Logger.warn(TAG, "share " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onCancel() {
        // A cancel deletes the copy but sends nothing to JavaScript.
        FileUtils.delete(this.mImagePath);
        Logger.trace(TAG, "onCancel");
    }

    @Override
    public void onWarning(int code) {

    }

    @Override
    public void shareQQ(final Activity act, final String targetUrl, final String title, final String imgPath, final String summary, final int destType, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putString("targetUrl", targetUrl);
        params.putString("title", title);
        params.putString("summary", summary);

        // A null or empty result only logs a warning, and the share still goes on, with no image.
        String localImgPath = FileUtils.copyFileToExternalShare(GlobalContext.getContext(), imgPath);
        if (TextUtils.isEmpty(localImgPath)) {
            Logger.warn(TAG, "qq can not access file ,so share fail ! imgPath = " + imgPath);
        }
        // Only a copy is deleted when the share ends; a path used as is stays.
        mImagePath = localImgPath == null || localImgPath.equals(imgPath) ? "" : localImgPath;

        // destType is compared with QQManager's constant; any value other than
        // SHARE_TYPE_TO_QQZONE shares to QQ.
        if (destType == QQManager.SHARE_TYPE_TO_QQZONE) {
            Logger.debug(TAG, "share to Qzone");
            if (!TextUtils.isEmpty(localImgPath)) {
                // Qzone takes its images as a list under imageUrl, here holding the single path.
                ArrayList<String> imageList = new ArrayList<>();
                imageList.add(localImgPath);
                params.putStringArrayList("imageUrl", imageList);
            }
            mAuth.shareToQzone(act, params, listener);
        } else {
            Logger.debug(TAG, "share to QQ");
            if (!TextUtils.isEmpty(localImgPath)) {
                // A path that starts with http is sent as a remote image URL, and anything else as
                // a local file path.
                if (localImgPath.startsWith("http")) {
                    params.putString("imageUrl", localImgPath);
                } else {
                    params.putString("imageLocalUrl", localImgPath);
                }
            }
            mAuth.shareToQQ(act, params, listener);
        }
    }

    @Override
    public boolean shareLocalImg(final String imgPath, final int destType, IUiListener listener) {
        // A null or empty path fails at once and leaves mImagePath untouched.
        if (imgPath == null || imgPath.isEmpty()) {
            Logger.debug(TAG, "分享失败 路径错误 imgPath = " + imgPath);
            return false;
        }
        final String finalImgPath = FileUtils.copyFileToExternalShare(GlobalContext.getContext(), imgPath);
        // Only a null copy result counts as failure here; in that case mImagePath is left as it
        // was.
        if (finalImgPath == null) {
            Logger.warn(TAG, "qq can not access file ,so share fail ! imgPath = " + imgPath);
            return false;
        }

        // A path returned unchanged is not deleted later; only a copy is.
        mImagePath = finalImgPath.equals(imgPath) ? "" : finalImgPath;
        Logger.debug(TAG, " qq shareLocalImg finalImgPath = " + finalImgPath + " shareType = " + destType);

        // SHARE_TO_QQ_TYPE_IMAGE :5
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", finalImgPath);
        // Any destType other than SHARE_TYPE_TO_QQZONE leaves cflag unset; both targets go through
        // shareToQQ.
        if (destType == SHARE_TYPE_TO_QQZONE) {
            // 分享到QZone
            params.putInt("cflag", 1);
        }
        mAuth.shareToQQ(Cocos2dxHelper.getActivity(), params, listener);
        // true means the request was handed to the SDK, not that the share succeeded; the outcome
        // comes later through the listener and onActivityResult.
        return true;
    }
}
