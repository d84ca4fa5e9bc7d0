/*
 * End-of-book overlay added over the reader activity's content view. The reader is paused when the
 * fragment is created and resumed when it is destroyed, so setControl has to be called before show
 * for this to happen. The reread and exit buttons report 0 and 1 to the listener, then remove the
 * fragment.
 */
package com.tencent.abcmouse.quanozo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanozo.saassdk.IEllaReaderControl;
import com.tencent.abcmouse.R;

public class ReaderEndFragment extends Fragment {
    private IEllaReaderControl control;
    private ResultCallback<Integer> listener;

    public void setListener(ResultCallback<Integer> listener) {
        this.listener = listener;
    }

    public void setControl(IEllaReaderControl control) {
        this.control = control;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a control the fragment still works; it then neither pauses nor resumes the
        // reader.
        if(control!=null){
            control.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(control!=null){
            control.resume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_ella_cover, container, false);
        bindButtons(root);
        return root;
    }

    private void bindButtons(View root) {
        // The empty handler makes the root clickable, so taps on the overlay are consumed and do
        // not reach the reader underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });

        root.findViewById(R.id.reader_reread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(0);
                }
                // The listener runs first; the removal commits afterwards, and onDestroy then
                // resumes the reader.
                dismissSelf();
            }
        });

        root.findViewById(R.id.reader_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResult(1);
                }
                dismissSelf();
            }
        });
    }

    private void dismissSelf() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void show(FragmentManager fm) {
        // The tag lookup stops a second end screen from being added while one is present.
        Fragment fragment = fm.findFragmentByTag("reader_end");
        if (fragment == null) {
            fm.beginTransaction().add(android.R.id.content, this, "reader_end").commit();
        }
    }
}
