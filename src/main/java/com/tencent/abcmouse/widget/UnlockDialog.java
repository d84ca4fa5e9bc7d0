/*
 * A full-screen numeric keypad that stays hidden until someone solves a small multiplication sum.
 * Each time it is made VISIBLE, setRandomText picks two factors from 1 to 9 and shows them as
 * formal Chinese numerals. Keypad presses go through onClick into calculate, which keeps up to
 * three digits. A correct answer, whether typed or confirmed, calls the registered
 * ISuccessCallback, hides the view and plays a sound. A wrong confirm clears the entry and plays
 * the other sound.
 */
package com.tencent.abcmouse.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.audio.ArmAudioPlayerController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UnlockDialog extends RelativeLayout implements View.OnClickListener{

	/**@method:方法初始化***/
	public UnlockDialog(Context context) {
		super(context);
		initView(context);
	}

	public UnlockDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}


	public UnlockDialog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public UnlockDialog(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initView(context);
	}



	/**@method：控件定义***/
	private TextView iv_title,tv_subject, tv_result;
	private ImageView iv_back_btn, iv_btn_0, iv_btn_1, iv_btn_2,
						iv_btn_3, iv_btn_4, iv_btn_5, iv_btn_6,
						iv_btn_7, iv_btn_8, iv_btn_9, iv_btn_clear,
						iv_btn_confirm;

	/**
	 * Called from every constructor. Inflating with attachToRoot true puts the layout inside this
	 * view, which is why the findViewById calls that follow work on this.
	 */
	private void initView(Context context)
	{
		// The font is read from assets on every construction and applied to the title, question
		// and answer text.
		Typeface tf1 = Typeface.createFromAsset(context.getAssets(), "fonts/ABCmouse-medium.ttf");
		
		LayoutInflater.from(context).inflate(R.layout.unlock_dialog_layout, this, true);

		iv_title = (TextView) findViewById(R.id.title);
		iv_back_btn = (ImageView) findViewById(R.id.back_btn);
		tv_subject = (TextView) findViewById(R.id.subject);
		tv_result = (TextView) findViewById(R.id.result);

		iv_btn_0 = (ImageView) findViewById(R.id.btn_0);
		iv_btn_1 = (ImageView) findViewById(R.id.btn_1);
		iv_btn_2 = (ImageView) findViewById(R.id.btn_2);
		iv_btn_3 = (ImageView) findViewById(R.id.btn_3);
		iv_btn_4 = (ImageView) findViewById(R.id.btn_4);
		iv_btn_5 = (ImageView) findViewById(R.id.btn_5);
		iv_btn_6 = (ImageView) findViewById(R.id.btn_6);
		iv_btn_7 = (ImageView) findViewById(R.id.btn_7);
		iv_btn_8 = (ImageView) findViewById(R.id.btn_8);
		iv_btn_9 = (ImageView) findViewById(R.id.btn_9);
		iv_btn_clear = (ImageView) findViewById(R.id.btn_clear);
		iv_btn_confirm = (ImageView) findViewById(R.id.btn_confirm);
		
		iv_title.setTypeface(tf1);
		tv_subject.setTypeface(tf1);
		tv_result.setTypeface(tf1);

		iv_back_btn.setOnClickListener(this);
		iv_btn_0.setOnClickListener(this);
		iv_btn_1.setOnClickListener(this);
		iv_btn_2.setOnClickListener(this);
		iv_btn_3.setOnClickListener(this);
		iv_btn_4.setOnClickListener(this);
		iv_btn_5.setOnClickListener(this);
		iv_btn_6.setOnClickListener(this);
		iv_btn_7.setOnClickListener(this);
		iv_btn_8.setOnClickListener(this);
		iv_btn_9.setOnClickListener(this);
		iv_btn_clear.setOnClickListener(this);
		iv_btn_confirm.setOnClickListener(this);

	}

	/**
	 * Stores the factors in randomNum1 and randomNum2, which the answer checks later multiply.
	 */
	private void setRandomText() {
		String num1, num2;
		 // 1 + 8*random lies in [1, 9), and rounding gives 1 to 9; for example 0.5 gives 5 and
		 // 0.95 gives 9, so every value is a key of NUM_CONSTANTS_MAP.
		 randomNum1 = Math.round(1+8*Math.random());
		 randomNum2 = Math.round(1+8*Math.random());

		// Randomly swaps which factor is shown first. The stored factors, and so the expected
		// product, stay the same.
		if (Math.floor(2*Math.random()) == 0) {
			num1 = NUM_CONSTANTS_MAP.get(randomNum1);
			num2 = NUM_CONSTANTS_MAP.get(randomNum2);
		} else {
			num1 = NUM_CONSTANTS_MAP.get(randomNum2);
			num2 = NUM_CONSTANTS_MAP.get(randomNum1);
		}
		
		tv_subject.setText(num1 + " X " + num2 + " =");
		// Clears any previous answer so each new question starts empty.
		tv_result.setText("");
	}

	long randomNum1, randomNum2;
	
	public final static String CORRECT_ANSWER_RING = "https://assets.example/artwork/sounds/ring/Quiz_correct_answer.mp3";
	public final static String INCORRECT_ANSWER_RING = "https://assets.example/artwork/sounds/ring/Quiz_incorrect_answer.mp3";

	/**
	 * Maps 1 to 9 onto formal Chinese numeral characters for display. It is wrapped unmodifiable,
	 * so callers cannot change it.
	 */
	public static final Map<Long, String> NUM_CONSTANTS_MAP;
	static {
		Map<Long, String> aMap = new HashMap<Long, String>();
		aMap.put(1L, "壹");
		aMap.put(2L, "贰");
		aMap.put(3L, "叁");
		aMap.put(4L, "肆");
		aMap.put(5L, "伍");
		aMap.put(6L, "陆");
		aMap.put(7L, "柒");
		aMap.put(8L, "捌");
		aMap.put(9L, "玖");
		NUM_CONSTANTS_MAP = Collections.unmodifiableMap(aMap);
	}


	/**
	 * Null is allowed; handleSuccess then only hides the view and plays the sound.
	 */
	private ISuccessCallback successCallback;

	public void setSuccessCallback(ISuccessCallback successCallback) {
		this.successCallback = successCallback;
	}

	public interface ISuccessCallback {
		void onSuccessCallbak();
	}

	@Override
	public void onClick(View v) {

		// The current answer is read once before the switch, and each branch works from this
		// snapshot.
		int length = tv_result.length();
		String result = tv_result.getText().toString();

		switch (v.getId()) {
			case R.id.back_btn:
					// Hiding through setVisibility(GONE) does not create a new question. Only
					// showing the view again does.
					this.setVisibility(GONE);
				break;
			case R.id.btn_0:
				calculate(length, result, "0");
				break;
			case R.id.btn_1:
				calculate(length, result, "1");
				break;
			case R.id.btn_2:
				calculate(length, result, "2");

				break;
			case R.id.btn_3:
				calculate(length, result, "3");

				break;
			case R.id.btn_4:
				calculate(length, result, "4");

				break;
			case R.id.btn_5:
				calculate(length, result, "5");
				break;
			case R.id.btn_6:
				calculate(length, result, "6");
				break;
			case R.id.btn_7:
				calculate(length, result, "7");
				break;
			case R.id.btn_8:
				calculate(length, result, "8");
				break;
			case R.id.btn_9:
				calculate(length, result, "9");
				break;
			case R.id.btn_clear:
				if (length > 0) {
					// Backspace removes the last digit and does nothing when the entry is empty.
					result = result.substring(0, result.length() - 1);
					tv_result.setText(result);
				}
				break;

			case R.id.btn_confirm:
				// Compares the typed text with the product as a decimal string; for 3 X 4, only
				// "12" matches.
				if (result.equalsIgnoreCase(String.valueOf(randomNum1 * randomNum2))) {
					handleSuccess();
				} else {
					tv_result.setText("");
					ArmAudioPlayerController.loadAndPlay(false, INCORRECT_ANSWER_RING, false, 0.8F);
				}
				break;
		}
	}

	/**
	 * Adds a digit only while fewer than three are shown, which is enough for the largest product,
	 * 81.
	 */
	private void calculate(int length, String result, String digit) {
		if (length < 3) {
			// A lone "0" is replaced rather than extended, so "0" then "7" gives "7" and not "07".
			if (!(result.equalsIgnoreCase("0"))) {
				result += digit;
			} else {
				result = digit;
			}
			tv_result.setText(result);

			// Success fires as soon as the digits match, without confirm; for 3 X 4, pressing 1
			// then 2 gives "12" and succeeds.
			if (result.equalsIgnoreCase(String.valueOf(randomNum1 * randomNum2))) {
				handleSuccess();
			}
		}
	}

	private void handleSuccess() {
		// The callback runs before the view is hidden and before the sound starts.
		if (successCallback != null)
			successCallback.onSuccessCallbak();
		this.setVisibility(GONE);
		ArmAudioPlayerController.loadAndPlay(false, CORRECT_ANSWER_RING, false, 0.8F);
	}

	@Override
	public void setVisibility(int visibility) {
		// Every call with VISIBLE makes a new question, even if the view is already visible.
		if (visibility == VISIBLE)
			setRandomText();
		super.setVisibility(visibility);
	}
}
