/*
 * Both ad entry points that the screens call, on create, on a delayed ad load and on restart,
 * return without doing anything.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * container empty.
 */
public final class AdManager {
    private AdManager() {}

    public static void show(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
