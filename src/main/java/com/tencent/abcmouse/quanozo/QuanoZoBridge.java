/*
 * Connects the app's Transfer requests to the Ella reader SDK. init2 configures the SDK singleton
 * with a root path. open starts a book directly when the purchase flag is set, or places an order
 * first and opens the book on success. Opening unzips bookCode.zip under the SDK root if that file
 * exists, then starts the reader with a ReaderControlView subclass. That subclass reports each
 * page change through the Transfer and reports success, with the purchase flag, on exit. The
 * Transfer and its TransferData live in static fields, so each open call replaces the target of
 * every pending callback. queryFullScreen reports whether the screen is longer than 16:9.
 */
package com.tencent.abcmouse.quanozo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IRequestListener;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;

import java.io.File;

public class QuanoZoBridge {

    /**
     * Shared by all calls: open and a successful order set it, and onExit echoes it back under the
     * device id key.
     */
    private static boolean purchased; //是否购买成功
    private static String rootPath; //根路径

    /**
     * 书籍缓存路径设置/解压sdk路径设置/SDK初始化
     *
     */
    public static void init2(Transfer transfer) {
        // The SDK is initialised with whatever activity is current at the time of the call.
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        rootPath = transfer.get("rootPath", "");
        EllaReaderApi.getInstance()
                .setLinkMode(0)
                .setRootPath(rootPath)
                .setDownloadZipMode(1)
                .init(activity);
        Logger.info("QuanoZoBridge", "ellaBookInit====>>" + rootPath);
    }

    /**
     * Static so that the SDK callbacks in decompressThenOpen and startReader2 can reach it;
     * callbacks from an earlier open report to the Transfer of the latest open.
     */
    private static Transfer transfer;
    private static TransferData transferData;

    public static void open(Transfer transfer) {
        QuanoZoBridge.transfer = transfer;
        QuanoZoBridge.transferData = transfer.obtainTransferData();

        Activity activity = AppActivityManager.getInstance().getCurrentActivity();

        //根据传递过来的书籍code启动书籍
        String bookCode = transfer.get("bookCode", "");
        // Limit -1 keeps empty fields: the default "|" yields two empty strings, and "a|b" yields
        // a and b. The first part is used when opening directly, the second after a new order.
        String sign = transfer.get("sign", "|");
        String [] sign2 = sign.split("\\|", -1);
        // The purchase flag is read from the transfer under the device id as key; onExit writes it
        // back under the same key.
        purchased = transfer.get(EllaReaderApi.getInstance().getDeviceId(activity), false);
        Logger.info("QuanoZoBridge", "ellaBookOpen====>>" + bookCode + "===" + sign2 + "===" + purchased);

        if(purchased) {
            decompressThenOpen(activity, bookCode, sign2[0]);
        } else {
            EllaReaderApi.getInstance().requestOrder(activity, bookCode, sign2[0], new IRequestListener() {
                @Override
                public void onSuccess(String bookCode) {
                    Logger.info("QuanoZoBridge", "requestOrder success, bookCode="+bookCode);
                    purchased = true;
                    // After ordering, the book opens with the second sign part, and purchased
                    // stays true for later calls.
                    decompressThenOpen(activity, bookCode, sign2[1]);
                }

                @Override
                public void onError(String bookCode, String errorCode, String msg) {
                    // The toast is posted to the main looper so it shows on the UI thread whatever
                    // thread delivers this error.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "租书订单失败："+bookCode+", msg="+msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                    Logger.info("QuanoZoBridge", "requestOrder failed, bookCode="+bookCode+", errorCode="+errorCode+", msg="+msg+",sign="+sign2);
                    transfer.onFailure(msg);
                }
            });
        }
    }

    /**
     * If bookCode.zip exists under the SDK root, it is unzipped into a folder named bookCode
     * before the reader starts; otherwise the reader starts at once. A failed unzip reports
     * failure through the transfer and the reader is not started.
     */
    private static void decompressThenOpen(final Activity activity, final String bookCode, final String sign) {
        File oldFile = new File(EllaReaderApi.getInstance().getRootPath(), bookCode + ".zip");
        if(oldFile.exists()) {
            EllaReaderApi.getInstance().decompressionQuanoZo(activity, oldFile.getPath(), new File(EllaReaderApi.getInstance().getRootPath(), bookCode).getPath(), new IDecompressionListener() {
                @Override
                public void onSuccess(String filePath, String zipBookCode, File unzipPath) {
                    startReader2(activity, bookCode, sign);
                }

                @Override
                public void onFail(String filePath, String zipBookCode, int errorcode) {
                    Logger.info("QuanoZoBridge", "decompression failed, bookCode="+bookCode+", errorcode="+errorcode);
                    transfer.onFailure("decompression failed, errorcode="+errorcode);
                }
            });
        } else {
            startReader2(activity, bookCode, sign);
        }
    }

    private static void startReader2(final Activity activity, final String bookCode, final String sign) {
        // The super calls keep ReaderControlView's UI handling, and the overrides add reporting to
        // the current Transfer.
        EllaReaderApi.getInstance().startReader(activity, bookCode, sign, new ReaderControlView(){
            @Override
            public void onProgressChanged(String bookCode, int currentPage, int totalPage) {
                super.onProgressChanged(bookCode, currentPage, totalPage);
                // One TransferData object is reused for every update, so the data sent on exit
                // also carries the last page numbers.
                transferData.put("currentPage", currentPage);
                transferData.put("totalPage", totalPage);
                transfer.onProgress(transferData);
            }

            @Override
            public void onExit() {
                super.onExit();
                transferData.put(EllaReaderApi.getInstance().getDeviceId(activity), purchased);
                transfer.onSuccess(transferData);
            }
        });
    }

    public static void queryFullScreen(Transfer transfer) {
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Long and short sides are taken whatever the orientation.
        int height = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int width = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        // True only when the ratio is longer than 16:9. For 2340x1080, 2340*9=21060 >
        // 1080*16=17280, so true; for 1920x1080 both sides give 17280, so false.
        Boolean isFullScreen = height * 9 > width * 16;

        TransferData transferData = new TransferData();
        transferData.put("isFullScreen",isFullScreen);
        transfer.onSuccess(transferData);
    }
}
