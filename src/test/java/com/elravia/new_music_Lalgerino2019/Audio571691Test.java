package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio571691's own branch: the track info of an asset gives the track the artist, album and
 * year read from its tags, so sharing the track afterwards names them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571691Test {

    private static void choose(Activity screen, int row, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row)
                .itemView.createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTagsReadForTrackInfoAreSharedWithTheTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Activity screen = new ScreenHost().open(RuntimeEnvironment.getApplication()
                .getString(R.string.Audio571691_activity_title)).get();

        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = null;
        for (int i = 0; i < 250 && info == null; ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null) {
                    info = dialog;
                }
            }
        }
        assertEquals("The Oscillators", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        choose(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Low Tone (The Oscillators, 2019)"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
