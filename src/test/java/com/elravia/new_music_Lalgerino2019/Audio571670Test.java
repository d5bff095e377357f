package com.elravia.new_music_Lalgerino2019;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Audio571670 does in its own way.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571670Test {

    @Test
    public void sharingATrackNamesItsAlbumBeforeItsArtist() throws Exception {
        AudioItem song = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "", AudioItem.Source.URL);
        song.artist = "Artist";
        song.album = "Album";
        song.year = "2001";
        JSONObject playlist = new JSONObject().put("id", Audio571670.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("tracks", new JSONArray().put(song.toJson()))
                .put("savedAt", System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath("Audio571670_playlist.json"))) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio571670 screen = new ScreenHost().<Audio571670>open("Chimes").get();

        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_share))) {
                share = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Song (Album, Artist, 2001) http://127.0.0.1:9/song.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
