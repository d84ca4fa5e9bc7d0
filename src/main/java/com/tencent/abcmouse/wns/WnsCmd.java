/*
 * Defines the command-name strings sent with WNS requests, plus a few short keys used for log
 * requests and push-message fields. The login-related names are mutable statics rather than
 * constants. setLoginCmd lets the OAuth login name be replaced at runtime, and later readers of
 * the field then see the new value.
 */
package com.tencent.abcmouse.wns;

public class WnsCmd {
    private static final String TAG = "WnsCmd";

    /**
     * These login names are not final, so readers must access the field at use time. A value
     * copied earlier keeps the old name after setLoginCmd runs.
     */
    public static String CMD_LOGIN = "abcmouse.register.login";
    public static String CMD_OAUTH_LOGIN = "abcmouse.register.oauthlogin";
    public static String CMD_FAST_LOGIN = "abcmouse.register.fastlogin";
    public static String CMD_GUEST_LOGIN = "abcmouse.register.visitorlogin";
    public static String CMD_GET_CONFIG = "abcmouse.goextra.wnsConfig";
    public static final String CMD_BIND = "abcmouse.account.bindoauth";

    public static final String CMD_FILE_UPLOAD = "abcmouse.extra.fileUpload"; //语音文件上传
    public static final String CMD_RECORD_UPLOAD = "abcmouse.ScoreChineseService.UploadAudio"; //录音文件上传
    public static final String CMD_ABC_AUDIO_SCORE_INIT = "abcmouse.extra.ScoreInit"; //语音评分
    public static final String CMD_ABC_AUDIO_SCORE_UPLOAD = "abcmouse.extra.ScoreFrag"; //语音评分上传
    public static final String CMD_CHINESE_AUDIO_SCORE_INIT = "abcmouse.extra.ChineseScoreInit"; //语音评分
    public static final String CMD_CHINESE_AUDIO_SCORE_UPLOAD = "abcmouse.extra.ChineseScoreFrag";

    /**
     * Unlike the dotted command names, these log commands are bare identifiers.
     */
    public static final String CMD_GET_LOG_HOURS = "get_log_hours"; //请求log
    public static final String CMD_GET_LOG = "get_log"; //返回log
    public static final String CMD_UPLOAD_PAINT = "abcmouse.extra.upload_paint"; //绘画图片上传
    public static final String START_ACTIVITY_CMD = "abcmouse.game.start_activity";

    public static final String CMD_WECHAT_SCORE = "abcmouse.extra.wechat_score_flow";

    public static final String DC_REPORT_CMD = "abcmouse.extra.dcreport";

    //Aisee透传
    public static final String CMD_AISEE = "abcmouse.debug.aisee";
    public static final String CMD_AISEE_ENCRYPT = "abcmouse.debug.aisee_encrypt";

    //设备属性反馈、厂商反馈
    public static final String CMD_CID_FEEDBACK = "abcmouse.debug.cidfeedback";

    //push消息
    public static final String CMD_TITLE = "title";
    /**
     * These are field names inside a push message rather than request commands, and the scheme
     * key's value is spelled "schema".
     */
    public static final String CMD_MSG = "msg";
    public static final String CMD_REDPOINT = "red_point";
    public static final String CMD_SCHEME = "schema";

    /**
     * Only CMD_OAUTH_LOGIN is replaced. The plain, fast and guest login names stay as declared.
     */
    public static void setLoginCmd(String name) {
        CMD_OAUTH_LOGIN = name;
    }
}
