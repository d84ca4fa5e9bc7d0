/*
 * Connects the native book viewer to an app-supplied IEllaReaderUse while a book is read. The
 * viewer calls getHudView for the overlay, then reports readiness, state codes, notices,
 * permission results and the end of the book. Each report becomes a readerUse call posted to
 * mainHandler. getHudView also hands readerUse a ReaderControl, whose methods drive the viewer
 * directly and share renderFinished, bookMode and the logo state with this class. The logo appears
 * once on page 1 and fades out after five seconds, or sooner when the page or read mode changes.
 */
package com.quanozo.saassdk;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderController implements BookViewerCallback {


    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so
     * that thread must have one; every posted readerUse call runs there.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Weak, so the controller does not keep the activity alive; getHudView and the audio-focus
     * branches skip their work once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;
    public Bundle bundle;

    public IEllaReaderUse readerUse;
    public boolean renderFinished; //是否初始化完成
    public boolean logoVisible; //是否显示ellaLogo
    /**
     * Set on the first showing and never cleared, so the logo appears at most once per controller.
     */
    public boolean logoShown; //logo是否已经显示过
    /**
     * Last page reported to readerUse; it starts at 0, so any other page number counts as a
     * change.
     */
    public int currentPage; //当前页码
    public View loadingView;
    /**
     * Read from the viewer on the first page change and re-read only while it is still 0.
     */
    public int totalPages;

    public ImageView logoView;
    public View controlView;
    public String bookCode;
    /**
     * Read modes granted by the permission response; null or empty means both modes are offered.
     */
    public String bookMode;

    /**
     * Adds the overlay views in order, so the control view sits above the logo and the loading
     * view, when one is given, above both. The logo is 135 by 37 dp, pinned to the top end with
     * margins from readerUse, and stays invisible until updateLogo shows it. Once the activity is
     * gone it adds nothing and returns null.
     */
    @Override
    public View getHudView(ViewGroup parent) {
        View view = null;
        if (activityRef.get() != null) {
            ViewerUtils.logInfo("EllaReaderControl", "mEllaReaderUser=" + readerUse);
            Context context = parent.getContext();
            controlView = readerUse.genControlView(context);
            logoView = new ImageView(parent.getContext());
            logoView.setImageResource(R.mipmap.ella_logo);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // dpToPx rounds the size; for example, 135 dp at density 1.5 is 202.5, which gives 203
            // pixels.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewerUtils.dpToPx(context, 135), ViewerUtils.dpToPx(context, 37));
            layoutParams.gravity = Gravity.END;
            layoutParams.rightMargin = ViewerUtils.dpToPx(context, readerUse.logoRightMargin());
            layoutParams.topMargin = ViewerUtils.dpToPx(context, readerUse.logoTopMargin());
            parent.addView(logoView, layoutParams);
            logoView.setVisibility(View.INVISIBLE);
            parent.addView(controlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingView = readerUse.genLoadingView(activityRef.get());
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                parent.addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view = this.controlView;
            // Each call creates a new ReaderControl, and all of them share this controller's
            // state.
            readerUse.onControllerReady(new ReaderControl());
        }
        return view;
    }

    /**
     * Stores the render state and posts it to readerUse. When ready and the viewer's page differs
     * from currentPage, it also reports progress and updates the logo. For example, a ready notice
     * on page 1 after currentPage 0 reports (bookCode, 1, total) and shows the logo; a later
     * notice on the same page reports nothing.
     */
    @Override
    public void isViewerReady(boolean ready) {
        renderFinished = ready;
        mainHandler.post(() -> notifyViewerReady(ready));


        String text = "isHandlerReady:" + renderFinished;
        if (ViewerUtils.debug) {
            Log.d("EllaReaderControl", text);
        }
        if (renderFinished) {
            int pageId = QuanoZoViewer.getCurrentPage();
            if (currentPage != pageId) {// Only report progress when the page has changed.
                currentPage = QuanoZoViewer.getCurrentPage();
                if (totalPages == 0) {
                    totalPages = QuanoZoViewer.getBookPages();
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads currentPage and totalPages when it runs, so it
                        // reports their latest values, not the ones at posting time.
                        readerUse.onProgressChanged(bookCode, currentPage, totalPages);
                        // Page 1 shows the logo the first time; any other page hides it if it is
                        // still showing.
                        updateLogo(currentPage==1);
                    }
                });

            }
        }
    }

    /**
     * Maps viewer state codes to readerUse: 6 and 7 become errors 255 and 256, 11 calls
     * loadingBook, 12 loadingSuccess and 13 onTryEnd. All other codes are only logged.
     */
    @Override
    public void onStateCodeNotice(int code) {
        ViewerUtils.logInfo("EllaReaderControl", "onStateCodeNotice=" + code);
        //6:解压缩失败 7:书籍md5校验失败
        if (code == 6) {
            mainHandler.post(new ErrorNotifyTask(this, 255, "解压缩失败"));
        } else if (code == 7) {
            mainHandler.post(new ErrorNotifyTask(this, 256, "书籍md5校验失败"));
        } else if (code == 12) {
            mainHandler.post(() -> {
                notifyLoadingSuccess();
            });
        } else if (code == 11) {
            mainHandler.post(() -> {
                notifyLoadingBook();
            });
        } else if (code == 13) {
            mainHandler.post(() -> {
                notifyTryEnd();
            });
        }

    }

    /**
     * Code 0 reports load complete with the control view, 6 requests music-stream audio focus and
     * 5 abandons it. The audio calls run on the calling thread instead of being posted, and they
     * need the activity to still be reachable.
     */
    @Override
    public void onViewerNotice(int code) {
        if (code == 0) {
            ViewerUtils.logInfo("EllaReaderControl", "onViewerNotice success, start checkNetwork");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    readerUse.onLoadComplete(controlView);
                }
            });
        } else if(code == 6){
            Context context = activityRef.get();
            Context appContext;
            if (context != null && (appContext = context.getApplicationContext()) != null){
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                // With a null listener the app gets no focus-change callbacks; the result is only
                // logged.
                int ret = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                ViewerUtils.logInfo("EllaReaderControl","reader audio focus result is " + ret);
            }
        }else if(code == 5){
            Context context = activityRef.get();
            Context appContext;
            if (context != null && (appContext = context.getApplicationContext()) != null){
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    @Override
    public void onClassModeEnd() {

    }

    /**
     * Forwards the end of the book only in play mode 1, which getReadMode reports as 514, and only
     * after 500 ms; in mode 0 the event is dropped.
     */
    @Override
    public void onBookEnd() {
        if (QuanoZoViewer.getBookPlayMode() == 1) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readerUse.onBookEnd();
                }
            }, 500);
        }
    }

    @Override
    public void onSubtitleSelect(Object[] selectIndex) {

    }

    @Override
    public void onSubtitleDeacon(String s) {

    }

    @Override
    public void onTipsEnable(boolean b) {

    }

    @Override
    public void onControllDeaconPlay() {

    }

    @Override
    public void onTipsShow(boolean b) {
    }

    @Override
    public void onClassModeResult(String[] res) {

    }

    @Override
    public void onSubtitleSplit(int m, int n, Object[] data, String text) {

    }

    @Override
    public void onPageStateNotice(int i, int i1) {

    }

    /**
     * no use
     */
    @Override
    public void onBookDownloadFinish() {

    }

    /**
     * no use
     */
    @Override
    public void onBookDownloadProgress(float progress) {

    }


    @Override
    public void onViewerReadPermissionNotice(int code, final String response) {
        ViewerUtils.logInfo("EllaReaderControl", "onViewerReadPermissionNotice type=" + code + ", p1=" + response);
        // data.bookMode limits the supported read modes. If response is not a JSON object, the exception
        // is printed and onSuccess is not posted.
        if (code == 11) { //请求权限成功
            try {
                JSONObject loginResInfo;
                JSONObject jsonObject = new JSONObject(response);
                // A missing or non-object data field leaves bookMode as it was.
                if ((loginResInfo = jsonObject.optJSONObject("data")) != null) {
                    bookMode = loginResInfo.optString("bookMode");
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        readerUse.onSuccess();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { //请求权限失败
            // Any code other than 11 is handled as a failure.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int errorCode;
                    String errorMsg = response;
                    // Only a response starting with "{" is parsed for a remark; a non-empty remark
                    // replaces the message, otherwise the raw response, possibly null, is passed
                    // on.
                    if (response != null && response.startsWith("{")) {
                        String remark = null;
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject = new JSONObject(response);
                                remark = jsonObject.optString("remark");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(remark)) {
                            errorMsg = remark;
                        }
                    }
                    if (TextUtils.equals("联网超时", response)) {
                        errorCode = 252;
                    } else {
                        errorCode = 251;
                    }
                    readerUse.onError(errorCode, errorMsg);
                }
            });
        }

    }

    /**
     * Fades the logo in from alpha 0 only on its first showing and queues HideLogoTask for five
     * seconds later; a hide request does nothing when the logo is not showing. Needs logoView, so
     * getHudView must already have run.
     */
    private void updateLogo(boolean show) {
        if (show) {
            if (!logoShown) {
                logoShown = true;
                logoVisible = true;
                logoView.setVisibility(View.VISIBLE);
                logoView.setAlpha(0);
                logoView.animate().alpha(1).start();
                mainHandler.postDelayed(new HideLogoTask(this), 5000);
            }
        } else {
            if (logoVisible) {
                hideLogo();
            }
        }
    }



    private void notifyViewerReady(final boolean ready) {
        readerUse.onViewerReady(ready);
    }
    private void notifyLoadingSuccess() {
        readerUse.loadingSuccess();
    }
    private void notifyLoadingBook() {
        readerUse.loadingBook();
    }
    private void notifyTryEnd() {
            readerUse.onTryEnd();
    }

    /**
     * Rejects a null readerUse before storing anything; a null bundle leaves bookCode null.
     */
    public ReaderController(Bundle bundle, Activity activity, IEllaReaderUse readerUse) {
        ViewerUtils.logInfo("EllaReaderControl", "bundle=" + bundle + ", activity=" + activity + ", ellaReaderUse=" + readerUse);
        if (readerUse != null) {
            this.bundle = bundle;
            if (bundle != null) {
                this.bookCode = bundle.getString("bookCode");
            }
            this.activityRef = new WeakReference<Activity>(activity);
            this.readerUse = readerUse;
        } else {
            throw new IllegalArgumentException("IEllaReaderUse should not be null");
        }
    }

    /**
     * Clears logoVisible at once, so repeated calls and HideLogoTask treat the logo as hidden. It
     * then fades the alpha to 0 and sets the view GONE only when the fade ends; a cancelled fade
     * leaves its visibility unchanged.
     */
    public final void hideLogo() {
        logoVisible = false;
        logoView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                logoView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Control handle given to readerUse. Page turns pass through a shared throttle; exit, resume,
     * pause and the page queries call the viewer directly.
     */
    public class ReaderControl implements IEllaReaderControl {
        /**
         * Time of the last accepted turn in either direction; it starts at 0, so the first turn
         * always passes the throttle.
         */
        public long lastPageTurnTime;

        @Override
        public boolean resume() {
            QuanoZoViewer.resume();
            return true;
        }

        @Override
        public boolean pause() {
            QuanoZoViewer.pause();
            return true;
        }

        /**
         * Returns true for 513 or 514 even when that mode is already active, but only a real
         * change switches the viewer, tells readerUse and hides the logo. Any other mode returns
         * false and changes nothing.
         */
        @Override
        public boolean setReadMode(int mode) {
            byte bookPlayMode = QuanoZoViewer.getBookPlayMode();
            boolean ret = false;
            if (mode == 513) {
                if (bookPlayMode != 0) {
                    QuanoZoViewer.setBookPlayMode((byte) 0);
                    readerUse.onReaderModeChanged(513);
                    updateLogo(false);
                }
                ret = true;
            } else if (mode == 514) {
                if (bookPlayMode != 1) {
                    QuanoZoViewer.setBookPlayMode((byte) 1);
                    readerUse.onReaderModeChanged(514);
                    updateLogo(false);
                }
                ret = true;
            }
            return ret;
        }

        /**
         * Accepted only after rendering has finished and at least 1500 ms after the last accepted
         * turn. For example, a turn at 10000 ms blocks further turns until 11500 ms; a call at
         * 11000 returns false and leaves the timer unchanged.
         */
        @Override
        public boolean nextPage() {
            long now = System.currentTimeMillis();
            boolean ret = false;
            if (now - lastPageTurnTime >= 1500 && renderFinished) {
                lastPageTurnTime = now;
                QuanoZoViewer.pageDown();
                ret = true;

            }
            return ret;
        }

        /**
         * Turns back a page under the same render check and 1500 ms timer as nextPage.
         */
        @Override
        public boolean lastPage() {
            long now = System.currentTimeMillis();
            boolean ret = false;
            if (now - lastPageTurnTime >= 1500 && renderFinished) {
                lastPageTurnTime = now;
                QuanoZoViewer.pageUp();
                ret = true;
            }
            return ret;
        }

        @Override
        public void exit() {
            QuanoZoViewer.endBookViewer();

        }

        @Override
        public int getCurrentPage() {
            return QuanoZoViewer.getCurrentPage();
        }

        @Override
        public int getTotalPage() {
            return QuanoZoViewer.getBookPages();
        }

        @Override
        public void gotoPage(int page) {
            QuanoZoViewer.gotoPage(page);
        }

        @Override
        public int[] getSupportedReadMode() {
            // Read modes 513 and 514 map to book play modes 0 and 1.
            int[] modes;
            if (TextUtils.isEmpty(bookMode)) {
                modes = new int[]{513, 514};
            } else {
                ArrayList<Integer> modeList = new ArrayList<>();
                modeList.add(513);
                // A bookMode containing "BOOK_READ" anywhere adds 514: "BOOK_READ" gives {513,
                // 514}, while any other non-empty value gives {513}.
                if (bookMode.contains("BOOK_READ")) {
                    modeList.add(514);
                }
                modes = new int[modeList.size()];
                for (int i = 0; i < modeList.size(); i++) {
                    modes[i] = modeList.get(i);
                }
            }
            return modes;
        }

        @Override
        public int getReadMode() {
            // Any play mode other than 0 is reported as 514.
            return QuanoZoViewer.getBookPlayMode() == 0 ? 513 : 514;
        }

        @Override
        public boolean isInLastPage() {
            return QuanoZoViewer.isLastPage();
        }

        @Override
        public boolean isRenderFinish() {
            return renderFinished;
        }

        @Override
        public Activity getReaderActivity() {
            return activityRef.get();
        }
    }
}
