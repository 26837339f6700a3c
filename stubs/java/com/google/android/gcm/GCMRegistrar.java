/*
 * Stand-in for GCMRegistrar of Google's GCM client library (gcm.jar), with only the members the
 * app calls. No push service is reached: register() makes a registration id here and unregister()
 * drops it, and each answer goes to the app's <package>.GCMIntentService as a REGISTRATION intent,
 * the way the push service answers, through GCMBaseIntentService.runIntentInService.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final SecureRandom sRandom = new SecureRandom();

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the platform is too old for GCM (API 8). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest defines <package>.permission.C2D_MESSAGE
	 * and declares the <package>.GCMIntentService that receives the answers.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		ComponentName service = new ComponentName(context.getPackageName(), serviceClassName(context));
		try {
			pm.getServiceInfo(service, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + service.getClassName() + " in the manifest");
		}
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Asks for a registration id. The answer (a new id) reaches GCMIntentService later, from the
	 * main looper, as the push service's answer would.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + String.join(",", senderIds));
		byte[] raw = new byte[48];
		sRandom.nextBytes(raw);
		String regId = "APA91b" + Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		Intent answer = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.putExtra(EXTRA_REGISTRATION_ID, regId);
		answer(context, answer);
	}

	/** Drops the registration; GCMIntentService hears onUnregistered with the old id. */
	public static void unregister(Context context) {
		Log.v(TAG, "Unregistering app " + context.getPackageName());
		Intent answer = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		answer(context, answer);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		Log.v(TAG, "Setting registered on server status as: " + flag);
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Releases what the registrar holds for the context; the stand-in holds nothing. */
	public static void onDestroy(Context context) {
		Log.v(TAG, "onDestroy");
	}

	/** Stores the id (or clears it with ""), returning the one it replaces. */
	static String setRegistrationId(Context context, String regId) {
		SharedPreferences prefs = prefs(context);
		String old = prefs.getString(PROPERTY_REG_ID, "");
		prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
		return old;
	}

	static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static void answer(final Context context, final Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GCMBaseIntentService.runIntentInService(context, intent, serviceClassName(context));
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
