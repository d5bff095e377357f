/*
 * Binds one playlist screen to its resources and to the static state of
 * Audio571687_PlaylistManager. The constructor passes the title, the four track arrays, the row
 * layout, the manager class and its package prefix to AudioActivity. Each hook either forwards to
 * the manager or builds the matching callback from this screen and the chosen item. AudioActivity
 * decides when each hook runs; this class keeps no state of its own.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The Fugues screen: its arrays, its row layout, its playlist manager and its own track-info
 * callbacks, Audio571687$16 to $19. It declares no nested class, whose names those files hold.
 */
public class Audio571687 extends AudioActivity {

    public Audio571687() {
        // The prefix must be the one the manager's actions and broadcasts use, since AudioActivity
        // builds its intents and its receiver filter from it.
        super(R.string.Audio571687_activity_title, R.array.Audio571687_track_files,
                R.array.Audio571687_track_titles, R.array.Audio571687_track_descriptions,
                R.array.Audio571687_track_types, R.layout.audio_list_row_audio571687,
                Audio571687_PlaylistManager.class, Audio571687_PlaylistManager.getPackagePrefix());
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio571687_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist sharedPlaylist() {
        return Audio571687_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setSharedPlaylist(Playlist playlist) {
        Audio571687_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackInfoTask.Callback liveInfoCallback(AudioItem item) {
        return new Audio571687$16(this, item);
    }

    @Override
    protected TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Audio571687$17(this, item);
    }

    @Override
    protected Runnable assetFallback(AudioItem item) {
        return new Audio571687$18(this, item);
    }

    @Override
    protected Runnable infoFailure() {
        return new Audio571687$19(this);
    }
}
