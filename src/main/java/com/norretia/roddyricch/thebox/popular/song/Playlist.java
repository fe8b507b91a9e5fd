/*
 * Holds a playlist as four parallel track arrays plus one AudioItem per track, and steps through
 * them in sequential or shuffled order under the repeat rules. PlaylistExpander collects settings
 * from resources or callers, swaps podcast entries for the episodes of their feeds, and build()
 * makes the Playlist. PlaylistStore writes a Playlist as JSON to app-private storage and reads it
 * back with its save time. Both helpers keep LoaderState in a volatile field, so a CANCELLED set
 * from another thread stops their loops at the next check.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of tracks with its play position and modes. The tracks are the four parallel arrays
 * files, titles, descriptions and trackTypes (values "asset", "file", "stream", "podcast").
 */
public final class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum Advance { MANUAL, AUTOMATIC }

    /** The playlist's path, which is also its audio folder under assets. */
    public String id;
    public String name;
    public String audioFolder;
    public String author;
    public String summary;
    public String artwork;
    public String genre;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * An index into items, not into the shuffle order; nothing here bounds it, and the getters
     * treat an out-of-range value as no current track.
     */
    public int currentIndex;
    public int position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Built once in the constructor, so index i always matches entry i of the arrays given then.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** The play order while shuffling: a permutation of the item indexes. */
    private int[] order;

    /**
     * All four arrays must be at least files.length long or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private Playlist(String id, String name, String[] files, String[] titles,
            String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.audioFolder = id;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        for (int i = 0; i < files.length; i++) {
            // Upper-casing with Locale.US maps "asset" to ASSET whatever the device locale; an
            // unknown type throws IllegalArgumentException.
            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US));
            // Asset files sit in the folder named by the id: id "rock" and file "a.mp3" give
            // "rock/a.mp3"; other types, or an empty or null id, keep the file as given.
            String path = (type == AudioItem.Type.ASSET && !TextUtils.isEmpty(id)) ? id + "/" + files[i] : files[i];
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type, path));
        }
    }

    /**
     * True when any entry of the typesRes array is "podcast", so expansion has feeds to fetch;
     * filesRes is not read.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("podcast".equals(type)) return true;
        }
        return false;
    }

    public static void prepareUpdate() {
        // Nothing to do: playlists share no state that has to be reset before one replaces another.
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Compares ids only, so two loads of one playlist match even when their tracks or position
     * differ; TextUtils.equals counts two null ids as equal.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * In shuffle mode sequence() may first reshuffle either playlist whose stored order no longer
     * fits its size.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(sequence(), other.sequence());
    }

    /** A new random order that starts with the current track. */
    public void shuffle() {
        // Every index but the current one is shuffled, then the current goes in front: four items
        // with current 2 give rest [0,1,3], shuffled to say [3,0,1], and order [2,3,0,1]. With
        // currentIndex out of range, all indexes are shuffled and none is put in front.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) order[i] = rest.get(i);
    }

    /**
     * Steps back one place in play order, wrapping from the first to the last; a currentIndex not
     * found (find gives -1) also lands on the last.
     */
    public void previous() {
        if (items.isEmpty()) return;
        int[] seq = sequence();
        int at = find(seq, currentIndex);
        currentIndex = seq[at > 0 ? at - 1 : seq.length - 1];
    }

    /**
     * Moves to the next track in play order. At the end MANUAL wraps round; AUTOMATIC wraps only
     * with RepeatMode.ALL_TRACKS and stays put with ONE_TRACK. Returns false when there is no next.
     */
    public boolean next(Advance advance) {
        if (items.isEmpty()) return false;
        // Returns true with the index unchanged.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
        int[] seq = sequence();
        // A currentIndex not in the sequence gives at -1, so the first track in play order comes
        // next.
        int at = find(seq, currentIndex);
        // Sequential, three items, current 2: at is 2 and 3 is not below 3, so MANUAL goes to 0
        // while AUTOMATIC with OFF returns false and keeps 2.
        if (at + 1 < seq.length) {
            currentIndex = seq[at + 1];
        } else if (advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = seq[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Shuffled order is made lazily and rebuilt whenever its length differs from the item count;
     * the stored array itself is returned. Sequential order is a fresh 0..n-1 on each call.
     */
    private int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) shuffle();
            return order;
        }
        int[] seq = new int[items.size()];
        for (int i = 0; i < seq.length; i++) seq[i] = i;
        return seq;
    }

    /**
     * Linear search for the position of index in seq; -1 when absent.
     */
    private static int find(int[] seq, int index) {
        for (int i = 0; i < seq.length; i++) {
            if (seq[i] == index) return i;
        }
        return -1;
    }

    /**
     * Reads and writes a playlist file: JSON in the app's files folder, with the time it was saved.
     */
    public static final class PlaylistStore {

        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by a running load between
         * reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Milliseconds since the epoch of the last save; save sets it and load restores it from
         * the file.
         */
        public long timestamp;

        /**
         * The playlist to save, or the one the last successful load built; a failed or cancelled
         * load leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A file that is not JSON of a playlist leaves the store in error and throws IOException; a cancel stops the read. */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before the call does nothing and keeps its state.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // The cancel check ends reading after the current chunk of up to 8192 bytes.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel seen during the read leaves playlist and timestamp untouched.
            if (state == LoaderState.CANCELLED) return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                int n = tracks.length();
                String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
                for (int i = 0; i < n; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    files[i] = track.getString("file");
                    // Title and description may be absent and then read as null; save leaves null
                    // values out, since JSONObject.put with null removes the key, so nulls survive
                    // the round trip.
                    titles[i] = track.optString("title", null);
                    descriptions[i] = track.optString("description", null);
                    types[i] = track.getString("type");
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null),
                        files, titles, descriptions, types);
                p.author = json.optString("author", null);
                p.summary = json.optString("summary", null);
                p.artwork = json.optString("artwork", null);
                p.genre = json.optString("genre", null);
                p.currentIndex = json.optInt("currentIndex");
                p.position = json.optInt("position");
                // An unknown mode name, like an unknown track type in the constructor, throws
                // IllegalArgumentException, which the catch turns into ERROR and an IOException
                // just as it does for bad JSON.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                playlist = p;
                // A cancel that arrives during parsing keeps CANCELLED, though the parsed playlist
                // is already stored.
                if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * Returns what load built or what the constructor received; context is not used.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load; its four arrays must be at
         * least files.length long.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            Playlist p = playlist;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < p.files.length; i++) {
                    tracks.put(new JSONObject().put("file", p.files[i]).put("title", p.titles[i])
                            .put("description", p.descriptions[i]).put("type", p.trackTypes[i]));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("name", p.name).put("author", p.author).put("summary", p.summary)
                        .put("artwork", p.artwork).put("genre", p.genre).put("currentIndex", p.currentIndex)
                        .put("position", p.position).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name and keeps it to this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }

    /**
     * Builds a playlist from the settings copied into it. expand() replaces each podcast feed by
     * the feed's episodes, fetched over HTTP (RSS 2.0); a feed that can't be read gives none.
     */
    public static final class PlaylistExpander {

        /** The playlist's id and its audio folder under assets. */
        public String path;
        public String name;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String summary;
        public String artwork;
        public String genre;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        public int currentIndex;
        public int position;

        /**
         * Progress of expand alone; volatile so cancel() from another thread reaches the expand
         * loop and the feed parser.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // The tracks come later, through loadFromResources or expand.
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * Replaces the four arrays with string-array resources, which should have equal lengths
         * since expand and build index them together; returns this for chaining.
         */
        public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            files = r.getStringArray(filesRes);
            titles = r.getStringArray(titlesRes);
            descriptions = r.getStringArray(descriptionsRes);
            trackTypes = r.getStringArray(typesRes);
            return this;
        }

        /**
         * Works on its parameters, not the fields, and then replaces the fields: rows [song.mp3
         * asset, feed podcast] with a three-episode feed give four tracks, the asset first, then
         * three of type "file".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call leaves the arrays as they were.
            if (state == PlaylistStore.LoaderState.CANCELLED) return this;
            state = PlaylistStore.LoaderState.RUNNING;
            List<String[]> tracks = new ArrayList<String[]>();
            // A cancel stops the loop, yet the rows gathered so far still replace the fields below
            // while the state stays CANCELLED.
            for (int i = 0; i < files.length && state != PlaylistStore.LoaderState.CANCELLED; i++) {
                if ("podcast".equals(types[i])) {
                    tracks.addAll(readFeed(files[i]));
                } else {
                    tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
                }
            }
            int n = tracks.size();
            this.files = new String[n];
            this.titles = new String[n];
            this.descriptions = new String[n];
            this.trackTypes = new String[n];
            for (int i = 0; i < n; i++) {
                String[] track = tracks.get(i);
                this.files[i] = track[0];
                this.titles[i] = track[1];
                this.descriptions[i] = track[2];
                this.trackTypes[i] = track[3];
            }
            if (state != PlaylistStore.LoaderState.CANCELLED) state = PlaylistStore.LoaderState.DONE;
            return this;
        }

        /**
         * Passes the arrays by reference, not as copies; every type must name an AudioItem.Type or
         * the constructor throws.
         */
        public Playlist build() {
            Playlist p = new Playlist(path, name, files, titles, descriptions, trackTypes);
            p.author = author;
            p.summary = summary;
            p.artwork = artwork;
            p.genre = genre;
            p.currentIndex = currentIndex;
            p.position = position;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        public Playlist toPlaylist() {
            return build();
        }

        /**
         * Only sets the flag: expand and readFeed see it at their next check, and a read blocked
         * on the network first waits for data or its 15-second timeout.
         */
        public void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }

        /** The feed's episodes as {url, title, description, "file"}; none when it can't be read. */
        private List<String[]> readFeed(String url) {
            // Pull-parses the feed: each item opens an episode filled from its enclosure url,
            // title and description; outside items, chosen channel tags fill a map that later
            // fills unset metadata fields.
            List<String[]> episodes = new ArrayList<String[]>();
            Map<String, String> channel = new HashMap<String, String>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // tags keep their itunes: prefix
                parser.setInput(connection.getInputStream(), null);
                String[] episode = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked on every event, so a cancel drops the whole feed rather than
                    // returning part of it.
                    if (state == PlaylistStore.LoaderState.CANCELLED) return new ArrayList<String[]>();
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item without an enclosure url is dropped.
                        if ("item".equals(tag) && episode[0] != null) episodes.add(episode);
                        if ("item".equals(tag)) episode = null;
                        if ("image".equals(tag)) inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Slots: url, title, description, and the track type "file" that expand
                        // copies as is.
                        episode = new String[] { null, null, null, "file" };
                    } else if (episode != null) {
                        if ("enclosure".equals(tag)) episode[0] = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag)) episode[1] = parser.nextText();
                        else if ("description".equals(tag)) episode[2] = parser.nextText();
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(tag)) channel.put("image", parser.nextText());
                    } else if ("itunes:image".equals(tag)) {
                        // A later itunes:image overwrites an earlier one, while itunes:category
                        // keeps the first.
                        channel.put(tag, parser.getAttributeValue(null, "href"));
                    } else if ("itunes:category".equals(tag)) {
                        if (!channel.containsKey(tag)) channel.put(tag, parser.getAttributeValue(null, "text"));
                    } else if (!channel.containsKey(tag) && CHANNEL_TAGS.contains(tag)) {
                        channel.put(tag, parser.nextText());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A network or XML error discards every episode and leaves the metadata fields
                // unset.
                return new ArrayList<String[]>();
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Feed values only fill fields that are still null, so the caller's values or an
            // earlier feed's win; author and summary prefer the itunes tags, artwork and genre the
            // plain RSS ones.
            if (author == null) author = either(channel, "itunes:author", "author");
            if (summary == null) summary = either(channel, "itunes:summary", "description");
            if (artwork == null) artwork = either(channel, "image", "itunes:image");
            if (genre == null) genre = either(channel, "category", "itunes:category");
            return episodes;
        }

        private static final List<String> CHANNEL_TAGS
                = Arrays.asList("itunes:author", "author", "itunes:summary", "description", "category");

        /**
         * The first tag's value, else the other's; null when both are missing.
         */
        private static String either(Map<String, String> channel, String tag, String otherTag) {
            return channel.get(tag) != null ? channel.get(tag) : channel.get(otherTag);
        }
    }
}
