/*
 * Starts the app under Robolectric and prints what it did, then replays game calls from a text
 * file through the Cocos2d-x JS bridge. After each call it prints the call's result, the screens
 * the app opened and the script lines the app appended to the scripts file. A lifecycle callback
 * records every activity created, and showScreens records into started the intents the app
 * started. printState reports and clears those, drains the started services and reads static state
 * of PrivacyInit, ABCWnsService and TinyChannelManager. The scripts file is read by byte offset,
 * so each printScripts shows only what was written since the previous one.
 */
package com.tencent.abcmouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.abcmouse.wns.ABCWnsService;
import com.tencent.tiny.TinyChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start command (see README): the app started under Robolectric from its manifest, then the
 * game's calls of the file named by -Dcalls (one a line: className methodName signature args…,
 * as Cocos2dxJavascriptJavaBridge.callStaticMethod takes them), each result, the screens the app
 * opened and the scripts the app sent back to the game printed. Not a test: surefire runs it only
 * when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class StartApp {
    /**
     * Class names of every activity created, in creation order; kept for the whole run and never
     * cleared.
     */
    private final List<String> activities = new ArrayList<>();
    /**
     * Intents the app started, added by showScreens and cleared by each printState, so each report
     * holds only those since the previous report.
     */
    private final List<String> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before AppStarter.start so that the launch activity's own creation is
        // recorded too.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { activities.add(a.getClass().getName()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        File scripts = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
        // The file's size before the start; File.length gives 0 for a missing file, so lines
        // written by earlier runs are not printed again.
        long seen = scripts.length();
        ActivityController<Activity> controller = AppStarter.start();
        Activity activity = controller.get();
        AppStarter.runLooper(2000);

        System.out.println("== started");
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("delegate: " + ABCApplicationLike.getInstance().getClass().getName());
        printState(app);
        System.out.println("== screen (" + activity.getClass().getName() + ")");
        printViews(activity.getWindow().getDecorView(), "  ");
        showScreens();
        seen = printScripts(scripts, seen);

        String calls = System.getProperty("calls");
        // Without -Dcalls the run ends after the start report.
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            // Tokens are split on runs of whitespace: "a/B m ()V x y" calls a/B.m with signature
            // ()V and the arguments "x" and "y", each passed as a String.
            String[] call = line.trim().split("\\s+");
            // Blank lines (trimming and splitting gives one empty token), lines with fewer than
            // three tokens and lines starting with # are skipped.
            if (call.length < 3 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("== call " + line.trim());
            try {
                // The cast hands the copied tokens over as the varargs array itself, one argument
                // per token; with nothing after the signature the array is empty.
                Object result = Cocos2dxJavascriptJavaBridge.callStaticMethod(call[0], call[1], call[2],
                        (Object[]) Arrays.copyOfRange(call, 3, call.length));
                System.out.println("result: " + result);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            AppStarter.runLooper(1500);
            showScreens();
            seen = printScripts(scripts, seen);
        }
        System.out.println("== after the calls");
        printState(app);

        // the user leaves the app and comes back: ABCWnsService's background and foreground handling
        ActivityController<? extends Activity> front = AppStarter.front();
        front.pause().stop();
        front.restart().resume();
        AppStarter.runLooper(3500);
        showScreens();
        System.out.println("== after the app went to the background and came back");
        printState(app);
        // The returned offset is not kept, since nothing reads the file after this.
        printScripts(scripts, seen);
    }

    private void printState(Application app) throws Exception {
        System.out.println("privacy authorised: " + PrivacyInit.isAuthorized());
        System.out.println("activities created: " + activities);
        System.out.println("activities started by the app: " + started);
        started.clear();
        List<String> services = new ArrayList<>();
        // Drains the shadow's queue of started services, so each service appears in one report
        // only.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(intent.toString());
        }
        System.out.println("services started: " + services);
        System.out.println("ABCWnsService: WNS config groups " + ABCWnsService.sConfigMap.keySet()
                + ", in the background: " + ABCWnsService.sBackground);
        TinyChannel channel = TinyChannelManager.getChannel();
        System.out.println("channel to the gateway: " + (channel == null ? "not created"
                : channel.isConnected() ? "open" : "not open"));
        // Only the line count of the tinylog output is printed, not its text.
        System.out.println("tinylog file logger: " + AppStarter.tinylog().split("\n").length + " lines");
    }

    /** Opens the screens the app started (AppStarter.showScreens) and prints each, as the game's. */
    private void showScreens() throws Exception {
        for (Map.Entry<IntentForResult, Activity> start : AppStarter.showScreens().entrySet()) {
            // A negative request code marks a plain start, which is listed without "for result".
            int requestCode = start.getKey().requestCode;
            started.add(start.getKey().intent + (requestCode >= 0 ? " for result " + requestCode : ""));
            Activity screen = start.getValue();
            // An entry with no activity only records its intent; no view tree is printed for it.
            if (screen != null) {
                System.out.println("== screen (" + screen.getClass().getName() + "), opened by the app"
                        + (screen.isFinishing() ? ", closed since" : ""));
                printViews(screen.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void printViews(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews show their text in quotes and WebViews their current URL; other views show
        // only their class name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Prints the scripts and events the app sent to the game since offset; answers the new offset. */
    private static long printScripts(File scripts, long offset) throws Exception {
        if (!scripts.exists()) {
            // Without the file the offset stays as it was, so lines written later are still
            // printed from that offset.
            return offset;
        }
        byte[] all = Files.readAllBytes(scripts.toPath());
        // Decodes only the bytes past offset, which must not exceed the file's length: with offset
        // 120 and a 200-byte file, bytes 120 to 199 are printed line by line and 200 is returned.
        String sent = new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
        for (String line : sent.split("\n")) {
            if (!line.isEmpty()) {
                System.out.println("sent to the game: " + line);
            }
        }
        return all.length;
    }
}
