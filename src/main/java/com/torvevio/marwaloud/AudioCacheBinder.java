package com.torvevio.marwaloud;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(final AudioCacheService service2) {
		this.service = service2;
	}

	public AudioCacheService getService() {
		return this.service;
	}
}
