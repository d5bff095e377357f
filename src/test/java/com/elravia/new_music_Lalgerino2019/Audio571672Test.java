package com.elravia.new_music_Lalgerino2019;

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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * What Audio571672 does that the other screens do not.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571672Test {

    /**
     * Opens the screen on a fresh saved playlist of this track and chooses an entry of its track menu.
     */
    private static Audio571672 openAndChoose(AudioItem track, int entry) throws Exception {
        JSONObject playlist = new JSONObject().put("id", Audio571672.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("tracks", new JSONArray().put(track.toJson())).put("savedAt", System.currentTimeMillis());
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("Audio571672_playlist.json").toPath(),
                playlist.toString().getBytes(StandardCharsets.UTF_8));
        Audio571672 screen = new ScreenHost().<Audio571672>open(
                RuntimeEnvironment.getApplication().getString(R.string.Audio571672_activity_title)).get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(entry))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedIsToldInAToast() throws Exception {
        openAndChoose(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET),
                R.string.audio_context_menu_track_info);

        assertEquals("Could not get track info for track: Missing", ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull("no track info dialog", dialog.findViewById(R.id.title_text));
        }
    }
}
