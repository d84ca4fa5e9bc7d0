/*
 * Plays audio bundled in the app's assets through one static MediaPlayer and reports its events to
 * the JavaScript module LocalAudioPlayer. setDataSource must come first: it resets or creates the
 * player, rebinds the listeners, resolves the given name to an asset file and starts an
 * asynchronous prepare. The prepared, completion and error listeners each call back with the path
 * held in mCurrentPath, evaluated on the GL thread through executeScript. play, pause and resume
 * then act on that player, and stop releases it so the next setDataSource builds a fresh one.
 */
package com.tencent.abcmouse.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 只负责本地资源音频播放
 */
public class LocalAudioPlayer {

    private static MediaPlayer mMediaPlayer;
    /**
     * Holds the path as the caller gave it, without the asset prefix. Listeners read it when they
     * fire, so they report the latest source.
     */
    private static String mCurrentPath;

    // 延迟初始化
    private static void initMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        // Reset runs on reused players too, returning them to idle so a new data source can be
        // set.
        mMediaPlayer.reset();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                executeScript("require('LocalAudioPlayer').onPrepared('" + mCurrentPath + "');");
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                executeScript("require('LocalAudioPlayer').onCompletion('" + mCurrentPath + "');");
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                executeScript("require('LocalAudioPlayer').onError('" + mCurrentPath + "');");
                // Returning false lets MediaPlayer also call the completion listener after an
                // error.
                return false;
            }
        });
    }


    // 获取assets资源路径
    private static String getAssetResourcePath(String inputScriptPath) {
        String outputScriptPath = null;
        Context context = Cocos2dxActivity.getContext();
        if (!TextUtils.isEmpty(inputScriptPath) && context != null) {
            String subDir = "";
            // Example: "audio/click" lists "res/raw-assets/resources/audio" and looks for the base
            // name "click", so a "click.mp3" entry yields
            // "res/raw-assets/resources/audio/click.mp3". A name without a slash lists the asset
            // root instead.
            int index = inputScriptPath.lastIndexOf('/');
            if (index == -1) {
                subDir = "";
            } else {
                subDir = "res/raw-assets/resources/" + inputScriptPath.substring(0, index);
                index++;
                inputScriptPath = inputScriptPath.substring(index);
            }
            try {
                String[] scriptNames = context.getAssets().list(subDir);
                // The first entry whose name, minus its last extension, matches is used, so of
                // "click.mp3" and "click.ogg" the one listed first wins. No match returns null.
                for (String scriptName : scriptNames) {
                    index = scriptName.lastIndexOf('.');
                    String baseName = index != -1 ? scriptName.substring(0, index) : scriptName;
                    if (baseName.equals(inputScriptPath)) {
                        outputScriptPath = subDir + "/" + scriptName;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputScriptPath;
    }


    // 设置本地文件路径
    public static void setDataSource(String path) {
        if (!TextUtils.isEmpty(path)) {
            initMediaPlayerIfNeeded();
            mCurrentPath = path;
            String assetPath = getAssetResourcePath(path);
            // If no asset matches, the player stays reset and idle, and no listener is called.
            if (!TextUtils.isEmpty(assetPath)) {
                try {
                    AssetFileDescriptor afd = Cocos2dxActivity.getContext().getAssets().openFd(assetPath);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mMediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // 开始播放
    public static void play() {
        // Skipped when already playing; an IllegalStateException from start is caught and printed.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    // 播放暂停后恢复播放
    public static void resume() {
        // Uses the same check and call as play. After pause, MediaPlayer keeps the position, so
        // start continues from there.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    // 暂停播放
    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    // 是否正在播放
    public static boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    // 停止播放
    public static void stop() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                // A released player cannot be restarted, so setDataSource creates a new one when
                // this field is null.
                mMediaPlayer = null;
            } catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    // 执行js脚本
    private static void executeScript(final String script) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

}
