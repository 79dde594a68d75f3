/*
 * Robolectric tests of AudioCacheService writing its cache entries to a file and reading them
 * back. Each test starts from the two entries seeded in fillTheCache. Save and load requests go
 * through host.start as actions carrying a filename extra. The tests then poll with host.await
 * until host.sent shows the expected SAVED, LOADED or ERROR intents, rather than asserting right
 * after the request. restart swaps in a fresh service, so values seen after a load come from the
 * file and not from memory.
 */
package com.torvevio.marwaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	private final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void fillTheCache() {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.START");
		this.service = this.host.service(AudioCacheService.class);
		// One entry is mid-download at progress 30, and the other is finished with a path and
		// marked available, so a round trip covers progress, status, path and availability.
		this.service.setProgressAndStatus("http://a/1.mp3", 30, CacheStatus.DOWNLOADING);
		this.service.setStatus("http://a/2.mp3", CacheStatus.DOWNLOADED);
		this.service.setFilePath("http://a/2.mp3", "/cache/2");
		this.service.setAvailable("http://a/2.mp3", true);
	}

	private void save(final String filename) {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.SAVE_CACHE", "com.torvevio.marwaloud.extra.FILENAME", filename);
	}

	private void load(final String filename) {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.LOAD_CACHE", "com.torvevio.marwaloud.extra.FILENAME", filename);
	}

	/** A fresh service, as after the app's process was started again. */
	private void restart() {
		this.host.stop(AudioCacheService.class);
		this.service = this.host.service(AudioCacheService.class);
	}

	private List<String> names(final String action) {
		return this.host.sent(action).stream()
				.map(i -> i.getStringExtra("com.torvevio.marwaloud.extra.FILENAME")).collect(Collectors.toList());
	}

	@Test
	public void saveWritesTheNamedOrTheDefaultFile() {
		this.save("named.dat");
		// Waiting for each SAVED before the next request keeps the order of names("SAVED") equal
		// to the call order.
		this.host.await(() -> this.host.sent("SAVED").size() == 1);
		// A null filename falls back to the default name asserted below.
		this.save(null);
		this.host.await(() -> this.host.sent("SAVED").size() == 2);

		assertEquals(List.of("named.dat", "com.torvevio.marwaloud_cache.dat"), this.names("SAVED"));
		assertTrue(new File(this.host.app.getFilesDir(), "named.dat").length() > 0);
		assertTrue(new File(this.host.app.getFilesDir(), "com.torvevio.marwaloud_cache.dat").length() > 0);
	}

	@Test
	public void loadBringsBackTheSavedEntriesWhoseChangesAreStillBroadcast() {
		this.save(null);
		this.host.await(() -> this.host.sent("SAVED").size() == 1);
		this.restart();
		this.load(null);
		this.host.await(() -> this.host.sent("LOADED").size() == 1);

		assertEquals(30, this.service.getItem("http://a/1.mp3").getProgress());
		assertEquals(CacheStatus.DOWNLOADING, this.service.getStatus("http://a/1.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus("http://a/2.mp3"));
		assertEquals("/cache/2", this.service.getFilePath("http://a/2.mp3"));
		assertTrue(this.service.hasFile("http://a/2.mp3"));
		// The count is taken before setStatus, so the await requires exactly one new
		// STATUS_CHANGE, which shows that loaded entries still broadcast.
		int changes = this.host.sent("STATUS_CHANGE").size();
		this.service.setStatus("http://a/1.mp3", CacheStatus.READY);
		this.host.await(() -> this.host.sent("STATUS_CHANGE").size() == changes + 1);
	}

	@Test
	public void loadOfAFileNeverSavedGivesError() {
		// Nothing was ever saved under this name, so the load fails with ERROR and sends no
		// LOADED.
		this.load("never.dat");
		this.host.await(() -> this.host.sent("ERROR").size() == 1);
		assertTrue(this.host.sent("LOADED").isEmpty());
	}

	@Test
	public void requestLoadSavesTheCurrentFileThenLoadsTheRequestedOne() {
		this.save("a.dat");
		this.host.await(() -> this.host.sent("SAVED").size() == 1);
		this.save("b.dat");
		this.host.await(() -> this.host.sent("SAVED").size() == 2);
		this.restart();
		this.service.requestLoad("a.dat");
		this.host.await(() -> this.host.sent("LOADED").size() == 1);
		// A successful requestLoad records the loaded name as currentFile.
		assertEquals("a.dat", this.service.currentFile);

		this.service.requestLoad("b.dat");
		this.host.await(() -> this.host.sent("LOADED").size() == 2);
		// The first two SAVED entries come from the explicit saves. The third, a.dat, appears when
		// requestLoad("b.dat") saves the current file before loading b. The first requestLoad
		// added none, since the fresh service had no current file.
		assertEquals(List.of("a.dat", "b.dat", "a.dat"), this.names("SAVED"));
		assertEquals(List.of("a.dat", "b.dat"), this.names("LOADED"));
		assertEquals("b.dat", this.service.currentFile);
	}

	@Test
	public void stopSavesTheCurrentFile() {
		this.save("current.dat");
		this.host.await(() -> this.host.sent("SAVED").size() == 1);
		this.load("current.dat");
		this.host.await(() -> this.host.sent("LOADED").size() == 1);
		this.service.setStatus("http://a/3.mp3", CacheStatus.READY);
		this.restart();
		// The stopped service's receivers are gone, so the saver's own broadcast tells when it ends.
		this.host.await(() -> this.host.broadcasts().stream()
				.filter(i -> "com.torvevio.marwaloud.AudioCacheSaver.broadcast.SAVED".equals(i.getAction())).count() == 2);
		// The saver broadcast counted to two: once from the explicit save and once from the stop.
		this.load("current.dat");
		this.host.await(() -> this.host.sent("LOADED").size() == 2);
		assertEquals(CacheStatus.READY, this.service.getStatus("http://a/3.mp3"));
		assertFalse(this.service.hasFile("http://a/3.mp3"));
	}
}
