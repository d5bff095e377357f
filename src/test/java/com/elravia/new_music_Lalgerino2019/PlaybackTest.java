/*
 * Drives the playback controls of every launcher screen and checks their effect on the real
 * AudioService the host created. Runs are parameterized, one per row from ScreenHost.screens().
 * Before each test, every track is set to last 60000 ms and a fresh host opens the row's screen.
 * Clicks and menu choices go through the screen, then deliverStartedServices passes the started
 * intents to the services and idles the main looper, so assertions see a settled state. Time-based
 * behaviour such as the blinking clock and a track's end is reached by advancing the main looper's
 * clock.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Index into the launcher's rows; open(row) taps this row.
     */
    private final int row;
    private ScreenHost host;
    private Activity screen;

    /**
     * The second value only feeds the run's display name "{1}".
     */
    public PlaybackTest(int row, String screenName) {
        this.row = row;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return ScreenHost.screens();
    }

    @Before
    public void openScreen() {
        // Every track lasts 60000 ms, which is why time_total reads "1:00". It is set before the
        // screen opens so the first player sees it.
        ScreenHost.tracksLast(60000);
        host = new ScreenHost();
        screen = host.open(row).get();
    }

    /**
     * A click only starts service intents; AudioService acts on them when the host delivers them.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliverStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Scrolling first makes the row's view holder exist; idling lays it out.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private void tapRow(int row) {
        android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.deliverStartedServices();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        // In the expanded list, row 1 is "High Tone".
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseAndStopFromTheControls() {
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Low Tone", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advancing one BlinkTimer interval while paused must hide the current time; resuming at
        // the next click shows it again.
        ShadowLooper.idleMainLooper(BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // After stop, the title falls back to the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousFromTheControls() {
        click(R.id.play);
        click(R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("High Tone", text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void refreshWhilePlayingGoesOnWithTheSameTrackOnTheExpandedList() {
        // Row 2 is "Low Tone Again". Playback must go on with it after refresh, and next must
        // reach "High Tone Again" at index 3.
        tapRow(2);
        // The real toolbar item is used here, not a RoboMenuItem.
        screen.onOptionsItemSelected(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.refresh));
        // Refresh sends its work through services, so it must be delivered before playback is
        // checked.
        host.deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Low Tone Again", host.audioService.getCurrentItem().title);

        click(R.id.next);
        assertEquals("High Tone Again", host.audioService.getCurrentItem().title);
        assertEquals("High Tone Again", text(R.id.track_title));
    }

    @Test
    public void theSeekBarMovesThePosition() {
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Progress 30000 ms becomes position 30000 and reads "0:30".
        shadowSeek(seekBar, 30000);

        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    private void shadowSeek(SeekBar seekBar, int progress) {
        // fromUser is true, as for a drag by the user, which is what makes the listener seek.
        shadowOf(seekBar).getOnSeekBarChangeListener()
                .onProgressChanged(seekBar, progress, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theRepeatIndicatorCyclesItsModes() {
        // From the starting mode, each click moves on: ONE_TRACK (with a toast), then ALL_TRACKS,
        // then back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void nextFollowsShuffleAndRepeat() {
        // Row 3 is the last of four, so with repeat off, next keeps index 3.
        tapRow(3);
        click(R.id.next);
        assertEquals("the last track has no next with repeat off", 3,
                host.audioService.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        click(R.id.next);
        // With shuffle on, next leaves index 3.
        assertNotEquals("the shuffled order goes on from the current track", 3,
                host.audioService.getPlaylist().getCurrentIndex());

        // With shuffle off and repeat all, prev from index 0 wraps to the last index, 3.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapRow(0);
        click(R.id.prev);
        assertEquals("previous wraps to the last track with repeat all", 3,
                host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theModesAreKeptForTheNextStart() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        click(R.id.indicator_shuffle);

        // A new host clears static state as a new process would, so the modes found below must
        // survive it.
        host = new ScreenHost();
        screen = host.open(row).get();
        // The modes are read only after a track plays on the new screen.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void optionsMenuStopsAndTellsOfTheCurrentTrack() {
        click(R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

        // With nothing playing, this option only toasts no_current_track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationControlsTheServiceAndLeadsBackToTheScreen() throws Exception {
        click(R.id.play);
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();

        // The test relies on action 1 being pause while playing. Its saved intent is handed
        // straight to onStartCommand, as the system would deliver it.
        PendingIntent pause = notification.actions[1].actionIntent;
        host.audioService.onStartCommand(shadowOf(pause).getSavedIntent(), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());

        // Sending the content intent starts an activity, which the application's shadow records;
        // it must be this screen's class.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getClass().getName(), started.getComponent().getClassName());
    }

    @Test
    public void theLastTrackStopsAtItsEndUnlessRepeatAllGoesOnWithTheFirst() {
        // Set before tapping, so the track started below lasts 1000 ms and two seconds of idling
        // pass its end.
        ScreenHost.tracksLast(1000);
        tapRow(3);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapRow(3);
        // At 1500 ms the last track ended at 1000 ms and repeat all started track 0. Track 0
        // itself would end at about 2000 ms, so the state is still Playing.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThePlayerCannotOpenShowsTheError() {
        // With no media info for any source, the player cannot open the track; the title then
        // shows error_unable_to_play with the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return null;
            }
        });
        tapRow(0);

        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Low Tone"), text(R.id.track_title));
    }
}
