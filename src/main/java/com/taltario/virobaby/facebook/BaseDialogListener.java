/*
 * Gives Facebook dialogs a shared failure path: both error callbacks log the message and stack
 * trace at error level under one tag, and a cancel leaves only a debug line.
 */
package com.taltario.virobaby.facebook;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.taltario.qtalk.util.Log;

/**
 * A DialogListener that only logs errors and cancels; subclasses handle onComplete.
 */
public abstract class BaseDialogListener implements DialogListener {

	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "dialog: " + e.getMessage(), e);
	}

	public void onError(DialogError e) {
		Log.e(TAG, "dialog: " + e.getMessage(), e);
	}

	public void onCancel() {
		Log.d(TAG, "dialog canceled");
	}
}
