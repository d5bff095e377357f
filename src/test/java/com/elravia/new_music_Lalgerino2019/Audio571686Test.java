package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * What Audio571686 does in its own way: an asset track that cannot be opened gets a toast
 * instead of the track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571686Test {
    private final ScreenHost host = new ScreenHost();

    @Test
    public void trackInfoOfAMissingAssetTellsItIsMissing() throws Exception {
        JSONObject playlist = new JSONObject().put("id", Audio571686.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("savedAt", System.currentTimeMillis()).put("tracks", new JSONArray().put(
                        new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET).toJson()));
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath("Audio571686_playlist.json"))) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        Activity screen = host.open("Nocturnes").get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.track_moved_or_missing, "Gone"), ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("no track info dialog", dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        }
    }
}
