/*
 * Declares the cache's outward contract: a listener that hears the source URI and the new state
 * whenever a cached track's state changes.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {

    /**
     * Told each time a cached track changes state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newState);
    }
}
