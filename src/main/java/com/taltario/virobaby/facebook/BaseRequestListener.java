/*
 * Gives Facebook requests one failure path: each of the four exception callbacks logs the message
 * and stack trace at error level under one tag, and nothing else follows.
 */
package com.taltario.virobaby.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.taltario.qtalk.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A RequestListener that only logs failures; subclasses handle onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	private static final String TAG = "Facebook";

	/**
	 * The state passed with the request is ignored, so these logs can't tell requests apart.
	 */
	public void onFacebookError(FacebookError e, final Object state) {
		Log.e(TAG, e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Log.e(TAG, e.getMessage(), e);
	}

	public void onIOException(IOException e, final Object state) {
		Log.e(TAG, e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e(TAG, e.getMessage(), e);
	}
}
