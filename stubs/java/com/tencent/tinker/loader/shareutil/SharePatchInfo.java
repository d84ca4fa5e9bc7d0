// Stand-in for Tinker's SharePatchInfo (the record of which patch is applied), with the small file
// helpers the other Tinker stand-ins share. No dex is patched: a patch is a zip whose
// assets/package_meta.txt (properties) gives the package config, and its md5 is its version.
package com.tencent.tinker.loader.shareutil;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SharePatchInfo {
    public static final String META_ENTRY = "assets/package_meta.txt";

    /** The version loaded at the last start, and the one applied last (loaded from the next start). */
    public String oldVersion;
    public String newVersion;

    public SharePatchInfo(String oldVersion, String newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public static File patchDirectory(Context context) {
        return new File(context.getFilesDir(), "tinker");
    }

    public static File patchFile(File patchDirectory, String version) {
        return new File(patchDirectory, "patch-" + version + ".apk");
    }

    /** Null when no patch was ever applied; IOException when the record can't be read. */
    public static SharePatchInfo read(File patchDirectory) throws IOException {
        File file = new File(patchDirectory, "patch.info");
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        String newVersion = properties.getProperty("new");
        if (newVersion == null) {
            throw new IOException("patch.info holds no version");
        }
        return new SharePatchInfo(properties.getProperty("old", ""), newVersion);
    }

    public void write(File patchDirectory) throws IOException {
        if (!patchDirectory.isDirectory() && !patchDirectory.mkdirs()) {
            throw new IOException("can't make " + patchDirectory);
        }
        Properties properties = new Properties();
        properties.setProperty("old", oldVersion == null ? "" : oldVersion);
        properties.setProperty("new", newVersion);
        try (OutputStream out = new FileOutputStream(new File(patchDirectory, "patch.info"))) {
            properties.store(out, null);
        }
    }

    /** The package config a patch carries, or null when it has none; IOException when it is no zip. */
    public static Properties readPackageMeta(File patch) throws IOException {
        try (ZipFile zip = new ZipFile(patch)) {
            ZipEntry entry = zip.getEntry(META_ENTRY);
            if (entry == null) {
                return null;
            }
            Properties properties = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                properties.load(in);
            }
            return properties;
        }
    }

    /** Lower-case hex md5 of a file, or null when it can't be read. */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SharePatchInfo{old=" + oldVersion + ", new=" + newVersion + "}";
    }
}
