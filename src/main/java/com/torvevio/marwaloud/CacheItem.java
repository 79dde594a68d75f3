package com.torvevio.marwaloud;

/**
 * One entry of the cache: the file's status, progress, local path and availability.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	int progress;
	String filePath = "";
	boolean available;

	/**
	 * Returns an item that stands for "no such entry".
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheStatus getStatus() {
		return this.status;
	}

	public int getProgress() {
		return this.progress;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public boolean isAvailable() {
		return this.available;
	}
}
