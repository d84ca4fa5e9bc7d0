/*
 * Records the microphone on a background thread and scores the speech. Each 640-byte chunk goes
 * through noise suppression and voice-activity detection; once speech is found, the chunk is
 * written to a .pcm file and MP3-encoded into fragments for an English or Chinese scorer, and
 * returned scores are parsed and sent on through PracticeEventNotifier. startRecord(String) resets
 * the shared static state, starts the scorer's init (whose callback sets initStatus), then starts
 * the record thread. stopRecord ends the loop and lets the final fragments upload, while
 * cancelRecord also blocks the upload. The class also plays a PCM file through AudioTrack and
 * checks the record permission.
 */
package com.tencent.abcmouse.audio.recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ktcp.aiagent.device.aidl.IDeviceVoiceServiceAidl;
import com.qq.wx.voice.vad.EVad;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;
import com.tencent.abcmouse.nslibtool.TraeNsJni;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.report.DcReportUploadFile;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.upload.UploadUtils;
import com.tencent.abcmouse.upload.task.AudioUploadTask;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ABC录音机类
 */
public class ABCRecorderV3
{
    private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    /**
     * Milliseconds before the "not speak" notice fires when the start parameters carry no
     * delaySpeak value.
     */
    private static final int DEFAULT_DELAY_SPEAK = 3000;

    private static final String TAG = "ABCRecorderV3";

    /**
     * Absolute path of the current .pcm file; reset to "" by reset() and set again in
     * prepareFiles, then passed with the score and playback notices.
     */
    private static String mAudioPath = null;

    /**
     * Output path handed to the MP3 encoder; it is built from a second currentTimeMillis call, so
     * its name can differ from the .pcm file's.
     */
    private static String mMp3Path = null;
    /**
     * Loop condition of the record thread; stopRecord and cancelRecord clear it, and the loop
     * exits after its current chunk.
     */
    private static boolean isRecording = false;
    /**
     * Cleared only by cancelRecord; while false, the record thread finishes the file but returns
     * before sending the final fragments.
     */
    private static boolean isUpload = true;

    /**
     * Words from the "wordList" parameter, in order; English results pick one of them by their
     * sent_id index.
     */
    private static ArrayList<String> sWordList = new ArrayList<String>();

    private static String mSessionId = "";
    private static String mCurSessionId = "";
    /**
     * Card of the recording now running; English results are dropped unless mCurCardId matches it.
     */
    private static String sCardId;
    /**
     * Set only when the last fragment is sent and cleared by cancelUpload, so an English result
     * that arrives after a cancel, or one for an older card, is ignored.
     */
    private static String mCurCardId;
    private static boolean isChinese = false;
    /**
     * Becomes true on the first chunk where the VAD returns 2 and stays true for the rest of the
     * recording; it is reported with every result and error.
     */
    private static boolean hasSpeak = false;
    private static boolean isBobbleHead = false;
    /**
     * First entry of wordList, used as the word for the bobblehead upload.
     */
    private static String currentWord = "";

    /** 默认采样率 **/
    private final static int DEFAULT_SAMPLING_RATE = 44100;

    /** 录音采样率 **/
    public static int SAMPLE_RATE_IN_HZ = 16000;

    /** 每秒采样数 = 通道数 * 采样率 * 每个采样点占用的字节数 **/
    private static int RECORD_DATA_SIZE_PER_SECOND = SAMPLE_RATE_IN_HZ * 2 * 1;

    /** 上传片段大小 8分之一秒的音频数据大小 乘以 0.15s **/
    private static int BEST_BYTE_SIZE = (int)((RECORD_DATA_SIZE_PER_SECOND / 8)*0.15);

    /** 前置缓存数据大小, 保留0.55S音频用于根据vad的结果截取录音的起点,为了不漏音 **/
    private static int PRE_AUDIO_BYTE = (int)(0.55f*RECORD_DATA_SIZE_PER_SECOND);

    /**
     * VAD tuning values passed to EVad.Init; VAD_BWIN is the smallest window used, even when the
     * caller asks for a shorter vadSilTime.
     */
    private static final float VAD_S_N_RATION = 3.0f;
    private static final int VAD_SIL_TIME = 500;
    private static final int VAD_BWIN = 500;
    private static final int VAD_BCONFIRM = 300;

    /** 通道数 **/
    private final static int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    /**
     * These two values are used only by the fallback constructor at the end of findAudioRecord;
     * the loops there declare their own local variables with the same names.
     */
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;	// 单通道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;		// 2个字节代表一个采样点

    /**
     * Shared recorder, built lazily by prepareFiles; audioRecordStop releases it and sets it to
     * null, so each normal recording builds a fresh one.
     */
    private static AudioRecord audioRecord;

    // 保存采样文件完整路径
    private static File recordingFile;

    private static File parent = null;

    /**
     * Track of the latest playback; stopAudioPlay and cancelPlay stop whichever track this field
     * holds now.
     */
    private static AudioTrack audioTrack;
    /**
     * Volatile because the playback thread reads it while the caller's thread writes it in
     * startAudioPlay and stopAudioPlay.
     */
    private static volatile boolean isPlaying = false;

    private static AudioUploadTask currentUploadAudioTask;

    private static Thread sAudioRecordThread;

    private static Thread sAudioPlayThread;

    /**
     * Scorer init state: 0 pending (set by reset), 1 init succeeded, 2 init failed. Fragments are
     * uploaded only in state 1.
     */
    private static int initStatus = 0;

    /**
     * Only 16000 Hz is tried, which matches SAMPLE_RATE_IN_HZ and the VAD and encoder settings.
     */
    private static int[] mSampleRates = new int[] { 16000 };
    private static Handler mHandler;
    private final static int RECORD_NOT_SPEAK_CALLBACK = 1;

    private static int delay_speak = DEFAULT_DELAY_SPEAK;
    /**
     * Bytes per read: 640 bytes is 320 16-bit samples, which is 20 ms at 16 kHz (640 / 32000 =
     * 0.02 s). The pre-roll, encoder and VAD all use this chunk size.
     */
    private static int bufferSize = 640;
    private static HandlerThread handlerThread;

    static {
    	// Creates the recording directory and loads the WXVoice native library once, when the
    	// class is first used and before any recording.
    	String path =  StoragePaths.getRecordDir(GlobalContext.getContext()) + File.separator;
        parent = new File(path);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        System.loadLibrary("WXVoice");

        // A dedicated looper thread runs the delayed "not speak" message, so it does not depend on
        // the caller's thread having a looper.
        handlerThread = new HandlerThread("ABCRecorderV3");
        handlerThread.start();
        mHandler = new android.os.Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                // Fires delay_speak ms after recording starts unless the record thread removed it
                // on first detected speech.
                case RECORD_NOT_SPEAK_CALLBACK:
                    PracticeEventNotifier.sendNotSpeak();
                    Logger.info(TAG, "执行了延迟record回调,delay_speak:" + delay_speak);
                    break;
                }
            }
        };
    }

    /**
     * Runs at the start of every startRecord. Interrupting the previous thread makes it break
     * after its current chunk and return without uploading. BEST_BYTE_SIZE is reloaded from remote
     * config, falling back to its current value.
     */
    private static void reset() {
        isUpload = true;
        mAudioPath = "";
        initStatus = 0;
        sWordList.clear();
        if(sAudioRecordThread != null && !sAudioRecordThread.isInterrupted())
        {
            sAudioRecordThread.interrupt();
        }

        BEST_BYTE_SIZE = ABCWnsConfigParser.getIntConfig("GlobalComm", "ScorePackageSize", BEST_BYTE_SIZE);
        Logger.debug(TAG, "get best byte size " + BEST_BYTE_SIZE);
    }

    public static boolean getHasSpeak() {
        Logger.debug(TAG, "getHasSpeak " + hasSpeak + " " + isRecording + " " + isUpload);
        return hasSpeak;
    }

    /**
     * Example: {"wordList":["apple","pear"],"cardId":"c1"} gives sWordList [apple, pear],
     * currentWord "apple", the English scorer, delay_speak 3000 and vadSilTime 0 (window 500). A
     * malformed JSON string is only logged and no recording starts.
     */
    public static void startRecord(String param)
    {
        Logger.debug(TAG, "startRecord " + param);
        reset();
        try {
            JSONObject obj = new JSONObject(param);
            JSONArray wordArray = obj.optJSONArray("wordList");
            if (wordArray != null) {
                for (int i = 0; i < wordArray.length(); i++) {
                    sWordList.add(wordArray.getString(i));
                    if (i == 0) {
                        currentWord = wordArray.getString(i);
                    }
                }
            }

            int vadSilTime = obj.optInt("vadSilTime");
            sCardId = obj.optString("cardId");

            isChinese = obj.optBoolean("isChinese", false);
            isBobbleHead = "1".equals(obj.optString("isBobbleHead", "0"));

            delay_speak = obj.optInt("delaySpeak",DEFAULT_DELAY_SPEAK);

            JSONObject option = new JSONObject();
            JSONObject businessParam;

            // English options describe the card and activity. Chinese options carry the optional
            // businessParam plus the mode, which defaults to "score", and the ASR flag.
            if (!isChinese) {
                try {
                    option.put("member_id", Account.memberId);
                    option.put("activity_id", obj.optInt("activityId"));
                    option.put("card_id", sCardId);
                    option.put("game_result_id", obj.optString("gameResultId"));
                    option.put("teacher_audio", obj.optString("curQuestionAudioUrl"));
                    option.put("pic_url", obj.optString("curQuestionImageUrl"));
                    option.put("duration", obj.optLong("duration"));
                }  catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                    onABCScoreError(e.getMessage());
                    // An error while building the English options is reported as a score error,
                    // and no recording thread is started.
                    return;
                }
            } else {
                businessParam = obj.optJSONObject("businessParam");
                if (businessParam != null) {
                    option.put("biz", businessParam);
                }

                option.put("mode", obj.optString("mode", "score"));
                option.put("need_asr", obj.optBoolean("enableAsr", false));
            }

            // The record thread keeps MP3 bytes in memory and sends nothing until onSuccess sets
            // initStatus to 1; onFailure sets 2 and cancels the recording through onABCScoreError.
            getAudioScorer(isChinese).init(sWordList, option, new ScoreCallback() {
                @Override
                public void onFailure(String msg) {
                    initStatus = 2;
                    onABCScoreError(msg);
                }

                @Override
                public void onSuccess() {
                    Logger.debug(TAG, "record score init success.");
                    initStatus = 1;
                }
            });

            // The session id is read right after init is started and later copied to mCurSessionId
            // when the last fragment goes out.
            mSessionId = getAudioScorer(isChinese).getSessionId();

            startRecord(vadSilTime);
        } catch (Exception e) {
            Logger.info(TAG, "startRecord exception = ", e);
        }

    }

    /**
     * Each language has one shared scorer instance; the choice follows the static isChinese flag
     * of the current recording.
     */
    private static BaseAudioScorer getAudioScorer(boolean isChinese) {
        Logger.debug(TAG, "getAudioScorer " + isChinese);

        return isChinese ? ChineseAudioScorer.getInstance() : EnglishAudioScorer.getInstance();
    }

    private static void startRecord(final int vadSilTime)
    {
        // A recording still running (or one that failed) is stopped first. Its thread still ends
        // on its own after its current read, without uploading (reset interrupted it); this one
        // uploads.
        if(isRecording) {
            cancelRecord();
            isUpload = true;
        }
        // Waits for the previous recording thread, so the shared recorder and encoder are free.
        if (sAudioRecordThread != null) {
            try {
                sAudioRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Set before the thread starts, so a stopRecord arriving now is seen by the loop;
        // prepareFiles sets it again on the new thread.
        isRecording = true;

        sAudioRecordThread = new Thread(new Runnable() {

            // Builds the recorder if the last run released it, creates a timestamped .pcm file and
            // records both output paths. It returns false if the recorder or the file cannot be
            // created, and run then does nothing more.
            boolean prepareFiles()
            {
                boolean result = false;
                if (audioRecord == null) {
                    try {
                        audioRecord = findAudioRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
                    }
                }

                isRecording = true;

                recordingFile = new File(parent, System.currentTimeMillis() + ".pcm");
                try {
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    recordingFile.createNewFile();

                    Logger.info(TAG,"path="+recordingFile.getAbsolutePath());
                    mAudioPath = recordingFile.getAbsolutePath();
                    mMp3Path = StoragePaths.getRecordDir(GlobalContext.getContext())+File.separator+System.currentTimeMillis()+".mp3";
                    result = true;
                } catch (IOException e) {
                    Logger.error(TAG,"创建储存音频文件出错",e);
                    PracticeEventNotifier.sendStatus("创建储存音频文件出错");
                }
                return result;
            }

            @Override
            public void run()
            {
                if (prepareFiles())
                {
                    Logger.info(TAG,"发送延迟record回调，delay_speak:" + delay_speak);
                    // Schedules the "not speak" notice; it is removed only when speech is
                    // detected, so a silent recording still gets it.
                    mHandler.sendEmptyMessageDelayed(RECORD_NOT_SPEAK_CALLBACK,delay_speak);

                    EVad vad = new EVad();
                    // Example: vadSilTime 800 gives a window of 800, while 0 (key absent) gives
                    // 500.
                    int vadWindow = Math.max(VAD_BWIN, vadSilTime);
                    vad.Init(SAMPLE_RATE_IN_HZ, vadWindow, VAD_S_N_RATION, VAD_SIL_TIME, VAD_BCONFIRM);
                    // Number of 640-byte chunks kept as pre-roll: 17600 / 640 = 27.
                    int databuflen = PRE_AUDIO_BYTE / bufferSize;

                    DataOutputStream dos = null;
                    boolean recorderStopped = false;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));
                        PcmToMp3Encoder encoder;
                        encoder = PcmToMp3Encoder.INSTANCE;
                        // The encoder is a shared singleton; the join in startRecord keeps two
                        // record threads from driving it at once.
                        encoder.start(SAMPLE_RATE_IN_HZ, bufferSize, mMp3Path);

                        int bufferReadResult;
                        byte[] tempBuffer = new byte[bufferSize];
                        LinkedList<byte[]> vadTempAudioList = new LinkedList<byte[]>();
                        LinkedList<Byte> bestAudioList = new LinkedList<Byte>();

                        // readTime adds 640 per chunk until it passes 20000, that is after 32
                        // chunks (20480), about 0.64 s of audio; only then may the VAD stop the
                        // recording.
                        int totalTime = 20000;
                        int readTime = 0;
                        startRecording();
                        hasSpeak = false;
                        int bReadn = tempBuffer.length;
                        while (isRecording)
                        {
                            bufferReadResult = getAudioBuffer(tempBuffer,bReadn);

                            // These are the AudioRecord error codes ERROR_BAD_VALUE (-2),
                            // ERROR_INVALID_OPERATION (-3) and ERROR_DEAD_OBJECT (-6); any of them
                            // aborts the recording through the catch block below.
                            if (bufferReadResult == -2 || bufferReadResult == -6 || bufferReadResult == -3) {
                                Logger.fatal(TAG, "record failed " + bufferReadResult);
                                throw new Exception("record failed audioRecord.read failed " + bufferReadResult);
                            }

                            // Noise suppression returns a new array that replaces tempBuffer, so
                            // the VAD, the file and the encoder all see the suppressed audio.
                            tempBuffer = TraeNsJni.getInstance().process(tempBuffer, bufferSize);

                            int vadRet = vad.AddData(tempBuffer, bufferSize);
                            // The first VAD result of 2 marks the start of speech. The pre-roll is
                            // flushed first, so the file and the MP3 begin up to about 0.54 s
                            // before detection.
                            if (vadRet== 2  && hasSpeak == false ){
                            	hasSpeak = true;
                            	if(mHandler.hasMessages(RECORD_NOT_SPEAK_CALLBACK))
                            	{
                            		Logger.info(TAG,"remove record回调，delay_speak:" + delay_speak);
                            		mHandler.removeMessages(RECORD_NOT_SPEAK_CALLBACK);
                            	}
                                //将缓存的数据写入文件并编码
                                while (vadTempAudioList.isEmpty() == false) {

                                    byte[] buf1 = vadTempAudioList.removeFirst();
                                    //写pcm
                                    dos.write(buf1);

                                    // encodePcm takes a count of 16-bit samples, so the byte count
                                    // is halved: 640 bytes gives 320.
                                    int nRetTmp = encoder.encodePcm(buf1, bufferReadResult / 2);

                                    for (int j = 0; j < nRetTmp; j++) {
                                        bestAudioList.add(Byte.valueOf(encoder.getMp3Buffer()[j]));
                                    }
                                }
                            }

                            // After speech starts, every chunk goes to both the .pcm file and the
                            // encoder; the encoder's output is appended to bestAudioList for
                            // upload.
                            if (hasSpeak ){
                                for (int k = 0; k < bufferReadResult; k++) {
                                    dos.write(tempBuffer[k]);
                                }

                                int nRet = encoder.encodePcm(tempBuffer, bufferReadResult/2);

                                for (int ii = 0; ii < nRet; ii++) {
                                    bestAudioList.add((Byte.valueOf(encoder.getMp3Buffer()[ii])));
                                }
                            } else {
                                //如果未检测到声音将数据缓存至前置缓存区,只保留最近PRE_AUDIO_BYTE大小的音频
                                byte[] buf1 = new byte[bufferReadResult];
                                System.arraycopy(tempBuffer, 0, buf1, 0, bufferReadResult);
                                vadTempAudioList.add(buf1);
                                if (vadTempAudioList.size() > databuflen) {
                                    vadTempAudioList.removeFirst();
                                }
                            }

                            if (readTime > totalTime) {
                                // A VAD result of 3 after speech ends the recording through
                                // stopRecord, which also sends the file path.
                                if (vadRet == 3 && hasSpeak) {
                                    Logger.info(TAG, "  stop  Record by vad");
                                    stopRecord();
                                }
                            } else {
                                readTime += bufferSize;
                            }

                            // Set by reset() when a new recording starts; the code after the loop
                            // then returns before any upload.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            // Streams while recording: while more than BEST_BYTE_SIZE bytes are
                            // buffered, one slice of that size is sent as a non-final fragment.
                            // With 1500 bytes and a size of 600, it sends 600 and 600 and keeps
                            // 300 for the final upload.
                            if (initStatus == 1) {
                                //trace loop for upload
                                while (bestAudioList.size() > BEST_BYTE_SIZE) {
                                    getAudioScorer(isChinese).addFragment(false, linkListToByte(bestAudioList),new ScoreCallback2() {
                                        @Override
                                        public void onSuccess(String msg) {
                                            onABCScoreSuccess(msg);
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            onABCScoreError(msg);
                                        }
                                    });
                                }
                            }
                        }//end while(isRecording)

                        // The VAD and the recorder are released here; recorderStopped stops the
                        // catch block from stopping the recorder a second time.
                        vad.Release();
                        audioRecordStop();
                        recorderStopped = true;
                        // When no speech was found, the whole pre-roll is still written and
                        // encoded, so the scorer gets the last 0.54 s of audio.
                        if(hasSpeak == false) {
                            while (vadTempAudioList.isEmpty() == false) {
                                byte[] buf1 = vadTempAudioList.removeFirst();
                                if (buf1.length != bufferSize) {
                                    Logger.error(TAG, "illegal data ,break");
                                    break;
                                }

                                dos.write(buf1);

                                int nRet = encoder.encodePcm(buf1, bufferSize / 2);

                                for (int ii = 0; ii < nRet; ii++) {
                                    bestAudioList.add((Byte.valueOf(encoder.getMp3Buffer()[ii])));
                                }
                            }
                            Logger.debug(TAG, "record over but not detect sound.");
                        }

                        // finish() flushes the MP3 bytes left in the encoder; they join the buffer
                        // for the final upload.
                        int ret = encoder.finish();
                        Logger.debug(TAG, "flush length " + ret);

                        for(int i = 0 ; i < ret ; i++)
                        {
                            bestAudioList.add(Byte.valueOf(encoder.getMp3Buffer()[i]));
                        }

                        dos.close();
                        if(isUpload == false || Thread.currentThread().isInterrupted())
                        {
                            return;
                        }

                        // If init has still not answered, the scorer is cancelled and an error is
                        // reported. In state 2 nothing is sent here, because onFailure has already
                        // reported the error.
                        if(initStatus == 0)
                        {
                            getAudioScorer(isChinese).cancel();
                            Logger.debug(TAG, "record over but wx init still no response.");
                            onUploadError("record over but wx init still no response.");
                        }
                        else if (initStatus ==1) {
                            //trace loop for upload
                            while (!bestAudioList.isEmpty()) {
                                boolean islast = false;
                                if (bestAudioList.size() <= BEST_BYTE_SIZE) {
                                    islast = true;
                                }

                                byte[] fragment = linkListToByte(bestAudioList);

                                // Recording the card here arms onEnglishScoreSuccess to accept
                                // results for this card.
                                if (islast) {
                                    mCurSessionId = mSessionId;
                                    mCurCardId = sCardId;
                                }

                                getAudioScorer(isChinese).addFragment(islast, fragment,new ScoreCallback2() {
                                    @Override
                                    public void onSuccess(String msg) {
                                        onABCScoreSuccess(msg);
                                        // After a success reply to a final fragment, bobblehead
                                        // mode also uploads the .pcm file with the first word.
                                        if (isBobbleHead && !TextUtils.isEmpty(mAudioPath)) {
                                            BobbleHeadCommon.uploadWav(mAudioPath, currentWord);
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        onABCScoreError(msg);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Recording Failed", e);
                        PracticeEventNotifier.sendStatus("Recording Failed");
                        if (dos != null) {
                            try {
                                dos.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (!recorderStopped) {
                            try {
                                audioRecordStop();
                            } catch (Exception ex) {
                                Logger.error(TAG, "audioRecordStop failed", ex);
                                if (audioRecord != null) {
                                    audioRecord.release();
                                    audioRecord = null;
                                }
                            }
                        }
                    }
                }
            }
        });

        sAudioRecordThread.start();
    }

    /**
     * Removes up to BEST_BYTE_SIZE bytes from the head of the list and returns them, so the
     * caller's list shrinks. With 250 bytes left and a size of 600, it returns a 250-byte array
     * and leaves the list empty.
     */
    private static byte[]   linkListToByte(LinkedList<Byte> list)
    {
        byte[] temp;

        if(list.size() <= 0)
        {
            temp = new byte[0];
        }
        else
        {
            if(list.size() >= BEST_BYTE_SIZE)
            {
                temp = new byte[BEST_BYTE_SIZE];
            }
            else
            {
                temp = new byte[list.size()];
            }

            int i = 0;
            while(!list.isEmpty() && i < BEST_BYTE_SIZE)
            {
                temp[i] = list.removeFirst();
                i++;
            }
        }
        return temp;
    }

    /**
     * On the DingDang device a remote START_RECORD query replaces AudioRecord, and remote errors
     * are only printed. Elsewhere a missing permission throws, which the record thread's catch
     * block reports as "Recording Failed".
     */
    private static void startRecording() throws Exception {
        if (ThirdPartyDeviceAdapter.isDingDang()) {
            IDeviceVoiceServiceAidl dingdangService = ThirdPartyDeviceAdapter.getDingdangService();
            if (dingdangService != null) {
                try {
                    dingdangService.query("START_RECORD", "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (isRecordDeviceAvaible()) {
            audioRecord.startRecording();
        } else {
            throw new Exception("you could't access the Audio Recording devices");
        }
    }

    /**
     * On the DingDang service the whole buffer is reported as read. If the service is null or the
     * remote call fails, AudioRecord.ERROR_INVALID_OPERATION is returned.
     */
    private static int getAudioBuffer(byte[] buffer, int bufferSize) {
        int bufferReadResult = AudioRecord.ERROR_INVALID_OPERATION;
        if (ThirdPartyDeviceAdapter.isDingDang()) {
            IDeviceVoiceServiceAidl dingdangService = ThirdPartyDeviceAdapter.getDingdangService();
            if (dingdangService != null) {
                try {
                    // read buffer through DingDang service
                    dingdangService.processAudio(buffer);
                    bufferReadResult = bufferSize;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Returns the number of bytes read, or a negative AudioRecord error code that the
            // record loop checks.
            bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
        }
        return bufferReadResult;
    }

    /**
     * On the regular path the recorder is stopped and released, then set to null so it is never
     * reused; the DingDang path sends STOP_RECORD instead.
     */
    private static void audioRecordStop() {
        Logger.debug(TAG, "audioRecordStop");

        if (ThirdPartyDeviceAdapter.isDingDang()) {
            IDeviceVoiceServiceAidl dingdangService = ThirdPartyDeviceAdapter.getDingdangService();
            if (dingdangService != null) {
                try {
                    dingdangService.query("STOP_RECORD", "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Cancels the running recording without upload, then reports the message together with
     * hasSpeak.
     */
    static void onABCScoreError(String msg)
    {
        Logger.info(TAG, "onABCScoreError msg="+msg);
        cancelRecord();
        onUploadError(msg);
    }

    /**
     * Chooses the parser by the language of the recording now in progress, not by anything in the
     * message.
     */
    static void onABCScoreSuccess(String msg) {
        if (isChinese) {
            onChineseScoreSuccess(msg);
        } else {
            onEnglishScoreSuccess(msg);
        }
    }

    /**
     * Expects "ret", "msg", "url", "score", "word_score_data", "sent_id" and
     * "score_detail.real_score". Example: sent_id 1 with wordList [apple, pear] reports "pear"; a
     * negative sent_id is treated as 0. A reply without "ret" is ignored.
     */
    static void onEnglishScoreSuccess(String msg) {
        if (TextUtils.isEmpty(mCurCardId) || !mCurCardId.equals(sCardId)) {
            Logger.info(TAG, "mCurCardId=" + mCurCardId + " sCardId=" + sCardId + " return");
            return;
        }

        try {
            JSONObject scoreDetail;

            JSONObject obj = new JSONObject(msg);

            if (obj.has("ret")) {
                int ret = obj.optInt("ret");
                String msgInfo = obj.optString("msg");

                if (ret == 0) {
                    String resultUrl = obj.optString("url");
                    JSONArray jsonScores = obj.optJSONArray("score");

                    JSONArray jsonWords = obj.optJSONArray("word_score_data");

                    int index = obj.optInt("sent_id", 0);
                    if (index < 0) {
                        index = 0;
                    }

                    JSONArray jsonWord = new JSONArray();
                    jsonWord.put(sWordList.get(index));

                    int score = 0;
                    scoreDetail = obj.optJSONObject("score_detail");
                    if (scoreDetail != null) {
                        score = scoreDetail.optInt("real_score", 0);
                    }

                    PracticeEventNotifier.sendScoreResultDetailed(jsonWord, mAudioPath, jsonScores, jsonWords,
                            resultUrl, sCardId, score, hasSpeak);
                }
                else {
                    ToastUtils.showToast("打分失败:" + msgInfo);
                    Logger.info(TAG, "onEnglishScoreSuccess 打分失败");
                    onUploadError(msg);
                }
            }
        } catch (JSONException e) {
            Logger.info(TAG, "onEnglishScoreSuccess jsonException=", e);
            onUploadError(msg);
        }
    }

    /**
     * Expects result.childs. Each child yields score.total, score.text and its own childs array.
     * Required getters throw on a missing key, so a reply in any other shape goes to
     * onUploadError. No card check is made here, and the card id is sent empty.
     */
    static void onChineseScoreSuccess(String msg) {
        try {
            JSONObject obj = new JSONObject(msg);

            String resultUrl = obj.optString("file_url");
            obj.optString("file_url");

            JSONArray child = obj.getJSONObject("result").getJSONArray("childs");
            JSONArray jsonScores = new JSONArray();
            JSONArray jsonWords = new JSONArray();
            JSONArray wordScoreData = new JSONArray();

            for (int i = 0; i < child.length(); i++) {
                JSONObject obj1 = child.getJSONObject(i);

                JSONObject score = obj1.getJSONObject("score");
                jsonScores.put(score.getDouble("total"));
                jsonWords.put(score.getString("text"));

                wordScoreData.put(obj1.getJSONArray("childs"));
            }

            PracticeEventNotifier.sendScoreResult(jsonWords, mAudioPath, jsonScores, wordScoreData, resultUrl, "",
                    hasSpeak);
        } catch (JSONException e) {
            Logger.info(TAG, "onChineseScoreSuccess jsonException=", e);
            onUploadError(msg);
        }
    }

    /**
     * Forwards only the "result" object of a streamed reply; a reply without it is ignored and
     * malformed JSON is only logged.
     */
    static void onSteamBack(String data)
    {
        try
        {
            JSONObject obj = new JSONObject(data);
            if(obj.has("result"))
            {
                PracticeEventNotifier.sendPayload(obj.getJSONObject("result"));
            }

        } catch (JSONException e) {
            Logger.info(TAG, "jsonException=", e);
        }
    }


    /**
     * 上传失败回调, 通知js错误信息
     */
    private static void onUploadError(String msg)
    {
        Logger.info(TAG, "onUploadError detail=" + msg + " hasSpeak=" + hasSpeak);
        PracticeEventNotifier.sendSpeakResult(msg, hasSpeak);
    }

    /**
     * With remote "UploadAudioByWns" set to "1" (the default), it only clears the current session
     * and card, so a late English result fails the card check. Otherwise it cancels the task
     * object, with a report first when cancelling on timeout.
     */
    public static void cancelUpload(boolean isTimeout)
    {
        Logger.info(TAG,"cancelUpload() isTimeOut="+isTimeout);

        String uploadByWns = ABCWnsConfigParser.getStringConfig("GlobalComm", "UploadAudioByWns", "1");
        if(!TextUtils.isEmpty(uploadByWns) && uploadByWns.equals("1"))
        {
            mCurSessionId = "";
            mCurCardId = "";
        }
        else
        {
            if(currentUploadAudioTask != null)
            {
                if(isTimeout)
                {
                    DcReportUploadFile.reportUploadFile(String.valueOf(Account.masterId+"_"+currentUploadAudioTask.startTime), String.valueOf(currentUploadAudioTask.fileType), currentUploadAudioTask.getFilePath(), String.valueOf(System.currentTimeMillis() - currentUploadAudioTask.startTime), currentUploadAudioTask.ip+":"+currentUploadAudioTask.port, "-999","超时取消上传。当前网络:"+AbcNetwork.isAvailable());
                }
                UploadUtils.getInstance().cancelTask(currentUploadAudioTask);
            }
            else
			{
				Logger.error(TAG,"currentUploadAudioTask is empty");
			}
        }
    }

    /**
     * 停止录音\录音完毕后返回录音路径
     */
    public static void stopRecord()
    {
    	Logger.info(TAG,"stopRecord()："+"path:"+mAudioPath);
        isRecording = false;

        PracticeEventNotifier.sendMessage(mAudioPath);
    }

    /**
     * 播放录音
     * @param path 录音文件路径
     */
    public static void startAudioPlay(final String path)
    {

        if(isPlaying) {
            isPlaying = false;
            try {
                if (sAudioPlayThread != null) {
                    sAudioPlayThread.interrupt();
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Logger.info(TAG,"startAudioPlay()"+path);
        sAudioPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int sampleRate = SAMPLE_RATE_IN_HZ;
                DataInputStream dis = null;
                // 输入流
                try {
                    File file = new File(path);
                    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);

                //实例化AudioTrack
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,
                        AudioTrack.MODE_STREAM);
                // The local reference keeps the final release on this thread's own track, even if
                // a later playback replaces the static field.
                AudioTrack track = audioTrack;
                byte[] bytes = new byte[bufferSize];

                audioTrack.setPlaybackPositionUpdateListener(new  AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack track) {
                        Logger.info(TAG,"onMarkerReached() " );
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack track) {
                    }
                });

                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Logger.info(TAG, "audioTrack play exception.", e);
                }
                PracticeEventNotifier.sendNotice(mAudioPath);
                isPlaying = true;
                while (sAudioPlayThread.isInterrupted() == false)
                {
                    int i = 0;
                    try {
                        // Fills up to one buffer from the file. A partial buffer (i != bufferSize)
                        // marks the end of the file: the track is stopped and released and "play
                        // completed" is sent.
                        while (dis.available() > 0 && i < bytes.length) {
                            bytes[i++] = dis.readByte();
                        }

                        audioTrack.write(bytes, 0, i);

                        if(isPlaying) {
                            if(i != bufferSize) {
                                audioTrack.stop();
                                audioTrack.release();
                                dis.close();
                                Logger.info(TAG,"audiotrack completed()");
                                PracticeEventNotifier.sendDetailAndUrl("play completed", path);
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.info(TAG, "play record exception=",e);
                        PracticeEventNotifier.sendAltDetailAndUrl("play record exception", path);
                        break;
                    }
                }
                track.release();
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sAudioPlayThread.start();
    }

    /**
     * 停止播放录音
     */
    public static void stopAudioPlay()
    {
    	Logger.info(TAG,"stopAudioPlay()");
        if(audioTrack != null)
        {
        	try{
        		isPlaying = false;
        		audioTrack.stop();
        	}
        	catch(Exception e)
        	{
        		Logger.error(TAG,"stopAudioPlay() Exception ="+e);
        		PracticeEventNotifier.sendAltDetailAndUrl("stop play record exception", "");
        	}

        }
    }

    /**
     * Unlike stopAudioPlay, this leaves isPlaying unchanged and sends no notice when stopping
     * fails.
     */
    public static void cancelPlay()
    {
        Logger.info(TAG,"cancelPlay()");
    	if(audioTrack != null)
        {
    		try
    		{
		    	audioTrack.stop();
		    } catch(Exception e)
        	{
        		Logger.error(TAG,"cancelPlay() Exception ="+e);
        	}
		}
    }

    // 取消录音
    public static void cancelRecord() {
    	Logger.info(TAG,"cancelRecord()");
        isUpload = false;
        isRecording = false;
    }

    // 检查录音设备是否可用
    public static boolean isRecordDeviceAvaible() {
        Log.e(TAG, "isRecordDeviceAvaible: ");
        if (ThirdPartyDeviceAdapter.isDingDang() || ThirdPartyDeviceAdapter.isXiaomiXiaoAi()) {
            return true;
        }

        return PermissionHelper.hasRecordPermission();
    }

    //判断系统录音设备是否被禁用
    public static boolean isHasPermission() {
        boolean isAuthorized = true;

        AudioRecord audioRecord = findAudioRecord();

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            isAuthorized = false;
            audioRecord.release();
        } else {
            audioRecord.stop();
            audioRecord.release();
        }

        return isAuthorized;
    }

    /**
     * Tries each rate with 16-bit PCM, mono first, then stereo, and returns the first recorder
     * that reaches STATE_INITIALIZED. If none does, it builds a MIC recorder with the class
     * defaults and a 640-byte buffer without checking its state.
     */
    public static AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                    try {

                        int internalBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (internalBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat,
                                    internalBufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                            Logger.error(TAG,"recorder State:"+recorder.getState());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,"findAudioRecord() "+e);
                    }
                }
            }
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, channelConfig, audioFormat,bufferSize);

        return audioRecord;
    }

    // 检查录音权限并回调js
    public static boolean requestRecordPermission() {
        boolean isGranted = false;
        try {
            isGranted = GlobalContext.getContext().getPackageManager().checkPermission(
                    Manifest.permission.RECORD_AUDIO, GlobalContext.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.info(TAG, "requestRecordPermission() Exception ", e);
        }

        //回调js
        final boolean result = isGranted;
        // Cocos2dxJavascriptJavaBridge calls must run on the GL thread. The script sent is, for
        // example, window.RecorderPermissionHandler.onPermissionNotify('true').
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String re = "window.RecorderPermissionHandler.onPermissionNotify('" + result + "')";
                Cocos2dxJavascriptJavaBridge.evalString(re);
            }
        });
        
        return isGranted;
    }
}
