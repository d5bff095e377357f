/*
 * Reads the chosen PlayerType from the SharedPreferences file PREFS_NAME and gives STREAM when
 * nothing is stored.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Context;

/**
 * The podcast settings, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
