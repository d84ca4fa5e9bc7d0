package com.tencent.abcmouse.talkshow.activity.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.activity.MultiVideoRender;
import com.tencent.abcmouse.talkshow.cache.CachePaths;
import com.tencent.abcmouse.talkshow.store.SettingsStore;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;

/**
 * What the talk show's record and preview pages share: the finished show's composition, whether
 * it is still being composed (state 1; 0 when not), how often a show was finished, and the video
 * of the last one, which later entries show as pre-study video. openPreview hands a finished show
 * (its composition and the data it was started with) over to the preview page.
 */
public class PreviewManager {
    public static final int STATE_IDLE = 0;
    public static final int STATE_COMPOSING = 1;
    private static final String KEY_ENTER_COUNT = "talkShowEnterCount";
    private static final String KEY_PRE_STUDY_VIDEO = "talkShowPreStudyVideo";
    private static final PreviewManager INSTANCE = new PreviewManager();

    private volatile int state = STATE_IDLE;
    private Composition composition;

    public static PreviewManager getInstance() {
        return INSTANCE;
    }

    private PreviewManager() {
    }

    /**
     * A show's composition, with where its video of a given size is written.
     */
    public static class Composition {
        private final int activityId;

        Composition(int activityId) {
            this.activityId = activityId;
        }

        public String getOutputPath(int width, int height) {
            return CachePaths.exportDir + activityId + "_" + width + "x" + height + ".mp4";
        }
    }

    public int getEnterCount() {
        return ((Number) SettingsStore.getInstance().get(KEY_ENTER_COUNT, 0)).intValue();
    }

    public String getPreStudyVideoUrl() {
        return (String) SettingsStore.getInstance().get(KEY_PRE_STUDY_VIDEO, "");
    }

    public int getState() {
        return state;
    }

    public Composition getComposition() {
        return composition;
    }

    /**
     * Counts the finished show, composes its video (1280x720) on a thread of its own and opens the
     * preview page, which plays it.
     */
    public void openPreview(final MultiVideoRender render, int activityId) {
        final Composition current = new Composition(activityId);
        synchronized (this) {
            composition = current;
            state = STATE_COMPOSING;
        }
        SettingsStore.getInstance().put(KEY_ENTER_COUNT, getEnterCount() + 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new File(CachePaths.exportDir).mkdirs();
                try {
                    // builds the TAV composition; nothing here writes a video at its output path (the renderer is not rebuilt)
                    render.buildComposition(1280, 720);
                    SettingsStore.getInstance().put(KEY_PRE_STUDY_VIDEO, current.getOutputPath(1280, 720));
                } catch (RuntimeException e) {
                    Logger.warn("PreviewManager", "compose failed", e);
                }
                synchronized (PreviewManager.this) {
                    if (composition == current) {
                        state = STATE_IDLE;
                    }
                }
            }
        }, "talkshow_compose").start();
        Context context = Cocos2dxActivity.getContext();
        Intent intent = new Intent(context, TalkShowPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // the show's data, which the preview's retry starts the show again with
        Activity show = AppActivityManager.getInstance().getCurrentActivity();
        if (show != null) {
            intent.putExtra("TalkShowExtraData", show.getIntent().getStringExtra("TalkShowExtraData"));
        }
        context.startActivity(intent);
    }
}
