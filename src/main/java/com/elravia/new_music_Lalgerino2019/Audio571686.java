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
 * Implements PlaylistAdapter's item-click and context-menu callbacks itself, so
 * refreshPlaylistView passes this activity as both listeners. CacheSyncTask.doInBackground runs
 * off the main thread and reads this activity's fields from there; its result comes back through
 * onPostExecute.
 */
public class Audio571686 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialState = true;

    // UI
    private TextView trackTitleView;
    /**
     * Cached after the first findViewById; onCreate and updatePlayPauseButtons look it up only
     * while it is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This is also the view the blink timer toggles. stopBlinking does nothing while it is still
     * null, so setCurrentTimeText or the timer must have found it first.
     */
    private TextView currentTimeView;
    /**
     * Filled on first use by setTotalTimeText.
     */
    private TextView totalTimeView;

    /**
     * Assigned once in onCreate. Several methods call recyclerView.getAdapter() without a null
     * check, so it must exist before updatePlaybackUi, playTrackAt or the receivers run.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition and saveListPosition to set and read the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Fetched again on every updatePlaybackUi and cleared in onStop, so no stale view is kept
     * after the screen stops; progressRunnable returns early while it is null.
     */
    private SeekBar seekBar;
    /**
     * Copy of the last text passed to setTrackTitle, kept even when the title view is missing. It
     * is saved as StatusText and compared with the no_track string to decide whether later updates
     * may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored so a recreated dialog reopens at the
     * same place. showTrackInfo and the file info callback reset it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the last info dialog. showTrackInfo or the file
     * info callback writes them, onPrepareDialog(2) reads them, and they round-trip through the
     * state bundle, so a recreated activity can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a request is in flight.
     * onPrepareDialog(3) reads it, the completion and cancel paths clear it, and
     * onSaveInstanceState stores it so onCreate can tell that state was saved mid-request.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live item whose remote lookup returned Result.none(). isNewHtml compares
     * against it, so onPrepareDialog(3) skips the remote query for that URL and shows basic info
     * instead. It is kept across recreation in the state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs the playlist manager. It decides whether onCreate
     * loads or builds the playlist directly, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; serviceConnection
     * and refreshPlaylistView consume and clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the
     * action is removed. The refresh animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before refreshMenuItem exists; onCreateOptionsMenu then
     * starts the animation. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; it is set true for expandable playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; its buttons clear it. While it is true,
     * onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means unset. onCreate replaces it with AppInfo.getDefaultColor, and share text passes it
     * when asking for the app name.
     */
    int accentColor = -1;

    // permissions
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the pending sound request, while permissionRequestCode holds its
     * code of 1, 2 or 3. onActivityResult and onRequestPermissionsResult read both after the
     * system returns control.
     */
    private int permissionRequestType = -1;

    // state
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi currentCacheTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Primary tint for the play, pause and skip buttons and the title and time texts.
     * applyToolbarColors replaces it, and the shuffle and repeat indicators use it for an active
     * mode.
     */
    private int tintPrimary = 0xdfffffff;
    /**
     * Secondary tint, used by the shuffle and repeat indicators for an inactive mode.
     */
    private int tintSecondary = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested is
     * true from bindService until onStop. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Per-action switches, checked both when the row context menu is built and again when an entry
     * is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an action and removing it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink timer: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. showTrackInfo and the
     * info error paths post their UI work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read once at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. serviceConnection or
     * refreshPlaylistView consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last light swatch color applied to the background of the controls bar.
     */
    private int toolbarColor;

    // broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means the receiver is
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they receive only broadcasts
     * sent inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Callbacks for the playback service binding that onStart or playTrackAt starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is this app's ServiceBinder. serviceRef.get() is cast to AudioService,
            // and the null checks below cover the case where it yields null.
            Audio571686.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio571686.this.serviceBound = true;
            // The UI is refreshed before the playlist checks, so the controls reflect what the
            // service is doing even when it holds another playlist.
            Audio571686.this.updatePlaybackUi();
            // A paused session of this playlist brings back the blinking time display that marks a
            // pause.
            if (Audio571686.this.audioService != null && Audio571686.this.isPlayingCurrentPlaylist() && Audio571686.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio571686.this.startBlinking();
            }
            // The hand-over runs only when both a playlist and a service exist.
            if (!(Audio571686.this.playlist == null || Audio571686.this.audioService == null)) {
                Playlist servicePlaylist = Audio571686.this.audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback:
                // trackIndex is set to 0 and auto start is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio571686.this.audioService.setPlaylist(Audio571686.this.playlist);
                    Audio571686.this.audioService.trackIndex = 0;
                    Audio571686.this.audioService.setAutoStart(false);
                } else if (Audio571686.this.playlist.matches(servicePlaylist)) {
                    // When the service already holds a matching playlist, the screen adopts the
                    // service's instance and gives it to the adapter, so the screen, adapter and
                    // service share one object. A service playlist that does not match is left
                    // alone.
                    Audio571686.this.playlist = servicePlaylist;
                    Audio571686.this.audioService.trackIndex = 0;
                    Audio571686.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio571686.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific requested track takes priority over the generic auto-play flag. Both
                // are cleared once used, so a later rebind does not play again. Example:
                // AutoPlayTrack 4 plays index 4 and sets autoPlayTrack back to -1.
                if (Audio571686.this.autoPlayTrack >= 0) {
                    Audio571686.this.playTrackAt(Audio571686.this.autoPlayTrack);
                    Audio571686.this.autoPlayTrack = -1;
                    Audio571686.this.autoPlayPending = false;
                } else if (Audio571686.this.autoPlayPending) {
                    Audio571686.this.playTrackAt(0);
                    Audio571686.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn last, from the saved modes or from the newly adopted
            // playlist.
            Audio571686.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio571686.this.serviceBound = false;
        }

    };
    private AudioService audioService;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Callbacks for the cache service; on connect the service is pointed at its cache files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio571686.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio571686.this.audioCacheBound = true;
            // The shared cache file is selected before this screen's own file is loaded and
            // merged; keep that order.
            Audio571686.this.audioCacheService.selectFile("audio_cache.dat");
            Audio571686.this.audioCacheService.loadAndMerge("Audio571686_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio571686.this.audioCacheBound = false;
            Audio571686.this.currentCacheTask = null;
        }
    };
    /**
     * Each tick of the timer runs this runnable, which switches currentTimeView between visible
     * and invisible. Nothing happens until the view has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio571686.this.currentTimeView != null) {
                if (Audio571686.this.blinkVisible) {
                    // VISIBLE and INVISIBLE alternate. INVISIBLE keeps the view's space,
                    // so the surrounding controls don't shift on each tick.
                    Audio571686.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio571686.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the change makes successive ticks alternate: shown, hidden,
                // shown.
                Audio571686.this.blinkVisible = !Audio571686.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position. It schedules itself again on the seek bar every
     * 1000 ms only while the service reports playing, so a pause or stop ends the loop, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio571686.this.audioService != null) {
                if (Audio571686.this.seekBar == null) {
                    return;
                }
                // getPosition returns -1 when there is no position. Both branches set the
                // progress, but only a real position is formatted, so -1 shows 0:00.
                int position = Audio571686.this.audioService.getPosition();
                if (position != -1) {
                    Audio571686.this.seekBar.setProgress(position);
                    Audio571686.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio571686.this.seekBar.setProgress(position);
                    Audio571686.this.setCurrentTimeText("0:00");
                }
                // Posting on the seek bar ties the loop to that view; the next run returns early
                // once onStop has cleared seekBar.
                if (Audio571686.this.audioService.isPlaying()) {
                    Audio571686.this.seekBar.postDelayed(Audio571686.this.progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Shared static helper, read only by isParentReachable.
     */
    private static AndromoActivity.ThemeLookup parentHelper = new AndromoActivity.ThemeLookup();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service's local broadcasts and updates the controls for state, position,
     * now-playing text and errors. Every action is dropped while the service holds a playlist
     * other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio571686.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED carries the state as a PlaybackState name. Enum.valueOf throws for
                // any other string, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: take the new track's title, show pause, stop blinking, and rewind
                    // the seek display to 0:00 while the track loads.
                    case Preparing:
                        if (Audio571686.this.audioService != null) {
                            Audio571686.this.setTrackTitle(Audio571686.this.audioService.getTrackTitle());
                        }
                        Audio571686.this.updatePlayPauseButtons(true);
                        Audio571686.this.stopBlinking();
                        if (Audio571686.this.seekBar != null) {
                            Audio571686.this.seekBar.setProgress(0);
                        }
                        Audio571686.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: rewind, show play and clear the title, unless the title already
                    // shows the no_track text, which then stays.
                    case Stopped:
                        Audio571686.this.resetSeekBar();
                        Audio571686.this.updatePlayPauseButtons(false);
                        Audio571686.this.stopBlinking();
                        if (Audio571686.this.statusText != null && !Audio571686.this.statusText.equals(Audio571686.this.getString(R.string.no_track))) {
                            Audio571686.this.setTrackTitle("");
                        }
                        break;
                    // Playing: a full updatePlaybackUi also sets the duration and position and
                    // restarts the progress loop.
                    case Playing:
                        Audio571686.this.updatePlaybackUi();
                        Audio571686.this.updatePlayPauseButtons(true);
                        Audio571686.this.stopBlinking();
                        break;
                    // Paused: play shows again, and the time display blinks until a later state
                    // stops it.
                    case Paused:
                        Audio571686.this.updatePlayPauseButtons(false);
                        Audio571686.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the adapter can mark the current
                // item.
                RecyclerView.Adapter adapter = Audio571686.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // Reached for every action other than STATE_CHANGED. POSITION_CHANGED falls through to
            // the seek update at the end.
            if (!"com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text falls back to no_track. Non-empty text is blanked when
                    // the service is Stopped and the title shows something other than no_track,
                    // which matches the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio571686.this.getString(R.string.no_track);
                    } else if (!(Audio571686.this.audioService == null || Audio571686.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio571686.this.statusText == null || Audio571686.this.statusText.equals(Audio571686.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio571686.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio571686.this.setTrackTitle(errorMessage);
                        return;
                    }
                    return;
                }
                return;
            }
            // SEEK_POSITION defaults to 0 when absent; the progress and current time follow it.
            if (Audio571686.this.seekBar != null) {
                int seekPosition = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                Audio571686.this.seekBar.setProgress(seekPosition);
                Audio571686.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
        }

    }

    /**
     * Handles the playlist manager's local broadcasts. A loaded or expanded playlist replaces the
     * screen's playlist, a PLAYLIST_NOT_LOADED reply triggers an expand, and expand errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pushToService = true;
            if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService stays true only when a service exists and either has no playlist or
                // holds one matching this screen's. Only then is the loaded playlist pushed to the
                // service, so playback of another screen's playlist is not replaced.
                if (Audio571686.this.audioService == null
                        || Audio571686.this.audioService.getPlaylist() != null && !Audio571686.this.audioService.getPlaylist().matches(Audio571686.this.playlist)) {
                    pushToService = false;
                }
                // The modes are read before this.playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back on the current playlist. They are then written onto
                // the loaded playlist, so the saved choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = Audio571686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio571686.this.getShuffleMode();
                // The manager passes the playlist through a static field, not through the intent.
                Playlist loadedPlaylist = Audio571686_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio571686.this.playlist = loadedPlaylist;
                    Audio571686.this.playlist.repeatMode = repeatMode;
                    Audio571686.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and state into the
                    // new playlist before the list and indicators are redrawn.
                    Audio571686.this.syncServicePlaylist(Audio571686.this.playlist);
                    Audio571686.this.refreshPlaylistView();
                    Audio571686.this.updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    Audio571686.this.savePlaylist();
                    if (pushToService) {
                        Audio571686.this.audioService.setPlaylist(Audio571686.this.playlist);
                        Audio571686.this.audioService.trackIndex = 0;
                    }
                    // After a load, the controls and the pause blinking are refreshed against the
                    // new playlist.
                    Audio571686.this.updatePlaybackUi();
                    if (Audio571686.this.audioService != null && Audio571686.this.isPlayingCurrentPlaylist()
                            && Audio571686.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio571686.this.startBlinking();
                    }
                }
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: build the playlist from the resource arrays with an expand
                // request.
                Audio571686.this.expandPlaylist();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED works like a load but without saving here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // animation stops whether or not a playlist came back.
                if (Audio571686.this.audioService == null
                        || Audio571686.this.audioService.getPlaylist() != null && !Audio571686.this.audioService.getPlaylist().matches(Audio571686.this.playlist)) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio571686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio571686.this.getShuffleMode();
                Playlist expandedPlaylist = Audio571686_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio571686.this.playlist = expandedPlaylist;
                    Audio571686.this.playlist.repeatMode = repeatMode;
                    Audio571686.this.playlist.shuffleMode = shuffleMode;
                    Audio571686.this.syncServicePlaylist(Audio571686.this.playlist);
                    Audio571686.this.refreshPlaylistView();
                    Audio571686.this.updateModeIndicators();
                    if (pushToService) {
                        Audio571686.this.audioService.setPlaylist(Audio571686.this.playlist);
                        Audio571686.this.audioService.trackIndex = 0;
                    }
                }
                Audio571686.this.stopRefreshAnimation();
            } else if (!"com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, STATUS must be a PlaylistStatus name;
                // only ERROR_EXPANDING ends the refresh animation, and other errors leave it
                // running.
                if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                    if (status == null) {
                        return;
                    }
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        Audio571686.this.stopRefreshAnimation();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action);
        }

    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground uses it without a check.
         */
        Audio571686 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when any cache entry's flag or state was changed, which tells onPostExecute
         * to redraw. With a player service, it also writes the current item's playback state into
         * the cache; without one, it only reconciles flags with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    // Outside a matching service playlist, AudioItem.empty() takes the place of
                    // the current item, so no row counts as current.
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked per item, so onStop's cancel(true) ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            // Items without a cache entry skip reconciliation but can still be
                            // marked as current below.
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A flagged entry loses its flag when caching is off or its file
                                // is gone. Example: caching disabled and a flagged entry, so the
                                // flag is cleared and changed is set.
                                if (cacheItem.flagged) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry is flagged when its file
                                    // exists and caching is on; otherwise it is reset to NONE.
                                    // Either way the list needs a redraw.
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on,
                                // and only for cacheable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && !item.source.isLive()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current one becomes STOPPED.
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state writes
                            // nothing.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service no item is current, so only flags and DOWNLOADED
                    // states are reconciled.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Flagged, with its file present and caching on: the entry
                                        // is already consistent, so nothing changes.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // When unflagged, only DOWNLOADED entries need a check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task or an unchanged cache leaves the list as it is. result is always
            // the Boolean that doInBackground returns.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item and wraps it in the listening_to string. Example: title
     * Intro, artist Band, album Live, no year and url u gives Intro (Band, Live) u. With only an
     * album and a year, the middle part becomes (Live, year) before the url.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String partial;
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            // Without a title, the URL alone is used with no metadata part. A null item, or one
            // with neither title nor URL, leaves the text empty before formatting.
            if (text == null || text.length() <= 0) {
                text = "";
                String path = audioItem.url;
                if (path != null && path.length() > 0) {
                    text = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The part in parentheses appears only when at least one of artist, album or year
                // is non-empty. The parts are joined by a comma and space in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    partial = text + " (";
                    if (hasArtist) {
                        String withArtist = partial + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        partial = hasYear ? withArtist + ", " + year : withArtist;
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            partial = partial + year;
                        }
                    } else {
                        partial = partial + album;
                        if (hasYear) {
                            partial = partial + ", " + year;
                        }
                    }
                    text = partial + ")";
                }
                // The URL is appended after a space, and only on the titled path.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and index the playlist
     * index. Both are kept in fields because the permission callbacks don't carry the index. -1 in
     * both means no request is pending.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Anything but PERMISSION_GRANTED goes through the request path and resumes in
        // onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; its OK button sends
            // the request again with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The system request reuses the stored code, so the result routes
                            // back to the matching case. BUTTON_NEGATIVE and any other button
                            // drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio571686.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio571686.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio571686.this.permissionRequestCode = -1;
                                Audio571686.this.permissionRequestType = -1;
                                return;
                            default:
                                Audio571686.this.permissionRequestCode = -1;
                                Audio571686.this.permissionRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio571686.this.permissionRequestCode = -1;
                        Audio571686.this.permissionRequestType = -1;
                    }
                });
                return;
            }
            // Without a rationale the system request goes out directly, and
            // onRequestPermissionsResult continues with the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: request codes 1, 2 and 3 map to RingtoneManager's ringtone,
        // notification and alarm types; other codes do nothing.
        switch (requestCode) {
            case 1:
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared once it has been handled.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the playlist manager; callers pass
     * 86400000 (one day) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The LOAD intent names the same JSON file that expandPlaylist and savePlaylist use, so
        // all three work on one stored playlist. The outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.LOAD", null, this, Audio571686_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571686_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream from a remote lookup result and shows dialog 2. The
     * in-flight markers are cleared first so a later request can start, and the dialog work is
     * posted to mainHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final Result result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // request creates it again.
                    Audio571686.this.removeDialog(3);
                    // Without a usable result, only the item's title is shown and the stream
                    // section stays empty.
                    if (result == null || result == Result.none()) {
                        Audio571686.this.trackInfoTitle = audioItem.title;
                        Audio571686.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The remote title follows the item's title after a blank line. The stream
                        // block has five lines: online or offline, current listeners out of the
                        // limit, peak, maximum, and bitrate.
                        if (result.getTitle().length() > 0) {
                            Audio571686.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getTitle();
                        } else {
                            Audio571686.this.trackInfoTitle = audioItem.title;
                        }
                        Audio571686.this.trackInfoShoutcast = Audio571686.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio571686.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.listenerLimit)}) + lineSeparator + Audio571686.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + Audio571686.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + Audio571686.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    // Remote results carry no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    Audio571686.this.trackInfoArtist = "";
                    Audio571686.this.trackInfoAlbum = "";
                    Audio571686.this.trackInfoYear = "";
                    Audio571686.this.trackInfoDescription = audioItem.description;
                    Audio571686.this.trackInfoScrollY = 0;
                    Audio571686.this.showingTrackInfo = true;
                    Audio571686.this.showDialog(2);
                    // A Result.none() answer records the URL. isNewHtml then returns false for it,
                    // and the next request for the same stream skips the lookup.
                    if (result == Result.none()) Audio571686.this.lastBadHtml = audioItem.url;
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint. SEQUENTIAL and any other value
     * show the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int tint;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.tintSecondary;
                    break;
                case SHUFFLE:
                    tint = this.tintPrimary;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, saves it under
     * PLAYLIST_MODE, and shows message when it isn't empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local playlist at once; switching back only
            // changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when there is no local playlist
            // or hasSameTracks reports a difference from it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so loadSavedShuffleMode can read it back with valueOf.
                // commit writes synchronously, before the toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The active modes, all tracks and one track, use the primary tint; OFF and unknown values use
     * the secondary tint. ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tint;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    tint = this.tintPrimary;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.tintPrimary;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.tintSecondary;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, saves it under REPEAT_MODE as its enum
     * name, and shows message when it isn't empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service gets the mode through setRepeatMode, while the local playlist's field is
            // set directly.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE for loadSavedRepeatMode to read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it must switch on which. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this screen's playlist is playing; otherwise play shows. GONE on
        // the hidden button lets both share one slot.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Looked up lazily, because the controls come from a ViewStub that onCreate inflates.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a file name. Otherwise the cache service resolves the name
     * to a full path, which is checked on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * A null URL counts as already seen, so onPrepareDialog goes straight to basic info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. The request is stored first; OK then opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up. Cancel, any other button and the back key clear the stored request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio571686.this.permissionRequestCode = -1;
                        Audio571686.this.permissionRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                        Audio571686.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio571686.this.permissionRequestCode = -1;
                        Audio571686.this.permissionRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio571686.this.permissionRequestCode = -1;
                Audio571686.this.permissionRequestType = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this screen's own playlist object, no index needs
                // carrying over. Otherwise the service playlist must match the new one; if it does
                // not, the method returns and leaves the service's playlist in place.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // as an item and then by URL. Example: the current item was at index 5 and
                    // sits at 2 after a refresh, so indexOf finds 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the service's state,
                // such as Paused.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whenever the early return was not taken, including when the service had no
            // playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one showing instead of queuing
            // behind it.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * primaryTint is the primary tint, or -1 to take it from the toolbar theme. The secondary tint
     * defaults to the primary and is replaced by the theme's secondary color when the theme
     * resolves. If primaryTint is -1 and the theme attribute is missing, the primary keeps its
     * previous value.
     */
    private void applyToolbarColors(int primaryTint) {
        int themeResId;
        if (primaryTint == -1) {
            // With -1, the toolbar theme attribute is resolved. A result of 0 means the attribute
            // is missing, and tintPrimary keeps its old value.
            themeResId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryTint = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, themeResId));
                this.tintPrimary = primaryTint;
            }
        } else {
            this.tintPrimary = primaryTint;
        }
        // The secondary tint starts equal to the primary and is replaced by the theme's secondary
        // color when the theme attribute resolves.
        this.tintSecondary = this.tintPrimary;
        themeResId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintSecondary = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, themeResId), this.tintPrimary);
        }
        // The primary tint goes to the play, pause, previous and next buttons and to the title and
        // time texts; the shuffle and repeat indicators get the secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintPrimary);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintPrimary);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.tintPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.tintPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintSecondary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintSecondary, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.tintPrimary);
        }
    }

    /**
     * index is the playlist index, soundType the sound type (1, 2 or 4). The checks run in order:
     * external storage, playlist, valid index, not a live stream, telephony for ringtones. Each
     * failure shows a long toast and stops.
     */
    private void setSoundFromItem(int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. It replies with RINGTONE_SET or ERROR broadcasts,
                    // which SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
            }
            // Reached only when playlist is null.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index and takes the item at the same index from the adapter. When
     * both an item and a service exist, it gives the service this playlist and sends a play intent
     * with TRACK_INDEX. Without a service nothing plays, although the local index has already
     * moved.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist; its adapter may still be null before the playlist
        // arrives.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the check in updatePlaybackUi treat the title
            // as unset, so the title is taken from the service for the new track.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                // When not yet bound, the play intent doubles as the bind intent. bindRequested
                // keeps onStart from binding a second time.
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types used by setSoundFromItem; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a base playlist with this screen's path, modes and class-name id, and passes it to
     * the manager through setPlaylist. It then sends EXPAND with the resource array ids and asks
     * the manager to save the result. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571686_PlaylistManager.class);
        Playlist.Builder playlistExpander = new Playlist.Builder(this);
        playlistExpander.path = "Audio571686/playlist_16";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // Using the class name as the id matches the id that onCreate sets when it builds the
        // playlist directly.
        playlistExpander.id = getClass().getName();
        Audio571686_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571686_track_files);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571686_track_titles);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571686_track_descriptions);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571686_track_types);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571686_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On the first call, creates the adapter, passing the activity as the context and as both
     * listeners; later calls put the playlist into the existing adapter. It then restores the
     * scroll position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571686));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Auto-play starts only when the service is idle, or paused on a different
                // playlist, so ongoing playback is not interrupted. The requested track index is
                // cleared either way.
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isReady() || this.audioService.isPaused() && !matches) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending, it returns without touching autoPlayPending.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isReady() || this.audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The mode preferences live in this named file, while the list position and player state go to
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedRepeatMode returns a value, OFF by default, whenever getPrefs
     * returns a preferences object, so the playlist, service and OFF fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, defaulting to SEQUENTIAL, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // valueOf needs a stored RepeatMode name. setRepeatMode writes name(), and a missing
            // key reads as OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; a stored string that is not a ShuffleMode name
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When a
     * playlist exists, it also stores the playlist's state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, rewinds it, and resets the current time to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The check most controls depend on: true only when a service and a playlist both exist and
     * the service's playlist matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API level M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the timer that hides and shows the current time in turn.
     */
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If onCreateOptionsMenu has not yet found the refresh item, the request is stored in
     * progressStartPending and carried out once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressStartPending = pending;
    }

    /**
     * Collapsing the item also cancels any start that was still pending.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Takes one of two paths. Without a service, or with another playlist playing, every control
     * is reset to idle and the title shows no_track. Otherwise the seek bar is enabled, sized to
     * the track's duration, set to the current position, and polled while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView must be set; the adapter may be null before a playlist is shown.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a track, the seek bar stays at 0 but remains enabled.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the current one only when the view is not cached,
                // no text is set, or the text is no_track. An error or now-playing text already
                // shown is therefore kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                String timeText;
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                // position is reused for the duration; -1 again means unknown and shows 0:00.
                position = this.audioService.getDuration();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (this.audioService.isPlaying()) {
                    // Starts the one-second progress loop, but only while the service is playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Seeks only when the user drags the thumb and this playlist is playing; the time text
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio571686.this.audioService != null) {
                        if (Audio571686.this.isPlayingCurrentPlaylist()) {
                            Audio571686.this.audioService.seekTo(progress);
                        }
                        Audio571686.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play or pause is chosen from the service's playing state.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, so the service
     * saves the current object to the shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.SAVE", null, this, Audio571686_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571686_playlist.json");
        Audio571686_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The indicators follow the saved modes first, through getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The timer stops and the time is forced visible, so stopping mid-blink can't leave it hidden.
     * Nothing happens until currentTimeView is known.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            Audio571686.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id selects the action in onContextItemSelected, and the item id carries the
     * playlist position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
     * also needs telephony, and an invalid position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics getters report the activity title resource and the literal type Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsAndSet. If writing settings is now allowed
     * and a request is pending, it continues into setSoundWithPermission, which may still ask for
     * storage permission. Example: a notification request for row 3, stored as 2 and 3, ends in
     * setSoundFromItem(3, TYPE_NOTIFICATION). A refusal clears the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.permissionRequestType == -1)) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionRequestType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Next, previous and stop act on the service only while it plays
     * this playlist; otherwise next and previous just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast at each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    // Pause is sent whenever a service exists, whatever playlist it holds.
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.play:
                    // With a service, play first gives the service this playlist, so pressing play
                    // switches it away from another screen's playlist. The track sent is the local
                    // current index, or 0 without a playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.trackIndex = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio571686.getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Group ids come from onItemContextMenu and the cache menu, and the item id is the playlist
     * position. An id of -1 or an unknown group goes to super. Every known group returns true,
     * even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem item;
            Intent intent;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 go straight to the storage permission step when settings can be
                // written; otherwise they pass through the write-settings screen first.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareAllowed) {
                        // Sharing a chosen row uses the same text builder as the options menu. A
                        // text/plain ACTION_SEND is started only when an item was found.
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(itemId);
                            if (sharedItem != null) {
                                String shareText = buildNowPlayingText(sharedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Stores the item, and showDialog(3) then shows the progress dialog;
                            // onPrepareDialog(3) starts the info task for that item.
                            this.gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Download-then-play works only for cacheable items that are not live
                        // streams.
                        if (!(item == null || !item.canCache() || item.source.isLive())) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents from replacing each other or earlier ones, since a
                            // PendingIntent's identity includes its request code.
                            int playRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571686_PlaylistManager.getPackagePrefix());
                            if (!(title == null || title.isEmpty())) {
                                intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads the shared
                            // playlist file, plus the playlist id and the title when present.
                            Intent loadIntent = Audio571686_PlaylistManager.createLoadIntent(this, "Audio571686_playlist.json");
                            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service queues the download directly. Otherwise a
                                // DOWNLOAD intent carrying AUTOPLAY and the play PendingIntent
                                // starts the cache service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.url, false, true, playIntent);
                                    Audio571686.getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item.url);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                                Audio571686.getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Download only: through the bound cache service, or with a DOWNLOAD
                        // intent and AUTOPLAY false when no service is bound.
                        if (item != null && item.canCache() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling a download needs the bound cache service; without it, nothing
                    // happens.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    return true;
                case 14:
                // Both groups play the chosen row.
                case 15:
                    playTrackAt(itemId);
                    Audio571686.getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean canControl;
                        // Pause and stop act only when the service holds this playlist and canPlay
                        // accepts the row.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                            canControl = true;
                        } else {
                            canControl = false;
                        }
                        if (canControl) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean canControl;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                            canControl = true;
                        } else {
                            canControl = false;
                        }
                        if (canControl) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        int listChanged;
                        // When resetting progress with this playlist playing, the service also
                        // seeks to 0.
                        boolean canControl = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId);
                        if (canControl) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            // Stored progress is reset even when the service isn't on this
                            // playlist, as long as the cache service is bound. listChanged here
                            // only flags whether the list needs a redraw.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                            }
                            listChanged = 1;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                            listChanged = 1;
                        } else {
                            listChanged = 0;
                        }
                        if (listChanged != 0) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The cached file is deleted through the bound service, or with a
                            // DELETE intent when no service is bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. The controls are inflated and wired first, then the list is set
        // up, then the saved state and intent are read. Only after that is the playlist loaded or
        // built, so refreshPlaylistView finds the recycler and layout manager.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571686_activity_title);
        // The controls stub is inflated before any control lookup, because play, pause and the
        // indicators live in the inflated layout. NO_ID as the inflated id keeps the id from the
        // layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // A click listener goes to each control that exists in the inflated layout; missing views
        // are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field for saving and restoring the scroll position.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getDefaultColor(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the info dialog content, title text, refresh flags and expandability that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                // restoringTrackInfo records that a track info request was in flight when state
                // was saved.
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, the screen waits for its broadcast
        // rather than sending another request. On a fresh start, expandability is computed here,
        // and a running expand shows the refresh animation.
        if (Audio571686_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571686_track_types, R.array.Audio571686_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }
            if (Audio571686_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable playlist is loaded from the file, with a max
            // age of 0 while track info is showing or being fetched and 86400000 ms otherwise. A
            // plain playlist is built from the four resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571686_track_types, R.array.Audio571686_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                startPlaylistLoad((this.showingTrackInfo || restoringTrackInfo) ? 0 : 86400000);
            } else {
                Playlist.Builder playlistExpander = new Playlist.Builder(this);
                playlistExpander.path = "Audio571686/playlist_16";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio571686_track_files, R.array.Audio571686_track_titles, R.array.Audio571686_track_descriptions, R.array.Audio571686_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the progress spinner. These are
        // Activity-managed dialogs: showDialog creates each one once through this method and runs
        // onPrepareDialog on every show.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is no longer
                        // saved as shown.
                        Audio571686.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio571686.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running task and forgets the item,
                        // then removes the dialog so it is created anew next time.
                        if (Audio571686.this.trackInfoTask != null) {
                            Audio571686.this.trackInfoTask.cancel(true);
                            Audio571686.this.trackInfoTask = null;
                            Audio571686.this.gettingTrackInfoItem = null;
                            Audio571686.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists; a start requested earlier is
        // carried out now that the item exists.
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and drops the service reference; unbinding happens in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for items this screen handles; otherwise the result of super is returned.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and expands the playlist again from the resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio571686.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu apply only when a playlist exists, and they show no
                // toast.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String shareText = "";
                handled = true;
                // Share prefers the service's current track: its title, unless that is no_track,
                // followed by its URL. Without a track, the local current item is described
                // instead, and empty text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved on every pause.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView textView;
        if (id == 2) {
            // Each optional section (artist, album, year, stream, description) is hidden with GONE
            // when its text is empty, so no empty heading shows.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title shows track_has_no_title when the stored title is empty.
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has laid out the new
                        // text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio571686.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackInfoItem. Live items use RemoteInfoTask
            // unless their URL is the one recorded as bad. Other items use AssetInfoTask for
            // assets and FileInfoTask otherwise.
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        this.gettingTrackInfoItem = audioItem;
                        TrackInfoTask.Callback resultCallback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onFinished(AudioItem item, Result result) {
                                Audio571686.this.showTrackInfo(audioItem, result);
                            }
                        };
                        RemoteInfoTask shoutcastInfoTask = new RemoteInfoTask(resultCallback);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, Result.none());
                    return;
                }
                this.gettingTrackInfoItem = audioItem;
                TrackInfoTask.Callback fileInfoCallback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onFinished(AudioItem fileInfo, Result result) {
                        // The callback clears the in-flight state and removes the spinner before
                        // showing either the dialog or a toast.
                        Audio571686.this.trackInfoTask = null;
                        Audio571686.this.gettingTrackInfoItem = null;
                        Audio571686.this.removeDialog(3);
                        // A null result means no metadata could be read, so a toast appears
                        // instead of the dialog.
                        if (fileInfo != null) {
                            String description = fileInfo.description;
                            if (description == null || description.length() == 0) {
                                // The item's own description is used when the file has none.
                                description = audioItem.description;
                            }
                            Audio571686.this.trackInfoTitle = audioItem.title;
                            Audio571686.this.trackInfoArtist = fileInfo.artist;
                            Audio571686.this.trackInfoAlbum = fileInfo.album;
                            Audio571686.this.trackInfoYear = fileInfo.year;
                            Audio571686.this.trackInfoShoutcast = "";
                            Audio571686.this.trackInfoDescription = description;
                            Audio571686.this.trackInfoScrollY = 0;
                            Audio571686.this.showingTrackInfo = true;
                            Audio571686.this.showDialog(2);
                            return;
                        }
                        Audio571686.this.showToast(Audio571686.this.getString(R.string.unable_to_get_track_info_this_way));
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // music and url a.mp3 open music/a.mp3.
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If openFd fails, the asset can't be opened. The state is cleared, and
                        // the spinner removal and the toast are posted.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio571686.this.removeDialog(3);
                                    Audio571686.this.showToast(Audio571686.this.getString(R.string.track_moved_or_missing, new Object[]{audioItem.title}));
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // No item means the request was cancelled before this point. If that still holds when
            // the post runs, the spinner is removed and a cancelled toast shows.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (Audio571686.this.gettingTrackInfoItem == null) {
                            Audio571686.this.removeDialog(3);
                            Audio571686.this.showToast(Audio571686.this.getString(R.string.getting_track_info_cancelled));
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the current shuffle and
        // repeat modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's sound requests; other codes go to super.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted. The stored index is used
                // because the result carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so a denial leaves nothing pending.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. An EXPANDED status expands again, SAVED
        // reloads with a one-day max age, and other statuses load nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571686_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreate reads exactly, including LastBad7Html.
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is shown; otherwise no
        // TrackInfoScrollY entry is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on each start so a preference change takes effect when the user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and PLAYER_TYPE 0. bindRequested blocks a second bind before
        // the connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver registers with its own filter of actions plus the default category; the
        // null checks mean repeated starts register only once.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // The controls are refreshed at once from whatever service reference exists.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy saving or expanding.
        if (this.playlistExpandable && !Audio571686_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding covers a bind that is still pending, not only a connected one.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
        // swatchLight colors the controls bar, and -1 keeps the current color. swatchDark goes to
        // applyToolbarColors, where -1 means use the theme.
        if (swatchLight != -1) {
            this.toolbarColor = swatchLight;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that onCreate's findViewById calls depend on, including the music_controls
        // stub.
        setContentView(R.layout.audio_main);
    }
}
