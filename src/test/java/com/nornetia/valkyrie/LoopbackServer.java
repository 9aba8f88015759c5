package com.nornetia.valkyrie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.shadows.ShadowLog;

/**
 * The tests' HTTP server on 127.0.0.1, and Unity's log. Port 80 answers mobileupdate.example, and
 * with it HTTPS on 443 by the certificate in loopback.p12, which surefire gives the tests as trust store.
 */
public class LoopbackServer {
	/** One request as the server saw it. */
	public static class Hit {
		/**
		 * range is the raw Range header, or null when absent; body is the request body decoded as
		 * UTF-8.
		 */
		public String method, path, range, body;
		public boolean secure;
	}

	/**
	 * Handler threads add to this while tests read it. hits(path) locks the list while copying,
	 * because iterating a synchronized list needs the lock held by hand.
	 */
	public final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
	/** Milliseconds to wait after each 1 KiB of a body, to keep a download running. */
	public volatile int chunkDelayMs = 0;
	/**
	 * Maps an exact request path, query excluded, to {Integer status, byte[] body}; a later route
	 * for the same path replaces the earlier one.
	 */
	private final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
	private final HttpServer server;
	private HttpsServer tls;

	public LoopbackServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A single context at "/" receives every path; handle does the routing itself.
		server.createContext("/", this::handle);
		server.start();
		if (port == 80) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			// The same password opens the key store and its key.
			store.load(LoopbackServer.class.getResourceAsStream("/loopback.p12"), "loopback".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "loopback".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the context use the platform
			// defaults.
			context.init(keys.getKeyManagers(), null, null);
			tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(context));
			tls.createContext("/", this::handle);
			tls.start();
		}
	}

	public LoopbackServer route(String path, int status, String body) {
		return route(path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	public LoopbackServer route(String path, int status, byte[] body) {
		routes.put(path, new Object[] { status, body });
		return this;
	}

	public String url(String path) {
		// Always an HTTP URL on the plain listener, even when the server also serves HTTPS.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<Hit> hits(String path) {
		List<Hit> found = new ArrayList<Hit>();
		synchronized (hits) {
			for (Hit hit : hits) {
				if (hit.path.equals(path)) found.add(hit);
			}
		}
		return found;
	}

	public void stop() {
		server.stop(0);
		// tls is only created for port 80.
		if (tls != null) tls.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Hit hit = new Hit();
		hit.method = exchange.getRequestMethod();
		hit.secure = exchange instanceof HttpsExchange;
		hit.path = exchange.getRequestURI().getPath();
		hit.range = exchange.getRequestHeaders().getFirst("Range");
		// Reads the whole request body before answering, so Hit.body holds what a POST sent.
		hit.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		hits.add(hit);
		Object[] route = routes.get(hit.path);
		int status = route == null ? 404 : (Integer) route[0];
		byte[] body = route == null ? new byte[0] : (byte[]) route[1];
		int from = 0;
		// Only 200 routes honour Range, so a 404 never becomes a 206.
		if (status == 200 && hit.range != null && hit.range.startsWith("bytes=")) {
			// Takes the digits between "bytes=" and '-', so "bytes=3000-" gives 3000. Any range
			// end is ignored, and the body is always served to its end.
			from = Integer.parseInt(hit.range.substring(6, hit.range.indexOf('-')));
			status = 206;
		}
		try {
			if ("HEAD".equals(hit.method)) {
				// A length of -1 sends headers with no body, as HEAD requires.
				exchange.sendResponseHeaders(status, -1);
				return;
			}
			// Passing 0 would switch to chunked encoding, so an empty remainder is sent as -1 (no
			// body).
			exchange.sendResponseHeaders(status, body.length - from == 0 ? -1 : body.length - from);
			OutputStream out = exchange.getResponseBody();
			// Example: from 3000 of 10000 bytes, this writes six 1024-byte chunks and then one of
			// 856 bytes.
			for (int i = from; i < body.length; i += 1024) {
				out.write(body, i, Math.min(1024, body.length - i));
				// Flushing each chunk lets the client report progress before the next chunk is
				// sent.
				out.flush();
				// chunkDelayMs is read again for every chunk, so a change takes effect
				// mid-transfer.
				if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			// Runs on every path, including the early return for HEAD and a client that
			// disconnects.
			exchange.close();
		}
	}

	/** The last message Unity got for "object.method", or null. */
	public static String unity(String objectMethod) {
		String found = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Messages are logged as "object.method payload". Matching the trailing space keeps a
			// longer method name from matching, and later entries overwrite earlier ones, so the
			// last message wins.
			if (item.msg.startsWith(objectMethod + " ")) found = item.msg.substring(objectMethod.length() + 1);
		}
		return found;
	}

	/** Runs the main looper, its clock in step, until Unity gets "object.method" or the time is up; answers the message. */
	public static String awaitUnity(String objectMethod, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		String found;
		while ((found = unity(objectMethod)) == null && System.currentTimeMillis() < end) {
			// idleFor advances the looper's clock 20 ms and runs what is due; the real sleep gives
			// worker threads time to post results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return found;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// Checked once more so that a condition which turned true on the final pass still counts.
		return condition.getAsBoolean();
	}
}
