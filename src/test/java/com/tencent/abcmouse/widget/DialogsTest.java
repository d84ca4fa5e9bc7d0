/*
 * Drives the app's dialogs one after another on the activity that AppStarter starts: the unlock
 * check, the continue-study dialog, the error dialog, and the date picker that the game opens
 * through the Cocos bridge. Each callback appends a word to heard, and one list compare then
 * checks which callbacks fired and in what order. Dialogs are read back with
 * ShadowDialog.getLatestDialog, so each must be opened before its buttons are clicked.
 */
package com.tencent.abcmouse.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.SentToGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's dialogs on the started app's screen: each opens and answers its caller. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class DialogsTest {
    /**
     * Shared by all the callbacks; because the list keeps order, the final compare also checks
     * their sequence, and it proves that "close" and "back" were never heard.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void eachDialogOpensAndAnswersItsCaller() throws Exception {
        Activity activity = AppStarter.<Activity>start().get();

        // the parent check: a wrong product is refused, the right one lets the parent through
        UnlockDialog unlock = new UnlockDialog(activity);
        // UnlockDialog is a view, not a Dialog: it is added to the activity's content and shown by
        // setting its visibility.
        activity.addContentView(unlock, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        unlock.setSuccessCallback(() -> heard.add("unlocked"));
        unlock.setVisibility(View.VISIBLE);
        // The subject is split on spaces, with the numerals at tokens 0 and 2; number() maps each
        // back to its value.
        String[] question = ((TextView) unlock.findViewById(R.id.subject)).getText().toString().split(" ");
        long product = number(question[0]) * number(question[2]);
        // A wrong answer comes first: if the numerals stand for 3 and 4, the product is 12 and
        // "13" is typed as clicks on btn_1 and btn_3.
        type(unlock, String.valueOf(product + 1));
        unlock.findViewById(R.id.btn_confirm).performClick();
        assertEquals("", ((TextView) unlock.findViewById(R.id.result)).getText().toString());
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertTrue(heard.isEmpty());
        // No confirm click follows; the next assertions expect the correct digits alone to fire
        // the callback and hide the view.
        type(unlock, String.valueOf(product));
        assertEquals("[unlocked]", heard.toString());
        assertEquals(View.GONE, unlock.getVisibility());

        new ContinueStudyDialog(activity).showDialog(activity, v -> heard.add("go"), v -> heard.add("close"));
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();

        ErrorDialog error = new ErrorDialog(activity);
        error.showDialog(d -> heard.add("shown"), d -> heard.add("dismissed"), v -> heard.add("retry"), v -> heard.add("back"), "");
        // The show listener runs on the looper, so it is run before the latest dialog is read.
        AppStarter.runLooper(50);
        Dialog shown = ShadowDialog.getLatestDialog();
        // A zero result means FLAG_NOT_FOCUSABLE is cleared, so the error window can take focus.
        assertEquals(0, shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertEquals(activity.getString(R.string.dialog_alert_net_error),
                ((TextView) shown.findViewById(R.id.error_tip_text)).getText().toString());
        shown.findViewById(R.id.retry_btn).performClick();
        // closeDialog fires the dismiss listener, which adds "dismissed" after "retry".
        error.closeDialog();
        AppStarter.runLooper(50);
        assertEquals("[unlocked, go, shown, retry, dismissed]", heard.toString());

        // the game's date picker: on the game's screen, the date picked sent to the game
        SentToGame game = new SentToGame();
        // Opens the picker the way the game's script does, by class path, method name and the
        // "()V" signature.
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/widget/DatePickerUtils", "showDatePicker", "()V");
        AppStarter.runLooper(50);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Context context = picker.getContext();
        // A dialog's context may be wrapped, for example by a theme wrapper, so base contexts are
        // followed until an Activity is reached.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(activity, context);
        // The month is zero-based: 2 is March, which is why the game receives 2024-03-05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        game.await("window.GlobalEventCenter.emit('datepicker','2024-03-05')");
    }

    /**
     * Reverse lookup in NUM_CONSTANTS_MAP from numeral to value, scanning every entry; an unknown
     * numeral fails the test with an AssertionError that names it.
     */
    private static long number(String numeral) {
        for (Map.Entry<Long, String> entry : UnlockDialog.NUM_CONSTANTS_MAP.entrySet()) {
            if (entry.getValue().equals(numeral)) {
                return entry.getKey();
            }
        }
        throw new AssertionError(numeral);
    }

    private static void type(UnlockDialog unlock, String digits) {
        int[] keys = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7,
                R.id.btn_8, R.id.btn_9};
        for (char digit : digits.toCharArray()) {
            // digit - '0' gives the key index, so '7' clicks btn_7; only the characters '0' to '9'
            // are valid here.
            unlock.findViewById(keys[digit - '0']).performClick();
        }
    }
}
