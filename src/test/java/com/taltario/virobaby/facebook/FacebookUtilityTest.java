/*
 * Takes FacebookUtility through sign-in, a photo upload, sign-out and a refused upload. Every
 * callback is recorded as a line of text in a queue, and next reads that queue with a ten-second
 * limit. Each step asserts the line its action produces, in order. A second instance built on the
 * same activity checks whether the session outlives the instance that made it.
 */
package com.taltario.virobaby.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.taltario.virobaby.interfaces.IFacebookCB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, the kept session, a photo upload and sign-out, as NativeController drives FacebookUtility. */
@RunWith(RobolectricTestRunner.class)
public class FacebookUtilityTest {

	/**
	 * Callbacks may come from other threads; the blocking queue hands them to the test in arrival
	 * order.
	 */
	private final BlockingQueue<String> mCalls = new LinkedBlockingQueue<String>();

	private final IFacebookCB mCB = new IFacebookCB() {
		public void onLogin(String result) {
			mCalls.add("login " + result);
		}

		public void onLogOut(String result) {
			mCalls.add("logout " + result);
		}

		public void onUploadPhoto(String photo_id, boolean result) {
			mCalls.add("upload " + result + " " + photo_id);
		}

		public void onRequest(String result) {
			mCalls.add("request " + result);
		}
	};

	/**
	 * Null if nothing arrives within ten seconds, which then fails the comparison that uses it.
	 */
	private String next() throws InterruptedException {
		return mCalls.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void loginUploadLogout() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).create().get();
		FacebookUtility fb = new FacebookUtility(act, mCB);
		assertFalse(fb.isLogin());
		fb.login();
		// Login completes through the main looper, so idling it runs those posted steps before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("login You have logged in!", next());
		// A fresh instance with no callback still sees the session, so the login is kept outside
		// the object that made it.
		assertTrue(new FacebookUtility(act, null).isLogin());

		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A JPEG of the same bitmap at quality 100, which the posted file must equal byte for
		// byte.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		fb.uploadPhoto(bitmap, "first smile");
		String upload = next();
		assertTrue(upload, upload.startsWith("upload true "));
		// The text after the prefix is a JSON object whose id names the stored file.
		String id = new JSONObject(upload.substring("upload true ".length())).getString("id");
		// Uploads are expected as files named by that id, in facebook_uploads on external storage.
		File posted = new File(new File(Environment.getExternalStorageDirectory(), "facebook_uploads"), id + ".jpg");
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(posted.toPath()));

		fb.logout();
		assertEquals("logout You have logged out! ", next());
		assertFalse(fb.isLogin());
		// Logout also clears the kept session, since a new instance no longer sees it.
		assertFalse(new FacebookUtility(act, null).isLogin());

		// the Graph refuses an upload without a session: reported as failed
		fb.uploadPhoto(bitmap, "again");
		// The callback receives false, with the error JSON as its text.
		assertTrue(next().startsWith("upload false {\"error\""));
	}
}
