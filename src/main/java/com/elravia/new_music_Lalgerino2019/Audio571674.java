/*
 * Binds one playlist screen to its resources and to the static state of
 * Audio571674_PlaylistManager. The constructor hands the title, the four track arrays, the row
 * layout, the manager class and its action prefix to AudioActivity. Each hook either forwards to
 * the manager or builds the matching callback from this screen and the chosen item. AudioActivity
 * decides when each hook runs; this class holds no state.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The Cantatas screen: its arrays, its row layout, its playlist manager and its own track-info
 * callbacks, Audio571674$16 to $19. It declares no nested class, whose names those files hold.
 */
public class Audio571674 extends AudioActivity {

    public Audio571674() {
        // The prefix must be the one the manager's actions and broadcasts use, since AudioActivity
        // builds its intents and its receiver filter from it.
        super(R.string.Audio571674_activity_title, R.array.Audio571674_track_files,
                R.array.Audio571674_track_titles, R.array.Audio571674_track_descriptions,
                R.array.Audio571674_track_types, R.layout.audio_list_row_audio571674,
                Audio571674_PlaylistManager.class, Audio571674_PlaylistManager.getActionPrefix());
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio571674_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist sharedPlaylist() {
        return Audio571674_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setSharedPlaylist(Playlist playlist) {
        Audio571674_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackInfoTask.Callback liveInfoCallback(AudioItem item) {
        return new Audio571674$16(this, item);
    }

    @Override
    protected TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Audio571674$17(this, item);
    }

    @Override
    protected Runnable assetFallback(AudioItem item) {
        return new Audio571674$18(this, item);
    }

    @Override
    protected Runnable infoFailure() {
        return new Audio571674$19(this);
    }
}
