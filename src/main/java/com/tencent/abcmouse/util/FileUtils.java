/*
 * Static helpers for reading, writing, copying, moving and deleting files and directories, plus
 * JPEG size reduction and crop-scaling of bitmaps. Byte and char reads and writes open a stream
 * and hand it to an IOUtils call that is relied on to finish and close it. The String-path copy
 * and delete methods build File objects and delegate to the File-based or recursive variants. The
 * boolean copyFileSafe variants turn the IOException of copyFile into false. Both bitmap methods
 * may recycle bitmaps they are given, depending on a flag or on whether the input is itself
 * returned, so callers must check before reusing an input.
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Holds only static methods; the private constructor throws AssertionError, so even reflective
 * instantiation fails.
 */
public class FileUtils {
    private FileUtils() {
        throw new AssertionError();
    }

    /**
     * 直接以字节和字符编码方式读写文件
     */
    public static byte[] readBytes(File file) throws IOException {
        // The stream is not closed here; the IOUtils call must read it fully and close it. The
        // whole content is held in memory.
        return IOUtils.readAllBytesAndClose(new FileInputStream(file));
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // Creates or truncates the file. A missing parent directory makes this constructor throw
        // FileNotFoundException, which is an IOException.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            // Runs even when write throws, so the handle is released on failure.
            IOUtils.safeClose(out);
        }
    }

    public static String readUtf8(File file) throws IOException {
        return readChars(file, "UTF-8");
    }

    public static void writeUtf8(File file, CharSequence text) throws IOException {
        writeChars(file, "UTF-8", text);
    }

    /**
     * 按字符方式读入
     */
    public static String readChars(File file, String charsetName) throws IOException {
        // An unsupported charsetName throws UnsupportedEncodingException, which is an IOException,
        // so callers see a single exception type.
        InputStreamReader in = new InputStreamReader(new FileInputStream(file), charsetName);
        return IOUtils.readAllCharsAndClose(in);
    }

    /**
     * 按字符方式写出
     */
    public static void writeChars(File file, String charsetName, CharSequence text)
            throws IOException {
        // The FileOutputStream truncates an existing file before any character is written, and the
        // writer is handed over unclosed for IOUtils to finish.
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), charsetName);
        IOUtils.writeAllCharsAndClose(out, text);
    }

    /**
     * File copy
     */
    public static void copyFile(File fromFilePath, File toFilePath) throws IOException {
        // Null arguments throw IOException rather than NullPointerException. A missing source also
        // throws, before the destination is touched.
        if (fromFilePath != null && toFilePath != null) {
            if (!fromFilePath.exists()) {
                throw new IOException("copy from a file which is not exists:" + fromFilePath);
            } else {
                // An existing destination is deleted first; otherwise missing parent directories
                // are created so the output stream can be opened. The results of delete and mkdirs
                // are not checked.
                if (toFilePath.exists()) {
                    toFilePath.delete();
                } else {
                    File toParent = toFilePath.getParentFile();
                    if (toParent != null && !toParent.exists()) {
                        toParent.mkdirs();
                    }
                }

                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    inputStream = new FileInputStream(fromFilePath);
                    outputStream = new FileOutputStream(toFilePath);
                    IOUtils.copyAllBytes(inputStream, outputStream);
                } finally {
                    // Both streams are closed even after a failed copy, which can leave a partly
                    // written destination file behind.
                    IOUtils.safeClose(inputStream);
                    IOUtils.safeClose(outputStream);
                }

            }
        } else {
            throw new IOException("parameters has null value, from:" + fromFilePath + ",to:" + toFilePath);
        }
    }

    /**
     * File copy
     */
    public static void copyFile(String fromFileName, String toFileName)
            throws IOException {
        // Null or empty names throw IOException before any File is built; the File overload does
        // the actual copy.
        if (TextUtils.isEmpty(fromFileName)) {
            throw new IOException("fromFileName is null/empty");
        } else if (TextUtils.isEmpty(toFileName)) {
            throw new IOException("toFileName is null/empty");
        } else {
            copyFile(new File(fromFileName), new File(toFileName));
        }
    }

    /**
     * Every IOException becomes false, including null or empty names and a missing source.
     * Unchecked exceptions still propagate.
     */
    public static boolean copyFileSafe(String fromFileName, String toFileName) {
        try {
            copyFile(fromFileName, toFileName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same contract as the String overload, for File arguments.
     */
    public static boolean copyFileSafe(File fromFilePath, File toFilePath) {
        try {
            copyFile(fromFilePath, toFilePath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    // 删除文件
    public static void deleteFile(File file) {
        // Null is ignored and a plain file is deleted directly. For anything else, listFiles
        // returns null on a missing path or an unreadable directory, and then nothing is deleted,
        // not even the path itself.
        if (file != null) {
            if (file.isFile()) {
                file.delete();
            } else {
                File files[] = file.listFiles();
                if (files != null) {
                    for (File subFile : files) {
                        // Recursing depth-first empties each subdirectory before its own delete at
                        // the end of the recursive call.
                        if (subFile.isDirectory()) {
                            deleteFile(subFile);
                        } else {
                            subFile.delete();
                        }
                    }
                    // File.delete only removes an empty directory, so this fails quietly if any
                    // child could not be deleted; no result is reported.
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除所有文件
     */
    public static void deleteAllFile(File file) throws IOException {
        // Returns silently for null, a missing path or a plain file. Only directories are emptied
        // and removed, so a single file passed here stays in place.
        if (file == null) {
            return;
        } else if (file.exists() && file.isDirectory() && file.listFiles() != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    } else if (files[i].isDirectory()) {
                        deleteAllFile(files[i]);
                    }
                }
            }
            // Removes the directory after its contents; the result is not checked.
            file.delete();
        }
    }

    /**
     * The copyFolder copy a folder
     *
     * @param oldFolder The source folder
     * @param newFolder The destination folder
     * @throws IOException Throws Exception if any problem occurs during copying
     */
    public static void copyFolder(File oldFolder, File newFolder) throws IOException {
        // Declared outside the try so the outer finally closes the streams opened in the file
        // branch. In the directory branch they stay null, and each recursive call closes its own.
        InputStream fileInputStream = null;
        OutputStream fileOutputStream = null;
        try {
            // if not folder, copy as file
            if (!oldFolder.isDirectory()) {
                try {
                    fileInputStream = new FileInputStream(oldFolder);
                    fileOutputStream = new FileOutputStream(newFolder);

                    int byteLen;
                    byte[] buf = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    while ((byteLen = fileInputStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, byteLen);
                    }
                } catch (FileNotFoundException fe) {
                    throw new FileNotFoundException();
                } catch (IOException e1) {
                    throw new IOException();
                }
            } else {
                // create full path
                if (!newFolder.exists()) {
                    // mkdir creates only one level, so newFolder's parent must already exist. The
                    // recursion creates each parent before its children, so nested trees work from
                    // a single existing root.
                    newFolder.mkdir();
                }

                // list returns null for an unreadable folder, which leaves an empty copy. Each
                // child is copied to the same name under newFolder, recursing into subfolders.
                String[] fileNames = oldFolder.list();
                if (fileNames != null) {
                    for (String name : fileNames) {
                        File oldFile = new File(oldFolder, name);
                        File newFile = new File(newFolder, name);
                        copyFolder(oldFile, newFile);
                    }
                }
            }
        } finally {
            IOUtils.safeClose(fileOutputStream);
            IOUtils.safeClose(fileInputStream);
        }
    }

    /**
     * Swaps the target for the source by renames. The current target is moved aside to
     * "<target>_ofd", the source is renamed into place, then the backup is deleted. Returns true
     * only when every step succeeds. A missing source throws IOException after the target may
     * already have been moved aside.
     */
    public static boolean replaceFolder(File fromFilePath, File toFilePath) throws IOException {
        boolean isSuc = false;
        String oldFolderPath = toFilePath.getAbsolutePath() + "_ofd";
        File oldFile = new File(oldFolderPath);
        // A leftover backup from an earlier call is removed first. If that fails, nothing is moved
        // and false is returned.
        if (!oldFile.exists() || deleteDirectory(oldFolderPath)) {
            // If the existing target cannot be moved aside, false is returned and the source stays
            // where it is.
            if (!toFilePath.exists() || toFilePath.renameTo(oldFile)) {
                if (fromFilePath.exists()) {
                    // If this rename fails, false is returned and the previous target remains at
                    // the _ofd path.
                    if (fromFilePath.renameTo(toFilePath)) {
                        // oldFile exists only if a target was moved aside. deleteDirectory returns
                        // false for a plain file, so true here requires the moved-aside target to
                        // be a directory.
                        if (oldFile.exists()) {
                            if (deleteDirectory(oldFolderPath)) {
                                isSuc = true;
                            }
                        } else {
                            isSuc = true;
                        }
                    }

                } else {
                    throw new IOException("Folder " + fromFilePath.getAbsolutePath() + " not exists!");
                }
            }
        }

        return isSuc;
    }

    /**
     * Creates any missing parent directories and returns a File for the path without creating the
     * file itself. An empty string returns null; null throws from isEmpty. Example: "a/b/c.txt"
     * creates "a/b". For "/x.txt" the text before the separator is empty, so mkdirs is skipped.
     */
    static public File newFileWithPath(String filePathStr) {
        File file = null;

        if( filePathStr.isEmpty() ){
            return null;
        }

        int index = filePathStr.lastIndexOf(File.separator);
        if( index != -1 ) {
            String path_without_file_name = filePathStr.substring(0, index);
            if( !path_without_file_name.isEmpty() ){
                File path = new File(path_without_file_name.toString());
                if( !path.exists() && !path.isDirectory()) {
                    path.mkdirs();
                }
            }
        }

        file = new File(filePathStr);

        return file;
    }

    /**
     * to check out the dir exist or not
     */
    public static String isExistDir(String path) {
        // obtain the dir
        File destDir = null;
        // Creates every missing level and returns the input path unchanged, whether or not
        // creation worked. Exceptions, such as the NullPointerException from a null path, are
        // printed and swallowed.
        try {
            destDir = new File(path);
            // if the dir is not exists, create the dir
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * delete the file or folder
     *
     * @return true if delete file or folder is successful
     */
    public static boolean delete(String fileName) {
        // Dispatches by type: false for a missing path, the String deleteFile for a plain file,
        // otherwise the recursive deleteDirectory.
        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(fileName);
        }
        return deleteDirectory(fileName);
    }

    /**
     * delete th file
     *
     * @param fileName the file name
     *
     * @return true if delete file is successful
     */
    public static boolean deleteFile(String fileName) {
        // Only plain files are deleted; a directory or a missing path returns false untouched.
        // This differs from deleteFile(File), which also removes directories.
        File file = new File(fileName);
        // if the file is existed and it is a file
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * @param dir folder path
     *
     * @return true if delete folder is successful
     */
    public static boolean deleteDirectory(String dir) {
        // if dir is not existed with / or the file, add / automatically
        if (!dir.endsWith(File.separator)) {
            // "cache" and "cache/" name the same directory for File, so either form is accepted.
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        // if the dir is not existed or it is not a dir
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // flag turns false at the first child that cannot be deleted. The loop stops there, so
        // later siblings remain, and the directory itself is kept because false is returned. An
        // unreadable listing leaves flag true, and deletion of the directory is still attempted.
        boolean flag = true;
        // delete the sub dirs/files under dir
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                // delete the sub file
                if (file.isFile()) {
                    flag = deleteFile(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } else {
                    // delete the sub directory
                    flag = deleteDirectory(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
        }
        if (!flag) {
            return false;
        }
        // delete the current dir
        return dirFile.delete();
    }


    /**
     * Paths starting with "/data" are copied into the share directory under the same file name,
     * and the copy's path is returned; any other path is returned as is. Example:
     * "/data/user/0/pkg/files/a.png" becomes "<shareDir>/a.png". A null fromFileName throws
     * NullPointerException.
     */
    public static String copyFileToExternalShare(Context context,
                                                 String fromFileName) {
        String sharePath = null;
        if(fromFileName.startsWith("/data")) {
            if (SDCardUtils.isSDCardEnable()) {
                File extraShareDir = new File(
                        StoragePaths.getShareDir(context));
                if (!extraShareDir.exists()) {
                    // mkdir creates only the last level; if its parent is missing, copyFile's
                    // mkdirs of the destination parent still creates the directory.
                    extraShareDir.mkdir();
                }
                // Takes the text after the last "/". A file of the same name already in the share
                // directory is deleted and replaced by copyFile.
                String fileName = fromFileName.substring(fromFileName.lastIndexOf("/")+1, fromFileName.length());
                sharePath = extraShareDir.getPath() + File.separator
                        + fileName;
                try {
                    FileUtils.copyFile(fromFileName, sharePath);
                } catch (IOException e) {
                    // Null comes back after a failed copy or when external storage is unavailable.
                    sharePath = null;
                    Logger.e("FileUtils", "" + e.toString());
                }
            } else {
                Logger.e("FileUtils", " can not access external storage, so share fail");
            }
        }else{
            sharePath = fromFileName;
        }
        return sharePath;
    }


    /**
     * Produces JPEG bytes aiming at maxSize. Quality 100 is tried first. If that is too large,
     * quality 0 shows whether quality alone can get below the limit. If it can, a binary search
     * picks the highest quality that fits. If it cannot, the bitmap is halved and the whole
     * process repeats on the smaller copy.
     */
    public static byte[] compressByQuality(Bitmap image, long maxSize, boolean isRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);		// 100 for no compress
        byte[] results = null;
        // Output at quality 100 that already fits is returned unchanged.
        if (baos.size() > maxSize) {
            baos.reset();
            // Quality 0 is the smallest this bitmap gets by quality alone. If even that is not
            // below maxSize, only fewer pixels can help.
            image.compress(Bitmap.CompressFormat.JPEG, 0, baos);

            if (baos.size() >= maxSize) {
                // Halves each side with filtering, e.g. 4000x3000 becomes 2000x1500, a quarter of
                // the pixels.
                Bitmap scaleImage = Bitmap.createScaledBitmap(image, image.getWidth() / 2, image.getHeight() / 2, true);

                // The bitmap being replaced is recycled only when isRecycle is true; the scaled
                // copy is owned here and is recycled by the recursive call.
                if (isRecycle) {
                    image.recycle();
                }

                // 压缩倍数
                return compressByQuality(scaleImage, maxSize, true);
            } else {
                // 质量压缩倍数，使用二分法
                int start = 0;
                int end = 100;
                int target = 0;
                while (start <= end) {
                    target = (start + end) / 2;

                    baos.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, target, baos);
                    int size = baos.size();
                    // An exact hit stops the search with target as the chosen quality.
                    if (size == maxSize) {
                        break;
                    } else if (size > maxSize) {
                        end = target - 1;
                    } else {
                        start = target + 1;
                    }
                }

                // 保证image大小小于maxSize
                baos.reset();
                // After a normal finish, end is the highest quality that fitted: if the last probe
                // was too large, end equals target - 1, otherwise end equals target. Example:
                // probes 50 too big, 24 fits, 37 fits, 43 too big, 40 too big, 38 fits, 39 too big
                // leave end 38 = target - 1, so quality 38 is encoded.
                if (end == target - 1) {
                    image.compress(Bitmap.CompressFormat.JPEG, end, baos);
                } else {
                    image.compress(Bitmap.CompressFormat.JPEG, target, baos);
                }

                results = baos.toByteArray();
            }
        } else {
            results = baos.toByteArray();
        }
        // Reached only when no scaling happened, since the scaling path returns early. The
        // isRecycled check avoids a second recycle.
        if (isRecycle) {
            if (!image.isRecycled()) {
                image.recycle();
            }
        }
        return results;
    }

    /**
     * Get extension name of file
     */
    public static String getExtensionName(String path) {
        // Returns the text after the last ".", e.g. "a/b.png" gives "png" and "a.b/c" gives "b/c".
        // Null, empty, no dot or a trailing dot return the input unchanged, so "README" gives
        // "README", not an empty string.
        if ((path != null) && (path.length() > 0)) {
            int dot = path.lastIndexOf('.');
            if ((dot > -1) && (dot < (path.length() - 1))) {
                return path.substring(dot + 1);
            }
        }
        return path;
    }

    /**
     * 得到文件名分隔符之后和文件扩展名（即"."号）之前的字符串
     */
    public static String getFileName(String dirPath) {
        // Takes the text between the last "/" and the last ".", e.g. "/sd/pic/cat.jpg" gives
        // "cat". Without both characters the whole input comes back, so "cat.jpg" is returned as
        // is; null throws. If the last dot precedes the last slash, as in "/a.b/c", substring
        // throws StringIndexOutOfBoundsException.
        int start = dirPath.lastIndexOf("/");
        int end = dirPath.lastIndexOf(".");
        if ((start != -1) && (end != -1)) {
            return dirPath.substring(start + 1, end);
        } else {
            return dirPath;
        }
    }

    /**
     * True only for an existing path with non-zero length, so an empty file counts as invalid.
     */
    public static boolean isPathValid(String path) {
        if (!TextUtils.isEmpty(path)) {
            File fpath = new File(path);
            if (fpath.exists() && (fpath.length() != 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移动文件到指定的文件路径
     */
    public static void reNameFile(String srcPath, String dstPath) {
        // Null or empty paths return without action. The destination is deleted first, even when
        // the source turns out to be missing. The rename result is discarded, so callers get no
        // signal of success.
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath) || (srcPath == null)
                || (dstPath == null)) {
            return;
        }

        File dstFile = new File(dstPath);

        if (dstFile.exists()) {
            dstFile.delete();
        }

        File srcFile = new File(srcPath);
        if (srcFile.exists()) {
            try {
                srcFile.renameTo(new File(dstPath));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void DeleteFile(String filePath) {
        // Removes a file or an empty directory only, since File.delete does not recurse. The
        // outcome is not reported.
        if (TextUtils.isEmpty(filePath) || (filePath == null)) {
            return;
        }

        File file = new File(filePath);

        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * An existing file is deleted, then created anew and empty. Returns null for an empty path or
     * when createNewFile throws, e.g. because the parent directory is missing. A false result from
     * delete or createNewFile is not checked.
     */
    public static File createNewFile(String sFilePath) {
        if (TextUtils.isEmpty(sFilePath)) {
            return null;
        }

        File newFile = null;
        newFile = new File(sFilePath);

        if (newFile.exists()) {
            newFile.delete();
        }
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            newFile = null;
        }

        return newFile;
    }

    public static Bitmap getScaledBitmap(Bitmap bmp, int width, int height) {
        // Invalid input returns null and leaves bmp untouched. Otherwise the image is
        // center-cropped to the target aspect ratio and scaled, and the input bitmap is recycled
        // unless it is itself returned.
        if ((bmp == null) || bmp.isRecycled() || (width <= 0) || (height <= 0)) {
            return null;
        }
        int oWidth = bmp.getWidth();
        int oHeight = bmp.getHeight();

        // Cross-multiplication compares aspect ratios without division, e.g. 400x300 to 200x150
        // gives 400*150 == 300*200, so only scaling is needed.
        if (oWidth * height == oHeight * width) {
            Bitmap nbmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            // createScaledBitmap can hand back the same object when the size already matches;
            // recycling it then would destroy the result.
            if (nbmp != bmp) {
                bmp.recycle();
            }
            return nbmp;
        } else {
            // oWidth*height!=oHeight*width
            int nWidth = oWidth;
            int nHeight = oHeight;

            // A source wider than the target keeps full height and narrows its width; otherwise it
            // keeps full width and shortens its height. Example: 1000x500 to 200x200 gives nWidth
            // 500 and a crop starting at x 250.
            if ((oWidth * height) > (oHeight * width)) {
                nWidth = nHeight * width / height;

            } else {
                nHeight = nWidth * height / width;

            }

            int cx = (oWidth - nWidth) / 2;
            int cy = (oHeight - nHeight) / 2;

            cx = cx >= 0 ? cx : 0;
            cy = cy >= 0 ? cy : 0;
            Bitmap cbmp = Bitmap.createBitmap(bmp, cx, cy, nWidth, nHeight);
            Bitmap nbmp = Bitmap.createScaledBitmap(cbmp, width, height, true);
            if (nbmp != cbmp) {
                cbmp.recycle();
            }
            // The crop is smaller than bmp in one dimension, so it is a separate bitmap and bmp
            // can be recycled. cbmp is freed above unless it is itself the result.
            bmp.recycle();
            return nbmp;
        }
    }


}
