/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the extras and calls download, which resolves the target file, holds a
 * Wi-Fi lock and hands the transfer to Fetcher with a ProgressReporter as its listener. Cancel
 * requests are handled on the main thread in onStartCommand, which sets the shared cancelled flags
 * that the running download sees through ProgressReporter.shouldCancel. Each broadcast copies the
 * request's extras so receivers can match it to its request.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set in onCreate; every broadcast method relies on it.
	 */
	LocalBroadcastManager broadcaster;

	
	/**
	 * The worker thread writes fromUri and timestamp and onStartCommand reads them on the main
	 * thread, while cancelled is written on the main thread and read by the worker, hence
	 * volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressReporter progressReporter;

	/**
	 * Returns the written or already present file. It returns null when either argument is null,
	 * or when the fetch throws IOException, after an ERROR broadcast. An IllegalArgumentException
	 * for an unguessable name is thrown before any broadcast and leaves this method.
	 */
	private File download(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if ((fromUri != null) && (toPath != null)) {
			File toFile = new File(toPath);

			// A directory target gets a name guessed from the URI, so toPath may be either a
			// folder or a full file path.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}
			
			// With overwrite false, an existing file is returned as is, with no Wi-Fi lock, no
			// DOWNLOADING and no fetch, though onHandleIntent still reports DOWNLOADED.
			if ((!overwrite) && (toFile.exists())) {
				return toFile;
			}

			final WifiManager.WifiLock wl = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {
				if (wl != null) {
					// The lock is not reference counted, so the single release in finally frees
					// it. A device that refuses the lock only logs the exception, and the download
					// goes ahead.
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch (final UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				final String actualToPath = toFile.getAbsolutePath();
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, actualToPath);

				broadcaster.sendBroadcast(broadcastIntent);
				
				// Kept in a field so onStartCommand and onDestroy can flip its cancelled flag
				// while Fetcher runs; a new reporter is made for each download.
				progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));

				Fetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

				return toFile;
			} catch (final IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				if (wl != null) {
					if (wl.isHeld())
						wl.release();
				}
			}
		}

		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The listener handed to Fetcher. Each shouldCancel call both broadcasts PROGRESS and tells
	 * Fetcher whether to stop.
	 */
	final class ProgressReporter implements Fetcher.FetchListener {
		ProgressReporter(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		boolean cancelled;

		@Override
		public int getChunkSize() {
			// The result is at least 2 MiB, otherwise 5% of the total: 100 MiB gives 5 MiB, 10 MiB
			// gives 0.5 MiB so 2 MiB wins, and a total still at 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public boolean shouldCancel(final long progressBytes) {
			// Once cancelled, the PROGRESS broadcasts stop and true is returned on every call.
			if (!cancelled) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

				broadcaster.sendBroadcast(broadcastIntent);
			}

			return cancelled;
		}

		@Override
		public void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a download still running on the worker thread, so its next shouldCancel returns
		// true and onHandleIntent skips DOWNLOADED.
		cancelled = true;
		
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A CANCEL is acted on in onStartCommand; it reaches this queue only for the stop accounting.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true, and a missing timestamp stays 0, which turns off the age
		// check for cancels.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or path is reported as ERROR without calling download.
		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File downloaded = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// The cancel flag is checked before success, so a cancelled download never reports
			// DOWNLOADED even if a file was returned. onStartCommand already sent its CANCELLED.
			if (!cancelled) {
				if (downloaded != null) {
					final String actualToPath = downloaded.getAbsolutePath();
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_DOWNLOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_TO_PATH, actualToPath);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String canceledUri = intent.getStringExtra(EXTRA_FROM_URI);
					final long canceledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

					boolean timestampOk = true;
					
					// A cancel older than the running download is ignored, and 0 on either side
					// skips the check. For example, with a running timestamp of 2000, a cancel
					// stamped 1500 is ignored, while one stamped 2500 or 0 is honoured.
					if (canceledTimestamp != 0 && timestamp != 0 && canceledTimestamp < timestamp) {
						timestampOk = false;
					}
					
					// A null URI cancels whatever is running and an empty one cancels nothing; any
					// other URI must equal the current fromUri.
					if ((canceledUri == null) || ((canceledUri.length() > 0) && canceledUri.equals(fromUri) && timestampOk)) {
						cancelled = true;
						
						if (progressReporter != null) {
							progressReporter.cancelled = true;
						}
	
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}

		// CANCEL intents are queued here as well, which is why onHandleIntent returns early for
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * CANCEL is the only incoming action with its own handling; an intent with any other action,
	 * or none, is treated as a download. The broadcast actions below each carry the request's
	 * extras plus the EXTRA_ keys set by the sender.
	 */
	public static final String ACTION_CANCEL = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.norretia.roddyricch.thebox.popular.song.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.norretia.roddyricch.thebox.popular.song.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.norretia.roddyricch.thebox.popular.song.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.norretia.roddyricch.thebox.popular.song.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norretia.roddyricch.thebox.popular.song.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.norretia.roddyricch.thebox.popular.song.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.norretia.roddyricch.thebox.popular.song.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.norretia.roddyricch.thebox.popular.song.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.norretia.roddyricch.thebox.popular.song.extra.ERROR_MESSAGE";
	public static final String ACTION_DOWNLOADING = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADED = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.norretia.roddyricch.thebox.popular.song.FileDownloader.broadcast.ERROR";
}
