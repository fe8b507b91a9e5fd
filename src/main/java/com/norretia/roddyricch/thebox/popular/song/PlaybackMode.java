/*
 * Playback modes, stored by name; STREAM is the only one and the default.
 */
package com.norretia.roddyricch.thebox.popular.song;

public enum PlaybackMode {
    STREAM
}
