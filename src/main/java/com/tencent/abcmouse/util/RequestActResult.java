package com.tencent.abcmouse.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an activity for a result from any Activity and hands the result to a callback, through a
 * fragment without a view that the activity holds for the time of the request.
 */
public class RequestActResult {
    private static final String FRAGMENT_TAG = "RequestActResult";
    private final Activity activity;

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public RequestActResult(Activity activity) {
        this.activity = activity;
    }

    /** Callers may be on any thread (the game's calls come on its GL thread): the start runs on the UI thread. */
    @SuppressWarnings("deprecation")
    public void startForResult(final Intent intent, final int requestCode, final Callback callback) {
        activity.runOnUiThread(() -> {
            FragmentManager manager = activity.getFragmentManager();
            ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new ResultFragment();
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
            fragment.callbacks.put(requestCode, callback);
            fragment.startActivityForResult(intent, requestCode);
        });
    }

    @SuppressWarnings("deprecation")
    public static class ResultFragment extends Fragment {
        final SparseArray<Callback> callbacks = new SparseArray<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            callbacks.remove(requestCode);
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
