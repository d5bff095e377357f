/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService,
 * keeping the controls, seek bar and list rows in step with it. The playlist is either built at
 * once from resource arrays or, when it can expand, loaded, expanded and saved by the playlist
 * manager service, whose results arrive as local broadcasts and replace the playlist field.
 * onStart binds the audio service and registers three receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them; refreshPlaybackUi redraws the bar whenever the binding
 * or playback state changes. Shuffle and repeat choices are stored in shared preferences and
 * pushed to both this playlist and the service's one. Long-press entries set a track as a device
 * sound behind two permission steps, share it, show its details in managed dialogs, or queue work
 * on the cache service.
 */
package com.elravia.new_music_Lalgerino2019;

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
 * Acts as the click listener for every player button and as the row click and row context-menu
 * listener for the playlist adapter, so one instance receives all input from the screen.
 */
public class Audio571671 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; created in the static initializer and asked by isParentReachable
     * whether the current theme matches "material".
     */
    private static AndromoActivity.ThemeLookup themeLookup;
    /**
     * -1 until onCreate resolves the app's default colour; the share fallback uses it.
     */
    int appId;
    /**
     * Display rotation captured at the end of onCreate; stays -1 when no default display is
     * returned.
     */
    private int lastRotation;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which for an activity is the main thread. Task callbacks use it to show and remove
     * dialogs there.
     */
    private final Handler uiHandler;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they only receive broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection when the cache service connects. Context-menu cache actions call it
     * directly when it is non-null and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    /**
     * Toggled on each blink tick; the value applied next is the opposite of the one just applied.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in the
     * next onPause.
     */
    private boolean retaining;
    /**
     * Request to start track 0 once both a bound service and a playlist exist; onServiceConnected
     * or refreshList consumes it and then clears it.
     */
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator was asked for while the refresh menu item did not yet
     * exist; onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; it follows whether the playlist can expand.
     */
    private boolean needRefresh;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It takes priority
     * over autoPlayFirst and is reset to -1 after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Assigned from the binder on connect; only onDestroy clears it, and a disconnect changes
     * serviceBound alone. Handlers test it for null before use.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBindPending;
    /**
     * Read from podcast preferences on each onStart.
     */
    private PlayerType playerType;
    private ServiceConnection serviceConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * These fields hold the content of the track-info dialog; onSaveInstanceState writes them out
     * and onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied when the
     * description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Running lookup behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, and its presence after
     * recreation can make onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Last URL whose remote lookup reported an error, written from the remote task's error
     * callback; isNewHtml compares against it so that URL is not requested again. It survives
     * recreation in the saved state.
     */
    volatile String lastHtml;
    /**
     * The list shown on screen. After a load or expand it is the object held by the playlist
     * manager, and on connect it may become the service's own instance when the two match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, including the no_track string; several handlers compare
     * against it to decide whether to overwrite the title.
     */
    private String statusText;
    private ServiceConnection cacheConnection;
    /**
     * Switches for the context-menu entries and the toolbar share action; all start true in the
     * constructor and no other code in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    /**
     * Redraws the position once and, while the service reports playing, reposts itself on the seek
     * bar one second later.
     */
    private Runnable progressRunnable;
    /**
     * One Toast reused by showToast, so repeated messages go through a single toast whose text is
     * replaced.
     */
    private Toast toast;
    /**
     * Tints for the player bar: primaryColor for active controls and labels, secondaryColor for
     * inactive shuffle and repeat icons. applyToolbarColor fills both in.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Background colour of the player bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Sound request waiting on a permission step, as 1 ringtone, 2 notification or 3 alarm, with
     * pendingIndex the playlist position it applies to. Both are -1 when nothing is pending and
     * are cleared on every denial, cancel or completion.
     */
    private int permissionRequest;
    private int pendingIndex;

    /**
     * Only fills defaults and builds callbacks; no view or service exists yet, so every callback
     * re-checks its fields for null when it runs.
     */
    public Audio571671() {
        this.appId = -1;
        this.permissionRequest = -1;
        this.pendingIndex = -1;
        this.lastRotation = -1;
        this.uiHandler = new Handler();
        this.cacheBound = false;
        this.blinkVisible = false;
        // Each tick alternates the current time between VISIBLE and INVISIBLE. INVISIBLE keeps
        // its layout space, so the bar does not shift.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio571671.this.currentTimeView != null) {
                    int visibility;
                    // blinkVisible starts false, so the first tick hides the time, the second
                    // shows it, the third hides it again, and so on.
                    if (Audio571671.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    Audio571671.this.currentTimeView.setVisibility(visibility);
                    Audio571671.this.blinkVisible = !Audio571671.this.blinkVisible;
                }
            }
        });
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.retaining = false;
        this.autoPlayFirst = false;
        this.playlistExpandable = false;
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.serviceBound = false;
        this.serviceBindPending = false;
        // Wires the bound service into the screen. The order matters: the service reference is
        // taken first, the bar is redrawn, the playlists are reconciled, and only then is
        // auto-play tried, because playTrack needs both the service and the adapter's items.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder holds the service through serviceRef; the steps below still test
                // audioService for null.
                Audio571671.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio571671.this.serviceBound = true;
                Audio571671.this.refreshPlaybackUi();
                // A service paused on this playlist restarts the blink, so the paused state is
                // visible again after reconnecting.
                if (Audio571671.this.audioService != null && Audio571671.this.isPlayingPlaylist() && Audio571671.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio571671.this.blinkTimer != null) {
                    Audio571671.this.blinkTimer.start();
                }
                // Reconciles playlists. A service with no playlist gets ours without auto-start; a
                // service holding a matching playlist keeps its own instance, which this screen
                // and the adapter adopt so both share one current index and state. A service on an
                // unrelated playlist is left as it is.
                if (!(Audio571671.this.playlist == null || Audio571671.this.audioService == null)) {
                    Playlist servicePlaylist = Audio571671.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio571671.this.audioService.setPlaylist(Audio571671.this.playlist);
                        Audio571671.this.audioService.trackIndex = 0;
                        Audio571671.this.audioService.setAutoStart(false);
                    } else if (Audio571671.this.playlist.matches(servicePlaylist)) {
                        Audio571671.this.playlist = servicePlaylist;
                        Audio571671.this.audioService.trackIndex = 0;
                        Audio571671.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio571671.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the intent takes priority over autoPlayFirst; both
                    // are cleared so a later reconnect does not start playback again.
                    if (Audio571671.this.autoPlayTrack >= 0) {
                        Audio571671.this.playTrack(Audio571671.this.autoPlayTrack);
                        Audio571671.this.autoPlayTrack = -1;
                        Audio571671.this.autoPlayFirst = false;
                    } else if (Audio571671.this.autoPlayFirst) {
                        Audio571671.this.playTrack(0);
                        Audio571671.this.autoPlayFirst = false;
                    }
                }
                // Both modes come from currentShuffleMode and currentRepeatMode, which read the
                // stored preferences first, so the icons show the stored choice.
                Audio571671.this.updateShuffleIcon(Audio571671.this.currentShuffleMode());
                Audio571671.this.updateRepeatIcon(Audio571671.this.currentRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio571671.this.serviceBound = false;
            }
        };
        // On connect, selects the shared cache file and merges this screen's own cache file into
        // it. A disconnect also drops cacheApi.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                Audio571671.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio571671.this.cacheBound = true;
                Audio571671.this.cacheService.selectFile("audio_cache.dat");
                Audio571671.this.cacheService.loadAndMerge("Audio571671_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio571671.this.cacheBound = false;
                Audio571671.this.cacheApi = null;
            }
        };
        // A position of -1 means the service has none; the label then shows 0:00. Rescheduling
        // happens only while isPlaying is true, so the loop ends by itself once the service stops
        // playing.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio571671.this.audioService != null) {
                    if (Audio571671.this.seekBar != null) {
                        int position = Audio571671.this.audioService.getPosition();
                        if (position != -1) {
                            Audio571671.this.seekBar.setProgress(position);
                            Audio571671.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio571671.this.seekBar.setProgress(position);
                            Audio571671.this.setCurrentTime("0:00");
                        }
                        if (Audio571671.this.audioService.isPlaying()) {
                            Audio571671.this.seekBar.postDelayed(Audio571671.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
        this.toast = null;
        // Initial tint values, replaced by applyToolbarColor once the theme or the toolbar swatch
        // is known.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives
     * through PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expand. maxAgeMillis is passed through unchanged, for example 86400000 ms, one
     * day, from onRestart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.LOAD", null, this, Audio571671_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571671_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3) once external storage write
     * permission is granted. Without it the request is parked in permissionRequest and
     * pendingIndex and the system prompt is shown, directly or after a rationale dialog, and
     * onRequestPermissionsResult resumes it. With it, setAsSound runs and the pending pair is
     * cleared.
     */
    private void assignSound(int type, int index) {
        // Stored before the check, so the rationale dialog and the permission callback can find
        // the request.
        this.permissionRequest = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio571671.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio571671.this.permissionRequest);
                                return;
                            default:
                                Audio571671.this.permissionRequest = -1;
                                Audio571671.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio571671.this.permissionRequest = -1;
                        Audio571671.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the prompt is shown straight away; the pending pair stays set
            // until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        } else if (type == 1) {
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        } else if (type == 2) {
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 3) {
            setAsSound(index, RingtoneManager.TYPE_ALARM);
        }
        this.permissionRequest = -1;
        this.pendingIndex = -1;
    }

    /**
     * Builds the share line for an item: the title, then album, artist and year in parentheses,
     * joined by commas and skipping empty ones, then the URL, all placed into the listening_to
     * string. For title "Intro", no album, artist "Band", year "2001" and a URL, the inner text is
     * "Intro (Band, 2001) " followed by the URL.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result = result + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasArtist) {
                        result = result + artist;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.url;
                }
            } else {
                title = item.url;
                if (title != null && title.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Builds the screen, restores dialog and refresh state, reads auto-play from the intent, then
     * starts the playlist by one of three paths, depending on whether the playlist manager is busy
     * and whether the playlist can expand. Binding the service waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo;
        int defaultTimeout;
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571671_activity_title);
        // The player bar is inflated from a stub; if inflating yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Button lookups are cached in fields and done only while still null, because
        // updatePlayControls repeats the same lookups later.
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
        // Later code uses recyclerView directly, so the layout is expected to provide this view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not resize the list view
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getDefaultColor(this);
        }
        // Restores what onSaveInstanceState stored. showInfo becomes true when a detail lookup was
        // still running, which later forces a load with max age 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, so the bar keeps its text across recreation.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Brings back a refresh indicator that was running; onCreateOptionsMenu restarts it.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected consume it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Manager already loading: on a fresh start only the refresh flags are computed, and the
        // indicator starts if an expand is in progress. The broadcast that ends that work fills
        // the list.
        if (Audio571671_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefresh = Playlist.isExpandable(this, R.array.Audio571671_track_types, R.array.Audio571671_track_files);
                this.playlistExpandable = this.needRefresh;
            }
            if (Audio571671_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        } else {
            // Expandable playlist: a load is requested. While the detail dialog is showing or a
            // lookup is pending the max age is 0 instead of 86400000 ms, one day.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571671_track_types, R.array.Audio571671_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                if (this.showingTrackInfo || showInfo) {
                    defaultTimeout = 0;
                } else {
                    defaultTimeout = 86400000;
                }
                loadPlaylist(defaultTimeout);
            } else {
                // Fixed playlist: built straight from the resource arrays with automatic
                // expansion, the stored shuffle and repeat modes and the class name as its id,
                // then shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio571671/playlist_3";
                Playlist.Builder builder = expander.withResources(this, R.array.Audio571671_track_files, R.array.Audio571671_track_titles, R.array.Audio571671_track_descriptions, R.array.Audio571671_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                // The id is later sent as PLAYLIST_ID with download-and-play intents.
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Places ads in contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display may be null; rotation is recorded only when it is not.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Shows this.playlist in the list: the adapter is created on first use and otherwise just
     * handed the new playlist, then the saved scroll position is restored. When a service is
     * bound, a pending auto-play request is tried here.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571671));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Scroll is restored after every adapter update, so a reload returns to the saved row.
            restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistPlaying;
                // Example: a launch with AutoPlayTrack 3 while the service is idle plays track 3;
                // if the service is already paused on this same playlist, nothing starts. Either
                // way the request is dropped.
                if (this.autoPlayTrack >= 0) {
                    isPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                    // Auto-play starts only while the service is idle, or when it is paused
                    // on a different playlist. A track already playing or paused from this
                    // playlist is not restarted.
                    if (this.audioService.isReady() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    isPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isReady() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so the flags are left alone.
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Picks the shuffle mode in order: stored preference, this playlist, the service, then
     * SEQUENTIAL. The stored value falls back to SEQUENTIAL whenever preferences exist, so the
     * later sources apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order for repeat: stored preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * is not a constant of the enum.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same rule as savedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat settings live under PLAYLIST_MODE and REPEAT_MODE in this file.
        return getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveListScroll from this activity's own preferences, a separate file
     * from the one in getPrefs; 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored when it returns.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Hands the playlist to the manager through its static slot before starting the SAVE request,
     * so the service finds it when it runs. The manager answers with PLAYLIST_SAVED, which the
     * receiver passes over.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.SAVE", null, this, Audio571671_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571671_playlist.json");
        Audio571671_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when a service is bound and its playlist matches this one; it gates the pause
     * button, seeking, previous and next routing, and every AudioServiceReceiver update.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * False for null and for the URL whose last lookup failed, so such streams show basic info
     * without another request.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Finishes a live-stream lookup. The task fields are cleared at once, and the dialog work is
     * posted to uiHandler so it runs on the thread that owns the dialogs; the progress dialog is
     * removed before the detail dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final Result result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    Audio571671.this.removeDialog(3);
                    // No result, or the shared none result compared by reference, gives just the
                    // item title and an empty statistics section, which onPrepareDialog then
                    // hides.
                    if (result == null || result == Result.none()) {
                        Audio571671.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            // For item title "Radio One" and result title "Evening Show" the
                            // dialog title reads "Radio One", a blank line, then "Evening Show".
                            Audio571671.this.trackInfoTitle = item.title + newline + newline + result.getTitle();
                        } else {
                            Audio571671.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current listeners out of the
                        // limit, peak listeners, maximum listeners and bitrate.
                        shoutcast = Audio571671.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio571671.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.listenerLimit)}) + newline + Audio571671.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + newline + Audio571671.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + newline + Audio571671.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    Audio571671.this.trackInfoShoutcast = shoutcast;
                    // Live results carry no artist, album or year, so those sections are emptied
                    // and hidden.
                    Audio571671.this.trackInfoArtist = "";
                    Audio571671.this.trackInfoAlbum = "";
                    Audio571671.this.trackInfoYear = "";
                    Audio571671.this.trackInfoDescription = item.description;
                    Audio571671.this.trackInfoScrollY = 0;
                    Audio571671.this.showingTrackInfo = true;
                    Audio571671.this.showDialog(2);
                    Audio571671.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it primaryColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist when there is one, to the
     * icon and to preferences, then shows message when it is non-empty. This playlist is
     * reshuffled every time SHUFFLE is set.
     */
    private void setShuffle(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist listCopy = null;
        if (this.audioService != null) {
            listCopy = this.audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameTracks reports it differs from this
        // playlist, or when there is no local playlist.
        if (listCopy != null) {
            listCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !listCopy.hasSameTracks(this.playlist) : true)) {
                listCopy.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The stored name is what currentShuffleMode reads next, so menus and icons follow it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The repeat mode goes to the service first, then to this playlist, the icon and preferences;
     * message is shown as a toast when non-empty.
     */
    private void setRepeat(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the button id; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expands the refresh item's action view as the busy indicator. When the menu is not built
     * yet, refreshPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.refreshPending = pending;
    }

    /**
     * Collapses the indicator if the item exists and always clears the pending request.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Pause is shown only when playing our own playlist; otherwise play is shown. Exactly one of
     * the two is visible.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Example: the service plays another screen's playlist, so showPause is false; play shows
        // and pause hides even while audio is playing.
        boolean showPause = isPlaying && isPlayingPlaylist();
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
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops blinking and forces the time visible, so it never stays hidden on an off tick. Does
     * nothing until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the label up once and caches it; the text is dropped when the layout has no such view.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of a list position. The playlist's current index moves first; the service is
     * told only when the adapter returns an item and a service exists. It gets this playlist
     * without auto-start and a play intent carrying the index. If not yet bound, it is bound with
     * that same intent and the bar is redrawn on connect; otherwise the bar is redrawn at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the new track's title
            // from the service, since it overwrites the title whenever this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Keeps the service's playlist in step with a freshly loaded one, carrying over the current track and state. */
    private void syncServicePlaylist(Playlist workingList) {
        // If the service has no playlist, workingList is handed over directly. If the service
        // still holds this very object, only the playback state is copied. If it holds another
        // object that matches, the service's current track is located in workingList by index,
        // then by item, then by URL; a service on an unrelated playlist is left alone.
        if (this.audioService != null && workingList != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                if (!audioServicePlaylist.isSame(this.playlist)) {
                    if (!audioServicePlaylist.matches(workingList)) {
                        return;
                    }
                    int indexOfActuallyCurrentTrack = audioServicePlaylist.getCurrentIndex();
                    // Example: the service list says index 4, but the item there is not the item
                    // the service is playing; the playing item is searched in workingList, found
                    // at 2, and 2 becomes current.
                    if (indexOfActuallyCurrentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(indexOfActuallyCurrentTrack), this.audioService.getCurrentItem())) {
                        AudioItem actualItem = this.audioService.getCurrentItem();
                        if (actualItem != null) {
                            indexOfActuallyCurrentTrack = workingList.indexOf(actualItem);
                            if (indexOfActuallyCurrentTrack == -1) {
                                indexOfActuallyCurrentTrack = workingList.indexOfUrl(actualItem.url);
                            }
                        } else {
                            indexOfActuallyCurrentTrack = -1;
                        }
                    }
                    if (workingList.isValidIndex(indexOfActuallyCurrentTrack)) {
                        workingList.setCurrentIndex(indexOfActuallyCurrentTrack);
                    }
                }
                // The service's state is copied, so rows and the bar show playing or paused for
                // the new list.
                workingList.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(workingList);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Routes player bar clicks. Play, pause and stop go to the service as intents and do nothing
     * without a bound service. Previous and next go to the service only when it plays this
     * playlist; otherwise they move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and asks for its current index, or 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
     * the three sound types.
     */
    private String getSoundName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (6 details, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Positions outside the playlist get no entries.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone type.
            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches long-press entries by group id, using the item id as the playlist position. An
     * item id of -1 is forced to the default branch and goes to the base class. Every handled
     * group returns true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        boolean isWriteAccessGranted;
        switch (index != -1 ? item.getGroupId() : -1) {
            // Sound types 1 to 3 first need write-settings access; if it is missing,
            // requestWriteSettings asks for it and onActivityResult resumes the same request.
            case 1:
                if (this.ringtoneEnabled) {
                    isWriteAccessGranted = canWriteSettings();
                    if (isWriteAccessGranted) {
                        assignSound(1, index);
                        break;
                    }
                    requestWriteSettings(1, index);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    isWriteAccessGranted = canWriteSettings();
                    if (isWriteAccessGranted) {
                        assignSound(2, index);
                        break;
                    }
                    requestWriteSettings(2, index);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    isWriteAccessGranted = canWriteSettings();
                    if (isWriteAccessGranted) {
                        assignSound(3, index);
                        break;
                    }
                    requestWriteSettings(3, index);
                }
                break;
            // Share sends the same listening text as buildListeningText through a SEND intent,
            // falling back to the app name when the text is empty.
            case 4:
                if (this.shareEnabled) {
                    String shareText;
                    if (this.playlist != null) {
                        AudioItem entry = this.playlist.getItem(index);
                        if (entry != null) {
                            shareText = buildListeningText(entry);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.appId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Details: the item is parked in pendingItem and the progress dialog shown;
            // onPrepareDialog for that dialog starts the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem entry = this.playlist.getItem(index);
                    if (entry != null) {
                        this.pendingItem = entry;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: builds a play intent for this track, playlist and manager
            // prefix, wraps it and a playlist load request in PendingIntents, and gives them to
            // the cache service or sends a DOWNLOAD intent. Live streams and items that cannot be
            // cached are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem entry = this.playlist.getItem(index);
                    if (!(entry == null || !entry.canCache() || entry.source.isLive())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; requests
                        // with equal intents and equal codes would resolve to the same
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = entry.title;
                        Intent playAction = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                        playAction.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playAction.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAction.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571671_PlaylistManager.getActionPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            playAction.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", trackTitle);
                        }
                        Intent loadAction = Audio571671_PlaylistManager.buildLoadIntent(this, "Audio571671_playlist.json");
                        playAction.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadAction, 0));
                        // A null PendingIntent ends this entry with an error toast.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playAction, 0);
                        if (autoPlayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(entry.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadAction = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAction.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", entry.url);
                                downloadAction.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                downloadAction.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadAction);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            // Download only, without auto-play; same skip rules as the download-and-play entry.
            case 12:
                if (this.playlist != null) {
                    AudioItem entry = this.playlist.getItem(index);
                    if (!(entry == null || !entry.canCache() || entry.source.isLive())) {
                        Intent downloadIntent;
                        if (this.cacheService == null) {
                            downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", entry.url);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(entry.url);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem entry = this.playlist.getItem(index);
                    if (entry != null) {
                        this.cacheService.cancelDownload(entry.url);
                    }
                }
                break;
            // Both play entries start the track through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the track can play.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(index)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(index)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: on this playlist it seeks to 0 and resets the cached progress; otherwise
            // only the cached progress is reset, which needs the cache service. Rows redraw when
            // anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(index)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.urlAt(index), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.urlAt(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound cache service or with a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem entry = this.playlist.getItem(index);
                    if (entry != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", entry.url);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(entry.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite to be true; earlier
     * versions count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE disables ringtone
     * entries.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Parks the request and shows a dialog; OK opens the system write-settings screen for this
     * package with request code 50, and any other choice or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int type, int index) {
        this.permissionRequest = type;
        this.pendingIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                        Audio571671.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio571671.this.permissionRequest = -1;
                        Audio571671.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio571671.this.permissionRequest = -1;
                Audio571671.this.pendingIndex = -1;
            }
        });
    }

    /**
     * True only when the external storage state is "mounted", the value of
     * Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, the playlist, the item, live streams and, for ringtones, a phone, showing a
     * specific toast for each failure. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type; its reply arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem entry = null;
                if (this.playlist.isValidIndex(index)) {
                    entry = this.playlist.getItem(index);
                }
                if (entry != null) {
                    if (entry.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", entry);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. Granted access resumes the parked
     * request through assignSound, which may still need the storage permission; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequest != -1 && this.pendingIndex != -1) {
                    assignSound(this.permissionRequest, this.pendingIndex);
                }
            } else {
                this.permissionRequest = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll on every pause, so the next refreshList restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.retaining = false;
    }

    /**
     * Managed dialogs: id 2 is the detail dialog, id 3 the lookup progress. The framework creates
     * each once and calls onPrepareDialog before every show, which is why the lookup runs there
     * and why removeDialog(3) is used to discard the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio571671.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio571671.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, drops the pending item and discards
                        // the dialog, so the next request builds a new one.
                        if (Audio571671.this.infoTask != null) {
                            Audio571671.this.infoTask.cancel(true);
                            Audio571671.this.infoTask = null;
                            Audio571671.this.pendingItem = null;
                            Audio571671.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the detail dialog from the trackInfo fields (id 2) or starts a lookup for pendingItem
     * (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String titleText;
        if (id == 2) {
            // Each section hides its heading, line and text when its value is null or empty, so no
            // empty heading shows.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = this.trackInfoTitle;
                    }
                    titleTextView.setText(titleText);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio571671.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Scroll restore happens only on this path, when the description is shown.
                        return;
                    }
                }
            }
        } else if (id == 3) {
            // Live streams start a remote lookup unless the URL failed before, in which case basic
            // info shows at once. Files use an asset or a file metadata task. With no pending item
            // the progress dialog is only removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        this.pendingItem = item;
                        TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                            @Override
                            public final void onFinished(AudioItem found, Result result) {
                                Audio571671.this.showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Remembering the URL lets isNewHtml skip it next time.
                                Audio571671.this.lastHtml = url;
                                Audio571671.this.showTrackInfo(item, Result.none());
                            }
                        };
                        RemoteInfoTask resultTask = new RemoteInfoTask(callbacks);
                        this.infoTask = resultTask;
                        resultTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, Result.none());
                    return;
                }
                this.pendingItem = item;
                // Metadata callbacks: a found result adds its title under the item title and fills
                // artist, album and year; no result leaves those empty. An error or cancel only
                // removes the progress dialog, without showing details.
                TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                    @Override
                    public final void onFinished(AudioItem result, Result status) {
                        Audio571671.this.infoTask = null;
                        Audio571671.this.pendingItem = null;
                        if (result != null) {
                            String newline = System.getProperty("line.separator");
                            if (result.title == null || result.title.length() <= 0) {
                                Audio571671.this.trackInfoTitle = item.title;
                            } else {
                                Audio571671.this.trackInfoTitle = item.title + newline + newline + result.title;
                            }
                            Audio571671.this.trackInfoArtist = result.artist;
                            Audio571671.this.trackInfoAlbum = result.album;
                            Audio571671.this.trackInfoYear = result.year;
                        } else {
                            Audio571671.this.trackInfoTitle = item.title;
                            Audio571671.this.trackInfoArtist = "";
                            Audio571671.this.trackInfoAlbum = "";
                            Audio571671.this.trackInfoYear = "";
                        }
                        Audio571671.this.trackInfoShoutcast = "";
                        Audio571671.this.trackInfoDescription = item.description;
                        Audio571671.this.trackInfoScrollY = 0;
                        if (Audio571671.this.uiHandler != null) {
                            Audio571671.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio571671.this.removeDialog(3);
                                    Audio571671.this.showingTrackInfo = true;
                                    Audio571671.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onError(String uri, int errorCode) {
                        Audio571671.this.infoTask = null;
                        Audio571671.this.pendingItem = null;
                        if (Audio571671.this.uiHandler != null) {
                            Audio571671.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio571671.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onCancelled() {
                        Audio571671.this.infoTask = null;
                        Audio571671.this.pendingItem = null;
                        if (Audio571671.this.uiHandler != null) {
                            Audio571671.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio571671.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio571671.this.trackInfoTitle = item.title;
                                    Audio571671.this.trackInfoArtist = "";
                                    Audio571671.this.trackInfoAlbum = "";
                                    Audio571671.this.trackInfoYear = "";
                                    Audio571671.this.trackInfoShoutcast = "";
                                    Audio571671.this.trackInfoDescription = item.description;
                                    Audio571671.this.trackInfoScrollY = 0;
                                    Audio571671.this.removeDialog(3);
                                    Audio571671.this.showingTrackInfo = true;
                                    Audio571671.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask audioInfoTask = new FileInfoTask(callbacks);
                this.infoTask = audioInfoTask;
                audioInfoTask.execute(new String[]{item.url});
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio571671.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Title reported for analytics; the same resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571671_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets primaryColor from the toolbar theme when swatchColor is -1 (unchanged if the theme
     * reference resolves to 0), or from swatchColor otherwise; derives secondaryColor from the
     * theme and primaryColor; then tints buttons and labels in primary and shuffle and repeat in
     * secondary. updateShuffleIcon and updateRepeatIcon later retint those two by mode.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, theme));
            }
        } else {
            this.primaryColor = swatchColor;
        }
        // secondaryColor starts equal to primaryColor, so without a theme both tints match.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, theme), this.primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation is allowed only when the theme lookup matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeLookup.matches(this, "material");
    }

    /**
     * A background of -1 leaves the bar's background alone; the foreground goes to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu, keeps share as an icon action or removes it, and keeps the
     * refresh item only while needRefresh is set. Once the item exists, an indicator requested
     * earlier through refreshPending is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean refreshRequested = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (!this.refreshPending) {
                refreshRequested = false;
            }
            if (refreshRequested) {
                startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before each
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toolbar actions. Share prefers the service's track title, skipped when it is the no_track
     * text, plus its URL; otherwise this playlist's current item; otherwise the app name. Shuffle
     * entries leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.appId)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Refresh saves the scroll first, so the reloaded list returns to it.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(shareIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. A
     * builder-made playlist with the stored modes and class-name id is placed in the manager's
     * static slot before the request, as in savePlaylistFile. The indicator runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571671_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio571671/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio571671_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571671_track_files);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571671_track_titles);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571671_track_descriptions);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571671_track_types);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571671_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * The request code is the sound type set by assignSound. An empty grantResults, which a
     * cancelled prompt yields, counts as denied. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = this.pendingIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequest = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable playlist is checked against the manager's saved
     * status: EXPANDED starts a fresh expand, SAVED a load with a one-day max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus current = Audio571671_PlaylistManager.readStatus(this);
            if (current == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (current == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Repeats the ad placement from onCreate when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * serviceBindPending stops a second bind while the first is outstanding.
     */
    @Override
    public void onStart() {
        // The player type is read again on each start.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and auto-create; onServiceConnected then finishes the setup.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once and set back to null in onStop, so each
        // start after a stop registers them again without duplicates.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Redraws the bar with what is known now; if the service is still connecting,
        // onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    /**
     * Redraws the whole player bar. The seek bar is looked up on every call because onStop nulls
     * it. With no service, or another playlist in the service, the bar is reset to no_track and
     * 0:00; otherwise it takes duration, position and title from the service and starts the
     * one-second progress loop while playing.
     */
    private void refreshPlaybackUi() {
        boolean playing;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when there is no cached view, no status, or
                    // the status is no_track, so an error or now-playing text from a broadcast is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on each redraw. A drag by the user seeks only while the service plays
                // this playlist, but the time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && Audio571671.this.audioService != null) {
                            if (Audio571671.this.isPlayingPlaylist()) {
                                Audio571671.this.audioService.seekTo(progress);
                            }
                            Audio571671.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                if (this.audioService.isPlaying()) {
                    playing = true;
                } else {
                    playing = false;
                }
                updatePlayControls(playing);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache sync, unbinds and resets both bind flags, unregisters all receivers, and drops the
     * view references that refreshPlaybackUi and setTrackTitle look up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio571671_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A requested or completed binding is undone. Both bind flags are reset, so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefresh();
    }

    /**
     * Cancels a running lookup before the activity goes; audioService is dropped so later
     * callbacks find no service.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * see the latest text.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    /**
     * Scroll is read from the live dialog only while details are showing; otherwise no scroll
     * value is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    static {
        // Runs once when the class loads.
        themeLookup = new AndromoActivity.ThemeLookup();
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and, when a
     * service is bound, with what is playing. The activity field must be set before execute, since
     * doInBackground reads it at once. The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio571671 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isSyncEnabled = CacheSettings.isAutoDownload();
                int count;
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, comparison is made against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        // Cancellation is checked before each item, so the cancel in onStop ends
                        // the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        CacheItem.CacheState state;
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                boolean fileExists;
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A flagged record whose file is missing loses its flag. The file
                                // check is false whenever caching is disabled, so disabling the
                                // cache unflags every flagged record.
                                if (cacheItem.flagged) {
                                    fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // With auto-download on, queued items that can be cached and are
                                // not live are downloaded now.
                                if (isSyncEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    count = this.activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (this.activity.cacheService.hasItem(uri)) {
                                boolean fileExists;
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean shouldUpdateView) {
            boolean update;
            boolean hasAdapter = true;
            // Only a true, uncancelled result triggers a list redraw.
            if (shouldUpdateView == null || !shouldUpdateView.booleanValue() || isCancelled()) {
                update = false;
            } else {
                update = true;
            }
            if (update && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter == null) {
                    hasAdapter = false;
                }
                if (hasAdapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the audio service's broadcasts, but only while it plays this playlist; broadcasts
     * about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio571671.this.isPlayingPlaylist()) {
                if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                    intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: shows the new title and the pause button, and zeroes the seek
                        // bar and time.
                        case Preparing:
                            if (Audio571671.this.audioService != null) {
                                Audio571671.this.setTrackTitle(Audio571671.this.audioService.getTrackTitle());
                            }
                            Audio571671.this.updatePlayControls(true);
                            Audio571671.this.stopBlink();
                            if (Audio571671.this.seekBar != null) {
                                Audio571671.this.seekBar.setProgress(0);
                            }
                            Audio571671.this.setCurrentTime("0:00");
                            break;
                        // Stopped: zeroes the bar and shows play. The title is blanked unless it
                        // already reads no_track.
                        case Stopped:
                            if (Audio571671.this.seekBar == null) {
                                Audio571671.this.seekBar = (SeekBar) Audio571671.this.findViewById(R.id.seekbar);
                            }
                            if (Audio571671.this.seekBar != null) {
                                Audio571671.this.seekBar.setProgress(0);
                            }
                            Audio571671.this.setCurrentTime("0:00");
                            Audio571671.this.updatePlayControls(false);
                            Audio571671.this.stopBlink();
                            if (Audio571671.this.statusText != null && !Audio571671.this.statusText.equals(Audio571671.this.getString(R.string.no_track))) {
                                Audio571671.this.setTrackTitle("");
                            }
                            break;
                        // Playing: full redraw, which also restarts the progress loop.
                        case Playing:
                            Audio571671.this.refreshPlaybackUi();
                            Audio571671.this.updatePlayControls(true);
                            Audio571671.this.stopBlink();
                            break;
                        // Paused: shows play and starts blinking the time.
                        case Paused:
                            Audio571671.this.updatePlayControls(false);
                            if (Audio571671.this.blinkTimer != null) {
                                Audio571671.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each shows its own status.
                    RecyclerView.Adapter adapter = Audio571671.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio571671.this.seekBar != null) {
                        int position = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                        Audio571671.this.seekBar.setProgress(position);
                        Audio571671.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; new text while stopped is blanked when the
                    // title already holds something other than no_track.
                    String title = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = Audio571671.this.getString(R.string.no_track);
                    } else if (Audio571671.this.audioService != null && Audio571671.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio571671.this.statusText != null && !Audio571671.this.statusText.equals(Audio571671.this.getString(R.string.no_track))) {
                        title = "";
                    }
                    Audio571671.this.setTrackTitle(title);
                } else if (!"com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action) && "com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio571671.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * changes any state here.
     */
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
     * Applies the playlist manager's results to this screen and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: the service is updated only when
                // present and either without a playlist or already on one matching the old list.
                if (Audio571671.this.audioService == null || (Audio571671.this.audioService.getPlaylist() != null && !Audio571671.this.audioService.getPlaylist().matches(Audio571671.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio571671.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio571671.this.currentShuffleMode();
                Playlist sourcePlaylist = Audio571671_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // The manager's playlist object is taken over and given the current modes, so
                    // the stored shuffle and repeat win over what the file held.
                    Audio571671.this.playlist = sourcePlaylist;
                    Audio571671.this.playlist.repeatMode = repeatMode;
                    Audio571671.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track and state into the new
                    // list before it is shown.
                    Audio571671.this.syncServicePlaylist(Audio571671.this.playlist);
                    Audio571671.this.refreshList();
                    Audio571671.this.updateShuffleIcon(Audio571671.this.currentShuffleMode());
                    Audio571671.this.updateRepeatIcon(Audio571671.this.currentRepeatMode());
                    // The adopted list is saved back to the file.
                    Audio571671.this.savePlaylistFile();
                    if (updateService) {
                        // updateService is false whenever audioService was null, so the service is
                        // present here.
                        Audio571671.this.audioService.setPlaylist(Audio571671.this.playlist);
                        Audio571671.this.audioService.trackIndex = 0;
                    }
                    Audio571671.this.refreshPlaybackUi();
                    if (Audio571671.this.audioService != null && Audio571671.this.isPlayingPlaylist() && Audio571671.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio571671.this.blinkTimer != null) {
                            Audio571671.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expand from resources starts.
                Audio571671.this.expandPlaylist();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio571671.this.audioService == null || (Audio571671.this.audioService.getPlaylist() != null && !Audio571671.this.audioService.getPlaylist().matches(Audio571671.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio571671.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio571671.this.currentShuffleMode();
                Playlist sourcePlaylist = Audio571671_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    Audio571671.this.playlist = sourcePlaylist;
                    Audio571671.this.playlist.repeatMode = repeatMode;
                    Audio571671.this.playlist.shuffleMode = shuffleMode;
                    Audio571671.this.syncServicePlaylist(Audio571671.this.playlist);
                    Audio571671.this.refreshList();
                    Audio571671.this.updateShuffleIcon(Audio571671.this.currentShuffleMode());
                    Audio571671.this.updateRepeatIcon(Audio571671.this.currentRepeatMode());
                    if (updateService) {
                        Audio571671.this.audioService.setPlaylist(Audio571671.this.playlist);
                        Audio571671.this.audioService.trackIndex = 0;
                    }
                }
                // The indicator stops even when the manager returned no playlist.
                Audio571671.this.stopRefresh();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only an ERROR_EXPANDING status stops the indicator; other errors are ignored.
                if ("com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                Audio571671.this.stopRefresh();
                                return;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
