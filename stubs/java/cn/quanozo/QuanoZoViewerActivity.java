// Stand-in for the picture-book viewer SDK's QuanoZoViewerActivity (cn.quanozo, not served): the screen
// that shows a book. The renderer is not rebuilt: the screen is an empty frame holding the app's HUD,
// which the viewer's callback builds in it.
package cn.quanozo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class QuanoZoViewerActivity extends Activity {

    private View hudView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        QuanoZoViewer.setActivity(this);
        BookViewerCallback callback = QuanoZoViewer.getBookViewerCallback();
        if (callback != null) {
            hudView = callback.getHudView(root);
        }
    }

    @Override
    protected void onDestroy() {
        if (QuanoZoViewer.getActivity() == this) {
            QuanoZoViewer.setActivity(null);
        }
        super.onDestroy();
    }

    public View getHudView() {
        return hudView;
    }
}
