/*
 * Plays one audio source through an IAudioListenerCallback backend and reports its progress to an
 * OnAudioEventListener as integer event codes tagged with mTag. Choosing a source with
 * setAudioFileName or setAudioURL goes through setAudioURI and then openAudio. openAudio
 * broadcasts a pause command to the system music service, then hands the source to the backend
 * with this object as the callback. The backend's onPrepared, onCompletion and onError calls are
 * turned into events. onPrepared calls the listener without a null check, so
 * setOnAudioEventListener has to be called before the source is prepared.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

public class Cocos2dxAudioPlayer implements AudioListenerCallback{

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String AssetResourceRoot = "@assets/";
	/**
	 * Event codes passed as the second argument of onAudioEvent; the receiver relies on these
	 * exact integers.
	 */
	private static final int EVENT_PLAYING = 0;
	private static final int EVENT_PAUSED = 1;
	private static final int EVENT_STOPPED = 2;
	private static final int EVENT_COMPLETED = 3;
	private static final int EVENT_META_LOADED = 4;
	private static final int EVENT_READY_TO_PLAY= 5;
	private static final int EVENT_ERROR = 6;

	// ===========================================================
	// Fields
	// ===========================================================

	private String TAG = "Cocos2dxAudioPlayer";
	/**
	 * Cleared for each new source so that onPrepared reports the metadata events once per source.
	 */
	private boolean mMetaUpdated = false;
	private int mTag = 0;
	private Context mContext = null;
	/**
	 * Selects which field openAudio requires to be non-null: mAudioFilePath for assets, mAudioUri
	 * otherwise.
	 */
	private boolean mIsAssetSource = false;
	private String mAudioFilePath = null;
	private Uri mAudioUri;
	/**
	 * Set to -1 in openAudio; getDuration caches it once the backend reports a positive value.
	 */
	private long mDuration;
	private OnAudioEventListener mOnAudioEventListener;
	private IAudioListenerCallback mABCAudioListenerCallback;
	// ===========================================================
	// Constructors
	// ===========================================================

	public Cocos2dxAudioPlayer(final Context context,int tag, IAudioListenerCallback mp) {
		mTag = tag;
		mContext = context;
		mABCAudioListenerCallback = mp;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setAudioFileName(String audioFileName) {
		// A null or empty name is ignored, and the previous source stays loaded.
		if (!TextUtils.isEmpty(audioFileName)) {
			// Example: "@assets/sound/a.mp3" becomes "sound/a.mp3", which has no leading slash and
			// is played as an asset with that relative path.
			if (audioFileName.startsWith(Cocos2dxAudioPlayer.AssetResourceRoot)) {
				audioFileName = audioFileName.substring(Cocos2dxAudioPlayer.AssetResourceRoot.length());
			}
			// A leading slash marks an absolute file path, which is parsed as a URI;
			// mAudioFilePath keeps whatever value it had before.
			if(audioFileName.startsWith("/")){
				mIsAssetSource = false;
				setAudioURI(Uri.parse(audioFileName));
			}else{
				mAudioFilePath = audioFileName;
				mIsAssetSource = true;
				setAudioURI(Uri.parse(audioFileName));
			}
		}
	}

	public void setAudioURL(String audioURL){
		if (!TextUtils.isEmpty(audioURL)) {
			mIsAssetSource = false;
			setAudioURI(Uri.parse(audioURL));
		}
	}

	private void setAudioURI(Uri uri) {
		mAudioUri = uri;
		mMetaUpdated = false;
		openAudio();
	}

	public void release() {
		if (mABCAudioListenerCallback != null) {
			mABCAudioListenerCallback.release();
		}
	}

	private void openAudio() {
		if (mIsAssetSource ? (mAudioFilePath == null) : (mAudioUri == null)) {
			return;
		}
		// Asks the system music player to pause before this source starts, so the two don't play
		// over each other.
		final Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		mContext.sendBroadcast(i);
		// Resets the cached duration so getDuration asks the backend about the new source.
		mDuration = -1;
        try {
            if(mABCAudioListenerCallback != null){
                // The backend gets the URI as a string plus the asset path; an IOException here
                // becomes EVENT_ERROR.
                mABCAudioListenerCallback.initAndPlay(mContext ,this,mAudioUri.toString(), mIsAssetSource,mAudioFilePath );
            }
        } catch (IOException e) {
			if(mOnAudioEventListener != null){
				mOnAudioEventListener.onAudioEvent(mTag, EVENT_ERROR);
			}
        }

	}

	@Override
	public void onBufferingUpdate(Object mp, int percent) {
	}

	@Override
	public void onCompletion(Object mp) {
		if(mOnAudioEventListener != null){
			mOnAudioEventListener.onAudioEvent(mTag, EVENT_COMPLETED);
		}

	}

	@Override
	public boolean onError(Object mp, int what, int extra,boolean need_retry) {
		if(mOnAudioEventListener != null){
			mOnAudioEventListener.onAudioEvent(mTag, EVENT_ERROR);
		}
        // On retry, the same mAudioUri is reopened after releasing the callback. Asset playback
        // also reuses mAudioFilePath, because mIsAssetSource is left as it was.
        if (need_retry){
            /* If an error happened, prepare again.*/
            release();
            setAudioURI(mAudioUri);
        }
		return false;
	}

	@Override
	public boolean onInfo(Object player, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(Object mp) {
		MediaLogProxy.i(TAG , "onPrepared()");
        // Fires META_LOADED and then READY_TO_PLAY once per source; a retry from onError clears
        // the flag again through setAudioURI.
        if (!mMetaUpdated) {
            /* Let the UI know the meta data has been updated. */
            mOnAudioEventListener.onAudioEvent(mTag, EVENT_META_LOADED);
            mOnAudioEventListener.onAudioEvent(mTag, EVENT_READY_TO_PLAY);
            mMetaUpdated = true;
        }

	}

	@Override
	public void onSeekComplete(Object mp) {
	}

	public void setOnAudioEventListener(OnAudioEventListener eventListener) {
		mOnAudioEventListener = eventListener;
	}

	public void start() {
		MediaLogProxy.i(TAG , "start()");		
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.start();
		}
	}

	public void pause() {
		MediaLogProxy.i(TAG , "pause()");		
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.pause();
			
		}
	}

	/**
	 * Makes the same backend call as pause; it neither seeks nor releases the backend.
	 */
	public void stop() {
		MediaLogProxy.i(TAG , "stop()");		
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.pause();
			
		}
	}
	
	public void resume() {
		MediaLogProxy.i(TAG , "resume()");
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.start();
		}
	}
	
	/**
	 * Seeks to 0 before starting, so playback resumes from the beginning.
	 */
	public void restart(){
		MediaLogProxy.i(TAG , "restart()");
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.seekTo(0L);
			mABCAudioListenerCallback.start();
		}
	}
	
	public long getDuration(){
		// Zero or negative results, such as the -1 set before the backend knows the length, aren't
		// cached, so the backend is asked again on each call.
		if(mDuration > 0){
			return mDuration;
		}
		if(mABCAudioListenerCallback != null){
			mDuration = mABCAudioListenerCallback.getDuration();
		}
		return mDuration;
	}

	public long getCurrentPosition(){
		if(mABCAudioListenerCallback != null){
			return mABCAudioListenerCallback.getCurrentPosition();
		}else{
			return 0;
		}
	}
	
	public void seekTo(int pos){
		MediaLogProxy.i(TAG , "seekTo()" + pos);
		if(mABCAudioListenerCallback != null){
			mABCAudioListenerCallback.seekTo(pos);
		}
	}

	public boolean isPlaying(){
		if(mABCAudioListenerCallback != null){
			return mABCAudioListenerCallback.isPlaying();
		}else{
			return false;
		}
	}

	public void setVolume(float volume){
		MediaLogProxy.i(TAG , "setVolume()" + volume);
		if(mABCAudioListenerCallback != null){
			// The one volume is applied to both the left and right channels.
			mABCAudioListenerCallback.setVolume(volume,volume);
		} 
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface OnAudioEventListener{
	    public void onAudioEvent(int tag,int event);
	}
}
