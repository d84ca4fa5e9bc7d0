/*
 * Serves as the single entry point to the book SDK. init stores the application context and the
 * storage root; downloads, reading, ordering and decompression are started after it. startDownload
 * and startReader both check local files with checkIsDownloaded under rootPath, then build a
 * Bundle of viewer settings with buildReaderBundle. The download path hands that bundle to the
 * ViewerUtils singleton together with the shared DownloadCallback, while the reader path puts it
 * into the Intent for EllaReaderActivity. rootPath, linkMode, downloadZipMode and customDomainUrl
 * are public fields of the one instance and are read each time a bundle is built, so setters must
 * run before the calls they should affect.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.Utils.SecretKeyProvider;

import java.io.File;

@SuppressWarnings("unused")
public final class EllaReaderApi {
	/**
	 * Application context stored by init; getApplicationContext throws while it is still null.
	 */
	public Context appContext;
	/**
	 * When true, startReader reports ELLA_ERROR_OTHER and opens no new reader; this class only
	 * reads the flag.
	 */
	public boolean readerActive;
	/**
	 * Time in milliseconds of the last start attempt that passed the argument and download checks,
	 * used for the one-second guard in startReader.
	 */
	public long lastReaderStartTime;
	/**
	 * Root folder under which each book lives in a folder named by its bookCode; set by
	 * setRootPath, or defaulted by init when still null.
	 */
	public File rootPath;
	public boolean sdkInitialized;
	/**
	 * Callback of the latest startReader call that passed every check, kept on the singleton
	 * rather than inside the Intent.
	 */
	public IEllaReaderUse readerCallback;
	/**
	 * Copied into each bundle as downloadDomainUrl; refreshReader hands it to the viewer only when
	 * it is non-empty.
	 */
	public String customDomainUrl;
	/**
	 * Server mode written into each bundle and passed by OrderRequestRunnable to
	 * QuanoZoViewer.setServerMode.
	 */
	public int linkMode = 0;
	/**
	 * Selects which files checkIsDownloaded requires: any non-zero value looks for json.txt or a
	 * bookCode.zip, zero looks for index.json plus page/page1.zip.
	 */
	public byte downloadZipMode = 1;
	/**
	 * Bound to the main looper, so requestOrder's task runs on the UI thread whatever thread calls
	 * it.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	//单例模式，使用时使用EllaReaderApi.getInstance()
	public static class SingletonHolder {
		/**
		 * Created the first time SingletonHolder is used; class initialization makes this happen
		 * once, even with several threads.
		 */
		public static final EllaReaderApi instance = new EllaReaderApi();
	}

	public static EllaReaderApi getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * 是否显示调试log,默认不显示
	 *
	 * @param isDebug 是否显示
	 */
	public static void isDebug(boolean isDebug) {
		// Sets a static flag in ViewerUtils and needs no instance, so it can be called before
		// init.
		ViewerUtils.debug = isDebug;
	}

	/**
	 * 初始化SDK，本方法必须第一个调用，建议在app启动的入口Application中调用
	 *
	 * @param context 上下文
	 */
	public void init(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("EllaReaderApi init error: context should not be null");
		}
		// Only the application context is kept, so an Activity passed in is not held by the
		// long-lived singleton.
		appContext = context.getApplicationContext();
		// A root set earlier through setRootPath is kept; init only fills in the default quanozo
		// folder in the app's files directory.
		if (rootPath == null) {
			rootPath = new File(appContext.getFilesDir(), "quanozo");
		}
		if (!rootPath.exists()) {
			//noinspection ResultOfMethodCallIgnored
			rootPath.mkdirs();
		}
		// startDownload, startReader and checkIsDownloaded throw until this flag is set.
		sdkInitialized = true;
	}

	/**
	 * 请求下单
	 *
	 * @param activity 用于获取deviceCode,如果不便于获取，可以从sdk的方法getDeviceId()直接获取
	 * @param bookCode 书id
	 * @param sign     接口下行随机码
	 * @param listener 下单结果回调
	 */
	public void requestOrder(Activity activity, String bookCode, String sign, IRequestListener listener) {
		// Posted to the main handler so RequestOrderTask pauses downloads on the UI thread before
		// the network work is handed to TaskExecutor.
		mainHandler.post(new RequestOrderTask(this, activity, sign, listener, bookCode));
	}

	/**
	 * 开始下载书籍
	 *
	 * @param sign     接口下行随机码
	 * @param bookCode 书id
	 * @param listener 下载回调
	 */
	public void startDownload(Activity activity, String bookCode, String sign, IDownloadListener listener) {
		if (!sdkInitialized) {
			throw new RuntimeException("please init sdk first!");
		}
		// Missing arguments are reported to the listener with ERROR_DOWNLOAD_OTHER instead of
		// being thrown.
		if (TextUtils.isEmpty(bookCode) || TextUtils.isEmpty(sign)) {
			listener.onError(bookCode, IDownloadListener.ERROR_DOWNLOAD_OTHER, "bookCode and sign should not be null");
			ViewerUtils.logError("EllaReaderApi", "bookCode, sign should not be null");
			return;
		}

		// A book already complete under the current downloadZipMode finishes at once, with no
		// onStart or onProgress.
		if (checkIsDownloaded(bookCode, downloadZipMode)) {
			listener.onFinish(bookCode);
			ViewerUtils.logError("EllaReaderApi", "this book is download already");
			return;
		}
		// DownloadCallback is one shared instance, so a second startDownload overwrites the
		// bookCode and listener of any earlier one.
		DownloadCallback callback = DownloadCallback.SingletonHolder.instance;
		callback.bookCode = bookCode;
		callback.listener = listener;
		// create is true, so the aspect ratio comes from the device type and not from a partly
		// downloaded book folder.
		Bundle bundle = buildReaderBundle(appContext, bookCode, rootPath, sign, true);
		ViewerUtils.SingletonHolder.instance.initViewer(activity, callback, bundle);
	}

	/**
	 * 暂停下载书籍
	 */
	public void stopDownload() {
		DownloadCallback callback = DownloadCallback.SingletonHolder.instance;
		// Acts on the one shared DownloadCallback, so it pauses whichever book startDownload set
		// last.
		callback.pauseDownload();
	}

	/**
	 * 开始阅读书籍
	 *
	 * @param context  上下文
	 * @param bookCode 书Id
	 * @param sign     接口下行随机码
	 * @param callback 阅读相关回调
	 */
	public void startReader(Context context, String bookCode, String sign, IEllaReaderUse callback) {
		if (!sdkInitialized) {
			throw new RuntimeException("please init sdk first!");
		}
		if (context == null) {
			callback.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "context should not be null");
			ViewerUtils.logError("EllaReaderApi", "context should not be null");
			return;
		}
		if (TextUtils.isEmpty(bookCode)) {
			callback.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "bookCode should not be null");
			ViewerUtils.logError("EllaReaderApi", "bookCode should not be null");
			return;
		}
		if (TextUtils.isEmpty(sign)) {
			callback.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "sign should not be null");
			ViewerUtils.logError("EllaReaderApi", "sign should not be null");
			return;
		}

		if (callback == null) {
			ViewerUtils.logError("EllaReaderApi", "IEllaReaderUse should not be null");
			return;
		}

		// Reading needs a complete download under the current downloadZipMode;
		// ELLA_ERROR_NOT_DOWNLOAD tells the caller to download first.
		if (!checkIsDownloaded(bookCode, downloadZipMode)) {
			callback.onError(IEllaReaderUse.ELLA_ERROR_NOT_DOWNLOAD, "the book:[" + bookCode + "] is not download, please download first");
			ViewerUtils.logError("EllaReaderApi", "the book:[" + bookCode + "] is not download, please download first");
			return;
		}

		//防止重复启动Reader
		long now = System.currentTimeMillis();
		// Attempts within one second of the last accepted one return with no callback: after a
		// start at 1000 ms, one at 1800 ms is dropped and one at 2000 ms goes on. The time is
		// stored before the readerActive check, so an attempt refused there still restarts the
		// window.
		if (now - lastReaderStartTime < 1000) {
			ViewerUtils.logError("EllaReaderApi", "EllaReaderActivity start interval time too short");
			return;
		}
		lastReaderStartTime = now;

		if (readerActive) {
			String errMessage = "EllaReaderActivity is active, should exit first...";
			callback.onError(IEllaReaderUse.ELLA_ERROR_OTHER, errMessage);
			ViewerUtils.logError("EllaReaderApi", errMessage);
			return;

		}
		SecretKeyProvider.log("EllaReaderApi", SecretKeyProvider.readerStartMessage);
		SecretKeyProvider.log("EllaReaderApi", "EllaReaderActivity start Read...");
		ViewerUtils.logInfo("EllaReaderApi", "EllaReaderActivity start Read...");
		// Saved before startActivity, so it is already in place when the reader starts.
		readerCallback = callback;
		//把下载暂停
		DownloadCallback.SingletonHolder.instance.pauseDownload();
		Intent in = new Intent(context, EllaReaderActivity.class);
		// A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to
		// start an activity.
		if (!(context instanceof Activity)) {
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		//阅读环境参数
		Bundle bundle = buildReaderBundle(appContext, bookCode, rootPath, sign, false);
		in.putExtras(bundle);
		context.startActivity(in);
	}

	/**
	 * 准备阅读环境
	 *
	 * @param context  上下文
	 * @param bookCode 书id
	 * @param rootPath 书所在文件夹
	 * @param sign     接口下行随机码
	 * @param create   是否根据手机分辨率决定宽高比
	 * @return 阅读环境信息的Bundle
	 */
	public final Bundle buildReaderBundle(Context context, String bookCode, File rootPath, String sign, boolean create) {

		//保证Reader打开后屏幕清晰，在进入前进行一些参数设置
		ViewerUtils instance = ViewerUtils.SingletonHolder.instance;
		// The book folder decides the ratio first: Iphone2208/json.txt gives 2, otherwise
		// Iphone1334/json.txt gives 16/9 (about 1.78), otherwise 0 marks the book as not ready.
		float aspectRatio = 0f;
		File bookDir = new File(rootPath, bookCode);
		File bookChild2208Dir = new File(bookDir, "Iphone2208");
		boolean bookIs2208 = new File(bookChild2208Dir, "json.txt").exists();
		if (bookIs2208) {
			aspectRatio = 2f;
		} else {
			File bookChild1334Dir = new File(bookDir, "Iphone1334");
			boolean bookIs1334 = new File(bookChild1334Dir, "json.txt").exists();
			if (bookIs1334) {
				aspectRatio = 16f / 9f;
			}
		}
		//如果aspectRatio为0，说明书还未下载或者下载不完整
		boolean bookNotReady = aspectRatio == 0.0;
		//宽高比为1,说明是普通的iphone，宽高比为2，说明是iphoneX
		if (bookNotReady || create) {
			// When the book is not ready or create is true, the folder result is replaced by the
			// device type: 2 for Iphone2208, else 1. With create false and a downloaded Iphone1334
			// book the ratio stays 16/9; with create true it is always 1 or 2. The call sets
			// instance.deviceType, which the next line reads.
			instance.getDeviceType(context);
			if (TextUtils.equals(instance.deviceType, "Iphone2208")) {
				aspectRatio = 2f;
			} else {
				aspectRatio = 1f;
			}
		}


		Bundle bundle = new Bundle();
		//书所在目录
		bundle.putString("bookPath", new File(rootPath, bookCode).getAbsolutePath());
		bundle.putString("bookCode", bookCode);
		bundle.putInt("page", 1);

		// When MemAvailable reads as -1, the value is estimated as 90% of MemFree plus Cached.
		long size = MemInfoReader.readMemInfo("MemAvailable");
		if (size == -1) {
			//获取手机可用内存
			size = (MemInfoReader.readMemInfo("MemFree") + MemInfoReader.readMemInfo("Cached")) * 9 / 10;
		}
		// Scaled by another 0.9 and divided by 1024 twice; for example a size of 4194304 gives
		// 3.6.
		float deviceMemorySize = size * 0.9f / 1024f / 1024f;
		bundle.putFloat("memorySize", deviceMemorySize);
		// The dimensions are cached on the ViewerUtils singleton and reused once set. Width is the
		// longer side: 2208x1242 for Iphone2208, else 1334x750.
		int[] showDimensions = instance.cachedArray;
		if (showDimensions == null) {
			if (TextUtils.equals(instance.getDeviceType(context), "Iphone2208")) {
				instance.cachedArray = new int[]{2208, 1242};
			} else {
				instance.cachedArray = new int[]{1334, 750};
			}
			showDimensions = instance.cachedArray;
		}
		int screenWidth = showDimensions[0];
		int screenHeight = showDimensions[1];
		bundle.putInt("width", screenWidth);
		bundle.putInt("height", screenHeight);
		//宽高比
		bundle.putFloat("aspectRatio", aspectRatio);
		//适配策略，宽高比大于1.8时以宽为标准，否则根据高适配
		String resolutionPolicy = aspectRatio > 1.8f ?
				"FIXED_WIDTH" :
				"FIXED_HEIGHT";
		// Of the possible ratios 1, 16/9 and 2, only 2 is above 1.8, so only that case uses
		// FIXED_WIDTH.
		bundle.putString("resolutionPolicy", resolutionPolicy);
		//图片预加载模式
		bundle.putByte("preloadMode", (byte) 0);
		bundle.putInt("linkMode", linkMode);
		//下载类型
		bundle.putByte("downloadZipMode", downloadZipMode);
		// userInfo packs the package name, the signature MD5 from ViewerUtils and sign into one
		// JSON-formatted string.
		bundle.putString("userInfo", String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\", \"sign\":\"%s\"}",
				context.getPackageName(), instance.getSignatureMd5(context), sign));
		bundle.putString("sign", sign);

		// Null when no custom domain was set; refreshReader then skips setDownloadDomainUrl.
		bundle.putString("downloadDomainUrl", customDomainUrl);
		return bundle;
	}

	/**
	 * 更新StartReader阅读环境
	 */
	public void refreshReader(Context context, String bookCode, String sign) {
		// Uses create=false, so a downloaded book's folder decides the ratio. Each bundle value is
		// read back below and passed to QuanoZoViewer.
		Bundle bundle = buildReaderBundle(context, bookCode, rootPath, sign, false);
		// initLib is called before any of the setters below.
		QuanoZoViewer.initLib(context);

		//参数设置，充分利用手机的显示区域
		QuanoZoViewer.initResource(bundle.getInt("width"),
				bundle.getInt("height"),
				bundle.getFloat("aspectRatio"));
		QuanoZoViewer.setResolutionPolicy(bundle.getString("resolutionPolicy"));
		QuanoZoViewer.setPreloadMode(bundle.getByte("preloadMode"));
		QuanoZoViewer.setDeviceMemorySize(bundle.getFloat("memorySize"));

		QuanoZoViewer.setBookPath(bundle.getString("bookPath"),
				bundle.getInt("page"));
		//设置接口环境
		QuanoZoViewer.setServerMode(bundle.getInt("linkMode"));
		QuanoZoViewer.setUserDataInfomation(bundle.getString("userInfo"));
		QuanoZoViewer.setSign(bundle.getString("sign"));
		//资源下载类型
		QuanoZoViewer.setReadBookZipType(bundle.getByte("downloadZipMode"));
		// 设置自定义的domainurl
		String downDomainUrl = bundle.getString("downloadDomainUrl");
		if (!TextUtils.isEmpty(downDomainUrl)) {
			QuanoZoViewer.setDownloadDomainUrl(downDomainUrl);
		}
		//手绘存储的文件夹路径
		QuanoZoViewer.setDrawFilePath(bundle.getString("bookPath") + File.separator + "drawPath");
		// The same hashed code that getDeviceId returns.
		String deviceId = SdkUtils.getDeviceCode(context);
		//最后执行启动语句
		QuanoZoViewer.start(deviceId);
	}

	/**
	 * 根据bookId检查相应的资源是否已经下载完整
	 *
	 * @param bookId  书籍的id
	 * @param zipMode 下载模式
	 * @return true则下载完毕，反之未下载完整
	 */
	public boolean checkIsDownloaded(String bookId, int zipMode) {
		if (!sdkInitialized) {
			throw new RuntimeException("please init sdk first!");
		}
		//判断包的完整性
		boolean isFull;
		// Prefers the Iphone1334 folder and falls back to Iphone2208 only when the first does not
		// exist; this local variable shadows the rootPath field.
		File rootPath = new File(this.rootPath + File.separator + bookId + File.separator + "Iphone1334");
		if (!rootPath.exists()) {
			rootPath = new File(this.rootPath + File.separator + bookId + File.separator + "Iphone2208");
		}
		// With zipMode 1, a lone root/abc.zip is enough for book abc to count as downloaded, even
		// with no folder for it; with zipMode 0, both files are required.
		if (zipMode != 0) {
			File zipFile = new File(rootPath, "json.txt");
			File zipFileBundle = new File(this.rootPath, bookId + ".zip");
			isFull = zipFile.exists() || zipFileBundle.exists();
		} else {
			File zipFile = new File(rootPath, "index.json");
			File zipFile4normal = new File(rootPath, "page" + File.separator + "page1.zip");
			isFull = zipFile.exists() && zipFile4normal.exists();
		}
		return isFull;
	}


	/**
	 * 解压书籍元包
	 *
	 * @param activity 用于初始化解压库
	 * @param source   元包路径
	 * @param dest     解压路径
	 * @param listener 解压结果回调
	 */
	public void decompressionQuanoZo(final Activity activity, final String source,
									  final String dest, final IDecompressionListener listener) {
		// The work runs inside a Runnable given to TaskExecutor, and the listener is called from
		// that Runnable.
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				// Library and JNI setup run on every call, before the arguments are checked.
				QuanoZoViewer.initLib(activity);
				//加载底层so库
				QuanoZoViewer.initJNI(activity, activity.getAssets());
				// Error code 1 covers empty paths and a missing source file; code 2 is any
				// non-zero result from decompressFile.
				if (TextUtils.isEmpty(source) || TextUtils.isEmpty(dest)) {
					if (listener != null) {
						listener.onFail(dest, source, 1);
						return;
					}
				}
				if (!new File(source).exists()) {
					if (listener != null) {
						listener.onFail(dest, source, 1);
						return;
					}
				}
				int ret = QuanoZoViewer.decompressFile(source, dest);
				if (listener != null) {
					ViewerUtils.logInfo("EllaReaderApi", "decompression ret=" + ret);
					if (ret == 0) {
						// The reported file is the source path without its extension, not dest:
						// "/sdcard/book.zip" gives "/sdcard/book". A file name with no '.' has no
						// extension, so the source path is kept whole.
						int dot = source.lastIndexOf(".");
						String dest0 = dot > source.lastIndexOf(File.separator) ? source.substring(0, dot) : source;
						ViewerUtils.logInfo("EllaReaderApi", "decompression dest=" + dest0 + ",file exist=" + new File(dest0).exists());
						listener.onSuccess(dest, source, new File(dest0));
					} else {
						listener.onFail(dest, source, 2);
					}
				}
			}
		});
	}

	/**
	 * 获取资源存储路径的根目录
	 */
	public File getRootPath() {
		return rootPath;
	}

	/**
	 * 设置下载zip的文件夹
	 */
	public EllaReaderApi setRootPath(String rootPath) {
		// Empty input is ignored and the current root is kept; a root set here before init
		// survives init.
		if (!TextUtils.isEmpty(rootPath)) {
			File p = new File(rootPath);
			if (!p.exists()) {
				p.mkdirs();
			}
			this.rootPath = p;
		}
		return this;
	}

	/**
	 * 获取app作用域的Context
	 */
	public Context getApplicationContext() {
		// Throws instead of returning null, so use before init fails at once.
		if (appContext == null) {
			throw new RuntimeException("please init sdk first!");
		}
		return appContext;
	}

	/**
	 * 手动设置请求的服务器环境
	 */
	public EllaReaderApi setLinkMode(int linkMode) {
		this.linkMode = linkMode;
		return this;
	}

	/**
	 * 获取服务器环境
	 */
	public int getLinkMode() {
		return linkMode;
	}

	public EllaReaderApi setDownloadZipMode(int downloadZipMode) {
		// The cast keeps only the low 8 bits, so 257 becomes 1.
		this.downloadZipMode = (byte) downloadZipMode;
		return this;
	}

	public byte getDownloadZipMode() {
		return downloadZipMode;
	}

	/**
	 * 本次设备机器码，可以调用SDK提供的方法获取
	 *
	 * @return 生成的机器码
	 */
	public String getDeviceId(Context context) {
		return SdkUtils.getDeviceCode(context);
	}

	/**
	 * 设置自定义的domain网址
	 */
	public EllaReaderApi setCustomDomainUrl(String request) {
		customDomainUrl = request;
		return this;
	}

	/**
	 * 获取自定义的domain网址
	 */
	public String getCustomDomainUrl() {
		return customDomainUrl;
	}
}
