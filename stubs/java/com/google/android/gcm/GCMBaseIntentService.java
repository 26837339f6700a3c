/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library (gcm.jar), with only the
 * members the app uses. An IntentService that turns the push service's REGISTRATION and RECEIVE
 * intents into onRegistered / onUnregistered / onMessage calls on its worker thread, keeping the
 * stored registration id in step.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GCMBaseIntentService extends IntentService {

	/** Running instances by class name, so an answer reaches a service that is already up. */
	private static final Map<String, GCMBaseIntentService> sRunning = new ConcurrentHashMap<String, GCMBaseIntentService>();
	private static int sStartId = 1000;

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * Hands a push-service intent to the service className: to the running instance if there is
	 * one, else through Context.startService.
	 */
	public static void runIntentInService(Context context, Intent intent, String className) {
		intent.setComponent(new ComponentName(context.getPackageName(), className));
		GCMBaseIntentService running = sRunning.get(className);
		if (running != null) {
			int startId;
			synchronized (sRunning) {
				startId = ++sStartId;
			}
			running.onStartCommand(intent, 0, startId);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sRunning.put(getClass().getName(), this);
	}

	@Override
	public void onDestroy() {
		sRunning.remove(getClass().getName(), this);
		super.onDestroy();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String old = GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
