/*
 * Polls a live stream's status page in the background and hands a TrackResult to the listener. The
 * page comes from the stream URL's protocol, host and port, is read whole as UTF-8 and parsed by
 * parse; any I/O or runtime error gives the empty result instead.
 */
package com.norretia.roddyricch.thebox.popular.song;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches /7.html from a live stream's server (its host and port) and reads
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle from it.
 */
final class MediaRequest extends TrackInfoTask<String, TrackResult> {

	interface OnResultListener {
		void onResult(TrackResult result);
	}

	private final OnResultListener listener;

	MediaRequest(OnResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// A stream URL without a port gives -1 here, which keeps the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Such servers answer a client that is not a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				StringBuilder body = new StringBuilder();
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) != -1; ) body.append(buffer, 0, n);
				return parse(body.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return TrackResult.empty();
		}
	}

	/**
	 * The body may be wrapped in html and body tags; the song title, last, may hold commas.
	 */
	static TrackResult parse(String body) {
		// The regex is case-insensitive and spans lines; without body tags it does not match and
		// the text is used as is. The limit of 7 keeps commas in the title: "5,1,9,100,7,128,A, B"
		// gives the title "A, B".
		String[] fields = body.replaceFirst("(?is)^.*?<body>(.*)</body>.*$", "$1").trim().split(",", 7);
		// Fewer fields, or a number that does not parse, gives the empty result.
		if (fields.length < 7) return TrackResult.empty();
		try {
			return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return TrackResult.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		listener.onResult(result);
	}
}
