/*
 * Collects analytics events for one lesson activity and posts each one over WnsHttp as a
 * form-style parameter string. init fills the shared context, and each event method builds its
 * payload through createEventKvp, laying caller keys over defaults with mergeKvp, before passing
 * it to report. phaseStart and roundStart also record their own event ids. report moves known keys
 * into static fields and sends the remaining keys as the event's JSON payload. Because those
 * fields persist, values from earlier events carry into later requests. When the realtime flag is
 * on, report also forwards a flattened copy to AoflAnalyticsReportHelper.
 */
package com.tencent.abcmouse.video;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cocosbridge.CommonBridge;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.AoflAnalyticsReportHelper;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wnshttp.WnsHttp;

import java.util.Calendar;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and unsynchronized, so one session is tracked at a time. init sets the
 * context, each event method builds a key-value object, and report sends it.
 */
public class AoflAnalyticsNative {
    private static int cid = 0;
    private static String gameType = "";
    private static String gameVersion = "";
    private static String eventType = "";
    private static String eventName = "";
    private static long gameResultId = 0;
    private static String appVersion = "";
    private static String platform = "";
    private static String launchType = "";
    private static int pathId = 0;
    private static int lessonId = 0;
    private static String sessionId = "";
    /**
     * Set by phaseStart and by report. roundStart, roundEnd and phaseEnd copy it into their
     * payloads, and report sends it as phase_start_id while it is nonzero.
     */
    private static long phaseStartId = 0;
    private static int containingEventId = 0;
    /**
     * containingEventId is copied into round events. report never touches it; it updates
     * reportedContainingEventId instead.
     */
    private static int reportedContainingEventId = 0;
    private static long roundStartEventId = 0;
    /**
     * Id of the latest reported event. Each report overwrites it, because createEventKvp always
     * adds an eventId key.
     */
    private static long eventId = 0;
    private static long userLocalTimeStamp = 0;
    private static int userTimezoneOffsetMinutes = 0;
    /**
     * Set only by init, and reset leaves it. report adds it to PhaseStart payloads only while it
     * is nonzero.
     */
    private static int activitySequenceNumber = 0;
    /**
     * Sent as the production parameter on every request and kept across reset.
     */
    private static String production = "abc";
    private static boolean realtimeReport = false;

    /**
     * Only the text "true", in any letter case, turns the flag on; null or any other text turns it
     * off. The raw string is stored so that init can restore the flag in the next session.
     */
    public static void setRealtimeReport(String status) {
        realtimeReport = (status != null && status.toLowerCase().equals("true"));
        Logger.error("AoflAnalyticsNative", "update Realtime:" + status);
        Cocos2dxLocalStorage.setItem("KEY_GE_REALTIME_REPORT",status);
    }

    /**
     * Call this before phaseStart, which splits appVersion. gameVersion and eventName are left as
     * they were.
     */
    public static void init(int cid, int pathId, int lessonId, int sequenceNumber, String moduletype) {
        AoflAnalyticsNative.cid = cid;
        AoflAnalyticsNative.pathId = pathId;
        AoflAnalyticsNative.lessonId = lessonId;
        AoflAnalyticsNative.activitySequenceNumber = sequenceNumber;
        AoflAnalyticsNative.launchType = "lesson";
        // Sent as the session parameter, but only while it is nonempty.
        AoflAnalyticsNative.sessionId = Account.getSessionId();
        AoflAnalyticsNative.gameType = moduletype;
        AoflAnalyticsNative.platform = "android";
        AoflAnalyticsNative.appVersion = CommonBridge.getFullVersion();
        // Restores the flag saved by setRealtimeReport. If nothing was saved, getItem yields null
        // and the flag stays off.
        setRealtimeReport(Cocos2dxLocalStorage.getItem("KEY_GE_REALTIME_REPORT"));
    }

    public static void setProduction(String production) {
        AoflAnalyticsNative.production = production;
    }

    /**
     * Zeroes the session context, so later reports omit the optional parameters that are added
     * only while nonzero or nonempty. gameVersion, eventName, activitySequenceNumber, production
     * and the realtime flag keep their values.
     */
    public static void reset() {
        AoflAnalyticsNative.cid = 0;
        AoflAnalyticsNative.gameType = "";
        AoflAnalyticsNative.eventType = "";
        AoflAnalyticsNative.gameResultId = 0;
        AoflAnalyticsNative.appVersion = "";
        AoflAnalyticsNative.platform = "";
        AoflAnalyticsNative.launchType = "";
        AoflAnalyticsNative.pathId = 0;
        AoflAnalyticsNative.lessonId = 0;
        AoflAnalyticsNative.sessionId = "";
        AoflAnalyticsNative.phaseStartId = 0;
        AoflAnalyticsNative.containingEventId = 0;
        AoflAnalyticsNative.roundStartEventId = 0;
        AoflAnalyticsNative.reportedContainingEventId = 0;
        AoflAnalyticsNative.eventId = 0;
        AoflAnalyticsNative.userLocalTimeStamp = 0;
        AoflAnalyticsNative.userTimezoneOffsetMinutes = 0;
    }

    public static void phaseStart(JSONObject kvp) {
        Logger.info("AoflAnalyticsNative", "phaseStart()");
        // With appVersion "3.2.1", versions[0] is "3". An empty appVersion splits into a single ""
        // element, so versions[0] still exists.
        String[] versions = AoflAnalyticsNative.appVersion.split("\\.");

        JSONObject tmpKVP = new JSONObject();
        try {
            tmpKVP.put("adaptive_type", "normal");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // org.json removes a key put with a null value, so the payload carries no
            // containingEventId unless the caller's kvp supplies one.
            tmpKVP.put("containingEventId", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("launchType", AoflAnalyticsNative.launchType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("application_version", AoflAnalyticsNative.appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("application_major_version_number", versions[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("current_ticket_balance", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject eventKVP = null;
        // Caller keys override these defaults, and the merged keys in turn override the base event
        // fields from createEventKvp.
        eventKVP = createEventKvp("PhaseStart", "GameEvent", mergeKvp(tmpKVP, kvp));
        // optLong yields 0 if eventId is missing, and report treats 0 as no phase id.
        AoflAnalyticsNative.phaseStartId = eventKVP.optLong("eventId");
        try {
            // eventKVP wins on clashes. phaseStartId is included so report stores it and sends
            // phase_start_id.
            report(mergeKvp(new JSONObject().put("phaseStartId", AoflAnalyticsNative.phaseStartId), eventKVP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void tap(JSONObject kvp) {
        Logger.info("AoflAnalyticsNative", "tap()");
        JSONObject eventKVP = null;
        // A tap carries no phaseStartId key, so report reuses the phase id left over from the last
        // PhaseStart.
        eventKVP = createEventKvp("Tap", "PlayerActionEvent", kvp);
        report(eventKVP);
    }

    public static void roundEnd(JSONObject kvp) {
        Logger.info("AoflAnalyticsNative", "roundEnd()");
        JSONObject tmpKVP = new JSONObject();
        try {
            // Ties the round end to the current phase. report reads this key back into
            // phaseStartId, so the value is unchanged unless the caller's kvp overrides it.
            tmpKVP.put("phaseStartId", AoflAnalyticsNative.phaseStartId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("containingEventId", AoflAnalyticsNative.containingEventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject eventKVP = null;
        eventKVP = createEventKvp("RoundEnd", "GameEvent", mergeKvp(tmpKVP, kvp));
        report(eventKVP);
    }

    public static void phaseEnd(JSONObject kvp) {
        Logger.info("AoflAnalyticsNative", "phaseEnd()");
        JSONObject tmpKVP = new JSONObject();
        try {
            tmpKVP.put("phaseStartId", AoflAnalyticsNative.phaseStartId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("current_ticket_balance", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // tmpKVP is new here, so this null put simply leaves the key absent.
            tmpKVP.put("containingEventId", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject eventKVP = null;
        eventKVP = createEventKvp("PhaseEnd", "GameEvent", mergeKvp(tmpKVP, kvp));
        report(eventKVP);
    }

    public static void cancel(int position, int duration) {
        Logger.info("AoflAnalyticsNative", "cancel" + position);
        JSONObject eventKVP = null;
        // position and duration are added after createEventKvp, so they override no caller key. In
        // report they reach the default branch and end up in the event payload.
        eventKVP = createEventKvp("Cancel", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(eventKVP);
    }

    public static void seek(int fromPosition, int toPosition, int duration) {
        Logger.info("AoflAnalyticsNative", "seek, " + fromPosition + "," + toPosition);
        JSONObject eventKVP = null;
        // from, to and duration reach the JSON payload as plain keys, the same way as in cancel.
        eventKVP = createEventKvp("Seek", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("from", fromPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("to", toPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        report(eventKVP);
    }

    public static void pause(int position, int duration) {
        Logger.info("AoflAnalyticsNative", "pause" + position);
        JSONObject eventKVP = null;
        eventKVP = createEventKvp("Pause", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(eventKVP);
    }

    public static void resume(int position, int duration) {
        Logger.info("AoflAnalyticsNative", "resume" + position);
        JSONObject eventKVP = null;
        eventKVP = createEventKvp("Resume", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(eventKVP);
    }

    public static void gotoBackground(int position, int duration) {
        Logger.info("AoflAnalyticsNative", "gotoBackGround()");
        JSONObject eventKVP = null;
        eventKVP = createEventKvp("GotoBackGround", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(eventKVP);
    }

    public static void resumeFromBackground(int position, int duration) {
        Logger.info("AoflAnalyticsNative", "resumeFromBackground()");
        JSONObject eventKVP = null;
        eventKVP = createEventKvp("ResumeFromBackground", "SystemEvent", new JSONObject());
        try {
            eventKVP.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            eventKVP.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(eventKVP);
    }

    public static void roundStart(JSONObject kvp) {
        Logger.info("AoflAnalyticsNative", "roundStart()");
        JSONObject tmpKVP = new JSONObject();
        try {
            tmpKVP.put("phaseStartId", phaseStartId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            tmpKVP.put("containingEventId", containingEventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null kvp, as ThinkingVideoActivity passes, leaves tmpKVP unchanged.
        kvp = mergeKvp(tmpKVP, kvp);
        JSONObject eventKVP = createEventKvp("RoundStart", "GameEvent", kvp);
        // Keeps this round's generated id; 0 if the payload lacked eventId.
        roundStartEventId = eventKVP.optLong("eventId");
        report(eventKVP);
    }

    /**
     * Sends one event. Without an eventName key, nothing is sent and an error is logged.
     */
    private static void report(JSONObject jsonMap) {
        if (jsonMap != null && jsonMap.length() > 0 && jsonMap.has("eventName")) {
            JSONObject eventKvp = new JSONObject();

            Iterator<String> iterator = jsonMap.keys();
            try {
                for (String key = ""; iterator.hasNext(); ) {
                    key = iterator.next();
                    switch (key) {
                        case "cid":
                            // Each cast needs the boxed type the event builders store, for example
                            // Integer for cid and Long for eventId. Any other type throws
                            // ClassCastException: the catch below logs it and nothing is sent,
                            // though fields set earlier in this loop keep their new values.
                            cid = (int) jsonMap.opt(key);
                            break;
                        case "gameType":
                            gameType = (String) jsonMap.opt(key);
                            break;
                        case "gameVersion":
                            gameVersion = (String) jsonMap.opt(key);
                            // Stored in the static field and also sent in the payload, renamed to
                            // game_version.
                            eventKvp = mergeKvp(new JSONObject().putOpt("game_version", jsonMap.opt(key)), eventKvp);
                            break;
                        case "eventType":
                            eventType = (String) jsonMap.opt(key);
                            break;
                        case "eventName":
                            eventName = (String) jsonMap.opt(key);
                            break;
                        case "gameResultId":
                            gameResultId = (long) jsonMap.opt(key);
                            break;
                        case "launchType":
                            launchType = (String) jsonMap.opt(key);
                            // Stored in the static field and also sent in the payload, renamed to
                            // launch_type.
                            eventKvp = mergeKvp(new JSONObject().putOpt("launch_type", jsonMap.opt(key)), eventKvp);
                            break;
                        case "sessionId":
                            sessionId = (String) jsonMap.opt(key);
                            break;
                        case "pathId":
                            pathId = (int) jsonMap.opt(key);
                            break;
                        case "lessonId":
                            lessonId = (int) jsonMap.opt(key);
                            break;
                        case "platform":
                            platform = (String) jsonMap.opt(key);
                            break;
                        case "appVersion":
                            appVersion = (String) jsonMap.opt(key);
                            // Unlike gameVersion and launchType, this one goes into the payload
                            // under its own name.
                            eventKvp = mergeKvp(new JSONObject().putOpt(key, jsonMap.opt(key)), eventKvp);
                            break;
                        case "phaseStartId":
                            phaseStartId = (long) jsonMap.opt(key);
                            break;
                        case "containingEventId":
                            reportedContainingEventId = (int) jsonMap.opt(key);
                            break;
                        case "eventId":
                            eventId = (long) jsonMap.opt(key);
                            break;
                        case "userLocalTimeStamp":
                            userLocalTimeStamp = (long) jsonMap.opt(key);
                            break;
                        case "userTimezoneOffsetMinutes":
                            userTimezoneOffsetMinutes = (int) jsonMap.opt(key);
                            break;
                        default:
                            // Any other key, such as position, duration or keys supplied by the
                            // caller, becomes part of the JSON payload unchanged.
                            eventKvp = mergeKvp(new JSONObject().putOpt(key, jsonMap.opt(key)), eventKvp);
                            break;
                    }
                }

                // These three are added only to PhaseStart payloads, and only while nonzero, so a
                // lesson id of 0 is left out.
                if (pathId != 0 && "PhaseStart".equals(eventName)) {
                    eventKvp = mergeKvp(new JSONObject().put("path_id", pathId), eventKvp);
                }

                if (lessonId != 0 && "PhaseStart".equals(eventName)) {
                    eventKvp = mergeKvp(new JSONObject().put("lesson_id", lessonId), eventKvp);
                }

                if (activitySequenceNumber != 0 && "PhaseStart".equals(eventName)) {
                    eventKvp = mergeKvp(new JSONObject().put("activity_sequence_number", activitySequenceNumber), eventKvp);
                }

                // The order is positional: cid, eventType, eventName, gameType, payload, then
                // gameResultId.
                JSONArray params = new JSONArray();
                params.put(cid);
                params.put(eventType);
                params.put(eventName);
                params.put(gameType);

                params.put(eventKvp);
                params.put(gameResultId);

                // For example:
                // arguments=[12,"GameEvent","PhaseStart","Video",{...},0]&platform=android
                // followed by the optional parameters below.
                String parameters = "arguments=" + params.toString();
                if (!"".equals(platform)) {
                    parameters += "&platform=" + platform;
                }
                if (!"".equals(sessionId)) {
                    parameters += "&session=" + sessionId;
                }
                // Because these values are static, a value from an earlier event is sent again
                // until reset clears it or a later event overwrites it.
                if (phaseStartId != 0) {
                    parameters += "&phase_start_id=" + phaseStartId;
                }
                if (reportedContainingEventId != 0) {
                    parameters += "&containing_event_id=" + reportedContainingEventId;
                }
                if (eventId != 0) {
                    parameters += "&event_id=" + eventId;
                }
                if (userLocalTimeStamp != 0) {
                    parameters += "&user_local_timestamp=" + userLocalTimeStamp;
                }
                if (userTimezoneOffsetMinutes != 0) {
                    parameters += "&user_timezone_offset_minutes=" + userTimezoneOffsetMinutes;
                }

                parameters += "&production=" + production;
                Logger.info("AoflAnalyticsNative", "Analytics report - parameters:" + parameters);
                // The callback only logs failures, and nothing here retries the request.
                WnsHttp.requestWnsHttpForNative(0, "https://game-events.example/apis/abc/0.1/json/GameEvent/Log/init", parameters, "", new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String cmd, String data, boolean isSuccess) {
                        if (!isSuccess) {
                            Logger.debug("AoflAnalyticsNative", "report() report fail !" + data);
                        }
                    }
                });
                Logger.error("AoflAnalyticsNative", "realtime="+realtimeReport);
                // The copy uses snake_case fields, carries the payload as a string and fixes
                // moduletype to Video. It is sent regardless of how the request above turns out.
                if (realtimeReport){
                    JSONObject report = new JSONObject();
                    report.put("cid", cid);
                    report.put("game_type",gameType);
                    report.put("event_type", eventType);
                    report.put("event_name", eventName);
                    report.put("game_result_id_ext", gameResultId);
                    report.put("phase_start_id",phaseStartId);
                    report.put("event_kvp", eventKvp.toString());
                    report.put("event_id", eventId);
                    report.put("containning_event_id", reportedContainingEventId);
                    report.put("user_local_timestamp", userLocalTimeStamp);
                    report.put("user_timezone_offset_minutes", userTimezoneOffsetMinutes);
                    report.put("production", production);
                    report.put("moduletype","Video");
                    AoflAnalyticsReportHelper.reportGameEventToWeb(report.toString());
                }
            } catch (Exception e) {
                Logger.info("AoflAnalyticsNative", "json exception = ", e);
            }
        } else {
            Logger.error("AoflAnalyticsNative", "Missing eventName");
        }
    }

    /**
     * Builds the base fields and lays the caller's kvp over them, so a caller key such as eventId
     * replaces the generated one. The result is the new base object, not the caller's; with a null
     * or empty kvp it holds only the base fields.
     */
    private static JSONObject createEventKvp(String eventName, String eventType, JSONObject kvp) {
        JSONObject event_kvp = new JSONObject();
        try {
            event_kvp.put("eventName", eventName);
            event_kvp.put("eventType", eventType);
            // Current milliseconds plus a random 0 to 999, so two events in the same millisecond
            // usually differ. For example, 1,000,000 plus 437 gives 1,000,437.
            event_kvp.put("eventId", System.currentTimeMillis() +(int)(Math.random()*1000));
            event_kvp.put("userLocalTimeStamp", System.currentTimeMillis());
            // Minutes behind UTC. For a zone eight hours ahead with no daylight saving,
            // (28,800,000 + 0) / 60,000 = 480, and the sign flip gives -480.
            event_kvp.put("userTimezoneOffsetMinutes", -(Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 60000);
            kvp = mergeKvp(event_kvp,kvp);
        } catch (Exception e) {
            Logger.info("AoflAnalyticsNative", "createKVP exception=", e);
        }
        return kvp;
    }

    /**
     * Copies every key of source into kvpRetain, overwriting on clashes, and returns kvpRetain
     * itself, changed in place. A null or empty source returns kvpRetain untouched, which may be
     * null. A null kvpRetain with a non-empty source gets a new object.
     */
    public static JSONObject mergeKvp(JSONObject kvpRetain, JSONObject source) {
        if (source != null && source.length() > 0) {
            if (kvpRetain == null) kvpRetain = new JSONObject();
            Iterator<String> iterator = source.keys();
            String key = "";
            while (iterator.hasNext()) {
                key = iterator.next();
                Object value = source.opt(key);
                try {
                    kvpRetain.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return kvpRetain;
    }
}
