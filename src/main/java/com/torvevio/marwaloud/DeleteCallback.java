package com.torvevio.marwaloud;

/**
 * What follows a FileDeleteTask: a deleted file's entry is marked as gone and DELETED is
 * broadcast; a failed delete is broadcast as an error.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String file_uri, filePath;

	public DeleteCallback(final AudioCacheService service, final String file_uri,
			final String filePath) {
		this.service = service;
		this.file_uri = file_uri;
		this.filePath = filePath;
	}

	final void onResult(final boolean deleted) {
		if (deleted) {
			this.service.setAvailable(this.file_uri, false);
			this.service.setStatus(this.file_uri, CacheStatus.READY);
			this.service.broadcastDeleted(this.file_uri, this.filePath);
		} else
			this.service.broadcastErrorMessage(this.file_uri, "Could not delete " + this.filePath);
	}
}
