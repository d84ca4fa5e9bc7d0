package com.quanozo.saassdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EllaReaderApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBookIsDownloadedByItsZipOrByItsUnpackedFiles() throws IOException {
        EllaReaderApi api = EllaReaderApi.getInstance().setRootPath(folder.getRoot().getPath());
        api.init(RuntimeEnvironment.getApplication());

        assertFalse(api.checkIsDownloaded("b1", 1));
        folder.newFile("b1.zip");
        assertTrue(api.checkIsDownloaded("b1", 1));

        folder.newFolder("b2", "Iphone2208", "page");
        folder.newFile("b2/Iphone2208/json.txt");
        assertTrue(api.checkIsDownloaded("b2", 1));
        // the page-by-page mode needs the index and the first page
        assertFalse(api.checkIsDownloaded("b2", 0));
        folder.newFile("b2/Iphone2208/index.json");
        assertFalse(api.checkIsDownloaded("b2", 0));
        folder.newFile("b2/Iphone2208/page/page1.zip");
        assertTrue(api.checkIsDownloaded("b2", 0));
    }
}
