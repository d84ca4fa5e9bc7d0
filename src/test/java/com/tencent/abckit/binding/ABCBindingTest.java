/*
 * Calls ABCBinding.execute through Cocos2dxJavascriptJavaBridge with a signature of three Strings
 * returning int, and checks its return codes: -1 for an unknown name, -2 for unparsable JSON, and
 * 0 for a zip download once DownloaderRegistry is set up. The zip test builds a one-entry archive
 * in a temporary folder and passes its file URI. It then polls for the unpacked file under the
 * app's files directory, in a folder named by the URL's md5.
 */
package com.tencent.abckit.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.abckit.DownloaderRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game's calls of ABCBinding.execute, made as the game makes them: through the engine's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ABCBindingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Object execute(String method, String json, String callback) throws Exception {
        // The class and signature are given in JNI form, as the bridge takes them.
        return Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", method, json, callback);
    }

    @Test
    public void unknownNameAndBadJsonAreRefused() throws Exception {
        assertEquals(-1, execute("noSuchMethod", "{}", "cb"));
        // Bad JSON gives -2 even with an unknown name, so the JSON is parsed before the name is
        // looked up.
        assertEquals(-2, execute("noSuchMethod", "{not json", "cb"));
        // without a registered downloader the reserved name falls through to the handler table
        assertEquals(-1, execute("@downloadFile", "{\"url\":\"https://files.example/a.png\"}", "cb"));
    }

    @Test
    public void zipDownloadReachesTheRegisteredDownloader() throws Exception {
        File zip = folder.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("scene.json"));
            out.write("{}".getBytes());
        }
        Application app = RuntimeEnvironment.getApplication();
        DownloaderRegistry.init(app);
        // A file: URI, so the download reads the local archive.
        String url = zip.toURI().toString();

        assertEquals(0, execute("@downloadZipFile", "{\"url\":\"" + url + "\"}", "cb"));

        File unzipped = new File(app.getFilesDir(), "abckit/" + com.tencent.abckit.download.FileUtils2.md5(url) + "/scene.json");
        // Polls up to 100 times at 50 ms, about 5 s in all, since unpacking can finish after
        // execute returns.
        for (int i = 0; i < 100 && !unzipped.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(unzipped.exists());
    }
}
