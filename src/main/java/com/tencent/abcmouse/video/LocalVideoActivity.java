/*
 * Plays a local video full screen from a path passed in the launching intent. Once the VideoView
 * is prepared it starts playback and hands itself to a VideoControllerView built on the
 * media_control view. That controller saves the position on pause and restores it on resume. An
 * optional intent flag closes the screen when playback completes, errors stop playback and are
 * logged, and the close button stops playback and finishes.
 */
package com.tencent.abcmouse.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.AppUtils;

public class LocalVideoActivity extends AppCompatActivity {
    private VideoView videoView;
    private VideoControllerView mediaControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_video_play);

        videoView = findViewById(R.id.video_view);
        // Passing null removes the platform's built-in controller, so only the custom controls are
        // shown.
        videoView.setMediaController(null);

        Intent intent = getIntent();
        String filename = intent.getStringExtra("KEY_VIDEO_URL");

        videoView.setVideoPath(filename);
        mediaControls = new VideoControllerView(findViewById(R.id.media_control));

        // The controller is attached only after preparation, so its controls act on a player that
        // is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                mediaControls.setMediaPlayer(videoView);
                mediaControls.show();
            }
        });

        // Defaults to false, so without this extra the screen stays open after the video ends.
        final boolean finishOnComplete = intent.getBooleanExtra( "KEY_COMPLETE_FINISH", false );
        if( finishOnComplete ){
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if( finishOnComplete ) {
                        LocalVideoActivity.this.finish();
                    }
                }
            });
        }

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                videoView.stopPlayback();
                Logger.error("LocalVideoActivity", "onError " + what + " " + extra);
                // Returning true marks the error as handled, so the VideoView neither shows its
                // own error dialog nor calls the completion listener.
                return true;
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so the system bars are hidden again whenever the window
        // regains focus.
        if(hasFocus) AppUtils.hideSystemUI(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaControls.savePosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mediaControls.restorePosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
