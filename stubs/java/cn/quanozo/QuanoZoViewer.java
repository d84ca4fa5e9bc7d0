// Stand-in for the picture-book viewer SDK's QuanoZoViewer (cn.quanozo, not served): the app's entry to
// the viewer. Its native engine (renderer, downloads, the maker's servers) is not rebuilt; settings
// meant only for the engine are taken and dropped.
// - Pages: a book's pages are the files page<N>.* in <bookPath>/Iphone2208/page or
//   <bookPath>/Iphone1334/page; turning a page reports it through isViewerReady(true), as a rendered
//   page is reported.
// - The maker's read permission and rent orders are licence and billing checks with no service here:
//   start() reports the read permission refused (code 12), and an order is answered unpaid.
// - decompressFile unpacks a zip archive.
package cn.quanozo;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.abckit.zip.ZipUtils2;

import java.io.File;

public class QuanoZoViewer {

    /** Results of a spoken-answer evaluation. */
    public interface XSVoiceEvaluationCallback {
        void success(String result);

        void failure(int errorCode, String message);

        void volumeChange(int volume);

        void voiceEvaluationState(int state);
    }

    private static BookViewerCallback bookViewerCallback;
    private static QuanoZoViewerActivity activity;
    private static String bookPath;
    private static int currentPage;
    private static byte bookPlayMode;
    private static boolean exitMode;

    public static void initLib(Context context) {
    }

    public static void initJNI(Context context, AssetManager assetManager) {
    }

    public static void initResource(int width, int height, float aspectRatio) {
    }

    public static void setResolutionPolicy(String policy) {
    }

    public static void setPreloadMode(byte mode) {
    }

    public static void setDeviceMemorySize(float memorySize) {
    }

    public static void setServerMode(int mode) {
    }

    public static void setUserDataInfomation(String userData) {
    }

    public static void setSign(String sign) {
    }

    public static void setReadBookZipType(byte type) {
    }

    public static void setDownloadDomainUrl(String url) {
    }

    public static void setDrawFilePath(String path) {
    }

    public static void setBookPath(String path, int page) {
        bookPath = path;
        currentPage = page;
    }

    public static void setBookViewerCallback(BookViewerCallback callback) {
        bookViewerCallback = callback;
    }

    public static BookViewerCallback getBookViewerCallback() {
        return bookViewerCallback;
    }

    /** None is ever set by the app. */
    public static XSVoiceEvaluationCallback getXSVoiceEvaluationCallback() {
        return null;
    }

    public static QuanoZoViewerActivity getActivity() {
        return activity;
    }

    static void setActivity(QuanoZoViewerActivity viewerActivity) {
        activity = viewerActivity;
    }

    public static void start(String deviceId) {
        NativeCpp.onReadPermissionNotice(12, "{\"remark\":\"read permission refused: no licence service here\"}");
    }

    public static String onPostHttpsRequest(String path, String json, String query) {
        return "{\"status\":\"0\",\"code\":\"0\",\"message\":\"unpaid: no order service here\"}";
    }

    public static void startDownload() {
    }

    public static void pauseDownload() {
    }

    public static void releaseReadPermissions() {
    }

    public static void resume() {
    }

    public static void pause() {
    }

    public static void setExitMode(boolean exit) {
        exitMode = exit;
    }

    public static void endBookViewer() {
        if (activity != null) {
            activity.finish();
        }
    }

    public static byte getBookPlayMode() {
        return bookPlayMode;
    }

    public static void setBookPlayMode(byte mode) {
        bookPlayMode = mode;
    }

    public static int getBookPages() {
        if (bookPath == null) {
            return 0;
        }
        File dir = new File(bookPath, "Iphone2208/page");
        if (!dir.isDirectory()) {
            dir = new File(bookPath, "Iphone1334/page");
        }
        String[] names = dir.list((d, name) -> name.matches("page\\d+\\..*"));
        return names == null ? 0 : names.length;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    public static boolean isLastPage() {
        return currentPage >= getBookPages();
    }

    public static void pageUp() {
        gotoPage(currentPage - 1);
    }

    public static void pageDown() {
        gotoPage(currentPage + 1);
    }

    public static void gotoPage(int page) {
        int target = Math.max(1, Math.min(page, getBookPages()));
        if (target != currentPage) {
            currentPage = target;
            NativeCpp.isViewerReady(true);
        }
    }

    /** Unpacks the zip archive at path into dirPath: 0 on success, 1 on failure. */
    public static int decompressFile(String path, String dirPath) {
        return ZipUtils2.unzipToFolder(path, dirPath) ? 0 : 1;
    }
}
