/*
 * Writes an AudioCacheMap received as an intent extra to a private app file on a new thread, then
 * broadcasts SAVED or ERROR with the file name, so a receiver can tell which save finished.
 */
package com.torvevio.marwaloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes AUDIO_CACHE to the app's private file FILENAME off the main thread, then broadcasts SAVED,
 * or ERROR when it can't. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.marwaloud.extra.AUDIO_CACHE");
		final String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
		new Thread(() -> {
			String result = "SAVED";
			// The layout is a count, then the uri, status name, progress, path and availability of
			// each entry. It must stay in step with the reads in AudioCacheLoader, which expect
			// exactly this order and these types.
			try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
				out.writeInt(map.items.size());
				for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.status.name());
					out.writeInt(item.progress);
					out.writeUTF(item.filePath);
					out.writeBoolean(item.available);
				}
			} catch (IOException | RuntimeException e) {
				// writeUTF throws for a string longer than 65535 encoded bytes; that error and any
				// runtime failure during the write are all reported as ERROR.
				result = "ERROR";
			}
			Intent bcast = new Intent("com.torvevio.marwaloud.AudioCacheSaver.broadcast." + result);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);
			sendBroadcast(bcast);
		}).start();
		return Service.START_NOT_STICKY;
	}
}
