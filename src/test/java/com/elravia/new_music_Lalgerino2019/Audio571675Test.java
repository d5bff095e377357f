package com.elravia.new_music_Lalgerino2019;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

/**
 * Audio571675's own branch: a track whose info cannot be read is told in a toast, and the info
 * dialog still shows what the screen knows of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571675Test {

    @Test
    public void trackInfoThatCannotBeReadIsToldAndTheKnownInfoShown() throws Exception {
        AudioItem radio = new AudioItem("http://127.0.0.1:9/stream", "Radio", "A live stream",
                AudioItem.Source.LIVE);
        JSONObject playlist = new JSONObject().put("id", Audio571675.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("tracks", new JSONArray().put(radio.toJson()))
                .put("savedAt", System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath("Audio571675_playlist.json"))) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio571675 screen = new ScreenHost().<Audio571675>open("Sine Waves").get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        Dialog info = null;
        for (int i = 0; i < 250 && info == null; ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            info = latest.isShowing() && latest.findViewById(R.id.title_text) != null ? latest : null;
        }

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
