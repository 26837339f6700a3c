/*
 * Checks push registration end to end. It binds GCMIntentService and gives it a callback that
 * turns each event into a line in a queue. It then registers, receives a push, unregisters, and
 * finally registers with no server running. A RegistryServer on port 80 receives the posts sent
 * after registering and unregistering, and their bodies are compared with the id GCMRegistrar
 * holds. The callback is set before register, because the registered line is the first thing read.
 */
package com.taltario.virobaby.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.taltario.virobaby.GCMIntentService;
import com.taltario.virobaby.host.RegistryServer;

import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push registration as NativeController joins it: the bound GCMIntentService gets the controller's
 * IGCMCallback, GCMRegistrar.register answers through the service, and the id reaches the app server.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

	/**
	 * Filled by the callback, which may run on the main looper or on a service thread.
	 */
	private final BlockingQueue<String> mCalls = new LinkedBlockingQueue<String>();

	private String next() throws InterruptedException {
		// Runs whatever is posted to the main looper first, so callbacks delivered there are
		// queued before polling.
		shadowOf(Looper.getMainLooper()).idle();
		return mCalls.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void registersUnregistersAndGivesUpWithoutServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Created directly rather than started; onBind returns a LocalBinder, and the service it
		// gives is handed the callback.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		((GCMIntentService.LocalBinder) service.onBind(new Intent(app, GCMIntentService.class))).getService().setCallBack(new IGCMCallback() {
			public void onMessage(Context context, Intent intent) {
				mCalls.add("message " + intent.getStringExtra("alert"));
			}

			public void onRegistered(String deviceToken) {
				mCalls.add("registered " + deviceToken);
			}

			public void onUnregistered(String deviceToken) {
				mCalls.add("unregistered " + deviceToken);
			}
		});
		// These checks throw if the device or manifest cannot use GCM, so they run before anything
		// else.
		GCMRegistrar.checkDevice(app);
		GCMRegistrar.checkManifest(app);
		// No id is stored yet, shown as an empty string.
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		RegistryServer registry = new RegistryServer(80);
		try {
			GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
			String registered = next();
			String regId = GCMRegistrar.getRegistrationId(app);
			assertEquals("registered " + regId, registered);
			// The body is the form-encoded id: URLEncoder escapes characters such as a colon,
			// which becomes %3A.
			assertEquals("regId=" + URLEncoder.encode(regId, "UTF-8"), registry.awaitPost("/1/rest/register/gcm", 10000).body);
			// The server flag may be set only after the post has been answered, so this polls up
			// to 50 times at 100 ms, five seconds, before asserting.
			for (int i = 0; i < 50 && !GCMRegistrar.isRegisteredOnServer(app); i++) {
				Thread.sleep(100);
			}
			assertTrue(GCMRegistrar.isRegisteredOnServer(app));

			// A push is delivered as the receive intent would deliver it, through the service's
			// static entry point.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "baby cries");
			GCMBaseIntentService.runIntentInService(app, push, GCMIntentService.class.getName());
			assertEquals("message baby cries", next());

			// unregistering hands the old id to the callback and removes it from the server
			GCMRegistrar.unregister(app);
			assertEquals("unregistered " + regId, next());
			assertEquals("regId=" + URLEncoder.encode(regId, "UTF-8"), registry.awaitPost("/1/rest/unregister/gcm", 10000).body);
			// After unregistering, the stored id is empty again.
			assertEquals("", GCMRegistrar.getRegistrationId(app));
		} finally {
			registry.stop();
		}
		// with no server every attempt fails: not registered on the server
		assertFalse(ServerUtilities.register(app, "APA91bX"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
