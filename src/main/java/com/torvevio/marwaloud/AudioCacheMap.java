package com.torvevio.marwaloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache itself: a map from each file's uri string to its CacheItem. It travels between
 * the service, the saver and the loader as a Parcelable; its listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String file_uri = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				item.available = in.readInt() != 0;
				map.items.put(file_uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};

	final Map<String, CacheItem> items = new LinkedHashMap<>();
	private CacheListener listener;

	/** The entry for the given uri, created when there is none. */
	private CacheItem entry(final String file_uri) {
		return this.items.computeIfAbsent(file_uri, key -> new CacheItem());
	}

	@Override
	public CacheItem getItem(final String file_uri) {
		CacheItem item = this.items.get(file_uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The JVM's temporary directory is the app's own cache directory on Android, so no Context is
	 * needed to name it.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	@Override
	public void setListener(final CacheListener listen) {
		this.listener = listen;
	}

	@Override
	public void setProgress(final String file_uri, final int progress) {
		this.entry(file_uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(final String file_uri, final int progress, final CacheStatus status) {
		this.setProgress(file_uri, progress);
		this.setStatus(file_uri, status);
	}

	@Override
	public void setStatus(final String file_uri, final CacheStatus status) {
		this.entry(file_uri).status = status;
		if (this.listener != null)
			this.listener.onStatusChange(file_uri, status);
	}

	@Override
	public void setFilePath(final String file_uri, final String filePath) {
		this.entry(file_uri).filePath = filePath;
	}

	@Override
	public void setAvailable(final String file_uri, final boolean available) {
		this.entry(file_uri).available = available;
	}

	@Override
	public boolean contains(final String file_uri) {
		return this.items.containsKey(file_uri);
	}

	@Override
	public boolean hasFile(final String file_uri) {
		return this.getItem(file_uri).available;
	}

	@Override
	public CacheStatus getStatus(final String file_uri) {
		return this.getItem(file_uri).status;
	}

	@Override
	public String getFilePath(final String file_uri) {
		return this.getItem(file_uri).filePath;
	}

	/**
	 * The hex SHA-256 digest of the uri: safe as a file name, and distinct for distinct uris.
	 */
	@Override
	public String getCacheName(final String file_uri) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(file_uri.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String createFilePath(final String file_uri) {
		return new File(this.getCacheDirectory(), this.getCacheName(file_uri)).getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.filePath);
			out.writeInt(item.available ? 1 : 0);
		}
	}
}
