/*
 * Serves web requests from local copies of files listed in a JSON config whose entries carry url,
 * md5 and localPath, and prefetches those copies into app storage. updateOfflineConf sets
 * FILE_DATA_PATH, makes sure the remote config file is on disk (downloading it if needed), then
 * calls preDealData. preDealData parses both the bundled and the downloaded config on a pool
 * thread and prefetches the common group. The other preDealUpdateJson overloads record the current
 * course position or transition page and prefetch that group. checkOffline then searches the
 * common, courselist, usercenter and respage groups in that order, and the first match yields a
 * response read from disk or from bundled assets.
 */
package com.tencent.abcmouse.web;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.SimpleDownloader;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.upload.common.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A process-wide singleton: the parsed lists, the current position fields and the static path and
 * flags are shared by every caller and by the background parse task.
 */
public class OfflineManager
{
	public static final String TAG = "OfflineManager";
	private static OfflineManager instance = null;

	// 文件落地路径
    public static String FILE_DATA_PATH;

	// 线上json配置路径
	public static final String SVR_OFFLINE_CONF_URL = "https://config.example/cc/offline.conf.json";

    /**
     * Read once, when the class is initialized, so later changes to the config are not seen. A
     * value of "0" (any case) turns interception off; the default "1" leaves it on.
     */
    public static boolean STOP_OFFLINE = ABCWnsConfigParser.getStringConfig("GlobalComm", "OfflineSwitch", "1").equalsIgnoreCase("0");

	//线上离线包更新成功，离线包文件可用，认为离线包可用将加载离线包
    private static boolean OFFLINE_CONFIG_FILE_AVAILABLE = true;

	/**
	 * Lists parsed from the bundled config. They are the baseline for md5 comparison in
	 * preDealUpdateJson() and the lookup source in checkOffline when isUserLocalFull is set.
	 */
	private JSONArray mAssetsCommonOfflineList;
	private JSONObject mAssetsCourselistOfflineList;
	private JSONObject mAssetsRespageOfflineList;
	private JSONArray mAssetsUCOfflineList;
	private JSONObject mAssetsOfflineJson;

	/**
	 * Lists parsed from the downloaded config, or from the bundled one when the download cannot be
	 * read. checkOffline searches these by default and they stay null until preDealData finishes.
	 */
	private JSONArray mUpdateCommonOfflineList;
	private JSONObject mUpdateCourselistOfflineList;
	private JSONObject mUpdateRespageOfflineList;
    private JSONArray mUpdateUCOfflineList;
    private JSONObject mUpdateOfflineJson;

	/**
	 * Last path segment of the remote config URL; the downloaded config is looked up as
	 * FILE_DATA_PATH + "/" + this name.
	 */
	private String mLocalFileName = "";

	// 存储空间不足标志
	private boolean isUserLocalFull = false;

	// 当前courselist的level/lesson
	private int mCurrentLevel;
	/**
	 * Set by preDealUpdateJson(int, int) and read by checkOffline to pick the courselist group.
	 * Until set they are 0, so the lookup keys are "level0" and "lesson0".
	 */
	private int mCurrentLesson;
    // 过度页字段
    private String mCurrentType;
    /**
     * Set by preDealUpdateJson(String, String). Until then the respage lookup in checkOffline
     * finds no match, because a null result or an exception there ends in the catch.
     */
    private String mCurrentTopic;

	// 类型
	public static final int TYPE_COMMON = 1;
	public static final int TYPE_COURSELIST = 2;
	public static final int TYPE_RESPAGE = 3;
	// 当前https头部
	public static final String HTTPS_HEADER = "https:";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private OfflineManager()
	{
		Logger.debug(TAG, "isUserLocalFull:" + isUserLocalFull);
	}

	public static OfflineManager getInstance()
	{
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both passed the outer check from each creating an instance.
		if (instance == null)
		{
			synchronized (OfflineManager.class)
			{
				if (instance == null)
				{
					instance = new OfflineManager();
				}
			}
		}
		return instance;
	}

    /**
     * updateOfflineConf
     */
    public void updateOfflineConf()
    {
        // Must run before the other methods, because every local path here is built from
        // FILE_DATA_PATH, which is assigned just below.
        Logger.debug(TAG, "try updateOfflineConf");

        //文件存储根路径
        FILE_DATA_PATH = StoragePaths.getOfflineDir(GlobalContext.getContext());
        //创建文件根节点
        if (!FileUtils.isFileExist(FILE_DATA_PATH))
        {
            try
            {
                File dirFlie = new File(FILE_DATA_PATH);
                dirFlie.mkdirs();
            }
            catch (Exception e)
            {
                Logger.warn(TAG,"mkdirs exception = " + e);
            }
        }
        else
        {
            Logger.debug(TAG,"file root exist");
        }

        Logger.debug(TAG,"FILE_DATA_PATH:" + FILE_DATA_PATH);

        // The config value is the download URL of the remote offline config and is also the source
        // of mLocalFileName.
        final String offlineConf = ABCWnsConfigParser.getStringConfig("StaticFile", "WebviewJSCache", "");
        Logger.debug(TAG,"offlineConf:" + offlineConf);

        // Keeps only the text after the last slash: "a/b/conf.json" gives "conf.json".
        mLocalFileName = offlineConf.substring(offlineConf.lastIndexOf("/")+1);
        Logger.debug(TAG,"fileName:" + mLocalFileName);
        //存在判断是否已经下过
        if (FileUtils.isFileExist(FILE_DATA_PATH + "/"+ mLocalFileName))
        {
            Logger.debug(TAG,"file still exist,do no need update");
            OFFLINE_CONFIG_FILE_AVAILABLE = true;
            preDealData();
        }
        else
        {
            // The download target is the directory. OFFLINE_CONFIG_FILE_AVAILABLE starts true, so
            // checkOffline runs while this is in flight, but the lists are still null and every
            // lookup returns null.
            SimpleDownloader.getInstance().download(offlineConf, FILE_DATA_PATH, new SimpleDownloader.OnDownloadListener()
            {
                @Override
                public void onDownloadSuccess(String fileName)
                {
                    Logger.debug(TAG,"updateOfflineConf success : " + fileName);
                    preDealData();
                    OFFLINE_CONFIG_FILE_AVAILABLE = true;
                }
                @Override
                public void onDownloading(int progress)
                {
                }
                @Override
                public void onDownloadFailed()
                {
                    Logger.debug(TAG,"updateOfflineConf failed");
                    // Once false, checkOffline returns null for every URL until a later
                    // updateOfflineConf succeeds.
                    OFFLINE_CONFIG_FILE_AVAILABLE = false;
                }
            });
        }
    }

	/**
	 * Parsing runs on TaskPool, so callers return at once and the list fields fill in later. Any
	 * exception, for example a config without a "list" object, ends the task and leaves the fields
	 * that come after it unassigned.
	 */
	private void preDealData()
	{
		//线上线下json解析，预下载离线资源
        TaskPool.execute(()-> {
            try
            {
                //异步任务解析json
                // 解析asset中offineJson
                String assetsFileString = loadFileFromAssetToString("/offline.conf.json");
                // An unreadable bundled config gives an empty string, and new JSONObject("")
                // throws, so nothing is parsed in that case.
                mAssetsOfflineJson = new JSONObject(assetsFileString);
                mAssetsCommonOfflineList = mAssetsOfflineJson.optJSONObject("list").optJSONArray("common");
                mAssetsCourselistOfflineList = mAssetsOfflineJson.optJSONObject("list").optJSONObject("courselist");
                mAssetsRespageOfflineList = mAssetsOfflineJson.optJSONObject("list").optJSONObject("respage");
                mAssetsUCOfflineList = mAssetsOfflineJson.optJSONObject("list").optJSONArray("usercenter");

                //SD卡中有用户下载更新后的offlineJson
                String sdcardFileString = loadFileFromSDCardToString(FILE_DATA_PATH + "/" + mLocalFileName);
                // A failed read returns an empty string, in which case the bundled config is
                // used instead.
                mUpdateOfflineJson = TextUtils.isEmpty(sdcardFileString) ? null : new JSONObject(sdcardFileString);
                if(mUpdateOfflineJson == null)
                {
                    mUpdateOfflineJson = new JSONObject(loadFileFromAssetToString("/offline.conf.json"));
                }
                mUpdateCommonOfflineList = mUpdateOfflineJson.optJSONObject("list").optJSONArray("common");
                mUpdateCourselistOfflineList = mUpdateOfflineJson.optJSONObject("list").optJSONObject("courselist");
                mUpdateRespageOfflineList = mUpdateOfflineJson.optJSONObject("list").optJSONObject("respage");
                mUpdateUCOfflineList = mUpdateOfflineJson.optJSONObject("list").optJSONArray("usercenter");

                //线上线下json解析，预下载离线资源
                Logger.debug(TAG, "mAssetsOfflineJson.time:" + mAssetsOfflineJson.optString("time") + " mUpdateOfflineJson.time:" + mUpdateOfflineJson.optString("time"));
                // Only the common group is prefetched here. The courselist, respage and usercenter
                // groups wait for their own explicit calls.
                preDealUpdateJson();
            }
            catch (Exception e)
            {
                Logger.warn(TAG,"exception = " + e);
            }
        });
	}

	/**
	 * Each byte is masked to 0..255 and 0x100 is added, so it prints as three hex digits, and
	 * dropping the first digit leaves two zero-padded digits. For example, 0x0a gives 266, then
	 * "10a", then "0a", and -1 gives 511, then "1ff", then "ff".
	 */
	private static String convertHashToString(byte[] md5Bytes)
	{
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++)
		{
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toLowerCase();
	}

	/**
	 * 预拉取 uc
	 */
	public void preDealUCUpdateJson()
    {
		Logger.debug(TAG, "preDealUpdateJson| UC");
		// If this runs before preDealData has assigned the list, length() throws a
		// NullPointerException, which is caught, so nothing is fetched.
		JSONArray updateUCArr = mUpdateUCOfflineList;

        try
        {
            for(int i = 0; i < updateUCArr.length(); i ++)
            {
                JSONObject item = updateUCArr.getJSONObject(i);
                // Only the directory part of localPath is appended, so the download target is that
                // directory. The existence check uses the full file path, so once the file exists
                // this item is not fetched again.
                String storeFilePath = FILE_DATA_PATH + getDir(item.optString("localPath"));
                if (!FileUtils.isFileExist(FILE_DATA_PATH + item.optString("localPath")))
                {
                    // The "https:" prefix is concatenated directly, so url entries stored without
                    // a scheme and starting with two slashes become full https addresses.
                    // Downloads are fire-and-forget and only logged.
                    SimpleDownloader.getInstance().download(HTTPS_HEADER + item.optString("url"), storeFilePath, new SimpleDownloader.OnDownloadListener()
                    {
                        @Override
                        public void onDownloadSuccess(String fileName)
                        {
                            Logger.debug(TAG, "onDownloadSuccess:" + fileName);
                        }

                        @Override
                        public void onDownloading(int progress)
                        {

                        }

                        @Override
                        public void onDownloadFailed()
                        {
                            Logger.debug(TAG, "onDownloadFailed");
                        }
                    });
                }
                else
                {
                    Logger.debug(TAG, "storeFilePath exist : " + storeFilePath);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 静默更新课程列表
     */
    public void preDealUpdateJson(int level, int lesson)
    {
        Logger.debug(TAG, "preDealUpdateJson| courselist level:" + level + " lesson:" + lesson);
        // The position is stored before the lookup, so checkOffline uses the new level and lesson
        // even when prefetching finds nothing.
        mCurrentLevel = level;
        mCurrentLesson = lesson;
        try
        {
            // Keys as checkOffline reads them: level 2, lesson 5 looks up ["level2"]["lesson5"]. A
            // missing level throws a NullPointerException, which is caught, so nothing is fetched.
            JSONArray updateCourselistArr = mUpdateCourselistOfflineList.optJSONObject("level" + level).optJSONArray("lesson" + lesson);
            if (updateCourselistArr != null)
            {
                for(int i = 0; i < updateCourselistArr.length(); i ++)
                {
                    JSONObject item = updateCourselistArr.getJSONObject(i);
                    String storeFilePath = FILE_DATA_PATH + getDir(item.optString("localPath"));
                    //已存在文件时不拉取
                    if (!FileUtils.isFileExist(FILE_DATA_PATH + item.optString("localPath")))
                    {
                        SimpleDownloader.getInstance().download(HTTPS_HEADER + item.optString("url"), storeFilePath, new SimpleDownloader.OnDownloadListener()
                        {
                            @Override
                            public void onDownloadSuccess(String fileName)
                            {
                                Logger.debug(TAG, "onDownloadSuccess:" + fileName);
                            }

                            @Override
                            public void onDownloading(int progress)
                            {
                            }

                            @Override
                            public void onDownloadFailed()
                            {
                                Logger.debug(TAG, "onDownloadFailed");
                            }
                        });
                    }
                    else
                    {
                        Logger.debug(TAG, "storeFilePath exist : " + storeFilePath);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * 静默更新过渡页
	 */
	public void preDealUpdateJson(String type, String topic)
	{
        Logger.debug(TAG, "preDealUpdateJson| respage " + type + "-" + topic);
		// The type and topic are stored first for the same reason: checkOffline reads them whether
		// or not the lookup below succeeds.
		mCurrentType = type;
		mCurrentTopic = topic;
		try
		{
		    // A null list, which happens before preDealData finishes, skips prefetching without
		    // logging anything. A missing type or topic is logged as a warning.
		    if(mUpdateRespageOfflineList != null)
            {
                JSONObject typeJSONObject = mUpdateRespageOfflineList.optJSONObject(mCurrentType);
                if(typeJSONObject != null)
                {
                    JSONArray updateArr = typeJSONObject.optJSONArray(mCurrentTopic);
                    if(updateArr != null)
                    {
                        for(int i = 0; i < updateArr.length(); i ++)
                        {
                            JSONObject item = updateArr.getJSONObject(i);
                            String storeFilePath = FILE_DATA_PATH + getDir(item.optString("localPath"));
                            //已存在文件时不拉取
                            if (!FileUtils.isFileExist(FILE_DATA_PATH + item.optString("localPath")))
                            {
                                SimpleDownloader.getInstance().download(HTTPS_HEADER + item.optString("url"), storeFilePath, new SimpleDownloader.OnDownloadListener()
                                {
                                    @Override
                                    public void onDownloadSuccess(String fileName)
                                    {
                                        Logger.debug(TAG, "onDownloadSuccess:" + fileName);
                                    }

                                    @Override
                                    public void onDownloading(int progress)
                                    {
                                    }

                                    @Override
                                    public void onDownloadFailed()
                                    {
                                        Logger.debug(TAG, "onDownloadFailed");
                                    }
                                });
                            }
                            else
                            {
                                Logger.debug(TAG, "storeFilePath exist : " + storeFilePath);
                            }
                        }
                    }
                    else
                    {
                        Logger.warn(TAG, "updateArr is null");
                    }
                }
                else
                {
                    Logger.warn(TAG, "currentTypeJSONObject is null");
                }
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 静默更新Common
	 */
	public void preDealUpdateJson()
	{
		// Pairs each update item with the bundled item that has the same url. Update items that
		// have no bundled counterpart are neither downloaded here nor marked localAvailable.
		Logger.debug(TAG, "preDealUpdateJson| common");
		JSONArray updateCommonArr = mUpdateCommonOfflineList;
		JSONArray assetCommonArr = mAssetsCommonOfflineList;
		try
		{
			for (int i = 0; i < updateCommonArr.length(); i++)
			{
				JSONObject updateItem = updateCommonArr.getJSONObject(i);//更新json的item
				for (int j = 0; j < assetCommonArr.length(); j++)
				{
					JSONObject assetItem = assetCommonArr.getJSONObject(j);//asset json的item

					// Compares every pair of items, so the cost is the product of the two list
					// lengths.
					if (TextUtils.equals(updateItem.optString("url"), assetItem.optString("url")))
					{
						if (TextUtils.equals(updateItem.optString("md5"), assetItem.optString("md5")))
						{
							// Marks the update item in memory only. doCheckOfflineItem reads this
							// flag to serve the bundled asset when no disk copy exists.
							updateItem.put("localAvailable", "1");//线上和线下的json相等 ，这个标志位用于回退
						}
						else
						{
							// 预拉取
							String storeFilePath = FILE_DATA_PATH + getDir(updateItem.optString("localPath"));
							if (!FileUtils.isFileExist(FILE_DATA_PATH + updateItem.optString("localPath")))
							{
								SimpleDownloader.getInstance().download(HTTPS_HEADER + updateItem.optString("url"), storeFilePath, new SimpleDownloader.OnDownloadListener()
								{
									@Override
									public void onDownloadSuccess(String fileName)
									{
										Logger.debug(TAG, "onDownloadSuccess:" + fileName);
									}

									@Override
									public void onDownloading(int progress)
									{
									}

									@Override
									public void onDownloadFailed()
									{
										Logger.debug(TAG, "onDownloadFailed");
									}
								});
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null return means no local copy applies and the request goes to the network. Checking
	 * stops at the first group item whose url matches and produces a response.
	 */
	public WebResourceResponse checkOffline(String url)
	{
        Logger.info(TAG,"STOP_OFFLINE=" + STOP_OFFLINE);
        //检查
        if(STOP_OFFLINE)
        {
            Logger.debug(TAG, "return intercept by STOP_OFFLINE");
            return null;
        }

        if (!OFFLINE_CONFIG_FILE_AVAILABLE)
        {
            Logger.error(TAG, "OFFLINE_CONFIG_FILE_AVAILABLE:" + OFFLINE_CONFIG_FILE_AVAILABLE);
            return null;
        }

		WebResourceResponse returnRsp;
		// common
		JSONArray commonArr = mUpdateCommonOfflineList;
		//存储空间已满
        if (isUserLocalFull)
        {
            commonArr = mAssetsCommonOfflineList;
        }
		if (commonArr != null)
		{
			try
			{
				int len = commonArr.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject item = commonArr.getJSONObject(i);//线上json item
					returnRsp = doCheckOfflineItem(url, item);
					if (returnRsp != null)
					{
						Logger.debug(TAG, "common find rsp and return ");
						return returnRsp;
					}
				}
			}
			catch (Exception e)
			{
				Logger.error(TAG, "common conf find exception");
				e.printStackTrace();
			}
		}
		// courselist
		JSONObject courseJSON = mUpdateCourselistOfflineList;
		if (isUserLocalFull)
		{
			courseJSON = mAssetsCourselistOfflineList;
		}
		if (courseJSON != null)
		{
			try
			{
				// A missing level or lesson makes this line throw a NullPointerException. The
				// empty catch below swallows it without logging, and the search moves on to
				// usercenter.
				JSONArray courselistArr = courseJSON.optJSONObject("level" + mCurrentLevel).optJSONArray("lesson" + mCurrentLesson);
				int len = courselistArr.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject item = courselistArr.getJSONObject(i);
					returnRsp = doCheckOfflineItem(url, item);
					if (returnRsp != null)
					{
						Logger.debug(TAG, "courselist find rsp and return ");
						return returnRsp;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		//usercenter
        JSONArray ucJSON = mUpdateUCOfflineList;
        if (isUserLocalFull)
        {
            ucJSON = mAssetsUCOfflineList;
        }
        if (ucJSON != null)
        {
            try
            {
                int len = ucJSON.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject item = ucJSON.getJSONObject(i);
                    returnRsp = doCheckOfflineItem(url, item);
                    if (returnRsp != null)
                    {
                        Logger.debug(TAG, "UC find rsp and return ");
                        return returnRsp;
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(TAG, "UC conf find exception");
                e.printStackTrace();
            }
        }
		// 过渡页
		JSONObject tranHtml = mUpdateRespageOfflineList;
		if (isUserLocalFull)
		{
			tranHtml = mAssetsRespageOfflineList;
		}
		if (tranHtml != null)
		{
			try
			{
				// Same rule as courselist: a missing type or topic, including unset ones, throws
				// and is swallowed silently before respage is searched.
				JSONArray tranArr = tranHtml.optJSONObject(mCurrentType).optJSONArray(mCurrentTopic);
				int len = tranArr.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject tranItem = tranArr.getJSONObject(i);
					returnRsp = doCheckOfflineItem(url, tranItem);
					if (returnRsp != null)
					{
						Logger.error(TAG, "respage find rsp and return ");
						return returnRsp;
					}
				}
			}
			catch (Exception e)
			{

			}
		}
        return null;
	}

	/**
	 * Matching is by substring, so any request URL that contains the item's url matches it. An md5
	 * of "-1" turns the entry off.
	 */
	private WebResourceResponse doCheckOfflineItem(String url, JSONObject item)
	{
		WebResourceResponse returnRsp = null;
		if (url.contains(item.optString("url")))
		{
			Logger.debug(TAG, "url match : " + url);
			if (!TextUtils.equals(item.optString("md5"), "-1"))
			{
				boolean sdcardUserful = FileUtils.isFileExist(FILE_DATA_PATH + item.optString("localPath"));
				Logger.debug(TAG, "md5:" + item.optString("md5") + " localAvailable:" + item.optString("localAvailable") + " localpath:" + item.optString("localPath") + " sdcarduserful:" + sdcardUserful);
				//sdcard有 加载线上  同时线下可用 可回退
                if (sdcardUserful)
				{
					Logger.debug(TAG, "loadJsFromSDCardToWebRes");
					//对比md5是否和json一致
					if (TextUtils.equals(fileToMD5(FILE_DATA_PATH + item.optString("localPath")), item.optString("md5")))
					{
						returnRsp = loadJsFromSDCardToWebRes(url, FILE_DATA_PATH + item.optString("localPath"));
					}
					else
					{
						Logger.debug(TAG, "MD5 incorrect load data by default");
					}
				}
				//sdcard无 加载缺省包
                else if (TextUtils.equals(item.optString("localAvailable"), "1"))
				{
					Logger.debug(TAG, "loadJsFromAssetToWebRes");
					returnRsp = loadJsFromAssetToWebRes(url, item.optString("localPath"));
				}
				else
				{
					Logger.debug(TAG, "load data by default");
				}
			}
			else
			{
				Logger.debug(TAG, "load data by default");
			}
		}
		return returnRsp;
	}

	/**
	 * Returns filePath with its final segment removed: "js/lib/a.js" gives fileName "a.js" and dir
	 * "js/lib/". A path with no slash gives an empty dir.
	 */
	private String getDir(String filePath)
	{
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		String dir = filePath.replace(fileName, "");
		Logger.debug(TAG, "dir:" + dir + " fileName:" + fileName);
		return dir;
	}

	/**
	 * The MIME type is always text/javascript in utf-8, whatever the file holds. The open stream
	 * is handed to the response and is not closed here.
	 */
	private WebResourceResponse loadJsFromSDCardToWebRes(
		String url, String filePath)
	{
		Logger.debug(TAG, "shouldInterceptRequest:" + url + " path:" + filePath);
		InputStream inputStream = null;
		WebResourceResponse rsp = null;
		try
		{
			inputStream = new FileInputStream(filePath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (inputStream != null)
		{
            rsp = new WebResourceResponse("text/javascript", "utf-8", inputStream);
        }
		else
		{
			Logger.debug(TAG, "inputStream is null");
		}
		return rsp;
	}

	private WebResourceResponse loadJsFromAssetToWebRes(String url, String filePath)
	{
        Logger.debug(TAG, "shouldInterceptRequest:" + url + " path:" + filePath);
        InputStream inputStream = null;
        WebResourceResponse rsp = null;
        try
        {
            // The same localPath that follows FILE_DATA_PATH also follows the "mouse_js" asset
            // folder, which is why config paths begin with a slash.
            inputStream = GlobalContext.getContext().getResources().getAssets().open("mouse_js" + filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (inputStream != null)
        {
            rsp = new WebResourceResponse("text/javascript", "utf-8", inputStream);
        }
        else
        {
            Logger.debug(TAG, "inputStream is null");
        }
        return rsp;
    }

	/**
	 * readLine drops line breaks, so lines are joined without separators. That is harmless for
	 * JSON but changes other text. Returns "" on any failure.
	 */
	private String loadFileFromAssetToString(String fileName)
	{
		String content = "";
		try (InputStream inputStream = GlobalContext.getContext().getResources().getAssets().open("mouse_js" + fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				content += line;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Same reading as the asset version. The "" returned on failure is what preDealData tests for
	 * before falling back to the bundled config.
	 */
	private String loadFileFromSDCardToString(String filePath)
	{
		String content = "";
		try (InputStream inputStream = new FileInputStream(filePath);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				content += line;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return content;
	}
	/**
	 * Reads the file in 1 KB chunks until read returns -1 and hashes only the bytes actually read.
	 * Returns 32 lowercase hex characters, or null on any failure. The stream is closed in finally
	 * on both paths.
	 */
	public String fileToMD5(String filePath)
	{ // md5
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			int numRead = 0;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			while (numRead != -1)
			{
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					md5.update(buffer, 0, numRead);
			}
            return convertHashToString(md5.digest());
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (null != inputStream)
				{
					inputStream.close();
				}
			}
			catch (Exception e)
			{
                Logger.warn(TAG, "",e);
			}
		}
	}
}
