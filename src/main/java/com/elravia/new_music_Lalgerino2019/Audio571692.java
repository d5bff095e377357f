/*
 * Runs a music screen that lists one playlist in a RecyclerView and drives playback through a
 * bound AudioService, with play, pause, stop, previous, next, shuffle, repeat and seek controls.
 * onStart binds the service and registers three local broadcast receivers, and onStop undoes each
 * of those steps. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio571692_PlaylistManager through start-service intents; the
 * results come back as broadcasts to PlaylistManagerReceiver, which merges them with the service's
 * playlist. Row context menus show track details in dialogs, share a track, set it as ringtone,
 * notification or alarm sound after permission checks, or drive the audio cache service. Shuffle
 * and repeat modes persist in shared preferences and take precedence over the modes stored in any
 * playlist.
 */
package com.elravia.new_music_Lalgerino2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen controller built on the base activity. It is its own click listener for the transport
 * buttons and its own item-click and context-menu listener for list rows; refreshList passes this
 * instance three times to the PlaylistAdapter for those roles.
 */
public class Audio571692 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache service binder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is read and cast. The storage
            // file is selected before the index file is loaded and merged, and this order repeats
            // on every connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select cache storage.
            audioCacheService.selectFile("audio_cache.dat");

            // Load the index file.
            audioCacheService.loadAndMerge("Audio571692_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the cache API are cleared here; nothing else in the activity
            // reacts to the cache service going away.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Initialized flag.
     */
    private static boolean initialized = true;

    /**
     * Theme lookup.
     */
    private static AndromoActivity.ThemeLookup themeChecker = new AndromoActivity.ThemeLookup();

    /**
     * Toolbar color.
     */
    private int toolbarColor;

    /**
     * Audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Audio service binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the audio service from the binder's reference and marks it bound. Then it
            // redraws the player, restarts the time blink if this activity's playlist is paused in
            // the service, and reconciles the two playlists before any auto-play runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update indicators.
            updatePlayerUi();

            // Check for paused playback.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Paused playback blinks the time, matching the Paused broadcast case.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // The blink timer toggles the current-time view on each tick, which is how a
                    // paused state is shown here; the Paused broadcast case does the same.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check the playlist.
            if (playlist != null && audioService != null) {
                // Three outcomes: the service has no playlist or an empty one, so it receives
                // ours; the service's playlist matches ours, so the activity adopts the service's
                // object and the adapter is switched to it, leaving both sides sharing one
                // instance; or the service holds a different playlist, which is left untouched and
                // keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist. Set the current playlist.
                    audioService.setPlaylist(playlist);
                    // Each place in this class that hands a playlist to the service resets
                    // trackIndex to 0 and, in most of them, turns auto-start off, so the service
                    // does not begin playback on its own.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service playlist.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the launch intent extra AutoPlayTrack. It is played
                // once and set back to -1, so a later reconnect does not replay it; refreshPending
                // is cleared as well because the auto-play already started a track. Example:
                // AutoPlayTrack 3 plays row 3 on the first connect and nothing on the next.
                if (autoPlayTrack >= 0) {
                    // Auto-play.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Refresh the service.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // saved preferences over the modes held by either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. bindingPending stays set, so onStop still unbinds, and
            // the next onStart binds again after onStop has cleared both flags.
            serviceBound = false;
        }
    };

    /**
     * Audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playback broadcasts registered in onStart: state changes, position
            // ticks, now-playing text and errors.
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service is not on this activity's playlist, so
            // playback started from another playlist never changes this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant and is turned back
                // into the enum with valueOf, which throws if the extra is missing or names no
                // constant.
                String stateString = intent.
                        getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra(
                        "com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                        0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again when missing because onStop sets the
                        // field to null. On Stopped, progress and current time go back to zero,
                        // the play button returns and any blink stops.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only when the status text is not already the
                        // no-track string. Example: after "Track A" stops, the title becomes
                        // empty; if it read the no-track string, it stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // While preparing, the pause button is already shown (state true) and the
                    // title comes from the service, so the user sees the choice before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi reads duration and position from the service and posts
                    // progressRunnable, which starts the once-a-second progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // The play button returns and the blink timer starts; the next Stopped,
                    // Preparing or Playing state ends the blink through resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can show the current
                // playback state. recyclerView is assumed to exist because onCreate sets it before
                // any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks move the seek bar and time text only while the seek bar is known;
                // the value is passed through TimeFormatter.format for the label, and 0 is used
                // when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no-track string. A non-empty text is
                // replaced by an empty one when the service reports Stopped and the status is not
                // the no-track string, which matches the title blanking in the Stopped state case.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Stopped.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitleText(newText);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a broadcast without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * The audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The set ringtone receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's broadcasts: a loaded playlist, a missing saved playlist,
     * which starts an expansion, an expanded playlist, a save, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Loaded the playlist. Update the UI.
                boolean syncWithService = true;
                // Whether the service should receive the new playlist is decided before the field
                // is replaced: there must be a service, and any playlist it holds must match the
                // activity's current one. If another playlist is playing, it keeps playing.
                if (audioService == null) {
                    syncWithService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        syncWithService = false;
                    }
                }

                // The current modes are read before the field changes and copied onto the loaded
                // playlist, so loading a stored file never changes the user's shuffle or repeat
                // choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager keeps the result in static state instead of sending it in the
                // broadcast. A null result leaves the list and player untouched.
                Playlist loadedPlaylist = Audio571692_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The inner syncWithService runs before refreshList, so the adapter and any
                    // auto-play see a playlist whose current index and playback state already
                    // follow the service.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving after a load writes the merged playlist back through the manager's
                    // SAVE action and also makes it the manager's current playlist.
                    savePlaylist();
                    // The service gets the playlist again only when it was free or on a matching
                    // playlist as checked above, which repeats the handover syncWithService may
                    // already have made.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // Redraws the player from the service, then restarts the blink if this
                    // playlist sits paused, so a reloaded screen shows the same paused state as
                    // after a reconnect.
                    updatePlayerUi();
                    // Paused playback starts the blink timer, as the Paused case of
                    // AudioServiceReceiver does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Not loaded. Start expanding the playlist.
                expandPlaylist();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded. Update the UI.
                boolean syncWithService = true;
                // Same merge as for a loaded playlist, but without savePlaylist, because the
                // expand request asks the manager to save afterwards, and without a player redraw.
                if (audioService == null) {
                    syncWithService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        syncWithService = false;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio571692_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager produced no playlist, so
                // the action never stays spinning after an expansion finishes.
                hideRefreshAction();

            } else if ("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore.
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
                // changes the screen, by stopping the refresh progress; other statuses and a
                // missing extra are ignored.
                String statusString = intent.getStringExtra(
                        "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Sync the playlist with the service.
         *
         * @param updatedPlaylist The playlist to hand to the service.
         */
        private void syncWithService(Playlist updatedPlaylist) {
            // Check the service playlist.
            if (audioService != null && updatedPlaylist != null) {
                // A service without a playlist skips the matching work and receives the updated
                // playlist at the end of the method.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.reset();

                    // Index recovery runs only when the service's playlist is not the activity's
                    // own object. If that other playlist does not match the update either, the
                    // method returns without any handover, so an unrelated playlist keeps playing.
                    if (!servicePlaylist.isSame(playlist)) {
                        if (!servicePlaylist.matches(updatedPlaylist)) {
                            return;
                        }
                        // The start index is the service playlist's current index, unless it is -1
                        // or points at an item other than the service's current item. In that case
                        // the service's current item is looked up in the updated playlist, first
                        // as an item and then by URL. Example: the service plays X from index 2
                        // and the update holds X at index 4, so 4 is used.
                        int indexToStartAt = servicePlaylist.getCurrentIndex();
                        if (indexToStartAt == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(indexToStartAt),
                                        audioService.getCurrentItem())) {

                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (currentAudioItem != null) {
                                indexToStartAt = updatedPlaylist.indexOf(currentAudioItem);
                                if (indexToStartAt == -1) {
                                    // Also try only the URI.
                                    indexToStartAt =
                                            updatedPlaylist.indexOfUrl(currentAudioItem.url);
                                }
                            } else {
                                indexToStartAt = -1;
                            }
                        }
                        // Only a valid index is applied; -1 or an out-of-range value leaves the
                        // updated playlist's own current index.
                        if (updatedPlaylist.isValidIndex(indexToStartAt)) {
                            updatedPlaylist.setCurrentIndex(indexToStartAt);
                        }
                    }

                    // The service's playback state is copied onto the playlist so the list can
                    // draw the state of the playing row.
                    updatedPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(updatedPlaylist);
                audioService.trackIndex = 0;
            }
        }
    }

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that brings the audio cache entries for this playlist in line with the files
     * on disk and with what the service is playing. owner must be set before execute, because
     * doInBackground reads the activity's fields off the main thread. The result decides whether
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The parent.
         */
        Audio571692 owner;

        /**
         * Called by the system.
         *
         * @param params Not used.
         * @return Boolean true if any cache state changed, false otherwise.
         */
        @Override
        final protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // deleteCached, read from isCacheEnabled, decides together with the presence of
                // the file whether a flagged or downloaded entry keeps its flag. cacheEnabled,
                // read from isAutoDownload, lets QUEUED entries start downloading.
                boolean deleteCached = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isAutoDownload();

                // Update the states of cached files.
                if (owner.audioService != null) {
                    // There is an audio service, so check the current item.
                    boolean onPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays some other playlist, an empty item stands in for the
                    // current one, so no row counts as matched and any PLAYING or STREAMING entry
                    // is set to STOPPED.
                    if (onPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends the
                    // work before the next track.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem checkItem = owner.playlist.getItem(index);
                        if (checkItem != null) {
                            // Cache entries are keyed by the track URL, so two rows with the same
                            // URL share one cache entry.
                            String itemId = checkItem.url;
                            boolean matched = checkItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
                                // A flagged entry loses its flag unless the setting is on and its
                                // file still exists, which lets the cache service treat it as
                                // unpinned.
                                if (cacheItem.flagged) {
                                    if (!(deleteCached && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Set the non-pinned state, and possibly
                                        // let it be deleted if needed.
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set the downloaded flag.
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        // Reset the download state.
                                        owner.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading only for cacheable, non-live
                                // items. PLAYING or STREAMING entries that are no longer the
                                // service's current item become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (checkItem.canCache() && !checkItem.source.isLive()) {
                                        owner.audioCacheService.download(checkItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!onPlaylist || !matched)) {
                                    // No longer playing.
                                    owner.audioCacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The matched current item gets PLAYING, or STREAMING when the service
                            // streams, or PAUSED. These calls sit outside the hasItem check, so
                            // they are made whether or not the item is in the cache index.
                            if (onPlaylist && matched) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    owner.audioCacheService.setItemState(itemId, newState);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service. Only check the cached files.
                    int trackCount = owner.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem checkItem = owner.playlist.getItem(index);
                        if (checkItem != null) {
                            String itemId = checkItem.url;
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
                                if (cacheItem.flagged) {
                                    // The continue skips the change mark, so entries that stay as
                                    // they are do not cause a list redraw.
                                    if (deleteCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Set the non-pinned state, and possibly
                                    // let it be deleted if needed.
                                    owner.audioCacheService.setItemFlag(itemId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deleteCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set the downloaded flag.
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        // Reset the download state.
                                        owner.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every entry that reaches this point was modified, either by
                                // clearing its flag, setting it, or resetting its state.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The flag is returned boxed as the AsyncTask result and unboxed again in
            // onPostExecute.
            return changed;
        }

        /**
         * Called when the task is cancelled.
         */
        @Override
        final protected void onCancelled() {
        }

        /**
         * Called by the system when the task completes gracefully.
         *
         * @param result Boolean true if the list needs refreshing, false otherwise.
         */
        @Override
        final protected void onPostExecute(Object result) {
            // The result is cast back to Boolean; the list is redrawn only when something changed
            // and the task was not cancelled in the meantime.
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Theme index.
     */
    int themeIndex = -1;

    /**
     * The pending request code, if any.
     */
    private int pendingRequestCode = -1;

    /**
     * The pending sound type, if any.
     */
    private int pendingSoundType = -1;

    /**
     * The player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused by showToast, so a new message replaces
     * the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Start values only; applyThemeColors replaces both. Primary tints the play, pause, previous
     * and next buttons and the time texts; secondary tints the shuffle and repeat indicators in
     * their off state.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Service state.
     */
    private boolean serviceBound = false;

    /**
     * Set when binding the service.
     */
    private boolean bindingPending = false;

    /**
     * Indicates if setting a ringtone is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Indicates if setting a notification sound is enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * Indicates if setting an alarm sound is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * Indicates if sharing is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * Indicates if the main-screen share option is enabled.
     */
    private boolean shareOptionEnabled = true;

    /**
     * The track title (or status text).
     */
    private TextView trackTitleView;

    /**
     * The current time.
     */
    private TextView currentTimeView;

    /**
     * The total time.
     */
    private TextView totalTimeView;

    /**
     * Blink state.
     */
    private boolean blinkVisible = false;

    /**
     * Handler.
     */
    private final Handler handler = new Handler();

    /**
     * Timer that blinks the current time view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view and then flips blinkVisible, so the time
        // alternates between visible and invisible; with no view, nothing flips.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress timer.
     */
    private Runnable progressRunnable = new Runnable() {
        /**
         * Increments the progress timer.
         */
        @Override
        public void run() {
            // Polls the service position once per second while it plays. The runnable posts itself
            // again on the seek bar only when isPlaying is true, so pausing or stopping ends the
            // loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 means the service has none; the seek bar clamps the
                        // value to its range, and the label shows zero time.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The last display rotation. Set in {@link #onCreate(Bundle)}.
     */
    private int rotation = -1;

    /**
     * Refresh action flag.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag indicating that refreshing is needed. This is set from
     * {@link #onCreate(Bundle)} if the playlist is marked as expandable.
     */
    private boolean needRefreshAction;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Local broadcast manager. Used for audio related intents.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set while a configuration instance is being retained.
     */
    private boolean configChanging;

    /**
     * Set if the playlist is expandable. Set in {@link #onCreate(Bundle)}.
     */
    private boolean playlistExpandable;

    /**
     * Refresh flag.
     */
    private boolean refreshPending;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The {@link #recyclerView} layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * If set, an auto-play index. Read from the launch intent in {@link #onCreate(Bundle)}.
     */
    private int autoPlayTrack = -1;

    /**
     * Indicates that the track info should be displayed.
     */
    boolean showingTrackInfo;

    /**
     * Track info view.
     */
    private View trackInfoView;

    /**
     * Scroll position of track info.
     */
    int trackInfoScrollY;

    /**
     * Track info title.
     */
    String trackInfoTitle;

    /**
     * Track info album.
     */
    String trackInfoAlbum;

    /**
     * Track info artist.
     */
    String trackInfoArtist;

    /**
     * Track info year.
     */
    String trackInfoYear;

    /**
     * Track info Shoutcast text.
     */
    String trackInfoShoutcast;

    /**
     * Track info description.
     */
    String trackInfoDescription;

    /**
     * Item being checked for metadata.
     */
    AudioItem pendingTrackItem;

    /**
     * Task loading the track info.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Last metadata position HTML that did not result in a track title match.
     */
    volatile String lastBadHtml;

    /**
     * The current status text.
     */
    private String statusText;

    /**
     * Cache API; cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm sound, and type carries the
     * row position from onContextItemSelected. Both are stored first so that a permission answer
     * arriving later can resume the same request. Without storage permission it asks, showing an
     * explanation first when the platform suggests one; with permission it sets the sound at once.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The platform asks for an explanation when the user has refused the permission
            // before; the dialog then lets them choose whether to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK, request
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and can
                                        // resume the matching sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio571692.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any answer other than OK drops the pending request, so a
                                    // later permission result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog, for example with the back key, also drops
                                // the pending request.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // Request.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Work directly.
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type. Example: code 2 with position
                // 5 sets row 5 as the notification sound. Codes outside 1 to 3 do nothing.
                case 1:
                    // Ringtone
                    setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification sound.
                    setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm sound.
                    setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Once the sound has been set directly, the pending values are cleared so the same
            // request is not repeated.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file when it is at most the given age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * makes the receiver expand the playlist.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent(
                "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.LOAD",
                null,
                this,
                Audio571692_PlaylistManager.class);
        loadIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571692_playlist.json");
        loadIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Finishes a stream-info request. The loader fields are cleared right away, and the dialog
     * work is posted to the main-thread handler, because the callback may run on another thread.
     */
    private void showTrackInfo(final AudioItem item, final Result result) {
        // Remove references.
        trackInfoLoader = null;
        pendingTrackItem = null;

        // Show the dialog on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a new one and onPrepareDialog starts a new load.
                    removeDialog(3);
                    if (result != null && result != Result.none()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title is shown under the item title, separated by a
                        // blank line. Example: "Radio One", then a blank line, then "Song X".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream status block: online or offline, then current
                        // listeners with their limit, then peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(
                                result.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.listenerLimit) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        // With no result or the none marker, only the item title is shown and the
                        // stream section is empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items have no artist, album or year; the empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on only changes the tint to primary and keeps the current drawable. Every other mode
     * restores the normal shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * persists it and shows the optional toast. Turning shuffle on reshuffles the activity
     * playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled again only when it does not hold the same
                    // tracks as the activity's, so a shared or identical playlist is not shuffled
                    // twice.
                    if (!currentPlaylist.hasSameTracks(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, and getSavedShuffleMode reads it
        // back with valueOf. commit writes synchronously before the toast appears.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat indicator to reflect the specified repeat mode.
     *
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
        // with the primary tint for all tracks and the secondary tint for off.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The new repeat mode.
     * @param toastText  If specified, the toast text to display.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told first, then the local playlist, so both agree before the mode is
        // stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons; it tells OK and Cancel apart by the which argument, while
     * the cancel listener covers dismissing the dialog without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when the caller
     * reports playing and the service holds this playlist. Example: the service plays another
     * playlist, so play stays visible even with state true.
     */
    private void updatePlayPauseButtons(boolean state) {
        // Show playing or pause according to the current state.
        // Only show if the playlist specified items for playback.
        boolean showPlaying = state && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * The URL stored in lastBadHtml marks a stream that last returned no info. Example: after a
     * none result for stream S, hasNewHtml(S) is false and the dialog shows at once without a new
     * query.
     */
    private boolean hasNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Same pending-request scheme as setSoundWithPermission, but OK opens the system screen for
     * modifying settings for this package with request code 50, and onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK, request
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request.
                                Intent settingsIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                        Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                                startActivityForResult(
                                        settingsIntent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Shows a toast message.
     *
     * @param text The text of the toast. If null or 0-length, no action is taken.
     */
    private void showToast(String text) {
        // Empty and null texts are ignored, so callers can pass optional toast text straight
        // through.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time as text.
     *
     * @param text The text to set.
     */
    private void setTotalTimeText(String text) {
        // The view is found lazily and cached; a layout without the total-time view makes this a
        // no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the specified theme primary color to the UI.
     *
     * @param rawColor The color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int rawColor) {
        // With -1, the primary color comes from the toolbar theme when one is referenced;
        // otherwise the previous primary is kept. The secondary color starts equal to the primary
        // and is replaced by the theme's secondary when a toolbar theme exists.
        int themeIndex;
        if (rawColor == -1) {
            themeIndex = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                rawColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.loadTheme(this, themeIndex));
                primaryColor = rawColor;
            }
        } else {
            primaryColor = rawColor;
        }
        secondaryColor = primaryColor;
        // Check the toolbar theme.
        themeIndex = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            android.content.res.Resources.Theme themeColor = ThemeAttributes.loadTheme(this, themeIndex);
            secondaryColor = ThemeAttributes.getSecondaryColor(themeColor, primaryColor);
        }

        // Transport buttons and time texts get the primary color, and the shuffle and repeat
        // indicators get the secondary, matching the off-state tints used by the indicator
        // updates.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the item at the specified index as a ringtone, notification or alarm sound.
     */
    private void setRingtoneFromItem(int index, int type) {
        // index is a playlist position. The request needs mounted external storage, a playlist, a
        // valid index, a non-live item and, for the ringtone type only, phone service. The item,
        // the playlist folder and the type go to SetRingtoneService; each failed condition shows
        // its own long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs a phone.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            serviceIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        } else {
                            // Wi-Fi tablet, no phone service.
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Sets the current time as text.
     *
     * @param text The text to set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the specified index.
     *
     * @param position The index.
     */
    private void playTrackAt(int position) {
        // Plays a row: sets the playlist's current index, reads the same position from the
        // adapter, and only with both an item and a service hands the playlist over and starts the
        // play action with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next title update look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected later redraws the player; otherwise the redraw happens now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Sets the track title (status) text.
     *
     * @param text The text to set.
     */
    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, because receivers and updatePlayerUi
        // compare it against the no-track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrackAt(itemPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position, which is how onContextItemSelected finds both. Track info is offered only for a
     * row with an item, and the ringtone entry only on devices with phone service.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity handler.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The application data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is pending, it goes on to the storage-permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to setSoundWithPermission's request (codes 1 to 3): with storage access
        // granted the pending request goes on, otherwise it is dropped.
        if (requestCode >= 1 && requestCode <= 3 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // setSoundWithPermission checks the permission again, finds it granted and sets the
            // sound right away; pendingSoundType still holds the row position stored before the
            // request.
            setSoundWithPermission(requestCode, pendingSoundType);
        } else {
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the playlist's cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles. Example: SHUFFLE becomes SEQUENTIAL with the
                // "shuffle is off" toast; any other mode becomes SHUFFLE.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode current = getShuffleMode();
                switch (current) {
                    case SHUFFLE:
                        break;

                    case SEQUENTIAL:
                    default:
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                }
                setShuffleMode(newMode, newMode == Playlist.ShuffleMode.SHUFFLE ?
                        getResources().getString(R.string.audio_shuffle_is_on) :
                        getResources().getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getResources().getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getResources().getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getResources().getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onItemContextMenu; -1 or an unknown group falls
     * through to the base activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item information.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Track info stores the item and opens progress dialog 3; onPrepareDialog for that
                // dialog starts the matching loader.
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Set ringtone.
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // Setting a sound first needs the system write-settings permission, then
                    // storage permission in setSoundWithPermission. Each step stores the request
                    // so it can continue after the user answers.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    // Set notification sound.
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    // Set alarm sound.
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    // Share.
                    if (!shareEnabled) {
                        break;
                    }
                    if (playlist != null) {
                        // Shares the row as plain text built by buildNowPlayingText, falling back
                        // to the app name when that text is empty.
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String nowPlayingText = buildNowPlayingText(item2);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        AppInfo.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Download then play: builds a play intent for the row, carrying track index,
                // playlist id, the manager's action prefix and the title, and wraps it in a
                // PendingIntent. The cache service runs it after downloading, together with a
                // second PendingIntent that reloads the saved playlist.
                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.canCache() && !downloadItem.source.isLive()) {
                            // Set up playback.
                            int intentId = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String title = downloadItem.title;
                            intent = new Intent(
                                    "com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }
                            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio571692_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", title);
                            }

                            // Set up post-download "load playlist"/"play" intent.
                            Intent loadIntent = Audio571692_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio571692_playlist.json");
                            intent.putExtra(
                                    "com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, intentId, intent, 0);

                            // A connected cache service queues the download directly; otherwise a
                            // DOWNLOAD intent carrying the same URL, auto-play flag and
                            // PendingIntent starts the cache service.
                            if (pendingIntent != null) {
                                // Set up the download.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            downloadItem.url,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                            downloadItem.url);
                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).
                                        show();
                            }
                        }
                    }
                    break;

                // Plain download of a cacheable, non-live row, either through the connected cache
                // service or by a DOWNLOAD start intent with auto-play off.
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.canCache() && !downloadItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url);
                            } else {
                                intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                        downloadItem.url);
                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                    // Cancel the download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;

                // Both play groups start the row through playTrackAt, the same path as a row tap.
                case 14:
                case 15:
                    // Play.
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the row can
                // play, so they cannot interrupt another playlist.
                case 16:
                    // Pause.
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.canPlay(position)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.canPlay(position)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Clearing progress seeks the service to 0 when it is on this playlist and the row
                // can play, and in every other case only resets the stored progress for the row's
                // URL. The list redraws when either was done.
                case 18:
                    // Clear the playback progress.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.canPlay(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.urlAt(position),
                                        0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.urlAt(position),
                                    0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting the cached file goes through the connected cache service, or through a
                // DELETE start intent for the row's URL.
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(downloadItem.url);
                            } else {
                                intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                        downloadItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and progress state, reads the
     * auto-play index, and then either builds the playlist or leaves it to the playlist manager.
     * Theme colors are applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571692_activity_title);

        // The player controls come from a ViewStub. An inflated id of -1 leaves the inflated
        // layout's own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists in the layout routes its clicks to onClick; missing ones are
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme index.
        if (themeIndex == -1) {
            // themeIndex is later passed to AppInfo.getName for share texts.
            themeIndex = AppInfo.getDefaultColor(this);
        }

        // Restore the saved state.
        boolean fetchingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A restored status text is shown right away so the
        // title survives a rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request at save time means the dialog was loading; it later forces a
            // fresh playlist load with age 0.
            if (pendingTrackItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        // Extract the auto-play index, if any.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or build the playlist.
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded, or expanded if no saved file
        // exists; otherwise the playlist is built from the resource arrays at once. When the
        // manager is busy, its broadcast supplies the result and the refresh progress shows during
        // an expansion.
        if (!Audio571692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio571692_track_types,
                    R.array.Audio571692_track_files);
            if (playlistExpandable) {
                // Automatically expand the playlist.
                needRefreshAction = true;
                // A maximum age of 86400000 ms is 24 hours; 0 is used while the track info dialog
                // is shown or loading, so that case always goes back to the manager.
                long maxAge = 86400000L;
                if (showingTrackInfo || fetchingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // Build the playlist immediately.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio571692/playlist_22";
                expander = expander.withResources(
                        this,
                        R.array.Audio571692_track_files,
                        R.array.Audio571692_track_titles,
                        R.array.Audio571692_track_descriptions,
                        R.array.Audio571692_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Playlist is managed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio571692_track_types,
                        R.array.Audio571692_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio571692_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ad.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme; onToolbarSwatchReady may later apply
        // a computed color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 shows progress while they load. Dialogs are
     * created once and refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the details dialog by OK or by cancel clears
                                // showingTrackInfo, so it is not saved and reopened after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running loader and removes the
                // dialog. This happens only while a loader exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is forced into the action bar when enabled and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a progress request made before the
     * menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set defaults.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show in the action bar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info loader is cancelled so its callbacks do not post dialog work to an activity
        // that is being destroyed.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled set to false lets the base activity's handler also run and decide the return
        // value. That applies to the shuffle items, to unknown items, and to repeat items while
        // there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text: when the service has a track, "listening to" plus its title, when the
            // title is not the no-track string, then its URL after a space; otherwise the text of
            // the playlist's current item; when still empty, the app name.
            case R.id.share: {
                // Default text.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    // Playing or paused.
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Builds "listening to" text for one item. Example: title T, album A, no artist, year Y gives
     * "T (A, Y)", then a space and the URL when the item has one. An item without a title gives
     * just its URL, and a null item an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // No title.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme check reports the "material" theme.
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param rawColor      the raw background color, or -1 if none.
     * @param adjustedColor the color to use for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int rawColor, int adjustedColor) {
        // A raw color of -1 leaves the controls' background as it is; the adjusted color always
        // becomes the primary tint through applyThemeColors.
        if (rawColor != -1) {
            toolbarColor = rawColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(adjustedColor);
    }

    /**
     * Hook for the system calling {@code onUserLeaveHint}. Does nothing here.
     *
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved each time the screen leaves the foreground, and
     * restoreListPosition reads it back on the next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the right loader for dialog 3. A section
     * whose text is null or empty is hidden together with its heading and divider.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted because the text has just changed and the layout has
                    // not run yet; scrolling at once would use stale sizes.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 loads details for pendingTrackItem. Live streams query stream info unless
            // the URL last gave none, in which case the details show at once. Assets use an
            // AssetInfoTask, and any other item a FileInfoTask on its URL.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Live stream.
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        RemoteInfoTask shoutcastTask =
                                new RemoteInfoTask(new ShoutcastCallbacks(audioItem));
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, Result.none());
                    return;
                }
                pendingTrackItem = audioItem;
                // The loader calls back off the main thread, so each callback clears the loader
                // fields and posts its dialog work to the handler. The title and description come
                // from the list item, and album, artist and year from the file info.
                FileInfoTask.Callback callback = new FileInfoTask.Callback() {
                    @Override
                    public void onFinished(final AudioItem info, final Result result) {
                        // Remove references.
                        trackInfoLoader = null;
                        pendingTrackItem = null;

                        // Show the dialog on the main thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    hasNewHtml(audioItem.url);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled() {
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String url, int errorCode) {
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfo = new AssetInfoTask(callback);
                    trackInfoLoader = assetInfo;
                    try {
                        String filename = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset files are looked up under the playlist folder when there is one.
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfo = new FileInfoTask(callback);
                trackInfoLoader = fileInfo;
                fileInfo.execute(new String[]{audioItem.url});
                return;
            }
            // Preparing dialog 3 without a pending item just removes it again, so an empty
            // progress dialog is not left on screen.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Receives the stream-info query result for one item. A none result stores the URL in
     * lastBadHtml so the next request for the same stream skips the query, and any other result
     * clears it; the result then goes to showTrackInfo.
     */
    class ShoutcastCallbacks implements TrackInfoTask.Callback {
        private AudioItem item;

        ShoutcastCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onFinished(AudioItem info, final Result result) {
            AudioItem audioItem = item;
            if (result == Result.none()) {
                // Remember the stream that gave no metadata.
                lastBadHtml = audioItem.url;
            } else {
                // Mark the stream as good.
                lastBadHtml = null;
            }
            showTrackInfo(audioItem, result);
        }

        /**
         * Cancel and error end the request the same way as the file loader: clear the fields and
         * remove the progress dialog on the main thread.
         */
        @Override
        public void onCancelled() {
            trackInfoLoader = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

        @Override
        public void onError(String url, int errorCode) {
            trackInfoLoader = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called just before {@code onStart} when this activity is re-shown.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
        // reloads the file if it is older than 24 hours, and other statuses leave the list as it
        // is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio571692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Auto expand.
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(86400000L);
                }
            }
        }
    }

    /**
     * Restores the saved state.
     *
     * @param savedInstanceState Saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The details scroll position is read live from the
     * dialog only while it is shown; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);

        savedInstanceState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);

        savedInstanceState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service with the START action unless it is already bound or a bind is
        // pending, and registers each receiver only if it is not registered. onStop undoes every
        // step, so the start/stop pairs stay balanced.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoadedFilter = new IntentFilter("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
            }
        }

        // Resume playlist.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds, unregisters the receivers and drops view references that are
        // looked up again on the next update.
        super.onStop();

        // Save the current playlist if it is from the expander.
        if (playlistExpandable && !Audio571692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are cached lazily, so clearing them forces fresh lookups after the screen
        // returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets the layout for this Activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the {@code Refresh} action progress. If the menu item is not ready yet,
     * it is shown once the options menu is created.
     */
    private void showRefreshAction() {
        // Before the options menu exists, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the {@code Refresh} action progress.
     */
    private void hideRefreshAction() {
        // The remembered request is cleared too, so a later menu creation does not restart the
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    private AudioService audioService;

    /**
     * Redraws the player from the service. With no service, or with another playlist in it,
     * everything resets to the no-track state. Otherwise it sets the range, title, position and
     * total time, starts the progress ticks while playing and installs the seek listener.
     */
    private void updatePlayerUi() {
        // Check the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();

                // Make sure the list icon updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when there is no title view yet
                // or the status is missing or the no-track string, so an error message or blank
                // title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                // Display the position.
                int currentPosition = audioService.getPosition();
                String text;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    text = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                // Set the total time.
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    text = TimeFormatter.format(totalTime);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                // Each call while playing posts another progressRunnable, which then keeps posting
                // itself once per second until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                /**
                 * Updates the status text.
                 *
                 * @param seekBar  The seek bar.
                 * @param progress The current position.
                 * @param fromUser If {@code true}, the change was requested by the user.
                 */
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service holds this playlist;
                    // the time label follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }

                /**
                 * Called when the user starts touching the progress bar.
                 *
                 * @param seekBar The seek bar.
                 */
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                /**
                 * Called when the user stops touching the progress bar.
                 *
                 * @param seekBar The seek bar.
                 */
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * True whenever the service's playlist matches this one, whether it plays, is paused or is
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The playlist is set as the manager's current playlist before SAVE starts, because the
     * manager saves that static value under the given file name.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent saveIntent = new Intent(
                "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.SAVE",
                null,
                this,
                Audio571692_PlaylistManager.class);
        saveIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571692_playlist.json");
        Audio571692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Resets the time blink state and makes sure the time is shown.
     */
    private void resetTimeBlink() {
        // Stops the blink timer and makes the time visible at once. Without a time view nothing
        // happens.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is created once and later only given the new playlist, and the saved scroll
     * position is restored. With a service present, a pending auto-play index or refresh starts
     * playback when the service is ready, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio571692));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last scroll position (if any).
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play index is reset even when playback did not start, so it is tried at
                // most once here.
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                // Check current playlist.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Builds an empty playlist with the current modes and id as the manager's starting point,
        // then passes the resource array ids and file name. The manager expands, saves and
        // broadcasts PLAYLIST_EXPANDED; meanwhile the refresh progress shows.
        Intent expandIntent = new Intent(
                "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio571692_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio571692/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio571692_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571692_track_files);
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571692_track_titles);
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571692_track_descriptions);
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571692_track_types);
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571692_playlist.json");
        expandIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having phone service; only an explicit PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns null only when no preferences object exists,
     * and a missing key already yields OFF, so the playlist and service fallbacks apply only in
     * that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            // First-run. Set the repeat mode.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // First-run. Set the shuffle mode.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stored names go through valueOf, so a stored value that names no RepeatMode constant throws.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return playlistMode;
    }

    /**
     * Both modes live in one private preferences file under REPEAT_MODE and PLAYLIST_MODE, kept
     * apart from the activity's own preferences used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to the first row, and
     * scrolls there without animation.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Set the saved index.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The first completely visible row is stored, or 0 when no row is fully visible. The
     * playlist's playback state name and current index are stored next to it.
     */
    private void saveListPosition() {
        // Save the current list position.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
