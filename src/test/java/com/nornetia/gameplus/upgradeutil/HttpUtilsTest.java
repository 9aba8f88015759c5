/*
 * Tests HttpUtils downloads and form posts against a LoopbackServer on a free port, under
 * Robolectric so that Android's Looper exists. Each request gets a Rec callback. Rec logs the
 * order of callbacks and checks that every progress and end callback ran on the main looper.
 * Rec.await pumps the main looper through LoopbackServer.await until a terminal callback fires.
 * JUnit builds a new instance for each test, so each test has its own server, which is stopped
 * afterwards.
 */
package com.nornetia.gameplus.upgradeutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.http.RequestParams;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.client.HttpRequest.HttpMethod;
import com.nornetia.valkyrie.LoopbackServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final LoopbackServer server;

	public HttpUtilsTest() throws Exception {
		// Port 0 lets the system pick a free port, and url() reads the real port back from the
		// bound address.
		server = new LoopbackServer(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Records the callbacks, and whether they all ran on the main thread. */
	static class Rec<T> extends RequestCallBack<T> {
		/**
		 * Gets "start " and then exactly one terminal word from end, so "start success" proves
		 * onStart ran before a single success.
		 */
		final StringBuilder log = new StringBuilder();
		/**
		 * Set last in end, so once await sees it, log, info and error are already filled.
		 */
		volatile boolean done;
		/**
		 * Starts true and is only ever ANDed, so a single callback off the main looper leaves it
		 * false for good.
		 */
		boolean main = true;
		long total, current;
		ResponseInfo<T> info;
		HttpException error;

		@Override
		public void onStart() {
			log.append("start ");
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			this.total = total;
			this.current = current;
			main &= Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onSuccess(ResponseInfo<T> info) {
			this.info = info;
			end("success");
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			this.error = error;
			end("failure");
		}

		@Override
		public void onStopped() {
			end("stopped");
		}

		void end(String what) {
			log.append(what);
			main &= Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}

		/**
		 * Fails the test if no terminal callback arrives within 10 s, or if any callback ran off
		 * the main thread.
		 */
		Rec<T> await() throws InterruptedException {
			assertTrue(LoopbackServer.await(() -> done, 10000));
			assertTrue(main);
			return this;
		}
	}

	@Test
	public void downloadWritesResumesFailsAndStops() throws Exception {
		byte[] body = new byte[10000];
		// A fixed seed gives the same 10000 bytes on every run; the server sends them as ten 1 KiB
		// chunks.
		new Random(1).nextBytes(body);
		server.route("/pkg", 200, body);
		File file = new File(tmp.getRoot(), "a.apk");
		Rec<File> fresh = new Rec<File>();
		new HttpUtils().download(server.url("/pkg"), file.getPath(), true, fresh);
		fresh.await();
		assertEquals("start success", fresh.log.toString());
		assertEquals(file, fresh.info.result);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(10000, fresh.total);
		assertEquals(10000, fresh.current);
		// The file did not exist yet, so the first request carried no Range header.
		assertNull(server.hits("/pkg").get(0).range);

		// a partial file asks for the rest and is appended to
		Files.write(file.toPath(), Arrays.copyOf(body, 3000));
		Rec<File> resumed = new Rec<File>();
		new HttpUtils().download(server.url("/pkg"), file.getPath(), true, resumed);
		resumed.await();
		// Hits build up over the test, so index 1 is this second request. The server turns a 200
		// route plus "bytes=3000-" into a 206 carrying the last 7000 bytes.
		assertEquals("bytes=3000-", server.hits("/pkg").get(1).range);
		assertEquals(206, resumed.info.statusCode);
		// Progress counts the whole file: 3000 bytes already on disk plus 7000 received gives
		// 10000.
		assertEquals(10000, resumed.current);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));

		Rec<File> missing = new Rec<File>();
		// "/none" has no route, so the server answers 404 with an empty body. The "2" suffix keeps
		// a.apk untouched.
		new HttpUtils().download(server.url("/none"), file.getPath() + "2", true, missing);
		assertEquals("start failure", missing.await().log.toString());
		assertEquals(404, missing.error.getExceptionCode());

		// a slow download cancelled midway stops without success
		server.chunkDelayMs = 50;
		server.route("/slow", 200, new byte[100000]);
		Rec<File> cancelled = new Rec<File>();
		HttpHandler<File> handler = new HttpUtils().download(server.url("/slow"), file.getPath(), false, cancelled);
		// Waits for the first progress so the cancel hits a transfer that is actually running.
		assertTrue(LoopbackServer.await(() -> cancelled.current > 0, 10000));
		handler.cancel();
		assertEquals("start stopped", cancelled.await().log.toString());
		// A file shorter than the body proves the transfer was cut off, not finished.
		assertTrue(file.length() < 100000);
	}

	@Test
	public void sendPostsFormAndAnswersEveryStatus() throws Exception {
		server.route("/q", 200, "{\"rcode\":0}").route("/err", 500, "oops");
		RequestParams params = new RequestParams();
		params.addBodyParameter(Arrays.asList(new BasicNameValuePair("gameid", "791000300"),
				new BasicNameValuePair("channel", "A 1")));
		Rec<String> ok = new Rec<String>();
		new HttpUtils().send(HttpMethod.POST, server.url("/q"), params, ok);
		assertEquals("start success", ok.await().log.toString());
		assertEquals(200, ok.info.statusCode);
		assertEquals("{\"rcode\":0}", ok.info.result);
		LoopbackServer.Hit hit = server.hits("/q").get(0);
		assertEquals("POST", hit.method);
		// Form encoding joins the pairs with & in the order they were added, and turns the space
		// into '+'.
		assertEquals("gameid=791000300&channel=A+1", hit.body);

		Rec<String> error = new Rec<String>();
		new HttpUtils().send(HttpMethod.POST, server.url("/err"), params, error);
		// Unlike the 404 download, an HTTP 500 here still ends in onSuccess, with the status and
		// body in the ResponseInfo.
		assertEquals("start success", error.await().log.toString());
		assertEquals(500, error.info.statusCode);
		assertEquals("oops", error.info.result);

		// Starting and then stopping a server gives a URL on a port where nothing listens, so the
		// connection is refused.
		LoopbackServer closed = new LoopbackServer(0);
		String url = closed.url("/q");
		closed.stop();
		Rec<String> refused = new Rec<String>();
		new HttpUtils().send(HttpMethod.POST, url, params, refused);
		assertEquals("start failure", refused.await().log.toString());
		// No HTTP status was ever received, so the exception code is 0.
		assertEquals(0, refused.error.getExceptionCode());
	}
}
