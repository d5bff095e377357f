package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Audio571690's own branch: the track info of an asset that cannot be opened only removes the
 * wait dialog; no info dialog and no toast follow.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571690Test {

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsNothing() throws Exception {
        ScreenHost host = new ScreenHost();
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
        JSONObject playlist = new JSONObject().put("id", Audio571690.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("tracks", new JSONArray().put(missing.toJson()))
                .put("savedAt", System.currentTimeMillis());
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("Audio571690_playlist.json")
                .toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
        Activity screen = host.open(RuntimeEnvironment.getApplication()
                .getString(R.string.Audio571690_activity_title)).get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        ShadowLooper.idleMainLooper();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
