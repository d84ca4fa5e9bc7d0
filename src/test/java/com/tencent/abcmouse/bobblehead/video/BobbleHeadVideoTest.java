/*
 * Runs the bobble head video path end to end through the Cocos2dx bridge, as the game calls it.
 * The first test stages the host first: GLES 2 device info, pass-through audio codecs, and the
 * template's extractor track and metadata under the cache directory for cid 7. Next it writes the
 * game's files: a template zip, six model heads, a word's sound and a WAV. It then starts the
 * compose and follows the game's lines through types 3 and 5. Finally it uploads a finished video,
 * puts one in the album and closes a second compose. The second test checks that a video encoder
 * whose configure throws is reported once through the callback.
 */
package com.tencent.abcmouse.bobblehead.video;

import static com.tencent.abcmouse.bobblehead.BobbleHeadPhotoTest.next;
import static com.tencent.abcmouse.bobblehead.BobbleHeadPhotoTest.cosStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.Surface;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The bobble head video, from the game's call with the template's resources and the photo's heads:
 * frame data parsed, heads and sound composed, then the offscreen compose, which stops on the host
 * (no decoded frame reaches a GL texture); the upload of a finished video and the album.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class BobbleHeadVideoTest {
    /**
     * Class path of the bridge class in slash form, the form callStaticMethod takes.
     */
    private static final String BRIDGE = "com/tencent/abcmouse/cocosbridge/CommonBridge";

    /**
     * A 40×40 single-colour bitmap as PNG bytes, standing in for heads and the cover image.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A sound of the host's codec: an "MP3" track holding 16 kHz PCM, which the decoder passes on. */
    private static byte[] sound(String path, int samples) throws Exception {
        // All-zero samples: silence, two bytes per sample.
        byte[] pcm = new byte[samples * 2];
        // The file must exist on disk as well as in the extractor.
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), pcm);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 16000, 1);
        // Duration in microseconds: 16000 samples at 16000 Hz give 1000000, one second.
        format.setLong(MediaFormat.KEY_DURATION, samples * 1000000L / 16000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        // Returned so the same bytes can go into the zip as the template's music.
        return pcm;
    }

    @Test
    public void videoComposedAsFarAsTheHostGoesThenUploadedAndPutInTheAlbum() throws Exception {
        AppStarter.startConnected();
        Application app = RuntimeEnvironment.getApplication();
        SentToGame game = new SentToGame();
        // Taken before any upload and given to cosStore at the end.
        long stored = System.currentTimeMillis();

        // the host: OpenGL ES 2, pass-through audio codecs, the template video's track and size
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version sits in the upper 16 bits and the minor in the lower, so this reads as
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("audio/mpeg", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        // The checks below read composed files from this directory, and the extractor and metadata
        // entries are keyed by paths inside it.
        String template = app.getCacheDir() + "/bobblehead/7/";
        byte[] music = sound(template + "bgmusic.mp3", 16000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(template + "source.mp4"),
                MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[2000]);
        ShadowMediaMetadataRetriever.addMetadata(template + "source.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(template + "source.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        // Metadata duration is in milliseconds: 1000 ms matches 10 frames at 10 units per second.
        ShadowMediaMetadataRetriever.addMetadata(template + "source.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

        // the game's files: the template's zip, the photo's heads, a word's sound and its WAV for the mouth
        File dir = app.getExternalCacheDir();
        File zip = new File(dir, "template.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("framedatas.txt"));
            // Ten frames at 10 per second, rows for frames 0 and 9 only, and one word "Hello" at
            // 0.2 s.
            out.write(("Total Frames 10\nUnits Per Second 10\nX pixels\n0 10 20 0\n9 30 40 0\n\nWord\n0.2---Hello\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("source.mp4"));
            out.write(new byte[2000]);
            out.putNextEntry(new ZipEntry("bgmusic.mp3"));
            out.write(music);
            out.putNextEntry(new ZipEntry("cap.png"));
            out.write(png(0x80336699));
        }
        StringBuilder models = new StringBuilder();
        // Writes each head and appends "name":"path" to the JSON members; only the first gets no
        // leading comma.
        for (String model : new String[]{"ModelA", "ModelB", "ModelC", "ModelD", "ModelE", "ModelF"}) {
            Files.write(new File(dir, model + ".png").toPath(), png(0xffcc9966));
            models.append(models.length() == 0 ? "" : ",").append('"').append(model).append("\":\"").append(dir).append('/').append(model).append(".png\"");
        }
        File head = new File(dir, "ModelA.png");
        // 4800 samples at 16 kHz: the word lasts 0.3 s, from 0.2 s to 0.5 s.
        sound(dir + "/hello.mp3", 4800);
        // the word's WAV: 0.3 s of a 16 kHz 16-bit tone
        ByteBuffer wav = ByteBuffer.allocate(44 + 9600).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: chunk tag, size 36 + 9600, form tag, format chunk tag, format
        // size 16, format 1, 1 channel, 16000 Hz, byte rate 32000 = 16000 × 2, block align 2, 16
        // bits, data tag and data size 9600.
        wav.putInt(0x46464952).putInt(36 + 9600).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(9600);
        for (int i = 0; i < 4800; i++) {
            // A tone of amplitude 8000 with a period of 10π ≈ 31.4 samples, so the WAV is not
            // silent.
            wav.putShort((short) (8000 * Math.sin(i / 5.0)));
        }
        Files.write(new File(dir, "hello.wav").toPath(), wav.array());
        new File(dir, "sphinx").mkdirs();
        // Head and mouth both point at ModelA. The word map gives each word's sound under its name
        // and its WAV under name_wav.
        String json = "{\"cid\":7,\"scene\":2,\"resourcePath\":\"" + zip + "\",\"avatarPath\":\"" + head + "\",\"avatarMouthPath\":\"" + head
                + "\",\"avatarMouthPathDic\":{" + models + "},\"wordsAndAudioPathDic\":{\"hello\":\"" + dir + "/hello.mp3\",\"hello_wav\":\"" + dir + "/hello.wav\"}}";
        // The bridge returns a Boolean, true when the start is accepted.
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startVideoComposeActivity", "(Ljava/lang/String;)Z", json));
        // next() yields the VideoComposeActivity that the bridge call started.
        VideoComposeActivity compose = (VideoComposeActivity) next(VideoComposeActivity.class);

        // type 3: frame data parsed, heads composed, sound mixed with the mouth shapes: the preview starts
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("{\"type\":\"3\"}"), 15000));
        // 32000 bytes = 16000 samples × 2: through the pass-through encoder the mixed sound keeps
        // the full second of music.
        assertEquals(32000, new File(template + "bobble_bg_music.mp4").length());
        // The first and the last of the six models are checked.
        for (String model : new String[]{"ModelA", "ModelF"}) {
            assertTrue(new File(template + model + "_u_head.png").length() > 0);
        }
        // the word, 0.3 s at 0.2 s, opens the mouth of frames 2 to 5 with the shapes of its WAV
        assertTrue(compose.bobbleData.getFrames()[2].enabled && compose.bobbleData.getFrames()[2].label.startsWith("Model"));
        // Frame 6 lies after the word's 0.5 s end and stays off.
        assertTrue(!compose.bobbleData.getFrames()[6].enabled);
        // the host stops at the compose: no decoded frame reaches a GL texture, so it fails (type 5)
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("{\"type\":\"5\"}"), 10000));
        // After reporting type 5 the compose activity finishes itself.
        assertTrue(compose.isFinishing());

        // a finished compose leaves its video and cover: the game has them uploaded
        BobbleHeadCommon.uploadVideoPath = template + "source.mp4";
        BobbleHeadCommon.lastImagePath = template + "cap.png";
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startUpLoadVideo", "()V");
        // The type 6 line carries more fields, so only the pair is matched, without braces.
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("\"type\":\"6\""), 15000));
        String told = game.lines();
        // Slashes arrive escaped twice in the game's line, hence four backslashes in the Java
        // literal.
        assertTrue(told, told.contains("files.example\\\\/cos\\\\/bobble_head_video"));
        // the finished video's share page names it
        assertTrue(told, told.replace("\\\\/", "/").contains(
                "\"shareUrl\":\"https://kidsapp.example/share/bobblehead?video=https://files.example/cos/bobble_head_video/"));
        String cos = String.join("\n", cosStore(stored));
        // An entry under bobble_head_video followed by its size of 2000, the size of source.mp4,
        // plus an entry for the preview image.
        assertTrue(cos, cos.matches("(?s).*/cos/bobble_head_video/\\S* 2000 .*") && cos.contains("/cos/bobble_head_video_preview_image/"));

        // Storage permissions must be granted before the album copy.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "putVideotoAlbum", "(Ljava/lang/String;)Z", template + "source.mp4"));
        File[] album = new File(Environment.getExternalStorageDirectory(), "abcmouse/bobblehead").listFiles();
        // Exactly one album file, named after the source and of the same 2000 bytes.
        assertTrue(album.length == 1 && album[0].getName().startsWith("source") && album[0].length() == 2000);

        // leaving the compose tells the game (type 8)
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startVideoComposeActivity", "(Ljava/lang/String;)Z", json));
        next(VideoComposeActivity.class).findViewById(R.id.btn_close).performClick();
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("{\"type\":\"8\"}"), 3000));
    }

    @Test
    public void anEncoderThatCannotBeMadeIsReportedToTheCallbackOfThatStart() throws Exception {
        // the host's AVC codec refuses the format, made by type and by the name the codec list gives (the type here)
        ShadowMediaCodec.CodecConfig refusing = new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("format refused");
            }
        });
        // Registered under both roles, for whichever one the encoder asks for.
        ShadowMediaCodec.addEncoder("video/avc", refusing);
        ShadowMediaCodec.addDecoder("video/avc", refusing);
        ComposeConfig config = new ComposeConfig();
        config.outputPath = RuntimeEnvironment.getApplication().getCacheDir() + "/compose.mp4";
        config.width = 64;
        config.height = 64;
        config.bitrate = 25600;
        config.frameRate = 25;
        List<Integer> errors = new ArrayList<>();

        // Every callback but onError is left empty; only the error levels are recorded.
        new VideoEncoder().startEncoding(config, new VideoEncoder.EncodeCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFrameEncoded() {
            }

            @Override
            public void onComplete(String path) {
            }

            @Override
            public void onError(int level, Throwable t) {
                errors.add(level);
            }
        });

        // Checked right after startEncoding returns, with no looper step: one error, of level 1.
        assertEquals("[1]", errors.toString());
    }
}
