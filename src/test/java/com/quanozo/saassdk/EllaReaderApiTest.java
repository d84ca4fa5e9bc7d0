/*
 * Runs the reader API against a temporary root folder under Robolectric. Setup gives the package a
 * signature, starts a Cocos2dx activity and points the API at the folder. One test checks that
 * starting the reader on a book with no files reports ELLA_ERROR_NOT_DOWNLOAD to the controls and
 * starts no activity. The other checks that a book counts as downloaded once either its zip or its
 * unpacked folder with json.txt exists.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;

import com.tencent.abcmouse.quanozo.ReaderControlView;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader SDK's rules: which books count as downloaded, and the refusal of one that isn't. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EllaReaderApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EllaReaderApi api = EllaReaderApi.getInstance();
    private Activity game;

    @Before
    public void theGameRuns() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalContext.setContext(app);
        // as on a device, the package is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        game = Robolectric.setupActivity(Cocos2dxActivity.class);
        // setRootPath returns the API, so init chains on it; this root is where checkIsDownloaded
        // looks, as the second test shows.
        api.setRootPath(folder.getRoot().getPath()).init(game);
    }

    @Test
    public void aBookNotDownloadedIsRefused() {
        List<String> told = new ArrayList<>();
        ReaderControlView controls = new ReaderControlView() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                told.add("error " + errorCode);
                // Records the code first, then keeps the base class's handling.
                super.onError(errorCode, errorMsg);
            }
        };
        api.startReader(game, "B2", "s2", controls);
        // No activity was started for the refused book.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Collections.singletonList("error " + IEllaReaderUse.ELLA_ERROR_NOT_DOWNLOAD), told);
    }

    @Test
    public void aBookIsDownloadedByItsZipOrByItsUnpackedFiles() throws IOException {
        assertFalse(api.checkIsDownloaded("b1", 1));
        folder.newFile("b1.zip");
        assertTrue(api.checkIsDownloaded("b1", 1));

        // Creates b2/Iphone2208/page and then json.txt beside page; with no b2.zip present, only
        // these unpacked files can make b2 count.
        folder.newFolder("b2", "Iphone2208", "page");
        folder.newFile("b2/Iphone2208/json.txt");
        assertTrue(api.checkIsDownloaded("b2", 1));
    }
}
