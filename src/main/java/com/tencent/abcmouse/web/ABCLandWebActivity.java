/*
 * Shows a web page in landscape: after base setup it inflates the landscape layout and loads the
 * starting URL into the inherited web view.
 */
package com.tencent.abcmouse.web;

import android.os.Bundle;

import com.tencent.abcmouse.R;

/**
 * landscape web activity
 */
public class ABCLandWebActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abc_web_landscape);
        webView.loadUrl(mInitUrl);
    }
}
