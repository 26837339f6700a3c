package com.taltario.virobaby;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.taltario.qtalk.util.Log;
import com.taltario.virobaby.gcm.CommonUtilities;
import com.taltario.virobaby.gcm.IGCMCallback;
import com.taltario.virobaby.gcm.ServerUtilities;

/**
 * Receives the GCM answers and messages on its worker thread. Each one is shown through
 * CommonUtilities.displayMessage and passed to the IGCMCallback set by the bound controller; a new
 * registration id is also registered on the app server, and an unregistration is sent there only
 * when the device is registered on the server.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	private final IBinder mBinder = new LocalBinder();
	private volatile IGCMCallback mCallBack = null;

	public class LocalBinder extends Binder {
		public GCMIntentService getService() {
			return GCMIntentService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setCallBack(IGCMCallback callback) {
		mCallBack = callback;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
		if (mCallBack != null) {
			mCallBack.onRegistered(registrationId);
		}
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
		if (mCallBack != null) {
			mCallBack.onUnregistered(registrationId);
		}
		// A failed server registration unregisters from GCM; that callback is ignored here.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.d(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "Received message");
		CommonUtilities.displayMessage(context, getString(R.string.gcm_message));
		if (mCallBack != null) {
			mCallBack.onMessage(context, intent);
		}
	}
}
