/*
 * Lets the Cocos2d-x JavaScript side pick a date through a native DatePickerDialog. showDatePicker
 * opens the dialog on the UI thread, preset to today. When a date is set, it formats it as
 * year-MM-DD and emits it to window.GlobalEventCenter as a datepicker event on the GL thread.
 */
package com.tencent.abcmouse.widget;

import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;


import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class DatePickerUtils {

    private static final String TAG = "DatePickerUtils";

    private static Cocos2dxActivity sCocos2dxActivity;

    static {
        sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
    }

    public static void showDatePicker(){
        // Does nothing when Cocos2dxHelper has no activity, so neither a dialog nor an event
        // results.
        if(Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(Cocos2dxHelper.getActivity() ,new DatePickerDialog.OnDateSetListener(){

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Log.i(TAG, "onDateSet() year=" + year + " month=" + (month+1) + "  day=" + day);

                            String sMouth = (month + 1) + "";
                            String sDay = day + "";

                            // DatePicker months are 0-based, so month < 9 means a one-digit month
                            // after adding 1; month 2 and day 5 give -03-05, and month 10 and day
                            // 12 give -11-12.
                            String date = year + "-" + (month < 9 ? ("0" + sMouth) : sMouth) + "-" + (day < 10 ? ("0" + sDay) : sDay);

                            // The JavaScript call is posted to the GL thread rather than made on
                            // the UI thread that calls onDateSet.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(
                                            "window.GlobalEventCenter.emit('datepicker','" + date + "')");
                                }
                            });

                        }
                    },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });
        }
    }
}
