/*
 * Drives deletion against real files in the cache directory. A deleted file's entry should become
 * unavailable with status READY, and a DELETED broadcast should name its uri and path. A file that
 * is already gone is marked the same way with no broadcast, and an unknown uri gets no entry. A
 * non-empty directory, which File.delete cannot remove, should give an ERROR broadcast and keep
 * its entry.
 */
package com.torvevio.marwaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	private final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void start() {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.START");
		this.service = this.host.service(AudioCacheService.class);
	}

	/** An entry as a finished download leaves it, with a file of its own. */
	private File cached(final String uri) throws IOException {
		File file = new File(this.service.createFilePath(uri));
		// createNewFile needs the parent directory to exist, so the cache directory is made first.
		file.getParentFile().mkdirs();
		file.createNewFile();
		this.service.setFilePath(uri, file.getPath());
		this.service.setAvailable(uri, true);
		this.service.setStatus(uri, CacheStatus.DOWNLOADED);
		return file;
	}

	private void delete(final String uri) {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.DELETE", "com.torvevio.marwaloud.extra.FROM_URI", uri);
	}

	@Test
	public void deleteRemovesTheFileAndMarksItsEntry() throws IOException {
		File one = this.cached("http://a/delete-1.mp3"), two = this.cached("http://a/delete-2.mp3");
		this.delete("http://a/delete-1.mp3");
		// DELETED comes only after the background delete finishes, so await keeps idling the main
		// looper until it shows up.
		this.host.await(() -> this.host.sent("DELETED").size() == 1);

		Intent deleted = this.host.sent("DELETED").get(0);
		assertEquals("http://a/delete-1.mp3", deleted.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI"));
		assertEquals(one.getPath(), deleted.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH"));
		assertFalse(one.exists());
		assertFalse(this.service.hasFile("http://a/delete-1.mp3"));
		assertEquals(CacheStatus.READY, this.service.getStatus("http://a/delete-1.mp3"));
		// The second file and entry stay as they were, so a delete only touches the uri it names.
		assertTrue(two.exists());
		assertTrue(this.service.hasFile("http://a/delete-2.mp3"));
	}

	@Test
	public void aFileAlreadyGoneIsMarkedWithoutBroadcastAndAnUnknownUriChangesNothing() throws IOException {
		this.cached("http://a/delete-3.mp3").delete();
		this.delete("http://a/delete-3.mp3");
		this.delete("http://a/unknown.mp3");
		// Even with a condition that is already true, await runs the started services and idles
		// the main looper once before the checks.
		this.host.await(() -> true);

		assertFalse(this.service.hasFile("http://a/delete-3.mp3"));
		assertEquals(CacheStatus.READY, this.service.getStatus("http://a/delete-3.mp3"));
		assertFalse(this.service.contains("http://a/unknown.mp3"));
		assertTrue(this.host.sent("DELETED").isEmpty());
	}

	@Test
	public void aFileThatCannotBeDeletedGivesAnError() throws IOException {
		File dir = new File(this.service.getCacheDirectory(), "undeletable");
		// The child inside dir keeps it non-empty, so File.delete on dir returns false.
		new File(dir, "inside").mkdirs();
		this.service.setFilePath("http://a/dir", dir.getPath());
		this.service.setAvailable("http://a/dir", true);
		this.service.deleteCached("http://a/dir");
		this.host.await(() -> this.host.sent("ERROR").size() == 1);

		assertEquals("http://a/dir", this.host.sent("ERROR").get(0).getStringExtra("com.torvevio.marwaloud.extra.FILE"));
		// After a failed delete the entry still reports its file as available.
		assertTrue(this.service.hasFile("http://a/dir"));
		assertTrue(this.host.sent("DELETED").isEmpty());
	}
}
