/*
 * Feeds PictureSelector's gallery pick a 2000 by 1000 PNG registered behind a content URI and
 * checks the path it hands back. It expects no error and a file of at most 500,000 bytes that
 * decodes 1000 pixels wide. It runs on a plain Application, so the app's own start is not
 * involved.
 */
package com.tencent.abcmouse.abclibraries.abccrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** selectPicture's album pick without crop: the gallery's content URI becomes a small JPEG file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureSelectorTest {

    @Test
    public void pickedPictureIsCopiedAndCompressed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The proxy answers at once with RESULT_OK and the picked URI, so no gallery screen is
        // started.
        ActivityProxy gallery = (intent, code, listener) -> listener.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(picked));
        // Slot 0 takes the path and slot 1 the error; an array lets the lambda write them.
        String[] result = new String[2];

        PictureSelector.Companion.pickFromGallery(activity, gallery, false, (path, error) -> {
            result[0] = path;
            result[1] = error;
        });
        long end = System.currentTimeMillis() + 20000;
        // The loop ends when a path arrives or after 20 s, idling the main looper every 10 ms so
        // that work posted to it runs.
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Success is reported as an empty error string, not null.
        assertEquals("", result[1]);
        File out = new File(result[0]);
        assertTrue(out.length() > 0 && out.length() <= 500 * 1000);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals(1000, bounds.outWidth);
    }
}
