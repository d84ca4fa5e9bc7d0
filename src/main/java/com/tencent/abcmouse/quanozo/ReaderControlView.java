/*
 * Gives the Ella reader SDK a custom control overlay and reacts to its callbacks. genControlView
 * inflates the layout and caches its views, and onControllerReady stores the control that every
 * later action uses. onLoadComplete wires the play, pause, exit, page and menu buttons to that
 * control and starts a bounce on the next-page button. Read mode changes switch between showing
 * the page buttons and showing the pause button. The book's end, or a next-page tap on the last
 * page, shows ReaderEndFragment. The handlers use control and the cached views, so they depend on
 * genControlView and onControllerReady having run first.
 */
package com.tencent.abcmouse.quanozo;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.ToastUtils;

import java.util.Locale;

public class ReaderControlView implements IEllaReaderUse {
    public View controlView; //使用自定义布局
    private View menuButton; //菜单按钮（控制播放模式）
    private View exitButton; //退出按钮
    private View playButton; //播放按钮
    private View pauseButton; //暂停按钮
    private View upButton; //上翻按钮
    private View downButton; //下翻/翻页按钮
    private TextView pagesText; //页码文本
    private View pagesLayout; //页码布局（条状）
    private boolean paused = false; //暂停按钮是否按下（默认是非暂停状态）

    private IEllaReaderControl control;

    @Override
    public View genControlView(Context context) {
        controlView = View.inflate(context, R.layout.quanozo_reader, null);

        menuButton = controlView.findViewById(R.id.menu);
        exitButton = controlView.findViewById(R.id.exit);
        playButton = controlView.findViewById(R.id.play);
        pauseButton = controlView.findViewById(R.id.pause);
        upButton = controlView.findViewById(R.id.up);
        downButton = controlView.findViewById(R.id.down);
        pagesText = controlView.findViewById(R.id.pages);
        pagesLayout = controlView.findViewById(R.id.rl_pages);

        return controlView;
    }

    /**
     * logo距离右边框距离
     */
    @Override
    public int logoRightMargin() {
        return 50;
    }

    /**
     * logo距离顶部距离
     */
    @Override
    public int logoTopMargin() {
        return 14;
    }

    // 允许阅读页面延伸到刘海区域
    @Override
    public void onControllerReady(IEllaReaderControl control) {
        this.control = control;
        Window window = this.control.getReaderActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // layoutInDisplayCutoutMode exists from API 28; value 1 is
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode = 1;
        }
        // The attributes are written back on every version; below API 28 they go back unchanged.
        window.setAttributes(lp);
    }

    @Override
    public void onViewerReady(boolean isFull) {

    }

    /**
     * 书籍加载成功
     */
    @Override
    public void onLoadComplete(View view) {
        com.downloader.g.a_2.b("EllaReaderUseImpl", "onLoadComplete");
        // Play and pause swap visibility, so only one of them shows at a time, and each forwards
        // to control.resume or control.pause.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = false;
                v.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                control.resume();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = true;
                v.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                control.pause();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control.exit();
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page of a book longer than one page, the end screen opens instead of
                // turning the page; in a one-page book nextPage is called even on that last page.
                if (control.getCurrentPage() > 1 && control.isInLastPage()) {
                    showEndDialog();
                } else {
                    control.nextPage();
                }
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control.lastPage();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });

        animateDownButton();
    }

    @Override
    public void onBookEnd() {
        showEndDialog();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        ToastUtils.showToast(errorMsg);
    }

    @Override
    public void onTryEnd() {
    }

    @Override
    public void onProgressChanged(String eBookCode, int currentPage, int totalPage) {
        updatePageText(currentPage, totalPage);
    }

    @Override
    public void onReaderModeChanged(int readMode) {
        // Mode 514 shows the pause button and hides the page buttons. Mode 513 shows the page
        // buttons and pads the page counter 16dp on each side. For any other value pause is hidden
        // and the page buttons and padding keep their previous state.
        pauseButton.setVisibility(readMode == 514 ? View.VISIBLE : View.GONE);

        paused = false;  //还原为非暂停状态
        playButton.setVisibility(View.GONE);  //播放按钮不显示

        switch (readMode) {
            case 513:
                upButton.setVisibility(View.VISIBLE);
                downButton.setVisibility(View.VISIBLE);

                pagesLayout.setPadding(DeviceUtils.dip2px(pagesText.getContext(), 16),
                        0,
                        DeviceUtils.dip2px(pagesText.getContext(), 16), 0);
                break;
            case 514:
                upButton.setVisibility(View.GONE);
                downButton.setVisibility(View.GONE);

                pagesLayout.setPadding(0, 0, 0, 0);
                break;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onSuccess() {
    }

    //下翻按钮弹跳动画
    private void animateDownButton() {
        // The button starts 40dp above its resting place and bounces down into it over 1.2
        // seconds.
        downButton.setTranslationY(-DeviceUtils.dip2px(downButton.getContext(), 40));
        downButton.animate()
                .translationY(0)
                .setInterpolator(new BounceInterpolator())
                .setDuration(1200)
                .start();
    }

    // 弹出阅读封面
    private void showEndDialog() {
        // A new fragment is made each time, but its show method adds nothing if one tagged
        // reader_end is already present, so repeated triggers do not stack.
        ReaderEndFragment readerEndFragment = new ReaderEndFragment();
        readerEndFragment.setListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                // 0 means reread from page 1 and 1 means exit, matching the two buttons in
                // ReaderEndFragment.
                if (result == 0) {
                    control.gotoPage(1);
                    com.downloader.g.a_2.b("EllaReaderUseImpl", "reader end reRead!");
                } else if (result == 1) {
                    control.exit();
                }
            }
        });
        // The fragment pauses the reader while it exists and resumes it when destroyed.
        readerEndFragment.setControl(control);

        // Fragment transactions can throw, for example IllegalStateException after the activity
        // has saved its state; such failures are only printed.
        try {
            com.downloader.g.a_2.b("EllaReaderUseImpl", "reader end, show cover fragment");
            readerEndFragment.show(control.getReaderActivity().getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 弹出模式选择
    private void showModeDialog() {
        ReaderModeFragment readerModeFragment = new ReaderModeFragment();
        readerModeFragment.setListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                control.setReadMode(result);
            }
        });
        readerModeFragment.setControl(control);
        readerModeFragment.setOnDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                // When the mode dialog closes in mode 514, playback resumes and the pause button
                // shows again.
                if (control.getReadMode() == 514) {
                    paused = false;  //还原为非暂停状态
                    playButton.setVisibility(View.GONE);  //播放按钮不显示
                    pauseButton.setVisibility(View.VISIBLE);  //暂停按钮显示
                    control.resume();
                }
            }
        });

        try {
            com.downloader.g.a_2.b("EllaReaderUseImpl", "----show Reader Mode Choose Dialog");
            readerModeFragment.show(control.getReaderActivity().getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePageText(int currentPage, int total) {
        // Page 0 is ignored and the old text stays. Otherwise the text reads like "3/12", and
        // Locale.ROOT keeps the digits ASCII.
        if (currentPage != 0) {
            com.downloader.g.a_2.b("EllaReaderUseImpl", "page change, currentPage=" + currentPage + ", total=" + total);
            pagesText.setText(String.format(Locale.ROOT, "%d/%d", currentPage, total));
        }
    }
}
