/*
 * Helpers that perform a user's steps on a screen and read the result back for the tests. openWith
 * writes a playlist file before opening the screen, so the screen loads it on start. choose builds
 * a row's context menu, selects an entry, and runs the main looper. awaitInfoDialog polls
 * infoDialog, which idles the looper on each try, until a dialog holding the title view is
 * showing.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A user's steps on a screen's track menu and its track info dialog, for the tests.
 */
final class TrackMenus {
    private TrackMenus() {}

    /**
     * Opens the screen on a saved playlist of these tracks, as a fresh playlist file is loaded.
     */
    static ActivityController<Activity> openWith(ScreenHost host, String screenName, AudioItem... items)
            throws Exception {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        // The id is the package name plus "." plus the screen name, with fixed playback modes and
        // the current time as savedAt.
        JSONObject playlist = new JSONObject().put("id", TrackMenus.class.getPackage().getName() + "." + screenName)
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("tracks", tracks)
                .put("savedAt", System.currentTimeMillis());
        // The file goes into the app's files directory as "<screenName>_playlist.json", and is
        // written before the screen opens.
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(screenName + "_playlist.json").toPath(),
                playlist.toString().getBytes(StandardCharsets.UTF_8));
        // Finds the launcher row whose class simple name equals screenName. The first match wins.
        for (int row = 0; row < LauncherActivity.SCREENS.length; ++row) {
            if (LauncherActivity.SCREENS[row].getSimpleName().equals(screenName)) {
                return host.open(row);
            }
        }
        throw new IllegalArgumentException("No launcher row for " + screenName);
    }

    /**
     * Every asset the tests open carries these tags; a null one is left out.
     */
    static void tagAssets(String title, String artist, String year) {
        // Every file descriptor is mapped to the same key, so the tags registered below apply to
        // any asset opened through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The empty descriptor passes through the transform above, so this data source carries
        // that same shared key.
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        String[] values = {title, artist, year};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; ++i) {
            // A null value adds no entry, so the retriever returns nothing for that key.
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(asset, keys[i], values[i]);
            }
        }
    }

    static ContextMenuBuilder contextMenu(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The view holder is null when the row is not laid out, and this line then throws a
        // NullPointerException.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    static MenuItem entry(ContextMenuBuilder menu, int titleRes) {
        // Compares against the title resolved from the app's resources, so matching follows the
        // current locale's strings.
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void choose(Activity screen, int row, int titleRes) {
        // A missing entry is passed on as null. The main looper then runs whatever the selection
        // posted.
        screen.onContextItemSelected(entry(contextMenu(screen, row), titleRes));
        ShadowLooper.idleMainLooper();
    }

    static Dialog awaitInfoDialog() throws InterruptedException {
        return awaitInfoDialog(null);
    }

    /**
     * The track info dialog shown by this screen, or by any when owner is null.
     */
    static Dialog awaitInfoDialog(Activity owner) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, so that work done on background
        // threads can post its dialog.
        for (int i = 0; i < 250; ++i) {
            Dialog dialog = infoDialog(owner);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * The track info dialog showing now, or null.
     */
    static Dialog infoDialog(Activity owner) {
        // Runs pending main-thread work first, so a result posted just before this call is already
        // shown.
        ShadowLooper.idleMainLooper();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts as the info dialog only if it holds a view with the title_text id.
            // The owner is compared by identity.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && (owner == null || dialog.getOwnerActivity() == owner)) {
                return dialog;
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        // The cast and the call throw if the view is missing or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts as shown. Both INVISIBLE and GONE give false.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
