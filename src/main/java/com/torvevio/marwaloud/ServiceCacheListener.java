package com.torvevio.marwaloud;

/**
 * Attached by the service to its cache: each status change is broadcast and handed on to the
 * listener that a client set with the service's setListener.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(final String file_uri, final CacheStatus status) {
		this.service.broadcastStatusChange(file_uri, status);
		if (this.service.listener != null)
			this.service.listener.onStatusChange(file_uri, status);
	}
}
