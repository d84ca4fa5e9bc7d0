/*
 * Replacement for UCrop, the image crop library (a fork of com.yalantis.ucrop built with the
 * app's abccrop classes; not served by any registry), under the obfuscated names PictureSelector
 * calls: Options.a(int) the JPEG/WebP quality, a(x, y) the aspect ratio, the other setters the
 * crop screen's look, and a(activity, proxy, listener) start. There is no crop screen: start
 * crops the source at once to the largest centred rectangle of the aspect ratio, writes it to
 * the destination (PNG for a .png name, WebP for .webp, else JPEG) and answers the listener as
 * the screen's result would: RESULT_OK with the destination in the OutputUri extra, or
 * RESULT_ERROR when the image cannot be read or written.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tencent.abcmouse.abclibraries.abccrop.ActivityProxy;
import com.tencent.abcmouse.abclibraries.abccrop.OnActivityResultListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    public static final String EXTRA_OUTPUT_URI = "com.tencent.abcmouse.abclibraries.abccrop.OutputUri";

    private final Uri source;
    private final Uri destination;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    public void a(Activity activity, ActivityProxy proxy, OnActivityResultListener listener) {
        try {
            Bitmap image;
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("not an image: " + source);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            if (options.aspectX > 0 && options.aspectY > 0) {
                if (width * options.aspectY > height * options.aspectX) {
                    width = Math.round(height * options.aspectX / options.aspectY);
                } else {
                    height = Math.round(width * options.aspectY / options.aspectX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            String name = String.valueOf(destination.getLastPathSegment()).toLowerCase();
            Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = new FileOutputStream(destination.getPath())) {
                if (!cropped.compress(format, options.quality, out)) {
                    throw new IOException("cannot write " + destination);
                }
            }
            listener.onActivityResult(REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_URI, destination));
        } catch (IOException | RuntimeException e) {
            listener.onActivityResult(REQUEST_CROP, RESULT_ERROR, null);
        }
    }

    public static class Options {
        private int quality = 90;
        private float aspectX;
        private float aspectY;

        public void a(int compressionQuality) {
            quality = compressionQuality;
        }

        public void a(float x, float y) {
            aspectX = x;
            aspectY = y;
        }

        /** The crop screen's look, which this replacement has no screen for. */
        public void a(boolean value) {
        }

        public void b(boolean value) {
        }

        public void b(int color) {
        }

        public void c(boolean value) {
        }

        public void d(boolean value) {
        }

        public void e(boolean value) {
        }
    }
}
