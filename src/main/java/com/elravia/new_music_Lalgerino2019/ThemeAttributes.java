/*
 * Reads values from a Theme: an attribute's style reference, a copy of the context's theme with a
 * style laid over it, and colours with fallbacks.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {}

    /**
     * The style resource an attribute points at, or 0 when it is not set.
     */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps a reference unresolved, so data holds the style's resource id
        // rather than what that style contains.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Resources.Theme loadTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy starts from the context's theme, which stays unchanged. force true lets
        // themeRes override values that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which reads well on its toolbar.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        // Falls back to the primary colour when the theme has no secondary one.
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    /**
     * A missing attribute gives 0, which as a colour is fully transparent.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray is returned even when reading the colour
            // throws.
            values.recycle();
        }
    }
}
