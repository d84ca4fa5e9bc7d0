/*
 * File helpers for bundle handling: hashing, clearing folders, extracting zips, moving and
 * relocating bundles, and building text for logs. unzip writes entries below an output folder, and
 * unzipInPlace points it at the zip's own folder. relocateBundle renames a bundle to its version
 * and then uses moveFile to place it under the bundle directory for its id. Failures are mostly
 * reported through return values such as an empty string or null, or are only logged or printed,
 * rather than thrown.
 */
package com.tencent.ABCBundle.util;

import android.text.TextUtils;

import com.tencent.ABCBundle.AppConfig2;
import com.tencent.ABCBundle.core.model.BundleVersion;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils2 {
    /**
     * Streams the file through MD5 in 8 KB chunks. A missing algorithm or an I/O error, including
     * a missing file, yields an empty string; other exceptions propagate.
     */
    public static String md5(File file) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int len = 0;
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                while ((len = in.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // Sign 1 keeps the digest positive, but toString(16) drops leading zeros. A digest
            // whose first byte is 0x0a gives 31 hex digits, and the loop below pads one 0 to reach
            // 32.
            BigInteger bigInteger = new BigInteger(1, md.digest());
            String result = bigInteger.toString(16);
            int data = result.length();
            if (data < 32) {
                for (int i = 0; i < 32 - data; i++) {
                    result = "0" + result;
                }
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Empties the folder but keeps the folder itself. A null, missing or non-directory argument,
     * or an empty or unreadable listing, does nothing.
     */
    public static void clearFolder(File folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            deleteRecursively(file);
        }
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. The
     * results of delete are not checked, so anything that cannot be removed stays without notice.
     */
    public static void deleteRecursively(File file) {
        if (!file.isDirectory()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File file1 : files) {
                    deleteRecursively(file1);
                }
            }
            file.delete();
        }
    }

    /**
     * Returns the output folder, or null when zipFile is null, missing or not named .zip, or when
     * any exception occurs. Entries written before an exception stay on disk.
     */
    public static File unzip(File outPutFolder, File zipFile) {
        File targetFolder = null;
        if (zipFile == null || !zipFile.exists() || !zipFile.getName().endsWith(".zip")) {
            return targetFolder;
        }
        try {
            if(!outPutFolder.exists()){
                outPutFolder.mkdirs();
            }
            String root = outPutFolder.getAbsolutePath() + "/";
            // Entry paths are checked against the canonical root, which resolves .. and links. The
            // trailing separator keeps a sibling such as /data/outer/x from matching a root of
            // /data/out/.
            String rootCanonical = outPutFolder.getCanonicalPath() + File.separator;
            targetFolder = new File(root);
            ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
            try {
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // A separator is appended to the directory's canonical path so that an entry
                    // naming the root itself, such as ./, still passes the prefix check.
                    File folder = new File(root + szName);
                    // skip entries that would land outside the output folder
                    if (!(folder.getCanonicalPath() + File.separator).startsWith(rootCanonical)) {
                        continue;
                    }
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    File file = new File(root + szName);
                    // skip entries that would land outside the output folder
                    if (!file.getCanonicalPath().startsWith(rootCanonical)) {
                        continue;
                    }
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // FileOutputStream truncates, so an entry replaces any file already at that
                    // path.
                    FileOutputStream out = new FileOutputStream(file);
                    BufferedOutputStream bouts = new BufferedOutputStream(out);
                    try {
                    int len = 0;
                    byte[] buffer = new byte[2048];
                    // The zip stream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry's bytes.
                    while ((len = inZip.read(buffer, 0, 2048)) != -1) {
                        bouts.write(buffer, 0, len);
                    }
                    } finally {
                        bouts.close();
                        out.close();
                    }
                }
            }
            } finally {
                inZip.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            targetFolder = null;
        }
        return targetFolder;
    }

    /**
     * Extracts into the zip's parent folder, so the zip and its contents share a directory.
     * zipFile must not be null, since its parent is read before unzip's own checks.
     */
    public static File unzipInPlace(File zipFile){
        return unzip(zipFile.getParentFile(),zipFile);
    }

    /**
     * Any file or folder with the same name in the target is deleted first, so the move replaces
     * it. renameTo reports failure rather than throwing, and the outcome is only logged, not
     * returned.
     */
    public static void moveFile(File file,File targetFolder){
        if(file==null||!file.exists()||targetFolder==null){
            return;
        }
        try {
            if(!targetFolder.exists()){
                targetFolder.mkdirs();
            }
            File newFile = new File(targetFolder.getAbsolutePath()+"/"+file.getName());
            if(newFile.exists()){
                if(newFile.isDirectory()){
                    deleteRecursively(newFile);
                }else{
                    newFile.delete();
                }
            }
            if(file.renameTo(newFile)){
                Logger.info("tool","移动文件成功,sourceFile:"+file.getAbsolutePath()+",destFolder:"+targetFolder.getAbsolutePath());
            }else {
                Logger.info("tool","移动文件失败,sourceFile:"+file.getAbsolutePath()+",destFolder:"+targetFolder.getAbsolutePath());
            }

        }catch (Exception e){
            Logger.error("tool","移动文件出现异常,sourceFile:"+file.getAbsolutePath()+",destFolder"+targetFolder.getAbsolutePath());
        }
    }


    /**
     * The name is appended to bundleZipDir as is, so "a" gives bundleZipDir followed by a.zip.
     */
    public static File getBundleZipFile(String bundleName){
        return new File(AppConfig2.bundleZipDir+bundleName+".zip");
    }

    /**
     * Each item is followed by a space, so {"a","b"} gives "a b ". A null or empty array gives "".
     */
    public static String joinDependencies(String[] dependencies){
        if(dependencies==null||dependencies.length==0){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(String s:dependencies){
            sb.append(s).append(" ");
        }
        return sb.toString();
    }

    /**
     * 重新迁移路径
     */
    public static void relocateBundle(BundleVersion assetBundle){
        // Needs both an id and a path; otherwise the bundle is left unchanged.
        if(assetBundle==null||TextUtils.isEmpty(assetBundle.assetBundleId)||TextUtils.isEmpty(assetBundle.path)){
            return;
        }
        File bundleFolder = new File(AppConfig2.bundleDir+assetBundle.assetBundleId);

        File file = new File(assetBundle.path);
        // First renames the bundle within its current folder to its version, then moves it, so the
        // final name is the version. For example, id foo, version 1.2 and path /x/tmp become
        // /x/1.2, then bundleDir + foo/1.2.
        File newfile = new File(file.getParentFile(),assetBundle.version);
        file.renameTo(newfile);
        moveFile(newfile,bundleFolder);

        // path is rebuilt from the id and version, matching the location moveFile targets.
        assetBundle.path = AppConfig2.bundleDir+assetBundle.assetBundleId+"/"+assetBundle.version;
    }
}
