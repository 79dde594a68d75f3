package com.torvevio.marwaloud;

/**
 * The state of one file in the cache.
 */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
