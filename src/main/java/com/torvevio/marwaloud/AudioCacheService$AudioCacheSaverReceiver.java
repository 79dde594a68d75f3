package com.torvevio.marwaloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Success, cancel and error all clear the in-flight state and then load any pending file, so a
 * failed save never blocks a requested switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service2) {
		this.service = service2;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			/**
			 * Receive and handle results sent because the cache has finished
			 * being saved as a local file on disk.
			 */
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				this.service.broadcastSaved(filename);
				this.service.saving = false;
				this.service.savingFile = "";

				/** Load the pending (requested) file, if any. */
				if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
					// pendingFile is cleared even if loadCache declines to start, for example
					// because that file is already loading. The request is then dropped.
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		} else if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.savingFile = "";

				/** Load the pending (requested) file, if any. */
				if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		} else if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			/**
			 * Receive and handle errors sent because of failure to save the
			 * cache.
			 */
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFile = "";

				/** Load the pending (requested) file anyway, if any. */
				if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
					this.service.loadCache(this.service.pendingFile);
					this.service.pendingFile = "";
				}
			}
		}
	}

}
