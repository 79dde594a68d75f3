package com.torvevio.marwaloud;

/**
 * Attached to a map that was just loaded, so its status changes reach the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
