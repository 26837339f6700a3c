/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: the failure of a
 * dialog's web page. The stand-in dialogs show no page, so none is ever raised; the app only reads
 * getMessage().
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
