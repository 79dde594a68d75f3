/*
 * Checks that an AudioCacheMap survives a Parcel round trip with every field of each entry, while
 * the listener set on the original is not carried over.
 */
package com.torvevio.marwaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/** On a device the map is parcelled whenever it travels to the saver or back from the loader. */
	@Test
	public void aParcelledMapKeepsItsEntriesButNotItsListener() {
		AudioCacheMap map = new AudioCacheMap();
		List<String> heard = new ArrayList<>();
		map.setListener((file_uri, status) -> heard.add(file_uri));
		map.setProgressAndStatus("http://a/1.mp3", 30, CacheStatus.DOWNLOADING);
		map.setFilePath("http://a/2.mp3", "/cache/2");
		map.setAvailable("http://a/2.mp3", true);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start after the
		// data just written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		copy.setStatus("http://a/2.mp3", CacheStatus.READY);

		assertEquals(CacheStatus.DOWNLOADING, copy.getStatus("http://a/1.mp3"));
		assertEquals(30, copy.getItem("http://a/1.mp3").getProgress());
		assertEquals("/cache/2", copy.getFilePath("http://a/2.mp3"));
		assertTrue(copy.hasFile("http://a/2.mp3"));
		// Only the original's setProgressAndStatus reached a listener. The copy's setStatus
		// notifies no one, so heard holds just one uri.
		assertEquals(List.of("http://a/1.mp3"), heard);
	}
}
