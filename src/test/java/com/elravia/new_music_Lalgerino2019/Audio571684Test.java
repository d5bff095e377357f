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

import java.io.FileDescriptor;

import static org.junit.Assert.assertEquals;

/**
 * Audio571684's own track info of a tagged track: the title from the tags under the track's
 * title, and the track's own description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571684Test {
    private final ScreenHost host = new ScreenHost();

    @Test
    public void trackInfoPutsTheTitleTagUnderTheTitleAndKeepsTheDescription() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        Activity screen = host.open("Lullabies").get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        // The track info entry comes first.
        screen.onContextItemSelected(menu.getItem(0));

        Dialog info = null;
        for (int i = 0; i < 250 && (info == null || info.findViewById(R.id.title_text) == null); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            info = ShadowDialog.getLatestDialog();
        }
        String newline = System.getProperty("line.separator");
        assertEquals("Low Tone" + newline + newline + "Tone A",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second at 440 Hz.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
