/*
 * Keeps the talk-show reporting context in static fields and attaches it to every event sent
 * through NewDcReport.reportNativeBase under "talk_show". init parses the context from JSON and
 * must run before any report. Before init, the fields are null. The report helpers differ only in
 * the "scene" value they put into extra and in which item slot their values go to.
 */
package com.tencent.abcmouse.talkshow.report;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkShowReport {
  private static String stageId;
  public static String sessionTime;
  private static String activityIndex;
  private static String extraId;
  private static String activityId;
  private static String sceneStack;
  private static String pathId;
  private static String lessonId;

  /**
   * Clears the previous session's context before a new parse.
   */
  private static void resetFields() {
    sceneStack = "";
    pathId = "";
    lessonId = "";
    activityIndex = "";
    activityId = "";
    extraId = "";
    stageId = "";
    sessionTime = System.currentTimeMillis() + "";
  }

  /**
   * If the JSON fails to parse, the fields keep their reset values (empty strings, and sessionTime
   * as the current time in milliseconds) and no start or done event is sent.
   */
  public static void init(String json) {
    resetFields();
    try {
      Logger.info("TalkShowReport", "data=" + json);
      JSONObject jsonObject = new JSONObject(json);
      sceneStack = jsonObject.optString("sceneStack");
      // A missing or empty key becomes "-1": for example, {"path_id":""} gives pathId "-1".
      pathId = TextUtils.isEmpty(jsonObject.optString("path_id"))
          ? "-1" : jsonObject.optString(
          "path_id");
      lessonId = TextUtils.isEmpty(jsonObject.optString("lesson_id"))
          ? "-1" : jsonObject.optString(
          "lesson_id");
      activityIndex =
          TextUtils.isEmpty(jsonObject.optString("activity_index"))
              ? "-1" : jsonObject.optString(
              "activity_index");
      activityId = TextUtils.isEmpty(jsonObject.optString("activity_id"))
          ? "-1" : jsonObject.optString(
          "activity_id");
      // Unlike the other fields, a missing value becomes "", which replaces the timestamp from
      // resetFields; that timestamp survives only when parsing fails.
      sessionTime = TextUtils.isEmpty(jsonObject.optString("activitySessionTime"))
          ? "" : jsonObject.optString("activitySessionTime");
      stageId = TextUtils.isEmpty(jsonObject.optString("stage_id")) ?
          "-1" : jsonObject.optString(
          "stage_id");

      // activity_start and activity_done are sent one after the other during init.
      reportNative("activity_start", "", "", new JSONObject(), "");
      reportNative("activity_done", "", "", new JSONObject(), "");
    } catch (JSONException e) {
      Logger.info("TalkShowReport", "init json exception", e);
    }
  }

  /**
   * The caller's extra object is changed in place, and any existing "scene" key is overwritten
   * with "teach_learn".
   */
  public static void reportEvent(String action, String itemId, JSONObject extra) {
    if (extra == null) {
      extra = new JSONObject();
    }
    try {
      extra.putOpt("scene", "teach_learn");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    reportNative(action, itemId, "", extra, "");
  }

  /**
   * The scene parameter goes to the first item slot, not to the "scene" key, which is always
   * "preview".
   */
  public static void reportPreview(String action, String scene, JSONObject extra) {
    if (extra == null) {
      extra = new JSONObject();
    }
    try {
      extra.putOpt("scene", "preview");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    reportNative(action, scene, "", extra, "");
  }

  /**
   * popUps becomes extra's scene, while the popUps argument of the report is always
   * "stay_pop_ups".
   */
  public static void reportPopUp(String action, String value, String popUps) {
    JSONObject extra = new JSONObject();
    try {
      extra.putOpt("scene", popUps);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    reportNative(action, value, "", extra,
        "stay_pop_ups");
  }

  /**
   * scene goes to the second item slot and itemValue to the first.
   */
  public static void reportPreviewScene(String action, String scene, String itemValue,
      JSONObject extra) {
    if (extra == null) {
      extra = new JSONObject();
    }
    try {
      extra.putOpt("scene", "preview");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    reportNative(action, itemValue, scene, extra, "");
  }

  public static void reportCompose(String action, String value, JSONObject extra) {
    if (extra == null) {
      extra = new JSONObject();
    }
    try {
      extra.putOpt("scene", "compose");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    reportNative(action, value, "", extra, "");
  }

  /**
   * reportNativeBase takes itemId1, popUps and itemId2 in that order, which differs from the order
   * of this method's parameters.
   */
  private static void reportNative(String action, String itemId1, String itemId2, JSONObject extra,
      String popUps) {
    NewDcReport.reportNativeBase("talk_show", action,
        sceneStack,
        pathId,
        lessonId,
        activityIndex,
        activityId,
        extraId,
        sessionTime, stageId, extra,
        itemId1, popUps, itemId2, "abc");
  }
}
