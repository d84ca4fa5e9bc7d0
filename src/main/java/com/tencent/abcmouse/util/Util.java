package com.tencent.abcmouse.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.abcmouse.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Conversions between files, bitmaps, Base64 and JSON, and hand-offs to the system (browser,
 * gallery).
 */
public class Util {
    private static final String TAG = "Util";

    /** The file's bytes in Base64 (no line breaks); "" when it cannot be read. */
    public static String fileToBase64(File file) {
        try {
            return Base64.encodeToString(FileUtils.readBytes(file), Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.warn(TAG, "fileToBase64 " + file, e);
            return "";
        }
    }

    /** Decodes Base64 image data, with or without a "data:image/...;base64," prefix. */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The bitmap as PNG in Base64; "" for a missing or recycled bitmap. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return "";
        }
        return Base64.encodeToString(bmpToByteArray(bitmap, false), Base64.NO_WRAP);
    }

    /** The bitmap as PNG bytes, recycling it afterwards when asked. */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Each member of json as a string; members with an empty value are left out when skipEmpty.
     * Null for a null object.
     */
    public static HashMap<String, String> convertJSONObjectToMap(JSONObject json, boolean skipEmpty) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = json.optString(key);
            if (!skipEmpty || !TextUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** True for a path on this device: a file path or a file:// URL. */
    public static boolean isLocalPath(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("file://"));
    }

    /** Opens url in the system's browser, from activity when there is one. */
    public static void jumpBrower(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            GlobalContext.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Makes the picture at path appear in the device's gallery. */
    public static void addPictureToAlbum(Context context, String path) {
        scanMedia(context, path);
    }

    /** Makes the video at path appear in the device's gallery. */
    public static void addVideoToAlbum(String path) {
        scanMedia(GlobalContext.getContext(), path);
    }

    private static void scanMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
