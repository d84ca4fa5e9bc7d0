/*
 * Exercises the file helpers inside a JUnit temporary folder. It checks a zip-and-unzip round trip
 * of a folder with a nested file and an empty directory, and unzipping an archive that has file
 * entries only. It also checks an IOException for a missing archive, an empty MD5 for a missing
 * file, and IPv4 string checks. The last test covers an asset copy whose callback is attached only
 * after the copy is done. There the test polls the destination file's length, then drains the main
 * looper and expects exactly one success report.
 */
package com.tencent.abcmouse.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The file work that log upload, offline pages and uploads rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        // Parent directories are made first so nested names such as day/b.log can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void folderZippedAndUnzippedComesBackWhole() throws Exception {
        File logs = folder.newFolder("logs");
        write(new File(logs, "a.log"), "first");
        write(new File(logs, "day/b.log"), "second");
        // The empty folder checks that a directory with no files survives the round trip.
        new File(logs, "empty").mkdirs();
        // The archive is placed beside logs, not inside it, so it is not among the files being
        // zipped.
        String zip = folder.getRoot() + "/logs.zip";

        ZipUtils.zipFolder(logs.getPath(), zip);
        // out/unpacked does not exist yet, so unZipFolder has to create the missing parent
        // directories itself.
        File out = new File(folder.getRoot(), "out/unpacked");
        ZipUtils.unZipFolder(zip, out.getPath());

        assertEquals("first", read(new File(out, "a.log")));
        assertEquals("second", read(new File(out, "day/b.log")));
        assertTrue(new File(out, "empty").isDirectory());
    }

    @Test
    public void archiveWithoutFolderEntriesUnzips() throws Exception {
        File zip = folder.newFile("js.zip");
        // Written by hand with a single file entry, js/conf.json, and no js/ directory entry, so
        // the unzip must create js on its own.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("js/conf.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dir = folder.newFolder("offline");
        ZipUtils.unZipFolder(zip.getPath(), dir.getPath());
        assertEquals("{}", read(new File(dir, "js/conf.json")));
    }

    @Test(expected = java.io.IOException.class)
    public void missingArchiveIsAnError() throws Exception {
        // nothing.zip is never created, so the call has to fail with an IOException rather than
        // return quietly.
        ZipUtils.unZipFolder(folder.getRoot() + "/nothing.zip", folder.newFolder("x").getPath());
    }

    @Test
    public void md5OfAMissingFileIsEmpty() {
        // A missing file yields an empty string, not null and not an exception.
        assertEquals("", MD5.getMD5(new File(folder.getRoot(), "gone.png")));
    }

    @Test
    public void ipv4AddressesAreTold() {
        // 255 is the top octet value accepted and 256 is rejected. Three parts, a host name, an
        // IPv6 loopback and null all give false without throwing.
        assertTrue(NetworkUtils.isIPV4Address("127.0.0.1"));
        assertTrue(NetworkUtils.isIPV4Address("255.255.255.255"));
        assertFalse(NetworkUtils.isIPV4Address("256.1.1.1"));
        assertFalse(NetworkUtils.isIPV4Address("1.2.3"));
        assertFalse(NetworkUtils.isIPV4Address("cdn.example"));
        assertFalse(NetworkUtils.isIPV4Address("::1"));
        assertFalse(NetworkUtils.isIPV4Address(null));
    }

    @Test
    public void assetCopyReportsToACallbackSetAfterwards() throws Exception {
        File dst = folder.newFolder("data");
        CopyAssetFileUtil copy = CopyAssetFileUtil.getInstance(RuntimeEnvironment.getApplication())
                .copyAssetsToDst("qua.ini", dst.getPath());
        // The asset is read directly to learn the expected length and bytes of the copy.
        byte[] asset = IOUtils.readAllBytesAndClose(RuntimeEnvironment.getApplication().getAssets().open("qua.ini"));
        File copied = new File(dst, "qua.ini");
        // The copy runs off the test thread, so this polls up to 100 times at 50 ms, about five
        // seconds, until the copied file is as long as the asset.
        for (int i = 0; i < 100 && copied.length() < asset.length; i++) {
            Thread.sleep(50);
        }
        // A further 100 ms lets the copy finish after its last bytes land, so the callback is
        // surely attached after completion.
        Thread.sleep(100);
        List<String> outcome = new ArrayList<>();
        copy.setFileOperateCallback(new CopyAssetFileUtil.FileOperateCallback() {
            @Override
            public void onSuccess() {
                outcome.add("ok");
            }

            @Override
            public void onFailed(String error) {
                outcome.add(error);
            }
        });
        // Anything posted to the main looper is delivered here. The list must then hold exactly
        // one "ok" and no error text, even though the callback was set late.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", outcome.toString());
        assertArrayEquals(asset, Files.readAllBytes(copied.toPath()));
    }
}
