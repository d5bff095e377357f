package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/**
 * What Audio571671 shows in its own words: the track info title followed by the title from the
 * track's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571671Test {
    private final ScreenHost host = new ScreenHost();

    private void choose(Activity screen, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void trackInfoShowsTheTitleAndThenTheTitleOfTheTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        Activity screen = host.open("Music Box").get();

        choose(screen, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        assertEquals("Low Tone" + newline + newline + "Tone A",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Oscillators", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
