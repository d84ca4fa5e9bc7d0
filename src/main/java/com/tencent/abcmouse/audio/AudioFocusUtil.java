/*
 * Requests and releases audio focus for the Cocos2d-x game and forwards focus changes to the
 * JavaScript side. requestFocus fetches the AudioManager lazily through init. Both requestFocus
 * and abandonFocus pass the one shared listener, which runs the matching
 * window.AudioFocusChangeListener hook on the GL thread.
 */
package com.tencent.abcmouse.audio;

import android.content.Context;
import android.media.AudioManager;

import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AudioFocusUtil {
	private static final String TAG = "AudioFocusUtil";
	private static AudioManager mAm = null;
	private static Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

	public static void init() {
		// Leaves mAm null when no activity is available yet, so requestFocus calls init again on
		// its next call.
		if (Cocos2dxHelper.getActivity() != null) {
			mAm = (AudioManager) Cocos2dxHelper.getActivity().getSystemService(Context.AUDIO_SERVICE);	
		}
	}
	
	/**
	 * Only full loss, transient loss and gain reach the script, and other values such as ducking
	 * are ignored. Each script checks that the JS listener exists, so changes before it is set do
	 * nothing.
	 */
	private static final AudioManager.OnAudioFocusChangeListener afChangeListener  = new AudioManager.OnAudioFocusChangeListener() {  
	     public void onAudioFocusChange(int focusChange) {  
	       if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { 
	    	   Logger.info(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
	    	   
	    	   Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("window.AudioFocusChangeListener && window.AudioFocusChangeListener.onLossTransient()");
					}
				});
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
	        	Logger.info(TAG, "AUDIOFOCUS_GAIN");
	        	
	        	Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("window.AudioFocusChangeListener && window.AudioFocusChangeListener.onGain()");
					}
				});

	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	        	Logger.info(TAG, "AUDIOFOCUS_LOSS");
	        	
	        	Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("window.AudioFocusChangeListener && window.AudioFocusChangeListener.onLoss()");
					}
				});
	        }
	       
	    }
	};
	
	public static boolean requestFocus() {
		boolean ret = false;
		
		if (mAm == null) {
			init();
		}
		if (mAm != null) {
			int res = 0;
			try
		    {
				// If this throws, res stays 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so the
				// method returns false.
				res = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,  AudioManager.AUDIOFOCUS_GAIN);
		    }
			catch(Exception e)
		    {
		      e.printStackTrace();
		    }
			
			Logger.info(TAG, "requestFocus " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
			ret = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
		
		return ret;
	}
	
	public static void abandonFocus() {
		if (mAm != null) {
			// The framework matches the earlier request by its listener, so this must be the same
			// instance passed to requestAudioFocus.
			mAm.abandonAudioFocus(afChangeListener);
		}
	}
}
