/*
 * Plays several audio clips at once for the Cocos2d-x JavaScript layer, keeping one
 * PlaybackSession per generated id such as "android0" in a static concurrent map. loadAndPlay
 * hands work to TaskPool, where setDataSource builds a player, registers its listeners, may
 * rewrite the URL to a raced CDN host, stores the session and starts asynchronous preparation; the
 * prepared listener then starts playback and calls window.audioutil.onPrepared. Completion of a
 * non-looping clip and a final error both release the session, tell JavaScript on the GL thread
 * and fire any AudioCallback stored under the same path, while earlier errors retry through
 * setDataSource under the same id. The instance side receives app front/back and network changes
 * and pauses or restarts sessions through the shared static map and flags. Lifecycle events are
 * also reported with the session's MediaBean through its IMediaReport.
 */
package com.tencent.abcmouse.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.cdn.CdnBean;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;
import com.tencent.abcmouse.network.INetworkListener;
import com.tencent.abcmouse.network.NetworkReceiver;
import com.tencent.abcmouse.report.media.IMediaReport;
import com.tencent.abcmouse.report.media.MediaBean;
import com.tencent.abcmouse.report.media.MediaReport;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.AsyncArmPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ArmAudioPlayerController implements ActivityLifecycleDispatcher.FrontBackListener,
                                                 INetworkListener {
    private static final String TAG             = "ArmAudioPlayerController";
    /**
     * JSON keys of the object that notifyCocosError passes to window.audioutil.onError.
     */
    private static final String KEY_AUDIO_ID    = "audioId";
    private static final String KEY_ERROR_TYPE  = "type";
    /**
     * Error type sent to JavaScript: 1 when AbcNetwork reports an available network, 2 when it
     * does not.
     */
    public static final  int    ERROR_TYPE_PLAYER  = 1;
    public static final  int    ERROR_TYPE_NETWORK = 2;
    /**
     * True between onBack and onFront; while set, loadAndPlay refuses requests without ignorePause
     * and the prepared listener does not start them.
     */
    private static boolean        sIsBack       = false;
    /**
     * Set true only by onNetworkEnable and it starts false, so onFront restarts paused players
     * only after onNetworkEnable has run with no later onNetworkDisable.
     */
    private static boolean        sNetwordEnable    = false;
    /**
     * Read once when the class initialises and not reassigned here; if it is null then,
     * loadAndPlay and play schedule nothing and setDataSource never takes the CDN path.
     */
    private static Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
    //支持多个播放实例
    private static Map<String, AudioCallback> armAudioCallBack=Collections.synchronizedMap(new HashMap<String,AudioCallback>());
    /**
     * Sessions keyed by audio id; setDataSource inserts, release removes, and lookups go through
     * getArmAudioPlayerWrap. The callback map above is keyed by source path instead, so two plays
     * of the same path share one callback slot and a later put replaces the earlier callback.
     */
    private static ConcurrentHashMap<String, PlaybackSession> armAudioPlayerWrapHashMap =
            new ConcurrentHashMap<String, PlaybackSession>();



    /**
     * 支持多个播放实例，用自增计数生成不重复的audioId
     */
    private static int audioIdCounter=0;

    /*
        使用时创建mediaPlayer 实例
         */
    private static AsyncArmPlayer createPlayer(boolean isLoopPlay, float volume) {
        // Returns a player with looping, volume, options, the local file cache proxy and the music
        // stream set, but with no data source or listeners; setDataSource adds both before
        // prepareAsync.
        AsyncArmPlayer mediaPlayer = new AsyncArmPlayer();
        mediaPlayer.setLooping(isLoopPlay);
        mediaPlayer.setVolume(volume);
        mediaPlayer.setOption(1, "reconnect", 1L);
        mediaPlayer.setOption(1, "dns_cache_clear", 1L);
        mediaPlayer.setOption(4, "soundtouch", 1L);
        mediaPlayer.setOption(4, "opensles", 0L);
        mediaPlayer.setPlayProxy(new LocalFilePlayCache());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return mediaPlayer;
    }

    /***
     * 加载音频，并播放
     *
     * @param ignorePause 后台时是否仍然播放
     * @param localPath 音频地址
     * @param bPlayImmediatly 是否循环播放
     * @param volume 音量
     */

    public static String loadAndPlay(final boolean ignorePause,final String localPath,
                                     final boolean bPlayImmediatly, final float volume) {
        // An empty id means the request was refused because the app is in the background and
        // ignorePause is false; nothing is scheduled and no callback fires.
        String audioID = "";
        if(sIsBack && !ignorePause){
            return audioID;
        }
        // Ids come from a process-wide counter, e.g. the first accepted call gets "android0" and
        // the next "android1"; the counter advances even when the activity check below returns
        // early.
        audioID ="android" + (audioIdCounter);
        audioIdCounter ++;
        Logger.info(TAG, "play() url=" + localPath + ", audioID="+audioID+" cache size = "+ armAudioPlayerWrapHashMap.size());

        // Without an activity the id is still returned but no session is ever created, so later
        // calls with this id find nothing.
        if (sCocos2dxActivity == null) {
            return audioID;
        }
        final String finalAudioID = audioID;
        // Player setup runs off the calling thread; the id is returned at once, before its session
        // exists.
        TaskPool.execute(() -> {
            try {
                setDataSource(finalAudioID, localPath, bPlayImmediatly, volume, ignorePause, new MediaBean());
            } catch (Exception e) {
                // A failure thrown from setDataSource ends here: JavaScript gets onError, and the
                // callback stored for this path is removed and fired.
                Logger.info(TAG, "loadAndPlay() exception onError audioID:" + finalAudioID, e);
                notifyCocosError(finalAudioID);
                AudioCallback callback = armAudioCallBack.remove(localPath);
                if (callback != null) {
                    callback.onError();
                }
            }
        });
        return audioID;
    }

    /**
     * The callback is stored under the path before delegating, and only when the request will not
     * be refused for being in the background and an activity exists, so a refused call leaves no
     * callback behind.
     */
    public static String loadAndPlay(final boolean ignorePause,final String localPath,final boolean bPlayImmediatly, final float volume, AudioCallback callback) {
        String audioID="";
        if(sIsBack&& !ignorePause){
            return audioID;
        }
        // 存储
        if (callback!=null && sCocos2dxActivity != null) armAudioCallBack.put(localPath,callback);
        audioID =  loadAndPlay( ignorePause,localPath, bPlayImmediatly, volume );
        return audioID;
    }



    /**
     * 提供给外部的播放回调，
     * 在播放完毕或出错之后会回调 onComplete 或 onError 方法
     */
    public interface AudioCallback{
        /**
         * Fires at most once per stored callback: the entry is removed after it runs, so a later
         * play of the same path needs a new callback.
         */
        void onComplete();
        /**
         * Also fired when setDataSource throws inside loadAndPlay's task, or when the error
         * listener has no retries left.
         */
        void onError();
    }

    /***
     * 暂停播放
     *
     * @param audioID 音频ID
     */
    public  static void pause( final String audioID) {
        Logger.info(TAG, "pause() audioID=" + audioID);
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        if (player != null) {
            // Only a playing player is paused; if pause throws, the event is still reported and
            // the state is still set to 2.
            if (player.isPlaying()) {
                try {
                    player.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                audioReport(audioID, "onPause", 0, "");
                updateStateHashMap(audioID, 2);
            } else {
                Logger.warn(TAG, "not playing audio");
            }
        } else {
            Logger.warn(TAG, "mediaPlayer is null");
        }
    }

    /**
     * 更新播放器状态
     */
    private static void updateStateHashMap(String audioID, int state) {
        // The session's position field holds the state code that getCurrentState returns: 1 play,
        // 2 pause, 3 stop.
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioID);
        if (mediaPlayerWrapper != null) {
            mediaPlayerWrapper.setPosition(state);
        }
    }

    /**
     * 继续播放
     *
     * @param audioID
     */
    public  static void resume( String audioID) {
        Logger.info(TAG, "resume() audioID=" + audioID);
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            // Starts the player without checking its current state, then marks it 1; an unknown id
            // or a failing start is reported to JavaScript as an error, while pause only logs.
            if (player != null) {
                player.start();
                updateStateHashMap(audioID, 1);
                audioReport(audioID, "onResume", 0, "");
            } else {
                Logger.warn(TAG, "mediaPlayer is null audioID:" + audioID);
                notifyCocosError(audioID);
            }
        } catch (Exception e) {
            Logger.info(TAG, "resume() exception onError audioID:" + audioID, e);
            notifyCocosError(audioID);
        }
    }

    /***
     * 停止播放
     *
     * @param audioID
     */
    public  static void stop( String audioID) {
        Logger.info(TAG, "stop() audioID=" + audioID);
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            if (player != null) {
                // After stop the session is released and removed, so getCurrentState for this id
                // then returns -1, not the 3 written just before.
                player.stop();

                if (armAudioPlayerWrapHashMap == null) {
                    armAudioPlayerWrapHashMap = new ConcurrentHashMap<String, PlaybackSession>();
                }
                updateStateHashMap(audioID, 3);

                release(audioID);
            } else {
                Logger.warn(TAG, "mediaPlayer is null");
            }
        } catch (Exception e) {
            Logger.info(TAG, "stop() exception", e);
        }
    }

    /***
     * 判断该音频ID的 音乐是否处于播放状态
     *
     * @param audioID
     * @return
     */
    public  static boolean isPlaying( String audioID) {
        // False for unknown ids and when the player throws.
        boolean playing = false;
        Logger.info(TAG, "isPlaying("+
                audioID +
                ")");
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            if (player != null) {
                playing = player.isPlaying();
            } else {
                Logger.warn(TAG, "mediaPlayer is null");
            }
        } catch (Exception e) {
            Logger.info(TAG, "isPlaying() exception", e);
        }

        return playing;
    }

    private static AsyncArmPlayer getAsyncArmPlayerByAudioId(String audioId) {
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioId);
        return mediaPlayerWrapper != null ? mediaPlayerWrapper.getPlayer() : null;
    }

    private static MediaBean getMediaBeanByAudioId(String audioId) {
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioId);
        return mediaPlayerWrapper != null ? mediaPlayerWrapper.getMedia() : null;
    }

    /**
     * Returns null for a null or empty id or an id without a session; every public call here
     * treats that as a logged or silent no-op.
     */
    private static PlaybackSession getArmAudioPlayerWrap(String findKey) {
        PlaybackSession mediaPlayerWrapper = null;
        if (!TextUtils.isEmpty(findKey) && armAudioPlayerWrapHashMap != null) {
            if (armAudioPlayerWrapHashMap.containsKey(findKey)) {
                mediaPlayerWrapper = armAudioPlayerWrapHashMap.get(findKey);
            }
        }
        return mediaPlayerWrapper;
    }

    /*
   获取当前音频多媒体文件的时间 毫秒
     */
    public static int getCurrentTime(String audioID) {
        // -1 means no session or a failing player; the millisecond position is narrowed from long
        // to int.
        int currentTime = -1;
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            if (player != null) {
                currentTime = (int) player.getCurrentPosition();
            } else {
                Logger.warn(TAG, "mediaPlayer is null");
            }
        } catch (Exception e) {
            Logger.info(TAG, "getCurrentTime() exception", e);
        }
        return currentTime;
    }


    /***
     * 设置当前播放位置，毫秒
     */
    public static void setCurrentTime(String audioID, int currentTime) {
        Logger.info(TAG, "setCurrentTime("+
                audioID +","+currentTime+
                ")");

        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            if (player != null) {
                //将播放器设定到指定的播放时间
                player.seekTo(currentTime);
                // Each seek that does not throw increments the MediaBean seek count, which goes
                // out with later reports for this session.
                MediaBean mediaBean = getMediaBeanByAudioId(audioID);
                if (mediaBean != null) {
                    mediaBean.setSeekCount(mediaBean.getSeekCount() + 1);
                }
            } else {
                Logger.warn(TAG, "mediaPlayer is null");
            }
        } catch (Exception e) {
            Logger.info(TAG, "setCurrentTime() exception", e);
        }
    }

    /*
    获取播放的音频多媒体文件的毫秒级总时间
     */
    public static  int getDuration( String audioID) {
        // Also used by the prepared listener to fill the MediaBean duration; -1 when there is no
        // session or the player throws.
        int duration = -1;
        AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
        try {
            if (player != null) {
                duration = (int)  player.getDuration();
            } else {
                Logger.warn(TAG, "mediaPlayer is null");
            }
        } catch (Exception e) {
            Logger.info(TAG, "getDuration() exception", e);
        }
        return duration;
    }

    /**
     * 获取音频文件的 播放状态
     *
     * @param audioID
     * @return -1 none ; 1 play ; 2 pause ; 3 stop
     */
    public static  int getCurrentState( String audioID) {
        // -1 when the id has no session, which includes every id after stop or release.
        int state = -1;
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioID);
        if (mediaPlayerWrapper != null) {
            state = mediaPlayerWrapper.getPosition();
        }
        return state;
    }

    /***
     * 设置音频音量（float型）
     * @param audioID
     * @param volume 0-1.0f
     */
    public static  void setVolume( String audioID, float volume) {
        Logger.info(TAG, "setVolume("+
                audioID +", "+volume+
                ")");
        // Both channels get the same level, and the session keeps the value so getVolume can
        // answer without the player; unknown ids do nothing.
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioID);
        if (mediaPlayerWrapper != null) {
            AsyncArmPlayer player = mediaPlayerWrapper.getPlayer();
            try {
                if (player != null) {
                    player.setVolume( volume, volume);
                    mediaPlayerWrapper.setVolume(volume);
                } else {
                    Logger.warn(TAG, "mediaPlayer is null");
                }
            } catch (Exception e) {
                Logger.info(TAG, "getDuration() exception", e);
            }
        }
    }


    /**
     * 用于获取当前音量
     *
     * @param audioID
     * @return
     */
    public static float getVolume(String audioID) {
        Logger.info(TAG, "getVolume("+
                audioID +
                ")");
        // Returns the value stored in the session, set at creation from the player's volume and
        // updated by setVolume; -1 when there is no session.
        float volume = -1;
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioID);
        if (mediaPlayerWrapper != null) {
            volume = mediaPlayerWrapper.getVolume();
        }
        return volume;
    }


    /*
    释放当前播放的音频播放器资源，将播放器处于已释放状态
     */
    public static  void release( String audioID) {
        // Reported first because audioReport looks the session up in the map; after the removal
        // below it would find nothing and drop the onDestroy event.
        audioReport(audioID, "onDestroy", 0, "");
        // 释放播放器占用的资源，该对象不可再使用，如果想重新使用必须重新初始化
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioID);
        if (mediaPlayerWrapper != null) {
            AsyncArmPlayer player = mediaPlayerWrapper.getPlayer();
            if (player != null) {
                player.release();
            }
            // Removing the entry makes later calls with this id no-ops; the error listener's retry
            // then relies on setDataSource putting a new session back under the same id.
            armAudioPlayerWrapHashMap.remove(audioID);
        }else{
            Logger.info(TAG, "release empty: "+
                    audioID);
        }
    }

    public static void play( String audioId) {
        Logger.info(TAG, "play() audioID=" + audioId);
        // Only restarts an existing session; an id that was released or never created is ignored
        // without any JavaScript error.
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioId);
        if (mediaPlayerWrapper == null) {
            return;
        }
        if (sCocos2dxActivity == null) {
            return;
        }

        TaskPool.execute(() -> {
            try {
                AsyncArmPlayer player = mediaPlayerWrapper.getPlayer();
                // Reset from any state, a paused one too, so that prepareAsync prepares it again.
                player.reset();
                // State 1 is set before preparation; the prepared listener registered in
                // setDataSource starts playback when it fires, unless the app is in the background
                // without ignorePause.
                updateStateHashMap(audioId, 1);
                player.prepareAsync();
                ArmAudioPlayerController.audioReport(audioId, "onPrepareAsync", 0, "");
            } catch (Exception e) {

                Logger.info(TAG, "play() exception", e);
                Logger.info(TAG, "onError audioID: " + audioId);
                notifyCocosError(audioId);
            }
        });
    }


    /**
     * 统计播放器上报
     * @param audioId
     * @param event
     * @param errCode
     * @param errInfo
     */
    public static void audioReport(final String audioId,final String event, final int errCode, final String errInfo) {
        // eventInfo is the error code as text, e.g. errCode 0 gives "0"; audioReport2 takes a
        // separate string.
        audioReport2(audioId, event, errCode, errInfo, errCode+"");
    }

    public static void audioReport2(final String audioId,final String event, final int errCode, final String errInfo, final String eventInfo){
        // Sessions already removed by release are skipped, so events after release are not
        // reported.
        PlaybackSession mediaPlayerWrapper = getArmAudioPlayerWrap(audioId);
        if (mediaPlayerWrapper!=null){
            MediaBean mediaBean = mediaPlayerWrapper.getMedia();
            AsyncArmPlayer mediaPlayer = mediaPlayerWrapper.getPlayer();
            IMediaReport report = mediaPlayerWrapper.getReport();
            if (mediaPlayer == null
                    || mediaBean == null
                    || report == null) {
                Logger.warn(TAG, "audioReport: something is null " + audioId +" mediaPlayer="+
                        mediaPlayer+" mediaBean="+ mediaBean +" mediaReport="+ report);
                return;
            }

            try {
                long duration = mediaBean.getDuration();
                long position = mediaPlayer.getCurrentPosition();
                // Progress is a whole percentage of position over the MediaBean duration, e.g.
                // 30000 ms of 120000 ms gives 25; a duration of zero or less gives 0 instead of
                // dividing by zero.
                mediaBean.setPlayProgress(duration > 0 ? (int) (position * 100L / duration) : 0);
                if (mediaPlayer.isLooping()) {
                    mediaBean.setLoop(1);
                } else {
                    mediaBean.setLoop(0);
                }
                report.report(event, mediaBean, errCode, errInfo, eventInfo);
            } catch (Exception e) {
                Logger.info(TAG, "audioReport: "+ e);
            }
        }
    }


    /**
     * Every JavaScript call in this class is run through Cocos2dxHelper.runOnGLThread; the payload
     * looks like {"type":2,"audioId":"android3"} when the network is down.
     */
    private static void notifyCocosError(final String audioId) {
        Logger.info(TAG, "notifyCocosError()");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                try {
                    // The type is decided when the runnable runs on the GL thread, not when the
                    // error happened.
                    jo.putOpt(KEY_ERROR_TYPE, AbcNetwork.isAvailable() ? ERROR_TYPE_PLAYER : ERROR_TYPE_NETWORK);
                    jo.putOpt(KEY_AUDIO_ID, audioId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Cocos2dxJavascriptJavaBridge.evalString("window.audioutil.onError(JSON.stringify(" + jo.toString() + "))");
            }
        });
    }

    /*
    设置dataSource
     */
    public static void setDataSource(String audioID, String localPath, boolean bPlayImmediatly, float volume, boolean
            ignorePause, MediaBean mediaBean) {
        Logger.info(TAG, "dataSource="+
                localPath);
        // bPlayImmediatly is passed as createPlayer's looping flag.
        AsyncArmPlayer player = createPlayer(bPlayImmediatly, volume);

        MediaReport report=new MediaReport();
        // A non-null CdnBean switches to the rewritten URL below; null means the path goes to the
        // player as given.
        CdnBean cdn = CdnRacingUtil.findRacingCdn(localPath);
        // 初始化监听
        initARMPlayerListener( report, mediaBean, player, audioID, localPath, ignorePause,
                bPlayImmediatly, volume, cdn);

        // The CDN branch also needs the activity, which is the context for the header-carrying
        // setDataSource overload.
        if(cdn!=null&&sCocos2dxActivity!=null){
            String realIp = cdn.getIp();
            boolean isIpv4 = NetworkUtils.isIPV4Address(realIp);
            String realUrl;
            Uri    uri=Uri.parse(localPath);
            // For an IPv4 result the URL host becomes the raw IP and the Host header below carries
            // the CDN domain; any other result only swaps the root domain and records dnsIp 0.
            if (isIpv4) {
                realUrl = localPath.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(cdn.getDomain())); // 替换根域名

                realUrl = realUrl.replaceFirst(Uri.parse(realUrl).getHost(),realIp); // 替换IP地址

                mediaBean.setDnsIp(cdn.getIpType());
            } else {
                realUrl = localPath.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(cdn.getDomain()));
                mediaBean.setDnsIp(0);
            }
            // 设置host头部
            Map<String,String> headers = getHostHeader(cdn.getDomain());
            Logger.info(TAG, "realUrl=" + realUrl);
            // The Host header is sent in both CDN branches; getHostHeader gives an empty map when
            // the domain is empty.
            player.setDataSource(sCocos2dxActivity, Uri.parse(realUrl), headers);
        }else {
            // No CDN or no activity: the path is used unchanged and dnsIp keeps the 0 set in
            // initARMPlayerListener.
            player.setDataSource(  localPath );
        }



        PlaybackSession wrapper =
                new PlaybackSession(player, 1,  ignorePause, player.getVolume(), mediaBean, report);
        // The session is stored only here, before prepareAsync, so the prepared listener finds it.
        // For a short time after loadAndPlay returns, lookups by the new id find nothing and
        // getCurrentState returns -1.
        // A retry from the error listener reuses the same audioId and mediaBean, so this put takes
        // the place of the entry that release removed.
        armAudioPlayerWrapHashMap.put(audioID, wrapper);
        // Listeners were attached before this call, so no prepared, error or info event can be
        // missed.
        player.prepareAsync();
        audioReport(audioID,"onPrepareAsync" ,0, "");
    }



    /**
     * 获取头部Host
     */
    private static Map<String,String> getHostHeader(String domain){
        // Always returns a map, empty when the domain is null or empty, so callers can pass it
        // straight to the player.
        Map<String,String> headers = new HashMap<>();
        if(!TextUtils.isEmpty(domain)&&domain!=null){
            headers.put("Host",domain);
        }
        Logger.info(TAG, "host=" + domain);
        return headers;
    }

    /**
     * Fills the MediaBean fields known before playback (url, cache state, loop flag, dnsIp 0),
     * initialises the report and attaches every player listener. The listeners capture the id,
     * path, options and CDN choice, so the error listener can rebuild the same session with
     * setDataSource, and the completion and error listeners find the external callback by path.
     */
    private static void initARMPlayerListener(final IMediaReport report, final MediaBean mediaBean,
                                             final AsyncArmPlayer player, final String audioId, final String localPath,
                                              final boolean ignorePause, final boolean bPlayImmediatly,final float volume, final CdnBean cdn ) {
        if (!TextUtils.isEmpty(localPath)) {
            mediaBean.setUrl(localPath);
        }

        // Cache state 1 means ARMPlayer already holds media for this path; it is checked at setup
        // and again on each retry.
        if (ARMPlayer.isMediaCached(localPath)) {
            mediaBean.setCacheState(1);
        } else {
            mediaBean.setCacheState(0);
        }

        if (player.isLooping() && mediaBean != null) {
            mediaBean.setLoop(1);
        }

        if (mediaBean != null) {
            mediaBean.setDnsIp(0);
        }

        report.init(mediaBean, "4");
        if (player != null) {
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Logger.debug(TAG, "onPrepared" + iMediaPlayer);

                    try {
                        // Reads the duration through the map by id, which works because
                        // setDataSource stores the session before prepareAsync; results of zero or
                        // less, such as -1, are stored as 0.
                        int duration = getDuration(audioId);
                        mediaBean.setDuration(duration <= 0 ? 0 : duration);
                    } catch (Exception e) {
                        Logger.warn(TAG, "onPrepared:" + e);
                    }

                    ArmAudioPlayerController.audioReport(audioId,"onPrepared", 0, "");
                    Logger.info(TAG, "prepared audioID: " + audioId);
                    // A player released while it was preparing, e.g. by stop, is not started.
                    if (!player.isReleased()) {
                        // In the background without ignorePause the player is left prepared but
                        // not started, and JavaScript gets no onPrepared call.
                        if(sIsBack && !ignorePause){

                        }else{
                            // The requested volume is applied again just before start.
                            player.setVolume(volume);
                            // 未被后台暂停，则主动进行播放
                            player.start();
                            ArmAudioPlayerController.audioReport(audioId,"onStart", 0, "");
                            // 回调js者prepared
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString("window.audioutil.onPrepared('" + audioId + "')");
                                } });
                        }

                    } else {
                        Logger.warn(TAG, "prepared mARMPlayer has released");
                    }
                }
            });


            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    ArmAudioPlayerController.audioReport(audioId,"onCompletion", 0, "");
                    Logger.info(TAG, "completed audioID: " + audioId);
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("window.audioutil.onCompleted('" + audioId + "')");
                        }
                    });

                    // A completed play raises the weight of the CDN that served it; the error
                    // listener lowers it.
                    CdnRacingUtil.adjustCdnWeight(cdn,true);

                    // 如果非循环播放了，则需要关闭该播放实例 ,反之，还是要保留该实例 然后在释放
                    if(!player.isLooping()) {
                        // Looping players keep their session after completion, so their id stays
                        // valid until stop or release.
                        release(audioId);
                    }

                    // 回调外部监听
                    if (armAudioCallBack.containsKey(localPath)){
                        // The callback is found by path, not id; it fires once and is then
                        // removed.
                        AudioCallback  callback= armAudioCallBack.get(localPath);
                        callback.onComplete();
                        // 释放当前生命周期
                        armAudioCallBack.remove(localPath);
                    }
                }
            });


            player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    Logger.error(TAG, "Error: " + audioId + "," + what + "," + extra);

                    if(mediaBean!=null){
                        int errorTime = mediaBean.getErrorReportTime();
                        // Retries while the MediaBean's error count is below
                        // CdnRacingUtil.racingCount and the network is up. The count lives in the
                        // reused MediaBean, so it spans rebuilt players: if it starts at 0 and
                        // racingCount is 2, the first two errors retry and the third is final.
                        if(errorTime<CdnRacingUtil.racingCount && AbcNetwork.isAvailable()){
                            mediaBean.setErrorReportTime(++errorTime);
                            // eventInfo joins what and extra, e.g. what 1 and extra -5 give
                            // "1_-5".
                            audioReport2(audioId,"onErrorRetry", extra, "errorType="+what, what+"_"+extra);
                            CdnRacingUtil.adjustCdnWeight(cdn,false);
                            // Release comes first: it reports onDestroy and frees the old player,
                            // then setDataSource builds a new player, looks up a CDN again after
                            // the weight change and stores a new session under the same id.
                            release(audioId);
                            setDataSource(audioId,localPath,bPlayImmediatly,volume,ignorePause,mediaBean);
                        } else {
                            // Final failure: the session is released, JavaScript gets onError,
                            // then the path's callback fires.
                            audioReport2(audioId,"onError", extra, "errorType="+what, what+"_"+extra);
                            release(audioId);
                            notifyCocosError(audioId);

                            // 回调外部监听
                            if (armAudioCallBack.containsKey(localPath)){
                                ArmAudioPlayerController.AudioCallback  callback= armAudioCallBack.get(localPath);
                                callback.onError();
                                // 释放当前生命周期
                                armAudioCallBack.remove(localPath);
                            }
                        }
                    }
                    // Returns true on every path, including when mediaBean is null and nothing
                    // else is done.
                    return true;
                }
            });


            player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                    ArmAudioPlayerController.audioReport(audioId,"onSeekComplete", 0, "");
                }
            });

            player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                    if(mediaBean != null){
                        // The latest buffering percent is kept as downloadRet for later reports.
                        mediaBean.setDownloadRet(percent);
                    }
                }
            });

            player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                    Logger.warn(TAG, "onInfo, what:" + what + ", extra:" + extra);
                    // 701 缓冲开始, 702 缓冲结束
                    if (701 == what) {
                        if(mediaBean != null){
                            mediaBean.setBufferOccurred(1);
                        }
                        ArmAudioPlayerController.audioReport(audioId,"onBufferStart", 0, "");
                    } else if (702 == what) {
                        ArmAudioPlayerController.audioReport(audioId,"onBufferEnd", 0, "");
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Registers this instance with NetworkReceiver; the handlers below change only static state,
     * so they act on every session.
     */
    public void addNetworkListener() {
        Logger.info(TAG, "addNetworkListener.");
        NetworkReceiver.addNetworkListener(this);
    }

    public void removeNetworkListener() {
        Logger.info(TAG, "removeNetworkListener.");
        NetworkReceiver.removeNetworkListener(this);
    }

    @Override
    public void onNetworkDisable() {
        sNetwordEnable = false;
        // Players already playing a locally cached file keep going; every other player with a data
        // source is paused if playing and, while in the foreground, reported to JavaScript as an
        // error.
        if (armAudioPlayerWrapHashMap != null && armAudioPlayerWrapHashMap.size() > 0){
            Set<String> audioIDs = armAudioPlayerWrapHashMap.keySet();
            // Iterating the concurrent map's key view tolerates sessions that other threads remove
            // meanwhile.
            for (String audioID:audioIDs){
                AsyncArmPlayer player = getAsyncArmPlayerByAudioId(audioID);
                if(player != null){
                    String url = player.getDataSource();
                    if(!TextUtils.isEmpty(url)){
                        boolean isCache = ARMPlayer.isMediaCached(url);
                        boolean currentLocalCache = player.isPlayLocalFile();
                        Logger.info(TAG, "onNetworkDisable() "+ url+" isCache="+isCache+" isUseLocalCache="+currentLocalCache);
                        if(isCache&& currentLocalCache){

                        }else{
                            if(player.isPlaying()) {
                                // This pause changes neither the state code nor the session's
                                // paused flag, so onFront does not restart it.
                                player.pause();
                            }
                            //报错, no network.
                            Logger.info(TAG, "onNetworkDisable() sIsBack=" + sIsBack);
                            if(! sIsBack) {
                                notifyCocosError(audioID);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNetworkEnable() {
        // Only records the flag; players paused on disconnect are not resumed here.
        sNetwordEnable = true;
    }

    @Override
    public void onSecondActivityCreated(Activity activity) {

    }

    @Override
    public void onSecondActivityDestroyed(Activity activity) {

    }

    @Override
    public void onFront() {
        sIsBack = false;
        if (armAudioPlayerWrapHashMap != null && armAudioPlayerWrapHashMap.size()>0){
            Set<String> audioIDs = armAudioPlayerWrapHashMap.keySet();
            for (String audioID:audioIDs){
                PlaybackSession mediaPlayerWrap = armAudioPlayerWrapHashMap.get(audioID);
                if (mediaPlayerWrap != null){
                    // Restarts only non-looping sessions that onBack paused; the paused flag is
                    // cleared even when the network flag blocks the restart, so such a player
                    // stays paused until resumed or played again.
                    if(!mediaPlayerWrap.isLooping() && mediaPlayerWrap.isPaused()){
                        mediaPlayerWrap.setPaused(false);
                        AsyncArmPlayer player = mediaPlayerWrap.getPlayer();
                        if(player != null && sNetwordEnable) {
                            player.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBack() {
        sIsBack = true;
        if (armAudioPlayerWrapHashMap != null && armAudioPlayerWrapHashMap.size()>0){
            Set<String> audioIDs = armAudioPlayerWrapHashMap.keySet();
            for (String audioID:audioIDs){
                PlaybackSession mediaPlayerWrap = armAudioPlayerWrapHashMap.get(audioID);
                if (mediaPlayerWrap != null){
                    if(!mediaPlayerWrap.isLooping()){
                        AsyncArmPlayer player = mediaPlayerWrap.getPlayer();
                        // Only non-looping players that are playing now and in state 1 are paused;
                        // looping ones keep playing in the background, and the state code stays 1,
                        // so getCurrentState does not show this pause.
                        if(player != null && player.isPlaying() && mediaPlayerWrap.getPosition() == 1){
                            player.pause();
                            mediaPlayerWrap.setPaused(true);
                        }
                    }
                }
            }
        }
    }
}
