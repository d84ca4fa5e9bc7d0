/*
 * Snaps sensor readings to the nearest multiple of 90 and passes them to update, which notifies
 * every registered listener only when the snapped value differs from the last one it kept.
 * Listeners sit in a copy-on-write list, so one may add or remove listeners while being notified
 * without disturbing the loop. Readings arrive only between resume() and pause().
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows how the device is held and tells its listeners each time that changes, in steps of 90
 * degrees (0, 90, 180, 270, clockwise from upright). Listening runs between resume and pause.
 */
public class OrientationManager {
    private final List<OnOrientationChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final OrientationEventListener sensor;
    /**
     * -1 matches no snapped value, so the first reading always notifies.
     */
    private int orientation = -1;

    public interface OnOrientationChangeListener {
        void onOrientationChanged(OrientationManager manager, int orientation);
    }

    public OrientationManager(Context context) {
        sensor = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Adding 45 rounds to the nearest quarter and %4 folds 360 back to 0: 44 gives
                    // 89/90 = 0, 135 gives 2 → 180, 316 gives 4 % 4 → 0.
                    update((degrees + 45) / 90 % 4 * 90);
                }
            }
        };
    }

    public void addOnOrientationChangeListener(OnOrientationChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnOrientationChangeListener(OnOrientationChangeListener listener) {
        listeners.remove(listener);
    }

    public void resume() {
        sensor.enable();
    }

    public void pause() {
        sensor.disable();
    }

    private void update(int newOrientation) {
        if (newOrientation == orientation) {
            return;
        }
        orientation = newOrientation;
        for (OnOrientationChangeListener listener : listeners) {
            listener.onOrientationChanged(this, newOrientation);
        }
    }
}
