/*
 * Runs a music screen that lists the tracks of one playlist and drives a bound AudioService
 * through a control bar with play, pause, stop, previous, next, shuffle, repeat and a seek bar.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio571685_PlaylistManager, whose broadcasts PlaylistManagerReceiver takes in and passes on to
 * the service. The service reports state, position and now-playing text through local broadcasts,
 * and AudioServiceReceiver applies them only while the service is playing this screen's playlist.
 * Shuffle and repeat modes live in shared preferences and are read back before any playlist value.
 * Binding and the three receivers are set up in onStart and torn down in onStop, so every
 * service-dependent path checks for null.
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
 * Implements the click listener for the control bar and the adapter's row click and context menu
 * listeners, so one object handles all of them. The context menu encodes the row position in the
 * item id and the action in the group id.
 */
public class Audio571685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity matches the
     * "material" parent lookup.
     */
    private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();

    /**
     * Used for the list and also to save and restore the first fully visible row through the
     * activity's private preferences.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;
    /**
     * Last text put in the track title view, kept even when the view is missing; receivers compare
     * it with the no_track string, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * This screen's playlist. It is compared with the service's playlist through matches() to
     * decide whether the service is playing this screen's queue, and in that case it may be
     * replaced by the service's own instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Track position taken from the launching intent's "AutoPlayTrack" extra, -1 when absent; the
     * service connection or refreshList plays it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate; when true, the service connection and refreshList start track 0
     * once and clear it again.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause, so it is true
     * only between a configuration-change retain and the next pause.
     */
    private boolean configChangeRetained;
    /**
     * True when the resource arrays need the playlist manager to load or expand them; it decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; when false the item is removed and
     * refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Whether the refresh action view should be shown expanded; it is saved as
     * "StartProgressWhenActionReady" so a recreated menu can expand it again.
     */
    private boolean progressActive;

    /**
     * Refresh menu item, null until the menu is built or when it was removed; showRefreshAction
     * and hideRefreshAction only touch it when non-null.
     */
    private MenuItem refreshItem;

    /**
     * Content view of the track info dialog; onPrepareDialog fills it from the track fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event"; it depends on nothing else.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. With title "Song", artist "A", no album, year "1999"
     * and a URL, the result is "Song (A, 1999) " followed by the URL, wrapped in the listening_to
     * string; a null item passes an empty argument to that string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artistName = item.artist;
                String albumName = item.album;
                String yearText = item.year;

                hasArtist = artistName != null && artistName.length() > 0;
                hasAlbum = albumName != null && albumName.length() > 0;
                hasYear = yearText != null && yearText.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and ", " goes only between parts that are present, so "Song" with only
                // an album becomes "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artistName;
                        if (hasAlbum) {
                            itemTitle += ", " + albumName;
                        }
                        if (hasYear) {
                            itemTitle += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        itemTitle += albumName;
                        if (hasYear) {
                            itemTitle += ", " + yearText;
                        }
                    } else if (hasYear) {
                        itemTitle += yearText;
                    }
                    itemTitle += ")";
                }
                // A URL goes after the decorated title with a single space between them; the title
                // is never empty at this point because the branch requires a non-empty title.
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        title = itemTitle + " ";
                    }
                    title += item.url;
                } else {
                    title = itemTitle;
                }
            } else {
                // With no title the URL alone is used when present; with neither, the argument
                // stays empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef, so
            // audioService can be null here if that reference no longer holds the service; every
            // later step checks for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // When the service already holds this screen's queue in the paused state, the current
            // time starts blinking right away, the same way a Paused broadcast shows it.
            if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                timeBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this screen's list with autostart
                // off. A service whose list matches has its instance adopted here and in the
                // adapter, so current index and playback state are shared. A service playing some
                // other list is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track from the launching intent takes precedence over the pending start of
                // track 0; both flags are cleared so playback starts only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are redrawn after the playlists are reconciled because getPlaylistMode
            // and getRepeatMode fall back to the playlist or service when preferences are
            // unavailable.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheApi cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect the cache service first selects "audio_cache.dat" and only then loadAndMerge is
     * called with this screen's own cache file name; the calls run in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Held for CacheSyncTask and the context menu cache actions; where it is null those
            // actions fall back to sending intents to AudioCacheService, or do nothing for cancel.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio571685_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Created once and reused, so each new message replaces the text of the same toast instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * -1 until onCreate sets it from AppInfo.getDefaultColor; it is passed to AppInfo.getName for
     * the share text fallback.
     */
    int themeIndex = -1;

    /**
     * Accent colours play, pause, previous, next, the title and both time views, plus the active
     * shuffle and repeat states; tint colours inactive indicators. Both keep these starting values
     * until applyThemeColors runs.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks that bindService was
     * already called so onStart and playTrack do not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Null before the connection is made and after onDestroy; nearly every method checks it before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started from another list does not
     * change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateName;
            String text;

            if (!isPlayingQueue()) {
                return;
            }
            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold an exact constant name; a missing or unknown
                // name throws instead of falling to the default case.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // After a stop the title is blanked, except when it already shows the
                        // no_track text; for example a title "Song" becomes "" while "No track"
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        // While paused the play button returns and the current time blinks until a
                        // later state stops it.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show which track is
                // playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and the formatted current time, so it is
                    // in the units of the seek bar maximum set from getDuration.
                    int progress = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. When the service is stopped and the title
                // is not already no_track, the text is blanked, matching what the Stopped case
                // does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager: takes a loaded or expanded playlist, starts an
            // expand when loading failed, and hides the refresh spinner when expanding ends or
            // fails.
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            boolean currentFollows;

            if ("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list. No service gives false; a service
                // without a playlist, or whose playlist matches this screen's, gives true.
                currentFollows = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so the incoming playlist takes the user's
                // current shuffle and repeat choices instead of the ones stored with it.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Audio571685_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the new list here, so syncServicePlaylist sees
                    // the same object as both its argument and the playlist field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back so the file holds the current shuffle and
                    // repeat modes.
                    savePlaylist();
                    if (currentFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentFollows = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Audio571685_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; valueOf throws when the
                // status text is not a PlaylistStatus constant name.
                String statusCode = intent.getStringExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper; showTrackInfo posts its dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track info dialog contents, kept in fields so onPrepareDialog can fill the dialog and so
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose lookup gave Result.none(); it is written from a task
     * callback, hence volatile, and isNewHtml compares against it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * requestedIndex holds the action (1 ringtone, 2 notification, 3 alarm) and requestedMode the
     * playlist position while a permission prompt is open; -1 in both means nothing is pending.
     */
    private int requestedIndex = -1;
    private int requestedMode = -1;

    // Hands the freshly loaded playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service had no list, it simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the old list holds the same tracks as the playlist field, the current index
                // is not carried over. Otherwise a non-matching old list makes the method return,
                // leaving the service on its old list.
                if (!oldPlaylist.hasSameTracks(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old list's index is trusted only when its item is the service's current
                    // item. If not, the current item is searched in the new list, first as an item
                    // and then by URL, so a track at index 3 that moved to index 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show whether the
                // current track is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // trackIndex is set to 0 each time the service gets a playlist here, the same as in
            // every other place this file sets a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * False with no cache service or an empty or null file name; otherwise checks that the file
     * exists at the path the cache service resolves. It touches the disk, and CacheSyncTask calls
     * it from its background work.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and colours it with the accent; SEQUENTIAL and any
            // other mode reset the icon and use the tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and the service's list, reshuffling each when turning
     * shuffle on, then stores the mode name under PLAYLIST_MODE and shows the message if there is
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled separately only when it is not the same list as this
        // screen's, so a shared list is not shuffled a second time.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.isSame(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getPlaylistMode reads the new value straight after.
        // Because loadPlaylistMode returns the stored name or SEQUENTIAL, the stored value decides
        // the mode whenever preferences are available.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, and showToast skips null or empty text, so only the button path
        // shows a message.
        showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the tint; ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the accent colour.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated first, then this screen's list, the indicator and the REPEAT_MODE
        // preference, which getRepeatMode reads before any other source.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * The same listener is attached to OK and Cancel, so callers switch on the button argument;
     * the cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is forced to false when the service is not playing this screen's queue, so the
        // play button shows for any other list. Exactly one of play and pause is visible when both
        // views exist.
        playing = playing && isPlayingQueue();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream URL; false means the same
     * URL gave no result last time.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final Result result) {
        // Pending state is cleared first so a cancel of the progress dialog after this point does
        // not cancel a task that already finished.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the thread the handler was
            // created on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are not stacked.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    // Result.none() is compared by identity. It comes from a stream whose lookup
                    // failed before and is shown the same way as no result.
                    if (result != null && result != Result.none()) {
                        // The item's title comes first, and a non-empty title from the result is
                        // added after a blank line; "Radio" with result title "Song" becomes
                        // "Radio", two line breaks, then "Song".
                        trackTitle = result.getTitle().length() > 0
                                ? item.title + nl + nl + result.getTitle()
                                : item.title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero online value selects the online status text, zero the offline
                        // text.
                        builder.append(getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        builder.append(nl);
                        // Current listeners are shown against the listener limit; peak, maximum
                        // and bitrate follow, each on its own line.
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackShoutcast = builder.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year come from the track's tags; the title, the server
                    // info and the description come from this call.
                    trackArtist = item.artist;
                    trackAlbum = item.album;
                    trackYear = item.year;
                    trackDescription = item.description;
                    // The scroll offset starts at 0 for each new lookup; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the dialog from the fields
                    // set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text is kept and saved even while the view cannot
        // be found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; onStop does not clear this one, unlike the
        // title view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        // Looked up on first use and kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Visibility to apply on the next blink tick; it flips after each tick, and only when the
     * current time view exists.
     */
    private boolean timeVisible = false;

    /**
     * Each tick alternates the current time between visible and invisible; startTimeBlink stops it
     * and leaves the time visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void requestSettingsPermission(int settingsIndex, int soundIndex) {
        // The action and position are remembered before the prompt, because the answer arrives
        // later in onActivityResult.
        requestedIndex = settingsIndex;
        requestedMode = soundIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult handles by continuing to
                                // the storage permission step.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button and dismissal all forget the pending
                                // request.
                                requestedIndex = -1;
                                requestedMode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestedIndex = -1;
                        requestedMode = -1;
                    }
                });
    }

    /**
     * Before Android M writing system settings needs no grant, so the check only applies from M
     * on.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true);
    }

    /**
     * Second step of setting a sound. Without the storage permission it asks for it and returns
     * with the request kept; with it, the sound is set at once and the request is cleared.
     */
    private void handleStoragePermission(int settingsIndex, int soundIndex) {
        requestedIndex = settingsIndex;
        requestedMode = soundIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the action number 1, 2 or 3, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio571685.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestedIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestedIndex = -1;
                                        requestedMode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestedIndex = -1;
                                requestedMode = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the permission is requested directly with the same
                // action number as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingsIndex);
            }
            // The request fields stay set so onRequestPermissionsResult can find the playlist
            // position.
            return;
        }

        // These numbers match the literals onContextItemSelected passes and the cases in
        // onRequestPermissionsResult.
        final int SET_AS_RINGTONE = 1;
        final int SET_AS_NOTIFICATION_SOUND = 2;
        final int SET_AS_ALARM_SOUND = 3;

        switch (settingsIndex) {
            case SET_AS_RINGTONE:
                setAsSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION_SOUND:
                setAsSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM_SOUND:
                setAsSound(soundIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the sound was set, so a later result callback finds nothing pending.
        requestedIndex = -1;
        requestedMode = -1;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and its text is replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int newColor) {
        // -1 means no colour was given, so the accent is taken from the primary colour of the
        // toolbar theme; with no such theme the accent keeps its previous value.
        if (newColor == -1) {
            int styleId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                newColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, styleId));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        // The tint starts equal to the accent and is replaced by the theme's secondary colour when
        // the toolbar theme exists, with the accent passed in as that call's fallback argument.
        tintColor = accentColor;

        int styleId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, styleId), accentColor);
        }
        // Play, pause, previous, next, the title and both time texts use the accent; the shuffle
        // and repeat indicators use the tint until their update methods recolour them.
        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView headerText = (TextView) findViewById(R.id.track_title);
        if (headerText != null) {
            headerText.setTextColor(accentColor);
        }
        headerText = (TextView) findViewById(R.id.time_current);
        if (headerText != null) {
            headerText.setTextColor(accentColor);
        }
        buttonIcon = (ImageView) findViewById(R.id.prev);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.next);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        headerText = (TextView) findViewById(R.id.time_total);
        if (headerText != null) {
            headerText.setTextColor(accentColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play hands this screen's list to the service before sending the play action with the
            // list's current index, or 0 with no list, so it can switch the service away from
            // another list.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    sendIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                    sendIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(sendIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service plays this queue, previous and next go to the service.
                // Otherwise only this screen's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingQueue()) {
                    Intent sendIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingQueue()) {
                    Intent sendIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press from it turns shuffle
                // off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (buttonId == R.id.indicator_repeat) {
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Entries are only added for a valid position; the row position becomes each entry's item
        // id and the action its group id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone-capable device, as reported by
            // hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set in
        // onItemContextMenu.
        int index = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // From Android M, without write-settings access the settings prompt runs
                        // first with action 1 and the position; otherwise the flow goes straight
                        // to the storage permission step.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestSettingsPermission(1, index);
                        } else {
                            handleStoragePermission(1, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestSettingsPermission(2, index);
                        } else {
                            handleStoragePermission(2, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestSettingsPermission(3, index);
                        } else {
                            handleStoragePermission(3, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildListeningText(audioItem);
                                // An empty text falls back to the listening_to string with the
                                // app's name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored first; showing the progress dialog leads to
                            // onPrepareDialog, which starts the lookup for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live tracks are downloaded; the bound cache service
                        // is called directly, else a DOWNLOAD intent is sent with autoplay off.
                        if (audioItem != null && audioItem.canCache()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url);
                                } else {
                                    Intent intent = new Intent(
                                            "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.canCache()) {
                            if (!audioItem.source.isLive()) {
                                // The play intent and the reload intent each get their own
                                // IdGenerator request code, so the two PendingIntents are not
                                // merged with each other or with earlier ones.
                                int requestCode = IdGenerator.next();
                                Playlist currentList = playlist;
                                String title = audioItem.title;
                                Intent sourceIntent = new Intent(
                                        "com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                                sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                                if (currentList != null) {
                                    sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", currentList.id);
                                }
                                sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571685_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
                                }
                                // A reload of this screen's playlist file is packed into the play
                                // intent as a PendingIntent, next to the index, playlist id and
                                // manager prefix.
                                Intent loadIntent = Audio571685_PlaylistManager.buildLoadIntent(this, "Audio571685_playlist.json");
                                sourceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // The play PendingIntent is handed to the cache service to fire
                                // after the download, with autoplay set when the intent route is
                                // used.
                                PendingIntent source = PendingIntent.getService(this, requestCode, sourceIntent, 0);
                                if (source != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.url, false, true, source);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", source);
                                        startService(intent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; there is no intent route for
                // it.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or else through a DELETE intent
                // carrying the URL.
                case CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both entries play the row at once through playTrack.
                case CONTEXT_MENU_PLAY_NOW:
                case CONTEXT_MENU_PLAY_STREAM:
                    playTrack(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this queue and the row
                        // can be played; autostart is turned off before the action is sent.
                        boolean playingQueue = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (playingQueue) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        boolean playingQueue = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (playingQueue) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For this queue the service seeks to 0 and the stored progress is
                        // cleared; for another queue only the stored progress is cleared, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        boolean playingQueue = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (playingQueue) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(index), 0);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;

        // loadPlaylistMode returns SEQUENTIAL when nothing is stored, so it is null only when
        // getPrefs returns null; only then are the playlist, the service and SEQUENTIAL tried in
        // that order.
        mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        // As with shuffle, the stored value or OFF wins; the playlist, the service and OFF are
        // used only when preferences are unavailable.
        mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Ids passed to showDialog and removeDialog for the info dialog and the lookup progress
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; the first three equal the action numbers used by the permission
     * flow.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_NOW = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // Built once per id by showDialog and reused after that, so per-show contents are filled
        // in onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored
                // after recreation.
                dialog = adBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog shown while track info is fetched.
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running lookup and removes the dialog; with
                                // no task running, the cancel changes nothing here.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog, including the one made when the activity is restored, so
            // the views are rebuilt from the saved fields.
            if (showingTrackInfo && trackInfoView != null) {
                String value;
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        value = getString(R.string.track_has_no_title);
                    } else {
                        value = trackTitle;
                    }
                    textView.setText(value);
                }
                // Each section is a heading, a divider and a text, and all three are hidden
                // together when the value is empty, as artist, album and year are for a track
                // with no tags.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                artistLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                artistLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                artistLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it happens after layout, restoring the offset
                        // saved before recreation.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the stored item; without an item the progress dialog is
            // dismissed.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are fetched remotely, unless the same URL failed last time, in
                // which case Result.none() is shown at once.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        // The item stays stored during the fetch so onSaveInstanceState can save
                        // it and a recreated activity can ask again.
                        pendingItem = audioItem;
                        TrackInfoTask.Callback resultListener = new TrackInfoTask.Callback() {
                            @Override
                            public void onFinished(AudioItem item, Result result) {
                                // Result.none() is compared by identity, the same way
                                // showTrackInfo checks it.
                                if (result == Result.none()) {
                                    // An empty result records this URI as failed, so the next
                                    // request for it skips the fetch.
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, result);
                            }
                        };
                        RemoteInfoTask resultCallbacks = new RemoteInfoTask(resultListener);
                        pendingTask = resultCallbacks;
                        resultCallbacks.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, Result.none());
                    }
                } else {
                    // Files and assets are read locally, and the result's tags are merged into the
                    // item with withTags before showing.
                    pendingItem = audioItem;
                    TrackInfoTask.Callback infoListener = new TrackInfoTask.Callback() {
                        @Override
                        public void onFinished(AudioItem item, Result result) {
                            showTrackInfo(audioItem.withTags(item), result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        pendingTask = assetTask;
                        try {
                            // The asset path is prefixed with the playlist folder when there is
                            // one; folder "music" and URL "a.mp3" open "music/a.mp3".
                            String playlistPath = audioItem.url;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                playlistPath = folderName + "/" + playlistPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(playlistPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the lookup is dropped and the
                            // dialog shows the plain item with a null result.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no item, the pending state is cleared and the progress dialog removed on
                // the handler's thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; otherwise any phone type but
        // NONE does.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports the mounted state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsSound(int index, int type) {
        AudioItem audioItem = null;
        Intent sendIntent;

        // Checks mounted storage, a playlist, a valid position, a non-live track and, for
        // ringtones, phone service, then passes the item, folder and sound type to
        // SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no phone service; only ringtones are
                        // refused on devices without one.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            sendIntent = new Intent(this, SetRingtoneService.class);
                            sendIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                            sendIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            sendIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int i = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            // Every caller in this file passes one of the three RingtoneManager types; any other
            // type throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(i);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter rather than the playlist; with no adapter or service
        // nothing is sent, though the list's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            sendIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
            startService(sendIntent);
            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; otherwise the controls
            // refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(sendIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingDialog;

        super.onCreate(savedInstanceState);

        // Created before the receivers are registered in onStart, which uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571685_activity_title);

        // The controls layout is inflated into the stub; if nothing is inflated the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id it has in its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The recycler view is assumed present; later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultColor(this);
        }

        // Restores the dialog fields, title text and menu flags saved in onSaveInstanceState,
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, which also shortens the
            // playlist load below.
            showingDialog = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // No start of track 0 is pending at creation; only the intent's AutoPlayTrack can start
        // playback.
        startPlaybackPending = false;
        // When the manager is idle, an expandable list is loaded through the manager, with max age
        // 0 while a dialog needs restoring and 86400000 ms, one day, otherwise; a plain list is
        // built from the resource arrays here.
        if (!Audio571685_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571685_track_types, R.array.Audio571685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                schedulePlaylistLoad(showingTrackInfo || showingDialog ?
                        0L : 86400000L);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio571685/playlist_15";
                expander = expander.withResources(this, R.array.Audio571685_track_files,
                        R.array.Audio571685_track_titles,
                        R.array.Audio571685_track_descriptions,
                        R.array.Audio571685_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // and the spinner is shown if it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio571685_track_types, R.array.Audio571685_track_files);
            }
            if (Audio571685_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The colours start from the toolbar theme; onToolbarSwatchReady recolours later with the
        // title colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 leaves the control bar background unchanged; any other value paints it.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared lookup with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.matches(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571685_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START action intent; bindService does not start the service, and the flag
        // prevents a second bind before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent sendIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            sendIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(sendIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so every start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the connection arrives, so the controls first show the no-track state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio571685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or bind requested. bindRequested is cleared so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped; later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and progressActive cleared so it does not show after a restart.
        hideRefreshAction();
    }

    private void schedulePlaylistLoad(long maxAge) {
        Intent sendIntent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.LOAD",
                null,
                this,
                Audio571685_PlaylistManager.class);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571685_playlist.json");
        // The manager gets the playlist file name and the maximum age in milliseconds.
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(sendIntent);
    }

    private void savePlaylist() {
        Intent sendIntent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.SAVE",
                null,
                this,
                Audio571685_PlaylistManager.class);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571685_playlist.json");
        // The playlist is passed through the manager's static setCurrentPlaylist rather than the
        // intent, and is set before startService is called.
        Audio571685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(sendIntent);
    }

    private void expandPlaylist() {
        Intent sendIntent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio571685_PlaylistManager.class);
        // The manager is seeded with a playlist holding only the name, expand mode, current modes
        // and this class's name as id; the tracks come from the resource ids passed in the intent.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio571685/playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571685_PlaylistManager.setCurrentPlaylist(expander.build());
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571685_track_files);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571685_track_titles);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571685_track_descriptions);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571685_track_types);
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571685_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED branch does not
        // save again.
        sendIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(sendIntent);
        // Shows the spinner until an expanded or error broadcast hides it.
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row position is applied on every refresh, including when the playlist is
        // replaced.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean followsCurrent;

            if (autoPlayTrack >= 0) {
                followsCurrent = playlist.matches(audioService.getPlaylist());
                // When the service is not ready, a track is played only if the service is paused
                // on another list; when ready, it is played at once. The flag is cleared either
                // way.
                if (!audioService.isReady()) {
                    if (audioService.isPaused() && !followsCurrent) {
                        playTrack(autoPlayTrack);
                    }
                } else {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                followsCurrent = playlist.matches(audioService.getPlaylist());
                if (!audioService.isReady()) {
                    if (audioService.isPaused() && !followsCurrent) {
                        playTrack(0);
                    }
                } else {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method returns here.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's current one.
     */
    private boolean isPlayingQueue() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only this screen's queue enables the seek bar; otherwise the controls reset to the
            // no-track state.
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar maximum is the duration, so progress values share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when unknown or when it still shows
                    // the no_track text.
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeString;
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows 0 and 0:00; the total time follows the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int total = audioService.getDuration();
                    timeString = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(timeString);

                    // The updater is scheduled one second later only while playing, and it reposts
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only on this screen's queue; the time
                                // text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingQueue()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled and reset: play button shown, both times 0:00, no_track title, blink
                // stopped and list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the current time visible; does nothing until the time view has
     * been looked up.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scrolls to the row stored under "listIndex" in the activity's private preferences, or to the
     * top when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        int index;

        if (layoutManager != null) {
            // The first fully visible row is stored; -1 from an empty list becomes 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the row
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name is read back through valueOf, which throws if the text is not a
            // ShuffleMode constant name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * A single preferences file holds PLAYLIST_MODE and REPEAT_MODE for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.new_music_Lalgerino2019.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup runs, which is what onCreate uses to
        // detect the progress dialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // last stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // Progress and time follow the service; -1 is passed to the seek bar and shown as
                // 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    String timeString;
                    seekBar.setProgress(seekPosition);
                    timeString = "0:00";
                    setCurrentTime(timeString);
                }
                // Reposting stops once the service is no longer playing or the service or seek bar
                // is gone.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with the share icon, or removed when sharing is
        // off.
        if (shareMenuEnabled) {
            MenuItem buttonItem = menu.findItem(R.id.share);
            if (buttonItem != null) {
                buttonItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (buttonItem != null) {
                    buttonItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    buttonItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuItem buttonItem;
        // The refresh item is kept only when needed; if progress was pending it is expanded now
        // that the item exists.
        if (needRefreshAction) {
            buttonItem = menu.findItem(R.id.refresh);
            refreshItem = buttonItem;
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater with false as the last argument to the superclass's three-argument
        // variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showRefreshAction() {
        // With no menu item yet, progressActive becomes true so onCreateOptionsMenu can expand it
        // later; with an item, the view is expanded and progressActive becomes false.
        boolean showing = refreshItem == null;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressActive = showing;
    }

    /**
     * Collapses the action view when present and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        success = true;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                // Sharing prefers the service's current track, using its title unless it is the
                // no_track text and adding its URL; otherwise this screen's current item is
                // described with buildListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem audioItem;
                    String temp = audioService.getTrackTitle();
                    if (temp != null && temp.length() > 0 &&
                            !temp.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, temp);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildListeningText(audioItem);
                }
                // With no track to describe, the app's name fills the listening_to string.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries return false, so the superclass also sees the selection.
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                success = false;
                break;
        }
        // An unhandled item, or one that sets success to false, falls through to the superclass.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootItem;
        SubMenu submenu;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int index;
        MenuItem buttonItem;

        // Checks the submenu entry that matches the current shuffle mode.
        rootItem = menu.findItem(R.id.shuffle_mode);
        if (rootItem != null) {
            submenu = rootItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = getPlaylistMode();
                index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                buttonItem = submenu.findItem(index);
                if (buttonItem != null) {
                    buttonItem.setChecked(true);
                }
            }
        }

        // Checks the repeat entry for the current mode; OFF and any other value check the off
        // entry.
        rootItem = menu.findItem(R.id.repeat_mode);
        if (rootItem != null) {
            submenu = rootItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                }
                buttonItem = submenu.findItem(index);
                if (buttonItem != null) {
                    buttonItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the action numbers; on a grant, the stored position is set as
        // the matching sound type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether or not permission was granted.
        requestedIndex = -1;
        requestedMode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the write-settings screen; with access granted and a request
        // pending, the flow continues to the storage step, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (requestedIndex != -1 && requestedMode != -1) {
                    handleStoragePermission(requestedIndex, requestedMode);
                }
            } else {
                requestedIndex = -1;
                requestedMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible row and the playlist state each time the screen pauses.
        saveListPosition();
        configChangeRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react on restart: an expanded status expands again and a saved
        // status schedules a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio571685_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Brings the cache service's record for each playlist track in line with the files on disk and
     * with the service's playback, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground uses it without a null check.
         */
        Audio571685 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem currentItem;
            AudioItem item;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            int index;
            int max;
            boolean cacheNeedsUpdate = false;

            // Needs both a playlist and a cache service; the loop stops early once the task is
            // cancelled.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // Current-track states are only updated when the service plays this screen's
                    // list; otherwise the empty item stands in as the current item.
                    boolean sameQueue = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (sameQueue) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    max = activity.playlist.size();
                    for (index = 0; index < max && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.url;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    // With caching disabled the file counts as missing, so flagged
                                    // items are unflagged.
                                    boolean cacheFileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged when its file exists, or set
                                    // back to NONE when it is gone.
                                    boolean cacheFileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheNeedsUpdate = true;
                                }
                                state = cacheItem.state;
                                // Queued items download only when auto-download is on and the
                                // track is cacheable and not live.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameQueue || !currentlyPlaying)) {
                                    // Items marked playing or streaming that are not the current
                                    // track of this queue are set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheNeedsUpdate = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED when paused; in any other state it is skipped.
                            if (sameQueue && currentlyPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run; items that are neither
                    // flagged nor downloaded are skipped.
                    max = activity.playlist.size();
                    for (index = 0; index < max && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return cacheNeedsUpdate;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean cacheNeedsUpdate = (Boolean) obj;
            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && cacheNeedsUpdate && activity.recyclerView != null) {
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
}
