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

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;

/**
 * What Audio571680 does in its own way: the track info of an asset it cannot open ends with the
 * progress dialog dropped and no track info shown, where Audio571668 shows the track untagged.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571680Test {
    private final ScreenHost host = new ScreenHost();

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsNothing() throws Exception {
        JSONObject playlist = new JSONObject().put("id", Audio571680.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("tracks", new JSONArray().put(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET).toJson()))
                .put("savedAt", System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath("Audio571680_playlist.json"))) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        Activity screen = host.open("Serenades").get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        ShadowLooper.idleMainLooper();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("no track info", dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        }
    }
}
