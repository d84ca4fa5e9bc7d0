// Stand-in for the Beacon SDK's BeaconReport. There is no Beacon server: each event reported is
// recorded as one JSON line (eventID, code, appKey, channel, user, params) in the app's file
// beacon/events.jsonl, where a run can read what was reported.
package com.tencent.beacon.event.open;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BeaconReport {
    private static final BeaconReport INSTANCE = new BeaconReport();
    private String channelId = "";
    private String userId = "";
    private boolean logAble;
    private long lastEventId = -1;

    public static BeaconReport getInstance() {
        return INSTANCE;
    }

    public void setChannelID(String channelId) {
        this.channelId = channelId;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void setLogAble(boolean logAble) {
        this.logAble = logAble;
    }

    public synchronized EventResult report(BeaconEvent event) {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return new EventResult(-1, "no application", -1);
        }
        if (event.code == null || event.code.isEmpty()) {
            return new EventResult(-2, "event code is empty", -1);
        }
        File file = new File(context.getFilesDir(), "beacon/events.jsonl");
        try {
            if (lastEventId < 0) {
                lastEventId = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size() : 0;
            }
            long eventId = lastEventId + 1;
            JSONObject line = new JSONObject()
                    .put("eventID", eventId)
                    .put("code", event.code)
                    .put("appKey", event.appKey)
                    .put("channel", channelId)
                    .put("user", userId)
                    .put("params", new JSONObject(event.params));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            lastEventId = eventId;
            if (logAble) {
                Log.d("BeaconReport", line.toString());
            }
            return new EventResult(0, "", eventId);
        } catch (IOException | JSONException e) {
            return new EventResult(-3, String.valueOf(e), -1);
        }
    }
}
