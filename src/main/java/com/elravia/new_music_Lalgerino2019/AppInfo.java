/*
 * Static helpers that read the app's label from its ApplicationInfo through the PackageManager,
 * and the theme's primary colour through ThemeAttributes; AudioActivity uses both to build its
 * share text when nothing is playing.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Context;

/**
 * Facts about the app itself: its name and its theme's default colour.
 */
public final class AppInfo {
    private AppInfo() {}

    /**
     * The app's label. The colour is the caller's theme colour; a plain-text name carries none.
     */
    public static String getName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's colorPrimary.
     */
    public static int getDefaultColor(Context context) {
        return ThemeAttributes.getThemeColor(context, R.attr.colorPrimary);
    }
}
