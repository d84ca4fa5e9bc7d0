package com.tencent.abcmouse.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a file or a folder of the app's assets into a folder on the device, off the caller's
 * thread. The outcome goes to the callback on the main thread, whether the callback is set before
 * or after the copy ends.
 */
public class CopyAssetFileUtil {
    private final Context context;
    private FileOperateCallback callback;
    private boolean done;
    private String error;

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }

    private CopyAssetFileUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A new copier for each copy. */
    public static CopyAssetFileUtil getInstance(Context context) {
        return new CopyAssetFileUtil(context);
    }

    /**
     * Copies the asset srcPath (a file, or a folder with everything under it) into the folder
     * dstDir. Throws at once when the assets cannot be listed.
     */
    public CopyAssetFileUtil copyAssetsToDst(final String srcPath, final String dstDir) throws IOException {
        final AssetManager assets = context.getAssets();
        final String[] children = assets.list(srcPath);
        TaskPool.execute(() -> {
            String failure = null;
            try {
                if (children == null || children.length == 0) {
                    copyFile(assets, srcPath, new File(dstDir, new File(srcPath).getName()));
                } else {
                    copyFolder(assets, srcPath, new File(dstDir));
                }
            } catch (IOException e) {
                failure = String.valueOf(e);
            }
            finish(failure);
        });
        return this;
    }

    public synchronized CopyAssetFileUtil setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
        if (done) {
            deliver();
        }
        return this;
    }

    private synchronized void finish(String failure) {
        done = true;
        error = failure;
        if (callback != null) {
            deliver();
        }
    }

    private void deliver() {
        final FileOperateCallback target = callback;
        final String failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                target.onSuccess();
            } else {
                target.onFailed(failure);
            }
        });
    }

    private static void copyFolder(AssetManager assets, String srcPath, File dst) throws IOException {
        String[] children = assets.list(srcPath);
        if (children == null || children.length == 0) {
            copyFile(assets, srcPath, dst);
            return;
        }
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("cannot make " + dst);
        }
        for (String child : children) {
            copyFolder(assets, srcPath + "/" + child, new File(dst, child));
        }
    }

    private static void copyFile(AssetManager assets, String srcPath, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = assets.open(srcPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            IOUtils.copyAllBytes(in, out);
        } finally {
            IOUtils.safeClose(in);
            IOUtils.safeClose(out);
        }
    }
}
