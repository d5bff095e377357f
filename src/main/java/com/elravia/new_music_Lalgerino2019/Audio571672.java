/*
 * An Android screen that lists the tracks of one playlist, plays them through a bound background
 * audio service, and mirrors that service in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. The playlist is either built at once from four parallel string-array
 * resources or, when those resources are expandable, loaded, expanded and saved by a separate
 * playlist manager service that answers with local broadcasts. onStart binds the audio service and
 * registers the receivers, and onStop undoes both, so every playback update arrives between those
 * two calls. Shuffle and repeat choices are read first from private shared preferences. Each row's
 * context menu opens a track details dialog (filled by background reader tasks), shares the track,
 * or sets it as a system sound once the storage and system-settings permissions are granted.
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

public class Audio571672 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared-preferences file that holds only the shuffle and repeat modes; the list scroll
     * position goes to the separate per-activity file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.elravia.new_music_Lalgerino2019.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Common prefix for the playlist manager's action names; the five broadcast actions built from
     * it below make up the intent filter that onStart registers for PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.elravia.new_music_Lalgerino2019.Audio571672.PlaylistManager.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    /**
     * PLAYLIST_FILE is the name sent with every load, save and expand request to the playlist
     * manager; the two cache names are handed to the cache service as soon as it connects.
     */
    private static final String PLAYLIST_FILE = "Audio571672_playlist.json";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_MERGE_FILE = "Audio571672_cache.dat";
    private static final String PLAYLIST_TITLE = "Audio";
    /**
     * Codes 1 to 3 go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each maps to one RingtoneManager sound type; 50 is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context menu group ids. Every entry's item id holds the track position, so
     * onContextItemSelected switches on the group to pick the action and reads the position from
     * the item id. These values live apart from the permission request codes even where the
     * numbers coincide.
     */
    private static final int CONTEXT_SUBMENU_TRACK = 6;
    private static final int CONTEXT_SUBMENU_SHARE = 4;
    private static final int CONTEXT_SUBMENU_RINGTONE = 1;
    private static final int CONTEXT_SUBMENU_NOTIFICATION = 2;
    private static final int CONTEXT_SUBMENU_ALARM = 3;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY_SAMPLE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_ZERO_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
    /**
     * Ids for the managed dialogs: showDialog creates each through onCreateDialog and fills or
     * starts it in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * playlistExpandable is true when the track resources must go through the playlist manager; it
     * survives recreation and decides whether onStop saves and onRestart reloads. autoPlayPending
     * asks for the first track to start once both the service and a playlist exist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * -1 means not yet chosen; onCreate replaces it, and it is passed to AppInfo.getName to build
     * the fallback share text.
     */
    int playerType = -1;

    // True if the activity is being destroyed to be re-created
    private boolean retainedInstance;
    private String statusText;                  // Status text set by audio service
    private TextView trackTitleView;            // Track title text view
    private TextView currentTimeView;           // Current time text view
    private TextView totalTimeView;             // Total time text view
    private ImageButton playButton;             // Play button
    private ImageButton pauseButton;            // Pause button
    private SeekBar seekBar;                    // Audio seek bar

    /**
     * refreshNeeded keeps the refresh item in the options menu; progressWhenReady records that the
     * refresh spinner was requested before the menu item existed, so onCreateOptionsMenu can show
     * it later.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    private MenuItem refreshMenuItem;
    private boolean titleBlinkVisible = false;

    /**
     * The pair stops onStart from binding twice and tells onStop whether unbindService is due;
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean bindPending = false;                    // True if waiting for service to bind
    private boolean serviceBound = false;                   // True if we are bound to the service
    private AudioService audioService;                      // Audio service instance
    private AudioServiceReceiver audioServiceReceiver;      // Audio service receiver

    /**
     * Set only by cacheServiceConnection. While it is null, download and delete requests are sent
     * to the cache service as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheConnection;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;           // Ringtone service receiver
    private boolean ringtoneAllowed = true;                 // True if setting ringtone is allowed
    private boolean notificationAllowed = true;             // True if setting notification is allowed
    private boolean alarmAllowed = true;                    // True if setting alarm is allowed
    private boolean shareAllowed = true;                    // True if share item is allowed
    private boolean shareInMenu = true;

    /**
     * Remember which sound type and which track position are waiting while a permission dialog or
     * the settings screen is open; pendingPermissionType receives the track position from the
     * context menu. -1 in either means nothing is pending, and every answer path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * The view and strings shown by the track details dialog: showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be rebuilt
     * after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is true while the details dialog is meant to be up. pendingItem is the
     * track whose details are being read, and trackInfoTask is the reader, cancelled with the
     * progress dialog or in onDestroy. lastBadHtml holds the last live stream URL that returned no
     * status, so it is not fetched again.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistReceiver;   // Playlist manager receiver
    private Playlist playlist;                          // Playlist
    private PlayerType playerMode = PlayerType.STREAM;  // Player mode
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both colours start as white with alpha 0xDF and are replaced by theme colours in
     * applyThemeColors; normalColor marks active controls and accentColor marks inactive
     * indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Created while the activity is constructed on the main thread, so runnables that background
     * task callbacks post here run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler uiHandler = new Handler();

    private static boolean enabledFlag = true;
    private static ThemeLookup themeLookup = new ThemeLookup();

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * whichever of onServiceConnected or refreshTrackList first sees both a playlist and the
     * service consumes it and resets it to -1.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder carries a reference to the service instance; the code allows for a null
            // result, so later steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so they match the service; the blinking time label
            // then resumes if the service is paused on this list.
            updateSeekBar();
            if (audioService != null && isPlayingThisList() &&
                    audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }

            // Three cases: a service with no tracks gets the local playlist without auto-start; a
            // service whose list matches the local one has its instance adopted, so screen and
            // service share one list object and the adapter is rebound to it; a service playing a
            // different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(list)) {
                    playlist = list;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                // An explicit track from the intent wins over the plain auto-play request, and
                // both are cleared so playback starts once. This runs only when a playlist already
                // exists; otherwise refreshTrackList handles it after loading.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn after binding because the mode getters can fall back to the
            // service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // The shared cache file is selected first, then loadAndMerge is called with this
            // screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILE);
            audioCacheService.loadAndMerge(CACHE_MERGE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the fields leaves later code to use the intent-based fallbacks.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused; resetTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * the loop ends by itself after pause or stop; updateSeekBar starts it again. A position of -1
     * shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Is audio service running?
            if (audioService != null) {
                // Is seek bar enabled?
                if (seekBar != null) {
                    // Update progress
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Update seek bar
                        seekBar.setProgress(position);
                        // Set current time text
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat event
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);     // Update after 1 sec (1000 ms)
                    }
                }
            }
        }
    };

    /**
     * The pending fields are set first because both the rationale dialog and the system permission
     * dialog answer later, and onRequestPermissionsResult reads the track position from
     * pendingPermissionType. When the permission is already granted, the sound is set at once. The
     * second argument is the track position, passed on as setTrackAsSound's track index.
     */
    private void requestStoragePermission(int requestCode, int audioType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = audioType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After a rationale, OK asks again with the stored request code, while Cancel, any
            // other button or dismissing the dialog clears the pending state, so a later answer
            // cannot act on a stale track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571672.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the sound type; for example REQUEST_ALARM_PERMISSION (3)
            // with track position 5 becomes setTrackAsSound(5, RingtoneManager.TYPE_ALARM).
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsSound(audioType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setTrackAsSound(audioType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setTrackAsSound(audioType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Moves the local playlist cursor, then checks through the adapter that a row exists at that
     * position; nothing further happens if it does not or if the service is missing. The whole
     * playlist goes to the service, and a play intent carrying the track index is sent with
     * startService, so the service is started and not only bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls. When already bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                // Start audio service
                bindPending = true;
                bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, track not a
     * live stream, and a ringtone only on a phone. The first failure shows a long toast and
     * returns. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioItem.source.isLive()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventAction() {
        // Lower-cases the playlist title and adds a suffix: "Audio" becomes "audio_event".
        return PLAYLIST_TITLE.toLowerCase() + "_event";
    }

    /**
     * The stored preference comes first; readRepeatPref falls back to OFF when nothing is stored,
     * so the playlist and service values are reached only when no preferences object is returned.
     * For example, with no stored value the result is OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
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
     * The normal colour marks an active repeat mode and the accent colour marks repeat off;
     * ONE_TRACK alone swaps in the repeat-one icon, and any other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for writing system settings, so it is treated
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        // Only PHONE_TYPE_NONE counts as a non-phone device; a missing TelephonyManager is treated
        // as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to label strings for messages; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(textId);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view cannot be found, because onSaveInstanceState
        // stores it and other methods compare it with the "no track" text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetTitleBlink() {
        // Works only once the current-time view has been cached; the label is left visible so a
        // stopped blink never hides it.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist. The service's list is
     * reshuffled only when it does not match the local one, so a matching list keeps its current
     * order. The choice is then stored with commit, which writes synchronously, and the optional
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !list.matches(playlist) : true)) {
                list.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_SHUFFLE_MODE, mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text on screen instead of
     * queueing a toast for each press.
     */
    private void showToast(String message) {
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

    /**
     * The service, the local playlist, the icon and the stored preference all receive the same
     * mode, so a later getRepeatMode call returns it whichever source it reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode; with no stored value the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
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

    /**
     * SHUFFLE keeps the current drawable and uses the normal colour; SEQUENTIAL and any other
     * value reset the drawable and use the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences p = getPrefs();
        // valueOf throws IllegalArgumentException for a string that is not a ShuffleMode name;
        // setShuffleMode stores mode.name(), so its own values read back cleanly.
        return p != null ? Playlist.ShuffleMode.valueOf(p.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences p = getPrefs();
        return p != null ? Playlist.RepeatMode.valueOf(p.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Places a playlist description (resource path, automatic expansion, current modes, class name
     * as id) in the manager's shared slot, then sends EXPAND with the ids of the four parallel
     * track arrays and asks for the result to be saved to PLAYLIST_FILE. The answer comes back as
     * an EXPANDED or ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio571672_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio571672/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571672_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571672_track_files);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571672_track_titles);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571672_track_descriptions);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571672_track_types);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager gets the list to save from its shared slot, so setCurrentPlaylist must come
        // before startService.
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.SAVE", null, this, Audio571672_PlaylistManager.class);
        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio571672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The first call creates the adapter with this activity as both click and context-menu
     * listener; later calls only swap in the playlist. The saved scroll position is then restored.
     * Any pending auto-play starts only if the service is ready, or paused on a different list;
     * for example, with autoPlayTrack 3 and the service paused on this same list, nothing plays
     * and autoPlayTrack still becomes -1.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio571672));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null) { return; }
        if (audioService == null) { return; }

        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isReady() || (audioService.isPaused() && !sameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isReady() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }
        } else {
            // With no auto-play request there is nothing more to do, so autoPlayPending is left
            // unchanged.
            return;
        }
        autoPlayPending = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a different list that does not match the new one, the
        // method returns before setPlaylist and the service keeps its list. If the service holds
        // no playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Chooses the track index for the new list: the service's own index if that
                    // slot still holds the service's current item, otherwise the current item's
                    // position in the new list, searched by item and then by URL. For example, a
                    // service index of -1 with its current item sixth in the new list gives index
                    // 5.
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
                    // An index that does not fit the new list, including -1, leaves the new list's
                    // cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service's list is the current local
                // list, so rows can show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is bound, a file name is given, and the file exists at
        // the path the cache service returns for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void hideRefreshAction() {
        // Collapsing the action view stops the spinner, and clearing progressWhenReady stops a
        // rebuilt menu from starting it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        // Without a menu item yet, only the request is recorded; onCreateOptionsMenu replays it
        // once the refresh item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private boolean isPlayingThisList() {
        // Compares lists with matches rather than identity, so a service that holds an equal copy
        // of the playlist still counts as playing this list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Updates seek bar
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        // Controls are live only when the service is on this list; otherwise everything resets to
        // zero, the play button and the "no track" title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Is audio service running?
            if (audioService != null && isPlayingThisList()) {
                // Enable seekbar
                seekBar.setEnabled(true);
                // Is a track loaded?
                if (audioService.hasTrack()) {
                    // Update track title
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no status text
                    // exists, or it still reads "no track", so an error or now-playing text is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Update current position text
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        // Update seek bar
                        seekBar.setProgress(position);
                        // Set current time text
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // Set total time text
                    int duration = audioService.getDuration();
                    // The service's duration also sets the seek bar maximum above, so progress and
                    // total are in the same units; -1 shows as "0:00".
                    positionText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(positionText);
                    // Start progress updater
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);     // Update after 1 sec (1000 ms)
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Updates audio service position when user moves slider
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves made by the user seek, and only while the service still plays
                        // this list; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Update play/pause buttons
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Disable play/pause buttons
                updatePlayButtons(false);
                // Reset text views
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Reset blink
                resetTitleBlink();
                // Rows are redrawn so no row keeps showing a playing state after the list stops
                // being the active one.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter !=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(final String html) {
        // A null URL counts as not new, so no remote fetch starts for it; a URL equal to the last
        // one that returned nothing is not new either.
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    private void showTrackInfo(final AudioItem requestedItem, final Result result) {
        // Task and pending item are cleared before the dialog is shown, so onSaveInstanceState no
        // longer stores a fetch in progress. The work is posted to uiHandler because it dismisses
        // and shows dialogs.
        trackInfoTask = null;
        pendingItem = null;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                String shoutcastText;
                // No result (null or the Result.none() instance, compared by identity) shows just
                // the track title with no status block.
                if (result == null || result == Result.none()) {
                    trackInfoTitle = requestedItem.title;
                    shoutcastText = "";
                } else {
                    // The title becomes the track title, a blank line and the stream title; for
                    // example "Radio" and "Song" give "Radio", an empty line, then "Song". The
                    // status block lists online state, current and limit listeners, peak, maximum
                    // listeners and bitrate, one per line.
                    final String LS = System.getProperty("line.separator");
                    trackInfoTitle = (result.getTitle().length() > 0 ? requestedItem.title + LS + LS+result.getTitle() : requestedItem.title);
                    shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+ LS
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)+ LS
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)+ LS
                            + getString(R.string.metadata_max_listeners, result.maxListeners)+ LS
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year come from the track's tags; onPrepareDialog hides a
                // section without them.
                trackInfoArtist = requestedItem.artist;
                trackInfoAlbum = requestedItem.album;
                trackInfoYear = requestedItem.year;
                trackInfoDescription = requestedItem.description;
                // Scroll resets to the top because the dialog now shows a different track.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A stream whose status page could not be read is not asked again.
                if (result == Result.none() && requestedItem.source.isLive()) {
                    lastBadHtml = requestedItem.url;
                }
            }
        };
        if (uiHandler != null) {
            uiHandler.post(runnable);
        }
    }

    private String buildListeningText(AudioItem item) {
        // Builds a share sentence from the item's metadata, for example title "A", no album,
        // artist "B", year "2001" and URL "u" give "A (B, 2001) u". Without a title, only the URL
        // is used. The result is always wrapped in the listening_to string, even when empty.
        String listeningText = "";
        if (item != null) {
            // See if we can build a string for the metadata
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", "+artist;
                        }
                        if (haveYear) {
                            title += ", "+year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", "+year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                listeningText = title;
                // The URL is added only when the item reports having one.
                if (item.hasUrl()) {
                    if (listeningText.length() >0) {
                        listeningText += ' ';
                    }
                    listeningText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                listeningText = item.url;
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playing counts only when the service is on this list, and exactly one of the play and
        // pause buttons is visible at a time.
        isPlaying = (isPlaying && isPlayingThisList());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons, so it must switch on the button argument;
        // cancelling calls the separate cancel listener.
        android.support.v7.app.AlertDialog deleteDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        deleteDialog.show();
    }

    // Updates menu item checks before the menu is shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle/repeat selection
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat radio items from the current modes each time the menu
        // opens, so they reflect changes made through the indicator buttons.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id;
                // A mode with no matching item falls back to the "off" entry.
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Called when an options item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Return if options item handled
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position before expanding, so refreshTrackList can scroll
            // back to it once the new list arrives.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Handled
                itemHandled = true;
                break;
            case R.id.share: {
                String listeningText = "";
                // The service's current track title and URL are preferred; a title equal to the
                // "no track" text is left out, leaving only the URL. Without a service track, the
                // local playlist's current item is described instead, and with neither, the app
                // name fills the sentence.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (listeningText.length() >0) {
                            listeningText += ' ';
                        }
                        listeningText += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    listeningText = buildListeningText(item1);
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getName(this, playerType));
                }
                // Send share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                // Handled
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries act only when a playlist exists; otherwise the item counts as
                // unhandled and goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            default:
                // Let superclass handle event
        }
        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    // Called when context menu is created
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemId) {
        // Builds no menu for a missing playlist or a position outside it. Every entry gets the
        // track position as its item id and its action as the group id, which
        // onContextItemSelected relies on.
        if (playlist == null || !playlist.isValidIndex(itemId)) { return; }

        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_SUBMENU_TRACK, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setTrackAsSound.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(CONTEXT_SUBMENU_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_SUBMENU_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_SUBMENU_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_SUBMENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    // Called when a context item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is left to the base class; every other item id is read as the track position.
        switch (item.getItemId()) {
            case -1: {
                return super.onContextItemSelected(item);
            }
        }
        int trackPosition = item.getItemId();
        switch (item.getGroupId()) {
            // Storing the track and showing the progress dialog is all that happens here;
            // onPrepareDialog starts the background reader for pendingItem.
            case CONTEXT_SUBMENU_TRACK: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case CONTEXT_SUBMENU_RINGTONE: {
                // When the system-settings permission is missing, that screen is requested first;
                // onActivityResult then moves on to the storage permission with the same request
                // code and track.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE_PERMISSION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackPosition);
                    }
                }
                break;
            }
            case CONTEXT_SUBMENU_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
                    }
                }
                break;
            }
            case CONTEXT_SUBMENU_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_PERMISSION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackPosition);
                    }
                }
                break;
            }
            case CONTEXT_SUBMENU_SHARE: {
                if (shareAllowed) {
                    String message = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null) {
                            message = buildListeningText(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, playerType));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the service is playing this list and the playlist
                // says the track can play.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            case CONTEXT_MENU_PLAY_STREAM:
            case CONTEXT_MENU_PLAY_SAMPLE: {
                playTrackAt(trackPosition);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            // Live streams, tracks that cannot be cached and a missing playlist are skipped.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null) { break; }

                AudioItem audioItem = playlist.getItem(trackPosition);
                if (audioItem == null || !audioItem.canCache() || audioItem.source.isLive()) {
                    break;
                }
                // Builds a play intent for AudioService carrying the track index, player type,
                // playlist id, manager prefix and title, plus a nested PendingIntent that loads
                // PLAYLIST_FILE. The platform treats PendingIntents that differ only in extras as
                // the same, so each takes its own request code from IdGenerator.next().
                final int pendingIntentId = IdGenerator.next();
                final Playlist playlistCopy = playlist;
                final String probablyTrueTitle = audioItem.title;
                Intent pendingTask = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);
                pendingTask.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackPosition);
                pendingTask.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                if (playlistCopy != null) {
                    pendingTask.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", playlistCopy.id);
                }
                pendingTask.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio571672_PlaylistManager.getActionPrefix());
                if (probablyTrueTitle != null && !probablyTrueTitle.isEmpty()) {
                    pendingTask.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", probablyTrueTitle);
                }

                Intent loadIntent = Audio571672_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                pendingTask.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                PendingIntent downloadAndPlay = PendingIntent
                        .getService(this, pendingIntentId, pendingTask, 0);

                if (downloadAndPlay == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // The ready PendingIntent goes straight to a bound cache service, otherwise inside
                // a DOWNLOAD intent with autoplay on.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.url, false, true, downloadAndPlay);
                } else {
                    Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", downloadAndPlay);
                    startService(downloadIntent);
                }
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
                        // Same download request without the play step, sent by intent when the
                        // cache service is not bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", currentItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_ZERO_PLAYBACK_POSITION: {
                // On the active list the service seeks to 0 and the stored progress is reset; on
                // another list only the stored progress is reset, which needs the bound cache
                // service. Rows are redrawn only when something changed.
                boolean playZero = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
                        }
                        playZero = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
                        playZero = true;
                    }
                    if (playZero) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the activity classes from the string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Perform activity initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub, wires every transport button to onClick, prepares the track
        // list, restores saved state, then starts getting a playlist. The track list view must
        // exist, because it is used without a null check.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571672_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Get pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        // Get prev button
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // Get next button
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (playerType == -1) {
            playerType = AppInfo.getDefaultColor(this);
        }

        boolean showingInfo = false;
        // Restores the details dialog fields, the stream URL that had no status, any fetch in
        // progress and the refresh flags; a restored pendingItem counts as the dialog being shown.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file with a
        // 24-hour (86400000 ms) maximum age, or 0 while a details dialog is up; a non-expandable
        // list is built from resources here and shown at once. While the manager is busy, only the
        // flags and spinner are set up.
        if (!Audio571672_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio571672_track_types, R.array.Audio571672_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = showingTrackInfo || showingInfo ? 0L : 86400000L;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio571672/playlist_4";
                Playlist.Builder resourceExpander = expander
                        .withResources(this, R.array.Audio571672_track_files,
                                R.array.Audio571672_track_titles,
                                R.array.Audio571672_track_descriptions,
                                R.array.Audio571672_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio571672_track_types, R.array.Audio571672_track_files);
            }
            if (Audio571672_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Fix volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * -1 means the colours come from the toolbar theme: its primary colour becomes normalColor and
     * its secondary (falling back to normal) becomes accentColor. When no theme is found,
     * normalColor keeps its previous value. Transport buttons and texts use the normal colour; the
     * shuffle and repeat indicators use the accent colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, resId));
                normalColor = swatchColor;
            }
        } else {
            normalColor = swatchColor;
        }
        accentColor = normalColor;
        int resId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, resId), normalColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView !=null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView !=null) {
            textView.setTextColor(normalColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView otherText = (TextView) findViewById(R.id.time_total);
        if (otherText != null) {
            otherText.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // A real swatch also paints the controls bar background; the default colour is passed on
        // for the controls either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsBlock = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBlock != null ) {
                controlsBlock.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load PLAYLIST_FILE with the given maximum age in milliseconds.
        // PlaylistManagerReceiver handles LOADED by adopting the manager's list and NOT_LOADED by
        // starting a fresh expansion.
        Intent refreshIntent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.LOAD", null, this, Audio571672_PlaylistManager.class);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        refreshIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(refreshIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning to the screen restores the
        // same rows.
        saveListPosition();
        // Clear retained instance flag
        retainedInstance = false;
    }

    private void restoreListPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (trackLayoutManager != null) {
            // The first fully visible row is stored; RecyclerView.NO_POSITION (-1), for example
            // while the list is empty, is stored as 0.
            int top = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Perform activity cleanup
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio571672_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone service receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist manager service receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Reset track title text view
        trackTitleView = null;
        // Reset seek bar
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running details reader is cancelled so its callback does not run after the screen is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // BIND_AUTO_CREATE creates the audio service when needed. Receivers are registered on
        // every start because onStop removes them, and the null checks avoid registering twice.
        // updateSeekBar shows the disabled state until the connection callback refreshes it.
        super.onStart();
        // Get player type from preferences
        playerMode = PodcastPreferences.getPlayerType(this);
        // Start and bind to audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent audioServiceIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Register playlist manager service receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts it at the list's current index (0
        // without a list). Previous and next go to the service when it plays this list; otherwise
        // they only move the local cursor and redraw the rows.
        if (view == null) { return; }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisList()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter !=null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisList()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter !=null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes and shows which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its icon when shareInMenu is set, and
        // removed otherwise. The refresh item is kept and remembered only when a refresh is
        // possible, and a spinner request made before the menu existed is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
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
    protected boolean isParentReachable() {
        // Returns whether the theme lookup reports "material" for this activity.
        return themeLookup.matches(this, "material");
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
    protected Dialog onCreateDialog(int id) {
        // Details dialog: OK or cancel clears showingTrackInfo, so the dialog is not rebuilt after
        // recreation. Progress dialog: cancelling stops the reader, clears the pending track and
        // removes the dialog, so the next request creates and prepares it again.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For details, each section (heading, divider
        // and text) is shown only when its text is non-empty and hidden as a group otherwise. For
        // progress, the reader for pendingItem starts here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0 /* x */, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Without a track to read, the dialog only shows an error toast.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Internal error occurred getting track info");
                            }
                        });
                    }
                    return;
                }
                final AudioItem requestedItem = pendingItem;
                // For a live stream, a URL that already returned no status is answered at once
                // with Result.none(); otherwise a remote reader fetches the status for that URL.
                if (requestedItem.source.isLive()) {
                    final String requestedUrl = requestedItem.url;
                    if (!isNewHtml(requestedUrl)) {
                        showTrackInfo(requestedItem, Result.none());
                        return;
                    }
                    pendingItem = requestedItem;

                    final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onFinished(AudioItem item, Result result) {
                            showTrackInfo(requestedItem, result);
                        }
                    };
                    // We have to go to the web
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    final String[] array = { requestedUrl };
                    remoteTask.execute(array);
                    return;
                }

                pendingItem = requestedItem;
                // For local tracks, the callback merges the tags the reader found into the
                // requested item before showing them.
                final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onFinished(AudioItem item, Result result) {
                        showTrackInfo(requestedItem.withTags(item), result);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        final String url = requestedItem.url;
                        final String relPath = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and URL "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3". If the asset cannot be opened, the task
                        // and pending track are cleared and the progress dialog is removed with a
                        // toast.
                        final String path = relPath != null && !"".equals(relPath) ? relPath + "/" + url : url;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        final AssetFileDescriptor[] arr = { afd };
                        assetTask.execute(arr);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showToast("Could not get track info for track: "+requestedItem.title);
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are read by the file reader from their URL.
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    trackInfoTask = fileTask;
                    final String[] array = { requestedItem.url };
                    fileTask.execute(array);
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        // The screen layout is set here for the base activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the system write-settings screen, the stored storage-permission
        // request continues if the grant was given; otherwise the pending track is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Opens the system screen that grants this package permission to write system settings; the
     * answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex) {
        pendingRequestCode = requestId;
        pendingPermissionType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one permission is ever requested, so only the first result is checked. The pending
        // values are cleared after every answer, including denials and codes passed to the base
        // class.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The details dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored value is kept in the field.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set retained instance flag
        retainedInstance = true;
        // Marks that the activity is being destroyed only to be recreated; onPause clears the
        // mark.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed. Flags are kept only for files that exist while pinned downloads are enabled,
     * downloaded entries gain a flag or drop back to NONE, and the loop checks isCancelled on
     * every track so cancelling in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio571672 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean pinnedDownloads = CacheSettings.isCacheEnabled();
            boolean downloadOnQueue = CacheSettings.isAutoDownload();
            boolean itemChanged = false;
            if (activity.audioService != null) {
                boolean isSameListPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                // When another list is playing, an empty item stands in for the current item, so
                // no track of this list is treated as playing.
                AudioItem currentPlaying = isSameListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                for (int ix = 0, last = activity.playlist.size() - 1; ix <= last && !isCancelled(); ix++) {
                    AudioItem item = activity.playlist.getItem(ix);
                    if (item == null) {
                        continue;
                    }

                    String url = item.url;
                    boolean samePlaying = item.isSameAs(currentPlaying);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.flagged) {
                            if (!(pinnedDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                activity.audioCacheService.setItemFlag(url, false);
                                itemChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (pinnedDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            itemChanged = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are downloaded when auto-download is on, except live
                        // streams and tracks that cannot be cached; playing or streaming marks
                        // left on tracks that are not the current one are turned into STOPPED.
                        if (downloadOnQueue && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.canCache() && !item.source.isLive()) {
                                activity.audioCacheService.download(item.url);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)) {
                            if (!isSameListPlaying || !samePlaying) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }
                    }
                    // The current track of this list gets STREAMING or PLAYING while the service
                    // plays, or PAUSED while it is paused.
                    if (isSameListPlaying && samePlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }
                            itemChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            itemChanged = true;
                        }
                    }
                }
            } else {
                // Without the audio service, no track can be playing, so only the flag and
                // download states are reconciled.
                for (int ix = 0, last = activity.playlist.size() - 1; ix <= last && !isCancelled(); ix++) {
                    AudioItem item = activity.playlist.getItem(ix);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.flagged) {
                            boolean downloadedFile = pinnedDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!downloadedFile) {
                                activity.audioCacheService.setItemFlag(url, false);
                                itemChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (pinnedDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected void onPostExecute(final Object object) {
            // Rows are redrawn only for a Boolean true result when the task was not cancelled.
            boolean refresh = false;
            if (object instanceof Boolean) {
                refresh = (boolean) object;
            }
            if (!isCancelled() && refresh && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this list. The STATE extra
            // must name an AudioService.PlaybackState constant, or valueOf throws.
            String action = intent.getAction();
            if (!isPlayingThisList()) { return; }

            // Check action
            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                // Get playback state
                String playbackState = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // Update UI
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing means a new track: the title updates, pause shows, and progress
                    // and time reset to zero.
                    case Preparing: {
                        // Track changed
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        // Reset progress bar and time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already reads "no track".
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after each state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter !=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Set current time text
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // Check for null text
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                // Show playback track text
                setTrackTitle(nowPlayingText);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                // Get error message
                String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                // An error message replaces the track title until the next title update.
                if (errorMessage != null) {
                    // Show track error in title
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Ringtone service receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the ringtone-set and the error broadcast are received without further action
            if (!"com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Playlist manager service receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // seedService is worked out before the local playlist is replaced, so it compares the
            // service's list with the old local one. The manager's list is then adopted, the
            // stored modes are applied, and the list goes to the service, screen and icons; the
            // list is saved back, and the service is re-seeded when it held nothing or the old
            // list.
            String action = intent.getAction();
            if (ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean seedService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist staticList = Audio571672_PlaylistManager.getCurrentPlaylist();
                if (staticList != null) {
                    playlist = staticList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (seedService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The controls are refreshed and the blink restarts when the service is paused
                    // on the newly adopted list.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisList() &&
                            audioService.getState() == AudioService.PlaybackState.Paused
                            && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if (ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A saved file that could not be used leads to a fresh expansion from the
                // resources.
                expandPlaylist();
            } else if (ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as for a loaded list, without saving, since the expand request
                // already asked the manager to save; the spinner stops either way.
                boolean seedService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist staticList = Audio571672_PlaylistManager.getCurrentPlaylist();
                if (staticList != null) {
                    playlist = staticList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (seedService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!ACTION_BROADCAST_PLAYLIST_SAVED.equals(action)
                    && ACTION_BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Of the error statuses, only a failed expansion stops the spinner; the status
                // string must name a PlaylistStatus constant, or valueOf throws.
                String statusCode = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // For an expandable list, the manager's last status decides the step on return: EXPANDED
        // starts a new expansion, and SAVED loads the file with a 24-hour (86400000 ms) maximum
        // age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

}
