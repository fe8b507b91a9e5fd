/*
 * Immutable reading of a stream server's listener counts, status, bitrate and current song title.
 */
package com.norretia.roddyricch.thebox.popular.song;

/**
 * The figures of a live stream's server (its /7.html) and the song it is playing.
 */
final class TrackResult {

	/**
	 * Shared sentinel returned by empty(). Because callers compare by reference, a new TrackResult
	 * with the same zero figures would not count as empty.
	 */
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance standing for "nothing could be read"; callers compare by reference.
	 */
	static TrackResult empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
