/*
 * Gives the app's screens one order of creation: the subclass lays out the screen through
 * setContentView(), then the view R.id.toolbar becomes the action bar when isToolbarEnabled()
 * allows it, and Up is shown when isParentReachable() is true. After creation, onPostCreate passes
 * the theme's colorPrimary to onToolbarSwatchReady with -1 as the dark swatch, so a subclass can
 * colour its controls once its views exist. Pressing Up either finishes the screen, or starts the
 * first class from getParentClassNamesArray() with FLAG_ACTIVITY_CLEAR_TOP and then finishes.
 * ThemeLookup lets a subclass base isParentReachable on the theme's resource name.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar and leads Up to the
 * screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen runs under one of the app's themes, by a word of the theme's name.
     */
    public static class ThemeLookup {
        /**
         * Starts from the application's theme and, for an activity, prefers the theme declared for
         * that component. Both sides are lower-cased with Locale.US before contains, so an entry
         * named "AppTheme.Material" matches the word "material".
         */
        public boolean matches(Context context, String word) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    Activity activity = (Activity) context;
                    theme = activity.getPackageManager()
                            .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // The application's theme stands.
                }
            }
            // A theme id of 0 means none is set, so it is checked first and no entry name is
            // looked up for it.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the toolbar is looked up, since findViewById
        // searches it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // A layout without R.id.toolbar keeps whatever action bar the window's theme
                // gives, which may be none.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when neither a toolbar nor a theme action bar exists.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar's colour is the swatch the screen's controls follow.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
    }

    /**
     * Called when an ad arrives after the screen was laid out.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screen's menu is already inflated; hideMenu keeps it from showing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Up finishes a detail screen and brings any other back to its parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // A detail screen, or one with no parent listed, only finishes. Otherwise the first
            // listed parent is started, and CLEAR_TOP closes any screens stacked above an existing
            // instance of it.
            if (!isDetailActivity() && parents != null && parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // This screen finishes in both cases, so Up never leaves it under its parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
