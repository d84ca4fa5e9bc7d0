/*
 * Shows a web page supplied by the KcSdkManager king card manager inside a container view, and
 * sets the screen title from sticky EventBus events. Views are bound first, then the activity
 * registers for events, because a sticky event can be delivered during registration and its
 * handler writes to the title view. The back button steps back through the page's history before
 * finishing, and onDestroy unregisters from the bus before the viewer's teardown.
 */
package com.tencent.abcmouse.web;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b.a.b_2;
import b.a.h;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.abcmouse.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tmsdk.common.KcSdkManager;

public class KingCardWebviewActivity extends AppCompatActivity {

    private b_2 activationViewer;

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back_btn)
    ImageView backBtn;
    @Bind(R.id.web_container)
    FrameLayout webContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.king_card_webview_layout);
        ButterKnife.bind(this);
        // Registration comes after ButterKnife.bind because a stored sticky event is delivered
        // during registration and listen needs the title view bound.
        EventBus.getDefault().register(this);
        activationViewer = KcSdkManager.getInstance().getKingCardManager().a(this);
        // -1 for width and height is MATCH_PARENT, so the web view fills the container.
        webContainer.addView(activationViewer.getWebView(), -1, -1);
        activationViewer.a();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void listen(h event) {
        if (event.a == 0x0001) {
            title.setText("王卡免流详情");
        } else {
            title.setText("王卡免流激活");
        }
    }

    @OnClick(R.id.back_btn)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // Back walks the embedded page's history first and finishes the activity only when
                // none is left.
                if (activationViewer.getWebView().canGoBack()) {
                    activationViewer.getWebView().goBack();
                } else {
                    KingCardWebviewActivity.this.finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops further events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (activationViewer != null) {
            activationViewer.b();
        }
        super.onDestroy();
    }
}
