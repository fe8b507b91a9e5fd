/*
 * Downloads one URL into a file, checking the status code and MIME type before any byte is
 * written, then copying in 8 KB reads. The listener sets the report step, learns the total size,
 * and is polled for cancel at each step and once at the end. The finally block always disconnects
 * and deletes a partly written file.
 */
package com.norretia.roddyricch.thebox.popular.song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with HTTP GET, reporting progress to its listener a chunk at a time.
 */
final class Fetcher {
    interface FetchListener {
        int getChunkSize();
        boolean shouldCancel(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    private Fetcher() {
    }

    /**
     * Refuses a reply of an unacceptable MIME type with IOException. A fetch that is cancelled or
     * fails leaves no file behind.
     */
    static void fetch(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean writing = false, complete = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + url);
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives an empty type.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + ": " + url);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // Set before the output file is opened, so an error before this point never deletes an
            // existing file.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a chunk size of 65536, the first poll comes at the read that reaches
                    // 65536 bytes, the next at least 65536 bytes after that.
                    if (bytes >= nextReport) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        if (listener.shouldCancel(bytes)) return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                // The last poll lets a cancel at the very end discard the file too.
                complete = !listener.shouldCancel(bytes);
            }
        } finally {
            connection.disconnect();
            if (writing && !complete) file.delete();
        }
    }
}
