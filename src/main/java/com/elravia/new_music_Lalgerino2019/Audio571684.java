/*
 * Runs one audio playlist screen: it lists the tracks, drives the play, pause, stop, previous,
 * next, shuffle and repeat controls, and handles per-track context actions (download, ringtone,
 * share, track info). Playback goes through a bound AudioService, and download state through
 * AudioCacheService. The playlist is either built at once from four resource arrays or loaded and
 * expanded by Audio571684_PlaylistManager, which answers through local broadcasts. onStart binds
 * the service and registers the receivers and onStop undoes both, so service-dependent UI work
 * happens only between them. Shuffle and repeat choices persist in SharedPreferences and are
 * pushed to both the activity's playlist and the service's playlist.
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
 * Serves as the click listener for every transport button and, through the three `this` arguments
 * in refreshPlaylistView, as the row click and row context-menu listener of PlaylistAdapter. Row
 * taps therefore arrive in onItemClick and context-menu building in onItemContextMenu, and the
 * chosen entry comes back through onContextItemSelected.
 */
public class Audio571684 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Member variables
    private static AndromoActivity.ThemeLookup parentCheck = new AndromoActivity.ThemeLookup();
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getDefaultColor. It is only passed
     * to AppInfo.getName when building fallback share text.
     */
    int appColor = -1;
    /**
     * Each of the three receiver fields is non-null only between onStart and onStop. A null value
     * tells onStart to build and register a fresh receiver, and tells onStop there is nothing to
     * unregister.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Audio571684.SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the pending ringtone action group (1 ringtone, 2 notification, 3 alarm) while a
     * permission flow is open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position for the pending action, not a media type; setMediaAs receives it
     * as its position argument. Reset to -1 together with pendingRequestCode.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private Audio571684.CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog fills
     * its rows, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the six strings below hold what dialog 2 shows. They are written by
     * the showTrackInfo overloads and round-trip through the saved instance state, so the dialog
     * can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). When it is non-null,
     * onPrepareDialog(3) starts a fetch task; otherwise it removes the dialog. It is cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose remote info fetch reported an error. onPrepareDialog skips
     * fetching that URL again and shows an empty result straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager service. It
     * decides whether onCreate loads the playlist in the background or builds it inline, and
     * whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When true, onServiceConnected or refreshPlaylistView plays track 0
     * once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean resumedFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu entry whose action view is expanded while the playlist is loading. It stays null until
     * onCreateOptionsMenu runs, or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before refreshMenuItem existed, so onCreateOptionsMenu
     * expands the action once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh entry; it is set only on the
     * expandable-playlist path.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel listener clear it, and
     * onCreate uses the saved value to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may swap it for the service's copy when the
     * two match, and PlaylistManagerReceiver replaces it with each loaded or expanded result.
     */
    private Playlist playlist;
    private AudioCacheApi audioSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean enabled = true;
    /**
     * Reused by showToast so that rapid shuffle or repeat taps replace the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Placeholder tints; applyToolbarColors overwrites both in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting turns true as soon as
     * bindService is called. Either flag stops onStart from binding a second time and makes onStop
     * call unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private int toolbarColor;
    /**
     * Feature switches read by onItemContextMenu when it adds menu entries and by
     * onContextItemSelected when it handles them; each starts out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share entry is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared with R.string.no_track to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Flipped on every blink tick, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean labelBlinkOn = false;
    /**
     * Created on the thread that constructs the activity. Fetch callbacks post their dialog
     * changes through it so that showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistView gets there first plays it and resets
     * it.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receives the bound AudioService and reconciles the activity's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference rather than the service itself, so get() can yield
            // null; every use below checks audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // the state the service was already in.
            updateControls();
            // If the service is paused on this same playlist, the elapsed time starts blinking to
            // show the paused state.
            if ((audioService != null) &&
                    isCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (labelBlinker != null) {
                    labelBlinker.start();
                }
            }
            // Three cases follow. If the service holds a non-empty playlist that matches ours, the
            // activity adopts the service's object, which keeps its current index and state. If
            // the service holds nothing, it receives ours. If it holds a different non-empty
            // playlist, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistCopy = audioService.getPlaylist();
                if ((playlistCopy != null) && (playlistCopy.size() != 0)) {
                    if (playlist.matches(playlistCopy)) {
                        playlist = playlistCopy;
                        // Every place in this class that hands a playlist to the service also
                        // resets trackIndex to 0 and turns auto-start off, so the service waits
                        // for an explicit play action.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared
                // afterwards so playback starts only once, even if refreshPlaylistView runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Repaints both indicators, because the modes can now come from the service when no
            // playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection for the cache service. On connect it points the service at its shared data file
     * and then merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The file must be selected before loadAndMerge runs, so that the merge targets
            // "audio_cache.dat".
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Audio571684_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Also drops audioSession when the cache service goes away.
            audioSession = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time label. Because labelBlinkOn starts false, the first tick
     * hides the label. stopLabelBlinking makes it visible again.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        labelBlinkOn ? View.VISIBLE : View.INVISIBLE );
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then posts itself again one second later for as
     * long as the service reports playing. The loop ends once playback stops, or once onStop nulls
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which ProgressBar clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which uses it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571684_activity_title);
        // Inflates the control bar in place of its stub. With NO_ID the inflated layout keeps its
        // own root id, which onToolbarSwatchReady later finds as R.id.music_controls. If inflation
        // yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayButtons swaps their
        // visibility. The other buttons only need the click listener.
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
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getDefaultColor(this);
        }

        // Becomes true when a dialog must be rebuilt after restore; the playlist is then reloaded
        // with a max age of 0 instead of a day.
        boolean needToExpandPlaylist = false;

        if (savedInstanceState != null) {
            // A restored track info dialog, or an unfinished info fetch (the saved item below),
            // both require fresh playlist data.
            needToExpandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needToExpandPlaylist;
            // Keys here must match the ones written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                needToExpandPlaylist = true;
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
                // Shows the restored title at once instead of waiting for the service to report
                // one.
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification value read below is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only one load runs at a time. If the manager is idle, an expandable playlist is
        // requested from it, and anything else is built here from the four resource arrays.
        if (!Audio571684_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio571684_track_types,
                    R.array.Audio571684_track_files );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is passed to the manager in milliseconds: 0 when dialogs need fresh
                // data, otherwise 86400000 ms, which is 24 hours.
                startPlaylistLoad( showingTrackInfo || needToExpandPlaylist ?
                        0L : (86400000L) );
            } else {
                // Builds the playlist inline with the same name and id as expandPlaylist uses, so
                // the inline and manager paths produce playlists with the same identity fields.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio571684/playlist_14";
                Playlist.Builder playlistExpander =
                        expander.withResources(this,
                                R.array.Audio571684_track_files,
                                R.array.Audio571684_track_titles,
                                R.array.Audio571684_track_descriptions,
                                R.array.Audio571684_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The preferred shuffle and repeat modes are applied before build, so the new
                // playlist starts in the user's last chosen mode.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. On a fresh start the flags are recomputed; on a restore
            // the saved values from above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio571684_track_types,
                        R.array.Audio571684_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the refresh spinner is shown, or deferred
            // until the menu exists.
            if (Audio571684_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the primary color from the toolbar theme
        // instead of using a given text color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so that its callbacks do not post dialog work for an
        // activity that is going away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is in progress; onCreate treats its presence as a
        // request to rebuild the progress dialog.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is up; otherwise the last known value is
        // saved as it is.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the manager to save the playlist only when it is expandable and the manager has no
        // other work under way.
        if (playlistExpandable && !Audio571684_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether or not onServiceConnected has fired yet, because bindService was called
        // in either case.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The receivers are unregistered and nulled so that onStart registers new ones and no
        // broadcast reaches a stopped screen.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Nulling these forces fresh lookups on the next start. A null seekBar also ends the
        // progressRunnable loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start cycle. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent =
                    new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver listens for every playback broadcast the service sends: state,
            // now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, started by setMediaAs.
            IntentFilter filter =
                    new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction( "com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if (playlistManagerReceiver == null) {
            // Answers from the playlist manager to the LOAD, EXPAND and SAVE requests this class
            // sends.
            IntentFilter filter =
                    new IntentFilter("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Syncs the controls with whatever service reference is held right now; it runs again once
        // the connection callback fires.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog( id, dialog);

        // 2: track info dialog
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // Set track title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the generic "no title" string, so the
                    // title row is never blank.
                    titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle );
                }

                // Set artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set description:
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored through post so that it runs after the
                            // description text has been laid out; scrolling earlier would be
                            // limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        // 3: "getting track info" progress dialog
        } else if (id == 3) {
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                String uri = item.url;
                // Live streams are queried remotely for server status. Other items have their tags
                // read from an asset or a file.
                if (item.source.isLive()) {
                    // A URL that already failed last time is not fetched again; an empty result is
                    // shown immediately.
                    if (differsFromLastBad(uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                            @Override
                            public void onCancelled() {
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }

                            @Override
                            public void onFinished(AudioItem info, Result result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Records the failing URL so the next request for the same stream
                                // skips the network.
                                lastBadHtml = item.url;
                                showTrackInfo(item, Result.none());
                            }
                        };
                        RemoteInfoTask scrapeTask = new RemoteInfoTask(callbacks);
                        trackInfoTask = scrapeTask;
                        scrapeTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, Result.none());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                        @Override
                        public void onCancelled() {
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }

                        @Override
                        public void onFinished(AudioItem tags, Result result) {
                            showTrackInfo(item, tags);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            showTrackInfo(item, (AudioItem) null);
                        }
                    };
                    // Assets must be opened through the AssetManager, which yields a descriptor;
                    // other items are read by path.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Non-empty playlist folders prefix the asset name: folder "music" and
                            // url "a.mp3" open "music/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                assetFilename = folder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, (AudioItem) null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callbacks);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{uri});
                    }
                }
            } else {
                // No item is pending, for example after a restore where the fetch had already
                // ended. The spinner is removed through a post so that the removal happens after
                // this prepare call returns.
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
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismissal paths clear the flag so that a later restore does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and discards the dialog, so the next
                // showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and playback snapshot every time the screen loses focus.
        saveListPosition();
        resumedFromRetain = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: an EXPANDED status triggers a new expansion, and
        // SAVED reloads the saved file when it is at most a day old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio571684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad( 86400000L );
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
        // Records that state is being retained for a configuration change; onPause clears the flag
        // again.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);
        // The second shareItem check repeats the first, so the entry is pinned and given the share
        // icon only when it exists.
        if (showShareAction) {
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
        // The refresh entry stays only for expandable playlists. If progress was requested before
        // the menu existed, the action view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks whichever shuffle submenu entry matches the current mode: off for
                // SEQUENTIAL, on for anything else.
                int menuItemId = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on );
                MenuItem shuffleItem = shuffleSubMenu.findItem( menuItemId );
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuItemId;
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Maps each repeat mode to its submenu entry; any other value checks "off".
                switch (currentMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem shuffleItem = repeatSubMenu.findItem( menuItemId );
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries apply the mode but leave handled false, so the superclass also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before a manual refresh, so the list can return
                // there once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Text is built from the service's track title (skipped when it is the no-track
                // placeholder) followed by the item URL. Without a service track, the playlist's
                // current item is described instead. If neither gives text, the app name is used.
                // Example: title "Song" and url "a.mp3" give the listening_to text for "Song",
                // then a space, then "a.mp3".
                String shareMessage = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getName(this, appColor));
                }
                Intent send = new Intent(android.content.Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(send);
                break;
            case R.id.stop:
                // Stops through a start command carrying the service's own stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledAction = true;
        // onItemContextMenu stores the row position as the item id and the action as the group id;
        // both are decoded here.
        int position = item.getItemId();

        // If the position has become invalid, we can't do anything about it
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 11: {
                // Download, then play when finished
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.canCache() &&
                            !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Otherwise
                        // PendingIntent.getService could hand back an earlier intent for a
                        // different track.
                        final int requestId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent =
                                new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                        null, this, AudioService.class);
                        autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571684_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
                        }
                        // A pending LOAD request travels along with the play request, so the
                        // playlist file can be loaded again before the autoplay.
                        Intent loadPlaylistIntent =
                                Audio571684_PlaylistManager.createLoadIntent( this,
                                        "Audio571684_playlist.json" );
                        autoplayIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0) );
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request is sent to the service as a DOWNLOAD start command.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.canCache() &&
                            !item1.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                    new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item1.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item1.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item1.url);
                        }
                    }
                }
                break;
            }
            case 18: {
                // Reset progress
                boolean shouldSetItemState = false;
                if (playlist != null) {
                    if (audioService != null) {
                        shouldSetItemState = playlist.matches(audioService.getPlaylist());
                        if (shouldSetItemState) {
                            shouldSetItemState = playlist.canPlay(position);
                        }
                        if (shouldSetItemState) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.urlAt(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.urlAt(position), 0);
                            shouldSetItemState = true;
                        }
                    }
                    if (shouldSetItemState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both just play the selected row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean shouldPause = playlist.matches(audioService.getPlaylist());
                    if (shouldPause) {
                        shouldPause = playlist.canPlay(position);
                    }
                    if (shouldPause) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean shouldStop = playlist.matches(audioService.getPlaylist());
                    if (shouldStop) {
                        shouldStop = playlist.canPlay(position);
                    }
                    if (shouldStop) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        gettingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 need two permissions in turn: first the system write-settings
            // permission, then storage. The storage step starts directly only when settings are
            // already writable.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission( 1, position);
                    } else {
                        requestWriteSettingsPermission( 1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission( 2, position);
                    } else {
                        requestWriteSettingsPermission( 2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission( 3, position);
                    } else {
                        requestWriteSettingsPermission( 3, position);
                    }
                }
                break;
            // Group 4: shares one row's description. A missing item or playlist is reported with a
            // toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    int failureString = 0;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String msg = describeItem(item1);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getName(this, this.appColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            failureString = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        failureString = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else if (failureString != 0) {
                        Toast.makeText(this, failureString, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default:
                handledAction = super.onContextItemSelected( item );
                break;
        }
        return handledAction;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which RecyclerView reports for rows no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Only valid rows get a menu. Each entry uses its action code as the group id and the
            // row position as the item id, which onContextItemSelected decodes.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem( position );
                if (audioItem != null) {
                    menu.setHeaderTitle( audioItem.title );
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title );
                }
                if (ringtoneEnabled) {
                    // The ringtone entry also requires telephony; notification and alarm entries
                    // do not.
                    if (isPhoneCapable()) {
                        menu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio571684_activity_title );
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
    protected void onToolbarSwatchReady(int parentToolbarColor,
                                        int toolbarTextColor) {
        // -1 means no swatch color; only a real color tints the control bar. The text color is
        // applied in either case.
        if (parentToolbarColor != -1) {
            toolbarColor = parentToolbarColor;
            LinearLayout controlBar =
                    (LinearLayout)findViewById( R.id.music_controls );
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.matches( this, "material" );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the action group (1 to 3) passed to requestPermissions;
        // pendingRequestType still holds the row position.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs( pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs( pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAs( pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether permission was granted, denied or belonged to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestStoragePermission( pendingRequestCode, pendingRequestType );
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the current playlist to the service and resumes from the
                    // playlist's current index (0 when there is no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null, this,
                                    audioService.getClass());
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                            ( playlist != null ) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next are delegated to it.
                // Otherwise only the local playlist index moves and the list is redrawn to show
                // the new current row.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Shuffle toggles between its two modes, with a toast that names the new mode.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (currentMode) {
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
                        // Ignore
                        break;
                }
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached. A missing view turns the call into
     * a no-op; setTrackTitle still records statusText.
     */
    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes the row current in the local playlist, hands the playlist to the service and sends a
     * play command for that index. Nothing is played when the adapter has no item at that position
     * or no service reference is held.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex( position );
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }

        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes updateControls pick up the new track's title from
                // the service.
                trackTitleView = null;

                // If the connection is not up yet, binding again with the play intent lets
                // onServiceConnected refresh the controls once it arrives.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Two states. When the service is on this playlist, the seek bar is enabled and filled from
     * its duration and position, and the one-second progress loop starts while playing. Otherwise
     * every control returns to idle: zero times, the no-track title, no blinking, and a redrawn
     * list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // or no real title is showing, so error text or stream text set by broadcasts
                    // is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. The service is sought only if it still plays this
                        // playlist, though the label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopLabelBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A text color of -1 means the primary color is read from the toolbar theme; otherwise the
     * given color is used. The accent starts equal to the primary and, when the theme resolves,
     * becomes its secondary color, with the primary as fallback. Transport icons and time labels
     * get the primary color, while the shuffle and repeat indicators get the accent.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeAttributes.resolveThemeRef(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor =
                        ThemeAttributes.getPrimaryColor(
                                ThemeAttributes.loadTheme(this, themeResId));
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        accentColor = primaryColor;

        int themeResId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor =
                    ThemeAttributes.getSecondaryColor(
                            ThemeAttributes.loadTheme(this, themeResId), primaryColor );
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView elapsedView = (TextView)findViewById(R.id.time_current);
        if (elapsedView != null) {
            elapsedView.setTextColor(primaryColor);
        }

        ImageView backView = (ImageView)findViewById(R.id.prev);
        if (backView != null) {
            backView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forwardView = (ImageView)findViewById(R.id.next);
        if (forwardView != null) {
            forwardView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView)findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the manager to expand the resource arrays. The manager receives a resource-free
     * playlist shell with the current modes through setCurrentPlaylist and the array ids through
     * the intent. It saves the result to the JSON file and then broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio571684_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio571684/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571684_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571684_track_files);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571684_track_titles);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571684_track_descriptions);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571684_track_types);
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571684_playlist.json");
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once and then only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571684));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending autoplay runs when the service is ready. When the service is paused, it runs
        // only if the service holds a different playlist, so a paused session of this same
        // playlist is not restarted. Both pending flags are cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matchesActivePlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isReady()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!matchesActivePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchesActivePlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isReady()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !matchesActivePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. If the
     * service holds a different playlist object that does not match the new one, the service is
     * left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.reset();
                if (!activePlaylist.isSame(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is the one the
                    // service is actually playing. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URL; -1 leaves the new index
                    // unchanged.
                    int index = activePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's playback state so the new list shows the same play or pause
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, kept apart from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.example.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins whenever the preferences file can be opened, because loadRepeatMode then
     * falls back to OFF instead of null. The playlist and the service are consulted only when that
     * file is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf( shuffleModeName );
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the activity-private preferences written by saveListPosition; with no saved value
        // it scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no row fully visible, or an empty list) is stored as 0. commit writes
            // synchronously, so the position is on disk before onPause returns.
            int currentIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and switches to the primary tint to mark the mode as
            // active. Other modes reset the icon and use the accent tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both our playlist and the service's are updated. The service's copy is shuffled separately
     * only when isSame says it is not ours, so one object is not shuffled twice. The choice is
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // shuffle() runs only when entering SHUFFLE; switching to SEQUENTIAL changes only the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !activePlaylist.isSame(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain icon with the
            // primary tint, and OFF uses the plain icon with the accent tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeAttributes.getThemeColor(this,
                                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's playlist is updated first, then the activity's. The choice is stored under
     * REPEAT_MODE and announced with the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Empty text shows nothing. Otherwise the single cached toast is re-texted and shown again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the playlist matches the service's;
     * most UI updates and every broadcast reaction depend on this check.
     */
    private boolean isCurrentPlaylist() {
        boolean test = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist playlistCopy = audioService.getPlaylist();
            test = playlist.matches(playlistCopy);
        }
        return test;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so this returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite( this ) :
                true;
    }

    private void requestStoragePermission(int action, int position) {
        // The action and position are stored first so the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can pick them up later.
        pendingRequestCode = action;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first. Only its OK button leads to requestPermissions with the stored action as
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571684.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission is already held, so the sound is set right away and the pending request
            // is cleared.
            switch (action) {
                case 1:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void requestWriteSettingsPermission(int action, int position) {
        pendingRequestCode = action;
        pendingRequestType = position;
        // Explains why the permission is needed. OK opens the system write-settings screen for
        // this package with request code 50, and onActivityResult resumes the flow from there.
        // Cancel or dismiss drops the pending request.
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult( writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony available when the type is a ringtone. Each failed check shows its own toast.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the ringtone
     * type.
     */
    private void setMediaAs(int position, int mediaType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item =  null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(mediaType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || (mediaType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getMediaTypeLabel(mediaType) ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int mediaType) {
        int resId = 0;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + String.valueOf( mediaType ) );
        }
        return getString( resId );
    }

    private void stopLabelBlinking() {
        // Makes the label visible again because the blinker may have stopped it while hidden;
        // without a time view nothing is stopped.
        if ((labelBlinker != null) && (timeCurrentView != null)) {
            labelBlinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    private void updatePlayButtons(boolean play) {
        // Exactly one of the two buttons is visible: pause only while this playlist is the one
        // playing, play otherwise.
        boolean haveTrack =  play && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            if (haveTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into
     * an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent( "com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.action.LOAD", null, this,
                Audio571684_PlaylistManager.class );
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571684_playlist.json");
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService( intent );
    }

    private void showRefreshAction() {
        // If the menu is not built yet, the request is remembered in progressWhenReady and
        // replayed by onCreateOptionsMenu.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void savePlaylistFile() {
        Intent intent = new Intent( "com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.action.SAVE", null, this,
                Audio571684_PlaylistManager.class );
        intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571684_playlist.json");
        // The manager takes the playlist from its static holder, so setCurrentPlaylist must run
        // before the SAVE command is sent.
        Audio571684_PlaylistManager.setCurrentPlaylist( playlist );
        startService(intent);
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as matching, so such live items skip the remote fetch.
        return (url != null) && !url.equals( lastBadHtml );
    }

    /**
     * Builds "title (album, artist, year) url", leaving out the empty parts and the parentheses
     * when all three are empty, and wraps it in the listening_to string. Example: title "Song",
     * album "A", no artist, year "1999", url "a.mp3" give "Song (A, 1999) a.mp3". Without a title
     * only the URL is used.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String filename = item.title;
            if ((filename != null) && (filename.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                msg = filename;
                if (hasAlbum || hasArtist || hasYear) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }

                if (item.hasUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.url;
                }
            } else {
                filename = item.url;
                if ((filename != null) && (filename.length() > 0)) {
                    msg = item.url;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Used for live streams. result is compared by identity with Result.none(). With a song title
     * the dialog title becomes the item title, two line breaks, then the song. A serverStatus of 0
     * is reported as offline. Artist, album and year are always blanked.
     */
    private void showTrackInfo(final AudioItem item,
                       final Result result) {
        // The fetch state is cleared at once so that a new request can start; the dialog swap is
        // posted to the handler thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );
                    if ((result != null) && (result != Result.none())) {
                        // Uses the platform line separator between the status lines and between
                        // the item title and the song title.
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (result.getTitle().length() > 0) ?
                                item.title + lineBreak + lineBreak + result.getTitle() :
                                item.title;
                        String shoutcastMetadata =
                                getString( result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline );
                        // Status lines follow in a fixed order: online state, current and limit
                        // listeners, peak, maximum, bitrate.
                        shoutcastMetadata += lineBreak + getString( R.string.metadata_current_listeners,
                                Integer.valueOf( result.currentListeners ), Integer.valueOf( result.listenerLimit ) );
                        shoutcastMetadata += lineBreak + getString( R.string.metadata_peak_listeners,
                                Integer.valueOf( result.peakListeners ) );
                        shoutcastMetadata += lineBreak + getString( R.string.metadata_max_listeners,
                                Integer.valueOf( result.maxListeners ) );
                        shoutcastMetadata += lineBreak + getString( R.string.metadata_bitrate,
                                Integer.valueOf( result.bitrate ) );
                        trackInfoShoutcast = shoutcastMetadata;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Every field is cleared first so values from the previous track never carry over. With null
     * or empty tags only the item title and description are shown.
     */
    private void showTrackInfo(final AudioItem item,
                       final AudioItem tags) {
        // Clears the fetch state at once, then posts the dialog swap to the handler thread, in the
        // same way as the live-stream overload.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );
                    trackInfoTitle = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    // AudioItem.empty() is compared by identity, so only that shared instance
                    // counts as having no tags.
                    if ((tags != null) && (tags != AudioItem.empty())) {
                        String title = tags.title;
                        if ((title != null) && (title.length() > 0)) {
                            trackInfoTitle = item.title + "\n\n" + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoArtist = tags.artist;
                        trackInfoAlbum = tags.album;
                        trackInfoYear = tags.year;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back-press or outside tap goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message,
                                  final DialogInterface.OnClickListener positiveClickListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage( message ).
                setPositiveButton( android.R.string.ok, positiveClickListener ).
                setNegativeButton( android.R.string.cancel, positiveClickListener ).
                setOnCancelListener( cancelListener ).
                create().
                show();
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If no telephony service is returned, the device is treated as phone-capable.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Its onReceive is empty, so an instance ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to playlist manager answers: it adopts loaded or expanded playlists, falls back to
     * expansion when nothing was loaded, and hides the spinner when expansion fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the old one.
                boolean matchesActivePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio571684_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the user's preferred modes, is synced with the
                // service, shown, and saved again. The service receives it directly only if it had
                // been on the previous playlist.
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if (matchesActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();

                    if ((audioService != null) &&
                            isCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (labelBlinker != null) {
                            labelBlinker.start();
                        }
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or the file was too old, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no file is saved here (the EXPAND
                // request already asked for saving) and the spinner is then hidden.
                boolean matchesActivePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio571684_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra( "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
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
    }

    /**
     * Both result actions are matched but no branch does anything, so ringtone results produce no
     * feedback.
     */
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
     * Updates the controls from the service's broadcasts. Everything is dropped unless the service
     * is on this activity's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button early and resets the time; Playing
                    // refreshes all controls, which restarts the progress loop.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopLabelBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopLabelBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (labelBlinker != null) {
                            labelBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, and clears a real title to an
                        // empty string while leaving the no-track placeholder in place.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopLabelBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString( R.string.no_track ))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that each row's play state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Text arriving while the service is
                // stopped replaces a real title with an empty string.
                if ((text == null) || (text.length() == 0)) {
                    text = getString( R.string.no_track );
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                // A service error is shown in the title line instead of a toast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the current playback, one playlist item at a time. It returns true when any record changed,
     * and onPostExecute then redraws the list. Reads go through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio571684 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object ... args) {
            boolean result = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Cache settings are read once per run and apply to every item below.
                boolean isOfflineAllowed = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playlistsMatch =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // A non-matching playlist gets AudioItem.empty() as the active item, so no row
                    // counts as the active track.
                    AudioItem activeItem = playlistsMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean isActiveTrack;
                    String url;
                    CacheItem cacheItem;
                    CacheItem.CacheState itemState;
                    boolean fileExists;
                    // The cancel flag is checked before each item, so a cancelled run stops
                    // between items.
                    for (int i = 0; !isCancelled() && (i < trackCount); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            isActiveTrack = item.isSameAs(activeItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged record stays flagged only when offline use is allowed
                                // and its file name is non-empty and points to an existing file;
                                // otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    boolean shouldClearOffline = true;
                                    if (isOfflineAllowed) {
                                        fileExists = (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            shouldClearOffline = false;
                                        }
                                    }
                                    if (shouldClearOffline) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    itemState = cacheItem.state;
                                    // An unflagged DOWNLOADED record is flagged when its file
                                    // exists and offline use is allowed, and reset to NONE
                                    // otherwise. Either way it counts as a change.
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean shouldDownload = false;
                                        if (isOfflineAllowed) {
                                            fileExists = (activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            if (fileExists) {
                                                shouldDownload = true;
                                                activity.audioCacheService.setItemFlag(url, true);
                                            }
                                        }
                                        if (!shouldDownload) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                itemState = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams start downloading. Records still marked PLAYING or
                                // STREAMING for any track other than the active one are set to
                                // STOPPED.
                                if (isAutoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isActiveTrack || !playlistsMatch) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The active track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged otherwise.
                            if (isActiveTrack && playlistsMatch) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and download checks run, because nothing can
                    // be playing.
                    int trackCount = activity.playlist.size();
                    String url;
                    CacheItem cacheItem;
                    CacheItem.CacheState itemState;
                    boolean fileExists;
                    for (int i = 0; !isCancelled() && (i < trackCount); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    boolean shouldClearOffline = true;
                                    if (isOfflineAllowed) {
                                        fileExists = (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            shouldClearOffline = false;
                                        }
                                    }
                                    if (shouldClearOffline) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean shouldDownload = false;
                                        if (isOfflineAllowed) {
                                            fileExists = (activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            if (fileExists) {
                                                shouldDownload = true;
                                                activity.audioCacheService.setItemFlag(url, true);
                                            }
                                        }
                                        if (!shouldDownload) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the unboxing cast holds. A cancelled run
            // never redraws.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
