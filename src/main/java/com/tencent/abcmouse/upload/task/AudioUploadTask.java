/*
 * Wraps a media file upload so the server receives its business fields: buildExtra encodes them
 * into a CUploadUpstream and nests that inside a pass-through request tagged with the task's
 * upload type. When the final response arrives, processFileUploadFinishRsp decodes a
 * CUploadDownstream and routes to success or error. Both outcome hooks first copy the route's ip
 * and port from the saved session, then report id, file type, path, elapsed time, address and
 * result to DcReportUploadFile. Whoever builds the task sets startTime, fileType and the business
 * fields before it runs, since the reports and the body are built from them.
 */
package com.tencent.abcmouse.upload.task;

import NS_ABCMOUSE_UPLOAD_PROTOCOL.CUploadDownstream;
import NS_ABCMOUSE_UPLOAD_PROTOCOL.CUploadUpstream;

import SLICE_UPLOAD.UploadTouchuanReq;

import android.util.Log;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReportUploadFile;
import com.tencent.abcmouse.wns.JceEncoder;
import com.tencent.upload.network.route.RouteFactory;
import com.tencent.upload.network.route.UploadRoute;
import com.tencent.upload.uinterface.AbstractUploadTask;
import com.tencent.upload.uinterface.TaskTypeConfig;

/**
 * 媒体类文件上传
 */
public class AudioUploadTask extends AbstractUploadTask {

    /**
     * Uploads a media file with a business body built from the fields below, which whoever builds
     * the task sets, as it sets startTime and fileType.
     */
    private static int timeoutMs = 10 * 1000;

    /**
     * Expected as System.currentTimeMillis at start: both reports send now minus startTime as the
     * duration and use it in the id masterId_startTime.
     */
    public long startTime;
    public int fileType;

    public int cardId;
    public int activityId;
    public String gameResultId;
    public String memberId;
    public String words;
    public String picUrl;
    public String teacherAudio;
    /**
     * Filled from the saved session's route by saveRouteInfo; with no session or route they keep
     * their earlier values, null and 0 by default, so the report then shows "null:0".
     */
    public String ip;
    public int port;

    protected AudioUploadTask() {
        super((byte[]) null);
    }


    @Override
    public byte[] buildExtra() {
        // The upload type from getUploadTaskType, 51, goes in iUploadType and the encoded business
        // body in vReqData, and the whole request is encoded once more.
        UploadTouchuanReq uploadTouchuanReq = new UploadTouchuanReq();
        uploadTouchuanReq.iUploadType = getUploadTaskType().uploadType;
        uploadTouchuanReq.vReqData = buildUploadBody();
        byte[] body = JceEncoder.encodeWup(uploadTouchuanReq);
        return body;
    }

    @Override
    protected void onUploadSucceed(Object bizRsp) {
        // Parent hook first, then the route is captured, then the report is sent with code "0" and
        // an empty message.
        super.onUploadSucceed(bizRsp);

        saveRouteInfo();
        DcReportUploadFile.reportUploadFile(Account.masterId + "_" + startTime, fileType + "", mFilePath, (System.currentTimeMillis() - startTime) + "",
                ip + ":" + port, 0 + "", "");
    }

    private void saveRouteInfo() {
        if (null != mSavedSession) {
            UploadRoute route = mSavedSession.getUploadRoute();
            if (route != null) {
                ip = route.getIp();
                port = route.getPort();
            }
        }
    }

    @Override
    protected void onUploadError(int errorCode, String errorMsg) {
        // Same order as on success, but the report carries the library's error code and message.
        super.onUploadError(errorCode, errorMsg);
        saveRouteInfo();
        DcReportUploadFile.reportUploadFile(Account.masterId + "_" + startTime, fileType + "", mFilePath, (System.currentTimeMillis() - startTime) + "",
                ip + ":" + port, errorCode + "", errorMsg);
    }

    private byte[] buildUploadBody() {
        CUploadUpstream cUploadUpstream = new CUploadUpstream();
        cUploadUpstream.fileType = fileType;
        cUploadUpstream.words = words;
        cUploadUpstream.gameResultId = gameResultId;
        cUploadUpstream.cardId = cardId;
        cUploadUpstream.activityId = activityId;
        cUploadUpstream.memberId = memberId;
        cUploadUpstream.teacher_audio = teacherAudio;
        cUploadUpstream.pic_url = picUrl;

        byte[] data = null;
        try {
            data = JceEncoder.encodeWup(cUploadUpstream);
            Logger.debug("UploadAudioTask", cUploadUpstream.memberId);
        } catch (Exception e) {
            Logger.warn("UploadAudioTask", "AudioStreamUploadTask", e);
            // Falls back to AbstractUploadTask.buildExtra, not the override in this class, so the
            // fallback does not recurse into buildUploadBody.
            data = super.buildExtra();
            Logger.warn("AudioStreamUploadTask", "buildExtra() failed", e);
        }

        return data;
    }

    @Override
    protected void processFileUploadFinishRsp(byte[] data) {
        // 解包并回调相关方法
        CUploadDownstream cUploadDownstream = null;
        String errorMsg = null;
        try {
            cUploadDownstream = JceEncoder.decodeWup(CUploadDownstream.class, data);
        } catch (Exception e) {
            errorMsg = Log.getStackTraceString(e);
            Logger.warn("UploadAudioTask", "AudioStreamUploadTask", e);
        }
        // Covers both a thrown decode error and a decoder that returns null; the message is the
        // stack trace in the first case and the fixed text in the second, sent with code 500.
        if (cUploadDownstream == null) {
            String tmp = "errorMsg = " +
                    (errorMsg == null ? "音频上传回包解析出错！" : errorMsg);
            onError(500, tmp);
        } else {
            // Reports through this class's onUploadSucceed before the parent handles the bytes,
            // then destroys the task.
            onUploadSucceed(cUploadDownstream);
            super.processFileUploadFinishRsp(data);
            onDestroy();
        }
    }

    @Override
    public TaskTypeConfig getUploadTaskType() {
        // A new config is built on each call; buildExtra reads its uploadType.
        return new TaskTypeConfig(51, 0, RouteFactory.ServerCategory.OTHER);
    }
}
