/*
 * Serves JS bridge calls from a web view for three methods, each taking one JSON string argument.
 * reportEndActivity copies JSON fields into a single DcReport.report call, and showSkipBtn asks
 * the current WebActivity to show its skip button. showTicket hides that button and stores the
 * plugin runtime in the static field. It then runs script on the Cocos GL thread that enables
 * JumpingNode and shows the ticket, and finishes the activity last. closeActivity depends on
 * showTicket having stored the runtime first, and every call, handled or not, ends in the base
 * class handler.
 */
package com.tencent.abcmouse.jsbridge;

import android.app.Activity;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.web.WebActivity;
import com.tencent.mobileqq.webviewplugin.DefaultPluginRuntime;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class TicketPlugin extends WebViewPlugin {
    public static final String TAG = "TicketPlugin";
    /**
     * Set only by the showTicket branch, so it holds the runtime of the last page that showed a
     * ticket and stays null until then.
     */
    public static DefaultPluginRuntime runtime;

    /**
     * Finishes the activity of the stored runtime, and does nothing before a showTicket call has
     * set it.
     */
    public static void closeActivity(){
        Logger.info(TAG, "closeActivity()");

        if(runtime != null) {
            runtime.getActivity().finish();
        }
    }

    @Override
    protected boolean handleJsRequest (final String url, String pkgName, final String method, final String... args) {
        // Each branch requires exactly one argument. A method with another argument count skips
        // every branch and only reaches the base handler.
        if("reportEndActivity".equals(method) && args.length == 1) {
            Logger.info(TAG, "reportEndActivity : " +args);
            // 如果第一个参数为空，默认为false
            try {
                // args[0] must be JSON object text; a parse error is caught below and only
                // printed. Missing string keys become "" through optString.
                JSONObject rObj = new JSONObject(args[0]);

                // The arguments are positional, so their order here has to match the parameter
                // order of DcReport.report.
                DcReport.report(
                        rObj.optBoolean("batchReport"),
                        rObj.optString("servicecmd"),
                        rObj.optString("url"),
                        rObj.optString("activity_id"),
                        rObj.optString("session_id"),
                        rObj.optString("event_name"),
                        rObj.optString("timecost"),
                        rObj.optString("retcode"),
                        rObj.optString("frame_detail"),
                        rObj.optString("busi_detail"),
                        rObj.optString("module_name")
                );
            }catch (Exception e) {
                e.printStackTrace();
            }

        } else if("showSkipBtn".equals(method) && args.length == 1){
            // the lesson page offers its skip button (WebActivity.showSkipBtn), which showTicket hides
            Activity curAct = mRuntime.getActivity();
            // instanceof is false for null, so a missing activity or a non-WebActivity shows no
            // button and raises no error.
            if (curAct instanceof WebActivity) {
                try {
                    ((WebActivity) curAct).showSkipBtn(new JSONObject(args[0]).optString("gameResultId"));
                } catch (Exception e) {
                    // A malformed argument is logged and the button is not shown. A missing
                    // gameResultId is passed on as "".
                    Logger.error(TAG, "showSkipBtn: " + e);
                }
            }
        } else if("showTicket".equals(method) && args.length == 1){
            Logger.info(TAG, "showTicket : " +args);

            Activity curAct = mRuntime.getActivity();
            // The skip button is hidden before parsing, so it disappears even when args[0] turns
            // out not to be valid JSON.
            if(curAct != null && curAct instanceof WebActivity){
                ((WebActivity) curAct).hideSkipBtn();
            }

            try {

                final JSONObject json = new JSONObject(args[0]);
                final String resultId = json.optString("gameResultId");
                // Stored in the static field because closeActivity is static and is called later
                // from the GL-thread task.
                runtime = mRuntime;
                Logger.info(TAG, "resultId: " +resultId);


                // The script calls must run on the Cocos GL thread. This handler returns before
                // they run, and the activity is only finished at the end of that task.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        try {
                            Logger.info(TAG, "调起 JumpingNode");
                            Cocos2dxJavascriptJavaBridge.evalString("window.JumpingNode.setEnabled(true)");
                            Logger.info(TAG, "调起奖励票");
                            // optInt alone would give 0 for a missing key; the has check makes an
                            // absent activityId become -1 instead.
                            int activityId = -1;
                            if(json.has("activityId")){
                                activityId = json.optInt("activityId");
                            }

                            Logger.info(TAG, " activityId="+activityId);
                            // Both branches build the same script and differ only in whether
                            // ticketNum goes into the options object.
                            if(json.has("ticketNum")) {

                                int ticketNum = json.optInt("ticketNum");
                                Logger.info(TAG, "ticketNum: " + ticketNum+" activityId="+activityId);

                                JSONObject obj = new JSONObject();
                                obj.put("ticketNum", ticketNum);
                                obj.put("activity_id", activityId);

                                // The activity is read again on the GL thread. If it is not a
                                // WebActivity by then, activitySessionTime is simply left out.
                                Activity curAct = mRuntime.getActivity();
                                if(curAct != null && curAct instanceof WebActivity){
                                    obj.put("activitySessionTime", ((WebActivity) curAct).mActivitySessionTime);
                                }
                                // JSONObject.quote turns resultId into an escaped JS string
                                // literal, and obj.toString() is a valid JS object literal. With
                                // resultId g1, ticketNum 2 and activityId 5, the script calls
                                // window.ticketutil.show("g1", {...}) with ticketNum 2 and
                                // activity_id 5.
                                Cocos2dxJavascriptJavaBridge.evalString("window.NewDcReport.nativeType='webview';window.ticketutil.show(" + JSONObject.quote(resultId) + ","+obj.toString()+")");
                            } else {
                                JSONObject obj = new JSONObject();
                                obj.put("activity_id", activityId);
                                Activity curAct = mRuntime.getActivity();

                                if(curAct != null && curAct instanceof WebActivity){
                                    obj.put("activitySessionTime", ((WebActivity) curAct).mActivitySessionTime);
                                }

                                Cocos2dxJavascriptJavaBridge.evalString("window.NewDcReport.nativeType='webview';window.ticketutil.show(" + JSONObject.quote(resultId) + ","+obj.toString()+")");
                            }

                            Logger.info(TAG, "关闭WebView");
                            // Reached only if the script steps above raised no exception;
                            // otherwise the catch below logs and the activity stays open.
                            closeActivity();
                        } catch (Exception e){
                            Logger.error(TAG, "弹起奖励票失败！");
                        }

                    }
                });

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // The handled branches never return early, so the base class result is what every call
        // returns.
        return super.handleJsRequest(url, pkgName, method, args);
    }

    /**
     * Posts one fixed script call to the GL thread and reads no state.
     */
    public void test(){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.CourseList.updateActivityInfo(3451,3)");
            }
        });
    }
}
