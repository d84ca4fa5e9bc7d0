/*
 * Drives the music hall notification through the same Cocos2dx bridge calls the game makes, then
 * reads the posted notification (id 1) from Robolectric's shadow notification manager and inflates
 * its big view to check the title and the favourite icon. Button taps go through press, which
 * takes the service start the click queued, runs MusicHallService with it and waits for the event
 * the service sends to the game. The receiver swap and the cover file are set up before the first
 * bridge call, and the test ends by closing the hall and waiting for the notification to go.
 */
package com.tencent.abcmouse.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.SentToGame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** The music hall's notification on the started app: shown by the game, its buttons reaching the game. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class MusicHallTest {
    private static final String BRIDGE = "com/tencent/abcmouse/cocosbridge/CommonBridge";

    private Application app;
    private Activity activity;
    private ShadowNotificationManager notifications;

    @Test
    public void theNotificationShowsTheSongAndItsButtonsReachTheGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppStarter.<Activity>start().get();
        // The shadow lets the test read posted notifications by id; every lookup below uses id 1.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A device makes a manifest receiver for each broadcast, after the app's start; the host made
        // this one once, before the start: it is made anew.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof MusicHallReceiver) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                app.registerReceiver(new MusicHallReceiver(), wrapper.intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        File cover = new File(app.getFilesDir(), "cover.png");
        // A real PNG serves as the cover so the notification can load an image from a file path;
        // REPLACE_EXISTING keeps a second run from failing on the copy the first one left.
        Files.copy(new File("src/main/res/mipmap-mdpi/icon_main.png").toPath(), cover.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // a song without a title is not shown
        call("loadMusicNotificationView", "(Ljava/lang/String;Ljava/lang/String;Z)V", "", cover.getPath(), true);
        // Runs the looper for 300 ms so that an asynchronous post would already have happened when
        // the null check runs.
        AppStarter.runLooper(300);
        assertNull(notifications.getNotification(1));

        call("updateMusicNotification", "(Ljava/lang/String;Ljava/lang/String;Z)V", "Twinkle Twinkle", cover.getPath(), true);
        assertTrue("shown", AppStarter.runLooperUntil(() -> notifications.getNotification(1) != null, 20000));
        // Inflated once from the first notification; its click intents still reach the service
        // after later updates, so this view is reused for every press.
        View big = bigView();
        assertEquals("Twinkle Twinkle", ((TextView) big.findViewById(R.id.title_music_name)).getText().toString());
        assertEquals(R.drawable.musichall_favorite_on_selector, drawable(big, R.id.favorite));
        // the buttons' PendingIntents are valid at the target SDK (immutable)
        assertNotNull(PendingIntent.getService(app, 1, new Intent(app, MusicHallService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        // play/pause follows the music's real state, which the game reports
        call("changePlayStatus", "(Z)V", true);
        // With the game reporting playing, a tap asks for pause. The second report of playing
        // resets the state, so the next tap asks for pause again, and the tap after that, with no
        // report in between, asks for play.
        press(big, R.id.paly_pause_music, "onRemoteEvent('pause')");
        call("changePlayStatus", "(Z)V", true);
        AppStarter.runLooper(100);
        press(big, R.id.paly_pause_music, "onRemoteEvent('pause')");
        press(big, R.id.paly_pause_music, "onRemoteEvent('play')");
        press(big, R.id.pre_music, "onRemoteEvent('prev')");

        // the favourite button turns the state the big view shows; the game can set it too
        press(big, R.id.favorite, "onRemoteEvent('love')");
        // Reinflates on each poll because an update replaces the posted notification; the view
        // from the first inflation would still show the old icon.
        assertTrue(AppStarter.runLooperUntil(() -> drawable(bigView(), R.id.favorite) == R.drawable.musichall_favorite_off_selector, 5000));
        call("changeLoveBtnStatus", "(Z)V", true);
        assertTrue(AppStarter.runLooperUntil(() -> drawable(bigView(), R.id.favorite) == R.drawable.musichall_favorite_on_selector, 5000));

        call("destroyMusicHall", "()V");
        assertTrue("closed", AppStarter.runLooperUntil(() -> notifications.getNotification(1) == null, 5000));
    }

    private View bigView() {
        // Applies the current notification's big RemoteViews into a fresh FrameLayout, so each
        // call reflects the latest post; it throws if notification 1 is gone.
        return notifications.getNotification(1).bigContentView.apply(activity, new FrameLayout(activity));
    }

    private static int drawable(View view, int id) {
        // Gives the resource id the ImageView's drawable was created from, so icons can be
        // compared as R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button; the system hands its PendingIntent to MusicHallService, which tells the game. */
    private void press(View view, int button, String event) throws Exception {
        // Created before the click so it catches only what is sent to the game from here on.
        SentToGame game = new SentToGame();
        view.findViewById(button).performClick();
        Intent intent;
        // Each call consumes one queued service start; starts of other services are skipped until
        // a MusicHallService one turns up or the queue runs out (null).
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !MusicHallService.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(intent);
        // Robolectric does not run a started service by itself; building it with the intent and
        // calling onStartCommand does what the system would.
        Robolectric.buildService(MusicHallService.class, intent).create().startCommand(0, 1);
        game.await(event);
    }

    private static void call(String method, String signature, Object... args) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, method, signature, args);
    }
}
