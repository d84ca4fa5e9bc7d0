/*
 * Gives the mail account path an IShareModel whose methods all have empty bodies. The void share
 * calls do nothing and never invoke the IUiListener they are given. Every boolean share call
 * returns false. MailManager creates one instance alongside its LoginManager.
 */
package com.tencent.abcmouse.account.mail;

import android.app.Activity;

import com.tencent.abcmouse.account.IShareModel;
import com.tencent.tauth.IUiListener;

public class ShareManager implements IShareModel {

    @Override
    public void shareQQ(Activity activity, String userTitle, String userSummary, String url, String imageUrl, int isActivity, IUiListener uiListener) {

    }

    @Override
    public void shareTextWx(String text, int scene, IUiListener iUiListener) {

    }

    @Override
    public void shareImg(int realIndex, int scene, IUiListener iUiListener) {

    }

    /**
     * false is the only result any boolean method here returns, so a caller that branches on the
     * result always takes its false path.
     */
    @Override
    public boolean shareLocalImg(String imagePath, int scene, IUiListener iUiListener) {
        return false;
    }

    @Override
    public void shareMusicWx(String title, String desc, String url, int scene, int orientType, IUiListener iUiListener) {

    }

    @Override
    public void shareVideoWx(String url, String mediaName, String local_url, int scene, int orientType, IUiListener iUiListener) {

    }

    @Override
    public boolean shareWebPage(String url, String title, String description, int scene, int orientType) {
        return false;
    }

    @Override
    public boolean shareUrl(String imagePath, String title, String summary, String url, int shareType, IUiListener iUiListener) {
        return false;
    }

    @Override
    public boolean shareMiniProgram(String url, String userName, String title, String desc, String path, String imagePath, String envVersion, IUiListener iUiListener) {
        return false;
    }

}
