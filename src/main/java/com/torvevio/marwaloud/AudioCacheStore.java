package com.torvevio.marwaloud;

/**
 * The cache of audio files, keyed by each file's uri string.
 */
public interface AudioCacheStore {

	CacheItem getItem(String file_uri);

	/** Named apart from Context#getCacheDir, which AudioCacheService inherits. */
	String getCacheDirectory();

	void setListener(CacheListener listen);

	void setProgress(String file_uri, int progress);

	void setProgressAndStatus(String file_uri, int progress, CacheStatus status);

	void setStatus(String file_uri, CacheStatus status);

	void setFilePath(String file_uri, String filePath);

	void setAvailable(String file_uri, boolean available);

	boolean contains(String file_uri);

	boolean hasFile(String file_uri);

	CacheStatus getStatus(String file_uri);

	String getFilePath(String file_uri);

	String getCacheName(String file_uri);

	String createFilePath(String file_uri);
}
