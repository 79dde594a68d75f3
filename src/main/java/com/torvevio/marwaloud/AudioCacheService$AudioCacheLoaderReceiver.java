package com.torvevio.marwaloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This applies loader results to the service. Each branch acts only when the broadcast names the
 * file in loadingFile, then clears the in-flight state.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends
		BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service2) {
		this.service = service2;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			/** Get the name of the loaded file from the broadcast. */
			final String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			// A LOADED broadcast for any other name is ignored, so a stale or repeated result
			// cannot replace the cache.
			if (filename != null && filename.equals(this.service.loadingFile)) {
				/**
				 * Update the 'currentFile' information to match the file that
				 * has just been loaded.
				 */
				this.service.currentFile = filename;
				/** Update this instance of the service's cache to the loaded map. */
				this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.marwaloud.extra.AUDIO_CACHE");

				/** The loaded file is no longer pending. */
				if (filename.equals(this.service.pendingFile))
					this.service.pendingFile = "";

				/**
				 * Set the listener to receive updates from the loaded cache.
				 */
				this.service.cache.setListener(new LoadedCacheListener(this));
				this.service.broadcastLoaded(filename);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadingFile)) {
				this.service.broadcastCancelled(filename);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			/** Receive and handle errors sent because of failure to load the map. */
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename != null && filename.equals(this.service.loadingFile)) {
				// The outgoing error carries an empty FILE extra, not the name that failed to
				// load.
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}
	}

}
