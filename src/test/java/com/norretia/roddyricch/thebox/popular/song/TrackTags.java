/*
 * Gives Robolectric's ShadowMediaMetadataRetriever the title, artist, album and year of the two
 * asset tracks and the remote song, so the track-info dialog finds tags. give first maps each
 * asset in FOLDER by its start offset and installs a file-descriptor transform, so a retriever
 * given an asset's descriptor is keyed by the asset's path. It then registers the tags under those
 * paths and under the REMOTE URL.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part for the track-info dialog: the tags MediaMetadataRetriever reads from the sample tracks.
 */
final class TrackTags {

    /**
     * track1.wav and track2.wav must sit in this asset folder, or their tags are registered under
     * paths no descriptor maps to.
     */
    static final String FOLDER = "Audioplayer_1593993292_9440876062/playlist_2";
    /**
     * The metadata key for the remote file: it must match the URL the app hands the retriever,
     * character for character. TrackInfoTest also uses it to make the retriever throw.
     */
    static final String REMOTE = "http://127.0.0.1:18765/audio/song.wav";

    /** Call before the screen asks (shadow state is reset between tests). */
    static void give(Context context) throws IOException {
        // Robolectric keys a file descriptor by the descriptor object and offset, so a new descriptor would never match.
        // An asset's descriptor is opened on the resource apk at the asset's own offset: that offset names the asset.
        Map<Long, String> assets = new HashMap<>();
        for (String name : context.getAssets().list(FOLDER)) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + name)) {
                // Keyed by offset alone: assets share the one apk file, so each one's start offset
                // tells it apart.
                assets.put(fd.getStartOffset(), FOLDER + "/" + name);
            }
        }
        // A descriptor at any other offset keeps its own "fd@offset" key, under which no tags are
        // registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, fd + "@" + offset));
        tag(FOLDER + "/track1.wav", "Morning Tone", "Sample Band", "First Light", "2019");
        tag(FOLDER + "/track2.wav", "Evening Tone", "Sample Band", "Last Light", "2020");
        tag(REMOTE, "Remote Tone", "Loopback Trio", "Far Away", "2021"); // a URL source is keyed by the URL itself
    }

    /**
     * Registers four keys under one data source; every other metadata key stays unset for it.
     */
    private static void tag(String source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
