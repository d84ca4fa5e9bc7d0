/*
 * Holds the key names and fallback values for remote configuration, arranged in two levels. A
 * first-level key picks a group such as global settings or CDN lists, and a second-level key picks
 * an entry within that group. Default values follow the keys. Most are strings even when they hold
 * numbers or switches, so whoever reads them parses them. Nothing in this class ties a default to
 * its key; the pairing is made by the code that reads the configuration.
 */
package com.tencent.abcmouse.wns;

public class WnsConfig {
    /*
     * 一级KEY
     */
    public static final String FIRST_KEY_GLOBALCOMM = "GlobalComm";
    /**
     * First-level group names. A second-level key is looked up inside one of these groups.
     */
    public static final String FIRST_KEY_PHOTOSVRLIST = "PhotoSvrList";
    public static final String FIRST_KEY_STATICFILE = "StaticFile";
    public static final String FIRST_KEY_WNS_DNS_IPS = "WnsDnsIps";
    public static final String FIRST_KEY_MULTI_CDN_LISTS = "MultiCdnLists";

    /*
     * 二级KEY
     */
    public static final String SECOND_KEY_LOG_UPLOAD = "logUplod";
    /**
     * The first key's string is spelled "logUplod", and lookups must use that exact spelling.
     */
    public static final String SECOND_KEY_LOG_TYPE = "logType";

    /**
     * Low-end device and player settings. The white list and the version exclusion list default to
     * empty strings below.
     */
    public static final String SECOND_KEY_BOBBLE_HEAD_USE_OPTIMIZE = "bobbleHeadOptimize";
    public static final String SECOND_KEY_SCORE_PACKAGE_SIZE = "ScorePackageSize";
    public static final String SECOND_KEY_LOW_MACHINE_WHITE_LIST = "androidLowDevices";
    public static final String SECOND_KEY_SET_COOKIE_URLS = "SetCookieUrls";
    public static final String SECOND_KEY_WEBVIE_JS_CACHE = "WebviewJSCache";
    public static final String SECOND_KEY_PLAYER_TYPE = "PlayerType";
    public static final String SECOND_KEY_IS_USE_TINY = "IsUseTinyV4";
    public static final String SECOND_KEY_AND_TINY_WSVER_EXLIST = "AndTinyWSVerExList";

    /**
     * Backup and optimum IP entries are separate keys, so each can be set on its own.
     */
    public static final String SECOND_KEY_BACKUPIP_OTHERUP = "BackupIP_OTHERUP";
    public static final String SECOND_KEY_OPTIMUMIP_OTHERUP = "OptimumIP_OTHERUP";
    /**
     * The stored key strings are "Video" and "VideoHost"; only the host has a non-empty default
     * below.
     */
    public static final String SECOND_KEY_WNS_DNS_DLIED5_QQ_COM = "Video";
    public static final String SECOND_KEY_WNS_DNS_HOST = "VideoHost";

    /**
     * Upload route switches, each defaulting to "1" below except stream upload, which defaults to
     * "2".
     */
    public static final String SECOND_KEY_UPLOAD_PIC_BY_WNS = "UploadPicByWns";
    public static final String SECOND_KEY_UPLOAD_PIC_BY_COS = "UploadPicByCos";
    public static final String SECOND_KEY_UPLOAD_AUDIO_BY_WNS = "UploadAudioByWns";
    public static final String SECOND_KEY_UPLOAD_IS_STREAM = "EnableAudioStreamUpload";
    /**
     * Camera device lists are comma-separated device model names, as the CameraX default shows.
     */
    public static final String SECOND_KEY_CAMERA12_DEVICES = "Camera12Devices";
    public static final String SECOND_KEY_CAMERAX_DEVICES = "CameraXDevices";
    //WNS PUSH 能力开关
    public static final String SECOND_KEY_WNSPUSH_SWITCH = "WnsPushSwitch";
    /**
     * The key string carries a "V1" suffix, so a value stored under any other spelling is not
     * read.
     */
    public static final String SECOND_KEY_IS_USE_WNS_SWITCH = "isUseWnsSwitchV1";//是否使用小包wns接口

    //userLog汇报类型
    public static final String SECOND_KEY_GLOBALCOMM_USER_TIME_LOGDC = "UserTimeLogDc";
    /**
     * Names of the report-channel settings for user logs. Several of them have a dc-prefixed
     * default identifier further down.
     */
    public static final String SECOND_KEY_GLOBALCOMM_USER_ACTION_LOGDC = "UserActionLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_USER_CLICK_LOGDC = "UserClickLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_USE_RDEBUG_LOGDC = "UserDebugLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_FILE_LOGDC = "UserFileLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_UPLOAD_LOGDC = "UserFileUploadLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_MEDIA_LOGDC = "UserMediaLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_PICTURE_LOGDC = "UserPictureLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_USER_EVENT_LOGDC = "UserEventDc";
    public static final String SECOND_KEY_GLOBALCOMM_FRAME_RATE_LOGDC = "FrameRateLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_VIDEO_LOGDC = "VideoLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_SCENE_LOADING_LOGDC = "SceneLoadingDc";
    public static final String SECOND_KEY_GLOBALCOMM_SCENE_JUMPING_LOGDC = "SceneJumpingDc";
    public static final String SECOND_KEY_GLOBALCOMM_WEBVIEW_LOADING_LOGDC = "WebviewLoadingDc";
    public static final String SECOND_KEY_GLOBALCOMM_WEBVIEW_LOGDC = "WebviewLogDc";
    public static final String SECOND_KEY_GLOBALCOMM_USER_DEVICE_ATTRIBUTE_LOGDC = "UserDeviceAttributeDc";

    /**
     * Report batch sizes. The defaults below are "40" for media and "10" for the pool.
     */
    public static final String SECOND_KEY_DC_REPORTMEDIA_NUM = "DcReportMediaNum";
    public static final String SECOND_KEY_DC_REPORTPOOL_NUM = "DcReportPoolNum";
    public static final String SECOND_KEY_DC_REPORTPUSH = "DcReportPush";

    /**
     * Session id refresh interval, defaulting to "5" below.
     */
    public static final String SECOND_KEY_GLOBALCOMM_UPDATE_INTERVAL_TIME = "UpdateSessionIdIntervalTime";
    /**
     * Racing switches. The domain list defaults to empty and multi-CDN racing to "0".
     */
    public static final String SECOND_KEY_NEED_RACING_DOMAIN = "NeedRacingCdn";
    public static final String SECOND_KEY_MULTI_CDN_RACING = "MultiCdnRacing";

    public static final String SECOND_KEY_CDN_CONFIGS = "cdnconfigs";
    /**
     * The tiny command list defaults to "all" below; the key string carries a "V3" suffix.
     */
    public static final String SECOND_KEY_TINY_WNS_CMD_LIST = "TinyWnsCmdListV3";
    public static final String SECOND_KEY_USE_TINY_CMD = "UseTinyCmd";

    /**
     * Defaults to an empty string below.
     */
    public static final String SECOND_KEY_USE_WNS_FOR_MASTERID = "UseWnsForMasterId";

    //活动上报时间
    public static final String SECOND_KEY_GLOBALCOMM_ACTIVITY_REPORT_INTERVAL = "ActivityReportInterval";
    /**
     * Unlike the other entries here, the mobile verify default is a dc-prefixed identifier rather
     * than a time.
     */
    public static final String SECOND_KEY_GLOBALCOMM_MOBILE_VERIFY = "MobileVerify";
    /**
     * The only entry whose default is a float, 1.0f, so a value of 1 applies no scaling to the
     * score.
     */
    public static final String SECOND_KEY_AUDIOSTREAM_UPLOAD_SCORECOEFF = "AudioStreamUploadScoreCoeff";
    public static final String SECOND_KEY_GLOBALCOMM_ACTIVITY_LOGDC = "UserActivityLogDc";

    // OFFLINE 离线下载开关
    public static final String SECOND_KEY_OFFLINE_SWITCH = "OfflineSwitch";
    // 护眼提醒：使用时长与休息时长
    public static final String SECOND_KEY_GLOBALCOMM_EYE_PROTECTOR_TOTAL_TIME = "EyeProtectorTime";
    public static final String SECOND_KEY_GLOBALCOMM_EYE_PROTECTOR_REST_TIME = "EyeProtectorRestTime";
    // 屏蔽推荐接口的ID，多个ID用英文逗号分隔
    public static final String SECOND_KEY_GLOBALCOMM_CLOSE_RECOMMEND_APIS = "CloseRecommendApis";
    /**
     * Defaults to "0" below.
     */
    public static final String SECOND_KEY_GLOBALCOMM_THREAD_PROFILER = "ThreadProfiler";
    //白名单低端机
    public static final String SECOND_KEY_ANDROID_LOW_CPU_CORE_NUM = "androidLowCPUCoreNum";
    /**
     * Low-end device thresholds. The defaults are "4" CPU cores, "2" for RAM and SDK version "21",
     * all stored as strings that must be parsed before comparing.
     */
    public static final String SECOND_KEY_ANDROID_LOW_RAM = "androidLowRAM";
    public static final String SECOND_KEY_ANDROID_LOW_SDK_VERSION = "androidLowSDKVersion";

    //终端日志
    public static final String DEFAULT_KEY_UPLOAD_LOGDC = "dc03833";
    /**
     * Default report-channel identifiers, used when the matching log setting is absent from the
     * configuration.
     */
    public static final String DEFAULT_KEY_MEDIA_LOGDC = "dc03824";
    public static final String DEFAULT_KEY_PICTURE_LOGDC = "dc03875";
    public static final String DEFAULT_KEY_USER_DEBUG_LOGDC = "dc03128";
    public static final String DEFAULT_KEY_FILE_LOGDC = "dc04469";
    public static final String DEFAULT_KEY_USER_ACTION_LOGDC = "dc02781";
    public static final String DEFAULT_KEY_FRAMERATE_LOGDC = "dc05217";
    public static final String DEFAULT_KEY_SCENE_LOADING_LOGDC = "dc03534";
    public static final String DEFAULT_KEY_SCENE_JUMPING_LOGDC = "dc03814";
    public static final String DEFAULT_KEY_WEBVIEW_LOADING_LOGDC = "dc03820";
    public static final String DEFAULT_KEY_WEBVIEW_LOGDC = "dc04809";
    public static final String DEFAULT_KEY_VIDEO_LOGDC = "dc03476";
    public static final String DEFAULT_KEY_PUSH = "dc03679";
    public static final String DEFAULT_KEY_DC_EVENT = "dc04143";

    // WNS短链WS方式
    public static final String DEFAULT_KEY_IS_USE_TINY = "1";
    // 白名单低端机
    public static final String DEFAULT_KEY_ANDROID_LOW_CPU_CORE_NUM = "4"; //条件1 核数小于4
    /**
     * Compared against the device's memory; the unit is not given here.
     */
    public static final String DEFAULT_KEY_ANDROID_LOW_RAM = "2";// 条件2 内存
    /**
     * Devices below API 21 meet this condition.
     */
    public static final String DEFAULT_KEY_ANDROID_LOW_SDK_VERSION = "21";// 条件3 API小于21,5.0以下
    //离线配置
    public static final String DEFAULT_KEY_OFFLINE_SWITCH = "1";

    /**
     * A comma-separated list of device models with no spaces after the commas; model names may
     * themselves contain spaces.
     */
    public static final String DEFAULT_KEY_CAMERAX_DEVICES = "MI CC 9,PRO 6,Umix6";
    /**
     * An empty list means no device is matched.
     */
    public static final String DEFAULT_KEY_CAMERA12_DEVICES = "";
    /**
     * "0" leaves WNS push and the small-packet WNS interface switched off unless the configuration
     * enables them.
     */
    public static final String DEFAULT_KEY_WNSPUSH_SWITCH = "0";
    public static final String DEFAULT_KEY_IS_USE_WNS_SWITCH = "0";//是否使用wns接口

    //上传日志操作
    public static final int DEFAULT_KEY_LOG_UPLOAD = 1;
    /**
     * The only int defaults, so they are compared without parsing.
     */
    public static final int DEFAULT_KEY_LOG_TYPE = 2;

    // 上传图片使用wns
    public static final String DEFAULT_KEY_UPLOAD_PIC_BY_WNS = "1";
    // 上传图片使用cos
    public static final String DEFAULT_KEY_UPLOAD_PIC_BY_COS = "1";
    // 上传语音使用wns
    public static final String DEFAULT_KEY_UPLOAD_AUDIO_BY_WNS = "1";

    // 动态上报日志条数
    public static final String DEFAULT_KEY_DC_REPORTMEDIA_NUM = "40";
    // 动态上报日志条数
    public static final String DEFAULT_KEY_DC_REPORTPOOL_NUM = "10";
    /**
     * The stream-upload switch defaults to "2" rather than the "1" or "0" used by the other
     * switches.
     */
    public static final String DEFAULT_KEY_UPLOAD_IS_STREAM = "2";
    public static final String DEFAULT_KEY_MULTI_CDN_RACING = "0";
    public static final String DEFAULT_KEY_USE_WNS_FOR_MASTERID = "";
    public static final String DEFAULT_KEY_THREAD_PROFILER = "0";
    /**
     * The two player names; the default resolves to Arm.
     */
    public static final String DEFAULT_KEY_PLAYER_TYPE_OSK = "Osk";
    public static final String DEFAULT_KEY_PLAYER_TYPE_ARM = "Arm";
    public static final String DEFAULT_KEY_PLAYER_TYPE = DEFAULT_KEY_PLAYER_TYPE_ARM;

    /**
     * Fallback host for the DNS entry, paired with an empty IP list.
     */
    public static final String DEFAULT_KEY_WNS_DNS_HOST = "resource.cdn.example";
    /**
     * Empty defaults mean no IPs, CDN configs or JS cache entries unless the configuration
     * provides them.
     */
    public static final String DEFAULT_KEY_WNS_DNS_IPS = "";
    public static final String DEFAULT_KEY_CDN_CONFIGS = "";
    public static final String DEFAULT_KEY_WEBVIEW_JS_CACHE = "";

    //活动上报时间
    public static final String DEFAULT_ACTIVITY_REPORT_INTERVAL = "60";

    /**
     * Empty exclusion lists; the tiny command list default "all" instead covers every command.
     */
    public static final String DEFAULT_KEY_LOW_MACHINE_WHITE_LIST = "";
    public static final String DEFAULT_KEY_AND_TINY_WSVER_EXLIST = "";
    public static final String DEFAULT_KEY_WNS_TINY_CMD_LIST = "all";
    public static final String DEFAULT_KEY_UPDATE_SESSIONID_INTERVAL_TIME = "5";
    public static final String DEFAULT_KEY_NEED_RACING_DOMAIN = "";
    /**
     * The leading dot makes this a domain suffix that matches subdomains.
     */
    public static final String DEFAULT_KEY_SET_COOKIE_URLS = ".app.example";
    public static final float DEFAULT_KEY_AUDIOSTREAM_COEFF = 1.0f;
    // 护眼提醒：使用时长与休息时长
    public static final String DEFAULT_EYE_PROTECTOR_TOTAL_TIME = "20";
    /**
     * Rest time of "5" against a total use time of "20".
     */
    public static final String DEFAULT_EYE_PROTECTOR_REST_TIME = "5";
    // 屏蔽推荐接口的ID，多个ID用英文逗号分隔
    public static final String DEFAULT_CLOSE_RECOMMEND_APIS = "25";
    /**
     * The default for the mobile verify key is a report identifier.
     */
    public static final String DEFAULT_KEY_MOBILE_VERIFY = "dc05186";

}
