/*
 * Runs an ARMPlayer on a dedicated HandlerThread and exposes it through the AbstractMediaPlayer
 * interface. Most commands, setters and listener registrations become messages with a MSG_CTRL_*
 * code, and AsyncArmHandler executes them in posting order by calling the matching private do*
 * method. The constructor posts MSG_CTRL_CREATE before anything else can be queued, so later
 * messages find the inner player already built. Playback state (mCurrentState, mTargetState) is
 * updated on the calling thread when a command is posted and by the inner prepared, completion and
 * error listeners. A start() requested before preparation finishes is therefore deferred until
 * onPrepared. Getters, and a few setters such as setVolume(float) and setMute, call the inner
 * player directly on the caller's thread.
 */
package com.tencent.edu.arm.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.IPlayCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AsyncArmPlayer extends AbstractMediaPlayer {
    private static final String TAG = "AsyncArmPlayer";

    // arm msg
    private static final int MSG_CTRL_CREATE                    = 1;
    private static final int MSG_CTRL_SET_DATASOURCE            = 2;
    private static final int MSG_CTRL_PREPARE_ASYNC             = 3;
    private static final int MSG_CTRL_START                     = 4;
    private static final int MSG_CTRL_PLAYING                   = 5;
    private static final int MSG_CTRL_PAUSE                     = 6;
    private static final int MSG_CTRL_STOP                      = 7;
    private static final int MSG_CTRL_SEEK                      = 8;
    private static final int MSG_CTRL_RELEASE                   = 9;
    private static final int MSG_CTRL_RETRY                     = 10;
    private static final int MSG_CTRL_SELECT_TRACK              = 11;
    private static final int MSG_CTRL_DESELECT_TRACK            = 12;
    private static final int MSG_CTRL_SET_SCREEN_ON             = 13;
    private static final int MSG_CTRL_SET_VOLUME                = 14;
    private static final int MSG_CTRL_SET_OPTION                = 15;
    private static final int MSG_CTRL_SET_DISPLAY               = 16;
    private static final int MSG_CTRL_SET_WAKEMODE              = 17;
    private static final int MSG_CTRL_SET_LOOPING				= 18;
    private static final int MSG_CTRL_SET_SPEED                 = 19;
    private static final int MSG_CTRL_SET_MP4_DATASOURCE        = 20;
    private static final int MSG_CTRL_RESET                     = 21;

    /**
     * Listener codes carry the listener itself as Message.obj. The prepared, completion and error
     * listeners are stored in fields of this class and called from the inner wrappers. The other
     * listeners are handed straight to the inner player.
     */
    private static final int MSG_CTRL_SET_PREPARED_LISTENER         	 = 40;
    private static final int MSG_CTRL_SET_COMPLETION_LISTENER       	 = 41;
    private static final int MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER  	 = 42;
    private static final int MSG_CTRL_SET_SEEKCOMPLETE_LISTENER     	 = 43;
    private static final int MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER 	 = 44;
    private static final int MSG_CTRL_SET_ERROR_LISTENER            	 = 45;
    private static final int MSG_CTRL_SET_INFO_LISTENER             	 = 46;
    private static final int MSG_CTRL_SET_TIMEDTEXT_LISTENER             = 47;
    private static final int MSG_CTRL_SET_RESET_LISTENER                 = 48;

    private static final int MSG_CTRL_SET_PLAY_PROXY = 49;

    /**
     * mCurrentState is what this wrapper believes the inner player is doing. mTargetState is what
     * the caller last asked for, and onPrepared reads it to decide whether to start playback that
     * was requested too early.
     */
    private int mCurrentState = STSTE_IDLE;
    private int mTargetState  = STSTE_IDLE;
    /**
     * These two flags are only stored here and forwarded as player options by setIsAutoPlay and
     * setDnsCacheClear; no other logic in this class reads them.
     */
    private boolean mIsAutoPlay = true;
    private boolean mDnsCacheClear = true;

    /**
     * isInPlaybackState treats PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as states in which
     * start and pause may be posted; ERROR, IDLE and PREPARING only record a target.
     */
    private static final int STATE_ERROR              = -1;
    private static final int STSTE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Created and released only on the playback thread, but read without locking by the getters on
     * any thread. It is null before MSG_CTRL_CREATE runs, after release, or if creation threw
     * UnsatisfiedLinkError.
     */
    private ARMPlayer mediaPlayer;


    /**
     * Used only by doPrepareAsync, to deliver a prepare failure on the main thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * All do* work runs on this thread's looper in the order it was posted. Quitting it in
     * doRelease is what makes checkHandlerValid return false afterwards.
     */
    private final HandlerThread mInternalPlaybackThread;
    private Handler     handler;
    /**
     * Written on the playback thread and read by isReleased from any thread, hence volatile; it
     * also keeps a second MSG_CTRL_RELEASE from releasing twice.
     */
    private volatile boolean released;

    /**
     * The handler holds the player only through a WeakReference, so queued messages do not keep
     * this object reachable. -16 is passed unchanged as the HandlerThread priority.
     */
    public AsyncArmPlayer() {
        mInternalPlaybackThread = new HandlerThread("AsyncArm:Handler", -16);
        mInternalPlaybackThread.start();


        this.handler = new AsyncArmHandler(mInternalPlaybackThread.getLooper(), new WeakReference<AsyncArmPlayer>(this));

        // Posted first, so every message sent later is handled after the inner player exists,
        // unless creation failed.
        this.handler.obtainMessage(MSG_CTRL_CREATE).sendToTarget();
    }

    /**
     * Releases any existing inner player before building a new one. The main Looper is passed to
     * the ARMPlayer constructor, and only the three inner wrapper listeners are attached here.
     */
    private void initPlayer(){
        releaseMediaPlayer();
        ARMLog.d(TAG, "createMediaPlayer");
        mediaPlayer = new ARMPlayer(Looper.getMainLooper());
        initPlayerListener();
    }


    private void initPlayerListener() {
        this.mediaPlayer.setOnPreparedListener(mInnerOnPreparedListener);
        this.mediaPlayer.setOnCompletionListener(mInnerCompletionListener);
        this.mediaPlayer.setOnErrorListener(mInnerOnErrorListener);
    }

    private void setTargetState(int targetState) {
        mTargetState = targetState;
        ARMLog.d(TAG, "setTargetState:%s", targetState);
    }

    /**
     * Detaches the wrapper listeners before release, then nulls the field so every do* method and
     * getter falls back to its no-player branch.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "releaseMediaPlayer");
            resetPlayerListener();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void resetPlayerListener() {
        this.mediaPlayer.setOnPreparedListener(null);
        this.mediaPlayer.setOnCompletionListener(null);
        this.mediaPlayer.setOnErrorListener(null);
    }

    /**
     * Deferred start: prepareAsync then an immediate start() leaves the state at PREPARING, so
     * start() only sets the target to PLAYING. When this callback sets PREPARED and calls start()
     * again, isInPlaybackState is true and MSG_CTRL_START is posted. The outer listener is called
     * before that start is posted.
     */
    private IMediaPlayer.OnPreparedListener mInnerOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            ARMLog.d(TAG, "onPrepared mp:%s, targetState:%s", mp, mTargetState);
            mCurrentState = STATE_PREPARED;

            if (mOutOnPreparedListener != null) {
                mOutOnPreparedListener.onPrepared(mp);
            }

            if (mTargetState == STATE_PLAYING){
                start();
            }
        }
    };

    /**
     * Setting both fields to PLAYBACK_COMPLETED keeps isInPlaybackState true, so a later start()
     * posts MSG_CTRL_START directly instead of waiting for another prepare.
     */
    private IMediaPlayer.OnCompletionListener mInnerCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            ARMLog.d(TAG, "onCompletion" + mp);
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            setTargetState(STATE_PLAYBACK_COMPLETED);

            if (mOutOnCompletionListener != null) {
                mOutOnCompletionListener.onCompletion(mp);
            }
        }
    };

    /**
     * ERROR makes start() and pause() only record a target until prepareAsync, stop or reset
     * changes the state. The method returns true whether or not the outer listener reports the
     * error as handled.
     */
    private IMediaPlayer.OnErrorListener mInnerOnErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            ARMLog.e(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            setTargetState(STATE_ERROR);

            if (mOutOnErrorListener != null) {
                if (mOutOnErrorListener.onError(mp, what, extra)) {
                    return true;
                }
            }

            return true;
        }
    };

    @Override
    public void setDisplay(SurfaceHolder sh) {
        ARMLog.d(TAG, "setDisplay");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_DISPLAY, sh).sendToTarget();
    }

    private void doSetDisplay(SurfaceHolder sh) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetDisplay");
            mediaPlayer.setDisplay(sh);
        }
    }


    @Override
    public void setSurface(Surface surface) {
        ARMLog.d(TAG, "setSurface");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_DISPLAY, surface).sendToTarget();
    }

    private void doSetSurface(Surface surface) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetSurface");
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void setPlayProxy(IPlayCache playProxy) {
        ARMLog.d(TAG, "setPlayProxy");
        handler.obtainMessage(MSG_CTRL_SET_PLAY_PROXY, playProxy).sendToTarget();
    }

    @Override
    public long getBufferingSpeed() {
        return mediaPlayer != null ? mediaPlayer.getBufferingSpeed() : 0;
    }

    private void doSetPlayProxy(IPlayCache playProxy) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetPlayProxy");
            mediaPlayer.setPlayProxy(playProxy);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        ARMLog.i(TAG, "setDataSource, context and uri");
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        ARMLog.i(TAG, "setDataSource, context, uri and headers");
        if (checkHandlerValid()) {
            DataSource ds = new DataSource(context, uri, headers);
            handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, ds).sendToTarget();
        }
    }

    /**
     * Every listed exception is logged and swallowed without changing mCurrentState, so the caller
     * receives no result from this call.
     */
    private void doSetDataSource(DataSource ds) {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doSetDataSource, dataSource");
            try {
                mediaPlayer.setDataSource(ds.context, ds.uri, ds.headers);
            } catch (IOException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch (IllegalArgumentException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch (SecurityException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    /**
     *	setDataSource for Mp4
     */
    @Override
    public void setDataSource(String[] datasource) {
        // Uses its own code because the MSG_CTRL_SET_DATASOURCE dispatch has no String[] branch.
        ARMLog.i(TAG, "setDataSourceMp4");
        if (checkHandlerValid())
        {//setDataSourceMp4
            handler.obtainMessage(MSG_CTRL_SET_MP4_DATASOURCE, datasource).sendToTarget();
        }
    }

    /**
     * Overload reached only from MSG_CTRL_SET_MP4_DATASOURCE; exceptions are logged and swallowed
     * like the other data-source forms.
     */
    private void doSetDataSource(String[] dataSource) {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doSetDataSourceMp4, dataSource");
            try {
                mediaPlayer.setDataSource(dataSource);
            } catch (IOException e) {
                ARMLog.e(TAG, "doSetDataSourceMp4 with datasource error", e);
            } catch (IllegalArgumentException e) {
                ARMLog.e(TAG, "doSetDataSourceMp4 with datasource error", e);
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSourceMp4 with datasource error", e);
            } catch (SecurityException e) {
                ARMLog.e(TAG, "doSetDataSourceMp4 with datasource error", e);
            }
        }
    }
    /**
     * The descriptor is posted as Message.obj and matched by the FileDescriptor branch in
     * handleMessage.
     */
    @Override
    public void setDataSource(FileDescriptor fd) {
        ARMLog.i(TAG, "setDataSource, fd");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, fd).sendToTarget();
    }

    private void doSetDataSource(FileDescriptor fd) {
        ARMLog.i(TAG, "doSetDataSource, fd");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(fd);
            } catch(IOException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch(IllegalArgumentException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch(IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    /**
     * A null path matches no instanceof branch in handleMessage, so the message is dropped without
     * effect.
     */
    @Override
    public void setDataSource(String path) {
        ARMLog.i(TAG, "setDataSource, path");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, path).sendToTarget();
    }

    private void doSetDataSource(String path) {
        ARMLog.i(TAG, "doSetDataSource, path");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(path);
            } catch(IOException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch(IllegalArgumentException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch(IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch(SecurityException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    /**
     * Dispatched by the IMediaDataSource branch, which is checked after the DataSource,
     * FileDescriptor and String branches.
     */
    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        ARMLog.i(TAG, "setDataSource, mediaDataSource");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_DATASOURCE, mediaDataSource).sendToTarget();
    }

    private void doSetDataSource(IMediaDataSource mediaDataSource) {
        ARMLog.i(TAG, "doSetDataSource, path");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(mediaDataSource);
            } catch (IllegalArgumentException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            } catch (SecurityException e) {
                ARMLog.e(TAG, "doSetDataSource with datasource error", e);
            }
        }
    }

    @Override
    public String getDataSource(){

        return mediaPlayer !=null ? mediaPlayer.getDataSource() : null;
    }


    /**
     * PREPARING is set before posting, so a start() made before the message runs only records the
     * PLAYING target and leaves the actual start to onPrepared.
     */
    @Override
    public void prepareAsync() {
        ARMLog.i(TAG, "prepareAsync");
        mCurrentState = STATE_PREPARING;
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_PREPARE_ASYNC).sendToTarget();
    }

    private void doPrepareAsync() {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doPrepareAsync");
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                // The only do* method that changes state on failure, and tells the error listener
                // on the main thread, through the inner player as its own errors come. The others
                // log the exception and leave the state as it was.
                mCurrentState = STATE_ERROR;
                ARMLog.e(TAG, "doPrepareAsync error", e);
                // Captured in a local so that the posted runnable still uses this player even if
                // the field is changed before the main thread runs it.
                final ARMPlayer player = mediaPlayer;
                mUiHandler.post(() -> player.notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            }
        }
    }

    /**
     * Example: from PAUSED, isInPlaybackState is true, so MSG_CTRL_START is posted and the state
     * becomes PLAYING at once. From PREPARING, nothing is posted and only the target changes. The
     * target is set in both cases.
     */
    @Override
    public void start() {
        ARMLog.d(TAG, "start");
        if (isInPlaybackState()) {
            if (!checkHandlerValid())
                return;

            handler.obtainMessage(MSG_CTRL_START).sendToTarget();
            mCurrentState = STATE_PLAYING;
        }
        setTargetState(STATE_PLAYING);
    }

    /**
     * mediaPlayer is checked as well, so nothing is posted while the player is missing or
     * released.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STSTE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    /**
     * An IllegalStateException from the inner player is logged and swallowed; mCurrentState
     * already says PLAYING.
     */
    private void doStart() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doStart");
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doStart error", e);
            }
        }
    }

    /**
     * IDLE is set before posting, so a start() that follows only records a target and waits for a
     * new prepare.
     */
    @Override
    public void stop() {
        ARMLog.d(TAG, "stop");
        mCurrentState = STSTE_IDLE;
        setTargetState(STSTE_IDLE);
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_STOP).sendToTarget();
    }

    private void doStop() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doStop");
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doStop error", e);
            }
        }
    }

    /**
     * Outside a playback state, only the target becomes PAUSED. No message is posted in that case.
     */
    @Override
    public void pause() {
        ARMLog.i(TAG, "pause");
        if (isInPlaybackState()) {
            // The pause is posted while the inner player reports playing, or while a start posted
            // before it has yet to run. The PAUSED target below is set either way, which cancels a
            // start deferred to onPrepared.
            if (mediaPlayer.isPlaying() || mCurrentState == STATE_PLAYING) {
                if (!checkHandlerValid())
                    return;
                handler.obtainMessage(MSG_CTRL_PAUSE).sendToTarget();
                mCurrentState = STATE_PAUSED;
            }
        }
        setTargetState(STATE_PAUSED);
    }

    private void doPause() {
        if (mediaPlayer != null) {
            ARMLog.i(TAG, "doPause");
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                ARMLog.e(TAG, "doPause error", e);
            }
        }
    }

    /**
     * The flag travels as a boxed Boolean, and the handler checks that type before unboxing it.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean on) {
        ARMLog.i(TAG, "setScreenOnWhilePlaying");
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_SCREEN_ON, on).sendToTarget();
    }

    private void doSetScreenOnWhilePlaying(boolean on) {
        if (mediaPlayer != null){
            ARMLog.i(TAG, "doSetScreenOnWhilePlaying");
            mediaPlayer.setScreenOnWhilePlaying(on);
        }
    }

    /**
     * This and the following getters read the inner player on the calling thread, so they can
     * report values from before still-queued commands run. They return 0 or false while no player
     * exists.
     */
    @Override
    public int getVideoWidth() {
        return (mediaPlayer != null) ? mediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return (mediaPlayer != null) ? mediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }


    /**
     * msec is boxed to a Long in Message.obj and unboxed by the (long) cast in handleMessage.
     */
    @Override
    public void seekTo(long msec) {
        ARMLog.d(TAG, "seekTo:%d", msec);
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SEEK, msec).sendToTarget();
    }

    private void doSeekTo(long msec) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSeekTo:%d", msec);
            try {
                mediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                ARMLog.d(TAG, "seekTo:%d error:%s", msec, e.getMessage());
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    /**
     * The state is reset and MSG_CTRL_RELEASE posted only while the playback thread is alive, so a
     * second call after release does nothing but log.
     */
    @Override
    public void release() {
        ARMLog.d(TAG, "release");
        if (checkHandlerValid())
        {
            mCurrentState = STSTE_IDLE;
            setTargetState(STSTE_IDLE);
            handler.obtainMessage(MSG_CTRL_RELEASE).sendToTarget();
        }

    }

    /**
     * Quitting the looper first means messages still queued behind this one are not delivered. The
     * released flag then blocks any repeated release before the inner player is torn down.
     */
    private void doRelease() {
        if (released) {
            ARMLog.w(TAG, "had released");
            return;
        }

        ARMLog.d(TAG, "doRelease");
        mInternalPlaybackThread.quit();
        released = true;
        releaseMediaPlayer();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * The state and target become IDLE at once, so start() and pause() record only a target until
     * a new prepare.
     */
    @Override
    public void reset() {
        ARMLog.d(TAG, "reset");
        mCurrentState = STSTE_IDLE;
        setTargetState(STSTE_IDLE);
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_RESET).sendToTarget();
    }

    private void doReset() {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doReset");
            mediaPlayer.reset();
        }
    }

    /**
     * Both channels travel in one map keyed "left" and "right". Pending volume messages are
     * removed first, so only the most recent pair is applied when the thread reaches it.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        final Map<String, Float> params = new HashMap<String, Float>();

        params.put("left", leftVolume);
        params.put("right", rightVolume);

        // use only the latest Volume
        handler.removeMessages(MSG_CTRL_SET_VOLUME);
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_VOLUME, params).sendToTarget();
    }

    /**
     * The map always comes from setVolume(float, float), so both keys are present.
     */
    private void doSetVolume(Map<String, Float> params) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(params.get("left"), params.get("right"));
        }
    }

    /**
     * Unlike the two-channel form, this and the mute and loop-forever setters call the inner
     * player directly on the calling thread, without the queue, and do nothing while no player
     * exists.
     */
    @Override
    public void setVolume(float volume) {
    		doSetVolume(volume);
    }

    private void doSetVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
    }
    
    @Override
    public float getVolume() {
        return doGetVolume();
    }
    
    /**
     * 0.0f is returned while no inner player exists.
     */
    private float doGetVolume() {
        if (mediaPlayer != null) {
           return mediaPlayer.getVolume();
        }
        return 0.0f;
    }
    
    @Override
    public void setMute(boolean mute) {
    		doSetMute(mute);
    }
    
    private void doSetMute(boolean mute) {
        if (mediaPlayer != null) {
            mediaPlayer.setMute(mute);
        }
    }
    
    @Override
    public boolean getMute() {
        return doGetMute();
    }
    
    private boolean doGetMute() {
        if (mediaPlayer != null) {
            return mediaPlayer.getMute();
        }
        return false;
    }
    
    @Override
    public void setLoopForever(boolean looping) {
            doSetLoopForever(looping);
    }
    
    private void doSetLoopForever(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLoopForever(looping);
        }
    }
    
    @Override
    public boolean getLoopForever() {
        return doGetLoopForever();
    }
    
    private boolean doGetLoopForever() {
        if (mediaPlayer != null) {
            return mediaPlayer.getLoopForever();
        }
        return false;
    }
    
    /**
     * 0 is returned while no inner player exists.
     */
    @Override
    public int getAudioSessionId() {
        return (mediaPlayer != null) ? mediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaPlayer != null ? mediaPlayer.getMediaInfo() : null;
    }

    /**
     * Accepted and ignored, as are setAudioStreamType and setKeepInBackground.
     */
    @Override
    public void setLogEnabled(boolean enable) {

    }

    @Override
    public boolean isPlayable() {
        return mediaPlayer != null ? mediaPlayer.isPlayable() : false;
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setKeepInBackground(boolean isKeepInBackground) {

    }

    @Override
    public int getVideoSarNum() {
        return mediaPlayer != null ? mediaPlayer.getVideoSarNum() : 0;
    }

    @Override
    public int getVideoSarDen() {
        return mediaPlayer != null ? mediaPlayer.getVideoSarDen() : 0;
    }

    /**
     * Context and mode are bundled into one WakeModePram so they fit in a single Message obj.
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        ARMLog.d(TAG, "setWakeMode");
        WakeModePram wakeModePram = new WakeModePram(context, mode);

        if (checkHandlerValid()) {
            handler.obtainMessage(MSG_CTRL_SET_WAKEMODE, wakeModePram).sendToTarget();
        }
    }

    private void doSetWakeMode(WakeModePram wakeModePram) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetWakeMode");
            mediaPlayer.setWakeMode(wakeModePram.context, wakeModePram.mode);
        }
    }

    /**
     * The flag is posted as a boxed Boolean and checked by type in the handler.
     */
    @Override
    public void setLooping(boolean looping) {
        ARMLog.d(TAG, "setLooping");
        if (checkHandlerValid()) {
            handler.obtainMessage(MSG_CTRL_SET_LOOPING, looping).sendToTarget();
        }
    }

    private void doSetLooping(boolean looping) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetLooping");
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Read directly on the calling thread; false while no player exists.
     */
    @Override
    public boolean isLooping() {
        if (mediaPlayer != null) {
            return mediaPlayer.isLooping();
        }
        return false;
    }

    /**
     * Static, so it holds no implicit reference to the player; it reaches the player only through
     * mPlayerRef.
     */
    static class AsyncArmHandler extends Handler {

        private WeakReference<AsyncArmPlayer> mPlayerRef;

        public AsyncArmHandler(Looper looper, WeakReference<AsyncArmPlayer> player) {
            super(looper);
            this.mPlayerRef = player;
        }

        @Override
        public void handleMessage(Message msg) {
            ARMLog.d(TAG, "async handle msg:%d", msg.what);

            AsyncArmPlayer player = mPlayerRef.get();
            // If the player has been garbage-collected, the message is dropped.
            if (player == null) {
                ARMLog.w(TAG, "asyncArmPlayer is null");
                return;
            }

            // 1. release
            if (msg.what == MSG_CTRL_RELEASE) {
                if (!player.isReleased()) {
                    removeCallbacks(null);
                    player.doRelease();
                }
                return;
            }

            // 2. create
            else if (msg.what == MSG_CTRL_CREATE) {
                removeCallbacks(null);

                // init the player
                try {
                    player.initPlayer();
                } catch (UnsatisfiedLinkError e) {
                    ARMLog.w(TAG, "UnsatisfiedLinkError:", e);
                }
            }
            // 3. others
            else {
                switch (msg.what) {
                    case MSG_CTRL_SET_OPTION: {
                        if (msg.obj instanceof PlayerOption) {
                            player.doSetOption((PlayerOption) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_DISPLAY: {
                        // One code serves setDisplay and setSurface. The null check comes first
                        // because a null obj matches no instanceof test.
                        if (msg.obj == null) {
                            player.doSetDisplay(null);
                        } else if (msg.obj instanceof SurfaceHolder) {
                            player.doSetDisplay((SurfaceHolder) msg.obj);
                        } else if (msg.obj instanceof Surface) {
                            player.doSetSurface((Surface) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_WAKEMODE: {
                        if (msg.obj instanceof WakeModePram) {
                            player.doSetWakeMode((WakeModePram)msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_LOOPING:{
                        if (msg.obj instanceof Boolean) {
                            player.doSetLooping((Boolean) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_SPEED: {
                        if (msg.obj instanceof Float) {
                            player.doSetSpeed((Float) msg.obj);
                        }
                    }
                    break;

                    // The types are tested in this order, and an obj that matches none of them,
                    // including null, is ignored.
                    case MSG_CTRL_SET_DATASOURCE: {
                        if (msg.obj instanceof DataSource) {
                            player.doSetDataSource((DataSource) msg.obj);
                        } else if (msg.obj instanceof FileDescriptor) {
                            player.doSetDataSource((FileDescriptor) msg.obj);
                        }else if(msg.obj instanceof String){
                            player.doSetDataSource((String) msg.obj);
                        }else if (msg.obj instanceof IMediaDataSource){
                            player.doSetDataSource((IMediaDataSource) msg.obj);
                        }
                    }
                    break;
                    case MSG_CTRL_SET_MP4_DATASOURCE:{
                        if (msg.obj instanceof String[]){
                            player.doSetDataSource((String[]) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_PREPARE_ASYNC:
                        player.doPrepareAsync();
                        break;

                    case MSG_CTRL_START:
                        player.doStart();
                        break;

                    case MSG_CTRL_STOP:
                        player.doStop();
                        break;

                    case MSG_CTRL_RESET:
                        player.doReset();
                        break;

                    case MSG_CTRL_PAUSE:
                        player.doPause();
                        break;

                    case MSG_CTRL_SEEK: {
                        // The obj is the Long boxed by seekTo, so the cast unboxes it.
                        long msec = (long) msg.obj;
                        player.doSeekTo(msec);
                    }
                    break;

                    case MSG_CTRL_SELECT_TRACK: {
                        // The obj is the Integer boxed by selectTrack or deselectTrack.
                        int index = (int) msg.obj;
                        player.doSelectTrack(index);
                    }
                    break;
                    
                    case MSG_CTRL_DESELECT_TRACK: {
                        int index = (int) msg.obj;
                        player.doDeselectTrack(index);
                    }
                    break;
                    
                    case MSG_CTRL_SET_SCREEN_ON: {
                        if (msg.obj instanceof Boolean) {
                            boolean on = (boolean) msg.obj;
                            player.doSetScreenOnWhilePlaying(on);
                        }
                    }
                    break;
                    
                    case MSG_CTRL_SET_VOLUME: {
                        // Only a Map is accepted; it comes from setVolume(float, float).
                        if (msg.obj instanceof Map) {
                            player.doSetVolume((Map<String, Float>) msg.obj);
                        }
                    }                        
                    break;
                    case MSG_CTRL_SET_PLAY_PROXY:
                        if (msg.obj instanceof IPlayCache) {
                            player.doSetPlayProxy((IPlayCache) msg.obj);
                        }
                        break;
                    case MSG_CTRL_SET_PREPARED_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnPreparedListener) {
                            player.doSetOnPreparedListener((IMediaPlayer.OnPreparedListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_COMPLETION_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnCompletionListener) {
                            player.doSetOnCompletionListener((IMediaPlayer.OnCompletionListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnBufferingUpdateListener) {
                            player.doSetOnBufferingUpdateListener((IMediaPlayer.OnBufferingUpdateListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_SEEKCOMPLETE_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnSeekCompleteListener) {
                            player.doSetOnSeekCompleteListener((IMediaPlayer.OnSeekCompleteListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnVideoSizeChangedListener) {
                            player.doSetOnVideoSizeChangedListener((IMediaPlayer.OnVideoSizeChangedListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_ERROR_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnErrorListener) {
                            player.doSetOnErrorListener((IMediaPlayer.OnErrorListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_INFO_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnInfoListener) {
                            player.doSetOnInfoListener((IMediaPlayer.OnInfoListener) msg.obj);
                        }
                    }
                    break;

                    case MSG_CTRL_SET_TIMEDTEXT_LISTENER: {
                        if (msg.obj instanceof IMediaPlayer.OnTimedTextListener) {
                            player.doSetOnTimedTextListener((IMediaPlayer.OnTimedTextListener) msg.obj);
                        }
                    }
                    break;

                    // This message carries no obj; the handler only forwards the reset to the
                    // inner player.
                    case MSG_CTRL_SET_RESET_LISTENER: {
                        player.doResetListeners();
                    }
                    break;

                    default:
                        break;

                }
            }
        }
    }

    /**
     * Holder for the three URI data-source arguments, passed as a single Message.obj.
     */
    class DataSource {
        public Context context;
        public Uri uri;
        public Map<String, String> headers;

        public DataSource(Context context, Uri uri, Map<String, String> headers) {
            this.context = context;
            this.uri = uri;
            this.headers = headers;
        }
    }


    /**
     * The value stays a String, so doSetOption picks the String overload of the inner setOption.
     */
    public void setOption(int category, String name, String value) {
        if (checkHandlerValid()) {
            PlayerOption option = new PlayerOption(category, name, value);
            handler.obtainMessage(MSG_CTRL_SET_OPTION, option).sendToTarget();
        }
    }

    /**
     * The value is boxed to a Long, which doSetOption recognises by type.
     */
    public void setOption(int category, String name, long value) {
        if (checkHandlerValid()) {
            PlayerOption option = new PlayerOption(category, name, value);
            handler.obtainMessage(MSG_CTRL_SET_OPTION, option).sendToTarget();
        }
    }

    /**
     * Branches on the runtime type of the value. The two setOption methods only ever produce a
     * String or a Long, so any other type would be ignored.
     */
    private void doSetOption(PlayerOption option) {
        if (mediaPlayer != null) {
            if (option.value instanceof String) {
                mediaPlayer.setOption(option.category, option.name, (String)option.value);
            } else if (option.value instanceof Long) {
                mediaPlayer.setOption(option.category, option.name, (long)option.value);
            }
        }
    }

    /**
     * Null is returned while no inner player exists.
     */
    @Override
    public ITrackInfo[] getTrackInfo() {
        return mediaPlayer != null ? mediaPlayer.getTrackInfo() : null;
    }

    /**
     * The index is boxed to an Integer and unboxed by the (int) cast in handleMessage.
     */
    public void selectTrack(int index) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SELECT_TRACK, index).sendToTarget();
    }
 
    private void doSelectTrack(int index) {
        if (mediaPlayer != null) {
            mediaPlayer.selectTrack(index);
        }
    }
 
    public void deselectTrack(int index) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_DESELECT_TRACK, index).sendToTarget();
    }
 
    private void doDeselectTrack(int index) {
        if (mediaPlayer != null) {
            mediaPlayer.deselectTrack(index);
        }
    }

    /**
     * The speed is boxed to a Float, and the handler checks that type before calling doSetSpeed.
     */
    @Override
    public void setSpeed(float speed) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_SPEED, speed).sendToTarget();
    }

    private void doSetSpeed(float speed) {
        if (mediaPlayer != null) {
            ARMLog.d(TAG, "doSetSpeed:%s", speed);
            mediaPlayer.setSpeed(speed);
        }
    }

    /**
     * Carries one option to the playback thread; value holds either a String or a Long.
     */
    class PlayerOption {
        public int category;
        public String name;
        public Object value;

        PlayerOption(int category, String name, Object value) {
            this.category = category;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Carries the setWakeMode arguments to the playback thread in one object.
     */
    class WakeModePram {
        public Context context;
        public int mode;

        public WakeModePram(Context context, int mode){
            this.context = context;
            this.mode = mode;
        }
    }

    /**
     * Set on the playback thread and called from mInnerOnPreparedListener after the state becomes
     * PREPARED.
     */
    private IMediaPlayer.OnPreparedListener mOutOnPreparedListener;

    /**
     * Registration is queued behind earlier messages, so a prepare that completes before this
     * message runs will not reach the new listener.
     */
    @Override
    public final void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_PREPARED_LISTENER, listener).sendToTarget();
    }

    private void doSetOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOutOnPreparedListener = listener;
    }

    /**
     * Called from mInnerCompletionListener after the state becomes PLAYBACK_COMPLETED.
     */
    private IMediaPlayer.OnCompletionListener mOutOnCompletionListener;

    @Override
    public final void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_COMPLETION_LISTENER, listener).sendToTarget();
    }

    private void doSetOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOutOnCompletionListener = listener;
    }

    /**
     * Installed on the inner player when the message runs; it is lost if creation failed.
     */
    @Override
    public final void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_BUFFERINGUPDATE_LISTENER, listener).sendToTarget();
    }

    private void doSetOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    @Override
    public final void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_SEEKCOMPLETE_LISTENER, listener).sendToTarget();
    }

    private void doSetOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
        }
    }

    @Override
    public final void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_VIDEOSIZECHANGED_LISTENER, listener).sendToTarget();
    }

    private void doSetOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnVideoSizeChangedListener(listener);
        }
    }

    /**
     * Called from mInnerOnErrorListener after the state becomes ERROR; its return value does not
     * change what the wrapper returns.
     */
    private IMediaPlayer.OnErrorListener mOutOnErrorListener;

    @Override
    public final void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_ERROR_LISTENER, listener).sendToTarget();
    }

    private void doSetOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOutOnErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_INFO_LISTENER, listener).sendToTarget();
    }
    
    private void doSetOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(listener);
        }
    }

    @Override
    public final void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_TIMEDTEXT_LISTENER, listener).sendToTarget();
    }

    private void doSetOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnTimedTextListener(listener);
        }
    }

    /**
     * Forwarded to the inner player. The prepared, completion and error listeners kept in this
     * class's fields are not cleared.
     */
    @Override
    public void resetListeners() {
        if (checkHandlerValid())
            handler.obtainMessage(MSG_CTRL_SET_RESET_LISTENER).sendToTarget();
    }

    private void doResetListeners() {
        if (mediaPlayer != null) {
            mediaPlayer.resetListeners();
        }
    }

    /**
     * Checks whether the playback thread is still alive. After doRelease quits its looper and the
     * thread ends, this returns false and callers drop their messages.
     */
    private boolean checkHandlerValid() {
        boolean isAlive = handler.getLooper().getThread().isAlive();
        if (!isAlive) {
            ARMLog.e(TAG, "handler is not valid");
        }
        return isAlive;
    }


    /**
     * 判断是否播放本地路径
     *
     * @return true 是本地路径，false非本地路径
     */
    public boolean isPlayLocalFile() {
        // The answer comes from the inner player; false is returned, with a warning, while no
        // player exists.
        if (mediaPlayer != null) {
            return mediaPlayer.isPlayLocalFile();
        } else {
            ARMLog.w(TAG, "mediaPlayer not init, not know is play local");
            return false;
        }
    }

    /**
     * The int 1 or 0 widens to long, so setOption(int, String, long) is chosen and the value
     * arrives at doSetOption as a Long. Category 4 is passed on unchanged.
     */
    public void setIsAutoPlay(boolean autoPlay) {
        mIsAutoPlay = autoPlay;
        setOption(4, "start-on-prepared", mIsAutoPlay ? 1 : 0);
    }

    /**
     * As with setIsAutoPlay, 1 or 0 is sent as a Long option under category 1.
     */
    public void setDnsCacheClear(boolean isDnsCacheClear) {
        mDnsCacheClear = isDnsCacheClear;
        setOption(1, "dns_cache_clear", mDnsCacheClear ? 1 : 0);
    }

    /**
     * Returns the inner player itself, possibly null. Calls made on it bypass the queue and the
     * state tracking in this class.
     */
    public ARMPlayer getMediaPlayer(){
        return mediaPlayer;
    }
}
