/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of player controls, and plays
 * them through AudioService, which it binds to and drives with intents.
 * Audio571691_PlaylistManager loads, expands and saves the playlist in the background. It hands
 * results back through a static shared playlist and local broadcasts, which
 * PlaylistManagerReceiver adopts into `playlist` and pushes to the service. The receivers and the
 * service binding exist only between onStart and onStop, so every service call checks
 * `audioService` for null. Shuffle and repeat modes are stored in a private preferences file and
 * written to both the activity's and the service's playlist. Long-press menus open track info
 * (fetched by background tasks behind managed dialogs 3 and 2), set a track as a ringtone,
 * notification or alarm sound after a chain of permission checks, share, or manage cached
 * downloads.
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
 * The activity is its own listener for the control buttons and for PlaylistAdapter row clicks and
 * context menus; refreshAdapter passes `this` to the adapter for both adapter callbacks, and
 * onCreate registers it on each control button it finds.
 */
public class Audio571691 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Shared
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one lookup; isParentReachable is the only caller and asks
     * it whether this activity matches "material".
     */
    private static AndromoActivity.ThemeLookup sSharedDialogHelper = new AndromoActivity.ThemeLookup();

    // UI-related
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitleText, kept even while the title view is missing. It is
     * saved in the instance state, and several branches compare it with the no_track string to
     * decide whether a real title is showing.
     */
    private String statusText;

    // Cache
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared only by audioCacheServiceConnection; `audioCacheService` itself is what the
     * cache actions test before calling the service directly.
     */
    private boolean audioCacheBound;

    // Services
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbind or disconnect; until then audioService is
     * null or out of date.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart or
     * playTrackAt does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    // AudioService broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    // SetRingtoneService broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // PlaylistManager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // playlist cache and tracking
    private CacheSyncTask cacheSyncTask;

    // Used for track info and other dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog
     * shows, and onPrepareDialog scrolls back to it. Each fresh info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill dialog 2; a null or empty value hides that row's heading, divider and
     * text in onPrepareDialog. They go into the saved instance state so a rotated activity can
     * redraw the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads it
     * to start the task, completion and cancel clear it, and it is saved as a Parcelable so a
     * recreated activity knows a lookup was running.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it with
     * interrupt allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Despite its name, this holds the URL of the last live item whose lookup came back as
     * Result.none(). A new request for that same URL skips the network and shows plain info. It
     * survives rotation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the permission chain.
     */
    private final static int REQUEST_TOP_5_0 = 50;

    /**
     * Builds the share text for one item. Example: title "Intro", no album, artist "Band", year
     * "1999", URL "a.mp3" gives "Intro (Band, 1999) a.mp3". A title-less item uses just its URL.
     * The result is always passed through the listening_to format string, so it carries that
     * string's text even when no details were found.
     */
    private String describeNowPlaying(AudioItem item) {
        String titleAndArtist = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                titleAndArtist = title;
                // The parenthesis is written only when at least one of album, artist or year is
                // present; the nested branches put commas only between the parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    titleAndArtist = title + " (";
                    if (hasAlbum) {
                        titleAndArtist += album;
                        if (hasArtist) {
                            titleAndArtist += ", " + artist;
                        }
                        if (hasYear) {
                            titleAndArtist += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleAndArtist += artist;
                        if (hasYear) {
                            titleAndArtist += ", " + year;
                        }
                    } else if (hasYear) {
                        titleAndArtist += year;
                    }
                    titleAndArtist += ")";
                }
                // The URL is appended only in the titled branch, after a space; in the untitled
                // branch the URL is the whole description.
                if (item.hasUrl()) {
                    if (titleAndArtist.length() > 0) {
                        titleAndArtist += " ";
                    }
                    titleAndArtist += item.url;
                }
            } else {
                String desc = item.url;
                if (desc != null && desc.length() > 0) {
                    titleAndArtist = item.url;
                }
            }
        }
        return getString(R.string.listening_to, titleAndArtist);
    }

    /**
     * Request codes double as the action to resume after permission is granted: 1 sets a ringtone
     * (sound type 1), 2 a notification sound (type 2), 3 an alarm sound (type 4).
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * Pending request kept across dialogs and system callbacks; -1 means nothing is pending. Every
     * path that ends the chain resets both fields to -1.
     */
    private int permissionRequestType = -1;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu;
     * onContextItemSelected passes the position as ringtoneType, and setTrackAsSound takes it as
     * itemPosition.
     */
    private int permissionRingtoneType = -1;

    /**
     * Last step of the sound-setting chain. If storage write is already granted it calls
     * setTrackAsSound immediately. Otherwise it asks the system, showing an explanation dialog
     * first when Android says a rationale is due. The system's answer arrives in
     * onRequestPermissionsResult keyed by requestType.
     */
    private void requestStoragePermission(int requestType, int ringtoneType) {
        permissionRequestType = requestType;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The listener runs later, so it uses the stored field
                                        // rather than the parameter; the result comes back under
                                        // that same code.
                                        ActivityCompat.requestPermissions(Audio571691.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already granted, so no callback will come; the request code is mapped
            // straight to a sound type here.
            switch (requestType) {
                case RINGTONE_PERMISSIONS_REQUEST:
                    setTrackAsSound(ringtoneType, 1);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST:
                    setTrackAsSound(ringtoneType, 2);
                    break;
                case ALARM_PERMISSIONS_REQUEST:
                    setTrackAsSound(ringtoneType, 4);
                    break;
                default:
                    break;
            }
            // No asynchronous result is pending on this path, so the state is cleared at once.
            permissionRequestType = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; a
     * back press or outside tap goes only to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private static String analyticsEvent() {
        // Returns "audio_event"; the callers in this class discard it.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns AudioService broadcasts into player UI updates. It is registered in onStart and
     * unregistered in onStop, so it runs only while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist playing in the service are ignored, so this screen
            // never reflects someone else's track.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not one of the enum's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting, so the seek bar and elapsed time go back to zero
                    // and any paused blinking stops.
                    case Preparing: {
                        if (Audio571691.this.audioService != null) {
                            setTrackTitleText(Audio571691.this.audioService.getTrackTitle());
                        }
                        Audio571691.this.updateControlButtons(true);
                        stopBlinking();
                        if (Audio571691.this.seekBar != null) {
                            Audio571691.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        Audio571691.this.updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // preserve track title when stopped
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        Audio571691.this.updateControlButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused is the only state that starts the elapsed-time blink; every other
                    // handled state stops it.
                    case Paused: {
                        Audio571691.this.updateControlButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn on every state change so the adapter can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration, so it can be applied directly.
                    int pos = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track string, so the title slot is never
                // blank for that reason.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped and a real title is already on screen, the
                    // incoming text is replaced by an empty string before display.
                    if (Audio571691.this.audioService != null
                            && Audio571691.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // preserve current track title when stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles the results of the playlist manager's load and expand jobs, which hand their
     * playlist over through Audio571691_PlaylistManager.getSharedPlaylist rather than in the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so the test is against the list the
                // service was last given. A service with no playlist counts as a match and
                // receives the new one.
                boolean serviceMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap, so the loaded copy takes the user's saved modes
                // rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null shared playlist means there is nothing to adopt; the UI is then left as
                // it was.
                Playlist copy = Audio571691_PlaylistManager.getSharedPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state into the new list
                    // before it is shown.
                    copyPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list, with the user's modes, is written back to the playlist
                    // file.
                    savePlaylist();
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && Audio571691.this.isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays;
                // the answer returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist copy = Audio571691_PlaylistManager.getSharedPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyPlaylistState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist was handed over, so it
                // cannot stay up.
                hideRefreshProgress();
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // currently ignoring these broadcasts
            } else if ("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Display rotation
    private int displayRotation = -1;

    // Options menu related
    private boolean ringtoneAllowed = true;
    /**
     * These allow flags start true; onItemContextMenu checks them before adding each entry, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true it is pinned to the
     * toolbar.
     */
    private boolean shareInMenu = true;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. It decides between loading through the manager and building the list directly in
     * onCreate, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; refreshAdapter and onServiceConnected test it and clear it after
     * starting track 0.
     */
    private boolean autoPlayPending;  // true if flagged to automatically play playlist once loaded, false otherwise
    /**
     * Filled from AppInfo.getDefaultColor on first create and passed to AppInfo.getName to build
     * the share fallback text.
     */
    int listIndexSaved = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists need
     * it.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu exists, and null when the refresh item was removed; the progress
     * helpers test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only in onRetainCustomNonConfigurationInstance, which runs on configuration changes, and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while dialog 2 should be visible. The dialog's buttons clear it, and a saved true on
     * restore counts as restoring state in onCreate.
     */
    boolean showingTrackInfo;

    // List data
    private Playlist playlist;
    /**
     * Found once in onCreate and used without null checks elsewhere, so any layout used here must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared by the cache service connection's disconnect callback.
     */
    private AudioCacheApi cacheItemHolder;

    /**
     * Which visibility the next blink tick applies; the blink runnable flips it on each run.
     */
    private boolean blinkVisible = false;

    // Settings and state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;

    // Theme
    private int toolbarColor;
    /**
     * Main tint for the control icons and text; shuffleColor and repeatColor are overwritten by
     * applyThemeColors from the theme or the toolbar swatch.
     */
    private int shuffleColor = 0xdfffffff;
    /**
     * Secondary tint used for inactive indicator states: shuffle off and repeat off.
     */
    private int repeatColor = 0xdfffffff;

    // UI elements
    private boolean progressStartPending;
    /**
     * Made on the thread that constructs the activity, which for an Activity is the main thread;
     * the info tasks post their results through it.
     */
    private final Handler uiHandler = new Handler();
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is used up by
     * the first of onServiceConnected or refreshAdapter that can play it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // True when the shared lookup matches this activity with "material"; the base class takes
        // it as whether the parent screen is reachable.
        return sSharedDialogHelper.matches(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource rather than
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571691_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called by the base class once a toolbar colour swatch is known; -1 as main means no colour,
     * so the controls bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int main, int contrasting) {
        if (main != -1) {
            toolbarColor = main;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // `contrasting` may itself be -1, in which case applyThemeColors falls back to the theme's
        // primary colour.
        applyThemeColors(contrasting);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are stored whenever the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;	// only true on device rotate
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // called on screen rotation
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause of the next cycle clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state, and starts the playlist: a load through the manager
        // service for expandable playlists, or a synchronous build from resources otherwise. The
        // service binding and receivers come later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);  // get local broadcast manager

        setToolbarTitle(R.string.Audio571691_activity_title);

        // Add player controls if present
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Initialize buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // All control buttons share one listener; onClick tells them apart by view id. Missing
        // buttons are skipped, so layouts without some controls still work.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) next.setOnClickListener(this);
        ImageButton stop = (ImageButton)findViewById(R.id.stop);
        if(stop != null) stop.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Set up RecycleView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // do this if the changes in content do not affect the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Layout Manager (use a linear layout manager)
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still -1, so a value set earlier is not overwritten.
        if (listIndexSaved == -1) {
            listIndexSaved = AppInfo.getDefaultColor(this);
        }

        boolean restoringFromSavedState;
        // check for saved instance state
        if (savedInstanceState != null) {
            // Restoring counts as true when the info dialog was showing, or (below) when a lookup
            // was in flight; that later turns the load's max age to 0.
            restoringFromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringFromSavedState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // check if we should be checking for track info
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // The Parcelable comes back as a new object, so onPrepareDialog(3) will restart the
            // lookup for it when the managed dialog is shown again.
            if (gettingTrackInfoItem != null) {
                restoringFromSavedState = true;
            }

            // restore track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore UI state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back on screen before the service reconnects.
                setTrackTitleText(statusText);
            }

            // refresh action bar
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringFromSavedState = false;
        }

        // if intent to auto play, get it
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // can the current playlist be expanded?
        if (!Audio571691_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571691_track_types, R.array.Audio571691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to start load
                startPlaylistLoad(!showingTrackInfo && !restoringFromSavedState ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, so
                // the list can be shown at once without waiting for a broadcast.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio571691/playlist_21";
                Playlist.Builder filled = expander.withResources(this, R.array.Audio571691_track_files,
                        R.array.Audio571691_track_titles, R.array.Audio571691_track_descriptions,
                        R.array.Audio571691_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // a load or expansion is already running; only a new instance needs the expandable flag again
            if (savedInstanceState == null) {
                // Chained assignment: needRefreshAction and playlistExpandable get the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio571691_track_types, R.array.Audio571691_track_files);
            }
            // An expansion already running keeps the spinner; showRefreshProgress defers it until
            // the menu item exists.
            if (Audio571691_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // make volume controls adjust playback volume when not playing
        setVolumeControlStream(3);

        // ad stuff
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply default theme colors only; we'll apply toolbar color later
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same container that onCreate used.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // Binds to AudioService and registers the three receivers; onStop undoes each of these, so
        // they always come in pairs.
        super.onStart();
        // get the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when a bind is already live or pending; onServiceConnected delivers the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running; the extras on
            // this intent matter only if the service reads them.
            bindService(startIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field to null, so each start registers each receiver exactly once.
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
            IntentFilter ringtoneFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService is null or stale, so this shows the stopped
        // state; onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist, stops the cache sync, and drops the binding and receivers. After
        // this, broadcasts no longer reach the activity and UI references are re-looked-up on the
        // next start.
        super.onStop();

        // if we have a playlist to save, then do so now
        if (playlistExpandable && !Audio571691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // try to stop the cache sync thread
        if (cacheSyncTask != null) {
            // Cancel with interrupt; doInBackground also checks isCancelled on each loop pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet still has to be unbound, hence either flag.
        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {  // unregister our receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {  // unregister our receiver
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {  // unregister our receiver
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // uncouple these UI elements
        trackTitleView = null;
        // Cleared because the receivers skip a null seekBar; refreshPlayerUi finds it again.
        seekBar = null;

        // Collapses the spinner and clears progressStartPending, so a stopped screen does not
        // bring it back later.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any info lookup, since its callback would otherwise post dialogs to a dead
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // Dropped so nothing retained keeps the service reachable after destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the track info fields, the action-bar state and the last status text, which
        // onCreate reads back under the same keys.
        super.onSaveInstanceState(savedInstanceState);

        // write track info as needed
        if (gettingTrackInfoItem != null) {
            // Written only when a lookup is in flight; when it is absent, onCreate restores null.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // store last bad html in case user checks for info again
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // write track info UI state as needed
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is captured only while the dialog is up; otherwise no key is
                // written and onCreate reads the default 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // write action bar status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // write UI state
        savedInstanceState.putString("StatusText", statusText);
    }

    // Custom menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes or pins the share and refresh items from the flags. A
        // refresh spinner requested earlier is applied here, because before this point there is no
        // item to expand.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // show share button?
        if (!shareInMenu) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // include the refresh button?
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a showRefreshProgress call made before the menu existed.
            if (progressStartPending) {
                showRefreshProgress();
            }
        }
        // Uses the base class's own overload with the inflater and a false flag rather than the
        // standard one.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu opens. Any shuffle
        // mode other than SEQUENTIAL checks "on".
        MenuItem shuffleCheckable = menu.findItem(R.id.shuffle_mode);
        if (shuffleCheckable != null) {
            SubMenu submenu = shuffleCheckable.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatCheckable = menu.findItem(R.id.repeat_mode);
        if (repeatCheckable != null) {
            SubMenu submenu = repeatCheckable.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at "off", so any repeat mode other than ONE_TRACK or ALL_TRACKS checks
                // the off item.
                int id = R.id.repeat_mode_off;
                switch (mode){
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled fall through to the base class. The shuffle items change the
        // mode but leave `handled` false.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored first, so restoreListIndex can return to it when
                // the expanded list is shown.
                saveListState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items do nothing here and are passed on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,	 this, audioService.getClass());
                    startService(intent);
                }
                handled = true;  // item handled
                break;
            case R.id.share:
                String sharePlayList = "";
                // Share text priority: the service's current track title plus URL, then the
                // playlist's current item, then the app name. Example: title "Song" with URL
                // "a.mp3" gives listening_to("Song") followed by " a.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String titleAndArtist = audioService.getTrackTitle();
                    if (titleAndArtist != null && titleAndArtist.length() > 0 && !titleAndArtist.equals(getString(R.string.no_track))) {
                        sharePlayList = getString(R.string.listening_to, titleAndArtist);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (sharePlayList.length() > 0) {
                            sharePlayList += " ";
                        }
                        sharePlayList += item2.url;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem current = playlist.getCurrentItem();  // get current track
                        sharePlayList = describeNowPlaying(current);
                    }
                }
                // Nothing usable was found, so the app name, looked up with listIndexSaved, fills
                // the listening_to text.
                if (sharePlayList.length() == 0) {
                    String playList = AppInfo.getName(this, listIndexSaved);
                    sharePlayList = getString(R.string.listening_to, playList);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlayList);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private SharedPreferences getPreferences3() {
        // A named file shared by the shuffle and repeat modes, separate from getPreferences, which
        // stores the list position per activity.
        return getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode already returns SEQUENTIAL when nothing is stored, so the playlist and
     * service fallbacks apply only when it returns null.
     */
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

    /**
     * Applies the mode to the activity's list and the service's list, redraws the indicator, saves
     * the mode and optionally shows a toast. Switching to SHUFFLE reshuffles right away; switching
     * back only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // avoid shuffling the same order twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !svcPlaylist.hasSameTracks(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode in the same call
                // reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode; the stored default is OFF.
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

    /**
     * Unlike shuffle, the service gets the mode through a setter rather than on its playlist
     * field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences3();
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

    // Audio player
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is obtained through a reference on its binder; get() can return null,
            // hence the null checks below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // First refresh with a live service: the seek bar, title and time are filled if it is
            // playing this playlist.
            refreshPlayerUi();
            if (audioService != null && Audio571691.this.isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without starting playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching list, the activity adopts the
                    // service's instance so both share one object and one current index.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        // change the adapter, if necessary
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Auto play starts only once the service is known, and each pending request is
                // used up here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn once the service is available as a fallback source for the
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // load cached items
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio571691_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // cacheItemHolder is dropped together with the binding.
            cacheItemHolder = null;
        }
    };

    // Timers/Runnables
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the elapsed-time label; the tick rate is set by BlinkTimer. Ticks
            // are ignored until the label has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second. It reschedules itself through
     * seekBar.postDelayed only while the service reports playing, so the chain ends on pause, stop
     * or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label shows "0:00" and the bar
                    // clamps the -1 to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitleText(String text) {
        // The text is kept even when the view cannot be found, so it can be saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both time labels are looked up lazily and cached; a missing view just drops the update.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Used when playback stops: the bar goes to zero and the elapsed time to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar, title, time labels and buttons with the service. Everything is shown as
     * live only when the service is playing this activity's playlist; otherwise the controls are
     * disabled and show the no_track state.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);  // make sure we have this
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is set to the track duration, so progress, POSITION_CHANGED
                    // values and seekTo all use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when there is no title view yet or the
                    // no_track text is showing, so a message already on screen is kept.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    // `pos` is reused for the duration; -1 again shows "0:00".
                    pos = audioService.getDuration();
                    time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater; it stops itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek; setProgress calls from the updater or
                                // receivers report fromUser false and do not loop back into the
                                // service.
                                if ((fromUser) &&(audioService != null)) {
                                    if (Audio571691.this.isPlayingCurrentPlaylist()) {
                                        // When another playlist is playing, dragging moves only
                                        // this label, not that playback.
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        });

                // Play and pause buttons follow the service's current state.
                updateControlButtons(audioService.isPlaying());
            } else {
                // No service, or it is playing a different playlist: this screen shows a fully
                // stopped state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * BlinkTimer drives progressBlinker's runnable, which toggles the elapsed-time label.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        if (progressBlinker != null) {
            // The blinker is stopped only once the label exists, and the label is then left
            // visible so the last blink phase cannot hide it.
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Match test between this activity's list and the service's; false whenever either side is
     * missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // return whether the current playlist is playing
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From Android 6.0 (API 23) changing system sound settings needs a separate user grant;
        // before that it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First step of the chain when system settings cannot be written: explains, then opens the
     * system page for this app. The answer arrives in onActivityResult under REQUEST_TOP_5_0.
     */
    private void requestWriteSettingsPermission(final int requestType, final int ringtoneType) {
        permissionRequestType = requestType;
        permissionRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings page for this one app.
                        i.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                        startActivityForResult(i, REQUEST_TOP_5_0);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * The write-settings result code is not used; the permission is re-checked with
     * canWriteSettings instead. A grant then continues to the storage-permission step with the
     * stored request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // result of the write settings screen
            case REQUEST_TOP_5_0:
                if (canWriteSettings()) {
                    // Both fields must still be set; a cancelled dialog or an earlier result would
                    // have reset them to -1.
                    if (permissionRequestType != -1 && permissionRingtoneType != -1) {
                        requestStoragePermission(permissionRequestType, permissionRingtoneType);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps each request code to its sound type and sets the track stored in
     * permissionRingtoneType; a denied or cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRingtoneType, 1);
                }
                break;
            }
            case NOTIFICATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRingtoneType, 2);
                }
                break;
            }
            case ALARM_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRingtoneType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the base class, so a stale
        // position cannot be reused.
        permissionRequestType = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Marks the index as current, then, only if the adapter has an item there and the service is
     * connected, gives the service this playlist and sends a play intent carrying the index.
     * Without a service only the playlist's current index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every setPlaylist call in this class is followed by resetting trackIndex to 0.
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio571691.this, audioService.getClass());
                // The index to play travels in the intent; the service reads it under this key.
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // clear track info title so playList name is not displayed instead
                trackTitleView = null;

                // The play intent doubles as the bind intent when no binding exists yet.
                if (!serviceBound) {  // bind to newly started service
                    bindRequested = true;
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {      // already bound to service
                    // Already bound: the broadcasts that follow will update the UI, this just
                    // refreshes it now.
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Makes a newly loaded list take over from the service's list. Example: the service plays item
     * 4 of a list, and the new list holds the same track at index 6; the new list's current index
     * becomes 6, it gets the service's playback state, and the service switches to it.
     */
    private void copyPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();  // get current service playlist
            // A service without a playlist skips the transfer, but still receives the new list
            // below.
            if (svcPlaylist != null) {
                Playlist.reset();
                // isSame: the service already plays the activity's current list, so only the
                // playback state is copied.
                if (!svcPlaylist.isSame(playlist)) {
                    // A different list that does not match is not handed to the service, so
                    // unrelated playback is left alone.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // try to set playlist position in the new playlist based on current service position
                    int index = svcPlaylist.getCurrentIndex();
                    // The stored index is trusted only when its item is the one the service is
                    // playing; otherwise the track is found in the new list by identity first,
                    // then by URL.
                    if (index == -1 || !AudioItem.areSame(
                            svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem song = audioService.getCurrentItem();
                        if (song != null) {
                            if ((index = newPlaylist.indexOf(song)) == -1) {
                                index = newPlaylist.indexOfUrl(song.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied only when the service has a playlist.
                newPlaylist.playbackState = audioService.getState();  // keep the service's playback state
            }

            // substitute service's playlist with the new one, which should have
            // the same uri and contents
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Spins the refresh action view. Before the menu exists, the request is parked in
     * progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Stores the first fully visible row, plus the playback state and current track when there is
     * a playlist. -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }

            // Set the list item
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListState; 0 when nothing was stored.
     */
    private void restoreListIndex() {
        // Restore the saved list item
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored text is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPreferences3();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modestring = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modestring);
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF; valueOf throws on an unknown stored name, like loadShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPreferences3();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modestring = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modestring);
        }
        return repeatMode;
    }

    /**
     * Tints the controls. -1 takes the primary colour of the theme named by the toolbar_theme
     * attribute; any other value is used as given. The indicator colour is then derived from that
     * theme with the main colour as fallback.
     */
    private void applyThemeColors(int contrastingColor) {
        if (contrastingColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveThemeRef(
                    this, R.attr.toolbar_theme);
            // With no toolbar theme, shuffleColor keeps its previous value and both colours stay
            // equal.
            if (toolbarTheme != 0) {
                shuffleColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.loadTheme(this, toolbarTheme));
            }
        } else {
            shuffleColor = contrastingColor;
        }
        // Starts equal to the main colour, so it stays that way when no toolbar theme resolves.
        repeatColor = shuffleColor;

        // indicators use a secondary color derived from the toolbar theme
        int toolbarTheme = ThemeAttributes.resolveThemeRef(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, toolbarTheme), shuffleColor);
        }

        // play/pause button
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // track title and current time
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }

        // prev/next buttons
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle/repeat indicators
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    /**
     * The icon and tint show the repeat mode: OFF shows the repeat icon in the secondary colour,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon, both in the main colour. The
     * last setColorFilter after the switch decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    // Returns early because its tint is already applied.
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE changes only the tint to
     * the main colour and keeps whatever icon is there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // The playing flag counts only for this playlist, so another list's playback shows the
        // play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The two buttons swap visibility, so when both are found exactly one of them shows.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Empty or null names and a missing cache service give false without touching storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows `playlist` in the list, creating the adapter the first time and swapping its data
     * after, then restores the scroll position. It then tries a pending auto play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // refresh list
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571691));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after every swap, so a reload keeps the user's place.
        restoreListIndex();

        // Auto play if pending state set based on intent, etc.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreMatching = playlist.matches(Audio571691.this.audioService.getPlaylist());
                // && binds tighter than ||: it plays when the service is ready, or when it is
                // paused on a different playlist; a paused match is left alone.
                if (audioService.isReady() || audioService.isPaused() && !playlistsAreMatching) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used up whether or not it could play.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreMatching = playlist.matches(Audio571691.this.audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !playlistsAreMatching) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Toasts
    private void showToast(String message) {
        // Empty messages are ignored; the toast is created once with blank text and its text
        // replaced each time.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Track info and context menu support
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case 3: {
                // Get track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog; only a running task is
                // affected.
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
            }
            case 2: {
                // Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismissal paths clear the flag so a later rotation does not
                                // reopen the dialog.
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is true, so a stale cached dialog keeps its old
            // content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View line;
                View label;
                TextView text;
                // Each section below follows one rule: a non-empty value shows its heading,
                // divider and text, and an empty one hides all three.
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    label = trackInfoView.findViewById(R.id.album_heading);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    label = trackInfoView.findViewById(R.id.album_heading);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    label = trackInfoView.findViewById(R.id.year_heading);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    label = trackInfoView.findViewById(R.id.year_heading);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    label = trackInfoView.findViewById(R.id.description_heading);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view is laid out; before layout
                            // the scroll view has no content height to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    label = trackInfoView.findViewById(R.id.description_heading);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // fire background task for track info if needed
            final AudioItem item =
                    gettingTrackInfoItem;
            // A null item means nothing to fetch, so the else branch closes the dialog.
            if (item != null) {
                // Live items get their info from a remote lookup, fed the item URL.
                if (item.source.isLive()) {
                    // A URL whose last lookup came back as Result.none() is not queried again.
                    if (isDifferentFromLastBad(item.url)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                            @Override
                            public void onFinished(AudioItem info, Result result) {
                                // showTrackInfo does the UI work through uiHandler.
                                Audio571691.this.showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // The URL failed before, so the dialog opens with only the item's own
                        // details.
                        showTrackInfo(item, Result.none());
                    }
                } else {
                    // Non-live items have their tags read from the file itself; the callback below
                    // serves both the asset and the file path.
                    gettingTrackInfoItem = item;
                    final AudioItem localItem = item;
                    // try to get embedded file info
                    AssetInfoTask.Callback callback = new AssetInfoTask.Callback() {

                        @Override
                        public void onFinished(final AudioItem info, Result result) {
                            // Task state is cleared before posting, so a new request is not
                            // blocked by a finished one.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Tags read from the file fill only the item's empty
                                        // artist, album and year fields, so the AudioItem itself
                                        // is changed. The dialog keeps the track's own title
                                        // (the tag's when it has none) and description.
                                        if (localItem != null) {
                                            trackInfoTitle = localItem.title;
                                            if (trackInfoTitle == null || (trackInfoTitle.length() == 0)) {
                                                trackInfoTitle = info.title;
                                            }
                                            trackInfoArtist = info.artist;
                                            if (localItem.artist == null || (localItem.artist.length() == 0)) {
                                                localItem.artist = trackInfoArtist;
                                            }
                                            trackInfoAlbum = info.album;
                                            if (localItem.album == null || (localItem.album.length() == 0)) {
                                                localItem.album = trackInfoAlbum;
                                            }
                                            trackInfoYear = info.year;
                                            if (localItem.year == null || (localItem.year.length() == 0)) {
                                                localItem.year = trackInfoYear;
                                            }
                                            // Tag lookups have no stream status, so that row is
                                            // hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = localItem.description;
                                        }
                                        Audio571691.this.trackInfoScrollY = 0;  // reset scroll to top
                                        Audio571691.this.showingTrackInfo = true;
                                        Audio571691.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened through AssetManager; everything else is read from
                    // its URL.
                    if (item.isAsset()) {
                        AssetFileDescriptor afd = null;
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            // The item URL is relative to the playlist folder; folder "music" and
                            // URL "a.mp3" give "music/a.mp3".
                            String playlistPath = playlist != null ? playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                path = playlistPath + "/" + path;
                            }
                            // openFd throws an IOException when the path is missing or the asset
                            // is stored compressed.
                            afd = Audio571691.this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // no task will dismiss the progress dialog, so do it on the UI thread
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Posted to the main thread with uiHandler, like the task callbacks.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // get remote file info
                        FileInfoTask task = new FileInfoTask(callback);
                        // Stored like the other tasks so cancel and onDestroy can stop it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Removal is posted so it runs after the current showDialog call returns, rather
                // than during dialog preparation.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URL counts as not different, so such items skip the remote lookup. Example: after
     * "a.mp3" failed, another request for "a.mp3" gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from a remote result and shows dialog 2. All UI work is posted
     * through uiHandler, so it also works when called from the task's thread.
     */
    private void showTrackInfo(AudioItem item, Result result) {
        // done with this task
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            final Result localResult = result;
            final AudioItem localItem = item;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // dismiss progress dialog
                    String crlf = System.getProperty("line.separator");
                    // Result.none() is compared by reference, so only that exact object counts as
                    // no result.
                    if (localResult != null && localResult != Result.none()) {
                        int running = localResult.online;
                        int currentListeners = localResult.currentListeners;
                        int uniqueListeners = localResult.listenerLimit;
                        int peakCurrent = localResult.peakListeners;
                        int maxListeners = localResult.maxListeners;
                        int bitrate = localResult.bitrate;

                        // append stream title to item title
                        String trackTitle = localResult.getTitle();
                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song".
                        if (trackTitle.length() > 0) {
                            trackTitle = localItem.title + crlf + crlf + trackTitle;
                        } else {
                            trackTitle = localItem.title;
                        }
                        trackInfoTitle = trackTitle;
                        // One line each for online status, current/limit listeners, peak, max and
                        // bitrate, each from its own format string.
                        trackInfoShoutcast = getString(running != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, peakCurrent) + crlf +
                                getString(R.string.metadata_max_listeners, maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, bitrate);

                    } else {
                        trackInfoTitle = localItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Remote lookups carry no tags, so these rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = localItem.description;
                    Audio571691.this.trackInfoScrollY = 0;  // reset scroll to top
                    showingTrackInfo = true;
                    showDialog(2); // show track info dialog
                    // Only a Result.none() outcome records the URL; any real result leaves the
                    // previous value.
                    if (localResult == Result.none()) lastBadHtml = localItem.url;
                }
            });
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {  // good playlist and track selection
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Title and actions
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony.
            if (ringtoneAllowed && isPhoneCallAllowed()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take calls; when the telephony service is
     * unavailable, calls count as allowed.
     */
    private boolean isPhoneCallAllowed() {
        boolean allowed = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            allowed = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return allowed;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sound type codes used across the class: 1 ringtone, 2 notification, 4 alarm; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Checks storage, the playlist, the position, the stream kind and phone support, in that
     * order, showing a toast for the first failure. The actual work runs in SetRingtoneService,
     * which receives the item, its folder and the type.
     */
    private void setTrackAsSound(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCallAllowed() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // schedule setting the ringtone in a service to avoid blocking
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item because the item URL is relative to it.
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Playlist related
    private void startPlaylistLoad(long expirationValue) {
        // Asks the manager service to load the stored playlist file, no older than expirationValue
        // milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.action.LOAD", null,
                Audio571691.this, Audio571691_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571691_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationValue);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The empty playlist
     * shell with the current modes is published as the shared playlist before the service starts.
     * The service expands it, saves it and broadcasts PLAYLIST_EXPANDED, where the receiver adopts
     * it.
     */
    private void expandPlaylist() {
        // start service to expand the list
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio571691_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio571691/playlist_21";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Must come before startService, since the service starts from the shared playlist.
        Audio571691_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571691_track_files);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571691_track_titles);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571691_track_descriptions);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571691_track_types);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571691_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
        showRefreshProgress();
    }

    /**
     * Routes the control buttons by view id. Skip and previous go through the service only when it
     * is playing this playlist; otherwise they move this list's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, so pressing it takes over
                // from any other playlist.
                if (audioService != null) {
                    // play the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio571691.this, audioService.getClass());
                    // The current index goes as is, -1 included when no track is current; a null
                    // playlist sends 0.
                    int trackNumber = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio571691.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without matching playback only the local cursor moves; nothing starts
                    // playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null,
                            Audio571691.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio571691.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio571691.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unexpected mode
                // leaves everything unchanged.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                boolean set = true;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        set = false;
                        break;
                }
                if (set) {
                    // The message follows the new mode and defaults to the off text.
                    int messageId = R.string.repeat_is_off;
                    switch (repeatMode) {
                        case OFF:
                            messageId = R.string.repeat_is_off;
                            break;
                        case ONE_TRACK:
                            messageId = R.string.repeating_current_song;
                            break;
                        case ALL_TRACKS:
                            messageId = R.string.repeating_all_songs;
                            break;
                    }
                    setRepeatMode(repeatMode, getString(messageId));
                }
            }
        }
    }

    /**
     * Acts on a long-press menu entry: the item id carries the row position and the group id the
     * action. onItemContextMenu adds groups 1 to 4 and 6; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 means no row position, so the base class handles it.
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:  // ringtone
                    if (ringtoneAllowed) {
                        // Sound setting first needs the system write-settings grant, then storage
                        // write; each step resumes the next through the stored request.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 2:  // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 3:  // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 4:  // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String playList = describeNowPlaying(item2);
                                // describeNowPlaying always returns formatted text, so the app
                                // name text is used only if that result has no characters.
                                if (playList.length() == 0) {
                                    playList = AppInfo.getName(this, listIndexSaved);
                                    playList = getString(R.string.listening_to, playList);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playList);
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
                case 6:  // track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // Stored before showDialog, because onPrepareDialog(3) reads it to
                            // start the lookup.
                            gettingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                case 15:  // play
                    playTrackAt(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:  // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act only when the service is playing this playlist
                        // and the row can play.
                        boolean samePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position));
                        if (samePlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio571691.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position);
                        if (samePlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio571691.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:  // cancel playing (pause and reset)
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position);
                        if (samePlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // Rewinds the playback and zeroes the cached progress for the row; a
                            // different playlist only has its cached progress reset, and only when
                            // the cache service is bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.urlAt(position), 0);
                            }
                            refresh = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // delete
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null) {
                            Intent intent;
                            // Without a bound cache service the delete goes as an intent;
                            // otherwise the service is called directly.
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item3.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item3.url);
                            }
                        }
                    }
                    break;
                case 11:  // download and play
                    if (playlist != null) {
                        Intent intent;
                        AudioItem item4 = playlist.getItem(position);
                        // Streams and items that cannot be cached are skipped.
                        if (item4 != null && item4.canCache() && !item4.source.isLive()) {
                            Playlist cachedPlaylist = playlist;
                            // Separate request codes keep the pending intents apart; with flags 0,
                            // an equal PendingIntent with the same code would be reused with its
                            // old extras.
                            int alarmId = IdGenerator.next();
                            String trackTitle = item4.title;
                            Intent audioIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null,
                                    Audio571691.this, AudioService.class);
                            audioIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                            if (cachedPlaylist != null) {
                                audioIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", cachedPlaylist.id);
                            }
                            audioIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio571691_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", trackTitle);
                            }
                            // the playlist has to be loaded before the track can be played
                            Intent loadIntent =
                                Audio571691_PlaylistManager.createLoadIntent(
                                    Audio571691.this, "Audio571691_playlist.json");
                            // The playlist-load intent travels inside the play intent, so the
                            // playlist can be loaded before the track is played.
                            audioIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio571691.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(Audio571691.this,
                                    alarmId, audioIntent, 0);
                            // The download is queued with the autoplay intent, directly on a bound
                            // cache service or through an intent otherwise.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item4.url, false, true, autoplayIntent);
                                } else {
                                    // create intent for AudioCacheService to auto play
                                    intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                        Audio571691.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item4.url);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:  // download
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);
                        // Same checks as download and play, but nothing is played when the
                        // download ends.
                        if (item4 != null && item4.canCache() && !item4.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item4.url);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // enqueue download
                                audioCacheService.download(item4.url);
                            }
                        }
                    }
                    break;
                case 13:  // cancel download
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item4 = playlist.getItem(position);
                        if (item4 != null) {
                            audioCacheService.cancelDownload(item4.url);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer; handled groups return true
                    // even when their checks stopped them.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Publishes the current playlist as the shared playlist, then starts the save job, which reads
     * it from there; the order matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.action.SAVE", null,
                Audio571691.this, Audio571691_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571691_playlist.json");
        Audio571691_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returning from the background, the last manager status decides: EXPANDED expands again from
     * resources, SAVED loads the file with a 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio571691_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    // Syncs the cache state of each playlist item with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it has to be assigned before
         * execute.
         */
        Audio571691 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean networkAvailable = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged record loses its flag when storage is unavailable or
                                // the file has gone.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued records are started again, except
                                // for streams and items that cannot be cached.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A record still marked as playing or streaming that is no
                                    // longer current here is set to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: the current record is left
                                        // alone and nothing counts as changed.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and downloaded-file checks run; no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or state was actually written;
                                // unchanged records leave the loop through continue.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only for a run that changed records
            // and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
