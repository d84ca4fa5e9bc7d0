/*
 * Shows a test layout holding an image and the fixed text "before tinker hotfix", so a patch that
 * changes either one is visible on screen.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.abcmouse.R;

public class ABCTinkerTestActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tinker_test);
        initTestImage();
        initTestText();
    }

    private void initTestImage() {
        // findViewById returns null if the layout has no view with this id, and the next line
        // would then throw.
        ImageView testImage = findViewById(R.id.tinker_test_image);
        testImage.setBackgroundResource(R.mipmap.tinker_test_pic);
    }

    private void initTestText() {
        TextView testText = findViewById(R.id.tinker_test_text);
        testText.setText("before tinker hotfix");
    }
}
