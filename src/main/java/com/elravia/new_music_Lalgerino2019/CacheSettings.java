/*
 * Gives fixed answers about the audio cache: it is always enabled and never downloads on its own,
 * and it is available only while external storage reports itself mounted.
 */
package com.elravia.new_music_Lalgerino2019;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {
    private CacheSettings() {}

    /**
     * The cache lives on external storage, so it is there only while that is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued tracks wait for the user: nothing downloads by itself.
     */
    public static boolean isAutoDownload() {
        return false;
    }
}
