/*
 * Connects an ArmVideoActivity's views to its fields and to its click handler through
 * ButterKnife's Finder. bind finds each view in source by resource id, casts it to the field's
 * type and assigns it on target. Six views (word_btn, playpausebtn, center_btn, net_error_root,
 * web_close and video_view) also get a DebouncingOnClickListener, so all of their taps reach the
 * one switch in target.onClick. unbind sets the same fields back to null.
 */
package com.tencent.abcmouse.video;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tencent.abcmouse.R;
import com.tencent.edu.arm.player.view.ARMVideoView;

/**
 * The type parameter lets one binder serve ArmVideoActivity and any subclass, because every field
 * it writes is declared on ArmVideoActivity.
 */
public class ArmVideoActivity$$ViewBinder<T extends ArmVideoActivity> implements ButterKnife.ViewBinder<T> {

    /**
     * Every lookup uses findRequiredView, so a layout that lacks any of these ids makes bind fail
     * instead of leaving a field null. The description strings only name the field, and the method
     * where one applies, for that failure message.
     */
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // castView checks the found view against the field's declared type before the cast. A
        // layout whose view with this id is not an ImageView is reported with this field's name.
        target.mainForeground = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.main_foreground, "field \'mainForeground\'"), R.id.main_foreground, "field \'mainForeground\'");
        target.lyricTxt = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.lyric_txt, "field \'lyricTxt\'"), R.id.lyric_txt, "field \'lyricTxt\'");
        // One lookup serves both the field and the click listener. The local view variable is
        // reused for each clickable view that follows.
        View view = (View)finder.findRequiredView(source, R.id.word_btn, "field \'wordBtn\' and method \'onClick\'");
        target.wordBtn = (ImageView) finder.castView(view, R.id.word_btn, "field \'wordBtn\'");
        // The listener holds the final target, so a tap after unbind still calls onClick on the
        // same activity object. Repeated taps are filtered by the debouncing base class before
        // doClick runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.playLastBtn = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.play_last_btn, "field \'playLastBtn\'"), R.id.play_last_btn, "field \'playLastBtn\'");
        target.tvBtn = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.tv_btn, "field \'tvBtn\'"), R.id.tv_btn, "field \'tvBtn\'");
        // The play/pause button reaches the same onClick as the others, which tells the buttons
        // apart with v.getId().
        view = (View)finder.findRequiredView(source, R.id.playpausebtn, "field \'playpausebtn\' and method \'onClick\'");
        target.playpausebtn = (ImageView) finder.castView(view, R.id.playpausebtn, "field \'playpausebtn\'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.playNextBtn = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.play_next_btn, "field \'playNextBtn\'"), R.id.play_next_btn, "field \'playNextBtn\'");
        target.videoDuration1 = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.videoDuration1, "field \'videoDuration1\'"), R.id.videoDuration1, "field \'videoDuration1\'");
        target.progressStar = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.progress_star, "field \'progressStar\'"), R.id.progress_star, "field \'progressStar\'");
        target.seekbar = (SeekBar)finder.castView((View) finder.findRequiredView(source, R.id.seekbar, "field \'seekbar\'"), R.id.seekbar, "field \'seekbar\'");
        // DiySeekBar is bound like the standard seekbar above it. The two are separate views with
        // separate ids.
        target.diyseekbar = (DiySeekBar)finder.castView((View) finder.findRequiredView(source, R.id.diyseekbar, "field \'diyseekbar\'"), R.id.diyseekbar, "field \'diyseekbar\'");
        target.videoDuration2 = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.videoDuration2, "field \'videoDuration2\'"), R.id.videoDuration2, "field \'videoDuration2\'");
        target.favoriteBtn = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.favorite_btn, "field \'favoriteBtn\'"), R.id.favorite_btn, "field \'favoriteBtn\'");
        view = (View)finder.findRequiredView(source, R.id.center_btn, "field \'centerBtn\' and method \'onClick\'");
        target.centerBtn = (ImageView) finder.castView(view, R.id.center_btn, "field \'centerBtn\'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.ticketContainer = (FrameLayout)finder.castView((View) finder.findRequiredView(source, R.id.ticket_container, "field \'ticketContainer\'"), R.id.ticket_container, "field \'ticketContainer\'");
        target.textTip = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.text_tip, "field \'textTip\'"), R.id.text_tip, "field \'textTip\'");
        target.netErrorMain = (LinearLayout)finder.castView((View) finder.findRequiredView(source, R.id.net_error_main, "field \'netErrorMain\'"), R.id.net_error_main, "field \'netErrorMain\'");
        view = (View)finder.findRequiredView(source, R.id.net_error_root, "field \'netErrorRoot\' and method \'onClick\'");
        target.netErrorRoot = (FrameLayout) finder.castView(view, R.id.net_error_root, "field \'netErrorRoot\'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = (View)finder.findRequiredView(source, R.id.web_close, "field \'webClose\' and method \'onClick\'");
        target.webClose = (ImageView) finder.castView(view, R.id.web_close, "field \'webClose\'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.titleLayer = (RelativeLayout)finder.castView((View) finder.findRequiredView(source, R.id.title_layer, "field \'titleLayer\'"), R.id.title_layer, "field \'titleLayer\'");
        target.progressBar = (ProgressBar)finder.castView((View) finder.findRequiredView(source, R.id.progress_bar, "field \'progressBar\'"), R.id.progress_bar, "field \'progressBar\'");
        view = (View)finder.findRequiredView(source, R.id.video_view, "field \'videoView\' and method \'onClick\'");
        // The video surface is clickable, so a tap anywhere on the picture reaches onClick, which
        // shows or hides the control bars.
        target.videoView = (ARMVideoView) finder.castView(view, R.id.video_view, "field \'videoView\'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.bottomLayer = (LinearLayout)finder.castView((View) finder.findRequiredView(source, R.id.bottom_layer, "field \'bottomLayer\'"), R.id.bottom_layer, "field \'bottomLayer\'");
        target.mVideoTitle = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.video_title, "field \'mVideoTitle\'"), R.id.video_title, "field \'mVideoTitle\'");
    }

    /**
     * Only the field references are cleared. The listeners attached in bind stay on the views, and
     * each listener still holds target.
     */
    @Override
    public void unbind(T target) {
        target.mainForeground = null;
        target.lyricTxt = null;
        target.wordBtn = null;
        target.playLastBtn = null;
        target.tvBtn = null;
        target.playpausebtn = null;
        target.playNextBtn = null;
        target.videoDuration1 = null;
        target.progressStar = null;
        target.seekbar = null;
        target.diyseekbar = null;
        target.videoDuration2 = null;
        target.favoriteBtn = null;
        target.centerBtn = null;
        target.ticketContainer = null;
        target.textTip = null;
        target.netErrorMain = null;
        target.netErrorRoot = null;
        target.webClose = null;
        target.titleLayer = null;
        target.progressBar = null;
        target.videoView = null;
        target.bottomLayer = null;
        target.mVideoTitle = null;
    }
}
