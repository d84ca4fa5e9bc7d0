/*
 * Connects the Java viewer to the native book engine in two directions. The static forwarding
 * methods pass engine events to the book viewer callback or the voice evaluation callback held by
 * QuanoZoViewer, and most of them do nothing when that callback is null. The native declarations
 * at the end send commands and queries to the engine. State moves back to the Java side only
 * through QuanoZoViewer: its callbacks, its activity's HUD view, and the exit mode set on memory
 * overflow.
 */
package cn.quanozo;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

/*
 * 引擎接口
 * 
 */
class NativeCpp {
	
	/**
	 * Play mode codes 0 to 3. initBook, setBookPlayMode and getBookPlayMode pass play modes as
	 * plain ints, and nothing in this class checks that a value is one of these four.
	 */
	static final int PLAY_MODE_READ = 0;
	static final int PLAY_MODE_AUTO_PLAY = 1;
	static final int PLAY_MODE_LISTEN = 2;
	static final int PLAY_MODE_EDUCATION = 3;
	
	/**
	 * Returns nothing despite its name. It logs the flag and hands it on to onTipsEnable.
	 */
	static void isEducationEnable(boolean enable) {
		Log.i("NativeCpp", "Education enable : " + enable);
		// Every forwarder except onMenuShow checks its callback for null first, so an event that
		// arrives before a callback is registered is dropped without error.
		if ( QuanoZoViewer.getBookViewerCallback() != null ){
			QuanoZoViewer.getBookViewerCallback().onTipsEnable(enable);
		}
	}
	
	static void onTipsShow(boolean bShow) {
		Log.i("NativeCpp", "ouTipsShow : " + bShow);
		if ( QuanoZoViewer.getBookViewerCallback() != null ){
			QuanoZoViewer.getBookViewerCallback().onTipsShow(bShow);
		}
	}

	////////////////////////////////////////////////
	/////////////////  接口回掉 //////////////////////
	////////////////////////////////////////////////
	
	/**
	 * 启动绘本回调
	 * @param isReady
	 */
	static void isViewerReady(boolean isReady) {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().isViewerReady(isReady);
		}
	}
	
	/**
	 * 页面状态回调
	 * @param currentPage
	 * @param infoType
	 */
	static void onPageStateNotice(int currentPage, int infoType) {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onPageStateNotice(currentPage, infoType);
		}
	}

	/**
	 * 绘本菜单显示
	 * @param bShow
	 */
	static void onMenuShow(boolean bShow) {
		// The activity is not null-checked. A null activity or null HUD view throws inside the try
		// and is swallowed, so the call then has no effect.
		QuanoZoViewerActivity activity = QuanoZoViewer.getActivity();
		try {
			if (bShow) {
				activity.getHudView().setVisibility(android.view.View.VISIBLE);
			} else {
				// INVISIBLE hides the HUD but keeps its layout space, unlike GONE.
				activity.getHudView().setVisibility(android.view.View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 绘本阅读权限回调
	 * @param errorCode
	 * @param message
	 */
	static void onReadPermissionNotice(int errorCode, String message) {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onViewerReadPermissionNotice(errorCode, message);
		}
	}
	
	/**
	 * 绘本状态回调
	 * @param state
	 */
	static void onStateCodeNotice(int state) {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onStateCodeNotice(state);
		}
	}
	
	/**
	 * 下载进度
	 * @param percent
	 */
	static void onBookDownloadProgress(float percent) {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onBookDownloadProgress(percent);
		}
	}
	
	/**
	 * 下载完成
	 */
	static void onBookDownloadFinish() {
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onBookDownloadFinish();
		}
	}
	
	
	/**********************课程模式相关接口*********************************/
	
	//绘本结束回调
	static void bookEndCallback() {
		if ( QuanoZoViewer.getBookViewerCallback() != null ){
			QuanoZoViewer.getBookViewerCallback().onBookEnd();
		}
	}
	
	//内存溢出
	static void bookMemoryOverflowCallback() {
		if ( QuanoZoViewer.getBookViewerCallback() != null ){
			QuanoZoViewer.getBookViewerCallback().onMemoryOverflow();
			
			//在首页发生内存溢出时，设置退出模式
			int currentPage = QuanoZoViewer.getCurrentPage();
			if (currentPage==1) {
				QuanoZoViewer.setExitMode(true);
			}
		}
	}

	//课程模式结束
	static void classEndCallback() {
		if ( QuanoZoViewer.getBookViewerCallback() != null ){
			QuanoZoViewer.getBookViewerCallback().onClassModeEnd();
		}
	}
	
	//评测成功
	static void setVoiceEvaluationCallSuccess(String text) {
		// The evaluation forwarders use getXSVoiceEvaluationCallback, which is separate from the
		// book viewer callback. Either one can be null without affecting the other.
		if (QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
			QuanoZoViewer.getXSVoiceEvaluationCallback().success(text);
		}
	}
	
	//评测失败
	static void setVoiceEvaluationCallFailure(int errorCode, String message) {
		if (QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
			QuanoZoViewer.getXSVoiceEvaluationCallback().failure(errorCode, message);
		}
	}
	
	//音量变化
	static void setVoiceEvaluationCallVolumeChange(int volume) {
		if (QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
			QuanoZoViewer.getXSVoiceEvaluationCallback().volumeChange(volume);
		}
	}

	//语音评分状态
	static void setVoiceEvaluationCallState(int state) {
		if (QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
			QuanoZoViewer.getXSVoiceEvaluationCallback().voiceEvaluationState(state);
		}
	}
	
	//课程模式题目结果输出接口
	static void classModeResultCallback(String[] jsonString)
	{
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			// The array is passed on as received, with no copy and no check on its length or
			// contents.
			QuanoZoViewer.getBookViewerCallback().onClassModeResult(jsonString);
		}
	}
	
	//工具包 字幕分割
	static void subtitleSplit(int id, int size, Object[] textArray, String pcmPath)
	{
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			// textArray is untyped and goes through unchanged, so the receiver must know the
			// element types; id, size and pcmPath are not validated here.
			QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(id, size, textArray, pcmPath);
		}
	}
	
	//工具包 字幕合成请求
	static void subtitleSelect(Object[] textArray)
	{
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onSubtitleSelect(textArray);
		}
	}
	
	//工具包 语音识别请求
	static void subtitleDeacon(String pcmPath)
	{
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onSubtitleDeacon(pcmPath);
		}
	}
	
	//工具包 播放请求
	static void controllDeaconPlay()
	{
		if (QuanoZoViewer.getBookViewerCallback() != null) {
			QuanoZoViewer.getBookViewerCallback().onControllDeaconPlay();
		}
	}
	

	///////////////////////////////////////////////
	/////////////////  接口封装 /////////////////////
	///////////////////////////////////////////////

	static native int getBookPages();
	
	/**
	 * These declarations have no Java body and run in the native library. That library must be
	 * loaded before the first call, or the JVM throws UnsatisfiedLinkError.
	 */
	static native void start(String jsonPath);
	
	static native void initJNI(Context context, AssetManager assetManager);
	
	/**
	 * playMode is expected to be one of the PLAY_MODE codes above; any other int is passed
	 * straight through.
	 */
	static native void initBook(String jsonPath, int playMode);
	
	static native void resumePlay(boolean enterForeground);

	static native void pausePlay(boolean enterBackground);
	
	static native void updateReadPermission();
	
	static native void bookQuit();
	
	static native void setSign(String sign);

	static native void pageUp();
	
	static native void pageDown();
	
	static native void gotoPage(int page);
	
	static native void restartCurrentPage();
	
	static native void startDownload(); 
	
	static native void pauseDownload();
	
	/**
	 * Returns the native result code unchanged; no Java-side handling of the code happens here.
	 */
	static native int decompressFile(String path, String dirPath); 
	
	static native int getBookPlayMode();
	
	static native void setBookPlayMode(int playMode);

	static native void startVoiceEvaluation(String bookurl,int xsIgnoreCase);
	
	static native void setVolume(int percent);
	
	static native boolean isLastPage();
	
	static native boolean isPageReady();
	
	static native void releaseReadPermissions();
	
	static native void setResolutionPolicy(String policy);
	
	static native void initResource(int width, int height, float scaleFactor);
	
	static native void enableLogoLoading(boolean enable);
	
	static native void setEvaluatingParameter(long chunksOfPerSecond,long onceChunks,long dataStreamBufferPool,String userInfo,boolean EnableNoSpeechChunk,int soundQuality,int phone);
	
	static native void setEvaluatingType(int mode);
	
	static native Object getExercisePages();
	
	static native String getVersion();

	static native void setLaunchLogoPath(String path);
	
	static native void setLogoPath(String path);

	static native Object getQuestionQuantity();
	
	static native int getEvaluatingType();
	
	static native void enablePageCallback();
	
	static native void setServerMode(int mode);
	
	static native void setUserDataInfomation(String userdata);
	
	static native void popWebView();

	static native void setWebViewVisible(boolean visible);
	
	static native void setDeviceMemorySize(float memorySize);
	
	static native void setPreloadMode(int mode);
	
	/**
	 * A native call returning a String blocks the calling thread until native code returns, so the
	 * request runs synchronously for whoever calls it.
	 */
	static native String onPostHttpsRequest(String url, String url_stripe, String url_version);

	static native boolean isFilePathExist(String filePath);
	
	static native String getBookJsonVersion();
	
	/**
	 * timeout is a double handed to the engine as is; its unit is decided on the native side.
	 */
	static native void setEvaluationTimeout(double timeout);
	
	// 播放背景音乐
	static native void playBackgroundMusic(String filePath);
	
}
