package com.torvevio.marwaloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH off the main thread and reports by broadcast: DOWNLOADING when
 * the body starts, DOWNLOADED when it is stored, ERROR for an HTTP error or an unacceptable content
 * type, CANCELLED when a CANCEL action stops it while it runs.
 */
public class FileDownloader extends Service {

	/**
	 * The uris whose downloads are running; a CANCEL removes its uri. A uri that is already running
	 * is not started again, so a finished twin never marks a second download as cancelled.
	 */
	private final Set<String> running = ConcurrentHashMap.newKeySet();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra("com.torvevio.marwaloud.extra.FROM_URI");
		if ("com.torvevio.marwaloud.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.running.remove(fromUri);
		} else if (fromUri != null && this.running.add(fromUri)) {
			new Thread(() -> this.download(intent, fromUri)).start();
		}
		return Service.START_NOT_STICKY;
	}

	private void download(final Intent intent, final String fromUri) {
		final String toPath = intent.getStringExtra("com.torvevio.marwaloud.extra.TO_PATH");
		final File file = new File(toPath);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.marwaloud.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code >= 400) {
				this.broadcastError(fromUri, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.marwaloud.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				this.broadcastError(fromUri, "Unacceptable content type " + type);
				return;
			}
			Intent bcast = this.broadcast("DOWNLOADING", fromUri);
			bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", toPath);
			sendBroadcast(bcast);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;) {
					if (!this.running.contains(fromUri)) {
						file.delete();
						sendBroadcast(this.broadcast("CANCELLED", fromUri));
						return;
					}
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				// Only a body that was being written is removed; a cached copy outlives a failed request.
				file.delete();
				throw e;
			}
			bcast = this.broadcast("DOWNLOADED", fromUri);
			bcast.putExtra("com.torvevio.marwaloud.extra.TO_PATH", toPath);
			bcast.putExtra("com.torvevio.marwaloud.extra.AUTOPLAY", intent.getBooleanExtra("com.torvevio.marwaloud.extra.AUTOPLAY", false));
			sendBroadcast(bcast);
		} catch (IOException e) {
			this.broadcastError(fromUri, String.valueOf(e));
		} finally {
			this.running.remove(fromUri);
		}
	}

	private Intent broadcast(final String name, final String fromUri) {
		Intent bcast = new Intent("com.torvevio.marwaloud.FileDownloader.broadcast." + name);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.torvevio.marwaloud.extra.FROM_URI", fromUri);
		return bcast;
	}

	private void broadcastError(final String fromUri, final String message) {
		Intent bcast = this.broadcast("ERROR", fromUri);
		bcast.putExtra("com.torvevio.marwaloud.extra.ERROR_MESSAGE", message);
		sendBroadcast(bcast);
	}
}
