/*
 * Drives an AsyncArmPlayer passed in as the content view, while BaseArmVideoController supplies
 * the url rewriting, reporting and retry logic. initAndPlay registers this controller for every
 * player event and sets player options. It then either opens an asset file descriptor and prepares
 * it directly, or hands the url to playUrl with autoplay off, so a network source is only
 * prepared. Every player call is guarded by a null check and most are logged; after release the
 * field is null and they do nothing. Times pass to and from the player unscaled, and setSpeed
 * stores no speed value.
 */
package com.tencent.abcmouse.video.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.abcmouse.log.Logger;
import com.tencent.edu.arm.player.AsyncArmPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.datasource.RawDataSourceProvider;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.io.IOException;
import java.util.Map;

import org.cocos2dx.lib.VideoListenerCallback;

public class CocoArmVideoController extends BaseArmVideoController
{
    AsyncArmPlayer asyncPlayer;

    /**
     * 初始化视频控制器
     * @param context 上下文
     * @param contentView 播放器对象
     * @param listener 视频播放监听回调
     * @param videoUrl 播放url
     * @param isAssetVideo 是否播放assets里面的资源 true 是，false 否
     * @param localVideoFilePath 本地资源文件
     * @param isError true 上次播放失败了，本次要重试播放，false 非失败后重试播放
     * @param start 偏移量
     * @throws IOException
     */
    @Override
    public void initAndPlay(Context context, Object contentView, VideoListenerCallback listener,
                            String videoUrl, boolean isAssetVideo, String localVideoFilePath,
                            boolean isError, long start) throws IOException, IllegalStateException
    {
        Logger.info("CocoArmVideoController", "initAndPlay() videoUrl=" + videoUrl + " localVideoFilePath=" + localVideoFilePath + " isAssetRouse=" + isAssetVideo );
        // Clearing the flag stops a later resume from running retryPlay for the earlier failure.
        if ( isError ) {
            clearErrorFlag();
        }

        this.context        = context;
        this.isAsset        = isAssetVideo;
        this.localFilePath  = localVideoFilePath;
        this.listener       = listener;
        // Lets playUrl post startPlay to the main thread when called from elsewhere.
        handler             = new Handler(Looper.getMainLooper());

        //播放器对象
        asyncPlayer         = (AsyncArmPlayer)contentView;

        // Each event goes through the base class handlers, which report and count, before reaching
        // the listener.
        asyncPlayer.setOnErrorListener(this);
        asyncPlayer.setOnPreparedListener(this);
        asyncPlayer.setOnBufferingUpdateListener(this);
        asyncPlayer.setOnSeekCompleteListener(this);
        asyncPlayer.setOnCompletionListener(this);
        asyncPlayer.setOnVideoSizeChangedListener(this);
        asyncPlayer.setOnInfoListener(this);
        asyncPlayer.setPlayProxy(new LocalFilePlayCache());

        // Options are set before any data source, and the start offset is passed to the player as
        // seek-at-start.
        asyncPlayer.setOption(4, "start-on-prepared", 0L);
        asyncPlayer.setOption(4, "seek-at-start", start);
        asyncPlayer.setOption(1, "dns_cache_clear", 1L);

        // A first play starts the report with type "5"; a retry after an error only reports
        // onRetry.
        if ( !isError ) {
            fillMediaBean();
            mediaReport.init(mediaBean, "5");
        } else {
            reportEvent(mediaBean, "onRetry", 0, "retry play.");
        }

        if ( isAssetVideo ) {
            // openFd can throw IOException, which propagates out of initAndPlay.
            AssetFileDescriptor afd = context.getAssets().openFd(localVideoFilePath);
            asyncPlayer.setDataSource(new RawDataSourceProvider(afd));
            //设置播放状态
            asyncPlayer.prepareAsync();
            // Set after preparing; the base url stays as it was, since this path skips startPlay.
            mediaBean.setUrl(localVideoFilePath);
        } else {
            // Autoplay off, so startPlay ends in prepareAsync and playback waits for a later
            // resume or start.
            playUrl(videoUrl, false);
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        Logger.info("CocoArmVideoController", "onPrepared()");
        // The base class reports onPrepared and forwards it to the listener.
        super.onPrepared(mp);
    }

    @Override
    public boolean getMediaPlayer() {
        return asyncPlayer != null;
    }

    @Override
    public void seekTo(long msec) {
        Logger.info("CocoArmVideoController", "seekTo()" + msec);
        if ( asyncPlayer != null ) {
            // Milliseconds are passed unchanged, since this class keeps no speed to scale by.
            asyncPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        Logger.info("CocoArmVideoController", "isPlaying()" );
        if ( asyncPlayer != null ) {
            return asyncPlayer.isPlaying();
        }

        return false;
    }

    @Override
    public void start() {
        Logger.info("CocoArmVideoController", "start()" );
        if ( asyncPlayer != null ) {
            asyncPlayer.start();
        }
    }

    @Override
    public void release() {
        Logger.info("CocoArmVideoController", "release()" );
        if ( asyncPlayer != null ) {
            asyncPlayer.release();
            // Nulled so getMediaPlayer returns false and later calls do nothing.
            asyncPlayer = null;
        }
    }

    @Override
    public boolean isPlayLocalFile() {
        Logger.info("CocoArmVideoController", "isPlayLocalFile()" );
        if ( asyncPlayer != null ) {
            return asyncPlayer.isPlayLocalFile();
        }
        return false;
    }

    @Override
    public long getCurrentPosition() {
        Logger.info("CocoArmVideoController", "getCurrentPosition()" );
        if ( asyncPlayer != null ) {
            // Returned in player time, without the speed scaling ArmVideoController applies.
            return asyncPlayer.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public long getDuration() {
        Logger.info("CocoArmVideoController", "getDuration()" );
        if ( asyncPlayer != null ) {
            return asyncPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        Logger.info("CocoArmVideoController", "getVideoWidth()" );
        if ( asyncPlayer != null ) {
            return asyncPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        Logger.info("CocoArmVideoController", "getVideoHeight()" );
        if ( asyncPlayer != null ) {
            return asyncPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public void prepareAsync() {
        Logger.info("CocoArmVideoController", "prepareAsync()" );
        //设置播放状态
        if ( asyncPlayer != null ) {
            asyncPlayer.prepareAsync();
        }
    }

    @Override
    public void stop() {
        Logger.info("CocoArmVideoController", "stop()" );
        if ( asyncPlayer != null ) {
            asyncPlayer.stop();
        }
    }

    @Override
    public void reset() {
        Logger.info("CocoArmVideoController", "reset()" );
        if ( asyncPlayer != null ) {
            asyncPlayer.reset();
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        Logger.info("CocoArmVideoController", "setVolume() " + leftVolume + " " + rightVolume);
        if ( asyncPlayer != null ) {
            asyncPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /***
     * 设置倍速播放
     * @param speed
     */
    @Override
    public void  setSpeed(float speed){
        if ( asyncPlayer != null ) {
            // Only the player learns the speed; positions and seeks here stay in player time.
            asyncPlayer.setSpeed(speed);
        }
    }

    @Override
    public void setDataSource(String url, Map headers) {
        Logger.info("CocoArmVideoController", "setDataSource() " + url);
        // Needs a context as well, so calls before initAndPlay are ignored; exceptions from the
        // player are logged and not rethrown.
        if ( asyncPlayer != null && this.context != null ) {
            try {
                asyncPlayer.setDataSource(this.context, Uri.parse(url), headers);
            } catch ( Exception e ) {
                Logger.info("CocoArmVideoController", "setDataSource exception", e);
            }
        }
    }

    @Override
    public void pause() {
        // Does not call super, so pausing here neither reports onPause nor saves the position;
        // retryPlay then seeks to the position saved at the last error.
        Logger.info("CocoArmVideoController", "pause()" );
        if ( asyncPlayer != null ) {
            asyncPlayer.pause();
        }
    }
}
