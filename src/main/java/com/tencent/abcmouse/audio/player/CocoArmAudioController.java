/*
 * Concrete controller backed by AsyncArmPlayer. initAndPlay runs the base URL and CDN setup,
 * replaces any earlier player, registers itself for all six player events and sets player options.
 * It then initialises the reporter and chooses a data source: the asset file for local sound, the
 * rewritten realUrl with a Host header when a racing CDN was found, or else the original url. It
 * ends by preparing asynchronously. The other methods pass through to the player while one exists,
 * return 0 or false once it is released, and call the base class first so each report is made
 * before the player acts.
 */
package com.tencent.abcmouse.audio.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.edu.arm.player.AsyncArmPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.datasource.RawDataSourceProvider;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.AudioListenerCallback;

public class CocoArmAudioController extends BaseArmAudioController {
    AsyncArmPlayer armPlayer;

    @Override
    public void initAndPlay(Context context, AudioListenerCallback mPlayListener, String url, boolean isLocal, String aPath) throws IOException {
        // Must run first: it sets cdnBean and realUrl, which the data source choice below depends
        // on.
        super.initAndPlay(context, mPlayListener, url, isLocal, aPath);
        this.isLocal = isLocal;
        assetPath = aPath;
        callback = mPlayListener;
        // A controller reused for a new sound releases its previous player, so only one player is
        // ever live per controller.
        if (armPlayer != null) {
            armPlayer.release();
            armPlayer = null;
        }
        armPlayer = new AsyncArmPlayer();
        // Registering this object for every event routes each one through the base class reporting
        // before it reaches the listener.
        armPlayer.setOnPreparedListener(this);
        armPlayer.setOnCompletionListener(this);
        armPlayer.setOnErrorListener(this);
        armPlayer.setOnBufferingUpdateListener(this);
        armPlayer.setOnInfoListener(this);
        armPlayer.setOnSeekCompleteListener(this);

        armPlayer.setPlayProxy(new LocalFilePlayCache());
        armPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // option categories: 4 = player, 1 = format
        armPlayer.setOption(4, "start-on-prepared", 0L);
        armPlayer.setOption(1, "dns_cache_clear", 1L);

        // The bean is filled before reporter.init so it holds defaults; with no prepared media
        // yet, duration and progress are 0.
        fillMediaBean();
        reporter.init(mediaBean, "6");
        
        if (isLocal) {
            // The asset path is opened from the app's assets; an IOException here propagates out
            // of initAndPlay before any prepare.
            AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetPath);
            armPlayer.setDataSource(new RawDataSourceProvider(assetFileDescriptor));

        } else {
            // realUrl may contain a bare IP in place of the host name, so the CDN domain goes in
            // the Host header; an empty domain sends no header.
            if ( cdnBean != null && !TextUtils.isEmpty(this.realUrl)) {
                Logger.info("CocoArmAudioController", " realUrl=" + this.realUrl + " ip=" + cdnBean.getIp());
                Map<String, String> headers = buildHostHeaders(cdnBean.getDomain());
                armPlayer.setDataSource(context, Uri.parse(this.realUrl), headers);
            } else {
                armPlayer.setDataSource(url);
            }
        }


        // Preparation completes asynchronously and is signalled through onPrepared, which reports
        // and forwards it.
        armPlayer.prepareAsync();

    }

    private Map<String, String> buildHostHeaders(String domain){
        Map<String, String> headMap = new HashMap<>();
        if (!TextUtils.isEmpty(domain))
            headMap.put("Host", domain);
        Logger.info("CocoArmAudioController", "host=" + domain);
        return headMap;
    }




    @Override
    public void seekTo(long availableDuration) {
        Logger.info("CocoArmAudioController", "seekTo()" + availableDuration);
        if (armPlayer != null)
            armPlayer.seekTo(availableDuration);
    }

    @Override
    public void prepareAsync() {

    }

    @Override
    public boolean isPlaying() {
        boolean play = false;
        if (armPlayer != null)
            play = armPlayer.isPlaying();

        return play;
    }

    @Override
    public void start() {
        Logger.info("CocoArmAudioController", "start()");
        super.start();
        if (armPlayer != null)
            armPlayer.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (armPlayer != null)
            armPlayer.stop();
    }

    @Override
    public void release() {
        Logger.info("CocoArmAudioController", "release()");
        // The onDestroy report is sent only while a player exists, so a second release neither
        // reports again nor touches a null player.
        if (armPlayer != null) {
            super.release();
            armPlayer.release();
            armPlayer = null;
        }
    }

    @Override
    public void reset() {
        if (armPlayer != null)
            armPlayer.reset();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        Logger.info("CocoArmAudioController", "setVolume()" + leftVolume + " " + rightVolume);
        if (armPlayer != null)
            armPlayer.setVolume(leftVolume, rightVolume);
    }


    @Override
    public void setDataSource(String url, Map headers) {

    }

    @Override
    public boolean isPlayLocalFile() {
        boolean local = false;
        if (armPlayer != null)
            local = armPlayer.isPlayLocalFile();
        return local;
    }

    @Override
    public long getCurrentPosition() {
        long position = 0;
        if (armPlayer != null)
            position = armPlayer.getCurrentPosition();

        return position;
    }

    @Override
    public boolean isLooping() {
        boolean loop = false;
        if (armPlayer != null)
            loop = armPlayer.isLooping();
        return loop;
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (armPlayer != null)
            duration = armPlayer.getDuration();
        return duration;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Logger.info("CocoArmAudioController", "onPrepared()");
        super.onPrepared(iMediaPlayer);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Logger.info("CocoArmAudioController", "onCompletion()");
        super.onCompletion(iMediaPlayer);
    }

    @Override
    public void pause(){
        Logger.info("CocoArmAudioController", "pause()");
        super.pause();
        if (armPlayer != null)
            armPlayer.pause();
    }




}
