/*
 * Streams one remote audio url at a time through a single static MediaPlayer and reports progress
 * to the Cocos2d-x JavaScript engine. play does its setup on the UI thread and prepares
 * asynchronously. The prepared and completion callbacks post window.ComplexAudioEngine
 * notifications to the GL thread. pause, resume and stop act on the same player at once on the
 * calling thread, and CURRENT_STATE records which of them, or a successful prepare, ran last.
 */
package com.tencent.abcmouse.audio;

import android.media.MediaPlayer;

import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	/**
	 * Read once when the class is loaded; if no context exists then, this stays null and play does
	 * nothing.
	 */
	private static Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
	private static MediaPlayer mediaPlayer = new MediaPlayer();  
	/**
	 * Starts at 0 until the first change, then holds 1 (playing), 2 (paused) or 3 (stopped).
	 */
	private static int CURRENT_STATE = 0;
	private static int PLAY_STATE = 1;
	private static int PAUSE_STATE = 2;
	private static int STOP_STATE = 3;
	private static int currentPosition = 0;
	public static void play(final String url){
		Logger.debug(TAG, "play() url=" + url);
		// stop leaves the player null, so a play after stop builds a new one here, on the calling
		// thread, before the UI-thread task runs.
		if(mediaPlayer == null){
	    	mediaPlayer = new MediaPlayer();
	    }
		if (sCocos2dxActivity != null) {
			sCocos2dxActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    	
				    	// Reset from any state, a paused one too, so that setDataSource takes the new url.
				    	mediaPlayer.reset();
					    mediaPlayer.setDataSource(url);
					    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								Cocos2dxHelper.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										Cocos2dxJavascriptJavaBridge.evalString("window.ComplexAudioEngine.onRemoteCompleted()");
									}
								});
								// After completion the player is reset to idle, and CURRENT_STATE
								// keeps its last value.
								mp.reset();
							}
						});
					    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								CURRENT_STATE = PLAY_STATE;
								Cocos2dxHelper.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										Cocos2dxJavascriptJavaBridge.evalString("window.ComplexAudioEngine.onRemotePrepared()");
									}
								});
							}
						});
			    		// prepareAsync() returns at once and onPrepared starts the track once the url is
			    		// ready; on any failure CURRENT_STATE stays unchanged.
			    		mediaPlayer.prepareAsync();
			    	}
			    	
			    	catch (Exception e) {
			    		Logger.debug(TAG, "play() exception", e);
					}
			    }
			});
		}
		
	}
	
	public static void pause(){
		Logger.debug(TAG, "pause()");
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				// The position is saved for resume. For example, pausing 12,345 ms into a track
				// makes resume seek back to 12345 before starting.
				currentPosition = mediaPlayer.getCurrentPosition();
				CURRENT_STATE = PAUSE_STATE;
			}else {
				Logger.warn(TAG, "not playing audio");
			}
		}else{
			Logger.warn(TAG, "mediaPlayer is null");
		}
	}
	
	public static void resume() {
		Logger.debug(TAG, "resume()");
		try {
			if(mediaPlayer != null){
				// Seeks to the position saved by pause, so a setCurrentTime made while paused is
				// replaced by it.
				mediaPlayer.seekTo(currentPosition);
				mediaPlayer.start();
				CURRENT_STATE = PLAY_STATE;
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "resume() exception", e);
		}
	}
	
	public static void stop(){
		Logger.debug(TAG, "stop()");
		try {
			if(mediaPlayer != null){
				mediaPlayer.stop();
				// A released player cannot be reused, hence the null; currentPosition also goes
				// back to 0.
				mediaPlayer.release();
				mediaPlayer = null;
				currentPosition = 0;
				CURRENT_STATE = STOP_STATE;
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "stop() exception", e);
		}
	}
	
	public static boolean isPlaying() {
		Logger.debug(TAG, "isPlaying()");
		try {
			if(mediaPlayer != null){
				return mediaPlayer.isPlaying();
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "isPlaying() exception", e);
		}
		return false;
	}
	
	public static int getCurrentTime() {
		Logger.debug(TAG, "getCurrentTime()");
		try {
			if(mediaPlayer != null){
				return mediaPlayer.getCurrentPosition();
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "getCurrentTime() exception", e);
		}
		// -1 marks a missing player or a failed query, the same as in getDuration.
		return -1;
	}
	
	public static void setCurrentTime(int pos) {
		Logger.debug(TAG, "setCurrentTime()");
		try {
			if(mediaPlayer != null){
				mediaPlayer.seekTo(pos);
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "setCurrentTime() exception", e);
		}
	}
	
	public static int getDuration() {
		Logger.debug(TAG, "getDuration()");
		try {
			if(mediaPlayer != null){
				return mediaPlayer.getDuration();
			}else{
				Logger.warn(TAG, "mediaPlayer is null");
			}
		} catch (Exception e) {
			Logger.debug(TAG, "getDuration() exception", e);
		}
		return -1;
	}
	
	/**
	 * Reports the last value set by this class, not a query of the MediaPlayer itself.
	 */
	public static int getCurrentState(){
		Logger.debug(TAG, "getCurrentState() current state=" + CURRENT_STATE);
		return CURRENT_STATE;
	}
}
