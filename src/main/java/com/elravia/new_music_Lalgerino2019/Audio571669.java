/*
 * Binds one playlist screen to its resources and to the static state of
 * Audio571669_PlaylistManager. The constructor passes the title, the four track arrays, the row
 * layout, the manager class and its prefix to AudioActivity. Each hook either forwards to the
 * manager or builds the matching callback from this screen and the chosen item. AudioActivity
 * decides when each hook runs, and this class keeps no state of its own.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The Sonatas screen: its arrays, its row layout, its playlist manager and its own track-info
 * callbacks, Audio571669$16 to $19. It declares no nested class, whose names those files hold.
 */
public class Audio571669 extends AudioActivity {

    public Audio571669() {
        // The prefix must be the one the manager's actions and broadcasts use, since AudioActivity
        // builds its intents and its receiver filter from it.
        super(R.string.Audio571669_activity_title, R.array.Audio571669_track_files,
                R.array.Audio571669_track_titles, R.array.Audio571669_track_descriptions,
                R.array.Audio571669_track_types, R.layout.audio_list_row_audio571669,
                Audio571669_PlaylistManager.class, Audio571669_PlaylistManager.getPrefix());
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio571669_PlaylistManager.getStoredStatus(this);
    }

    @Override
    protected Playlist sharedPlaylist() {
        return Audio571669_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setSharedPlaylist(Playlist playlist) {
        Audio571669_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected TrackInfoTask.Callback liveInfoCallback(AudioItem item) {
        return new Audio571669$16(this, item);
    }

    @Override
    protected TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Audio571669$17(this, item);
    }

    @Override
    protected Runnable assetFallback(AudioItem item) {
        return new Audio571669$18(this, item);
    }

    @Override
    protected Runnable infoFailure() {
        return new Audio571669$19(this);
    }
}
