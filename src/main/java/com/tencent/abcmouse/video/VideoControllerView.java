/*
 * Drives a playback control bar for a MediaPlayerControl: a play/pause button, a seek bar scaled 0
 * to 1000 and two time labels found in the given root view. The root starts hidden, and
 * setMediaPlayer must run before show or any click because the player is dereferenced there
 * directly. show makes the bar visible and posts a self-rescheduling task that refreshes bar and
 * labels about once per second while playing. Drags suspend those refreshes through the dragging
 * flag and seek on release; savePosition and restorePosition stop updates and later return the
 * player to the recorded time.
 */
package com.tencent.abcmouse.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.abcmouse.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView {

    private View rootView;
    private MediaController.MediaPlayerControl player;

    private ImageView playPauseButton;
    private ProgressBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * formatter writes into timeBuilder, so the two always share one buffer.
     */
    StringBuilder timeBuilder;
    Formatter formatter;

    /**
     * True while the user drags the seek bar; setProgress then returns early and the progress task
     * stops rescheduling itself.
     */
    private boolean dragging;
    private boolean initialized;
    /**
     * Last position in ms recorded by setProgress or savePosition, and the target of
     * restorePosition.
     */
    private int savedPosition;
    /**
     * Target in ms from the latest user drag, applied only when the drag ends.
     */
    private int seekPosition;


    /**
     * Update progress task
     * Performed every 1 second
     */
    private final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!dragging && player.isPlaying() && rootView != null) {
                // The delay aligns the next tick to the next whole second of playback: at position
                // 12340 ms it waits 660 ms. The loop ends when paused or dragging, and show starts
                // it again.
                rootView.postDelayed(updateProgressTask, 1000 - (position % 1000));
            }
        }
    };

    /**
     * Play/Pause button listener
     */
    private final View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View view) {
            doPauseResume();
            show();
        }
    };

    /**
     * Progress bar value change listener
     */
    private final SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            show(); // Make sure controller view is stay on
            dragging = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                // Maps the 0 to 1000 bar value to milliseconds: duration 200000 and progress 250
                // give 50000. The long cast keeps the product from overflowing int for long
                // videos.
                seekPosition = (int) ((player.getDuration() * ((long) progress)) / 1000L);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // dragging is cleared before setProgress, which would otherwise return without
            // updating.
            dragging = false;
            player.seekTo(seekPosition);
            if (currentTimeView != null) {
                currentTimeView.setText(formatTime(seekPosition));
            }
            setProgress();
            show();
        }
    };

    public VideoControllerView(View root) {
        rootView = root;
        rootView.setVisibility(View.GONE);

        bindViews(rootView);
    }

    /**
     * Set media player
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        updatePlayPauseButton();
    }

    /**
     * Bind views for click/drag listeners
     */
    private void bindViews(View root) {
        playPauseButton = root.findViewById(R.id.playpausebtn);
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseListener);
        }

        progressBar = root.findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar)progressBar).setOnSeekBarChangeListener(seekListener);
            }
            // The bar works in thousandths of the duration, whatever the video length.
            progressBar.setMax(1000);
        }
        totalTimeView = root.findViewById(R.id.videoDuration2);

        currentTimeView = root.findViewById(R.id.videoDuration1);
        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    /**
     * Disable pause and seeking if not supported
     */
    private void disableUnsupportedButtons() {
        try {
            if (playPauseButton != null && !player.canPause()) {
                playPauseButton.setEnabled(false);
            }
            if (progressBar != null && !player.canSeekBackward() && !player.canSeekForward()) {
                progressBar.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // The player may not implement these methods; ignore.
        }
    }

    public void show() {
        // Focus, the first refresh and disabling unsupported controls happen only on the first
        // show.
        if (!initialized) {
            setProgress();
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            disableUnsupportedButtons();
            initialized = true;
        }
        updatePlayPauseButton();
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            rootView.post(updateProgressTask);
        }
    }

    /**
     * Get std time string
     */
    private String formatTime(int timeMs) {
        // Example: 3725000 ms gives 1:02:05, while 65000 ms gives 01:05 because hours appear only
        // when nonzero.
        int totalSeconds =  timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // formatter appends to timeBuilder, so it is emptied first or earlier times would prefix
        // the result.
        timeBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Set progressBar position and time label text
     *
     * @return current playback position, or 0 if nothing was updated
     */
    private int setProgress() {
        // Nothing is updated while dragging, so the thumb is not pulled away from the user's
        // finger.
        if (player == null || dragging) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // Position 30000 of duration 120000 gives 250; a duration of 0 or less leaves the
                // bar unchanged, avoiding division by zero.
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            // The buffer percentage, 0 to 100, is multiplied by 10 to fit the same 0 to 1000
            // scale.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formatTime(duration));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }

        savedPosition = position;

        // Refreshes the icon when playback has stopped on its own, for example at the end of the
        // video.
        if (!player.isPlaying()) {
            updatePlayPauseButton();
        }

        return position;
    }

    /**
     * update playPauseButton's image resources
     */
    private void updatePlayPauseButton() {
        if (rootView == null || playPauseButton == null) {
            return;
        }

        if (player.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.player_stop);
        } else {
            playPauseButton.setImageResource(R.drawable.player_play_2);
        }
    }

    private void doPauseResume() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayPauseButton();
    }

    protected void savePosition() {
        if (rootView != null) {
            // Removing pending updates first keeps the task from overwriting savedPosition after
            // it is recorded.
            rootView.removeCallbacks(updateProgressTask);
        }
        if (player != null) {
            savedPosition = player.getCurrentPosition();
        }
    }

    protected void restorePosition() {
        if (player != null) {
            // Seeks to the time recorded by savePosition or the last refresh, then refreshes bar,
            // labels and icon; the progress task is not restarted until show runs.
            player.seekTo(savedPosition);
            setProgress();
            updatePlayPauseButton();
        }
    }

}
