package com.torvevio.marwaloud;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(final AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return this.service;
	}
}
