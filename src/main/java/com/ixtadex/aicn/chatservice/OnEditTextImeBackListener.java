package com.ixtadex.aicn.chatservice;

/**
 * Told when the back key closes the keyboard of an EditTextBackEvent, with its current text.
 */
public interface OnEditTextImeBackListener {
	void onImeBack(EditTextBackEvent ctrl, String text);
}
