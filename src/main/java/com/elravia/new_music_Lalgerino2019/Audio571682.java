/*
 * Binds one playlist screen to its resources and to the static state of
 * Audio571682_PlaylistManager, forwarding each AudioActivity hook to the manager or to a callback
 * built from this screen and the item. Its callbacks write into this screen's own fields rather
 * than the base's. updateTrackInfoText copies them across each time dialog 2 is prepared, so the
 * base's dialog, its saved instance state and isNewHtml all see them.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * The Cantatas screen: its arrays, its row layout, its playlist manager and its own track-info
 * callbacks, Audio571682$16 to $19, which fill fields of their own names. It declares no nested
 * class, whose names those files hold.
 */
public class Audio571682 extends AudioActivity {
    /**
     * The stream whose status page could not be read ($16).
     */
    volatile String badUrl;
    /**
     * The track info that $17 and $18 fill in, in the order of the dialog's sections, and set
     * just before they show it.
     */
    String itemName, artist, album, year, shoutcast, description;
    /**
     * Set together with the track info fields; it makes the next updateTrackInfoText take those
     * fields, once.
     */
    boolean infoLoaded;

    public Audio571682() {
        super(R.string.Audio571682_activity_title, R.array.Audio571682_track_files,
                R.array.Audio571682_track_titles, R.array.Audio571682_track_descriptions,
                R.array.Audio571682_track_types, R.layout.audio_list_row_audio571682,
                Audio571682_PlaylistManager.class, Audio571682_PlaylistManager.getKeyPrefix());
    }

    /**
     * The screen's fields become the base's, which the dialog shows and the screen's state keeps:
     * the bad stream when there is one, the track info when dialog 2 is prepared after $17 or $18.
     */
    @Override
    void updateTrackInfoText() {
        // badUrl is never cleared in this class, so a stream once found unreadable is copied into
        // lastBadHtml on every later call.
        if (badUrl != null) {
            lastBadHtml = badUrl;
        }
        if (infoLoaded) {
            // Cleared first, so a later prepare of dialog 2 does not overwrite text the base has
            // set since, for example in showTrackInfo.
            infoLoaded = false;
            showingTrackInfo = true;
            trackInfoTitle = itemName;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = shoutcast;
            trackInfoDescription = description;
        }
        super.updateTrackInfoText();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio571682_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist sharedPlaylist() {
        return Audio571682_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setSharedPlaylist(Playlist playlist) {
        Audio571682_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackInfoTask.Callback liveInfoCallback(AudioItem item) {
        return new Audio571682$16(this, item);
    }

    @Override
    protected TrackInfoTask.Callback fileInfoCallback(AudioItem item) {
        return new Audio571682$17(this, item);
    }

    @Override
    protected Runnable assetFallback(AudioItem item) {
        return new Audio571682$18(this, item);
    }

    @Override
    protected Runnable infoFailure() {
        return new Audio571682$19(this);
    }
}
