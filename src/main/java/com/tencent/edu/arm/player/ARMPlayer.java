/*
 * Adapts Android's MediaPlayer to the library's AbstractMediaPlayer interface. Setting a data
 * source only records it, and prepareAsync picks the route: a local source opens at once, a
 * network URL whose cache file exists opens that file, and any other URL is downloaded on a fetch
 * thread that posts back to the work handler to open the finished file. A generation counter,
 * raised by each network prepare and by stop, makes the result of an earlier fetch be dropped.
 * Once MediaPlayer is prepared, onPlayerPrepared applies the seek and start options. MediaPlayer
 * callbacks are reposted to the event handler, and looping and speed are kept in fields so that
 * open and start apply them again.
 */
package com.tencent.edu.arm.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.IMediaDataSource;
import com.tencent.edu.arm.player.misc.ITrackInfo;
import com.tencent.edu.arm.player.proxy.CacheKeyGenerator;
import com.tencent.edu.arm.player.proxy.IPlayCache;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's player, playing through Android's MediaPlayer. A network source is fetched whole
 * into a local file before MediaPlayer opens it: into the play cache when the player's IPlayCache
 * keeps that URL (a cached URL then plays from there at once), else into a temporary file of this
 * player. Unlike MediaPlayer, stop and reset keep the data source, so that prepareAsync plays it
 * again. Events reach the listeners on the looper given to the constructor; the player's own work
 * runs on the thread that created it.
 */
public class ARMPlayer extends AbstractMediaPlayer {
    private static final String TAG = "ARMPlayer";
    /**
     * Info code that start() sends when the media has no video height.
     */
    private static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    /** Hears of the play cache filling; urlMd5 is the URL's cache key. */
    public interface OnCacheMediaListener {
        void cacheBegin(String urlMd5);

        void cacheFinish(String fileName, String urlMd5);

        void cacheError(String fileName, String urlMd5, int error, String msg);
    }

    /**
     * Static, so shared by every player; volatile because fetch threads read these.
     */
    private static volatile OnCacheMediaListener sCacheListener;
    private static volatile boolean sCacheMd5Check;

    /**
     * Every listener callback is posted here.
     */
    private final Handler mEventHandler;
    /**
     * Where open and the error of a finished fetch run: the creating thread's looper, or the event
     * looper when the creating thread has none.
     */
    private final Handler mWorkHandler;
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Of the native player's options, MediaPlayer honours "start-on-prepared" (1 unless set: start
     * once prepared) and "seek-at-start" (where to start, in ms).
     */
    private final Map<String, Object> mOptions = new HashMap<>();
    /**
     * Named from this object's identity hash, so each player has its own; it is the download
     * target when there is no cache file, and stop deletes it.
     */
    private final File mTempFile;
    private IPlayCache mPlayProxy;
    private Context mContext;
    /**
     * One of String, Uri, String[] (URLs tried in order), FileDescriptor or IMediaDataSource.
     */
    private Object mSource;
    private Map<String, String> mHeaders;
    private Thread mFetch;
    /**
     * A fetch carries the value it started with and its result is ignored once this has moved on.
     */
    private int mGeneration;
    /**
     * Last percent posted, written by the fetch thread; set to -1 at the start so the first
     * progress is always posted.
     */
    private int mBufferPercent;
    private volatile long mBufferingSpeed;
    /**
     * Volatile because MediaPlayer callbacks and the fetch thread change these as well as the
     * player's thread.
     */
    private volatile boolean mPreparing;
    private volatile boolean mPrepared;
    private volatile boolean mPlayLocalFile;
    /**
     * Makes the rendering-start info go out once per prepare.
     */
    private boolean mRenderStarted;
    /**
     * Volumes as set, kept apart from mute so unmuting restores them.
     */
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;
    private boolean mMute;
    private boolean mLooping;
    private float mSpeed = 1f;

    public ARMPlayer(Looper looper) {
        mEventHandler = new Handler(looper);
        Looper own = Looper.myLooper();
        mWorkHandler = new Handler(own != null ? own : looper);
        mTempFile = new File(System.getProperty("java.io.tmpdir"), "armplayer-" + System.identityHashCode(this));
        // Handled directly on the callback thread, so the start-up seek and start come right away;
        // the listener still hears via the event handler.
        mPlayer.setOnPreparedListener(mp -> onPlayerPrepared());
        mPlayer.setOnCompletionListener(mp -> mEventHandler.post(this::notifyOnCompletion));
        // Returning true keeps MediaPlayer from calling the completion listener after an error.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            postError(what, extra);
            return true;
        });
        mPlayer.setOnInfoListener((mp, what, extra) -> {
            // rendering start is told by start(), for audio too
            if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mEventHandler.post(() -> notifyOnInfo(what, extra));
            }
            return true;
        });
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> mEventHandler.post(() -> notifyOnBufferingUpdate(percent)));
        mPlayer.setOnSeekCompleteListener(mp -> mEventHandler.post(this::notifyOnSeekComplete));
        // MediaPlayer gives no pixel aspect, so 1:1 is passed.
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) ->
                mEventHandler.post(() -> notifyOnVideoSizeChanged(width, height, 1, 1)));
        mPlayer.setOnTimedTextListener((mp, text) ->
                mEventHandler.post(() -> notifyOnTimedText(text != null ? text.getText() : null)));
    }

    /**
     * Looks in LocalFilePlayCache's file for the URL, whatever IPlayCache a player uses; a URL
     * that is not http or https always gives false.
     */
    public static boolean isMediaCached(String url) {
        return isNetworkUrl(url) && LocalFilePlayCache.cacheFile(url).exists();
    }

    /** Starts the native player's profiler; MediaPlayer has none. */
    public static void nativeProfileBegin(String libName) {
        ARMLog.i(TAG, "nativeProfileBegin %s: MediaPlayer has no profiler", libName);
    }

    public static void enableCacheMd5Check(boolean enable) {
        sCacheMd5Check = enable;
    }

    public static void setCacheListener(OnCacheMediaListener listener) {
        sCacheListener = listener;
    }

    /**
     * The category is ignored: options are keyed by name alone and parsed only when read.
     */
    public void setOption(int category, String name, String value) {
        mOptions.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(name, value);
    }

    /**
     * Reads a String or a Long through toString, so "5000" and 5000L both give 5000; an unparsable
     * value such as "abc" gives the default.
     */
    private long longOption(String name, long defaultValue) {
        Object value = mOptions.get(name);
        try {
            return value != null ? Long.parseLong(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    @Override
    public void setPlayProxy(IPlayCache playProxy) {
        mPlayProxy = playProxy;
    }

    @Override
    public long getBufferingSpeed() {
        return mBufferingSpeed;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String[] dataSource) throws IOException {
        if (dataSource.length == 0) {
            throw new IllegalArgumentException("no URL");
        }
        // The array is cloned, so later writes by the caller don't change the URLs tried.
        setSource(null, dataSource.clone(), null);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        setSource(null, fd, null);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        setSource(null, path, null);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        setSource(null, mediaDataSource, null);
    }

    /**
     * Only records the source, replacing the previous one; nothing is opened until prepareAsync.
     */
    private void setSource(Context context, Object source, Map<String, String> headers) {
        mContext = context;
        mSource = source;
        mHeaders = headers;
    }

    /** The URL or path played; null for a file descriptor or an IMediaDataSource. */
    @Override
    public String getDataSource() {
        // For a URL list, the first URL stands for the source.
        Object source = mSource instanceof String[] ? ((String[]) mSource)[0] : mSource;
        return source instanceof String || source instanceof Uri ? source.toString() : null;
    }

    private static boolean isNetworkUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // It may be called again after stop, reset or an error, which clear both flags.
        if (mSource == null || mPreparing || mPrepared) {
            throw new IllegalStateException(mSource == null ? "no data source" : "prepareAsync while prepared");
        }
        mPreparing = true;
        mRenderStarted = false;
        // For a file descriptor or IMediaDataSource getDataSource gives null, which isNetworkUrl
        // rejects, so they open locally.
        String[] urls = mSource instanceof String[] ? (String[]) mSource : new String[] {getDataSource()};
        if (!isNetworkUrl(urls[0])) {
            mPlayLocalFile = true;
            open(null);
            return;
        }
        // The cache is looked up by the first URL only.
        File cache = mPlayProxy != null ? mPlayProxy.getCacheFile(urls[0]) : null;
        mPlayLocalFile = cache != null && cache.exists();
        if (mPlayLocalFile) {
            open(cache);
            return;
        }
        // When the proxy names a cache file that does not exist yet, the download goes there and
        // fills the cache.
        File target = cache != null ? cache : mTempFile;
        // A key only for cache downloads; fetch uses its presence to tell the cache listener and
        // to allow the MD5 check.
        String cacheKey = cache != null ? LocalFilePlayCache.cacheKey(urls[0]) : null;
        // Captured so a later setDataSource does not change the running fetch.
        Map<String, String> headers = mHeaders;
        int generation = ++mGeneration;
        mFetch = new Thread(() -> fetchAny(urls, headers, target, cacheKey, generation), "ARMPlayer:fetch");
        mFetch.start();
    }

    /** Runs on the fetch thread: the first URL that answers is fetched, then opened. */
    private void fetchAny(String[] urls, Map<String, String> headers, File target, String cacheKey, int generation) {
        // Speed is bytes per second since the fetch began; e.g. 500,000 bytes after 1,000 ms gives
        // 500,000, and with a total of 2,000,000 the percent is 25.
        long begin = SystemClock.elapsedRealtime();
        mBufferPercent = -1;
        int code = MediaPlayer.MEDIA_ERROR_IO;
        for (String url : urls) {
            try {
                fetch(url, headers, target, cacheKey, (done, total) -> {
                    // Math.max keeps the first millisecond from dividing by zero.
                    mBufferingSpeed = done * 1000 / Math.max(1, SystemClock.elapsedRealtime() - begin);
                    // With no length (total -1) the percent stays 0, so only the first update is
                    // posted.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != mBufferPercent) {
                        mBufferPercent = percent;
                        mEventHandler.post(() -> notifyOnBufferingUpdate(percent));
                    }
                });
                // Opening happens on the work handler, the thread that makes the other MediaPlayer
                // calls.
                mWorkHandler.post(() -> {
                    if (generation == mGeneration) {
                        open(target);
                    }
                });
                return;
            } catch (FetchError e) {
                ARMLog.w(TAG, "fetch %s failed: %s", url, e.getMessage());
                // If every URL fails, the error's extra is the last failure's code, e.g. 404.
                code = e.code;
                // Interrupted by stop: no further URL is tried and no error is posted.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }
        int extra = code;
        mWorkHandler.post(() -> {
            // A stop or newer prepare since this fetch began drops the error.
            if (generation == mGeneration) {
                postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }

    /** Opens file, or the local source when file is null, in MediaPlayer and prepares it. */
    private void open(File file) {
        // A fetched file wins; otherwise the local source, the first element for a URL list.
        Object source = file != null ? file.getPath() : mSource instanceof String[] ? ((String[]) mSource)[0] : mSource;
        try {
            // Reset brings MediaPlayer back to its idle state, which setDataSource requires.
            mPlayer.reset();
            // Reset clears looping, so the kept value is applied again.
            mPlayer.setLooping(mLooping);
            if (source instanceof FileDescriptor) {
                mPlayer.setDataSource((FileDescriptor) source);
            } else if (source instanceof IMediaDataSource) {
                mPlayer.setDataSource(toMediaDataSource((IMediaDataSource) source));
            } else if (source instanceof Uri) {
                mPlayer.setDataSource(mContext, (Uri) source, mHeaders);
            } else {
                mPlayer.setDataSource((String) source);
            }
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            ARMLog.e(TAG, "can't open %s", source, e);
            postError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Wraps the library's source so that each call is forwarded to it unchanged.
     */
    private static MediaDataSource toMediaDataSource(IMediaDataSource source) {
        return new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return source.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return source.getSize();
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        };
    }

    private void onPlayerPrepared() {
        mPreparing = false;
        mPrepared = true;
        // A position given to seekTo before preparing is applied here.
        long seek = longOption("seek-at-start", 0);
        if (seek > 0) {
            mPlayer.seekTo((int) seek);
        }
        mEventHandler.post(this::notifyOnPrepared);
        // Defaults to 1, so the player starts on its own unless the option is set to 0.
        if (longOption("start-on-prepared", 1) != 0) {
            start();
        }
    }

    /**
     * Clears both flags so prepareAsync can be called again.
     */
    private void postError(int what, int extra) {
        mPreparing = false;
        mPrepared = false;
        mEventHandler.post(() -> notifyOnError(what, extra));
    }

    @Override
    public void start() throws IllegalStateException {
        // Does nothing, rather than throwing, before preparing or while already playing.
        if (!mPrepared || mPlayer.isPlaying()) {
            return;
        }
        mPlayer.start();
        // Speed is set only once playing, since setting it on a stopped MediaPlayer would start
        // it.
        if (mSpeed != 1f) {
            applySpeed();
        }
        if (!mRenderStarted) {
            mRenderStarted = true;
            // Chooses by video height: above 0 sends the video code, else the audio code.
            int what = mPlayer.getVideoHeight() > 0
                    ? MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START : MEDIA_INFO_AUDIO_RENDERING_START;
            mEventHandler.post(() -> notifyOnInfo(what, 0));
        }
    }

    /** Stops fetching and playing; the data source stays, for prepareAsync to play it again. */
    @Override
    public void stop() throws IllegalStateException {
        // The bump makes any open or error a running fetch has posted be ignored; the interrupt
        // ends its read loop.
        mGeneration++;
        if (mFetch != null) {
            mFetch.interrupt();
            mFetch = null;
        }
        mPreparing = false;
        mPrepared = false;
        mPlayer.reset();
        // Only the temporary file goes; a cache file stays.
        mTempFile.delete();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    /** As stop: the data source stays, so that prepareAsync plays it again. */
    @Override
    public void reset() {
        stop();
    }

    @Override
    public void release() {
        stop();
        // After release the MediaPlayer can't be used again.
        mPlayer.release();
        resetListeners();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    /** Before the player is prepared, the position is where it will start. */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (mPrepared) {
            mPlayer.seekTo((int) msec);
        } else {
            mOptions.put("seek-at-start", msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Before preparing, position and duration read 0.
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        // Muting sends 0 to MediaPlayer but keeps the stored volumes.
        mPlayer.setVolume(mMute ? 0 : leftVolume, mMute ? 0 : rightVolume);
    }

    @Override
    public void setVolume(float volume) {
        setVolume(volume, volume);
    }

    @Override
    public float getVolume() {
        // The louder channel, e.g. 0.3 and 0.8 give 0.8; mute does not change it.
        return Math.max(mLeftVolume, mRightVolume);
    }

    @Override
    public void setMute(boolean mute) {
        mMute = mute;
        setVolume(mLeftVolume, mRightVolume);
    }

    @Override
    public boolean getMute() {
        return mMute;
    }

    @Override
    public void setLoopForever(boolean looping) {
        setLooping(looping);
    }

    @Override
    public boolean getLoopForever() {
        return isLooping();
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        // Only the player name is filled in.
        info.mMediaPlayerName = "MediaPlayer";
        return info;
    }

    /** MediaPlayer logs by itself. */
    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public boolean isPlayable() {
        return mPrepared;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    /** MediaPlayer plays on in the background by itself. */
    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    /** MediaPlayer tells no aspect ratio of the pixels: they count as square. */
    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setLooping(boolean looping) {
        // Kept so open can apply it after its reset.
        mLooping = looping;
        mPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        // Reads MediaPlayer's state, not the kept field.
        return mPlayer.isLooping();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        // Empty before preparing; each wrapper reads its track when asked.
        MediaPlayer.TrackInfo[] tracks = mPrepared ? mPlayer.getTrackInfo() : new MediaPlayer.TrackInfo[0];
        ITrackInfo[] infos = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            MediaPlayer.TrackInfo track = tracks[i];
            infos[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return track.getTrackType();
                }

                @Override
                public String getLanguage() {
                    return track.getLanguage();
                }
            };
        }
        return infos;
    }

    /**
     * The index follows getTrackInfo's order.
     */
    public void selectTrack(int index) {
        mPlayer.selectTrack(index);
    }

    public void deselectTrack(int index) {
        mPlayer.deselectTrack(index);
    }

    public boolean isPlayLocalFile() {
        // True for a local source or a cache hit, false when the media was downloaded for this
        // prepare.
        return mPlayLocalFile;
    }

    @Override
    public void setSpeed(float speed) {
        // Stored even when not playing, so start applies it.
        mSpeed = speed;
        // set on a player that is not playing, MediaPlayer would start it
        if (isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        } catch (RuntimeException e) {
            // A speed MediaPlayer refuses is logged and otherwise ignored.
            ARMLog.w(TAG, "setSpeed %s failed", mSpeed, e);
        }
    }

    /** Hears how much of a fetch has come; total is -1 when the answer gives no length. */
    interface FetchProgress {
        void onProgress(long done, long total);
    }

    /** A fetch that failed; code is the HTTP status of an error answer, else a MediaPlayer error. */
    static final class FetchError extends IOException {
        final int code;

        FetchError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Fetches url whole into file, through a ".part" file beside it, so that the file exists only
     * once complete; an interrupt stops it. With a cache key, the cache listener hears of it, and
     * with the MD5 check on, the content must have the MD5 that the key generator finds in the
     * answer's headers.
     */
    static void fetch(String url, Map<String, String> headers, File file, String cacheKey,
                      FetchProgress progress) throws FetchError {
        // Read once, so begin, finish and error all reach the same listener.
        OnCacheMediaListener listener = cacheKey != null ? sCacheListener : null;
        if (listener != null) {
            listener.cacheBegin(cacheKey);
        }
        // The thread id keeps two fetches into the same file from sharing a part file.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts come from ARMConfig; the read timeout also bounds a read that an
            // interrupt can't end.
            connection.setConnectTimeout(ARMConfig.getHttpTimeoutMs());
            connection.setReadTimeout(ARMConfig.getHttpTimeoutMs());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            // Any non-2xx status, e.g. 404, fails with that status as code.
            if (status / 100 != 2) {
                throw new FetchError(status, "HTTP " + status);
            }
            // -1 when the answer gives no length.
            long total = connection.getContentLengthLong();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The cache directory may not exist yet.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The interrupt is checked once per buffer read.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new FetchError(MediaPlayer.MEDIA_ERROR_IO, "stopped");
                    }
                    out.write(buffer, 0, n);
                    // The digest is built while writing, so the file needs no second pass.
                    md5.update(buffer, 0, n);
                    done += n;
                    if (progress != null) {
                        progress.onProgress(done, total);
                    }
                }
            }
            CacheKeyGenerator generator = ARMConfig.getCacheKeyGenerator();
            if (cacheKey != null && sCacheMd5Check && generator != null) {
                Bundle answer = new Bundle();
                // The null key is the status line; only the first value of each header is passed.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        answer.putString(header.getKey(), header.getValue().get(0));
                    }
                }
                String expected = generator.getHttpContentMd5FromRespHeaders(cacheKey, answer);
                // Lower-case hex, zero-padded to 32 digits.
                String actual = String.format("%032x", new BigInteger(1, md5.digest()));
                // An empty expected value skips the check.
                if (!TextUtils.isEmpty(expected) && !expected.equalsIgnoreCase(actual)) {
                    throw new FetchError(MediaPlayer.MEDIA_ERROR_MALFORMED, "MD5 " + actual + " is not " + expected);
                }
            }
            // Renaming only after the check keeps bad content from ever appearing under the file's
            // name.
            if (!part.renameTo(file)) {
                throw new FetchError(MediaPlayer.MEDIA_ERROR_IO, "can't write " + file);
            }
            if (listener != null) {
                listener.cacheFinish(file.getPath(), cacheKey);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // The part file goes on any failure; an error that is not a FetchError is wrapped with
            // MEDIA_ERROR_IO.
            part.delete();
            FetchError error = e instanceof FetchError ? (FetchError) e : new FetchError(MediaPlayer.MEDIA_ERROR_IO, e.toString());
            if (listener != null) {
                listener.cacheError(file.getPath(), cacheKey, error.code, error.getMessage());
            }
            throw error;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
