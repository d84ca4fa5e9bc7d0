/*
 * Downloads one image from a URL string on the AsyncTask background thread and sets it on the
 * ImageView passed to the constructor. Only the first URL argument is used, and a failed download
 * gives null, which clears the view's image.
 */
package com.tencent.abcmouse.storybooks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.tencent.abcmouse.log.Logger;

import java.io.InputStream;
import java.net.URL;

// 异步在后台将图片文件读入内存，主要是为了不影响主线程的UI刷新效果
public class BitmapLoadTask extends AsyncTask<String,Void,Bitmap> {

    ImageView imageView;

    @Override
    protected Bitmap doInBackground(String... urls) {
        return downloadBitmap(urls);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showBitmap(result);
    }

    public BitmapLoadTask(ImageView imageView){
        this.imageView=imageView;
    }

    /**
     * Any exception while opening or decoding is logged and swallowed, returning null, and the
     * stream is closed in finally either way.
     */
    protected Bitmap downloadBitmap(String... urls) {
        Bitmap map = null;
        // Needs at least one URL; an empty argument list throws here, outside the try.
        String url=urls[0];
        InputStream is=null;
        try {
            is=new URL(url).openStream();
            map = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            Logger.error("Error", e.getMessage());
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return map;
    }

    protected void showBitmap(Bitmap result) {
        imageView.setImageBitmap(result);
    }
}
