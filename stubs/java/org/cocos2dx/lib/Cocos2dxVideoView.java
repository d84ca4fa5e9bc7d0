/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxVideoView (the engine is not rebuilt; nothing is
 * drawn): one of the game's video nodes. It plays on an AsyncArmPlayer through the controller that
 * the app's media proxy creates, under the project's Cocos2dxVideoCtrlView; the player's and the
 * controls' events go to the game (Cocos2dxVideoCtrlView.EVENT_TYPE's ordinals), kept as
 * "videoEvent tag event data" beside the scripts.
 */
package org.cocos2dx.lib;

import android.widget.FrameLayout;

import com.tencent.edu.arm.player.AsyncArmPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Cocos2dxVideoView extends FrameLayout implements VideoListenerCallback<Object> {
    public interface OnVideoEventListener {
        void onVideoEvent(int tag, int event, String data);
    }

    private final int mTag;
    private final IVideoListenerCallback mController;
    private final Cocos2dxVideoCtrlView mCtrlView;
    private final OnVideoEventListener mListener = (tag, event, data) ->
            Cocos2dxJavascriptJavaBridge.keep("videoEvent " + tag + " " + event + " " + data);

    public Cocos2dxVideoView(Cocos2dxActivity activity, int tag) {
        super(activity);
        mTag = tag;
        mController = Cocos2dxHelper.getMediaProxy().createVideoController();
        mCtrlView = new Cocos2dxVideoCtrlView(activity, tag);
        mCtrlView.setEventListener(mListener);
        addView(mCtrlView);
    }

    public Cocos2dxVideoCtrlView getCtrlView() {
        return mCtrlView;
    }

    /** Opens the URL, or with isAsset the asset of that path, to play from startMs once started. */
    public void setVideoSource(String url, boolean isAsset, long startMs) throws IOException {
        mController.initAndPlay(getContext(), new AsyncArmPlayer(), this, url, isAsset, url, false, startMs);
    }

    public void start() {
        mController.start();
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.PLAYING);
    }

    public void pause() {
        mController.pause();
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.PAUSED);
    }

    public void stop() {
        mController.stop();
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.STOPPED);
    }

    public void seekTo(long msec) {
        mController.seekTo(msec);
    }

    public void release() {
        mController.release();
    }

    private void send(Cocos2dxVideoCtrlView.EVENT_TYPE event) {
        mListener.onVideoEvent(mTag, event.ordinal(), "");
    }

    @Override
    public void onPrepared(Object player) {
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.META_LOADED);
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.READY_TO_PLAY);
    }

    @Override
    public void onCompletion(Object player) {
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.COMPLETED);
    }

    @Override
    public boolean onError(Object player, int error, int extra, boolean isBackupIP) {
        send(Cocos2dxVideoCtrlView.EVENT_TYPE.ERROR);
        return false;
    }

    @Override
    public void onSwitch() {
    }

    @Override
    public void onBufferingUpdate(Object player, int percent) {
    }

    @Override
    public void onSeekComplete(Object player) {
    }

    @Override
    public boolean onInfo(Object player, int what, int extra) {
        return false;
    }

    @Override
    public void onDataSourceUrl(String url) {
    }

    @Override
    public void onVideoSizeChanged(Object player, int width, int height) {
    }

    @Override
    public void onHttpError(String backImpl, String reason, Map<String, List<String>> headersMap, long dataSource, long file) {
    }
}
