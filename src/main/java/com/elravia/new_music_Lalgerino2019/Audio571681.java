/*
 * Binds one playlist screen to its resources and to the static state of
 * Audio571681_PlaylistManager, forwarding each AudioActivity hook to the manager or to a callback
 * built from this screen and the item. It also carries trackInfoShowing, which its callbacks may
 * set. updateTrackInfoText folds that flag into the base's showingTrackInfo before the dialog text
 * is written.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The Etudes screen: its arrays, its row layout, its playlist manager and its own track-info
 * callbacks, Audio571681$16 to $19. It declares no nested class, whose names those files hold.
 */
public class Audio571681 extends AudioActivity {
    /**
     * Set by its callbacks when they show the track info: the base's showingTrackInfo.
     */
    boolean trackInfoShowing;

    public Audio571681() {
        // The prefix must be the one the manager's actions and broadcasts use, since AudioActivity
        // builds its intents and its receiver filter from it.
        super(R.string.Audio571681_activity_title, R.array.Audio571681_track_files,
                R.array.Audio571681_track_titles, R.array.Audio571681_track_descriptions,
                R.array.Audio571681_track_types, R.layout.audio_list_row_audio571681,
                Audio571681_PlaylistManager.class, Audio571681_PlaylistManager.getActionPrefix());
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio571681_PlaylistManager.loadStatus(this);
    }

    @Override
    protected Playlist sharedPlaylist() {
        return Audio571681_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setSharedPlaylist(Playlist playlist) {
        Audio571681_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackInfoTask.Callback liveInfoCallback(AudioItem item) {
        return new Audio571681$16(this, item);
    }

    @Override
    protected TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Audio571681$17(this, item);
    }

    @Override
    protected Runnable assetFallback(AudioItem item) {
        return new Audio571681$18(this, item);
    }

    @Override
    protected Runnable infoFailure() {
        return new Audio571681$19(this);
    }

    /**
     * The dialog is filled as it shows, after the callbacks set their flag.
     */
    @Override
    void updateTrackInfoText() {
        // The OR keeps a true the base has already set. The flag is then cleared, so one
        // callback's report counts only once, before the base fills the dialog.
        showingTrackInfo |= trackInfoShowing;
        trackInfoShowing = false;
        super.updateTrackInfoText();
    }
}
