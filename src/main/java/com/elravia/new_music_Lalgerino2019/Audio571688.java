/*
 * Shows a playlist of audio tracks with play, pause, stop, seek and shuffle/repeat controls, and
 * drives playback by sending Intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the playlist manager service.
 * Results come back as local broadcasts to the inner receivers, which replace the shared playlist
 * field and hand it to the service. onStart binds the audio service and registers the receivers,
 * and onStop saves, unbinds and unregisters them. Repeat and shuffle modes are kept in
 * SharedPreferences and copied into both the local and the service playlist. Ringtone,
 * notification and alarm actions first check the write-settings permission, then the storage
 * permission, then start SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own button listener, row-click listener and row context-menu listener;
 * refreshList passes this instance three times when it creates the PlaylistAdapter, so rows report
 * clicks and long presses straight to onItemClick and onItemContextMenu.
 */
public class Audio571688 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts, which
     * arrive through LocalBroadcastManager once onStart has registered it, and mirrors them into
     * the seek bar, time labels, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is bound and its playlist matches the one
            // shown here, so playback started from another playlist cannot move this screen's seek
            // bar, title or buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws NullPointerException if the state extra is missing and
                // IllegalArgumentException if it names no PlaybackState constant, so the sender
                // must put a constant's exact name in the extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing is treated as playing for the buttons, so pause shows while
                        // the track loads; the blink is stopped and the position is shown as zero
                        // until the first POSITION_CHANGED broadcast arrives.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // After a stop the title is blanked unless it already shows the no-track
                        // text, so that text is kept while any real title is cleared.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi reloads duration, position and title from the service
                        // and restarts the once-per-second progressUpdater, which stops
                        // rescheduling itself while the player is not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // In the paused state the play button is shown and the current-time label
                        // starts blinking; the Preparing, Stopped and Playing branches call
                        // resetTitleBlink to end the blink and leave the label visible.
                        startTitleBlink();

                        break;

                    default:
                        break;
                }

                // Each state broadcast, whichever case ran, rebinds every row so the list shows
                // the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into
                    // label text; a missing extra reads as 0, which resets the bar.
                    int position = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the no-track string. A non-empty text
                // is replaced by an empty string only when the service reports Stopped and the
                // title currently shows something other than the no-track text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                text = ""; // Leave last title
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist. NOT_LOADED starts an expansion. ERROR with status ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The loaded playlist is not carried in the intent; it is read from the manager
            // class's static current playlist, which savePlaylist and expandPlaylist also set
            // before they start the service.
            if ("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service playlist may only be replaced if it is empty or is the same playlist
                boolean canSetServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                // Update the loaded playlist repeat and shuffle modes if necessary,
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // canSetServicePlaylist above was computed against the playlist shown before this
                // replacement, so it reflects whether the service was idle or playing the screen's
                // old playlist.
                Playlist newPlaylist = Audio571688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // getRepeatMode and getShuffleMode read the saved preferences first, with OFF
                    // and SEQUENTIAL as defaults when nothing has been saved, so the user's saved
                    // modes overwrite the modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeServicePlaylist already passes the new playlist to any bound service;
                    // the canSetServicePlaylist branch below sets it again and resets trackIndex.
                    mergeServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    // Writes the playlist straight back through the manager so the saved file
                    // carries the modes applied above.
                    savePlaylist();

                    if (canSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by setting trackIndex
                        // to 0; keep that pairing when adding new calls.
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // updatePlaybackUi does not start the blink, so a service paused on this
                        // playlist has its blink restarted here after the refresh.
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager cannot supply a saved playlist, the activity asks for a fresh
                // expansion from the resource arrays; that result arrives later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If the service playlist is null, then service is not playing yet but will start
                // so it is okay to set and reload the playlist. Else, the service is playing an
                // existing playlist, which may differ from a playlist already playing, so it can't
                // be modified as otherwise playing could stop.
                boolean canSetServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                // Update the loaded playlist repeat and shuffle modes if necessary,
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                Playlist newPlaylist = Audio571688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    if (canSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Called whether or not a playlist came back, so the refresh spinner does not keep
                // running after an expansion result.
                stopRefreshAnimation();

            } else if ("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for an unknown status name. ERROR_EXPANDING is the only
                    // status that changes anything here: it stops the spinner started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist, the cache
     * settings and the files on disk. It also copies the player's state onto the item being
     * played. doInBackground returns whether any record changed, and onPostExecute then rebinds
     * the rows. onStop cancels it, and each loop checks isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio571688 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // A cached item keeps its pinned flag only when caching is enabled and its file
                // still exists; cachedFileExists returns false for an empty name or when no cache
                // service is bound.
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is
                    // AudioItem.empty() instead of the service's item. The player-state update
                    // below also requires samePlaylist, so no row here takes on the state of a
                    // track from another playlist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache records are keyed by the item's URL, so two playlist rows with the
                        // same URL share one record.
                        String itemId = item.url;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Sync cached item state and files with playlist and user settings
                        if (activity.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                            // Three outcomes per record: a flagged item whose file is missing, or
                            // whose cache is disabled, is unflagged; an unflagged DOWNLOADED item
                            // with its file present is flagged; an unflagged DOWNLOADED item
                            // without its file is set back to NONE. Example: cache enabled,
                            // DOWNLOADED, file deleted gives NONE with modified set to true.
                            if (cacheItem.flagged) {
                                // Clear pinned flag if the file is gone
                                if (!(deleteEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    // File was deleted, so update item state
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads are restarted only when auto-download is on and the
                            // item can be cached and is not a live source; with auto-download off,
                            // queued records are left as they are.
                            if (queueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Resume queued items in case they were stopped
                                if (item.canCache() && (!item.source.isLive())) {
                                    activity.audioCacheService.download(item.url);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                // Item is no longer active, so stop it
                                activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // If active, update item state to match player state
                        if (samePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Service is not running, so only the file state is handled
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemId = item.url;

                        if (activity.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                            if (cacheItem.flagged) {
                                if (!(deleteEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns a boxed boolean; rows are rebound only when the task was not
            // cancelled, something changed and the list still exists.
            Boolean modified = (Boolean) obj;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for one item. The title is followed by a parenthesised group of
     * artist, album and year in that order, joined by ", " and leaving out empty parts, and then
     * by the URL when hasUrl is true. Without a title, the URL alone is used. Example: title
     * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". The result is always
     * passed through the listening_to format string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String details = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                details = title;

                // The parenthesised group is added only when at least one of artist, album or year
                // is non-empty, so a title without metadata has no empty "()" after it.
                if (hasArtist || hasAlbum || hasYear) {
                    details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += (", " + album);
                        }
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }

                boolean addUrl = item.hasUrl();
                if (addUrl) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    details = item.url;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    //
    // Configuration
    //

    int themeColor = -1;

    /**
     * toolbarColor holds the swatch title color given to onToolbarSwatchReady. activeColor and
     * inactiveColor are overwritten by applyToolbarColors and then used by the shuffle and repeat
     * icon updaters.
     */
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A color of -1 asks for the toolbar theme's primary color; any other value is used as given.
     * If -1 is passed and no toolbar theme resolves, activeColor keeps its previous value.
     * onCreate calls this with -1 and onToolbarSwatchReady calls it with the swatch body color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // only when a toolbar theme resolves, so without a theme the mode icons use the same color
        // as the other controls.
        inactiveColor = activeColor;

        int resId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, resId), activeColor);
        }

        // Transport buttons, title and time labels take the active color; the shuffle and repeat
        // indicators take the inactive color until updateShuffleIcon or updateRepeatIcon recolors
        // them for the current mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }

    }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio571688_activity_title); }

	/**
	 * Returns "audio_event", built by lowercasing the fixed activity name.
	 */
	private static String getAnalyticsEventName() {
		String activityName = "Audio";
		return (activityName.toLowerCase() + "_event");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Whether the parent screen is reachable is decided by the static ThemeLookup matching this
	 * activity against "material".
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.matches(this, "material"); }
	private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();

	@Override
	protected boolean isDetailActivity() { return false; }

    //
    // PlaylistAdapter event handlers
    //

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView's no-position value of -1, is ignored before any
        // playlist or service call.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
		}

		int id = view.getId();
		// Play first points the service at this screen's playlist, so the service plays what is
		// shown. It then sends the play action with the playlist's selected index, or 0 when there
		// is no playlist. Nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
                // Make sure service plays expected playlist, and starts with user's selection
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local selection moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // The shuffle button toggles between the two modes; setShuffleMode saves the choice,
            // updates the icon and shows the toast text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

    //
    // PlaylistAdapter.ContextMenuListener
    //

    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context-menu group ids. Each added menu item's id is the playlist position, so the group
     * picks the action and the id picks the track. The ringtone, notification and alarm ids are
     * also used as runtime-permission request codes, which onRequestPermissionsResult switches on.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_ITEM_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Menu entries are added only for a valid position. The header shows the item's title, and
        // the info entry is added only when an item exists. The ringtone entry also requires a
        // device with a phone radio, as isPhoneDevice checks.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist position, so it is passed to the base class before
        // any group is examined.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the metadata task, so the item must be set before showDialog.
        if (groupId == GROUP_ITEM_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions run a permission chain: without write-settings access the
                    // system settings screen is opened first, and onActivityResult resumes the
                    // chain. Then comes the storage permission, and finally setRingtoneFromItem.
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, itemId);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // The formatted listening_to text is rarely empty; if it is, the share
                            // text falls back to the app name placed in the same format string.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.canCache() && !item.source.isLive()) {
                        // Download-and-play hands the cache service a PendingIntent that starts
                        // playback after the download. The play intent carries the track index,
                        // the playlist id, the manager prefix, an optional title and a nested
                        // PendingIntent that reloads the saved playlist file. Each PendingIntent
                        // gets its own request code from IdGenerator, so they are kept apart
                        // rather than matched to earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571688_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio571688_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay PendingIntent as an
                            // extra. The download-only and delete branches below use the same
                            // fallback.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.url);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.canCache() && !item.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.url);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the row's
                // index can be played; they also turn off the service's auto-start before sending
                // the action.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset position: when the service is playing this playlist, it seeks the player to 0
            // and clears the stored progress for the row's URL. Otherwise only the stored progress
            // is cleared, which needs a bound cache service. Rows are redrawn only if something
            // changed.
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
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

            case GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    //
    // Dialog helpers
    //

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Both buttons share one listener and are told apart by its which argument; dismissing with
     * back or outside touch goes to the cancel listener instead, so callers must clear their
     * pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //
    // Member variables
    //

    private static boolean firstLaunch = true;

    /**
     * The sound action and playlist index waiting for a permission result; -1 means nothing is
     * pending. They are set by the request methods and reset after a result, a refusal or a
     * cancelled dialog.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Set when the instance is retained through onRetainCustomNonConfigurationInstance and cleared
     * again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Contents of the track-info dialog and its scroll offset; onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null while the progress dialog is up. It is
     * saved as a parcelable, and on restore it forces the playlist load below to use a max age of
     * 0.
     */
    AudioItem pendingTrackInfoItem;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup gave Result.none(); isNewBadHtml compares against
     * it so that stream is not queried again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    private Toast toast = null;
    boolean showingTrackInfo;

    /**
     * serviceConnected becomes true in onServiceConnected; serviceBindRequested is set when
     * bindService is called. onStop unbinds if either is set and clears both, which lets onStart
     * bind again.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no-track string to decide whether a new title may replace it.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * progressRunning records that a refresh spinner was asked for before the refresh menu item
     * existed, so onCreateOptionsMenu can start it. needRefreshAction decides whether that item is
     * kept in the menu.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;

    private Playlist playlist;
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use and swaps in the playlist after that, then restores the
     * saved scroll position. When a service is bound, it then runs any pending auto-play: a
     * launch-time autoPlayTrack wins over autoPlayPending, which plays track 0. Playback starts
     * only when the service is ready, or is paused on a different playlist. Example: launched with
     * AutoPlayTrack 3 while the service is ready plays track 3 and resets the index to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571688));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isReady() || (audioService.isPaused() && (!samePlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no auto-play pending, this returns before autoPlayPending is cleared;
                    // nothing else needs resetting.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isReady() || (audioService.isPaused() && (!samePlaylist))) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    //
    // Overrides for AndromoActivity
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before the button lookups below, because findViewById
        // cannot see views that are still inside an uninflated ViewStub.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571688_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: recyclerView is used here and in many handlers
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoActive;
        // Restores the track-info dialog state and the title. A restored pending item marks a
        // lookup in progress, and together with showingTrackInfo it makes the playlist load below
        // pass a max age of 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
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
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning none. autoPlayPending is always false at
            // creation, so only an explicit track index from the launch intent leads to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // manager with a one-day max age. Otherwise the playlist is built at once from the
        // resource arrays with the saved modes and shown. If a load is already running, for
        // example after rotation, no new request is sent; expandability is recomputed only on a
        // fresh start, and the spinner is restarted if an expansion is in progress.
        if (!Audio571688_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571688_track_types, R.array.Audio571688_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = PLAYLIST_ID;
                Playlist.Builder trackBuilder = builder.withResources(this, R.array.Audio571688_track_files, R.array.Audio571688_track_titles, R.array.Audio571688_track_descriptions, R.array.Audio571688_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio571688_track_types, R.array.Audio571688_track_files);
            }
            if (Audio571688_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are applied last, after the controls stub has been inflated, so the lookups in
        // applyToolbarColors find the buttons.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onRetainCustomNonConfigurationInstance is called when the activity is retained through a
        // configuration change; the flag stays set until the next onPause.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save position so we can restore user location in playlist
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and clearing the pending item keeps a late task callback from
        // showing dialogs for a destroyed activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // left out and onCreate restores it as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding happens only when neither connected nor requested, so a second onStart before
        // onStop does not bind twice.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, which keeps registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");

            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, bcIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, bcIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter bcIntentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcIntentFilter.addAction("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.broadcast.ERROR");
            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, bcIntentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held now; onServiceConnected
        // refreshes them again once binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen leaves view, unless the manager is
        // already saving.
        if (playlistExpandable && (!Audio571688_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested or completed binding is undone.
        if (serviceConnected || serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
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

        // The cached title view and seek bar are dropped so the next setTrackTitle and
        // updatePlaybackUi look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status starts a new
        // expansion, SAVED reloads the file with the one-day max age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio571688_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 leaves the controls background alone; the body color is passed on
        // even when it is -1, which makes applyToolbarColors fall back to the theme color.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyColor);
    }

    //
    // Override for custom ringtone support
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen, the resultCode is not used and access
        // is checked again with canWrite. If access was granted, the chain moves on to the storage
        // permission with the remembered action and item; if not, the pending request is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound group ids passed by requestStoragePermission. Only the first
        // result is read, since one permission is requested at a time. The pending fields are
        // cleared after every result, including a refusal.
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    //
    // Create custom menus
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists. A spinner asked for before the
        // menu existed is started here, and otherwise refreshMenuItem is null, which makes
        // startRefreshAnimation only set progressRunning.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This menu entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return the
                // list to the same row when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String text = "";
                // The shared text comes first from the service's current title and URL, then from
                // the local playlist's selected item through buildNowPlayingText, and finally from
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the current shuffle mode and the
        // current repeat mode is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {

                int shuffleModeItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleModeItemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        shuffleModeItemId = R.id.shuffle_mode_on;
                        break;

                }

                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Override for custom dialog support
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata loads;
     * DIALOG_TRACK_INFO shows the result. Both are managed dialogs built in onCreateDialog and
     * filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Cancelling the progress dialog stops the running task and removes the dialog so the
            // next showDialog builds a fresh one; with no task running, the cancel does nothing
            // more.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset; OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; an empty title shows the
            // no-title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text are shown together when the text is non-empty and hidden
                // together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, which runs
                        // after the dialog content has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup. A live source is queried with
            // RemoteInfoTask unless its URL is the last failed one, in which case empty info is
            // shown at once. Assets use AssetInfoTask and other items use FileInfoTask. With no
            // pending item, the dialog is removed.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoTask.Callback resultListener = new TrackInfoTask.Callback() {
                            @Override
                            public void onFinished(AudioItem item, Result info) {
                                // A callback that arrives after cancellation finds trackInfoTask
                                // null and shows nothing.
                                if (trackInfoTask != null) {
                                    showTrackInfo(audioItem, info);
                                }
                            }};
                        RemoteInfoTask task = new RemoteInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, Result.none());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoTask.Callback infoListener = new TrackInfoTask.Callback() {
                        @Override
                        public void onFinished(final AudioItem info, Result result) {
                            // The local callback clears the task and the pending item, then posts
                            // the UI work to the main-thread handler. Title and description come
                            // from the playlist item, artist, album and year from the result, and
                            // the stream-status text is empty.
                            if (trackInfoTask == null) {
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }};

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.url;

                            String playlistFolder = playlist != null ? playlist.folder : null;

                            if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                // Assets are opened relative to the playlist folder when it is
                                // set, for example folder "music" and URL "a.mp3" open
                                // "music/a.mp3".
                                fileName = playlistFolder + "/" + fileName;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{assetFd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, Result.none());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so a posted runnable removes the
                // progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }});
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then swaps the progress dialog for the info dialog
     * on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final Result info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose status page could not be read is not asked again.
                    if (info == Result.none() && item.source.isLive()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * With a result other than Result.none(), the title becomes the item title, two line
     * separators and the stream title, when the stream title is non-empty. The status block lists
     * online state, current listeners against the limit, peak, maximum and bitrate, one per line.
     * Without a result, only the title and description are kept.
     */
    private void setTrackInfo(AudioItem item, Result info) {
        String shoutcast;
        if (info != null && info != Result.none()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //
    // Support methods for shuffle/repeat mode handling
    //

    private Playlist.RepeatMode getRepeatMode() {
        // Order of sources: saved preference, then the local playlist, then the service, then OFF.
        // loadSavedRepeatMode returns null only when no preferences object is available, and
        // otherwise supplies OFF when nothing has been saved. getShuffleMode below uses the same
        // order with SEQUENTIAL.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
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
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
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

    private static final String PREFERENCES_KEY = "com.example.new_music_Lalgerino2019.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Scroll position and playback keys live in the activity's own getPreferences file, separate
     * from the PREFERENCES_KEY file that holds the modes.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static final String EXTRA_TRACK_INDEX = "com.example.new_music_Lalgerino2019.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.example.new_music_Lalgerino2019.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.example.new_music_Lalgerino2019.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_FILENAME = "Audio571688_playlist.json";
    private static final String PLAYLIST_ID = "Audio571688/playlist_18";
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L; // One day

    private SharedPreferences getAudioPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

        return preferences;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            // valueOf throws if the stored string is not a constant name; setRepeatMode writes
            // values with name(), which keeps them valid.
            String value = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(value);

            return mode;
        }

        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String value = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(value);

            return mode;
        }

        return null;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, commits the
     * preference synchronously and shows the toast; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on shuffles the local playlist at once; the existing check below keeps a
        // service playlist with the same tracks from being shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling twice when the service shares this playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when no service is bound, no playlist is loaded or the playlists do not match; the
        // receivers and button handlers use it to decide whether to act on the service.
        boolean equal = ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
        return equal;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created lazily and reused, so quick mode changes replace the text
            // instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // Saves the first fully visible row, with -1 (none) stored as 0, together with the
            // playlist's playback state and selected index; onPause and the refresh action call
            // it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the shuffle drawable and uses the inactive color; SHUFFLE keeps
            // the current drawable and uses the active color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active color applied at the end.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //
    // Member variables needed for helper methods
    //

    private MenuItem refreshMenuItem;

    /**
     * autoPlayTrack is -1 when there is no track index to start; it is read from the launch
     * intent. autoPlayPending asks for track 0 instead. refreshList and onServiceConnected both
     * consume them.
     */
    boolean autoPlayPending;
    int autoPlayTrack = -1;

    //
    // Member variables for audio service support
    //

    private AudioService audioService;
    /**
     * May be null; cache actions then fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheBound;
    private AudioCacheApi.StatusListener cacheStateObserver;
    private CacheSyncTask cacheSyncTask;

    /**
     * False for a null or empty name or when no cache service is bound; otherwise the name is
     * turned into a full path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
    }

    //
    // Member variables for UI support
    //

    private TextView totalTimeView;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each time the BlinkTimer runs this runnable, the current-time label's visibility is flipped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }});

    private void resetTitleBlink() {
        if (titleBlinker != null) {
            // Stopping the timer leaves the label visible, so a stop that comes during the hidden
            // phase does not leave the time invisible.
            if (currentTimeView != null) {

                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * If the refresh item exists, its action view is expanded; otherwise progressRunning is set so
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // Started once the refresh action is available
            progressRunning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. When the service plays this playlist, the bar
        // is enabled with max set to the duration, the position (-1 shown as 0), the total time
        // and the title are loaded, and a touch listener is installed. Otherwise the bar is
        // disabled, both times read 0:00 and the title shows the no-track text.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title is shown or it is the
                    // no-track text, so text already set from broadcasts is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    String posStr;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain, which reposts itself
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist's service;
                        // changes made in code through setProgress are not sent back as seeks.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the playing flag is true and the service is playing
        // this playlist; in every other case the play button shows.
        boolean updateView = (playing && (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (updateView) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (updateView) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private int displayRotation = -1;

    /**
     * True only for a non-null URL that differs from the last live stream whose lookup failed.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    //
    // Playlist manager requests
    //

    private void savePlaylist() {
        // The playlist reaches the manager through its static setter, not an intent extra, so
        // setCurrentPlaylist must run before startService; the intent carries only the file name.
        Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.action.SAVE", null, this, Audio571688_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        Audio571688_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager a playlist built without track resources, carrying the id, path and
        // saved modes, plus the resource array ids to fill it from. The manager is asked to save
        // after expanding and later broadcasts PLAYLIST_EXPANDED or ERROR; the spinner runs until
        // then.
        Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571688_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio571688_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571688_track_files);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571688_track_titles);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571688_track_descriptions);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571688_track_types);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.action.LOAD", null, this, Audio571688_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The max age is in milliseconds; a load the manager cannot satisfy comes back as
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the playing track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service has a playlist that is not the one shown but matches the new one, the
        // new playlist's selection is moved to the track the service is playing: the service's
        // index is kept if it still points at that item, otherwise the item is searched for and
        // then its URL. Example: service index 4 no longer holds the playing item, found at 2 in
        // the new list, so 2 is selected. A service playlist matching neither leaves everything
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows built from it show
                // the state of what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and a service reference
        // is held; the local selection above moves in every case.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // After a disconnect the service reference can still be set while serviceConnected is
            // false; the service is then bound again and the UI refresh waits for
            // onServiceConnected.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    //
    // Support methods for custom behavior
    //

    private boolean canWriteSettings() {
        boolean canSet = true;

        // Below Android 6.0 no runtime check exists for system settings, so the answer is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without a phone radio.
        boolean phone = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return phone;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    //
    // Support methods for setting ringtones
    //

    private void requestStoragePermission(int requestId, int itemIndex) {
        // The request is recorded first so that whichever path answers (the rationale dialog,
        // onRequestPermissionsResult or the granted branch below) can find the action and item.
        // Without permission, a rationale dialog is shown when Android asks for one, and otherwise
        // the permission is requested at once; the group id is the request code.
        pendingPermissionRequest = requestId;
        pendingPermissionItem = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, permission);

        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio571688.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }}}, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }});
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
            return;
        }

        // Permission is already granted, so the action runs here and the pending state is cleared
        // at once.
        switch (requestId) {
            case GROUP_SET_RINGTONE:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_SET_NOTIFICATION:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_SET_ALARM:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Stores the pending action and, after the user confirms, opens the system write-settings
     * screen for this package; onActivityResult with REQUEST_WRITE_SETTINGS continues the chain.
     */
    private void requestWriteSettingsPermission(int requestId, int itemIndex) {
        pendingPermissionRequest = requestId;
        pendingPermissionItem = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private String getSoundTypeName(int type) {
        int resId;

        // Maps the three RingtoneManager types to their display names for error toasts; any other
        // type throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    private void setRingtoneFromItem(int id, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, and a source that is not live, each with its own toast. The item, the playlist
        // folder and the sound type are then passed to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(id) ? playlist.getItem(id) : null);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs a phone-capable device; notification and alarm sounds are allowed on
        // any device.
        if (isPhoneDevice() || (type != RingtoneManager.TYPE_RINGTONE)) {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    //
    // Service connections
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; the later null checks cover a reference
            // that returns null. The UI is refreshed first, and a service paused on this playlist
            // resumes blinking.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist matching this one is adopted as the shared
                // instance, so selection and state changes by either side use one object; a null
                // or empty service playlist is given this one. A non-empty, non-matching playlist
                // is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Launch-time auto-play runs here when the service connects after the playlist
                // exists; refreshList covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connected flag is cleared; the stale audioService reference stays until
            // onDestroy, and playTrackAt binds again when it sees the flag false.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache file is selected before the per-activity cache data is loaded and merged
            // into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio571688_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateObserver = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the position once per second and stops rescheduling when the service is
            // not playing; updatePlaybackUi starts a new chain when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base activity asks for its content view.
        setContentView(R.layout.audio_main);
    }
}
