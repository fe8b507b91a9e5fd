/*
 * Reads audio tags in the background with MediaMetadataRetriever: http and https sources go
 * through the overload that takes headers, local paths through the plain one. The tags come from
 * readTags and reach the listener through report; a runtime failure from the retriever gives null
 * tags.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http, https) or local audio file.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, String[]> {

	private final OnTrackInfoListener listener;

	FileTrackInfoTask(OnTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The path form takes no URL: a remote file goes with (its empty) headers.
			if (uri.startsWith("http://") || uri.startsWith("https://")) retriever.setDataSource(uri, new HashMap<String, String>());
			else retriever.setDataSource(uri);
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		report(listener, tags);
	}
}
