/*
 * Lets any code subscribe to Facebook login and logout outcomes through two static listener lists;
 * whoever runs the login or logout notifies them through the matching on... method. Listeners stay
 * subscribed until removed.
 */
package com.taltario.virobaby.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide lists of Facebook login and logout listeners. Each on...() fires every listener
 * added and not yet removed, in the order they were added, on the caller's thread.
 */
public class SessionEvents {

	/**
	 * Copy-on-write: each loop walks a snapshot, so a listener may add or remove listeners while
	 * being notified, with the change applying from the next event.
	 */
	private static final List<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		// No duplicate check: a listener added twice is called twice per event.
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
