/*
 * Builds key-value analytics events and sends them through the Beacon SDK on a background task
 * pool. A lazily created singleton keeps the application context and an optional app key set by
 * initMtaConfig. Each mta*Report method logs its arguments, fills a string map, adds masterId and
 * deviceId (through setCommonProperties, or inline in the static stage report) and passes the map
 * to reportKVEvent. reportKVEvent builds a BeaconEvent from the event code and map on a pool
 * thread, attaches the app key only when it is non-empty, and logs the SDK's result.
 */
package com.tencent.abcmouse.report.mta;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.Task;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.BeaconReport;
import com.tencent.beacon.event.open.EventResult;
import com.tencent.tinylogsdk.CompositeLogger;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class MTAReportUtil {
	public final static String		APP_KEY									    = "YOUR_APP_KEY";			// 在MTA申请的APP的appkey
    public static String			    INSTALL_CHANNEL						    = "YYB_D";				// 渠道ID

	private static final String		TAG										= "MTAReportUtil";		// 日志TAG
	/**
	 * Marked volatile so the double-checked locking in getInstance cannot hand another thread a
	 * reference to a partly constructed instance.
	 */
	private static volatile MTAReportUtil     instance		= null;		// 唯一实例
	private Context					context									= null;						// 上下文
	private String					appKey									= "";						// appkey

    private MTAReportUtil(Context context) {
		// Keeps only the application context, so the static singleton does not hold on to a
		// caller's Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The context argument matters only on the first call that creates the instance; later calls
	 * ignore it. A null context falls back to GlobalContext.
	 */
	public static MTAReportUtil getInstance(Context context) {
		if (instance == null) {
			synchronized (MTAReportUtil.class) {
				if (instance == null) {
				    if (context == null) {
                        context = GlobalContext.getContext();
                    }
					instance = new MTAReportUtil(context);
				}
			}
		}
		return instance;
	}

    /**
     * Static variant that always builds the singleton from GlobalContext, so it works without an
     * instance. All five values are stored as given, even when null or empty.
     */
    public static void mtaStageTimeReport(String level,String stageIndex,String eventName,String starttimeStamp,String timecost) {
        Logger.info(TAG, "mtaStageTimeReport() level=" + level + " stageIndex=" + stageIndex + " eventName=" + eventName + " startTimeStamp=" + starttimeStamp +" timecost=" + timecost);
        Map<String, String> properties = new HashMap<>();

        properties.put("level", level);
        properties.put("stageIndex", stageIndex);
        properties.put("eventName", eventName);
        properties.put("startTimeStamp", starttimeStamp);
        properties.put("timeCost", timecost);
        // masterId is always present, set to an empty string when Account.masterId is null or
        // empty.
        if (!TextUtils.isEmpty(Account.masterId)) {
            properties.put("masterId", Account.masterId);
        } else {
            properties.put("masterId", "");
        }
        properties.put("deviceId", DeviceUtils.getDeviceIMEI());
        getInstance(GlobalContext.getContext()).reportKVEvent("stage_time_Report", properties);
    }

	/**
	 * The channel ID goes straight to Beacon, while the app key is only stored here and is
	 * attached to each event later in reportKVEvent.
	 */
	public void initMtaConfig(String channelId, String appkey) {
		BeaconReport.getInstance().setChannelID(channelId);
		appKey = appkey;
	}

	/**
	 * 上报KV事件
	 * 
	 * @param eventId
	 * @param keyvalues
	 */
    public void reportKVEvent(final String eventId, final Map<String, String> keyvalues) {
        // Reporting runs on TaskPool so the caller's thread never waits on the SDK. The map is
        // captured by reference, not copied here, so a caller that changes it after this call may
        // change what is sent.
        TaskPool.execute(new Task() {

            @Override
            public void run() {
                BeaconEvent.Builder builder = BeaconEvent.builder()
                        .withCode(eventId)
                        .withParams(keyvalues);
                // appKey is read when the task runs, not when it is queued, and an empty key
                // leaves the builder's default in place.
                if (!TextUtils.isEmpty(appKey)) {
                    builder.withAppKey(appKey);
                }
                EventResult result = BeaconReport.getInstance().report(builder.build());
                CompositeLogger.info(TAG, "事件：" + eventId + "，result:" + result.errMsg
                        + "," + result.errorCode + "," + result.eventID + ",issuccess:"
                        + result.isSuccess());
            }
        });
    }

	public void enableDebug(boolean enable) {
		BeaconReport.getInstance().setLogAble(enable);
	}

	/**
	 * The user ID is applied asynchronously on the task pool, so it takes effect only once that
	 * task has run.
	 */
	public void setMTAUin(final String uin) {
		TaskPool.execute(new Task() {

            @Override
            public void run() {
                BeaconReport.getInstance().setUserID(uin);
            }
        });
	}
	/**
	 * Only non-empty arguments are added. resourcetype and activitytype are prefixed with the
	 * module, e.g. moduletype "math", resourcetype "game" and activitytype "quiz" give
	 * resourcetype "math_game" and activitytype "math_game_quiz".
	 */
	public void mtaTimeReport(String moduletype, String resourcetype, String activitytype,String timecost)
    {
        Logger.info(TAG,"mtaTimeReport() moduletype="+moduletype+" resourcetype="+resourcetype+" activitytype="+activitytype+" timecost="+timecost);
        Map properties = new HashMap();
        if (!TextUtils.isEmpty(moduletype)) {
            properties.put("moduletype", moduletype);
        }
        if (!TextUtils.isEmpty(timecost)) {
            properties.put("timecost", timecost);
        }
        if (!TextUtils.isEmpty(resourcetype)) {
            properties.put("resourcetype",moduletype+"_"+ resourcetype);
        }
        if (!TextUtils.isEmpty(activitytype)) {
            properties.put("activitytype",moduletype +"_"+ resourcetype + "_" + activitytype);
        }

        // Adds masterId and deviceId to the map before sending.
        setCommonProperties(properties);

        getInstance(context).reportKVEvent("time_Report", properties);

    }

    /**
     * Same map layout and rules as mtaTimeReport, sent under a different event code.
     */
    public void mtaLoadingReport(boolean isStart, String moduletype, String resourcetype, String activitytype,String timecost)
    {
        // At start, the passed timecost is replaced by the milliseconds elapsed since
        // AppActivity.TIME, e.g. 1500 ms after it gives "1500".
        if(isStart){
            timecost = String.valueOf((int)(System.currentTimeMillis() - AppActivity.TIME));

        }
        Logger.info(TAG,"mtaLoadingReport() moduletype="+moduletype+" resourcetype="+resourcetype+" activitytype="+activitytype+" timecost="+timecost);
        Map properties = new HashMap();
        if (!TextUtils.isEmpty(moduletype)) {
            properties.put("moduletype", moduletype);
        }
        if (!TextUtils.isEmpty(timecost)) {
            properties.put("timecost", timecost);
        }
        if (!TextUtils.isEmpty(resourcetype)) {
            properties.put("resourcetype",moduletype+"_"+ resourcetype);
        }
        if (!TextUtils.isEmpty(activitytype)) {
            properties.put("activitytype",moduletype +"_"+ resourcetype + "_" + activitytype);
        }

        setCommonProperties(properties);

        getInstance(context).reportKVEvent("loading_statistics_Report", properties);

    }
	/**
	 * Unlike the time reports, all nine values are put as given, including null or empty ones, and
	 * the snake_case parameters are renamed to camelCase keys.
	 */
	public void mtaActivityReport(String  servicecmd,String url,String activityId,String eventName,String timecost,String retcode,String frame_detail,String busi_detail,String module_name)
    {
        Logger.info(TAG,"mtaActivityReport() servicecmd="+servicecmd+" url="+url+" activityId="+activityId+" eventName="+eventName+" timecost="+timecost+" retcode="+retcode+" frame_detail="+frame_detail+" busi_detail="+busi_detail+" module_name="+module_name);
        Map<String, String> map = new HashMap<>();
        map.put("servicecmd",servicecmd);
        map.put("url", url);
        map.put("activityId", activityId);
        map.put("eventName", eventName);
        map.put("timecost", timecost);
        map.put("retcode", retcode);
        map.put("frameDetail", frame_detail);
        map.put("busiDetail", busi_detail);
        map.put("moduleName", module_name);

        setCommonProperties(map);

        getInstance(context).reportKVEvent("StartActivityReport", map);
    }

    public void mtaEndActivityReport(String isSuccess)
    {
        Logger.info(TAG,"mtaEndActivityReport() isSuccess="+isSuccess);
        Map<String, String> map = new HashMap<>();
        map.put("isSuccess",isSuccess);
        setCommonProperties(map);

        getInstance(context).reportKVEvent("EndActivityReport", map);
    }

    public void mtaPlatformReport(String abi)
    {
        Logger.info(TAG,"mtaPlatformReport() abi ="+abi);
        Map<String, String> map = new HashMap<>();
        map.put("preferred_abi",abi);
        setCommonProperties(map);

        getInstance(context).reportKVEvent("cpu_abi", map);
    }
    public void mtaWnsReport(String cmd, String bizCode, String wnsCode, String success)
    {
        Logger.info(TAG,"mtaWnsReport() cmd="+cmd+" bizCode="+bizCode+" wnsCode="+wnsCode+" isSuccess="+success);
        Map<String, String> map = new HashMap<>();
        map.put("cmd",cmd);
        map.put("bizCode",bizCode);
        map.put("wnsCode",wnsCode);
        map.put("isSuccess",success);
        setCommonProperties(map);

        getInstance(context).reportKVEvent("WnsReport", map);
    }

    /**
     * A null map is ignored. masterId is always written, but deviceId is skipped when the IMEI
     * lookup throws NullPointerException, in which case the event goes out without it.
     */
    public void setCommonProperties(Map<String, String>map)
    {
        if (map!=null) {
            if (!TextUtils.isEmpty(Account.masterId)) {
                map.put("masterId", Account.masterId);
            } else {
                map.put("masterId", "");
            }
            try {
                map.put("deviceId", DeviceUtils.getDeviceIMEI());
            } catch (NullPointerException e) {
                Logger.error(TAG,"获取 IMEI 失败");
            }
        }
    }

}
