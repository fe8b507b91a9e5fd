/*
 * Background task that reads the metadata tags of one packaged asset track. doInBackground points
 * a MediaMetadataRetriever at the asset's slice of the descriptor and reads through the shared
 * readTags helper. onPostExecute passes the array, or null on failure, to the listener through
 * report.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final OnTrackInfoListener listener;

	AssetTrackInfoTask(OnTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used, and the finally block closes it whether the reading
		// succeeds or fails.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		report(listener, tags);
	}
}
