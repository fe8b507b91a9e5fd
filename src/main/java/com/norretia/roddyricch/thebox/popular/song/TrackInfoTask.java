/*
 * Shared base and helpers for background tasks that read a track's tags. readTags pulls four
 * fields from a prepared MediaMetadataRetriever and always releases it, and report hands them to a
 * listener. Subclasses supply doInBackground and choose Params and Result.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background fetches behind the track-info dialog; the screen keeps the running one
 * so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	interface OnTrackInfoListener {
		void onTrackInfo(String title, String artist, String album, String year);
	}

	/**
	 * Title, artist, album and year of the source set on the retriever, which is then released.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		try {
			// A field the file lacks comes back as null in its slot. The order title, artist,
			// album, year is the order report unpacks.
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failure to release is only logged, so readTags still returns the tags it already
			// read.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unreadable tags (null) reach the listener as four nulls.
	 */
	static void report(OnTrackInfoListener listener, String[] tags) {
		// A fresh array of four nulls keeps the index reads below in range.
		if (tags == null) tags = new String[4];
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
