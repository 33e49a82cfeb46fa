/*
 * Downloads one URL per queued intent to a file, on the service's worker thread, and reports each
 * stage through broadcasts: downloading, progress, downloaded, error and cancelled. onHandleIntent
 * reads the extras and calls downloadFile. downloadFile works out the target file, holds a Wi-Fi
 * lock while HttpUtils fetches the data, and feeds byte counts to a fresh ProgressTracker. Cancel
 * intents are acted on in onStartCommand on the main thread. That method sets the volatile
 * cancelled flag and the current tracker's flag, which the worker reads during and after the
 * download. The extra keys at the bottom are used both for incoming commands and for outgoing
 * broadcasts.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set on the main thread by onStartCommand and onDestroy and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by the worker when a download begins and read by onStartCommand to decide whether a
	 * cancel request targets it.
	 */
	private volatile String currentUri;
	/**
	 * Replaced for each download so cancel handling flags only the transfer in progress.
	 */
	ProgressTracker progressTracker;
	
	/**
	 * Download listener: addBytes grows the expected total, and reportProgress broadcasts the
	 * bytes so far against that total until cancelled is set.
	 */
	private final class ProgressTracker implements HttpUtils.DownloadProgressListener {
		private long totalBytes;
		private String uri;
		
		ProgressTracker(String uri) {
			this.uri = uri;
		}
		
		boolean cancelled;
		
		@Override
		public final boolean reportProgress(long bytes) {
			if (!cancelled) {
				broadcastProgress(uri, bytes, totalBytes);
			}
			return cancelled;
		}
		
		@Override
		public final void addBytes(long bytes) {
			// Accumulates rather than assigns, e.g. addBytes(1000) then addBytes(500) gives a
			// total of 1500.
			this.totalBytes += bytes;
		}
	};
	
	public FileDownloader() {
		// The name is given to the IntentService worker thread.
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// Lets a download still running on the worker see the stop through both flags.
		cancelled = true;
		if (progressTracker != null) {
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.altaro.quranpak.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);
				// A cancel with no URI stops whatever is running, and a non-empty URI must equal
				// currentUri. For example, if "a" is running, a cancel for "b" is ignored, and an
				// empty string never matches.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
					cancelled = true;
					if (progressTracker != null) {
						progressTracker.cancelled = true;
					}
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}
		// Cancel intents are still queued here, which is why onHandleIntent must skip them.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.altaro.quranpak.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Cancel commands are fully handled in onStartCommand.
			return;
		}
		currentUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(ANDROMO_EXTRA_TO_PATH);
		String accept = intent.getStringExtra(ANDROMO_EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(ANDROMO_EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(ANDROMO_EXTRA_OVERWRITE, true);
		
		// The error broadcast may carry a null URI when the source extra was missing.
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		} else {
			File downloadPath = downloadFile(currentUri, toPath, accept, unacceptable, overwrite);
			// A cancel takes precedence over the result. A null path means downloadFile has
			// already broadcast an error.
			if (cancelled) {
				broadcastCancelled(currentUri);
			} else if (downloadPath != null) {
				boolean autoplay = intent.getBooleanExtra(ANDROMO_EXTRA_AUTOPLAY, false);
				broadcastDownloaded(currentUri, downloadPath.getAbsolutePath(), autoplay);
			}
		}
	}
	
	/**
	 * Returns the target file, or null after an IOException. When toPath is a directory, the name
	 * is guessed from the URL. If the file exists and overwrite is false, the existing file is
	 * returned with no network access and is then reported as downloaded.
	 */
	private File downloadFile(String from, String toPath, String acceptHeader,
			Collection<String> unacceptableContentTypes, 
			boolean overwrite) {
		if (from == null) return null;
		if (toPath == null) return null;
		
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(from, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		
		if (overwrite || !toFile.exists()) {
			WifiManager wmgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Non-reference-counted, so the single release in finally frees the lock however it
			// was acquired.
			WifiManager.WifiLock wifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						// If acquiring is unsupported, the error is logged and the download
						// continues without the lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				broadcastDownloading(from, toFile.getAbsolutePath());
				// Created after the downloading broadcast, so progress broadcasts always follow
				// it.
				progressTracker = new ProgressTracker(from);
				if (from == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpUtils.openConnection(from, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					if (unacceptableContentTypes != null
							&& HttpUtils.hasContentType(connection, unacceptableContentTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.download(connection, toFile, progressTracker);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(from, e.getMessage());
				return null;
			} finally {
				// The held check covers the case where acquire failed or was never attempted.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		
		return toFile;
	}

	private void broadcastDownloading(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ANDROMO_EXTRA_FROM_URI, from);
		intent.putExtra(ANDROMO_EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String from, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ANDROMO_EXTRA_FROM_URI, from);
		intent.putExtra(ANDROMO_EXTRA_TO_PATH, toPath);
		intent.putExtra(ANDROMO_EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String from, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ANDROMO_EXTRA_FROM_URI, from);
		intent.putExtra(ANDROMO_EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Called from ProgressTracker for each report. The max is the byte total accumulated so far.
	 */
	final void broadcastProgress(String from, long progress, long max) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ANDROMO_EXTRA_FROM_URI, from);
		intent.putExtra(ANDROMO_EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(ANDROMO_EXTRA_TOTAL_BYTES, max);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String from) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(ANDROMO_EXTRA_FROM_URI, from);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * A broadcast intent sent when a download starts. The intent will include the following extras:
	 * ANDROMO_EXTRA_FROM_URI, ANDROMO_EXTRA_TO_PATH.
	 */
	public static final String ACTION_DOWNLOADING = "com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADING";
	
	/**
	 * A broadcast intent where information on the downloaded file can be found. The intent
	 * will also include the following extras: ANDROMO_EXTRA_FROM_URI, ANDROMO_EXTRA_TO_PATH, 
	 * ANDROMO_EXTRA_AUTOPLAY.
	 */
	public static final String ACTION_DOWNLOADED = "com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED";
	
	/**
	 * A broadcast intent that reports an error. The intent will include the following extras: 
	 * ANDROMO_EXTRA_FROM_URI, ANDROMO_EXTRA_ERROR_MESSAGE.
	 */
	public static final String ACTION_ERROR = "com.altaro.quranpak.FileDownloader.broadcast.ERROR";

	/**
	 * A broadcast intent that reports download progress. The intent will include the following extras: 
	 * ANDROMO_EXTRA_FROM_URI, ANDROMO_EXTRA_PROGRESS_BYTES, ANDROMO_EXTRA_TOTAL_BYTES.
	 */
	public static final String ACTION_PROGRESS = "com.altaro.quranpak.FileDownloader.broadcast.PROGRESS";
	
	/**
	 * A broadcast intent that reports a download in progress has been cancelled. The intent will include the 
	 * following extras: ANDROMO_EXTRA_FROM_URI.
	 */
	public static final String ACTION_CANCELLED = "com.altaro.quranpak.FileDownloader.broadcast.CANCELLED";
	
	/**
	 * Keys for the extras of both command intents and broadcasts, e.g. FROM_URI identifies the
	 * download in every broadcast.
	 */
	private static final String ANDROMO_EXTRA_FROM_URI = "com.altaro.quranpak.extra.FROM_URI";
	private static final String ANDROMO_EXTRA_TO_PATH = "com.altaro.quranpak.extra.TO_PATH";
	private static final String ANDROMO_EXTRA_ERROR_MESSAGE = "com.altaro.quranpak.extra.ERROR_MESSAGE";
	private static final String ANDROMO_EXTRA_PROGRESS_BYTES = "com.altaro.quranpak.extra.PROGRESS_BYTES";
	private static final String ANDROMO_EXTRA_TOTAL_BYTES = "com.altaro.quranpak.extra.TOTAL_BYTES";
	private static final String ANDROMO_EXTRA_ACCEPT_HEADER = "com.altaro.quranpak.extra.ACCEPT_HEADER";
	private static final String ANDROMO_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.altaro.quranpak.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ANDROMO_EXTRA_OVERWRITE = "com.altaro.quranpak.extra.OVERWRITE";
	private static final String ANDROMO_EXTRA_AUTOPLAY = "com.altaro.quranpak.extra.AUTOPLAY";
}
