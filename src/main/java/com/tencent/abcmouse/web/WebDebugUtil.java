/*
 * Lets a non-production build redirect selected web requests to other addresses and fetch them
 * directly. getDebugResourceResponse reads a JSON debug config from Cocos2dx local storage, picks
 * its dev or test section by the environment name from WnsSetting.getEnv, and asks getReplacedUrl
 * for a rewritten URL. loadNewUrl then opens that URL and wraps its stream in a
 * WebResourceResponse whose MIME type is chosen from the extension. A null result at any stage
 * means the caller gets no replacement response.
 */
package com.tencent.abcmouse.web;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDebugUtil {
    private static final String TAG = "WebDebugUtil";

    /**
     * Always returns false, so a caller that consults it does not turn interception on.
     */
    public static boolean isInterceptRequest() {
        return false;
    }

    public static WebResourceResponse getDebugResourceResponse(String url) {
        WebResourceResponse webResourceResponse = null;
        String newUrl = null;
        // In the Online environment the config is never read and the method returns null; an
        // environment other than Dev or Test also ends with null.
        if (!WnsSetting.getEnv().equals("Online")) {
            String configString = Cocos2dxLocalStorage.getItem("KEY_DEBUG_CONFIG");
            if (!TextUtils.isEmpty(configString)) {
                try {
                    // The stored value must be a JSON object whose dev or test member is itself a
                    // JSON object serialized as a string; a parse failure is printed and the
                    // result stays null.
                    JSONObject config = new JSONObject(configString);
                    if (WnsSetting.getEnv().equals("Dev")) {
                        newUrl = getReplacedUrl(url, newUrl, config, "dev");
                    } else if (WnsSetting.getEnv().equals("Test")) {
                        newUrl = getReplacedUrl(url, newUrl, config, "test");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(newUrl)) {
            webResourceResponse = loadNewUrl(newUrl);
        }
        return webResourceResponse;
    }

    private static String getReplacedUrl(String url, String newUrl, JSONObject config, String type) throws JSONException {
        String tempString = config.optString(type);
        if (!TextUtils.isEmpty(tempString)) {
            JSONObject tempConfig = new JSONObject(tempString);
            Iterator it = tempConfig.keys();
            while (it.hasNext()) {
                Uri uri1 = Uri.parse(url);
                String baseUrl1 = uri1.getScheme() + "://" + uri1.getHost() + uri1.getPath();

                String key = (String) it.next();
                if (key.startsWith(baseUrl1)) {
                    String value = tempConfig.optString(key);
                    if (!TextUtils.isEmpty(value)) {
                        Uri uri2 = Uri.parse(value);
                        String baseUrl2 = uri2.getScheme() + "://" + uri2.getHost() + uri2.getPath();
                        newUrl = url.replace(baseUrl1, baseUrl2);
                        break;
                    }
                }
            }
        }
        return newUrl;
    }

    public static WebResourceResponse loadNewUrl(String url) {
        WebResourceResponse response = null;
        InputStream inputStream = null;
        try {
            URL u = new URL(url);
            URLConnection urlConnection = u.openConnection();
            inputStream = urlConnection.getInputStream();

            String contentType = urlConnection.getContentType();

            String charset = null;
            String mimeType = null;

            // Only a Content-Type with a parameter is split; for example text/css; charset=UTF-8
            // gives mime type text/css and charset UTF-8.
            if (!TextUtils.isEmpty(contentType) && contentType.indexOf(";") != -1) {
                String[] values = contentType.split(";", -1);
                mimeType = values[0];
                String charsetValue = values[1].trim();
                String[] charsetContent = charsetValue.split("=", -1);

                if (values.length == 2 && charsetContent[0].trim().toLowerCase().equals("charset")) {
                    charset = charsetContent[1].trim();
                }
            }

            Map<String, String> headers = new HashMap<String, String>();

            // The .js test is a regex, so the extension must end the path, optionally followed by
            // a ? or # part, while the later tests use contains and match anywhere in the URL; .js
            // is checked first.
            if (url.toLowerCase().matches(".*\\.js([?#].*)?")) {
                response = new WebResourceResponse("text/javascript", "utf-8", inputStream);
            } else if (url.toLowerCase().contains(".css")) {
                response = new WebResourceResponse("text/css", "utf-8", inputStream);
                headers.put("Cache-Control", "max-age=31536000");
            } else if (url.toLowerCase().contains(".ttf")) {
                response = new WebResourceResponse("application/octet-stream", "utf-8", inputStream);
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Cache-Control", "max-age=31536000");
            } else if (url.toLowerCase().contains(".png")) {
                response = new WebResourceResponse("image/png", "utf-8", inputStream);
                headers.put("Cache-Control", "max-age=31536000");
            } else if (url.toLowerCase().contains(".html")) {
                response = new WebResourceResponse("text/html", "utf-8", inputStream);
                return response;
            } else {
                Logger.error(TAG, "uristream is null");
            }
            response.setResponseHeaders(headers);
        } catch (Exception e) {
            e.printStackTrace();
            // When the failure happens before a response owns the stream, the stream is closed
            // here so the connection is not left open.
            if (response == null && inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return response;
    }

}
