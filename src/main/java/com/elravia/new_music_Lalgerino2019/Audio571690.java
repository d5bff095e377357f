/*
 * Runs an audio playlist screen. The playlist is either built straight from resource arrays or
 * loaded and expanded by the playlist manager service, then listed in a RecyclerView. A control
 * bar of seek bar, times, title, play/pause and shuffle/repeat indicators mirrors the bound
 * AudioService. Requests go out as service intents, and answers come back as local broadcasts to
 * receivers that onStart registers and onStop removes, together with the service binding. When the
 * service connects, the activity and the service settle on one playlist and any pending auto-play
 * runs. Context-menu actions set sounds, share text, manage cached downloads or show track info in
 * dialogs whose state survives recreation.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows; refreshList passes this activity in all three roles when
 * it creates the adapter.
 */
public class Audio571690 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether this activity
     * matches "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeLookup navigationHelper = new AndromoActivity.ThemeLookup();

    /**
     * Set from onToolbarSwatchReady and painted as the background of the music controls bar; it
     * stays unset while the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a real title should replace it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service is reached through cacheConnection; while audioCacheService is null, the
     * context-menu cache actions fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference so that no result is
     * applied after the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog and showInfoSection fill it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold the text shown in the info dialog. They are written under
     * matching bundle keys in onSaveInstanceState and read back in onCreate, so an open dialog
     * reappears with the same content and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog starts a task for it, and a finishing or cancelled task clears it. It is
     * saved as "GettingTrackInfo" so a restored activity knows a lookup was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; cancelling the progress dialog and onDestroy both cancel it with
     * interrupt and drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose status lookup came back as Result.none(). It is volatile
     * because the task callback and the main thread both touch it, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. It chooses between
     * loading and building in onCreate, triggers a save in onStop, and a reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played the next time the service connects or the list is refreshed,
     * and then the flag is cleared; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view shows progress; it is null before the menu exists
     * and when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu applies it once
     * refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * carried in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK button and cancel clear
     * it, and it is saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected adopts a matching service playlist, this
     * can be the very object the service plays from, so index and mode changes reach both.
     */
    private Playlist playlist;
    private AudioCacheApi serviceWatcher;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate fills it from AppInfo.getDefaultColor, and it is passed to
     * AppInfo.getName when share text falls back to the app name.
     */
    int themeIndex = -1;

    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and list position. They are
     * kept across the permission dialog and the write-settings screen, and reset to -1 whenever
     * the flow ends or is declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces both from the toolbar theme or the swatch
     * color before the controls are tinted.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindPending is set when bindService is called, and onStart binds only when both flags are
     * false, so each start makes at most one bind. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate the ringtone, notification and alarm context-menu entries, the share entry,
     * and the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the activity's looper; task callbacks use it to
     * run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either by onServiceConnected or by refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the reference held in the binder; its get() can yield null,
            // which the checks below guard.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is brought up to date first, so the controls show the service's
            // position and title before any playlist handover.
            updateSeekBar();
            isSeekLoggingEnabled();
            // A service that is paused on this same playlist makes the current time blink straight
            // away, matching what a Paused broadcast would do.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // When the service already holds a non-empty playlist that matches ours, its object is
            // adopted so both sides share current index, modes and state, and the adapter is
            // switched to it. An empty or missing service playlist is given ours instead. A
            // non-empty one that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(isAutoRefreshEnabled());
                        isAutoRefreshEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(isAutoRefreshEnabled());
                }
                isAutoRefreshEnabled();

                // An explicit track from the intent takes priority over autoPlayPending. Both are
                // cleared afterwards so the start happens only once, even if the service
                // reconnects later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder, then selects "audio_cache.dat" before
            // merging "Audio571690_cache.dat" into it, so the merge lands in the selected file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio571690_cache.dat");
            isAutoRefreshEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and the watcher are dropped; audioCacheService itself
            // keeps its last value.
            cacheServiceBound = false;
            serviceWatcher = null;
            isAutoRefreshEnabled();
        }
    };

    /**
     * BlinkTimer runs this on its own schedule. Each tick flips the current-time label's
     * visibility, so with blinkVisible false the first tick hides the label and the next shows it.
     * stopBlink restores the label to visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself every 1000 ms
     * only while the service is playing. A pause or stop therefore ends the loop, and
     * updateSeekBar or the Playing broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosCurrent = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads "0:00"
                    // rather than a formatted negative time.
                    if (seekPosCurrent != -1) {
                        seekBar.setProgress(seekPosCurrent);
                        setCurrentTimeText(formatTime(seekPosCurrent));
                    }
                    else {
                        seekBar.setProgress(seekPosCurrent);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share line for one item. A title is followed by its non-empty album, artist and
     * year in brackets, then by the url if it has one. With title "Song", album "A", artist "B",
     * empty year and url "u", the result is "Song (A, B) u". Without a title, the url alone is
     * used. A null item, or one with neither title nor url, passes an empty string to the
     * listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which parts exist: album alone gives "(A)", artist and
                // year give "(B, 1999)", and year alone gives "(1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasUrl()) {
                    // The title is non-empty at this point, so the url is always separated from it
                    // by one space.
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                result = itemTitle;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point for setting a sound once write-settings is allowed. The type doubles as the
     * permission request code, so onRequestPermissionsResult can tell 1, 2 and 3 apart. Without
     * storage permission it either explains first or asks directly. With permission it sets the
     * sound at once and clears the pending values.
     */
    private void setSoundWithPermission(int soundType, int trackPosition) {
        pendingPermissionCode = soundType;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog reads pendingPermissionCode when OK is pressed, so the
                // value stored above must stay untouched until then. Cancel, any other button, or
                // dismissing the dialog clears both pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571690.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Maps the type code onto the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm. Any other code sets nothing but still clears the pending values.
            switch (soundType) {
                case 1: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 86400000 (one day) or 0, and onRestart passes one
     * day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.LOAD",
                null, this, Audio571690_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571690_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Result.none() is compared by identity and means no server data; then only the title and
     * description are shown. With data, the server name goes under the title after a blank line,
     * so "Radio" and "Server" become "Radio", two line separators, then "Server". Artist, album
     * and year are cleared, so those sections are hidden.
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, Result result) {
        String shoutcastText;
        if (result != null && result != Result.none()) {
            // The platform line separator joins the title parts and each status line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + result.getTitle()
                    : audioItem.title;
            // Five status lines are built in order: online or offline, current listeners against
            // the limit, peak listeners, maximum listeners, and bitrate, each from the matching
            // Result field.
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.listenerLimit))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the lookup task's callback. The task and pending item are dropped at once, and
     * the dialog work is posted to the handler so it runs on the activity's looper: the progress
     * dialog is removed before the info dialog is filled and shown from the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final Result result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status page could not be read is not asked again.
                    if (result == Result.none()) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is showing and only tints it with the active color. SEQUENTIAL
     * and any other mode reset the shuffle icon and tint it with the inactive color; the default
     * case returns after tinting, so it skips the shared tint below.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    shuffleColor = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the activity's playlist, and shuffling reorders it. The service's
     * playlist gets the same mode but is shuffled separately only when there is no activity
     * playlist or hasSameTracks reports different tracks, so the same track list is not shuffled
     * twice. The mode name is stored under "PLAYLIST_MODE", where readShufflePref reads it back,
     * and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Each repeat mode has its own icon: the single-track icon for ONE_TRACK and the plain one
     * otherwise. The active tint marks ONE_TRACK and ALL_TRACKS, and the inactive tint marks OFF.
     * Unknown modes take the plain icon and the inactive tint, then return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity playlist, updates the indicator, and stores
     * the name under "REPEAT_MODE" for readRepeatPref. Menu callers pass null so no toast appears;
     * the indicator click passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it must switch on which; dismissing with back
        // or a touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when the service is playing and holds this activity's playlist, so a
     * service playing another list leaves Play visible here. The button references are looked up
     * lazily because onStop and inflation timing can leave them unset.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isSeekBarRefreshEnabled() {
        return true;
    }

    /**
     * Needs a bound cache service and a non-empty key. It then checks on disk whether the path the
     * service gives for that key exists, and CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileKey) {
        return audioCacheService != null && fileKey != null && fileKey.length() > 0
                && new File(audioCacheService.getFilePath(fileKey)).exists();
    }

    /**
     * A null url counts as not new, and a url equal to lastBadHtml is not new either, so
     * onPrepareDialog skips the status lookup for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Records the pending type and position, then on OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult picks the flow up again there, while
     * Cancel or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackPosition) {
        pendingPermissionCode = soundType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /** Hands the freshly loaded playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds newPlaylist itself, no index is remapped.
                // Otherwise the service must hold the same playlist as newPlaylist; if it does
                // not, it keeps what it has and nothing is handed over.
                if (!servicePlaylist.isSame(newPlaylist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // actually on. Otherwise the current item is searched in the new playlist by
                    // item and then by url. For example, a service at index 2 whose item sits at
                    // index 5 of the new list gives 5, and a search that finds nothing gives -1.
                    // An invalid result leaves the new list's index as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(serviceTrack.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the handed-over playlist reports the service's
                // real state rather than its loaded one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created once and reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color; any other value is used as the
     * active color directly. If the theme cannot be resolved, -1 leaves the previous active color
     * in place. The inactive color starts equal to the active one and is replaced by the theme's
     * secondary color when the theme resolves. All control icons and time labels are then tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, themeResId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, themeResId),
                    activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and a phone service when the type is ringtone, each failure giving its own toast. On
     * success the item, the playlist folder and the type go to SetRingtoneService, whose result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackPosition, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition)
                        ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(soundType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service exists. The service gets this playlist with auto start off and a PLAY intent
     * carrying the index. The cached title view is dropped so the next title lookup finds the view
     * again. When not yet bound, it binds and leaves the seek bar update to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isAutoRefreshEnabled() {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventKey() {
        String result = "Audio";
        result = result.toLowerCase() + "_event";
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return result;
    }

    /**
     * statusText is updated even when no title view exists, so the saved bundle and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist description with the fixed name, the current shuffle and repeat
     * modes, and this class's name as id. It hands that description to the manager before starting
     * the EXPAND request with the four resource arrays and the playlist file name. The manager is
     * asked to save after expanding, and the result arrives as PLAYLIST_EXPANDED while progress
     * shows in the refresh item.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio571690_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio571690/playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571690_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571690_track_files);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571690_track_titles);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571690_track_descriptions);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571690_track_types);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571690_playlist.json");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on the first call and only re-pointed at the playlist afterwards,
     * then the saved scroll position is restored. Auto-play then runs only when the service is
     * ready, or paused on a different playlist. For example, a service paused on this same
     * playlist with autoPlayTrack 4 plays nothing, yet autoPlayTrack is still cleared to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio571690));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns here, before the flag reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-wide preferences for the playback modes, kept apart from the activity-private
     * preferences that hold the scroll position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatPref falls back to OFF for a missing key, so the playlist, service and OFF
     * fallbacks are reached only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Mirrors getRepeatMode: the stored preference first, then the playlist's mode, the service's
     * mode, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not one of the enum names, so
     * only names written by setRepeatMode should be stored under this key.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences preferences = getAppPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences preferences = getAppPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index stored under "listIndex" in the activity's own preferences, defaulting
     * to the top (0).
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * playback state name and current track. It is called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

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
     * "Playing" here means the service holds a playlist matching this one; it says nothing about
     * whether audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Treated as true when there is no TelephonyManager; only a reported PHONE_TYPE_NONE gives
     * false, and that false blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view expands at once. Otherwise the request is
     * remembered in startProgressWhenReady and onCreateOptionsMenu shows it.
     */
    private void showRefreshProgress() {
        boolean delay = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Collapses the action view if it exists and cancels any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up each time because onStop nulls it. With the service on this
     * playlist, the bar is enabled and filled from the service and the progress loop starts while
     * playing. Otherwise everything resets to "0:00", the no_track title and a stopped blink, and
     * the list redraws.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no cached view exists, no
                    // status text is set, or the label still shows no_track; text from a
                    // now-playing broadcast is therefore kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosCurrent = audioService.getPosition();
                    String timeCurrent;
                    if (seekPosCurrent != -1) {
                        seekBar.setProgress(seekPosCurrent);
                        timeCurrent = TimeFormatter.format(seekPosCurrent);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeCurrent = "0:00";
                    }
                    setCurrentTimeText(timeCurrent);

                    int trackDuration = audioService.getDuration();
                    setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags act, and they seek the service only while it plays this
                // playlist. The time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            // This branch covers no service, or a service playing some other playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is started, so the service
     * saves this activity's current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.SAVE",
                null, this, Audio571690_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571690_playlist.json");
        Audio571690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlink() {
        // Stopping requires the time view, and it leaves the label visible whatever phase the
        // blink was in.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the list position and its group carries the action, and
        // onContextItemSelected reads both back. The info entry appears only when the item exists,
        // and the ringtone entry only on devices with a phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571690_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when navigationHelper matches this activity
        // against "material".
        return navigationHelper.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, the storage permission step runs next; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the current playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws to show the new selection, and
                // a missing playlist gives a toast.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, taking the current
                // mode from getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onItemContextMenu; an id equal to NO_POSITION (-1)
        // belongs to some other menu and goes to super.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog for id 3 then
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Groups 1 to 3 set a sound of the matching type. With write-settings allowed they go
            // straight to the storage permission step; otherwise the settings request comes first.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Share text comes from the item. An empty result falls back to
                            // listening_to with the app name.
                            String shareText = buildListeningText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-then-play for a cacheable, non-live item. A PLAY intent with the position,
            // player type, playlist id, manager prefix, optional title and a PendingIntent for
            // reloading the playlist is wrapped in a PendingIntent. The cache service fires it
            // when the download completes. Two separate IdGenerator request codes keep the reload
            // and play PendingIntents apart.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.canCache() && !selectedItem.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571690_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio571690_PlaylistManager.createLoadIntent(this,
                                "Audio571690_playlist.json");
                        playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent carries the url, the autoplay flag and the
                            // PendingIntent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.url, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with autoplay false; it is skipped for items that cannot be cached or
            // are live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.canCache() && !selectedItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(selectedItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                logEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and the position is
                // playable, and they switch off auto start before sending the action.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.canPlay(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.canPlay(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            // Resets stored progress to 0 for the item's url. When the service plays this playlist
            // and the position is playable, the service also seeks to 0. Without that, only the
            // cache entry changes, and only if the cache service is bound. The list redraws when
            // something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the item's cached file, directly through the bound cache service or with a
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (logEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571690_activity_title);
        // The controls stub is inflated into the layout; if inflation yields nothing the stub is
        // hidden. Every control below is looked up after this step because the views only exist
        // once it has run.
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
        // The recycler is found without a null check, so the layout must contain R.id.recycler;
        // later methods use it the same way.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // On recreation the info dialog state, status text and refresh flags come back from the
        // bundle. A saved pending item means a lookup was under way, which also counts as track
        // info pending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // "AutoPlayTrack" is read on every creation, so a recreated activity whose launching
        // intent carries it queues the same track again.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from file, while a fixed one is
        // built straight from the four resource arrays with the stored modes and shown at once. If
        // the manager is busy, its broadcast will deliver the playlist, so only the flags and
        // progress are set.
        if (!Audio571690_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571690_track_types,
                    R.array.Audio571690_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a cached playlist up to one day old is accepted unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio571690/playlist_20";
                Playlist.Builder loaded = expander.withResources(this, R.array.Audio571690_track_files,
                        R.array.Audio571690_track_titles,
                        R.array.Audio571690_track_descriptions,
                        R.array.Audio571690_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // Without a bundle the expandable flag is worked out from resources; with one, the
            // restored value stands.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio571690_track_types, R.array.Audio571690_track_files);
            }
            if (Audio571690_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info in the inflated view; OK and cancel both clear
            // showingTrackInfo so it is not restored later. Its contents are filled in
            // onPrepareDialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it cancels
            // the task, clears the pending item and removes the dialog so it is rebuilt fresh next
            // time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the action bar with its icon, or removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is applied now. Otherwise refreshItem is nulled so the progress
        // helpers do nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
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
        // The task is cancelled and references dropped so no callback runs dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionHandled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can return to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat menu entries are handled only when a playlist exists; otherwise they fall
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                    break;
                }
                selectionHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                    break;
                }
                selectionHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                    break;
                }
                selectionHandled = false;
                break;
            }
            case R.id.share: {
                String title = "";
                // With a current service track, the text is its listening_to title, unless that
                // title is empty or no_track, followed by the item's url. Without one, the
                // playlist's current item is used via buildListeningText, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, themeIndex))
                        : title;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                selectionHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle entries apply the mode but still report unhandled, so super also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                selectionHandled = true;
                break;
            }
            default: {
                selectionHandled = false;
                break;
            }
        }
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the info dialog. An empty title shows track_has_no_title, and each of artist,
            // album, year and status is hidden when empty. The description scroll offset is
            // applied in a posted runnable, after the view has laid out its text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Live streams query the stream's status page, unless the url equals lastBadHtml, in
            // which case Result.none() is shown directly. Other items read embedded tags, from an
            // asset file descriptor for assets or from the url otherwise. With no pending item the
            // progress dialog is removed.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLive()) {
                    // A uri equal to lastBadHtml is not queried again; its info is shown from
                    // Result.none().
                    if (isNewHtml(infoItem.url)) {
                        pendingInfoItem = infoItem;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public void onFinished(AudioItem item, Result result) {
                                showTrackInfo(infoItem, result);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {infoItem.url});
                        return;
                    }
                    showTrackInfo(infoItem, Result.none());
                    return;
                }
                pendingInfoItem = infoItem;
                // Shared by the asset and file lookups. It clears the task state, fills the dialog
                // from the found tags and the playlist's own title and description, and swaps the
                // progress dialog for the info dialog.
                TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
                    @Override
                    public void onFinished(AudioItem found, Result result) {
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        // The playlist title stands; the tags give album, artist and year.
                        trackInfoTitle = infoItem.title;
                        trackInfoAlbum = found.album;
                        trackInfoArtist = found.artist;
                        trackInfoYear = found.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = infoItem.description;
                        trackInfoScrollY = 0;
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = infoItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "music"
                        // with url "a.mp3" opens "music/a.mp3", and a null or empty folder opens
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException exc) {
                        exc.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(metadataCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {infoItem.url});
                return;
            }
            // Removal is posted, so it runs after the current prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows heading, rule and text of one info section for a non-empty value, and hides all three
     * for null or empty. Every lookup is null-checked, so layouts without a section are fine.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the current modes, with OFF as
        // the default repeat entry for any other mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission; the sound is set
        // only when the first result is a grant. The pending values are cleared after every
        // outcome, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the stored status decides what to do: EXPANDED expands again,
        // and SAVED reloads with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571690_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Every key here is read back in onCreate. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise the field's last value is not written.
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts the service with a START intent. The flags stop a second bind while one
        // is pending or active.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers use the local broadcast manager and are created only when missing,
        // so repeated starts do not register twice. onStop unregisters and nulls each one.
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
            IntentFilter filter = new IntentFilter(
                    "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs on every start so the controls reflect the service even before the new binding
        // connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio571690_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or bind pending, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so they are looked up again after restart, and any refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int controlsColor) {
        // -1 means no swatch color, so the bar background stays. The controls color is still
        // applied, and -1 there falls back to the theme.
        if (newColor != -1) {
            toolbarColor = newColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when a service exists and
                // either has no playlist or its playlist matches the old one. A service playing
                // some other list is then left alone.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap so the stored choices, not those saved in the
                // file, apply to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio571690_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After loading, the playlist is handed back to the manager for saving, then
                    // the seek bar and pause blink are brought in line with the service.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isSeekBarRefreshEnabled();
                    updateSeekBar();
                    isSeekLoggingEnabled();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isAutoRefreshEnabled();
                }
                return;
            }
            // A playlist that could not be loaded is expanded from resources instead.
            if ("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handover as a load but without saving, since the expand request already asked
            // the manager to save. The refresh progress ends either way.
            if ("com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio571690_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isAutoRefreshEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR broadcast gets here; its status extra is parsed with valueOf, and
            // ERROR_EXPANDING ends the refresh progress.
            if (!"com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoRefreshEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service holds this activity's playlist, so broadcasts
            // about another list never touch these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button and resets the time. Stopped resets
                // the bar and clears a real title. Playing rebuilds the seek bar and restarts the
                // progress loop. Paused blinks the time. The list redraws after every state.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isSeekBarRefreshEnabled();
                        updateSeekBar();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates set the bar and time directly; they are ignored while the seek bar
            // reference is null after onStop.
            if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosCurrent = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosCurrent);
                    setCurrentTimeText(formatTime(seekPosCurrent));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the label shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the branch, and its message, when present, replaces the track
            // title.
            if (!"com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read throughout doInBackground and onPostExecute without a null check, so it must be
         * assigned before execute.
         */
        Audio571690 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service. Flags are reconciled with the
            // files on disk in every case. With a service present, queued downloads also start,
            // stale PLAYING or STREAMING states become STOPPED, and the current item gets its live
            // state.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // On another playlist, AudioItem.empty() stands in as the current item, so
                    // isCurrent is false for each row here.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry loses its flag when storage is unavailable or
                                // its file is gone. An unflagged DOWNLOADED entry is flagged if
                                // its file exists, else reset to NONE. For example, an unflagged
                                // DOWNLOADED entry whose file exists becomes flagged and marks the
                                // list as changed.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto download is
                                // allowed and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.canCache() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while sounding and PAUSED
                            // while paused. In any other service state it keeps its entry
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and file checks run; rows already consistent
                    // continue early and leave changed untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the run changed an entry and was not cancelled.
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
