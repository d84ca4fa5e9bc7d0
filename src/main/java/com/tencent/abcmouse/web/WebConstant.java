/*
 * Gathers the string keys that the web screens use to pass values between activities as Intent
 * extras, together with the table of JavaScript bridge plugins a web view can expose.
 * WebHelpActivity reads several of these keys, such as PARAM_URL, PARAM_ORIENTATION_PORTRAIT and
 * KEY_SCENESTACK, from its starting Intent, so a sender must use the same constant for a value to
 * arrive. The class holds only constants and has no behaviour.
 */
package com.tencent.abcmouse.web;

import com.tencent.abcmouse.jsbridge.AccountPlugin;
import com.tencent.abcmouse.jsbridge.CommonPlugin;
import com.tencent.abcmouse.jsbridge.LoginPlugin;
import com.tencent.abcmouse.jsbridge.LogutilPlugin;
import com.tencent.abcmouse.jsbridge.MidasPlugin;
import com.tencent.abcmouse.jsbridge.PayPlugin;
import com.tencent.abcmouse.jsbridge.ReportPlugin;
import com.tencent.abcmouse.jsbridge.ScenePlugin;
import com.tencent.abcmouse.jsbridge.SharePlugin;
import com.tencent.abcmouse.jsbridge.TicketPlugin;
import com.tencent.abcmouse.jsbridge.WebActivityUIPlugin;
import com.tencent.abcmouse.jsbridge.WnsPlugin;
import com.tencent.mobileqq.webviewplugin.PluginInfo;

import org.cocos2dx.lib.jsbridge.DevicePluginEx;
import org.cocos2dx.lib.jsbridge.UniWebviewPlugin;

public class WebConstant {

    /**
     * The string value, not the constant's name, is what travels in the Intent, so changing the
     * text breaks any sender or receiver that still uses the old text.
     */
    public static final String PARAM_HAS_TITLEBAR = "param_has_titlebar";

    public static final String PARAM_LEVEL = "param_level";

    public static final String PARAM_ACTIVITY_INDEX = "param_activity_index";
    public static final String PARAM_ACTIVITY_ID = "param_activity_id";

    public static final String PARAM_URL = "param_url";
    public static final String PARAM_ORIENTATION_PORTRAIT = "param_orientation_portrait";
    public static final String PARAM_PORTRAIT_TITLE = "param_portrait_title";

    public static final String PARAM_BTN_STYLE = "param_btn_style";
    public static final String PARAM_ACTIVITY_TYPE = "param_activity_type";
    public static final String PARAM_ACTIVITY_TITLE = "param_activity_title";

    public static final String PARAM_MODE = "param_mode";
    public static final String PARAM_PRODUCTION = "param_production";
    public static final String PARAM_IS_PAY = "param_is_pay";
    public static final String PARAM_OS = "param_os";

    public static final String PARAM_NATIVE_SUB_TYPE = "param_native_sub_type";

    public static final String PARAM_RESOURCE_TYPE = "param_resource_type";

    /**
     * The text mixes cases, as in param_lessonId, and extra lookups are case sensitive, so the
     * exact text must match on both sides.
     */
    public static final String PARAM_LESSON_ID = "param_lessonId";// 课程id
    public static final String PARAM_MODULE_TYPE = "param_module_type";
    public static final String PARAM_PATH_ID = "param_pathId";// 路径id
    public static final String PARAM_LESSON_SEQ = "param_lesson_seq";

    public static final String PARAM_SCENE = "param_scene";

    public static final String PARAM_TRANSLUCENT = "param_Translucent";// 半透明标记

    /**
     * These three use a key_ prefix rather than param_; WebHelpActivity reads KEY_SCENESTACK and
     * forwards it unchanged to its reports.
     */
    public static final String KEY_SCENENAME = "key_scenename";
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_SCENESTACK = "key_scenestack";

    public static final String PARAM_TITLEBAR_BACK_ICON = "param_titlebar_back_icon"; // 支持设置标题栏返回按钮的icon

    public static final String PARAM_SONIC_OFFLINE_MODE = "param_sonicOfflineMode";// webview 离线模式

    /**
     * WebHelpActivity keeps its own stage id at -1 and does not read this key.
     */
    public  static  final String PARAM_STAGE_ID = "param_stage_id";

    /**
     * Each entry binds a bridge plugin class to the namespace name pages call it by, plus a
     * description string and a version. SharePlugin is listed twice, under share and
     * downloadImage, so one class answers both namespaces.
     */
    public static final PluginInfo[] PLUGININFOS = new PluginInfo[]{new PluginInfo(DevicePluginEx.class, "device", "mqq.device.* API", "1.0"), new PluginInfo(UniWebviewPlugin.class, "uniwebview", "mqq.uniwebview.* API", "1.0"), new PluginInfo(TicketPlugin.class, "ticket", "mqq.ticket.* API", "1.0"), new PluginInfo(LogutilPlugin.class, "log", "mqq.ticket.* API", "1.0"), new PluginInfo(MidasPlugin.class, "midas", "mqq.midas.* API", "1.0"), new PluginInfo(ScenePlugin.class, "scene", "mqq.scene.* API", "1.0"), new PluginInfo(PayPlugin.class, "pay", "mqq.pay.* API", "1.0"), new PluginInfo(SharePlugin.class, "share", "mqq.share.* API", "1.0"), new PluginInfo(SharePlugin.class, "downloadImage", "mqq.downloadImage.* API", "1.0"), new PluginInfo(WnsPlugin.class, "wnsReq", "mqq.wnsReq.* API", "1.0"), new PluginInfo(LoginPlugin.class, "login", "mqq.login.* API", "1.0"), new PluginInfo(CommonPlugin.class, "common", "mqq.common.* API", "1.0"), new PluginInfo(ReportPlugin.class, "report", "mqq.common.* API", "1.0"), new PluginInfo(WebActivityUIPlugin.class, "ui", "mqq.common.* API", "1.0"), new PluginInfo(AccountPlugin.class, "account", "mqq.common.* API", "1.0")};

}
