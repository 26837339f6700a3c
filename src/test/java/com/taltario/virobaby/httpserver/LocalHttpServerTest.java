/*
 * Starts LocalHttpServer on port 0, so the system picks a free port. It then fetches an asset
 * page, a photo from external storage and a missing file over raw sockets, comparing the status
 * line, headers and bytes. get writes a minimal request and reads until the server closes the
 * connection, splitting the head from the body at the first blank line. After stop, connecting
 * must fail.
 */
package com.taltario.virobaby.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page server as the activity starts it: port 0, answering on a real loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {

	/** Sends one GET; returns {head, body}. */
	private static Object[] get(int port, String path) throws IOException {
		// Reading everything until end of stream depends on the server closing the connection
		// after each reply.
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			byte[] all = s.getInputStream().readAllBytes();
			// ISO-8859-1 maps each byte to one char, so an index into text is also a byte offset
			// into all.
			String text = new String(all, StandardCharsets.ISO_8859_1);
			// Adding 4 skips the CRLF CRLF separator; a head that ends at index 40 puts the body
			// at byte 44.
			int split = text.indexOf("\r\n\r\n") + 4;
			byte[] body = new byte[all.length - split];
			System.arraycopy(all, split, body, 0, body.length);
			return new Object[] {text.substring(0, split), body};
		}
	}

	@Test
	public void servesAssetsPhotosAndEmptyMisses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's MimeTypeMap starts empty, so the types that the head is checked for are
		// registered here.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		LocalHttpServer server = new LocalHttpServer(0, app);
		// The port actually bound, read back because 0 was asked for.
		int port = server.getLocalPort();
		try {
			byte[] page;
			try (InputStream in = app.getAssets().open("virocare/main/parent.html")) {
				page = in.readAllBytes();
			}
			// The bytes must equal the asset file despite the query string.
			Object[] r = get(port, "/virocare/main/parent.html?t=1");
			String head = (String) r[0];
			assertEquals("HTTP/1.0 200 OK", head.substring(0, head.indexOf("\r\n")));
			assertEquals(true, head.contains("Content-Type: text/html\r\n"));
			assertArrayEquals(page, (byte[]) r[1]);

			// a photo from the photo folder
			File photo = new File(new File(Environment.getExternalStorageDirectory(), "Mommy.Q"), "snapshot.png");
			photo.getParentFile().mkdirs();
			Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5});
			// The photo's absolute file path follows request_photo in the URL.
			r = get(port, "/virocare/main/request_photo" + photo.getPath());
			// The type comes from the png extension, and the length of 5 matches the file.
			assertEquals(true, ((String) r[0]).contains("Content-Type: image/png\r\nContent-Length: 5\r\n"));
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) r[1]);

			// the app answers a missing file with 200 and no body
			r = get(port, "/virocare/main/missing.html");
			assertEquals(true, ((String) r[0]).startsWith("HTTP/1.0 200 OK\r\n"));
			assertEquals(true, ((String) r[0]).contains("Content-Length: 0\r\n"));
			assertEquals(0, ((byte[]) r[1]).length);
		} finally {
			server.stop();
		}
		try {
			// A refused connection throws here, which is the expected outcome.
			new Socket("127.0.0.1", port).close();
			fail("still listening after stop");
		} catch (IOException expected) {
		}
	}
}
