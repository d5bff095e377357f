/*
 * Holds one track's cache record and turns it to and from a JSON object with the keys fileName,
 * flagged, state and progress, storing the state by its enum name.
 */
package com.elravia.new_music_Lalgerino2019;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of the audio cache: the name of its file, whether the file is downloaded, and what
 * is happening to the track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * One shared instance, so a caller that changes its public fields changes them for every other
     * caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    /**
     * Whether the track's file is downloaded.
     */
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    /**
     * How far the track was played, in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("fileName", fileName).put("flagged", flagged)
                .put("state", state.name()).put("progress", progress);
    }

    static CacheItem fromJson(JSONObject json) throws JSONException {
        CacheItem item = new CacheItem();
        item.fileName = json.getString("fileName");
        item.flagged = json.getBoolean("flagged");
        // valueOf throws IllegalArgumentException, not JSONException, for a name that is no
        // CacheState.
        item.state = CacheState.valueOf(json.getString("state"));
        item.progress = json.getInt("progress");
        return item;
    }
}
