/*
 * Updates the music-hall notification's play/pause and favorite buttons when a broadcast arrives
 * whose "action" extra names an event, such as those sent by MusicHallService. Each event edits
 * the RemoteViews of the shared notification held by ABCApplicationLike and re-posts it under
 * MUSICHALL_NOTIFICATION_ID, so the notification must already exist there; otherwise the event is
 * only logged. The favorite flag is static so it survives across receiver instances, and status
 * reports also write MusicHallService.playing.
 */
package com.tencent.abcmouse.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;

public class MusicHallReceiver extends BroadcastReceiver
{
    /**
     * Static because a new receiver instance can handle each broadcast; "love" flips it and
     * "updateFavoriteStatus" overwrites it.
     */
    private static boolean favorite = false;

    /**
     * Captured when the receiver is constructed, so if the application instance is null then, it
     * stays null for this receiver.
     */
    ABCApplicationLike appLike = ABCApplicationLike.getInstance();

    public static void setFavorite(boolean fav)
    {
        favorite = fav;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            String action = intent.getStringExtra("action");
            Logger.debug("MusicHallReceiver", "onReceive action=" + action);

            if (appLike!=null && appLike.notification!= null && appLike.notificationManager!=null) {
                // A broadcast without the "action" extra leaves action null, so this equals throws
                // and the catch below only logs it.
                if (action.equals("play")) {
                    // Passing false sets the pause icon, as "pre" and "next" also do; "pause"
                    // passes true, which sets the play icon.
                    updatePlayPause(false);
                } else if (action.equals("pause")) {
                    updatePlayPause(true);
                } else if (action.equals("pre")) {
                    updatePlayPause(false);
                } else if (action.equals("next")) {
                    updatePlayPause(false);
                } else if (action.equals("love")) {
                    favorite = !favorite;
                    // Toggles the local flag only, e.g. a stored false becomes true and the
                    // favorite-on image is set.
                    updateFavorite(favorite);
                } else if (action.equals("updatePlayStatus")) {
                    boolean playStatus = intent.getBooleanExtra("playStatus", false);
                    Logger.info("MusicHallReceiver", "updatePlayStatus()" + playStatus);
                    // Keeps the service's flag in step, so its next pauseOrPlay toggle starts from
                    // the reported state.
                    MusicHallService.playing = playStatus;
//                    是否播放状态
                    updatePlayPause(playStatus);
                } else if (action.equals("updateFavoriteStatus")) {
                    //是否喜欢，喜欢 true； 否则 false
                    boolean favoriteStatus = intent.getBooleanExtra("favoriteStatus", false);
                    Logger.info("MusicHallReceiver", "updateFavoriteStatus()" + favoriteStatus);
                    favorite = favoriteStatus;
                    updateFavorite(favoriteStatus);
                } else if (action.equals("close")) {
                    appLike.notificationManager.cancel(ABCApplicationLike.MUSICHALL_NOTIFICATION_ID);
                    // Dropping the reference makes every later broadcast fail the check above and
                    // only log an error until a new notification is stored.
                    appLike.notification = null;
                }
            } else {
                Logger.error("MusicHallReceiver", "application or notification is null");
            }
        } catch (Exception e) {
            Logger.error("MusicHallReceiver", "", e);
        }
    }

    /**
     * Only the expanded layout is edited, so nothing changes and nothing is re-posted when
     * bigContentView is null.
     */
    private void updateFavorite(boolean fav) {
        Logger.info("MusicHallReceiver", "updateFavorite()" + fav);
        if (appLike!=null && appLike.notificationManager!=null && appLike.notification!= null
                && appLike.notification.bigContentView!=null)
        {
            appLike.notification.bigContentView.setImageViewResource(R.id.favorite, fav ? R.drawable.musichall_favorite_on_selector : R.drawable.musichall_favorite_off_selector);
            appLike.notificationManager.notify(ABCApplicationLike.MUSICHALL_NOTIFICATION_ID, appLike.notification);
        }
    }

    /**
     * true sets the play icon and false the pause icon in both layouts. A layout that is absent is
     * skipped, but the notification is re-posted either way.
     */
    private void updatePlayPause(boolean is_playing) {
        if (appLike!=null && appLike.notificationManager!=null && appLike.notification!= null) {
            if(appLike.notification.contentView != null) {
                appLike.notification.contentView.setImageViewResource(R.id.normal_paly_pause_music, is_playing ? R.drawable.icon_play : R.drawable.icon_pause);
            }
            if (appLike.notification.bigContentView != null) {
                appLike.notification.bigContentView.setImageViewResource(R.id.paly_pause_music, is_playing ? R.drawable.musichall_play_selector : R.drawable.musichall_pause_selector);
            }
            appLike.notificationManager.notify(ABCApplicationLike.MUSICHALL_NOTIFICATION_ID, appLike.notification);
        }
    }
}
