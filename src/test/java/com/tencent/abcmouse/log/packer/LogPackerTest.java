/*
 * Checks that LogPacker.pack zips only the log files changed within its time bound, keeping their
 * paths below the log directory, and writes no zip when no file qualifies. The test builds files
 * in the app's log directory and dates one of them back, then packs once. It then dates the rest
 * back and packs again.
 */
package com.tencent.abcmouse.log.packer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.tencent.abcmouse.log.file.DirectoryProvider;
import com.tencent.abcmouse.util.GlobalContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogPackerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void packsTheLogsOfTheLastHoursOnly() throws Exception {
        // The context is set before the log directory is asked for and before LogPacker is used.
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        File logDir = DirectoryProvider.getDirectory();
        new File(logDir, "Exception").mkdirs();
        new File(logDir, "Exception/crash.log").createNewFile();
        new File(logDir, "today.app.log").createNewFile();
        File old = new File(logDir, "old.app.log");
        old.createNewFile();
        // Dated three hours back, outside the bound of 2 passed to pack below; the other two files
        // keep the current time.
        old.setLastModified(System.currentTimeMillis() - 3 * 3600000L);

        File zipFile = new File(temp.getRoot(), "logs.zip");
        LogPacker.getInstance().pack(2, temp.getRoot(), zipFile);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        // The names are sorted so the entry order in the zip does not matter; the subfolder file
        // keeps its relative path.
        assertEquals("[Exception/crash.log, today.app.log]", names.toString());

        for (String name : new String[]{"Exception/crash.log", "today.app.log"}) {
            // Every file now has the old date, so none is within the bound, and pack writes no zip
            // at all.
            new File(logDir, name).setLastModified(old.lastModified());
        }
        File none = new File(temp.getRoot(), "none.zip");
        LogPacker.getInstance().pack(2, temp.getRoot(), none);
        assertFalse(none.exists());
    }
}
