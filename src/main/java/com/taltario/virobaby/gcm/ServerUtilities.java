package com.taltario.virobaby.gcm;

import static com.taltario.virobaby.gcm.CommonUtilities.SERVER_URL;
import static com.taltario.virobaby.gcm.CommonUtilities.TAG;
import static com.taltario.virobaby.gcm.CommonUtilities.displayMessage;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Registers and unregisters the device's GCM id on the app server (SERVER_URL), posting the
 * form field regId. Blocking: call it off the UI thread.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 3;
	private static final int BACKOFF_MILLI_SECONDS = 500;
	private static final Random random = new Random();

	/**
	 * Posts the id, retrying with a doubling backoff. On success the device is marked registered
	 * on the server; returns whether it worked.
	 */
	public static boolean register(final Context context, final String regId) {
		Log.d(TAG, "registering device (regId = " + regId + ")");
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(BACKOFF_MILLI_SECONDS);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				post(SERVER_URL, regId);
				GCMRegistrar.setRegisteredOnServer(context, true);
				displayMessage(context, context.getString(R.string.server_registered));
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Failed to register on attempt " + i, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		displayMessage(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));
		return false;
	}

	/**
	 * Removes the id from the server (the unregister path beside SERVER_URL's register path), once.
	 * The device counts as off the server either way.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.d(TAG, "unregistering device (regId = " + regId + ")");
		try {
			post(SERVER_URL.replace("/register/", "/unregister/"), regId);
			displayMessage(context, context.getString(R.string.server_unregistered));
		} catch (IOException e) {
			displayMessage(context, context.getString(R.string.server_unregister_error, e.getMessage()));
		}
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static void post(String endpoint, String regId) throws IOException {
		byte[] body = (CommonUtilities.TAG_REG_ID + "=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			conn.disconnect();
		}
	}
}
