/*
 * Serves web resources from an on-device offline copy and keeps that copy current. init runs on a
 * pool thread: it sets the storage paths, may copy the bundled assets in, and loads
 * offline.conf.json, whose "list" object maps each download URL (without its query) to an MD5.
 * checkOffline compares a request's md5 query parameter with that map. A match serves the local
 * file, "-1" deletes the file and its entry, and any other value starts a background download that
 * is verified before being moved into place. Changes set isNeedUpdateConfig, and checkUpdateConfig
 * writes the config back to disk; the shared map is guarded by the class lock.
 */
package com.tencent.abcmouse.web;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.CopyAssetFileUtil;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.SimpleDownloader;
import com.tencent.abcmouse.util.Task;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.util.ZipUtils;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.upload.common.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js离线缓存管理，客户端增加离线功能，拦截webview读到jswebview所有请求，通过新的离线管理实现js加载
 */
public class OfflineManagerNew {
    public static final String TAG = "OfflineManagerNew";
    public static final String HTTPS_HEADER = "https:";
    public static final String OFFLINE_CONF_JSON = "offline.conf.json";
    //若WNS下发该开关为0，则关闭所有离线缓存
    public static boolean STOP_OFFLINE = ABCWnsConfigParser.getStringConfig("GlobalComm", "OfflineSwitch", "1").equalsIgnoreCase("0");
    /**
     * Set whenever list gains or loses an entry; checkUpdateConfig clears it and queues the write
     * of the config file.
     */
    public static boolean isNeedUpdateConfig = false;
    private static OfflineManagerNew instance = null;
    private boolean isUserLocalFull = false;
    /**
     * Root of the offline copy, assigned on the pool thread in init and null before that; request
     * paths are appended to it to form file paths.
     */
    public static String FILE_DATA_PATH;
    /**
     * Directory SimpleDownloader writes into; a download stays here until its MD5 is verified and
     * it is renamed under FILE_DATA_PATH.
     */
    public static String DOWNLOAD_FILE_TEMP;
    /**
     * Maps download URL to expected MD5, taken from the config's "list" object; every put and
     * remove happens under the OfflineManagerNew.class lock, and checkUpdateConfig stores it back
     * under "list" before saving.
     */
    private static JSONObject list;
    /**
     * The whole parsed offline.conf.json; updateConfigToSDCard serialises this object, not list
     * alone, so "time" and any other keys survive a rewrite.
     */
    private static JSONObject mAssetsOfflineJson;

    private int mCurrentLevel;
    private int mCurrentLesson;
    private String mCurrentType;
    private String mCurrentTopic;
    private String time;


    private OfflineManagerNew() {

    }

    /**
     * The second null check under the class lock ensures that two threads racing here still create
     * only one instance.
     */
    public static OfflineManagerNew getInstance() {
        if (instance == null) {
            synchronized (OfflineManagerNew.class) {
                if (instance == null) {
                    instance = new OfflineManagerNew();
                }
            }
        }
        return instance;
    }

    /**
     * 获取源文件MAD5
     */
    public static String getMd5(File file) {
        String md5 = null;

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            FileChannel channel = in.getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(buffer);

            BigInteger bigInt = new BigInteger(1, digest.digest());
            md5 = String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;

    }

    /**
     * Adding 0x100 to the unsigned byte always yields three hex digits whose leading 1 is cut off,
     * so 0x0a becomes "10a" and then "0a", keeping two digits per byte.
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toLowerCase();
    }

    /**
     * Setup runs through TaskPool so the disk and zip work stays off the calling thread; the task
     * runs at Idle priority when ThirdPartyDeviceAdapter.isXiaoDu() is true and at Normal
     * otherwise.
     */
    public void init() {
        TaskPool.execute(new Task() {
            @Override
            public void run() {

                // Both paths must be set before the branch below, since every later file name is
                // built from FILE_DATA_PATH.
                FILE_DATA_PATH = StoragePaths.getNewOfflineDir(GlobalContext.getContext());
                DOWNLOAD_FILE_TEMP = StoragePaths.getNewOfflineTempDir(GlobalContext.getContext());
                Logger.debug(TAG, "FILE_DATA_PATH:" + FILE_DATA_PATH);

                File offlineFile = new File(FILE_DATA_PATH);
                // The asset copy runs only when all four tests pass; otherwise initConfig parses
                // whatever is in the directory and falls back to copying on its own if the config
                // file is absent.
                if (!offlineFile.exists()
                        &&  offlineFile.listFiles() != null
                        &&  offlineFile.listFiles().length > 0
                        && FileUtils.isFileExist(FILE_DATA_PATH + "/" + OFFLINE_CONF_JSON)) {
                    //初始化的时候 判断是否有sdcard, 如果有，则把assets 资源拷贝到sdcard
                    copyZipToInternalStorage();

                } else {
                    //直接解析配置文件
                    Logger.info(TAG, "sdcard file exist .just initConfig()");
                    initConfig();
                }
            }

            @Override
            public Priority getPriority() {
                if (ThirdPartyDeviceAdapter.isXiaoDu()) {
                    return Priority.Idle;
                } else {
                    return Priority.Normal;
                }
            }
        });
    }

    /************************************下面是处理assets资源****************************************/
    private void copyZipToInternalStorage() {
        Logger.info(TAG, "delete dir then copy zip to sdcard. ");
        //copy之前删除原目录及所有文件
        try {
            com.tencent.abcmouse.util.FileUtils.deleteAllFile(new File(FILE_DATA_PATH));
            //拷贝js.zip
            CopyAssetFileUtil.getInstance(GlobalContext.getContext()).copyAssetsToDst("mouse_js", FILE_DATA_PATH).setFileOperateCallback(new CopyAssetFileUtil.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    Logger.info(TAG, "copy zip success");
                    initConfig();
                }

                @Override
                public void onFailed(String error) {
                    Logger.info(TAG, "copy zip failed");
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks js.zip into FILE_DATA_PATH and deletes the archive, so a later run does not unpack
     * it again. It then parses offline.conf.json into mAssetsOfflineJson, time and list. A parse
     * error is only logged and leaves list as it was; a missing config triggers
     * copyZipToInternalStorage, whose success callback calls initConfig again.
     */
    private void initConfig() {
        Logger.info(TAG, "initConfig()");
        //解压ZIP文件
        try {
            File jsZip = new File(FILE_DATA_PATH + "/js.zip");
            if (jsZip.exists()) {
                Logger.info(TAG, "unzip:" + FILE_DATA_PATH + "/js.zip");
                ZipUtils.unZipFolder(FILE_DATA_PATH + "/js.zip", FILE_DATA_PATH);
                jsZip.delete();

            } else {
                Logger.info(TAG, "zip no exists .");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (FileUtils.isFileExist(FILE_DATA_PATH + "/" + OFFLINE_CONF_JSON)) {
            Logger.info(TAG, "parse config json.");
            try {
                mAssetsOfflineJson = new JSONObject(loadFileFromSDCardToString(FILE_DATA_PATH + "/" + OFFLINE_CONF_JSON));
                time = mAssetsOfflineJson.optString("time");
                list = mAssetsOfflineJson.optJSONObject("list");

            } catch (Exception e) {
                Logger.error(TAG, "exception = " + e);
            }
        } else {
            Logger.error(TAG, "config json no exist");
            //本地文件配置不完整，直接删除内置存储空间的离线文件及关联文件，重新拷贝
            copyZipToInternalStorage();
        }

    }

    /**
     * 判断离线资源是否存在，本地是否怕存在此文件，存在则读取并返回，否则并下载
     */
    public WebResourceResponse checkOffline(final String url) {
        if (STOP_OFFLINE) {
            Logger.debug(TAG, "不使用离线缓存");
            return null;
        }
        WebResourceResponse resFromInternalStorage = null;
        // list stays null until initConfig has parsed the config, so requests made before that
        // skip the offline lookup entirely.
        if (list != null) {
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    final String remotMd5 = uri.getQueryParameter("md5");
                    // Only URLs that carry an md5 parameter are managed; all others return null
                    // here.
                    if (TextUtils.isEmpty(remotMd5)) {
                        Logger.debug(TAG, "url=" + url + " md5 is empty ,skip it");
                        return null;
                    }
                    // A '?' is present because the md5 parameter was found, so lastIndexOf cannot
                    // be -1 here; cutting at the last '?' drops the whole query from the key.
                    final String downloadUrl = url.substring(0, url.lastIndexOf("?"));//实际网络下载链接
                    //从配置文件里取出md5
                    final String localMd5 = list.optString(downloadUrl);
                    String path = uri.getPath();
                    // The canonical path check stops a path containing ".." from reading, deleting
                    // or writing files outside FILE_DATA_PATH.
                    if (path == null || !isInsideOfflineDir(path)) {
                        Logger.info(TAG, "url=" + url + " path is outside offline dir ,skip it");
                        return null;
                    }
                    // An md5 of "-1" withdraws the resource: the local file and its map entry are
                    // removed, and nothing is served for this request.
                    if (remotMd5.equalsIgnoreCase("-1")) { //md5值为-1 删除
                        if (TextUtils.isEmpty(localMd5)) {
                            Logger.info(TAG, "remotMd5 = -1 & localMd5 is empty ,return . " + url);
                        } else {
                            try {
                                Logger.info(TAG, "delete asset file = " + FILE_DATA_PATH + path);
                                File f = new File(FILE_DATA_PATH + path);
                                if (f.exists()) {
                                    f.delete();
                                }
                                synchronized (OfflineManagerNew.class) {
                                    list.remove(downloadUrl);
                                }
                                isNeedUpdateConfig = true;
                            } catch (Exception e) {
                                Logger.info(TAG, "delete fail " + FILE_DATA_PATH + path, e);
                            }
                        }
                    } else if (remotMd5.equals(localMd5) && new File(FILE_DATA_PATH + path).exists()) {
                        //从内置存储空间读文件
                        resFromInternalStorage = loadJsFromSDCardToWebRes(url, FILE_DATA_PATH + path);

                    } else {
                        // Keeps the trailing slash, so /a/b.js gives /a/; the verified download is
                        // later moved to FILE_DATA_PATH + "/a/" + its own file name. This request
                        // still gets null.
                        final String dirPath = path.substring(0, path.lastIndexOf("/") + 1);
                        //下载离线资源，并且更新到配置文件
                        SimpleDownloader.getInstance().download(downloadUrl, OfflineManagerNew.DOWNLOAD_FILE_TEMP, new SimpleDownloader.OnDownloadListener() {
                            @Override
                            public void onDownloading(int progress) {
                            }

                            @Override
                            public void onDownloadFailed() {
                                Logger.debug(TAG, "updateOfflineConf failed");
                            }

                            @Override
                            public void onDownloadSuccess(String path) {
                                // path here is the downloaded temp file, which shadows the request
                                // path of the outer method.
                                File jsFile = new File(path);
                                String dirPackPath = OfflineManagerNew.FILE_DATA_PATH + dirPath;
                                String localMd5 = getMd5(jsFile);
                                String fileName = jsFile.getName();
                                File moveFile = new File(dirPackPath + fileName);
                                Logger.debug(TAG, "localMd5=" + localMd5 + " remotMd5=" + remotMd5);
                                //校验md5并更新到配置文件
                                if (!TextUtils.isEmpty(localMd5) && !TextUtils.isEmpty(remotMd5) && localMd5.equals(remotMd5)) {
                                    if (list != null) {
                                        try {
                                            // A new resource may sit in a subdirectory that does
                                            // not exist yet, so the parent directories are created
                                            // before the rename.
                                            moveFile.getParentFile().mkdirs();
                                            jsFile.renameTo(moveFile); //将jswebview下载的临时文件命名为正式文件
                                            Logger.debug(TAG, "update config:" + downloadUrl + " " + remotMd5 + " moveFile=" + moveFile);
                                            synchronized (OfflineManagerNew.class) {
                                                // The MD5 is recorded after the move, so the next
                                                // request carrying the same md5 finds both a
                                                // matching entry and the file, and is served
                                                // locally.
                                                list.put(downloadUrl, remotMd5);
                                            }
                                            isNeedUpdateConfig = true;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Logger.debug(TAG, "updateOfflineConf success : " + path);
                                } else {
                                    Logger.error(TAG, "illegal file = " + path + " ori path = " + dirPackPath);
                                    try {
                                        jsFile.delete();
                                        //不存在才从list删除
                                        if (!moveFile.exists()) {
                                            synchronized (OfflineManagerNew.class) {
                                                list.remove(downloadUrl);
                                            }
                                            isNeedUpdateConfig = true;
                                        }
                                    } catch (Exception e) {
                                        Logger.error(TAG, "delete exception.");
                                    }
                                }

                            }
                        });
                        Logger.info(TAG, "---download js file = " + url);

                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or handling the URL ends in returning null.
                Logger.info(TAG, "catch exception return null ", e);
            }
        }
        return resFromInternalStorage;

    }

    /**
     * getCanonicalPath resolves "." and "..", so "/../x" gives a target outside base. The
     * separator suffix stops a sibling directory such as base + "2" from matching and rejects base
     * itself; an I/O error counts as outside.
     */
    private static boolean isInsideOfflineDir(String path) {
        try {
            String base = new File(FILE_DATA_PATH).getCanonicalPath();
            String target = new File(FILE_DATA_PATH + path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Saves only when something changed and the config was parsed. The flag is cleared before the
     * write is queued, so changes made after this call set it again for the next call.
     */
    public void checkUpdateConfig() {
        if (isNeedUpdateConfig && mAssetsOfflineJson != null && list != null) {
            isNeedUpdateConfig = false;
            try {
                synchronized (OfflineManagerNew.class) {
                    // Putting list back under "list" inside the lock makes the snapshot taken in
                    // updateConfigToSDCard include its latest entries.
                    mAssetsOfflineJson.put("list", list);
                }
                updateConfigToSDCard(FILE_DATA_PATH + "/" + OFFLINE_CONF_JSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a pool thread. It calls toString under the class lock so a concurrent put or remove
     * cannot change the JSON mid-serialisation, then rewrites the whole file outside the lock.
     */
    private void updateConfigToSDCard(final String path) {
        TaskPool.execute(() -> {
            Logger.info(TAG, "updateConfigToSDCard() path=" + path);
            String json;
            synchronized (OfflineManagerNew.class) {
                json = mAssetsOfflineJson.toString();
            }
            try (FileOutputStream f = new FileOutputStream(path);
                 BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(f))) {
                bufWriter.write(json);
                bufWriter.flush();
            } catch (Exception e) {
                Logger.info(TAG, "updateConfigToSDCard exception ", e);
            }
        });
    }

    /**
     * The MIME type comes from the first of .js, .css, .ttf, .png or .html found anywhere in the
     * lowercased URL, query included. CSS, TTF and PNG get max-age=31536000 (365 days of 86400
     * seconds), and TTF also allows any origin. Any other type closes the stream and returns null.
     */
    private WebResourceResponse loadJsFromSDCardToWebRes(String url, String path) {
        WebResourceResponse response = null;
        Logger.info(TAG, "loadJsFromSDCardToWebRes:" + url + " path:" + path);
        InputStream inputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            inputStream = fileInputStream;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (inputStream != null && !TextUtils.isEmpty(url)) {
            // 增加缓存时间
            HashMap<String, String> headers = new HashMap<String, String>();
            // JavaScript gets an empty header map, so no cache header is set for it.
            if (url.toLowerCase().contains(".js")) {
                response = new WebResourceResponse("text/javascript", "utf-8", inputStream);
                response.setResponseHeaders(headers);
            } else if (url.toLowerCase().contains(".css")) {
                response = new WebResourceResponse("text/css", "utf-8", inputStream);
                headers.put("Cache-Control", "max-age=31536000");
                response.setResponseHeaders(headers);
            } else if (url.toLowerCase().contains(".ttf")) {
                response = new WebResourceResponse("application/octet-stream", "utf-8", inputStream);
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Cache-Control", "max-age=31536000");
                response.setResponseHeaders(headers);
            } else if (url.toLowerCase().contains(".png")) {
                response = new WebResourceResponse("image/png", "utf-8", inputStream);
                headers.put("Cache-Control", "max-age=31536000");
                response.setResponseHeaders(headers);
            } else if (url.toLowerCase().contains(".html")) {
                response = new WebResourceResponse("text/html", "utf-8", inputStream);
            } else {
                Logger.debug(TAG, "inputStream is null");
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**js文件从assets读到webview
     * @param url http响应url
     * @param filePath URL上的路径，由json列表获取
     */
    private WebResourceResponse loadJsFromAssetToWebRes(String url, String filePath) {
        WebResourceResponse response = null;
        Logger.debug(TAG, "shouldInterceptRequest:" + url + " path:" + filePath);
        InputStream inputStream = null;
        try {
            InputStream is = GlobalContext.getContext().getResources().getAssets().open("mouse_js" + filePath);
            inputStream = is;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            response = new WebResourceResponse("text/javascript", "utf-8", inputStream);
        } else {

            Logger.debug(TAG, "inputStream is null");
        }
        return response;
    }

    /**
     * Joins lines without their line breaks; if reading fails, it returns whatever was read before
     * the error, or an empty string.
     */
    private String loadFileFromAssetToString(String filename) {

        String returnString = "";
        try {
            InputStream is = GlobalContext.getContext().getResources().getAssets().open("mouse_js" + filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = null;

            while ((line = in.readLine()) != null) {
                returnString += line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString;
    }

    /**
     * Same line joining for a file path, with both streams closed by try-with-resources; an
     * unreadable file gives an empty string.
     */
    private String loadFileFromSDCardToString(String path) {

        String returnString = "";
        try (FileInputStream inputStream = new FileInputStream(path);
             BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = null;

            while ((line = in.readLine()) != null) {
                returnString += line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString;
    }

    /**
     * Get MD5 value for a file
     *
     * @param filePath file absolute path
     */
    public String fileToMD5(String filePath) {
        String fileToBigEncrypted = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] hash = digest.digest();
            fileToBigEncrypted = convertHashToString(hash);
        } catch (Exception e) {

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
        return fileToBigEncrypted;
    }

}
