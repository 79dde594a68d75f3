package com.torvevio.marwaloud;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file given to execute(filePath) off the main thread and hands the outcome to its
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... filePaths) {
		return new File(filePaths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.callback.onResult(deleted);
	}
}
