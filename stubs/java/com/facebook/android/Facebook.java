/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK, with only the
 * members the app uses. No network: authorize() signs in (the user accepts at once) with a made-up access token, and
 * the Graph requests that AsyncFacebookRunner makes are answered here from a small in-memory graph
 * (the user "me", and every object posted to one of its edges). A posted "picture" byte[] (a photo
 * upload) is written to facebook_uploads/<id>.jpg on external storage. Answers are the Graph
 * API's JSON text: {"id": ...} for a post, {"error": {"message", "type"}} for a bad request.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private static final long SESSION_SECONDS = 60L * 24 * 3600;
	private static final String USER_ID = "100000000000001";
	private static final SecureRandom sRandom = new SecureRandom();

	/** The stand-in Graph: every object by id. */
	private static final Map<String, JSONObject> sGraph = new HashMap<String, JSONObject>();
	private static long sNextId = 10150000000000000L;

	private final String mAppId;
	private volatile String mAccessToken = null;
	private volatile long mAccessExpires = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		if (appId == null) {
			throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
		}
		mAppId = appId;
	}

	/**
	 * The login dialog accepts at once: the session gets a new access token valid for 60 days and
	 * the listener hears onComplete.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		byte[] raw = new byte[24];
		sRandom.nextBytes(raw);
		StringBuilder token = new StringBuilder(mAppId).append('|');
		for (byte b : raw) {
			token.append(String.format("%02x", b));
		}
		setAccessToken(token.toString());
		setAccessExpires(System.currentTimeMillis() + SESSION_SECONDS * 1000);
		// The user accepts the login dialog once it has shown, after this call has returned.
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(new Bundle()));
	}

	/**
	 * The user accepts the dialog at once: a wall post is made on "me/feed" and its id comes back
	 * as "post_id". Without a session the dialog fails with an OAuth error.
	 */
	public void dialog(Context context, String action, DialogListener listener) {
		try {
			JSONObject answer = new JSONObject(request("me/feed", new Bundle(), "POST"));
			if (answer.has("error")) {
				JSONObject error = answer.getJSONObject("error");
				listener.onFacebookError(new FacebookError(error.getString("message")));
				return;
			}
			Bundle values = new Bundle();
			values.putString("post_id", answer.getString("id"));
			listener.onComplete(values);
		} catch (IOException | JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()));
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Ends the session; the Graph answers "true". */
	String logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/** One Graph request, answered as the Graph API would (JSON text). */
	String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		try {
			if (!isSessionValid()) {
				return error("Error validating access token: The session is invalid because the user logged out.", "OAuthException", 190);
			}
			synchronized (sGraph) {
				if ("POST".equals(httpMethod) && graphPath.startsWith("me/")) {
					String id = String.valueOf(sNextId++);
					JSONObject object = new JSONObject().put("id", id).put("from", USER_ID);
					for (String key : params.keySet()) {
						Object value = params.get(key);
						if (value instanceof byte[]) {
							object.put(key, save(id, (byte[]) value).getPath());
						} else if (value != null) {
							object.put(key, value.toString());
						}
					}
					sGraph.put(id, object);
					return new JSONObject().put("id", id).toString();
				}
				if (!"POST".equals(httpMethod) && "me".equals(graphPath)) {
					return new JSONObject().put("id", USER_ID).put("name", "Stand-in User").toString();
				}
				if (!"POST".equals(httpMethod) && sGraph.containsKey(graphPath)) {
					return sGraph.get(graphPath).toString();
				}
			}
			return error("Unsupported " + httpMethod.toLowerCase() + " request.", "GraphMethodException", 100);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static File save(String id, byte[] data) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "facebook_uploads");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File file = new File(dir, id + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	private static String error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code)).toString();
	}
}
