package com.torvevio.marwaloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, into an AudioCacheMap off the
 * main thread, then broadcasts LOADED with the map as AUDIO_CACHE, or ERROR when it can't.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
		new Thread(() -> {
			Intent bcast = new Intent("com.torvevio.marwaloud.AudioCacheLoader.broadcast.LOADED");
			try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
				AudioCacheMap map = new AudioCacheMap();
				for (int count = in.readInt(); count > 0; count--) {
					CacheItem item = new CacheItem();
					String file_uri = in.readUTF();
					item.status = CacheStatus.valueOf(in.readUTF());
					item.progress = in.readInt();
					item.filePath = in.readUTF();
					item.available = in.readBoolean();
					map.items.put(file_uri, item);
				}
				bcast.putExtra("com.torvevio.marwaloud.extra.AUDIO_CACHE", map);
			} catch (IOException | RuntimeException e) {
				bcast.setAction("com.torvevio.marwaloud.AudioCacheLoader.broadcast.ERROR");
			}
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);
			sendBroadcast(bcast);
		}).start();
		return Service.START_NOT_STICKY;
	}
}
