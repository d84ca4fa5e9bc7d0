/*
 * Answers two JavaScript cache queries from the Cocos2d-x game: the size of a directory and the
 * names of its oldest files within a byte limit. Each entry point does the file-system work in a
 * TaskPool task. It then posts a Runnable to the GL thread, which calls back into JavaScript
 * through evalString and passes the request sequence string along with the result. No file is
 * deleted here; only names are reported. A size query that hits an exception is printed and gets
 * no reply.
 */
package com.tencent.abcmouse.util;

import com.tencent.abcmouse.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ImgCacheManager {
    public static final String TAG = "ImgCacheManager";

    public static void getDirectoryFileSize(String dirPath, String reqSeq){
        Logger.info(TAG, "call getDirectoryFileSize");
        if(dirPath != null) {
            // Returns at once; the size is computed off the calling thread and delivered later. A
            // null dirPath sends no reply.
            TaskPool.execute(() -> {
                Logger.info(TAG, "begin get dir file size...");
                try {
                    final long size = getFileSizes(new File(dirPath));
                    Logger.info(TAG, "getDirectoryFileSize: "+size);
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("window && window.ABCCacheManager.onQueryDirSize('"+size+"', '"+reqSeq+"')");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public static void deleteOldFileOfDirectory(String dirPath, String excludeNames, String rqSeq, String delSize){
        if(dirPath != null) {
            Logger.info(TAG, "call deleteOldFileOfDirectory. delSize:"+delSize);
            // An unparsable delSize is printed and left at 0, so collection stops at the first
            // non-excluded file with a non-zero size.
            long maxDeleteSize = 0;
            try {
                maxDeleteSize = Long.parseLong(delSize);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Copied into an effectively final local so the lambda can capture it.
            long finalMaxDeleteSize = maxDeleteSize;
            TaskPool.execute(() -> {
                Logger.info(TAG, "begin delete old file...");
                ArrayList<String> deleteNames = new ArrayList<>();

                File imageDirectory = new File(dirPath);
                long lastSize = 0;
                if (imageDirectory.isDirectory()) {
                    File[] files = imageDirectory.listFiles();
                    if (files == null) {
                        files = new File[0];
                    }
                    Logger.info(TAG, "cur file list count:" + files.length);
                    Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));

                    // Files are taken oldest first, by last-modified time.
                    // Collection stops at the first file that would push the total over the limit:
                    // with limit 1000 and sizes 400, 500, 300, the first two names are returned.
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        try {
                            // An exception while sizing skips only this file; the loop goes on.
                            long fsize = getFileSize(file);
                            String fname = file.getName();
                            // contains is a substring test on the whole excludeNames string, so
                            // "a.png,b.png" also skips a file named "b.pn". Skipped files add
                            // nothing to the running total.
                            if (excludeNames.contains(fname)){
                                continue;
                            }

                            lastSize += fsize;
                            if(lastSize > finalMaxDeleteSize){
                                Logger.info(TAG,"找到需要删除大小的文件");
                                break;
                            }
                            deleteNames.add(fname);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                Logger.info(TAG,"删除文件个数:"+deleteNames.size());
                // escape file names so they cannot break out of the JS string literal
                String fileNames = getListJoin(deleteNames).replace("\\", "\\\\").replace("'", "\\'");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window && window.ABCCacheManager.onQueryElimteFiles('"+fileNames+"','"+rqSeq+"')");
                    }
                });

            });
        }
    }

    /**
     * Appends a comma after every element, so ["a","b"] gives "a,b," and an empty list gives "".
     */
    public static String getListJoin( ArrayList<String> lists ){
        String jStr = "";
        Iterator<String> it = lists.iterator();
        while(it.hasNext()){
            String v = it.next();
            jStr += v+",";

        }
        return jStr;
    }

    /**
     * 取得文件夹大小
     */
    public static long getFileSizes(File f) throws Exception{
        long size = 0;
        // A path that is no listable directory (missing, a file, unreadable) lists nothing and
        // counts as 0, as a missing file does in getFileSize.
        File flist[] = f.listFiles();
        for (int i = 0; flist != null && i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * 取得文件大小
     */
    public static long getFileSize(File f) throws Exception{
        // The size comes from available() on a freshly opened stream. A missing file logs and
        // counts as 0. A path that cannot be opened, such as a directory, throws to the caller.
        long size = 0;
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else{
            Logger.e(TAG,"文件不存在!");
        }
        return size;
    }
}
