/*
 * Reads the playback mode stored by enum name in the default shared preferences; a missing key
 * gives STREAM, and an unknown name makes valueOf throw IllegalArgumentException.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(name);
    }
}
