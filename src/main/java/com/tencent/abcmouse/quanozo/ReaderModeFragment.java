/*
 * A fragment configured through setters before show. The control pauses the book in onCreate and
 * decides which mode buttons appear. The listener receives the tapped mode, and the dismiss
 * listener runs in onDestroy. Tapping a mode or the background removes the fragment.
 */
package com.tencent.abcmouse.quanozo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;
import com.tencent.abcmouse.R;

/**
 * Read mode choice over the book: manual or auto page turning, the latter only where the book
 * supports it. The book pauses while it shows; the listener gets the chosen mode.
 */
public class ReaderModeFragment extends Fragment {
    private IEllaReaderControl control;
    private ResultCallback<Integer> listener;
    private DismissListener dismissListener;

    public void setListener(ResultCallback<Integer> listener) {
        this.listener = listener;
    }

    /**
     * Set it before show: onCreate and onCreateView read it, so a later call changes neither the
     * pause nor the buttons.
     */
    public void setControl(IEllaReaderControl control) {
        this.control = control;
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (control != null) {
            control.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy also runs when the activity itself is destroyed, so the listener hears that
        // too, not only a tap.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reader_mode, container, false);
        // A tap outside the buttons closes the fragment without choosing a mode.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSelf();
            }
        });
        bindMode(root.findViewById(R.id.reader_mode_manual), IEllaReaderUse.ELLA_READ_MODE_MANUAL);
        bindMode(root.findViewById(R.id.reader_mode_auto), IEllaReaderUse.ELLA_READ_MODE_AUTO);
        return root;
    }

    private void bindMode(View button, final int mode) {
        // A button shows only if its mode is among getSupportedReadMode. With no control, both
        // buttons are GONE and only the background tap remains.
        boolean supported = false;
        if (control != null) {
            for (int m : control.getSupportedReadMode()) {
                supported |= m == mode;
            }
        }
        button.setVisibility(supported ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(mode);
                }
                // The listener hears the mode before removal; with no listener, the tap still
                // closes the fragment.
                dismissSelf();
            }
        });
    }

    private void dismissSelf() {
        // The fragment must be attached, since getFragmentManager is used to remove it.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void show(FragmentManager fm) {
        // The tag check skips adding a second copy while one is already present; the fragment
        // covers the activity's content root.
        if (fm.findFragmentByTag("reader_mode") == null) {
            fm.beginTransaction().add(android.R.id.content, this, "reader_mode").commit();
        }
    }
}
