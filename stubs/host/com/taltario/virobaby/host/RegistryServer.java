/*
 * Stand-in for the app's registration servers (registry.example, server.example; both resolve to
 * 127.0.0.1 through stubs/hosts): a small HTTP server on 127.0.0.1 that records every POST (path
 * and body), prints it as "registry: POST /path body" and answers 200 with an empty body.
 */
package com.taltario.virobaby.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RegistryServer {

	/** One recorded POST. */
	public static final class Post {
		public final String path;
		public final String body;

		Post(String path, String body) {
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return "POST " + path + " " + body;
		}
	}

	private final HttpServer mServer;
	private final List<Post> mPosts = new ArrayList<Post>();

	/** Starts serving on 127.0.0.1:port (the app's URLs name port 80). */
	public RegistryServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if ("POST".equals(exchange.getRequestMethod())) {
				Post post = new Post(exchange.getRequestURI().getPath(), body);
				Launcher.report("registry: " + post);
				synchronized (mPosts) {
					mPosts.add(post);
					mPosts.notifyAll();
				}
			}
			exchange.sendResponseHeaders(200, -1);
		} finally {
			exchange.close();
		}
	}

	/** Every POST so far, oldest first. */
	public List<Post> posts() {
		synchronized (mPosts) {
			return new ArrayList<Post>(mPosts);
		}
	}

	/** Waits up to timeoutMs for a POST to path; the first one, or null. */
	public Post awaitPost(String path, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (mPosts) {
			while (true) {
				for (Post post : mPosts) {
					if (post.path.equals(path)) {
						return post;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				mPosts.wait(left);
			}
		}
	}

	public void stop() {
		mServer.stop(0);
	}
}
