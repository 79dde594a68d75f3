package com.torvevio.marwaloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service as a container for the audio cache and an intermediary
 * between its consumers and the download, save and load components.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * savingFile and loadingFile name the cache file whose save or load is under way, or hold ""
	 * when none is. They stop the same file from being started twice. currentFile is the file the
	 * cache is bound to, and pendingFile is the file waiting to be loaded once a save ends.
	 */
	String savingFile, loadingFile, currentFile = "", pendingFile = "";
	/**
	 * This is set to null in onDestroy, so every delegating method below checks it and returns a
	 * fallback instead.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	boolean saving, loading;
	private final Handler mainHandler = new Handler();
	CacheListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Returns a cache item for the given file.
	 * @param file_uri The file's uri string.
	 * @return A CacheItem instance containing the details of the requested file.
	 * @see com.torvevio.marwaloud.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(final String file_uri) {
		// An empty item is returned rather than null, so callers need no null check after the
		// service is destroyed.
		return this.cache != null ? this.cache.getItem(file_uri)
				: CacheItem.empty();
	}

	/**
	 * Returns the name of the cache directory.
	 * @return The name of the cache directory, or "" if there is no cache.
	 * @see com.torvevio.marwaloud.AudioCacheStore#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	/**
	 * Sets the cache listener.
	 * @param listen The supplied CacheListener.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setListener(com.torvevio.marwaloud.CacheListener)
	 */
	@Override
	public final void setListener(final CacheListener listen) {
		// This field is kept apart from the listener that onCreate attaches to the inner cache.
		this.listener = listen;
	}

	/**
	 * Sets the 'progress' as an indicator of the amount of file cached (so far).
	 * @param file_uri The file's uri string.
	 * @param progress The progress to set.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(final String file_uri, final int progress) {
		if (this.cache != null)
			this.cache.setProgress(file_uri, progress);
	}

	/**
	 * Sets both the progress and the status of the cache item corresponding to the given key.
	 * @param file_uri The file's uri string.
	 * @param progress The progress (amount of file cached so far).
	 * @param status The status to set.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setProgressAndStatus(java.lang.String, int, com.torvevio.marwaloud.CacheStatus)
	 */
	@Override
	public final void setProgressAndStatus(final String file_uri,
			final int progress, final CacheStatus status) {
		if (this.cache != null)
			this.cache.setProgressAndStatus(file_uri, progress, status);
	}

	/**
	 * Sets the status of the item in question in the cache.
	 * @param file_uri The file's uri string.
	 * @param status The status to set.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setStatus(java.lang.String, com.torvevio.marwaloud.CacheStatus)
	 */
	@Override
	public final void setStatus(final String file_uri, final CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(file_uri, status);
		}
	}

	/**
	 * Sets the cache value of the local file path to the requested filepath.
	 * @param file_uri The file's uri string.
	 * @param filePath The local absolute file path of the cached file.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(final String file_uri, final String filePath) {
		if (this.cache != null)
			this.cache.setFilePath(file_uri, filePath);
	}

	/**
	 * Sets the marker indicating whether the download of an audio file is
	 * available and complete.
	 * @param file_uri The file's uri string.
	 * @param available Whether the download is available and completed.
	 * @see com.torvevio.marwaloud.AudioCacheStore#setAvailable(java.lang.String, boolean)
	 */
	@Override
	public final void setAvailable(final String file_uri, final boolean available) {
		if (this.cache != null)
			this.cache.setAvailable(file_uri, available);
	}

	/* ------- AudioCacheStore Interface Methods -------- */

	@Override
	public final boolean contains(final String file_uri) {
		return this.cache != null ? this.cache.contains(file_uri) : false;
	}

	/**
	 * Returns the availability of the file that matches the given key.
	 * @param file_uri The file's uri string.
	 * @return true if the cache reports the file as present, and false otherwise.
	 * @see com.torvevio.marwaloud.AudioCacheStore#hasFile(java.lang.String)
	 */
	@Override
	public final boolean hasFile(final String file_uri) {
		return this.cache != null ? this.cache.hasFile(file_uri) : false;
	}

	/**
	 * Returns the status of the file that matches the given key.
	 * @param file_uri The file's uri string.
	 * @return The CacheStatus of the requested file, or NONE if there is no cache.
	 * @see com.torvevio.marwaloud.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final CacheStatus getStatus(final String file_uri) {
		return this.cache != null ? this.cache.getStatus(file_uri) : CacheStatus.NONE;
	}

	/**
	 * Returns the local absolute file path of the file that matches the given key.
	 * @param file_uri The file's uri string.
	 * @return The local absolute file path of the cached file, or "" if there is no cache.
	 * @see com.torvevio.marwaloud.AudioCacheStore#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(final String file_uri) {
		return this.cache != null ? this.cache.getFilePath(file_uri) : "";
	}

	/**
	 * Returns a file's name for caching based on its uri.
	 * @param file_uri The file's uri string.
	 * @return The filename for the targeted URI, or "" if there is no cache.
	 * @see com.torvevio.marwaloud.AudioCacheStore#getCacheName(java.lang.String)
	 */
	@Override
	public final String getCacheName(final String file_uri) {
		return this.cache != null ? this.cache.getCacheName(file_uri) : "";
	}

	/**
	 * Creates the absolute local file path for caching the given file.
	 * @param file_uri The file's uri string.
	 * @return The local absolute file path of the cached file, or "" if there is no cache.
	 * @see com.torvevio.marwaloud.AudioCacheStore#createFilePath(java.lang.String)
	 */
	@Override
	public final String createFilePath(final String file_uri) {
		return this.cache != null ? this.cache.createFilePath(file_uri) : "";
	}

	/**
	 * Requests that the given file be downloaded into the cache. If it is already
	 * cached and overwriting is not requested, an "already in cache" broadcast is sent instead.
	 * @param file_uri The file's uri string.
	 * @param overwrite Whether an already cached file should be downloaded again.
	 * @param autoplay Start playing this audio automatically upon caching.
	 * @return true if the file was found in the cache or its download was started.
	 */
	public final boolean download(final String file_uri, final boolean overwrite,
			final boolean autoplay) {
		// A null or empty uri, or a destroyed service, returns false without touching the cache.
		if (this.cache != null && file_uri != null && file_uri.length() > 0) {
			// The cache entry alone is not enough: the file must still exist on disk, or a new
			// download is tried.
			if (!overwrite && this.cache.hasFile(file_uri)) {
				String filePath = this.cache.getFilePath(file_uri);
				if (new File(filePath).exists()) {
					// The status is reset to READY because the file is confirmed on disk, whatever
					// state was stored before.
					this.cache.setStatus(file_uri, CacheStatus.READY);
					Intent bcast = new Intent();
					bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.ALREADY_IN_CACHE");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.torvevio.marwaloud.extra.FROM_URI", file_uri);
					bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", filePath);
					bcast.putExtra("com.torvevio.marwaloud.extra.AUTOPLAY", autoplay);
					sendBroadcast(bcast);
					return true;
				}
			}
			// With no network, a file that is uncached or gone from disk returns false, and its
			// status stays unchanged.
			if (NetworkUtil.isAvailable()) {
				this.cache.setStatus(file_uri, CacheStatus.QUEUED);
				// The directory must exist before the downloader writes into it. mkdirs leaves an
				// existing directory alone.
				new File(this.cache.getCacheDirectory()).mkdirs();
				// The path is stored in the cache first, so the TO_PATH extra below reads back
				// this same value.
				String filePath = this.cache.createFilePath(file_uri);
				this.cache.setFilePath(file_uri, filePath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.torvevio.marwaloud.extra.FROM_URI", file_uri);
				downloadIntent.putExtra("com.torvevio.marwaloud.extra.TO_PATH", this.cache.getFilePath(file_uri));
				downloadIntent.putExtra("com.torvevio.marwaloud.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.torvevio.marwaloud.extra.AUTOPLAY", autoplay);
				// The downloader always gets false here. The overwrite argument only decides
				// whether a cached copy is reused above.
				downloadIntent.putExtra("com.torvevio.marwaloud.extra.OVERWRITE", false);
				/** Responses of these types are rejected by the downloader. */
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				// An HTML response is refused, so an HTML body is never stored at the audio path.
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.torvevio.marwaloud.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a Broadcast that file download is complete.
	 * @param file_uri The file's uri string.
	 * @param filePath The local absolute file path of the cached file.
	 * @param autoplay Start playing this audio automatically upon caching.
	 */
	final void broadcastDownloaded(final String file_uri,
			final String filePath, final boolean autoplay) {
		// These extras match the ALREADY_IN_CACHE broadcast, so one receiver can handle both
		// outcomes.
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.DOWNLOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FROM_URI", file_uri);
		bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", filePath);
		bcast.putExtra("com.torvevio.marwaloud.extra.AUTOPLAY", autoplay);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that file download is in progress.
	 * @param file_uri The file's uri string.
	 * @param filePath The local absolute file path of the cached file.
	 */
	final void broadcastDownloading(final String file_uri, final String filePath) {
		// There is no AUTOPLAY extra here; only the completion and already-cached broadcasts carry
		// it.
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.DOWNLOADING");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FROM_URI", file_uri);
		bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", filePath);
		sendBroadcast(bcast);
	}

	/**
	 * This sends the cache key and path of a deleted file. The key travels in FROM_URI, as in the
	 * download broadcasts.
	 */
	final void broadcastDeleted(final String cacheKey, final String filePath) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.DELETED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FROM_URI", cacheKey);
		bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", filePath);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that an error has occurred for the given file.
	 * @param file_uri The file's uri string.
	 * @param message An error message (if any).
	 */
	final void broadcastErrorMessage(final String file_uri,
			final String message) {
		// This variant carries both FILE and ERROR_MESSAGE. The other error senders set only FILE.
		Intent ebcast = new Intent();
		ebcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.ERROR");
		ebcast.addCategory(Intent.CATEGORY_DEFAULT);
		ebcast.putExtra("com.torvevio.marwaloud.extra.ERROR_MESSAGE", message);
		ebcast.putExtra("com.torvevio.marwaloud.extra.FILE", file_uri);
		sendBroadcast(ebcast);
	}

	/**
	 * Sends a Broadcast that an error has occurred, with an empty file extra.
	 */
	final void broadcastError() {
		// Receivers see an empty FILE extra, so this error cannot be matched to any particular
		// file.
		Intent ebcast = new Intent();
		ebcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.ERROR");
		ebcast.addCategory(Intent.CATEGORY_DEFAULT);
		ebcast.putExtra("com.torvevio.marwaloud.extra.FILE", "");
		sendBroadcast(ebcast);
	}

	/**
	 * Sends a Broadcast of a cache status change for an item of interest.
	 * @param file_uri The file's uri string.
	 * @param status The new file cache status.
	 */
	final void broadcastStatusChange(final String file_uri, final CacheStatus status) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.STATUS_CHANGE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string, not as the enum itself.
		bcast.putExtra("com.torvevio.marwaloud.extra.STATUS", status.name());
		bcast.putExtra("com.torvevio.marwaloud.extra.FILE", file_uri);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that the cache has been saved to the given file.
	 * @param filename The cache filename that was saved.
	 */
	final void broadcastSaved(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that the cache has been loaded from the given file.
	 * @param filename The cache filename to which the loaded map is bound.
	 */
	final void broadcastLoaded(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.LOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that saving or loading the given cache file was cancelled.
	 * @param filename The cache filename concerned.
	 */
	final void broadcastCancelled(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);
		sendBroadcast(bcast);
	}

	/**
	 * Sends a Broadcast that an error has occurred, with the given value as the file extra.
	 * @param filename The value of the file extra.
	 */
	final void broadcastFileError(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.torvevio.marwaloud.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FILE", filename);
		sendBroadcast(bcast);
	}

	/**
	 * Starts the AudioCacheSaver to save the current cache to the given file,
	 * unless that file is already being saved.
	 * @param filename The name of the file which holds the saved state.
	 */
	private void saveCacheFile(final String filename) {
		// Empty names and a destroyed cache are skipped. A file already being saved is skipped
		// too, so repeated requests for one file start only one saver.
		if (filename != null && filename.length() > 0
				&& this.cache != null && !filename.equals(this.savingFile)) {
			Intent saveIntent = new Intent(AudioCacheService.this,
					AudioCacheSaver.class);
			// The cast holds because the field initialiser, onCreate and the loader receiver only
			// ever assign AudioCacheMap instances.
			saveIntent.putExtra("com.torvevio.marwaloud.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);

			// These are set before startService, so a second call for the same file is refused by
			// the check above until a saver result clears them.
			this.saving = true;
			this.savingFile = filename;

			startService(saveIntent);
		}
		return;
	}

	/**
	 * Starts the AudioCacheLoader to load a previously saved cache from the
	 * given file, unless that file is already being loaded.
	 * @param filename The filename for the expected saved cache instance.
	 */
	final void loadCache(final String filename) {
		// The guards mirror saveCacheFile: one load per file name at a time.
		if (filename != null && filename.length() > 0
				&& this.cache != null && !filename.equals(this.loadingFile)) {
			Intent loadIntent = new Intent(AudioCacheService.this,
					AudioCacheLoader.class);
			loadIntent.putExtra("com.torvevio.marwaloud.extra.FILENAME", filename);

			// These are cleared only by the loader receiver, when it gets a LOADED, CANCELLED or
			// ERROR result for this name.
			this.loading = true;
			this.loadingFile = filename;

			startService(loadIntent);
			/** The requested file is now being loaded, so it is no longer pending. */
			if (filename.equals(this.pendingFile))
				this.pendingFile = "";
		}
		return;
	}

	/**
	 * Switches to the given cache file: if no file is current it is loaded
	 * directly, otherwise the current file is saved first and the requested
	 * one is kept pending until saving has finished.
	 * @param filename The cache filename to load.
	 */
	public final void requestLoad(final String filename) {
		// Example: with currentFile "a.dat", a request for "b.dat" saves "a.dat" and leaves
		// "b.dat" pending, and the saver receiver loads it when the save ends. A second request
		// for "a.dat" only clears any pending file.
		if (filename != null && filename.length() > 0) {
			// An empty currentFile means nothing has been loaded yet, so there is nothing to save
			// first.
			if (this.currentFile != null && this.currentFile.length() != 0) {
				if (!filename.equals(this.currentFile)) {
					this.pendingFile = filename;
					/** But first, save the file presently in use before the switch. */
					this.saveCacheFile(this.currentFile);
				} else
					/** The current file matches the requested file. */
					this.pendingFile = "";
			} else
				/** If there is no currently active file, simply load the requested file. */
				this.loadCache(filename);
		}
		return;
	}

	/**
	 * Requests that the download of the file indicated by the provided key
	 * be cancelled, by sending a cancel action to the downloader.
	 * @param file_uri The file's uri string.
	 */
	public final void cancelDownload(final String file_uri) {
		// The status is not changed here. It becomes CANCELLED only when the downloader's
		// CANCELLED broadcast reaches the receiver.
		if (this.cache != null && file_uri != null && file_uri.length() > 0) {
			CacheStatus state = this.cache.getStatus(file_uri);
			/** Only a file that is downloading can be cancelled. */
			if (state != CacheStatus.QUEUED && state == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.torvevio.marwaloud.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				cancelIntent.putExtra("com.torvevio.marwaloud.extra.FROM_URI", file_uri);
				this.startService(cancelIntent);
			}
		}
	}

	/**
	 * Starts a background task which deletes the specified cached file.
	 * @param file_uri The file's uri string.
	 * @return True if the very basic conditions for file deletion are true,
	 * and false otherwise. Note that if the file flagged for deletion is not
	 * found, the return value is still true.
	 */
	public final boolean deleteCached(final String file_uri) {
		// Network availability is required as well as a cached entry. Otherwise this returns false
		// and nothing changes.
		if (this.cache != null && file_uri != null && file_uri.length() > 0
				&& NetworkUtil.isAvailable() && this.cache.hasFile(file_uri)) {
			/** Retrieve the absolute file path for this file. If found, proceed. */
			String filePath = this.cache.getFilePath(file_uri);
			// An entry with a null or empty path still returns true without any action.
			if (filePath != null && filePath.length() > 0) {
				// Deletion is handed to FileDeleteTask. DeleteCallback gets the key and path for
				// the work that follows it.
				if (new File(filePath).exists())
					new FileDeleteTask(
							new DeleteCallback(AudioCacheService.this, file_uri, filePath))
							.execute(filePath);
				else {
					/** The file has gone away; mark it accordingly. No deletion broadcast is sent. */
					this.cache.setAvailable(file_uri, false);
					// The entry stays in the cache with available false and status READY.
					this.cache.setStatus(file_uri,
							CacheStatus.READY);
				}
			}
		} else /** The cache has no such file or is otherwise unusable. */
			return false;
		return true;
	}

	/**
	 * Binder factory method.
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Provides a handle to this service.
		return new AudioCacheBinder(this);
	}

	/**
	 * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
	 * reach it. Older versions have only the two-argument form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	/**
	 * A null cache or the EMPTY map is replaced by a fresh map, so the listener is never attached
	 * to AudioCacheMap.EMPTY.
	 */
	@Override
	public void onCreate() {
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap();
		this.cache.setListener(new ServiceCacheListener(this));
		// The null checks keep each receiver from being registered more than once.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.marwaloud.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.marwaloud.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.marwaloud.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.marwaloud.FileDownloader.broadcast.ERROR");
			// Every category an intent carries must appear in the filter. The broadcasts add
			// CATEGORY_DEFAULT, so removing it here would stop delivery.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver(this);
			if (this.downloaderReceiver != null)
				this.registerAppReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.marwaloud.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvevio.marwaloud.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvevio.marwaloud.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver(this);
			if (this.saverReceiver != null) {
				this.registerAppReceiver(this.saverReceiver, filter);
				// The in-flight state is reset, so no earlier save blocks saveCacheFile once the
				// receiver is listening.
				this.saving = false;
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.marwaloud.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvevio.marwaloud.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.marwaloud.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver != null) {
				this.registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so its result is never handled here.
	 * savingFile has been cleared by then, so the save is not skipped as a duplicate. An empty
	 * currentFile starts no save.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		this.saveCacheFile(this.currentFile);
		if (this.cache != null)
			this.cache.setListener(null);
		// From here on, every delegating method sees null and returns its fallback value.
		this.cache = null;
	}

	/**
	 * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
	 * SAVE_CACHE and LOAD_CACHE use the default cache filename if none is given.
	 * @param intent The incoming Intent.
	 * @param flags Additional data about this start request.
	 * @param startId The ID corresponding to the request.
	 * @return <tt>Service.START_NOT_STICKY</tt>.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action.
		String action = intent.getAction();
		if (action.equals("com.torvevio.marwaloud.AudioCache.action.START")) {
			/* Nothing to do beyond starting the service. */
		} else if (action.equals("com.torvevio.marwaloud.AudioCache.action.SAVE_CACHE")) {
			/** No file to be saved was specified; use the default cache filename. */
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE share one default name, so a save and a later load without
			// FILENAME meet at the same file.
			if (filename == null || filename.length() == 0)
				filename = "com.torvevio.marwaloud_cache.dat";
			this.saveCacheFile(filename);
		} else if (action.equals("com.torvevio.marwaloud.AudioCache.action.LOAD_CACHE")) {
			/** No file to be loaded was specified; use the default cache filename. */
			String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.torvevio.marwaloud_cache.dat";
			// This calls loadCache directly, not requestLoad, so the current file is not saved
			// before the loaded map replaces the cache.
			this.loadCache(filename);
		} else if (action.equals("com.torvevio.marwaloud.AudioCache.action.SET_ITEM")) {
			/* Not handled. */
		} else if (action.equals("com.torvevio.marwaloud.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra("com.torvevio.marwaloud.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torvevio.marwaloud.extra.AUTOPLAY", false);
			// A false result, such as for an empty uri or no network, sends nothing back to the
			// caller.
			this.download(fromUri, overwriteExisting, autoplay);
		} else if (action.equals("com.torvevio.marwaloud.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
			/** Request deletion of the specified key from the cache if we can. */
			this.deleteCached(fromUri);
		}
		// Not sticky: if the process is killed, commands still pending are not redelivered.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes onRebind() be called
		// when clients bind to the service again.
		return true;
	}

	/**
	 * This turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. Broadcasts
	 * for uris the cache does not contain are dropped.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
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
					final String errorMessage = intent.getStringExtra("com.torvevio.marwaloud.extra.ERROR_MESSAGE");
					// When the ERROR_MESSAGE extra is present, its value becomes the FILE extra of the
					// outgoing error. Otherwise FILE is empty.
					if (errorMessage != null && errorMessage.length() > 0)
						this.service.broadcastFileError(errorMessage);
					else
						this.service.broadcastError();
				}
			}
		}

	}

	/**
	 * Success, cancel and error all clear the in-flight state and then load any pending file, so a
	 * failed save never blocks a requested switch.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				/**
				 * Receive and handle results sent because the cache has finished
				 * being saved as a local file on disk.
				 */
				String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFile)) {
					this.service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingFile = "";

					/** Load the pending (requested) file, if any. */
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
						// pendingFile is cleared even if loadCache declines to start, for example
						// because that file is already loading. The request is then dropped.
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			} else if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFile)) {
					this.service.broadcastCancelled(filename);
					this.service.saving = false;
					this.service.savingFile = "";

					/** Load the pending (requested) file, if any. */
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			} else if ("com.torvevio.marwaloud.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				/**
				 * Receive and handle errors sent because of failure to save the
				 * cache.
				 */
				String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFile)) {
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFile = "";

					/** Load the pending (requested) file anyway, if any. */
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
		}

	}

	/**
	 * This applies loader results to the service. Each branch acts only when the broadcast names the
	 * file in loadingFile, then clears the in-flight state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				/** Get the name of the loaded file from the broadcast. */
				final String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				// A LOADED broadcast for any other name is ignored, so a stale or repeated result
				// cannot replace the cache.
				if (filename != null && filename.equals(this.service.loadingFile)) {
					/**
					 * Update the 'currentFile' information to match the file that
					 * has just been loaded.
					 */
					this.service.currentFile = filename;
					/** Update this instance of the service's cache to the loaded map. */
					this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.marwaloud.extra.AUDIO_CACHE");

					/** The loaded file is no longer pending. */
					if (filename.equals(this.service.pendingFile))
						this.service.pendingFile = "";

					/**
					 * Set the listener to receive updates from the loaded cache.
					 */
					this.service.cache.setListener(new LoadedCacheListener(this));
					this.service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			} else if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFile)) {
					this.service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			} else if ("com.torvevio.marwaloud.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				/** Receive and handle errors sent because of failure to load the map. */
				String filename = intent.getStringExtra("com.torvevio.marwaloud.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFile)) {
					// The outgoing error carries an empty FILE extra, not the name that failed to
					// load.
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
		}

	}

}
