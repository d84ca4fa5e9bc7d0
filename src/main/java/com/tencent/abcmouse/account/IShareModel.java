package com.tencent.abcmouse.account;

import android.app.Activity;

import com.tencent.tauth.IUiListener;

public interface IShareModel {


    /**
     * qq分享
     * 
     * @param activity 活动对象
     * @param userTitle 用户输入标题
     * @param userSummary 用户自己输入的分享描述
     * @param url 跳转链接
     * @param imageUrl 图片
     */
     void shareQQ(Activity activity, String url,
                                      String userTitle, String imageUrl, String userSummary,
                                     int destType, IUiListener uiListener);
    /**
     * 微信文本分享
     *
     * @param text 文本内容
     * @param iUiListener 回调接口
     */
     void shareTextWx(String text, int scene, IUiListener iUiListener);


    /**
     * 分享图片
     *
     * @param realIndex 第几张图
     * @param iUiListener 回调接口
     */
     void shareImg(int realIndex, int scene, IUiListener iUiListener);


    /**
     * 分享视频
     *
     * @param iUiListener 回调接口
     */
     void shareVideoWx(String url, String title, String desc, int resId, int scene, IUiListener iUiListener);

    /**
     * 分享音乐
     *
     * @param url 分享的音乐url
     * @param iUiListener 回调接口
     */
     void shareMusicWx(String url, String title, String desc, int resId, int scene, IUiListener iUiListener);


    /**
     * 分享本地图片接口
     *
     * @param imagePath 图片路径
     * @param iUiListener 回调接口
     */
     boolean shareLocalImg(String imagePath, int scene, IUiListener iUiListener);


    /**
     * 分享Web接口
     *
     * @param url 分享的WebUrl
     * @param title 标题
     * @param description 描述
     */
     boolean shareWebPage(String url, String title, String description, int resId, int scene);

    /**
     * 分享链接接口
     *
     * @param imagePath 图片路径
     * @param title 标题
     * @param summary 描述
     * @param url 跳转链接
     * @param iUiListener 回调接口
     */
     boolean shareUrl(String url, String title,
                                         String summary, String imagePath, int shareType, IUiListener iUiListener);



    /**
     * 微信小程序分享
     *
     * @param path 分享页面路径
     * @param title 标题
     * @param imagePath 分享图片的链接
     * @param iUiListener 回调接口
     */
     boolean shareMiniProgram(String url, String userName, String title, String desc,
                                                 String path, String imagePath, String envVersion, IUiListener iUiListener);

}
