package com.tencent.abcmouse.bobblehead.camera;

import android.os.Bundle;

import com.tencent.abcmouse.R;

/**
 * The bobble head photo on devices listed for CameraX: the same screen and job as
 * CameraOldActivity, its camera view running on CameraX's viewfinder.
 */
public class CameraXActivity extends CameraOldActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CameraView) findViewById(R.id.camera_view)).setUseCameraX(this);
    }
}
