/*
 * EditText that reports the Back key release to a registered OnEditTextImeBackListener, together
 * with the current text, before the input method handles it.
 */
package com.ixtadex.aicn.chatservice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText made available to detect key events when the keyboard is showing.
 */
public class EditTextBackEvent extends EditText {

	private OnEditTextImeBackListener imeBackListener;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Fires only on ACTION_UP, so one press reports once; with no listener set, the event
		// simply passes on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (imeBackListener != null) {
				imeBackListener.onImeBack(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		imeBackListener = listener;
	}
}
