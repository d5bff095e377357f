/*
 * Holds one playlist track: its address, texts and Source, plus tag fields that can be filled in
 * later. The same fields travel three ways: JSON through toJson and fromJson, Parcel through
 * writeToParcel and CREATOR, and tag merging through withTags. Identity for comparisons rests on
 * source, url and title alone.
 */
package com.elravia.new_music_Lalgerino2019;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in lower case by the screens' track_types arrays.
     */
    public enum Source {
        ASSET, FILE, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Null or "" means URL. Upper-casing with Locale.US turns "asset" into ASSET whatever
            // the device locale, and an unknown name makes valueOf throw IllegalArgumentException.
            return type == null || type.isEmpty() ? URL : valueOf(type.toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * One shared instance, so empty() always returns the same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public final String url;
    public final String title;
    public final String description;
    public final Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only a track fetched over the network can be kept in the download cache.
     */
    public boolean canCache() {
        return source == Source.URL;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Where an asset track stands in the assets: in the playlist's folder when it has one.
     */
    public String assetPath(String folder) {
        // Example: folder "tracks" with url "a.mp3" gives "tracks/a.mp3"; a null or "" folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * This track with the artist, album and year of another copy, such as one read from its tags.
     */
    public AudioItem withTags(AudioItem tags) {
        // The copy keeps this item's url, title, description and source, and takes all three tags
        // from the other item, even when they are null.
        AudioItem item = new AudioItem(url, title, description, source);
        item.artist = tags.artist;
        item.album = tags.album;
        item.year = tags.year;
        return item;
    }

    /**
     * Whether the track has a web address worth sharing.
     */
    public boolean hasUrl() {
        return (source == Source.URL || source == Source.LIVE) && url != null && !url.isEmpty();
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Description and tags are ignored. A null on either side gives false, so two nulls are
        // never the same.
        return a != null && b != null && a.source == b.source && equal(a.url, b.url)
                && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips null values, so unset tags leave no key, and fromJson's optString(...,
        // null) reads them back as null.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("source", source.name()).putOpt("artist", artist).putOpt("album", album)
                .putOpt("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // url and source are required, and getString throws JSONException without them; title and
        // description fall back to "".
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title"),
                json.optString("description"), Source.valueOf(json.getString("source")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel field for field, or
        // the values land in the wrong fields.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
