package com.torvevio.marwaloud;

/**
 * Told of each status change of a file in the cache.
 */
public interface CacheListener {

	void onStatusChange(String file_uri, CacheStatus status);
}
