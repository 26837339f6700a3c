package com.taltario.virobaby.httpserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * A small HTTP/1.0 server in the style of NanoHTTPD 1.x. It listens on 127.0.0.1 only, answers
 * each request on its own daemon thread through serve(), and closes the socket after the answer.
 * Subclasses give the answers through serve().
 */
public abstract class NanoHTTPD {

	private final ServerSocket mServerSocket;
	private final Thread mListenThread;

	/**
	 * Starts listening at once. Port 0 takes any free port; getLocalPort() tells which. wwwroot is
	 * kept for the 1.x signature; serve() decides what is sent.
	 */
	public NanoHTTPD(int port, File wwwroot) throws IOException {
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		mListenThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = mServerSocket.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						}, "NanoHTTPD session");
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException e) {
					// stop() closed the server socket
				}
			}
		}, "NanoHTTPD");
		mListenThread.setDaemon(true);
		mListenThread.start();
	}

	public int getLocalPort() {
		return mServerSocket.getLocalPort();
	}

	/**
	 * Stops accepting; requests already being answered finish on their own threads.
	 */
	public void stop() {
		try {
			mServerSocket.close();
			mListenThread.join(1000);
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Answers one request. uri is the decoded path without the query; header names are lower
	 * case; parms holds the decoded query parameters; files is empty (no uploads are read).
	 */
	public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

	/**
	 * One answer: a status line such as "200 OK", a MIME type (none when null) and a body (empty
	 * when null).
	 */
	public static class Response {
		public String status;
		public String mimeType;
		public InputStream data;

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}
	}

	private void handle(Socket socket) {
		InputStream data = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			String[] request = line == null ? new String[0] : line.trim().split(" +");
			if (request.length < 2) {
				send(socket.getOutputStream(), new Response("400 Bad Request", "text/plain", null));
				return;
			}
			String uri = request[1];
			Properties parms = new Properties();
			int q = uri.indexOf('?');
			if (q >= 0) {
				decodeParms(uri.substring(q + 1), parms);
				uri = uri.substring(0, q);
			}
			Properties header = new Properties();
			while ((line = in.readLine()) != null && line.length() > 0) {
				int p = line.indexOf(':');
				if (p > 0) {
					header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
				}
			}
			Response r = serve(decode(uri), request[0], header, parms, new Properties());
			if (r == null) {
				r = new Response("500 Internal Server Error", "text/plain", null);
			}
			data = r.data;
			send(socket.getOutputStream(), r);
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the status line, Content-Type when known, Content-Length when the body's size is
	 * known (null, byte array or file), then the body; closing the socket ends any other body.
	 */
	private void send(OutputStream out, Response r) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.0 ").append(r.status).append("\r\n");
		if (r.mimeType != null) {
			head.append("Content-Type: ").append(r.mimeType).append("\r\n");
		}
		if (r.data == null || r.data instanceof ByteArrayInputStream || r.data instanceof FileInputStream) {
			head.append("Content-Length: ").append(r.data == null ? 0 : r.data.available()).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		if (r.data != null) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = r.data.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		out.flush();
	}

	private static void decodeParms(String query, Properties parms) {
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int e = pair.indexOf('=');
			if (e >= 0) {
				parms.put(decodeForm(pair.substring(0, e)), decodeForm(pair.substring(e + 1)));
			} else {
				parms.put(decodeForm(pair), "");
			}
		}
	}

	private static String decodeForm(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** Percent-decodes a path; a '+' in a path stays a '+'. */
	private static String decode(String path) {
		return decodeForm(path.replace("+", "%2B"));
	}
}
