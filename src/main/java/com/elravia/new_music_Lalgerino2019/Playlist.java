/*
 * Keeps a list of AudioItems with a cursor (currentIndex) and an optional shuffled order, and
 * advance and previous move the cursor through that order by shuffleMode and repeatMode. Builder
 * assembles a playlist from resource arrays or from JSON, PlaylistExpander replaces PLAYLIST
 * entries with the tracks of M3U lists, and PlaylistLoader writes and reads the whole playlist as
 * JSON in private storage. The shuffled order is made only by shuffle, which build calls for
 * SHUFFLE playlists; setting shuffleMode later without calling shuffle leaves list order in use.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, a play order and its shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the cursor moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Static and shared by every playlist; reset swaps in a fresh one.
     */
    private static Random random = new Random();

    /**
     * The owner's name: screens use their class name, so the service can lead back to them.
     */
    public String id;
    public String path;
    public String name;
    /**
     * Folder of the asset tracks inside the assets; empty for the top level.
     */
    public String folder;
    public String sourceKey;
    public String source;
    public String sourceUrl;
    public int flags;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept on the playlist but left out of toJson, so a loaded playlist starts at Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by build; no method here adds or removes tracks afterwards, so indexes stay
     * stable.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indexes in play order while shuffled; null plays them in list order.
     */
    private List<Integer> order;
    /**
     * -1 means no current track, as in an empty playlist.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored, and the cursor keeps its old value.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether the track at index is the current one, the one that pause and stop act on.
     */
    public boolean canPlay(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Matches by AudioItem.areSame, while indexOfUrl compares only url strings.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // With duplicate URLs the first index wins; -1 means not found.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same owner's playlist, though perhaps another copy of it.
     */
    public boolean matches(Playlist other) {
        // Two null ids count as matching.
        return other != null && equal(id, other.id);
    }

    public boolean isSame(Playlist other) {
        // Identity, not content: a copy loaded from JSON can match but is never the same.
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        // Compares urls position by position, so the same tracks in another order do not count.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        // Example: for four items with the cursor at 2, a shuffle of [3,0,2,1] becomes [2,3,0,1],
        // so play carries on from the current track.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the value rather than a position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * A new source of randomness for the shuffle orders made from now on.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * Moves the cursor to the next track of the play order. A finished track is repeated with
     * ONE_TRACK; past the last track the cursor wraps only with ALL_TRACKS. Returns false when
     * the cursor does not move on.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds the cursor only when the track ran to its end, returning true with the
        // cursor unchanged; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // A cursor of -1 gives position 0: in list order that is the first track, and in shuffled
        // order indexOf(-1) is also -1, giving the order's first entry.
        int position = positionOf(currentIndex) + 1;
        // Example: three tracks in list order with the cursor on 2 give position 3, past the end,
        // so OFF or ONE_TRACK returns false and ALL_TRACKS wraps to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order, wrapping only with ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From position 0, or from a cursor of -1 (position -2), the step falls below 0 and wraps
        // to the last position only with ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean shuffled() {
        // The order is used only while its size equals the track count; otherwise positions fall
        // back to list order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    private int positionOf(int index) {
        return shuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffled() ? order.get(position) : position;
    }

    /**
     * Whether the arrays hold an entry that the playlist manager expands into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array; a PLAYLIST type with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        // putOpt skips null values, so null fields are absent from the JSON and come back as null
        // through the optString defaults in fromJson.
        return new JSONObject().putOpt("id", id).putOpt("path", path).putOpt("name", name)
                .putOpt("folder", folder).putOpt("sourceKey", sourceKey).putOpt("source", source)
                .putOpt("sourceUrl", sourceUrl).put("flags", flags)
                .put("expandMode", expandMode.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("tracks", tracks);
    }

    /**
     * Restores through Builder, so a SHUFFLE playlist gets a fresh random order led by track 0
     * rather than a saved order; the saved cursor is applied afterwards, and an out-of-range value
     * leaves build's 0 or -1.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Builder builder = new Builder();
        builder.id = json.optString("id", null);
        builder.path = json.optString("path", null);
        builder.name = json.optString("name", null);
        builder.folder = json.optString("folder", null);
        builder.sourceKey = json.optString("sourceKey", null);
        builder.source = json.optString("source", null);
        builder.sourceUrl = json.optString("sourceUrl", null);
        builder.flags = json.optInt("flags");
        // The three mode keys are required: a missing key throws JSONException, and an unknown
        // name throws IllegalArgumentException from valueOf.
        builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); ++i) {
            builder.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Makes a playlist from its owner's settings and the screens' track arrays.
     */
    public static class Builder {
        public String id;
        public String path;
        public String name;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        String sourceKey;
        String source;
        String sourceUrl;
        int flags;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        Builder() {
        }

        /**
         * Adds one track per files entry after any already added; a missing title, description or
         * type at that index becomes an empty string through entry.
         */
        public Builder withResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.path = path;
            playlist.name = name;
            playlist.folder = folder;
            playlist.sourceKey = sourceKey;
            playlist.source = source;
            playlist.sourceUrl = sourceUrl;
            playlist.flags = flags;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // A non-empty playlist starts on its first track; an empty one has no current track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // Shuffling after the cursor is set makes track 0 lead the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Covers shorter arrays: entry(new String[]{"a"}, 1) returns "".
     */
    static String entry(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, RUNNING, PAUSED, CANCELLED, FAILED, DONE }

        /**
         * volatile, so a state set from another thread, such as CANCELLED or PAUSED, is seen by
         * the read loop in load between lines.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is no playlist
         * leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Any state other than RUNNING stops reading after the current line.
                while ((line = reader.readLine()) != null && state == LoaderState.RUNNING) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A loader cancelled or paused mid-read returns here without parsing, keeping its
            // state and its previous playlist.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // savedAt is required; a file without it fails like bad JSON and leaves the
                // playlist unchanged.
                loadedAt = json.getLong("savedAt");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the playlist given to the constructor or the last one loaded, and null if
         * neither happened.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // savedAt is added at write time, and load reads it back into loadedAt;
                // MODE_PRIVATE replaces any earlier file of that name.
                out.write(playlist.toJson().put("savedAt", System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // A JSON failure is rethrown wrapped in IOException, so callers handle one
                // exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPaused() {
            return state == LoaderState.PAUSED;
        }
    }

    /**
     * Turns the compact track arrays into a full list: each PLAYLIST entry, an M3U list at a
     * URL or in the assets, is replaced by the tracks it names.
     */
    public static class PlaylistExpander {
        /**
         * The path prefix that marks an app asset within a file URL's path.
         */
        static final String ASSET_FOLDER = "/android_asset/";
        public String sourceKey;
        public String source;
        public String sourceUrl;
        public int flags;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public final String id;
        public final String name;
        /**
         * volatile, so a cancel from another thread is seen by the loops in expand and readM3u.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A list that cannot be read adds no tracks.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            // A new expand resets even a CANCELLED expander to RUNNING, so cancel affects only an
            // expansion already under way.
            state = PlaylistLoader.LoaderState.RUNNING;
            Builder builder = new Builder();
            builder.id = id;
            builder.name = name;
            builder.sourceKey = sourceKey;
            builder.source = source;
            builder.sourceUrl = sourceUrl;
            builder.flags = flags;
            builder.expandMode = expandMode;
            builder.shuffleMode = shuffleMode;
            builder.repeatMode = repeatMode;
            // Entries keep their positions: a PLAYLIST entry is replaced in place by its list's
            // tracks, all carrying that entry's description.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.Source type = AudioItem.Source.fromType(entry(types, i));
                if (type == AudioItem.Source.PLAYLIST) {
                    try {
                        // The PLAYLIST entry's title is not used; each track takes its name from
                        // the list.
                        builder.items.addAll(readM3u(files[i], entry(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    builder.items.add(new AudioItem(files[i], entry(titles, i),
                            entry(descriptions, i), type));
                }
            }
            // A cancelled run stays CANCELLED and returns the tracks gathered so far.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return builder;
        }

        /**
         * "#EXTINF:seconds,title" names the track on the next line; relative lines are resolved
         * against the list's URL.
         */
        private List<AudioItem> readM3u(String listUrl, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // listUrl must be an absolute URL; a bare name throws MalformedURLException, which is
            // an IOException, so expand skips that entry.
            URL base = new URL(listUrl);
            InputStream stream = isAsset(base) ? Playlist.class.getClassLoader()
                    .getResourceAsStream("assets" + assetPath(base)) : base.openStream();
            if (stream == null) {
                throw new FileNotFoundException(listUrl);
            }
            try (InputStream in = stream) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // An #EXTINF line without a comma clears the title, so the next track is
                        // named by its own line.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list: song.mp3 inside the asset list
                        // lists/a.m3u becomes the asset lists/song.mp3.
                        URL url = new URL(base, line);
                        String name = title != null ? title : line;
                        tracks.add(isAsset(url) ?
                                new AudioItem(assetPath(url).substring(1), name, description, AudioItem.Source.ASSET) :
                                new AudioItem(url.toString(), name, description, "file".equals(url.getProtocol()) ?
                                        AudioItem.Source.FILE : AudioItem.Source.URL));
                        // A title applies to one track only.
                        title = null;
                    }
                }
            }
            return tracks;
        }

        /**
         * Whether a URL names one of the app's assets, as file:///android_asset/NAME; the assets
         * are read through the class loader, from the app's package.
         */
        private static boolean isAsset(URL url) {
            // Both the file protocol and the /android_asset/ prefix are required.
            return "file".equals(url.getProtocol()) && url.getPath().startsWith(ASSET_FOLDER);
        }

        private static String assetPath(URL url) {
            // Keeps the slash before the asset name: /android_asset/x.m3u gives /x.m3u.
            return url.getPath().substring(ASSET_FOLDER.length() - 1);
        }

        public void cancel() {
            // Checked between entries in expand and between lines in readM3u.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPaused() {
            return state == PlaylistLoader.LoaderState.PAUSED;
        }
    }
}
