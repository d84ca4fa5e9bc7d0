/*
 * Inserts a new image row into the platform media store and returns its content URI, so a caller
 * can write image data to it. The display name comes from the given file name without its
 * extension, or from a generated timestamp name. A MIME type is then chosen, and on Android Q and
 * later the capture time and a DCIM/Camera relative path are added. The row goes to the external
 * volume when storage is mounted and to the internal one otherwise.
 */
package com.tencent.abcmouse.abclibraries.abccrop.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * 创建图片URI
 */
public class ImageUriCreator {

    public static Uri createImageUri(Context cx, String imageName, String mimeType) {
        Context context = cx.getApplicationContext();

        // One-element array used as a holder for the result; it starts null, and the method
        // returns whatever the chosen insert yields.
        final Uri[] fileUri = {null};
        String storageState = Environment.getExternalStorageState();
        String nowTime = ValueConverter.toStringSafe(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues(3);
        if (TextUtils.isEmpty(imageName)) {
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, TimestampFileNamer.withTimestamp("IMG_"));
        } else {
            // A given name with no dot is dropped in favour of a generated one: "IMG_" followed by
            // a 17-digit timestamp.
            if (imageName.lastIndexOf(".") == -1) {
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, TimestampFileNamer.withTimestamp("IMG_"));
            } else {
                // Strips the last extension: "photo.png" gives ".png" and a display name of
                // "photo", while "a.b.jpg" keeps "a.b".
                String extension = imageName.substring(imageName.lastIndexOf("."));
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName.substring(0, imageName.length() - extension.length()));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //  写入拍摄时间
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, nowTime);
        }
        // A caller passing a video MIME type still gets a JPEG image row, and so does a caller
        // passing an empty one.
        if (TextUtils.isEmpty(mimeType)||mimeType.startsWith("video"))
            mimeType = "image/jpeg";
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            //  Android Q适配
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            }
            fileUri[0] = context.getContentResolver().insert(
                    MediaStore.Images.Media.getContentUri("external"),
                    contentValues);
        } else {
            fileUri[0] = context.getContentResolver().insert(
                    MediaStore.Images.Media.getContentUri("internal"),
                    contentValues);
        }
        return fileUri[0];
    }
}
