package com.tencent.abcmouse.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenFileDialogTest {
    @Rule
    public TemporaryFolder logs = new TemporaryFolder();

    @Test
    public void listsLogsAndFoldersAndHandsOnThePickedFile() throws Exception {
        logs.newFile("a.app.log");
        logs.newFile("b.txt");
        logs.newFolder("old");
        File picked = logs.newFile("old/c.wns.log");
        List<String> paths = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog dialog = OpenFileDialog.createDialog(0, activity, "logs", bundle -> paths.add(bundle.getString("path")),
                logs.getRoot().getPath() + "/", ".app.log;.wns.log", new HashMap<>());
        dialog.show();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals("[old, a.app.log]", names(list).toString());

        list.performItemClick(null, 0, 0);
        assertEquals("[" + OpenFileDialog.sRoot + ", .., c.wns.log]", names(list).toString());
        list.performItemClick(null, 2, 2);
        assertEquals("[" + picked.getAbsolutePath() + "]", paths.toString());
        assertFalse(dialog.isShowing());
    }

    private static List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        }
        return names;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
