/*
 * Overlay of video playback controls, inflated from video_ctrl_view and driven from outside
 * through updateView. Each ViewInfo picks one control by its CTRL_VIEW_TYPE ordinal; isShow sets
 * visibility, isActive picks a toggle image and data carries text or progress. Button taps and
 * finished seek-bar drags are sent as EVENT_TYPE ordinals with mViewTag to the
 * OnVideoEventListener. setRect, setFullScreenEnabled and setKeepRatio feed fixSize, which places
 * this view with layout margins and scales the child controls by the visible width relative to the
 * GL surface. The scaling uses heights captured in initView as its base.
 */
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Cocos2dxVideoCtrlView extends RelativeLayout{

    /**
     * Built from an int index into CTRL_VIEW_TYPE; an index outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class ViewInfo {
        CTRL_VIEW_TYPE type;
        boolean isShow;
        boolean isActive;
        String data;
        ViewInfo(int i, boolean isShow, boolean isActive, String data){
            this.type = CTRL_VIEW_TYPE.values()[i];
            this.isShow = isShow;
            this.isActive = isActive;
            this.data = data;
        }

        @Override
        public String toString() {
            return "type: " + type + " isShow: " + isShow + " isActive: " + isActive + " data: " + data;
        }
    }

    /**
     * The declaration order is the numbering callers use in ViewInfo, so reordering or inserting
     * entries changes which control an index targets.
     */
    enum CTRL_VIEW_TYPE{
        CTRL_VIEW, // 0
        LAST_BTN,
        PLAY_BTN,
        NEXT_BTN,
        PROGRESS_BAR,
        TIME,
        LYRIC,
        LYRIC_BTN,
        FAVORITE_BTN,
        TV_BTN,
        TITLE,
        BACK_BTN,
        TOP_LAYER,
        BOTTOM_LAYER,
        LOADING,
        NETWORK_ERROR,
        GREY_MASK
    }
    
	private final String TAG = "Cocos2dxVideoCtrlView";
    private Cocos2dxVideoView.OnVideoEventListener mOnVideoEventListener;
    /**
     * Ordinals of these values are the event codes delivered by sendEvent, so their order must
     * match what the listener expects.
     */
    public enum EVENT_TYPE {
		PLAYING,
		PAUSED,
		STOPPED,
		COMPLETED,
		META_LOADED,
		CLICKED,
		READY_TO_PLAY,
		ERROR,
		LAST_BTN_CLICKED,
		PLAY_BTN_CLICKED,
		NEXT_BTN_CLICKED,
		PROGRESS_BAR_CHANGED,
		LYRIC_BTN_CLICKED,
		FAVORITE_BTN_CLICKED,
		TV_BTN_CLICKED,
		BACK_BTN_CLICKED
    }
    
    // =======================view===================================
    private RelativeLayout mCtrlView;
	private RelativeLayout mTopLayout;
	private RelativeLayout mBottomLayout;
	private ImageView mPlayLastBtn;
	private ImageView mPlayPauseBtn;
	private ImageView mPlayNextBtn;
	private TextView mTimeTxt;
	private SeekBar mSeekBar;
	private ImageView mFavoriteBtn;
	private ImageView mLyricBtn;
	private TextView mLyricTxt;
	private TextView mTitleTxt;
	private ImageView mTVBtn;
	private ImageView mBackBtn;
    private ProgressBar mLoading;
    private FrameLayout mNetError;
    private ImageView mTopBg;
    private ImageView mBottomBg;
	private ImageView mPreviewImage;
	
    protected Cocos2dxActivity mCocos2dxActivity;
    protected int mViewTag;
    
    /**
     * Video size; while either value is 0, fixSize uses the requested rectangle unchanged.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    
    /**
     * Rectangle last requested through setRect; used again whenever full screen is off.
     */
    protected int mViewLeft = 0;
    protected int mViewTop = 0;
    protected int mViewWidth = 0;
    protected int mViewHeight = 0;
    
    /**
     * Rectangle fixSize last computed and applied as this view's layout params.
     */
    protected int mVisibleLeft = 0;
    protected int mVisibleTop = 0;
    protected int mVisibleWidth = 0;
    protected int mVisibleHeight = 0;
    
    protected boolean mFullScreenEnabled = false;
    protected int mFullScreenWidth = 0;
    protected int mFullScreenHeight = 0;
    
    private boolean mKeepRatio = false;
    
    /**
     * Heights from the inflated layout, kept as the base for scaleHeight so that repeated scaling
     * doesn't compound.
     */
    private int topLayoutHeight;
    private int bottomLayoutHeight;
    private int lyricTxtHeight;

    public Cocos2dxVideoCtrlView(Cocos2dxActivity activity, int viewTag) {
		super(activity);
        mCocos2dxActivity = activity;
        mViewTag = viewTag;

        // Inflated without a root and then added at full size; initView must run after addView
        // because findViewById searches this view's children.
        mCtrlView = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.video_ctrl_view, null);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(mCtrlView, lp);

        initView();
    }

    public void setEventListener(Cocos2dxVideoView.OnVideoEventListener eventListener) {
    	mOnVideoEventListener = eventListener;
    }

    private void sendEvent(EVENT_TYPE event, String data){
    	if(mOnVideoEventListener != null){
    		mOnVideoEventListener.onVideoEvent(mViewTag, event.ordinal(), data);
    	}
    }

    private void initView(){
    	
        mPreviewImage = (ImageView) findViewById(R.id.previewImage);
        
		// =======================View ref===================================
		mTopLayout = (RelativeLayout)findViewById(R.id.title_layer);
		mBottomLayout = (RelativeLayout)findViewById(R.id.bottom_layer);
		
		// Captured before any scaling replaces these layout params.
		topLayoutHeight = mTopLayout.getLayoutParams().height;
		bottomLayoutHeight = mBottomLayout.getLayoutParams().height;
        
		mPlayLastBtn = (ImageView)findViewById(R.id.play_last_btn);
		mPlayLastBtn.setOnClickListener(onClickListener);
		// Each button's tag is its event type; the one shared onClickListener reads the tag to
		// decide which event to send.
		mPlayLastBtn.setTag(EVENT_TYPE.LAST_BTN_CLICKED);
		
		mPlayPauseBtn = (ImageView)findViewById(R.id.playpausebtn);
		mPlayPauseBtn.setOnClickListener(onClickListener);
		mPlayPauseBtn.setTag(EVENT_TYPE.PLAY_BTN_CLICKED);
		
		mPlayNextBtn = (ImageView) findViewById(R.id.play_next_btn);
		mPlayNextBtn.setOnClickListener(onClickListener);
		mPlayNextBtn.setTag(EVENT_TYPE.NEXT_BTN_CLICKED);
		
		mTimeTxt = (TextView)findViewById(R.id.videoDurationRight);
		
		mLyricTxt = (TextView)findViewById(R.id.lyric_txt);
		lyricTxtHeight = mLyricTxt.getLayoutParams().height;
		
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the release of a drag is reported, with the 0 to 100 progress as a decimal
				// string; progress set by updateView sends no event.
				sendEvent(EVENT_TYPE.PROGRESS_BAR_CHANGED, seekBar.getProgress() + "");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			}
		});
		
 		mFavoriteBtn = (ImageView)findViewById(R.id.favorite_btn);
 		mFavoriteBtn.setOnClickListener(onClickListener);
 		mFavoriteBtn.setTag(EVENT_TYPE.FAVORITE_BTN_CLICKED);
 		
 		mLyricBtn = (ImageView)findViewById(R.id.lyric_ctrl_btn);
 		mLyricBtn.setOnClickListener(onClickListener);
 		mLyricBtn.setTag(EVENT_TYPE.LYRIC_BTN_CLICKED);
 		
  		mTitleTxt = (TextView)findViewById(R.id.video_title);

  		mTVBtn = (ImageView)findViewById(R.id.tv_btn);
  		mTVBtn.setOnClickListener(onClickListener);
 		mTVBtn.setTag(EVENT_TYPE.TV_BTN_CLICKED);
 		
 		mBackBtn = (ImageView)findViewById(R.id.back_btn);
 		mBackBtn.setOnClickListener(onClickListener);
 		mBackBtn.setTag(EVENT_TYPE.BACK_BTN_CLICKED);
 		
        mNetError = (FrameLayout) findViewById(R.id.net_error_root);

        mLoading = (ProgressBar) findViewById(R.id.progress_bar);

        mTopBg = (ImageView) findViewById(R.id.top_bg);
        mBottomBg = (ImageView) findViewById(R.id.bottom_bg);
        
		// A maximum of 100 matches the 0 to 100 range updateView accepts for PROGRESS_BAR.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);
		
		// Every control starts hidden.
		handleAllView(false);
    }

    /**
     * Applies one show state to every control except CTRL_VIEW, whose case in updateView calls
     * this method, so including it would recurse without end. When showing, LOADING and
     * NETWORK_ERROR are left as they are; when hiding, they are hidden as well. isActive equals
     * show, so toggle buttons take their active image. Empty data leaves text unchanged and makes
     * the progress parse fail.
     */
    private void handleAllView(boolean show) {
        for(CTRL_VIEW_TYPE type : CTRL_VIEW_TYPE.values()) {
            if (type.ordinal() != 0) {
                if ((CTRL_VIEW_TYPE.NETWORK_ERROR == type || CTRL_VIEW_TYPE.LOADING == type ) && show) {
                } else {
                    updateView(new ViewInfo(type.ordinal(), show, show, ""));
                }
            }
        }
    }

    public void updateView(ViewInfo info) {
        Log.d(TAG ,"updateView " + info);
        switch (info.type) {
            case CTRL_VIEW:
                // CTRL_VIEW sets the root's visibility and then passes isActive, not isShow, down
                // to every other control.
                setVisible(mCtrlView ,info);
                handleAllView(info.isActive);
                break;
            case LAST_BTN:
                setVisible(mPlayLastBtn ,info);
                break;
            case PLAY_BTN:
                // Active shows player_stop and inactive shows player_playing.
                setImageView(mPlayPauseBtn ,info, R.drawable.player_stop, R.drawable.player_playing);
                break;
            case NEXT_BTN:
                setVisible(mPlayNextBtn ,info);
                break;
            case PROGRESS_BAR:
                setVisible(mSeekBar ,info);
                // -1 marks data that isn't a number. Example: "42" sets progress to 42, while
                // "150" or "" leaves the bar where it was.
                int progress = -1;
                try {
                    progress = Integer.parseInt(info.data);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "updateView progress bar progress data not set.");
                }
                if (progress >=0 && progress <= 100) {
                    mSeekBar.setProgress(progress);
                }
                break;
            case TIME:
                setTextView(mTimeTxt ,info);
                break;
            case LYRIC:
                setTextView(mLyricTxt, info);
                break;
            case LYRIC_BTN:
                setImageView(mLyricBtn ,info, R.drawable.player_subtitle,R.drawable.player_nosubtitle);
                break;
            case FAVORITE_BTN:
                setImageView(mFavoriteBtn ,info, R.drawable.favorite_activity,R.drawable.unfavorite_activity);
                break;
            case TV_BTN:
                setVisible(mTVBtn ,info);
                break;
            case TITLE:
                setTextView(mTitleTxt ,info);
                break;
            case BACK_BTN:
                setVisible(mBackBtn ,info);
                break;
            case TOP_LAYER:
                setVisible(mTopLayout ,info);
                break;
            case BOTTOM_LAYER:
                setVisible(mBottomLayout ,info);
                break;
            case LOADING:
                setVisible(mLoading ,info);
                break;
            case NETWORK_ERROR:
                setVisible(mNetError ,info);
                break;
            case GREY_MASK:
                setVisible(mTopBg ,info);
                setVisible(mBottomBg ,info);
                break;
        }
    }
    
    private OnClickListener onClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            sendEvent((EVENT_TYPE)v.getTag(), "");
        }
    };
    
    /**
     * While hidden, the background image isn't changed; it takes effect the next time the view is
     * shown.
     */
    private void setImageView(ImageView v, ViewInfo info, int activeRes, int inactiveRes) {
        setVisible(v, info);
        if (info.isShow) {
            int res = info.isActive ? activeRes : inactiveRes;
            v.setBackgroundResource(res);
        }
    }
    
    /**
     * Null or empty data keeps the previous text, so a show or hide alone doesn't clear it.
     */
    private void setTextView(TextView v, ViewInfo info) {
        setVisible(v, info);
        if (info.isShow) {
            if (info.data != null && info.data.length() > 0) {
                v.setText(info.data);
            }
        }
    }
    
    private void setVisible(View v, ViewInfo info) {
        // INVISIBLE keeps the view's layout space, so neighbouring controls don't shift when it is
        // hidden.
        v.setVisibility(info.isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRect(int left, int top, int width, int height) {
    	// Refits only when the rectangle actually changes.
    	if (mViewLeft != left || mViewTop != top || mViewWidth != width || mViewHeight != height) {
        	mViewLeft = left;
        	mViewTop = top;
        	mViewWidth = width;
        	mViewHeight = height;
        	Log.e(TAG, "setVideoRect(). fixSize ");
            fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
        }
    }

    public void setFullScreenEnabled(boolean enabled) {
    	// Refits only on a change, while setKeepRatio below refits on every call.
    	if (mFullScreenEnabled != enabled) {
    		mFullScreenEnabled = enabled;
    		fixSize();
    	}
    }

    public void setKeepRatio(boolean enabled) {
    	mKeepRatio = enabled;
    	fixSize();
    }

    public void fixSize() {
    	MediaLogProxy.i(TAG, "fixSize()");
    	// Full screen covers the whole GL surface from its origin, ignoring the rectangle from
    	// setRect.
    	if (mFullScreenEnabled) {
        	mFullScreenWidth = mCocos2dxActivity.getGLSurfaceView().getWidth();
        	mFullScreenHeight = mCocos2dxActivity.getGLSurfaceView().getHeight();
        	MediaLogProxy.e(TAG, "fixSize(). fixSize 1");
        	fixSize(0, 0, mFullScreenWidth, mFullScreenHeight);
    	} else {
        	MediaLogProxy.e(TAG, "fixSize(). fixSize 2");
        	fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
    	}
    }

    public void fixSize(int left, int top, int width, int height) {

        // With no video size known, the requested rectangle is used as given.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
        	mVisibleLeft = left;
        	mVisibleTop = top;
        	mVisibleWidth = width;
        	mVisibleHeight = height;
      	} else if (width == 0 || height == 0) {
    		mVisibleLeft = left;
    		mVisibleTop = top;
    		mVisibleWidth = mVideoWidth;
    		mVisibleHeight = mVideoHeight;
      	} else if (mKeepRatio && !mFullScreenEnabled) {
            // keep aspect ratio
    		if (mVideoWidth * height > mVideoHeight * width) {
    			mVisibleWidth = width;
    			mVisibleHeight = mVideoHeight * width / mVideoWidth;
    		} else if (mVideoWidth * height < mVideoHeight * width) {
    			mVisibleWidth = mVideoWidth * height / mVideoHeight;
    			mVisibleHeight = height;
    		}

    		mVisibleLeft = left + (width - mVisibleWidth) / 2;
    		mVisibleTop = top + (height - mVisibleHeight) /2;

    	} else{
        	mVisibleLeft = left;
        	mVisibleTop = top;
        	mVisibleWidth = width;
        	mVisibleHeight = height;
    	}

    	// Margins position this view inside its parent; width and height then override the
    	// MATCH_PARENT values.
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	lp.leftMargin = mVisibleLeft;
    	lp.topMargin = mVisibleTop;
    	lp.width = mVisibleWidth;
    	lp.height = mVisibleHeight;
    	setLayoutParams(lp);

    	if(mFullScreenEnabled){
            scaleAllView(1);
        }else{
            // Scale relative to the full surface width. Example: a visible width of 540 on a
            // 1080-wide surface scales the controls by 0.5.
            float scale = (float)mVisibleWidth / mCocos2dxActivity.getGLSurfaceView().getWidth();
            Log.d(TAG, "fixSize " + mVisibleWidth + " " + mVisibleHeight + " " + scale + " " + (float)mVisibleHeight / mCocos2dxActivity.getGLSurfaceView().getWidth());
            scaleAllView(scale);
        }
    }
    
    /**
     * Most controls are scaled with setScaleX/Y, which changes how they are drawn but not the
     * space they take in layout.
     */
    private void scaleAllView(float scale){
        View[] views = {
                mPlayLastBtn,
                mPlayNextBtn,
                mTimeTxt,
                mSeekBar,
                mFavoriteBtn,
                mLyricBtn,
                mTVBtn,
                mBackBtn,
                mNetError,
                mLoading,
        };
        
        for (View view : views) {
            scaleView(view, scale);
        }
        
        // The play/pause button isn't scaled proportionally: it gets 160x220 pixels at scale
        // exactly 1 and 112x154 (0.7 of that) at any other scale.
        float playPauseBtnScale = (scale == 1) ? scale : 0.7f;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(160 * playPauseBtnScale), (int)(220 * playPauseBtnScale));
        lp.gravity = Gravity.CENTER_VERTICAL;
        mPlayPauseBtn.setLayoutParams(lp);
        
        // setTextSize(float) uses sp units, so the lyric text is 24sp at full scale.
        mLyricTxt.setTextSize(24.0f * scale);
        
        // The bars and the lyric line are resized through layout params, using the heights from
        // initView, so their height really shrinks instead of just being drawn smaller.
        scaleHeight(true, topLayoutHeight, mTopLayout, scale);
        
        scaleHeight(false, bottomLayoutHeight, mBottomLayout, scale);
        
        scaleHeight(false, lyricTxtHeight, mLyricTxt, scale);
    }
    
    /**
     * Replaces the view's layout params entirely: full width, scaled height, centred horizontally,
     * and aligned to the parent's top if aboveOther is true or its bottom otherwise.
     */
    private void scaleHeight(boolean aboveOther, int initialHeight, View v, float scale){
        Log.d(TAG, "scaleHeight " + initialHeight);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(initialHeight * scale));
        lp.addRule(aboveOther?ALIGN_PARENT_TOP:ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        v.setLayoutParams(lp);
    }
    
    private void scaleView(View view, float scale){
        Log.d(TAG, "scaleView " + view.getLayoutParams().width + " " + view.getLayoutParams().height);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
    
    /**
     * Setting a bitmap also makes the preview visible; setPreviewVisible can hide it again.
     */
    public void updatePreImage(Bitmap bitmap) {
    	if (mPreviewImage != null) {
    		MediaLogProxy.i(TAG, "updatePreImage()");
    		mPreviewImage.setImageBitmap(bitmap);
    		mPreviewImage.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setPreviewVisible(int visible) {
    	MediaLogProxy.i(TAG, "setPreviewVisible()" + visible);
    	if (mPreviewImage != null) {
    		mPreviewImage.setVisibility(visible);
    	}
    }
    
}
