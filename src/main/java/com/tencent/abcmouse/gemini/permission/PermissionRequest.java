/*
 * Builds a request with with, permissions and callback, then request checks every permission
 * against the Context. When all are granted, the callback runs at once on the calling thread.
 * Otherwise the request waits in a static map under a fresh code and PermissionActivity is
 * started. That activity later calls onRequestPermissionsResult, which takes the request out and
 * answers it.
 */
package com.tencent.abcmouse.gemini.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions from any Context: when one of them is not granted yet, a
 * PermissionActivity asks the user and hands the answer to the callback; when all are granted,
 * the callback has them at once.
 */
public class PermissionRequest {
    static final String EXTRA_REQUEST_CODE = "requestCode";
    static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * Codes run 1, 2, 3 and so on across the process; one is taken even when the answer comes at
     * once.
     */
    private static final AtomicInteger sNextRequestCode = new AtomicInteger(1);
    /** Requests waiting for the user's answer, by request code. */
    private static final Map<Integer, PermissionRequest> sPending = new ConcurrentHashMap<>();

    private final Context context;
    /**
     * With no permissions set, the loop runs zero times, allGranted stays true, and the callback
     * gets two empty arrays at once.
     */
    private String[] permissions = new String[0];
    private PermissionCallback callback;

    private PermissionRequest(Context context) {
        this.context = context;
    }

    public static PermissionRequest with(Context context) {
        return new PermissionRequest(context);
    }

    public PermissionRequest permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        int requestCode = sNextRequestCode.getAndIncrement();
        int[] grantResults = new int[permissions.length];
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
            // One denied permission is enough to send the whole request to the activity.
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            answer(requestCode, permissions, grantResults);
            return;
        }
        // Stored before the activity starts, so the answer can find it; it stays in the map until
        // an answer with its code arrives.
        sPending.put(requestCode, this);
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_PERMISSIONS, permissions);
        // Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The user's answer, from PermissionActivity. */
    static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove hands each request out once, so a repeated or unknown code answers nothing.
        PermissionRequest request = sPending.remove(requestCode);
        if (request != null) {
            request.answer(requestCode, permissions, grantResults);
        }
    }

    /**
     * With no callback set, the answer is dropped.
     */
    private void answer(int requestCode, String[] permissions, int[] grantResults) {
        if (callback != null) {
            callback.onPermissionsCallBack(requestCode, permissions, grantResults);
        }
    }
}
