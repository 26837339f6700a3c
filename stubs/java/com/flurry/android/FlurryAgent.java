/*
 * Stand-in for FlurryAgent of the Flurry Analytics SDK, with only the members the app calls.
 * Nothing is sent anywhere: sessions are counted per started context, and each event is written
 * to the log (tag "FlurryAgent") with its parameters, marked "(no session)" outside a session.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static String sApiKey = null;
	private static int sActiveContexts = 0;
	private static long sSessionStart = 0;
	private static int sEventCount = 0;

	private FlurryAgent() {
	}

	/** Starts a session with the API key, or joins the running one for another context. */
	public static synchronized void onStartSession(Context context, String apiKey) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("Api key not specified");
		}
		if (sActiveContexts++ == 0) {
			sApiKey = apiKey;
			sSessionStart = System.currentTimeMillis();
			sEventCount = 0;
			Log.i(TAG, "session started, key " + apiKey);
		}
	}

	/** Leaves the session; the last context to leave ends it. */
	public static synchronized void onEndSession(Context context) {
		if (sActiveContexts == 0) {
			Log.w(TAG, "onEndSession without a session");
			return;
		}
		if (--sActiveContexts == 0) {
			Log.i(TAG, "session ended after " + (System.currentTimeMillis() - sSessionStart) + " ms, " + sEventCount + " events");
			sApiKey = null;
		}
	}

	public static void onEvent(String eventId) {
		onEvent(eventId, null);
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
		String event = "event " + eventId + " " + (parameters == null ? "{}" : parameters);
		if (sApiKey == null) {
			Log.i(TAG, event + " (no session)");
			return;
		}
		sEventCount++;
		Log.i(TAG, event);
	}
}
