/*
 * Drives AudioCacheService through Host: starting it with START, binding to it, using it as an
 * AudioCacheStore and stopping it. The tests expect each status change to reach both a client
 * listener and a STATUS_CHANGE broadcast, and expect a destroyed service to answer as an empty
 * cache.
 */
package com.torvevio.marwaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Host host = new Host();

	private AudioCacheService startAndBind() {
		this.host.start("com.torvevio.marwaloud.AudioCache.action.START");
		AudioCacheService service = this.host.service(AudioCacheService.class);
		// Host only imitates startService, so onBind is called directly; the cast expects the
		// binder to be an AudioCacheBinder.
		return ((AudioCacheBinder) service.onBind(new Intent(this.host.app, AudioCacheService.class))).getService();
	}

	@Test
	public void startRegistersTheReceiversAndBindHandsOverTheService() {
		AudioCacheService bound = this.startAndBind();
		assertEquals(this.host.service(AudioCacheService.class), bound);
		// Once START has run, three receivers are expected to be registered.
		assertEquals(3, shadowOf(this.host.app).getRegisteredReceivers().size());
	}

	@Test
	public void entriesRoundTripAndStatusChangesReachListenerAndBroadcast() {
		AudioCacheStore store = this.startAndBind();
		List<String> heard = new ArrayList<>();
		store.setListener((file_uri, status) -> heard.add(file_uri + " " + status));
		store.setProgressAndStatus("http://a/1.mp3", 40, CacheStatus.DOWNLOADING);
		store.setStatus("http://a/2.mp3", CacheStatus.READY);
		store.setProgress("http://a/2.mp3", 100);
		store.setFilePath("http://a/2.mp3", store.createFilePath("http://a/2.mp3"));
		store.setAvailable("http://a/2.mp3", true);
		// Of the five calls, only the two that set a status should announce it, so the test waits
		// for exactly two broadcasts.
		this.host.await(() -> this.host.sent("STATUS_CHANGE").size() == 2);

		assertEquals(List.of("http://a/1.mp3 DOWNLOADING", "http://a/2.mp3 READY"), heard);
		Intent change = this.host.sent("STATUS_CHANGE").get(1);
		assertEquals("READY", change.getStringExtra("com.torvevio.marwaloud.extra.STATUS"));
		assertEquals("http://a/2.mp3", change.getStringExtra("com.torvevio.marwaloud.extra.FILE"));
		assertEquals(40, store.getItem("http://a/1.mp3").getProgress());
		assertEquals(CacheStatus.DOWNLOADING, store.getStatus("http://a/1.mp3"));
		assertFalse(store.hasFile("http://a/1.mp3"));
		assertTrue(store.hasFile("http://a/2.mp3"));
		assertEquals(100, store.getItem("http://a/2.mp3").getProgress());
		// The stored path was built by createFilePath, which joins the cache directory with the
		// hashed name of the uri.
		assertEquals(store.getCacheDirectory() + "/" + store.getCacheName("http://a/2.mp3"),
				store.getFilePath("http://a/2.mp3"));
		assertFalse(store.contains("http://a/3.mp3"));
		// An unknown uri gets NONE without an entry being created for it.
		assertEquals(CacheStatus.NONE, store.getStatus("http://a/3.mp3"));
	}

	@Test
	public void destroyUnregistersTheReceiversAndCallsFallBack() {
		AudioCacheService service = this.startAndBind();
		service.setStatus("http://a/1.mp3", CacheStatus.READY);
		this.host.stop(AudioCacheService.class);

		assertTrue(shadowOf(this.host.app).getRegisteredReceivers().isEmpty());
		// After destroy, the entry set earlier is gone, the cache directory is empty and download
		// refuses.
		assertEquals(CacheStatus.NONE, service.getStatus("http://a/1.mp3"));
		assertFalse(service.contains("http://a/1.mp3"));
		assertEquals("", service.getCacheDirectory());
		assertEquals(CacheStatus.NONE, service.getItem("http://a/1.mp3").getStatus());
		assertFalse(service.download("http://a/1.mp3", false, false));
	}
}
