/*
 * Parcelable value describing one playlist track: display texts, a uri, a local path, and a Type
 * that decides how the track is played, cached and shared. Items cross components by writing every
 * field in a fixed order and reading them back in the same order. Two items count as the same
 * track when their type, uri and title agree.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public final class AudioItem implements Parcelable {

    /**
     * An ASSET uri is a name inside the playlist's asset folder; the uris of the other types go
     * straight to MediaPlayer as data sources.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public String path;
    public Type type;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type, String path) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.path = path;
    }

    public static AudioItem none() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-aware: two nulls are the same, while one null is not. Artist, album, year,
        // description and path do not count.
        return a == b || (a != null && b != null && a.type == b.type
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title));
    }

    public boolean matches(AudioItem other) {
        // Looser than areSame: only the uri is compared, and an item with a null uri matches
        // nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote audio file, which can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    public boolean isUriShareable() {
        // An asset uri is only a name inside the app's own package, so it means nothing to another
        // app.
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(path);
        // The enum is written by name so that a null type survives the trip; the reads in CREATOR
        // must mirror this write order field for field.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.path = in.readString();
            String type = in.readString();
            // valueOf throws for a name that is not in Type.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
