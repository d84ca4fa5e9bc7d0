/*
 * Intercepts web requests for a few known image file names and serves them from a fresh download
 * instead of the page's own fetch. The response is returned at once with the read end of a pipe;
 * the download listener later writes the file bytes, or a bundled placeholder PNG on failure, into
 * the write end and closes it. The web view's reader therefore waits until one of the two
 * callbacks has written. Other URLs yield null.
 */
package com.tencent.abcmouse.web;

import android.content.res.AssetManager;
import android.net.Uri;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.SimpleDownloader;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;

public class GameWebResponseInterceptor implements WebResponseInterceptor {

    private static final String TAG = "GameWebResponseIntercept";

    @Override
    public WebResourceResponse intercept(final WebView view, String url) {
        // Stays null for URLs that are not intercepted.
        WebResourceResponse result = null;
        if (needIntercept(url)) {
            // Both listener callbacks capture this write end; closing it is what ends the stream
            // for the web view.
            PipedOutputStream os = new PipedOutputStream();
            try {
                PipedInputStream is = new PipedInputStream(os);
                // Every intercepted response is labelled as PNG, whatever the downloaded file
                // holds.
                result = new WebResourceResponse("image/png", "utf-8", is);
                HashMap<String, String> responseHeaders = new HashMap<>();
                // Lets cross-origin page scripts read the image data.
                responseHeaders.put("Access-Control-Allow-Origin", "*");
                result.setResponseHeaders(responseHeaders);
            } catch (IOException e) {
                e.printStackTrace();
            }
            SimpleDownloader simpleDownloader = SimpleDownloader.getInstance();
            String savePath = StoragePaths.getNewOfflineTempDir(GlobalContext.getContext());
            Logger.i(TAG, "start download:" + url);
            simpleDownloader.download(url, savePath, new SimpleDownloader.OnDownloadListener() {

                @Override
                public void onDownloadSuccess(String filePath) {
                    Logger.i(TAG, "download Success，" + filePath);
                    File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        BufferedInputStream bis = null;
                        try {
                            FileInputStream stream = new FileInputStream(apkFile);
                            bis = new BufferedInputStream(stream);
                            // The whole file is buffered in memory, then written to the pipe in
                            // one call, which blocks until the web view has read it through the
                            // pipe's buffer.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[2048];
                            int len = 0;
                            while (-1 != (len = bis.read(buf))) {
                                bos.write(buf, 0, len);
                            }
                            bos.writeTo(os);
                            bos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closing the write end in finally ends the web view's stream even
                                // when reading the file fails, so the response does not hang.
                                os.close();
                                if (bis != null) {
                                    bis.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onDownloading(int progress) {

                }

                @Override
                public void onDownloadFailed() {
                    // On failure the bundled "empty2.png" asset is served so the page still
                    // receives an image.
                    Logger.e(TAG, "download failed return empty png");
                    BufferedInputStream bis = null;
                    try {
                        AssetManager am = view.getContext().getAssets();
                        InputStream apkStream = am.open("empty2.png");
                        bis = new BufferedInputStream(apkStream);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[2048];
                        int len = 0;
                        while (-1 != (len = bis.read(buf))) {
                            bos.write(buf, 0, len);
                        }
                        bos.writeTo(os);
                        bos.flush();
                        // The write end is closed here only after a successful copy, not in
                        // finally.
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        return result;
    }

    private boolean needIntercept(String url) {
        boolean matches = false;
        if (url != null) {
            String path = Uri.parse(url).getPath();
            if (path != null) {
                if (path.endsWith("loading-square.png")
                    || path.endsWith("7_1.png")
                    || path.endsWith("undefined.png")) {
                    matches = true;
                }
            }
        }
        return matches;
    }
}
