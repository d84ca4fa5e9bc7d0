package com.tencent.abcmouse.abclibraries.abccrop.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the picture picker: its cache directory, shared with the camera and the crop screen
 * through PictureFileProvider (authority "<package>.pictureprovider").
 */
public class FileStorage {
    private static final String TAG = "FileStorage";
    private static final String DIR = "picture";
    /** createTempFile's type of an image file. */
    public static final int TYPE_IMAGE = 1;

    /** The picker's directory in the app's (external, else internal) cache, made when missing. */
    public static File getCacheDir(Activity activity) {
        File root = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File dir = new File(root, DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make " + dir);
        }
        return dir;
    }

    /** A content URI that other apps may write (Android N and later), else the file's URI. */
    public static Uri getUriForFile(Activity activity, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".pictureprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * A new empty file in the picker's directory (or its sub-directory dirName): fileName + suffix,
     * or, without a name, a time-stamped one ("IMG_…" for TYPE_IMAGE); null when it can't be made.
     */
    public static File createTempFile(Activity activity, int type, String fileName, String suffix, String dirName) {
        File dir = TextUtils.isEmpty(dirName) ? getCacheDir(activity) : new File(getCacheDir(activity), dirName);
        String name = TextUtils.isEmpty(fileName) ? TimestampFileNamer.withTimestamp(type == TYPE_IMAGE ? "IMG_" : "FILE_") : fileName;
        File file = new File(dir, name + suffix);
        try {
            if (dir.isDirectory() || dir.mkdirs()) {
                file.createNewFile();
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot make " + file, e);
        }
        return null;
    }

    /**
     * The path of a file URI; for a content URI (gallery, camera, this app's provider), a copy of
     * its content in the picker's directory, named with its type's extension. "" when there is
     * none.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        File copy = new File(getCacheDir(activity), TimestampFileNamer.withTimestamp("IMG_"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            copy = new File(copy.getPath() + "." + (extension == null ? "jpg" : extension));
            if (in == null) {
                throw new IOException("no content");
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot read " + uri, e);
            copy.delete();
            return "";
        }
    }

    /**
     * The bitmap as JPEG of at most maxBytes where a quality down to 10 reaches it (else the
     * smallest one); the bitmap is recycled afterwards when recycle is set.
     */
    public static byte[] compressBitmap(Bitmap bitmap, long maxBytes, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
