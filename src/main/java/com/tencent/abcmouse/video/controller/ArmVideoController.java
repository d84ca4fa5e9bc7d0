/*
 * Wraps an ARMVideoView for the shared playback and reporting flow in BaseArmVideoController.
 * initAndPlay registers this controller for every view event, sets up reporting, then hands the
 * url to playUrl with autoplay on. The base class's startPlay then calls back into setDataSource
 * here and into resume, which starts the view. Seeks, positions and durations are scaled by the
 * stored playback speed, so callers work in unscaled milliseconds. Every view call is guarded, so
 * before initAndPlay the getters return 0 or false and the actions do nothing.
 */
package com.tencent.abcmouse.video.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;
import com.tencent.edu.arm.player.view.ARMVideoView;

import java.io.IOException;
import java.util.Map;

import org.cocos2dx.lib.VideoListenerCallback;

/**
 * arm播放器
 */
public class ArmVideoController extends BaseArmVideoController
{
    /**
     * Set only by initAndPlay and null until then, which is what every null check below relies on.
     */
    ARMVideoView videoView;

    //当前播放倍速
    private float speed = 1.0f;

    /**
     * <p>初始化控制器</p>
     * @param context
     * @param videoView 播放控件
     * @param listener 监听回调
     * @param videoUrl 播放url
     * @param isAssetVideo 是否播放assets里面的资源 true 是，false 否
     * @param localVideoFilePath 本地资源文件
     * @param isRetry 是否重试 true 是，false 否
     * @param offset 偏移量 单位ms
     * @throws IOException
     */
    @Override
    public void initAndPlay(Context context, Object videoView, VideoListenerCallback listener,
                            String videoUrl, boolean isAssetVideo, String localVideoFilePath,
                            boolean isRetry, long offset) throws IOException
    {
        //清除错误标志
        if ( isRetry ) {
            // Clearing the pending-retry flag first makes the autoplay inside playUrl reach start
            // instead of going back into retryPlay.
            clearErrorFlag();
        }

        this.context = context;
        this.isAsset = isAssetVideo;
        this.localFilePath = localVideoFilePath;
        // Main-looper handler that lets playUrl post startPlay when it is called off the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.videoView = (ARMVideoView) videoView;
        this.videoView.setOnErrorListener(this);
        this.videoView.setOnPreparedListener(this);
        this.videoView.setOnBufferingUpdateListener(this);
        this.videoView.setOnSeekCompleteListener(this);
        this.videoView.setOnCompletionListener(this);
        this.videoView.setOnVideoSizeChangedListener(this);
        this.videoView.setOnInfoListener(this);
        this.videoView.setPlayProxy(new LocalFilePlayCache());

        // A first play snapshots the bean and starts the report with type "3"; a retry keeps the
        // existing report and only adds an onRetry event.
        if ( !isRetry ) {
            fillMediaBean();
            mediaReport.init(mediaBean, "3");
        } else {
            reportEvent(mediaBean, "onRetry", 0, "retry play.");
        }

        //播放url
        playUrl(videoUrl, true);
    }

    /**
     * 暂停
     */
    @Override
    public void pause(){
        super.pause();

        if ( videoView != null ) {
            videoView.pause();
        }
    }

    /**
     * 跳转到指定时间播放
     * @param millSeconds 毫秒
     */
    @Override
    public void seekTo(long millSeconds){
        if ( videoView != null ) {
            // Scales the requested time by speed: at speed 2.0, seekTo(10000) asks the view for
            // 20000.
            videoView.seekTo((int) (millSeconds * speed));
        }
    }

    @Override
    public void prepareAsync() {
    }

    /**
     * 播放
     * @return true 正在播放，false 没有播放
     */
    @Override
    public boolean isPlaying(){
        if ( videoView != null ) {
            return videoView.isPlaying();
        }

        return false;
    }

    @Override
    public void stop()
    {
        // Uses the base pause so stopping also reports onPause and saves the current position
        // before the view stops playback.
        super.pause();

        if ( videoView != null ) {
            videoView.stopPlayback();
        }
    }

    /**
     * 开始播放
     */
    @Override
    public void start(){
        if ( videoView != null ) {
            videoView.start();
        }
    }

    /**
     * 释放播放资源
     */
    @Override
    public void release()
    {
        if ( videoView != null ) {
            videoView.release(true);
        }
    }

    /**
     * 是否播放本地文件
     * @return true 本地，false 网络
     */
    @Override
    public boolean isPlayLocalFile()
    {
        if ( videoView != null ) {
            return videoView.isPlayLocalFile();
        }

        return false;
    }

    /**
     * 获取当前播放进度
     * @return 视频当前时间位置，单位ms
     */
    @Override
    public long getCurrentPosition(){
        if ( videoView != null ) {
            // Divides the view position by speed, the inverse of seekTo: at speed 2.0 a view
            // position of 20000 is returned as 10000.
            return (long)(videoView.getCurrentPosition() / speed);
        }

        return 0;
    }

    /**
     * 视频总时长
     * @return 视频总时长，单位ms
     */
    @Override
    public long getDuration(){
        if ( videoView != null ) {
            // Same scaling for the duration: a view duration of 60000 at speed 1.5 is returned as
            // 40000.
            return (long)(videoView.getDuration() / speed);
        }

        return 0;
    }

    /**
     * 获取视频宽度
     * @return 视频宽度
     */
    @Override
    public int getVideoWidth(){
        if ( videoView != null ) {
            return videoView.getVideoWidth();
        }

        return 0;
    }

    /**
     * 获取视频高度
     * @return 视频高度
     */
    @Override
    public int getVideoHeight(){
        if ( videoView != null ) {
            return videoView.getVideoHeight();
        }

        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

    }

    /***
     * 设置倍速播放
     * @param speed
     */
    @Override
    public void  setSpeed(float speed){
        // speed is stored only when the view exists, so a call before initAndPlay leaves the
        // scaling at its previous value.
        if ( videoView != null ) {
            videoView.setSpeed(speed);
            this.speed = speed;
        }
    }

    /**
     * 调用setDataSource()之前必须调用初始化
     * @param url
     * @param headers
     */
    @Override
    public void setDataSource(String url, Map headers){
        if ( videoView != null ) {
            // headers is null when startPlay finds no CDN record.
            videoView.setVideoURI(Uri.parse(url), headers);
        }
    }

    /**
     * 是否初始化了ARM播放器
     * @return true 已初始化，false 未初始化
     */
    @Override
    public boolean getMediaPlayer(){
        // Tells only whether initAndPlay has attached a view, not the state of any player.
        if ( videoView != null ) {
            return true;
        }
        return false;
    }
}
