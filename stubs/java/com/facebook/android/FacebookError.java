/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK: an unchecked
 * error carrying the Graph API's error message (the app reads only getMessage()).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
