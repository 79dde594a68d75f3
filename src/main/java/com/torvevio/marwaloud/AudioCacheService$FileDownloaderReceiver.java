package com.torvevio.marwaloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. Broadcasts
 * for uris the cache does not contain are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service2) {
		this.service = service2;
	}

	/**
	 * Updates the cache according to the FileDownloader broadcasts for files
	 * it contains, and re-broadcasts downloading, downloaded and error events.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.torvevio.marwaloud.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			/** Only files known to the cache are handled. */
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				final String filePath = intent.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH");

				/** The file is downloading, so update the corresponding cache status. */
				this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

				this.service.broadcastDownloading(fromUri, filePath);
			}
		}
		if ("com.torvevio.marwaloud.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			/** Only files known to the cache are handled. */
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				final String filePath = intent.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH");

				/** Mark the file as available in the cache. */
				this.service.cache.setAvailable(fromUri, true);
				this.service.cache.setStatus(fromUri,
						CacheStatus.DOWNLOADED);

				final boolean autoplay = intent.getBooleanExtra("com.torvevio.marwaloud.extra.AUTOPLAY", false);
				/** Re-broadcast the notification of the completion of the download. */
				this.service.broadcastDownloaded(fromUri, filePath, autoplay);
			}
		} else if ("com.torvevio.marwaloud.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				// A cancelled download only changes the status; no AudioCache broadcast is sent.
				this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		} else if ("com.torvevio.marwaloud.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
				final String errFile = intent.getStringExtra("com.torvevio.marwaloud.extra.ERROR_MESSAGE");
				// When the ERROR_MESSAGE extra is present, its value becomes the FILE extra of the
				// outgoing error. Otherwise FILE is empty.
				if (errFile != null && errFile.length() > 0)
					this.service.broadcastFileError(errFile);
				else
					this.service.broadcastError();
			}
		}
	}

}
