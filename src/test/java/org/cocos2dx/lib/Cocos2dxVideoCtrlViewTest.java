/*
 * Checks that after a real Cocos2dxActivity is set up, updating Cocos2dxVideoCtrlView's state and
 * giving it a size shows its back button, while the progress bar stays hidden.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Cocos2dxVideoCtrlViewTest {
    @Test
    public void showingTheHudShowsItsControlsButNotLoadingOrError() {
        Cocos2dxActivity activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        Cocos2dxVideoCtrlView view = new Cocos2dxVideoCtrlView(activity, 1);
        View back = view.findViewById(R.id.back_btn);
        // Before any update or size, the back button is hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());

        view.updateView(new Cocos2dxVideoCtrlView.ViewInfo(0, true, true, ""));
        // Places the view at 0,0 with a size of 640 × 360.
        view.setRect(0, 0, 640, 360);

        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
    }
}
