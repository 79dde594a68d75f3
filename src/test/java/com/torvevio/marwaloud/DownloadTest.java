/*
 * Runs real downloads through the DOWNLOAD action against a local HTTP server. /audio/ answers
 * with the request path and a running request count, /page answers with HTML, and /slow streams
 * 10000 bytes over about five seconds so a download can be caught in progress. The tests cover
 * storing bodies, reusing a cached file unless OVERWRITE is set, errors, keeping the old file when
 * an overwrite fails, cancelling, and a repeated request during a transfer.
 */
package com.torvevio.marwaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Host host = new Host();
	private final AtomicInteger audioRequests = new AtomicInteger();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, which uri() reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/audio/", exchange -> {
			// The counter is shared by every /audio/ path. When two files are fetched together,
			// either one may get #1, which is why the first test checks only the prefix of each
			// body.
			byte[] body = (exchange.getRequestURI().getPath() + " #" + this.audioRequests.incrementAndGet())
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		this.server.createContext("/slow", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the response chunked: 100 chunks of 100 bytes, 50 ms apart, give
			// 10000 bytes in about five seconds.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int chunk = 0; chunk < 100; chunk++) {
					out.write(new byte[100]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		this.server.start();
		this.host.start("com.torvevio.marwaloud.AudioCache.action.START");
		this.service = this.host.service(AudioCacheService.class);
	}

	@After
	public void stop() {
		this.server.stop(0);
	}

	private String uri(final String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	private void download(final String uri, final boolean overwrite) {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.DOWNLOAD",
				"com.torvevio.marwaloud.extra.FROM_URI", uri,
				"com.torvevio.marwaloud.extra.OVERWRITE", overwrite,
				"com.torvevio.marwaloud.extra.AUTOPLAY", true);
	}

	private String body(final String uri) throws IOException {
		return new String(Files.readAllBytes(new File(this.service.createFilePath(uri)).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadStoresEachBodyAtItsPath() throws IOException {
		String a = this.uri("/audio/a.mp3"), b = this.uri("/audio/b.mp3");
		this.download(a, false);
		this.download(b, false);
		assertEquals(CacheStatus.QUEUED, this.service.getStatus(b));
		this.host.await(() -> this.host.sent("DOWNLOADED").size() == 2);

		assertTrue(this.body(a).startsWith("/audio/a.mp3"));
		assertTrue(this.body(b).startsWith("/audio/b.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus(a));
		assertTrue(this.service.hasFile(b));
		assertEquals(2, this.host.sent("DOWNLOADING").size());
		// Picks the DOWNLOADED broadcast whose TO_PATH is b's cache path and whose AUTOPLAY flag
		// came through, and checks that it names b.
		assertEquals(b, this.host.sent("DOWNLOADED").stream()
				.filter(i -> this.service.createFilePath(b).equals(i.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH"))
						&& i.getBooleanExtra("com.torvevio.marwaloud.extra.AUTOPLAY", false))
				.findFirst().get().getStringExtra("com.torvevio.marwaloud.extra.FROM_URI"));
	}

	@Test
	public void aCachedFileIsReusedUnlessOverwriteIsAsked() throws IOException {
		String a = this.uri("/audio/a.mp3");
		this.download(a, false);
		this.host.await(() -> this.host.sent("DOWNLOADED").size() == 1);
		this.download(a, false);
		this.host.await(() -> this.host.sent("ALREADY_IN_CACHE").size() == 1);
		assertEquals(CacheStatus.READY, this.service.getStatus(a));
		assertEquals(this.service.createFilePath(a), this.host.sent("ALREADY_IN_CACHE").get(0)
				.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH"));

		this.download(a, true);
		this.host.await(() -> this.host.sent("DOWNLOADED").size() == 2);
		// The body '#2' shows that only one more request reached the server after the first, so
		// the ALREADY_IN_CACHE answer fetched nothing.
		assertEquals("/audio/a.mp3 #2", this.body(a));
		assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus(a));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorEndsInError() {
		// /page should be refused for its HTML content type; /missing.mp3 matches no context, so
		// the server answers 404.
		String page = this.uri("/page"), missing = this.uri("/missing.mp3");
		this.download(page, false);
		this.download(missing, false);
		this.host.await(() -> this.host.sent("ERROR").size() == 2);

		for (String uri : new String[] { page, missing }) {
			assertEquals(CacheStatus.ERROR, this.service.getStatus(uri));
			assertFalse(this.service.hasFile(uri));
			assertFalse(new File(this.service.createFilePath(uri)).exists());
		}
	}

	@Test
	public void aFailedOverwriteKeepsTheCachedCopy() throws IOException {
		String a = this.uri("/audio/a.mp3");
		this.download(a, false);
		this.host.await(() -> this.host.sent("DOWNLOADED").size() == 1);
		// With the server gone, the connection fails before the output file is opened, so
		// FileDownloader deletes nothing and the first body stays.
		this.server.stop(0);
		this.download(a, true);
		this.host.await(() -> this.host.sent("ERROR").size() == 1);

		assertEquals(CacheStatus.ERROR, this.service.getStatus(a));
		assertEquals("/audio/a.mp3 #1", this.body(a));
	}

	@Test
	public void cancelStopsARunningDownload() {
		String slow = this.uri("/slow");
		this.download(slow, false);
		// Waiting for DOWNLOADING means the body is being copied, which is the phase in which
		// FileDownloader checks for a cancel between reads.
		this.host.await(() -> this.service.getStatus(slow) == CacheStatus.DOWNLOADING);
		this.service.cancelDownload(slow);
		this.host.await(() -> this.service.getStatus(slow) == CacheStatus.CANCELLED);

		assertFalse(new File(this.service.createFilePath(slow)).exists());
		assertTrue(this.host.sent("DOWNLOADED").isEmpty());
	}

	@Test
	public void aSecondRequestDuringADownloadKeepsTheFile() throws InterruptedException {
		String slow = this.uri("/slow");
		this.download(slow, false);
		this.host.await(() -> this.service.getStatus(slow) == CacheStatus.DOWNLOADING);
		this.download(slow, false);
		this.host.await(() -> this.host.sent("DOWNLOADED").size() == 1);
		// The pause gives a stray second transfer or cancel time to show itself; the file must
		// still hold all 10000 bytes.
		Thread.sleep(500);
		this.host.await(() -> true);

		assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus(slow));
		assertEquals(10000, new File(this.service.createFilePath(slow)).length());
	}
}
