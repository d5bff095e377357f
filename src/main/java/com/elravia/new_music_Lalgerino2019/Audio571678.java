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

public class Audio571678 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Returned by getActivityTypeForAnalytics; getEventName lowercases it and appends a suffix,
     * giving "audio_event".
     */
    private static final String EVENT_ACTIVITY_NAME = "Audio";
    /**
     * The first three keys go into the activity's own preferences through saveListPosition. The
     * repeat and shuffle keys go into the separate file from getPlayerPreferences, stored as enum
     * names.
     */
    private static final String PREFSKEY_LIST_INDEX = "listIndex";
    private static final String PREFSKEY_PLAYER_STATE = "playerState";
    private static final String PREFSKEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFSKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFSKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys from here to STATUS_TEXT_KEY are Bundle keys: onSaveInstanceState writes them and
     * onCreate reads them back when the activity is recreated.
     */
    private static final String AND_START_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Intent extras read in onCreate; AUTOPLAY_TRACK_KEY gives a track index to start once the
     * service and playlist are ready, and -1 means none.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; TRACK_INFO_DIALOG shows the details and PROGRESS_INFO_DIALOG is the spinner
     * shown while they are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_INFO_DIALOG = 3;
    /**
     * Delay in milliseconds between polls of the playback position; progressUpdater reposts itself
     * at this rate only while the service reports playing.
     */
    private static final int PROGRESS_UPDATE_MS = 1000;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches it to resume a pending set-as-sound request.
     */
    private static final int REQUEST_SET_WRITE_PERMISSIONS = 50;
    /**
     * These three codes serve at once as the runtime-permission request codes, the context-menu
     * group ids and the soundType argument of checkPermissionAndSet; they are mapped to
     * SOUND_TYPE_* before setAsSound, because alarm is 3 here but 4 there.
     */
    private static final int PERMISSION_SET_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_SET_ALARM_REQUEST_CODE = 3;
    /**
     * Sound types passed to setAsSound and on to SetRingtoneService as the RINGTONE_TYPE extra;
     * getSoundTypeLabel throws for any value other than these three.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * One day: 24 * 60 * 60 * 1000 = 86400000 ms. It is sent as the maximum age when loading the
     * saved playlist, except when onCreate passes 0 while track info was showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again after the activity returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared theme helper; isParentReachable asks it whether the current theme matches "material".
     */
    private static AndromoActivity.ThemeLookup themeHelper = new AndromoActivity.ThemeLookup();
    private static boolean sDefaultEnabled = true;

    /**
     * Last text written to the title view, kept even when the view is missing. It is saved in the
     * Bundle and compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Fields shown by TRACK_INFO_DIALOG. showTrackInfo fills them, onPrepareDialog reads them, and
     * they go through the Bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose status lookup gave Result.none(); hasNewStatus compares
     * against it. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's ScrollView; it is read from the live dialog in
     * onSaveInstanceState and reapplied by onPrepareDialog after the layout pass.
     */
    int trackInfoScrollY;
    private int swatchColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean isRetaining;
    /**
     * Binding flags for AudioService. serviceBinding is set before bindService returns a
     * connection, so onStart does not bind twice and onStop unbinds whenever either flag is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Switches read when the context menu is built and when its items are handled; all start
     * enabled and nothing in this class turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsActionEnabled = true;
    /**
     * True while the refresh animation is wanted. startRefreshAnimation leaves it true when the
     * menu item does not exist yet, so onCreateOptionsMenu can start it later; it is saved across
     * recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that the
     * manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must go through the playlist manager;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Blink phase: the blink runnable applies the current value to the time view, then flips it.
     */
    private boolean infoBlinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Sound type (request code) and track index waiting on a permission dialog or the settings
     * screen; -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * new Handler() binds to the Looper of the thread that builds the activity, the main thread,
     * so runnables posted here may touch views and dialogs.
     */
    private final Handler handler =
            new Handler();
    /**
     * Track whose details are being fetched. It is set before PROGRESS_INFO_DIALOG is shown, read
     * in onPrepareDialog to start the right task, and parcelled into the Bundle so a recreated
     * activity restarts the lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task; kept so the progress dialog's cancel and onDestroy can cancel it, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Starting colors for the controls; applyToolbarColors replaces both once the theme or toolbar
     * swatch is known.
     */
    private int accentColor = -536870913;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    private int tintColor = -536870913;
    /**
     * Filled from AppInfo.getDefaultColor in onCreate when still -1, then passed to
     * AppInfo.getName for the share text used when a track gives none.
     */
    int defaultIndex = -1;
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track to start automatically, taken from the launching intent. It is consumed, and reset to
     * -1, either when the player connects or when refreshPlaylistUi runs with a service present.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to start track 0 once the service and playlist are ready; onCreate clears it, and an
     * explicit autoPlayTrackIndex takes priority.
     */
    private boolean autoPlayFirstPending;
    /**
     * Cache action kept for the bound cache service; it is dropped when that service disconnects.
     */
    private AudioCacheApi pendingAction;
    private CacheUpdateTask cacheTask;

    /**
     * Connection to AudioCacheService. On connect it keeps the service, then selects the shared
     * cache file and merges this playlist's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the running service through serviceRef; the cast assumes the
            // bound service is an AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio571678_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any queued cache action targets the lost service, so it is discarded along with the
            // bound flag.
            pendingAction = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private AudioService audioService;

    /**
     * Runnable ticked by BlinkTimer while playback is paused, flashing the elapsed-time view. With
     * infoBlinkVisible starting false, the first tick hides the view, the next shows it, and so
     * on; stopBlinking leaves it visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                infoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        infoBlinkVisible = !infoBlinkVisible;
                    }
                }
            });

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the paused blink,
     * reconciles the service's playlist with this one, then honours any pending auto-play and
     * redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            // Runs before the playlist sync, so it reflects whatever list the service already
            // holds; it blanks the controls when that is a different playlist.
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service has no tracks it takes this playlist. If its list matches this one,
            // the activity adopts the service's instance so both share one current index and
            // state. A different playlist on the service is left playing.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serverList = audioService.getPlaylist();
                    if (serverList == null || serverList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.matches(serverList)) {
                            playlist = serverList;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serverList);
                            }
                        }
                    }
                    // Auto-play waits for this point because playTrackAt does nothing without
                    // audioService. An explicit index wins over play-first, and both requests are
                    // cleared once used.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirstPending = false;
                    } else if (autoPlayFirstPending) {
                        playTrackAt(0);
                        autoPlayFirstPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * Polls the service for the position and mirrors it on the seek bar and the elapsed-time text.
     * It reposts itself after PROGRESS_UPDATE_MS only while the service is playing, so the loop
     * stops by itself on pause or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {

                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            // -1 from getPosition means there is no position yet, so the text
                            // falls back to "0:00".
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }
                            boolean playing = audioService.isPlaying();
                            if (playing) {
                                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the share text for a track as title, optional "(artist, album, year)" and the URL,
     * wrapped in the listening_to string. For example title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)" plus the URL when hasUrl is true. A track without a title uses
     * its URL alone, and with neither the empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Only the parts present are joined with ", ", so there are no empty slots: album
                // and year alone give " (Album, 1999)".
                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    String details = " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    itemTitle += details + ")";
                }
                if (item.hasUrl()) {
                    String Shoutcast = item.url;
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += Shoutcast;
                }
                result = itemTitle;
            } else {
                String urlStr = item.url;
                if ((urlStr != null) && (urlStr.length() > 0)) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request, then makes sure external-storage write permission is held. If
     * it is missing, the user is asked through a rationale dialog or the system prompt, and the
     * work finishes in onRequestPermissionsResult. If it is held, the request code is mapped to a
     * sound type and setAsSound runs at once.
     */
    private void checkPermissionAndSet(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        // Without this permission the method returns before the switch, leaving the pending fields
        // set for the permission callback.
        int storagePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePerm != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending sound type is used as the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // being set.
                                        ActivityCompat.requestPermissions(Audio571678.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(Audio571678.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                return;
            }
        }
        // Request code 3 (alarm) maps to sound type 4; codes 1 and 2 map to the same numbers.
        switch (soundType) {
            case PERMISSION_SET_RINGTONE_REQUEST_CODE:
                setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case PERMISSION_SET_NOTIFICATION_REQUEST_CODE:
                setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case PERMISSION_SET_ALARM_REQUEST_CODE:
                setAsSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.LOAD", null,
                        this, Audio571678_PlaylistManager.class);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571678_playlist.json");
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a track-info lookup. The task references are cleared at once so the progress
     * dialog's cancel no longer finds a task. Dialog work is posted to the main-thread handler,
     * whatever thread the callback arrives on.
     */
    private void showTrackInfo(final AudioItem item, final Result result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_INFO_DIALOG);
                    // Result.none() marks a lookup that gave no status data; then only the track
                    // title is shown and the stream-status section stays empty and hidden.
                    if ((result != null) && (result != Result.none())) {
                        String cr = System.getProperty("line.separator");
                        String bitTitle = result.getTitle();
                        if (bitTitle.length() > 0) {
                            // The stream's own title is added under the track title after a blank
                            // line; title "Radio" and stream title "Now" become "Radio", two line
                            // separators, then "Now".
                            trackInfoTitle = item.title + cr + cr + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit);
                        String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListen = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        // Five lines of stream status: online or offline, current and limit
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        String short1 = status + cr + listeners + cr + peak + cr + maxListen
                                + cr + bitrate;
                        trackInfoShoutcast = short1;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The artist, album and year come from the track's tags; a row without them is
                    // hidden in this dialog.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; the saved offset only matters when the
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream whose status page could not be read is not asked again.
                    if (result == Result.none() && item.source.isLive()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Paints the shuffle button: the normal icon with the muted tint for SEQUENTIAL, the accent
     * color for SHUFFLE. The default branch sets the tint itself and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name in the player preferences and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The order is reshuffled each time SHUFFLE is chosen, not only on the first switch.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // avoid shuffling a second time when the service shares this playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFSKEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value on the
                // next call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Paints the repeat button: the single-track icon for ONE_TRACK and the normal icon otherwise,
     * with the accent color for either repeat mode and the muted tint for OFF. The default branch
     * tints and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name in the player preferences and toasts the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFSKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press or touching outside, so the caller can clear pending state on
     * every path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is playing this
     * playlist, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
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

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service maps the name to a full path and the file's existence decides.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL except the one whose last status lookup failed, so a failing
     * stream is not queried again until another one fails.
     */
    private boolean hasNewStatus(String status) {
        boolean result =
                (status != null) && (!status.equals(lastBadHtml));
        return result;
    }

    /**
     * Records the pending request, explains why the permission is needed, and on OK opens the
     * system page where the user can let this package change system settings. onActivityResult
     * picks up the answer through REQUEST_SET_WRITE_PERMISSIONS.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI opens the settings page for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent,
                                        REQUEST_SET_WRITE_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. When
     * the service's list differs from the activity's, the loaded list is used only if it matches
     * the service's list, and its current index is carried over. The playback state is always
     * copied when the service has a list.
     */
    private void mergePlaylists(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSame(playlist)) {
                    // Returning here leaves the service playing its unrelated playlist; the loaded
                    // list is then not given to the service at all.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // carry the service's current track over to the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one the service is
                    // playing. Otherwise the playing item is looked up in the loaded list by item,
                    // then by URL. For example, if the item sits at 4 in the loaded list but its
                    // object differs, the URL lookup returns 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so each new message replaces the text of the toast on screen instead of
     * queueing another one. Null or empty messages are ignored.
     */
    private void showToast(String str) {
        if ((str != null) && (str.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Sets the accent and tint colors and paints the controls with them. A defaultColor of -1
     * means take the primary color of the toolbar theme; any other value is used as given. The
     * tint is the toolbar theme's secondary color with the accent as fallback, used only on the
     * shuffle and repeat buttons.
     */
    private void applyToolbarColors(int defaultColor) {
        int accentRes;
        if (defaultColor == -1) {
            accentRes = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            // A zero resource means the theme defines no toolbar theme, so the accent keeps its
            // earlier value.
            if (accentRes != 0) {
                android.content.res.Resources.Theme originalColor = ThemeAttributes.loadTheme(this, accentRes);
                accentColor = ThemeAttributes.getPrimaryColor(originalColor);
            }
        } else {
            accentColor = defaultColor;
        }
        tintColor = accentColor;
        accentRes = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (accentRes != 0) {
            android.content.res.Resources.Theme original = ThemeAttributes.loadTheme(this, accentRes);
            tintColor = ThemeAttributes.getSecondaryColor(original, accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Ringtone, notification and alarm files are written to external storage, so setAsSound
     * refuses when the state is anything but MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean result =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * Sends one track to SetRingtoneService after checking, in this order, mounted storage, a
     * playlist, a valid index, a non-live source and, for ringtones only, telephony. Each failure
     * shows its own long toast; the service reports back through SetRingtoneReceiver's broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can still get notification and alarm sounds;
                        // only the ringtone is refused.
                        if (!hasTelephony()) {
                            if (soundType == SOUND_TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the track at index. It moves the local current index, looks the item up through the
     * adapter and, only if both the item and the service exist, hands this playlist to the service
     * and sends its play action with TRACK_INDEX. With no service, only the local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlayerUi take the branch that always writes
                // the service's track title, replacing any stale status text.
                trackTitleView = null;
                // When the connection is missing, the same intent is bound so playerConnection
                // will refresh the controls on connect; otherwise they are refreshed at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private static String getEventName() {
        return (EVENT_ACTIVITY_NAME.toLowerCase()) + "_event";
    }

    /**
     * Maps a sound type to its display label; any value outside the three SOUND_TYPE constants
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int typeResource;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                typeResource = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeResource = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                typeResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(soundType));
        }
        return getString(typeResource);
    }

    /**
     * statusText is updated first, so the value survives even before the title view exists and is
     * saved in the Bundle.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * requested playlist, carrying the current shuffle and repeat modes and this class name as id,
     * is handed over through a static setter before the service starts. SAVE_AFTER_EXPANDING makes
     * the manager write the JSON file itself. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio571678_PlaylistManager.class);
        Playlist.Builder expander =
                new Playlist.Builder(this);
        expander.path = "Audio571678/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist requested = expander.build();
        Audio571678_PlaylistManager.setCurrentPlaylist(requested);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571678_track_files);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571678_track_titles);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571678_track_descriptions);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571678_track_types);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571678_playlist.json");
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position, then carries out a pending auto-play if the service is connected.
     */
    private void refreshPlaylistUi() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio571678));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist currentServerPlaylist =
                            audioService.getPlaylist();
                    boolean sameList = playlist.matches(currentServerPlaylist);
                    // A ready service plays at once. A paused service plays only when it holds
                    // another list, so a paused session of this same list is not restarted. In any
                    // other state the request is dropped.
                    if (audioService.isReady()) {
                        playTrackAt(autoPlayTrackIndex);
                    } else if (audioService.isPaused()) {
                        if (!sameList) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                    }
                    // The index is cleared whether or not playback started, so the request fires
                    // at most once.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirstPending) {
                    Playlist currentServerPlaylist =
                            audioService.getPlaylist();
                    boolean sameList = playlist.matches(currentServerPlaylist);
                    if (audioService.isReady()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        if (!sameList) {
                            playTrackAt(0);
                        }
                    }
                }
                autoPlayFirstPending = false;
            }
        }
    }

    /**
     * Player settings live in their own private preferences file, apart from the activity's
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences result =
                getSharedPreferences("com.example.new_music_Lalgerino2019.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * The stored mode wins. Because getSavedRepeatMode returns OFF when nothing is stored, the
     * playlist and service fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playerMode = getSavedRepeatMode();
        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.repeatMode;
            } else if (audioService != null) {
                playerMode = audioService.getRepeatMode();
            } else {
                playerMode = Playlist.RepeatMode.OFF;
            }
        }
        return playerMode;
    }

    /**
     * Same precedence as getRepeatMode: stored value, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playerMode = getSavedShuffleMode();
        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerMode = audioService.getShuffleMode();
            } else {
                playerMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playerMode;
    }

    /**
     * Reads the stored enum name with OFF as default. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant; setRepeatMode always stores mode.name(), so
     * the round trip holds.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs =
                getPlayerPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFSKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs =
                getPlayerPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREFSKEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls the list back to the first row saved by saveListPosition; with nothing saved it
     * shows row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFSKEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
     * example an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFSKEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFSKEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREFSKEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Every service callback and control checks this, so actions and updates for a list other than
     * this one are ignored or treated as idle.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Before API 23 (M) there is no write-settings permission to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE reports no telephony; when no TelephonyManager is
     * returned the device is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu item yet,
     * progressAnimating stays true so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // no menu item yet; start once the options menu is created
            pending = true;
        }
        progressAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service is missing or playing
     * another list, everything goes back to idle and the list is redrawn. Otherwise the seek bar
     * gets the duration as maximum, the title, the position and the total time are set, polling
     * starts if playing, and a seek listener is installed.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int mediaMax = audioService.getDuration();
                    seekBar.setMax(mediaMax);
                    // With a cached title view, a real status text such as an error message is
                    // kept and only the no_track placeholder or a null text is replaced.
                    if (trackTitleView != null) {
                        if ((statusText == null)
                                || (statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                    } else {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    // Starts the one-second position polling; progressUpdater keeps itself going
                    // while playback lasts.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the polling
                        // loop also reach this listener and must not seek the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * Audio571678_playlist.json; the setter must run before startService so the manager finds the
     * list.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.SAVE", null,
                        this, Audio571678_PlaylistManager.class);
        intent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571678_playlist.json");
        Audio571678_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found. Stopping also restores visibility, because
     * a blink may have left the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, meaning no row, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id selects the action (6 info, 1 to 3 sounds, 4
     * share) and the item id carries the track index, which onContextItemSelected decodes. The
     * ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(PERMISSION_SET_RINGTONE_REQUEST_CODE, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(PERMISSION_SET_NOTIFICATION_REQUEST_CODE, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(PERMISSION_SET_ALARM_REQUEST_CODE, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the write-settings screen. If writing is now allowed, the
     * pending request goes on through checkPermissionAndSet, which may still ask for storage
     * permission. If it is refused, the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_WRITE_PERMISSIONS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1) {
                    if (pendingPermissionTrack != -1) {
                        checkPermissionAndSet(pendingPermissionRequest,
                                pendingPermissionTrack);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop act only with a connected
     * service. Previous and next go through the service when it is playing this list; otherwise
     * they only move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and the current index so the button resumes
                    // the selected track; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
                // with a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks. The group id is the action and the item id the track index,
     * and an item id of -1 goes to the superclass. Groups 6, 1 to 4 come from onItemContextMenu;
     * groups 11 to 19 cover download, cancel, play, pause, stop, restart and delete. Each handled
     * group returns true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // info task for this item.
                        gettingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_INFO_DIALOG);
                    }
                }
                result = true;
                break;
            case PERMISSION_SET_RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    // Setting a system sound needs write-settings permission first; without it the
                    // user is sent to the settings page, and onActivityResult later continues with
                    // checkPermissionAndSet.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_SET_RINGTONE_REQUEST_CODE,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                result = true;
                break;
            case PERMISSION_SET_NOTIFICATION_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_SET_NOTIFICATION_REQUEST_CODE,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                result = true;
                break;
            case PERMISSION_SET_ALARM_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_SET_ALARM_REQUEST_CODE,
                                index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM_REQUEST_CODE, index);
                    }
                }
                result = true;
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioTitle = describeItem(audioItem);
                            // Fallback text naming the app when the track description comes out
                            // empty.
                            if (audioTitle.length() == 0) {
                                audioTitle = getString(R.string.listening_to,
                                        AppInfo.getName(this,
                                                defaultIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    audioTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                result = true;
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.canCache()) {
                            if (!audioItem.source.isLive()) {
                                // A fresh request code keeps this PendingIntent apart from earlier
                                // ones: PendingIntents that differ only in extras would otherwise
                                // be matched and reused, carrying the wrong track index.
                                int pendingPlayRequest = IdGenerator.next();
                                Playlist managerPlaylist =
                                        playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent =
                                        new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this,
                                                AudioService.class);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                                if (managerPlaylist != null) {
                                    playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID",
                                            managerPlaylist.id);
                                }
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio571678_PlaylistManager.getActionPrefix());
                                if (trackTitle != null) {
                                    if (!trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", trackTitle);
                                    }
                                }
                                // A second PendingIntent lets the player reload this playlist's
                                // saved JSON when it needs the list again; it too gets its own
                                // request code.
                                Intent playlistIntent =
                                        Audio571678_PlaylistManager.createLoadIntent(this,
                                                "Audio571678_playlist.json");
                                PendingIntent playlistPendingIntent =
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                playlistIntent, 0);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                        playlistPendingIntent);
                                PendingIntent autoPlayIntent =
                                        PendingIntent.getService(this, pendingPlayRequest,
                                        playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // the cache service is started with a DOWNLOAD intent carrying
                                    // the same auto-play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(
                                                audioItem.url, false, true,
                                                autoPlayIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                result = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.canCache()) {
                            if (!audioItem.source.isLive()) {
                                // Download without auto-play; it only applies to cacheable,
                                // non-live items.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.url);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                result = true;
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the request is dropped
                    // silently.
                    if (audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                result = true;
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentList =
                                playlist.matches(audioService.getPlaylist());
                        // Pause, stop and restart act only when the service is playing this list
                        // and Playlist.canPlay accepts the track.
                        boolean actionAllowed = isCurrentList && playlist.canPlay(index);
                        if (actionAllowed) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentList =
                                playlist.matches(audioService.getPlaylist());
                        boolean actionAllowed = isCurrentList && playlist.canPlay(index);
                        if (actionAllowed) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updated = false;
                        boolean isCurrentList =
                                playlist.matches(audioService.getPlaylist());
                        boolean actionAllowed = isCurrentList && playlist.canPlay(index);
                        if (actionAllowed) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // Restart seeks the player to 0 and also resets the stored progress in
                            // the cache records. When the track is not playing here, only the
                            // stored progress is reset, and the list is redrawn to show it.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                result = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound cache service if present, or else
                            // through a started DELETE intent carrying the URL.
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                    audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons and the
     * list, restores saved state, reads the auto-play extra and then picks where the playlist
     * comes from. If the manager is idle, an expandable playlist is loaded through it and a fixed
     * one is built straight from resources. If it is already working, the activity only restores
     * flags and the refresh animation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571678_activity_title);

        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of assigning it a
            // new one.
            controlsContainer.setInflatedId(View.NO_ID);
            View controlsView = controlsContainer.inflate();
            // If inflation yields nothing, the empty stub is hidden so it takes no space.
            if (controlsView == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so RecyclerView can skip full relayouts when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultIndex == -1) {
            defaultIndex =
                    AppInfo.getDefaultColor(this);
        }
        boolean refreshActions = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup that was in progress at save time makes the reload use age 0;
            // onPrepareDialog restarts the lookup from the restored item.
            if (gettingTrackInfoItem != null) {
                refreshActions = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean(AND_START_PENDING_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrackIndex = activityIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            activityIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayFirstPending = false;
        if (!Audio571678_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio571678_track_types,
                            R.array.Audio571678_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track info was showing or being fetched, otherwise
                // PLAYLIST_MAX_AGE_MILLIS (86400000 ms, one day).
                long maxAgeMillis = (showingTrackInfo || refreshActions)
                        ? 0L : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists need no manager: the track arrays are read here and the
                // list is shown at once.
                Playlist.Builder expander =
                        new Playlist.Builder(this);
                expander.path = "Audio571678/playlist_9";
                expander = expander.withResources(this,
                        R.array.Audio571678_track_files,
                        R.array.Audio571678_track_titles,
                        R.array.Audio571678_track_descriptions,
                        R.array.Audio571678_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistUi();
            }
        } else {
            // The expandable and refresh flags are computed only on a fresh start; after
            // recreation they come from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio571678_track_types, R.array.Audio571678_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean managerExpanding =
                    Audio571678_PlaylistManager.isExpanding(this);
            if (managerExpanding) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys now control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);
        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once; the activity caches it until removeDialog, and
     * onPrepareDialog refreshes its contents before every showing. The track-info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onCreate from treating
                                // the dialog as open after recreation.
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
            case PROGRESS_INFO_DIALOG:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running lookup and removes the dialog
                        // so the next request builds and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(PROGRESS_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu, pins the share item to the app bar when enabled, and keeps the
     * refresh item only for expandable playlists. An animation requested before the menu existed
     * is started here, once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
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
            if (progressAnimating) {
                startRefreshAnimation();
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
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);
    }

    /**
     * The running info task is cancelled and the service reference dropped, so a late callback
     * does not reach a destroyed screen through them.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Refresh saves the list position and then rebuilds the playlist
     * through the manager; the repeat items need a playlist; share builds its text from the
     * service's current track when one exists, otherwise from the local current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a service track, the text is listening_to around the service title, unless
                // it is the no_track placeholder, followed by the item's URL when it has one.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String serviceTitle =
                            audioService.getTrackTitle();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0)) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, serviceTitle);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasUrl()) {
                            String shoutcast = current.url;
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += shoutcast;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }
                // Falls back to the app name when neither source gave any text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this,
                            defaultIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the screen leaves the
        // foreground, so restoreListPosition can reuse them.
        saveListPosition();
        isRetaining = false;
    }

    /**
     * Fills the managed dialogs before they appear. For track info, each section's heading,
     * divider line and text are shown together when its value is non-empty and hidden together
     * otherwise. For the progress dialog, the lookup task is chosen and started; without an item,
     * the dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View ShoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View ShoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView ShoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (ShoutcastHeading != null) {
                            ShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastLine != null) {
                            ShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (ShoutcastView != null) {
                            ShoutcastView.setText(trackInfoShoutcast);
                            ShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ShoutcastHeading != null) {
                            ShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (ShoutcastLine != null) {
                            ShoutcastLine.setVisibility(View.GONE);
                        }
                        if (ShoutcastView != null) {
                            ShoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Scrolling is posted so it runs after layout, when the ScrollView
                                // knows its content height; scrolling earlier would be clamped to
                                // 0.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESS_INFO_DIALOG) {
            // Live streams query the remote status page unless hasNewStatus rejects the URL, in
            // which case the info dialog opens at once with no status. Assets are read from a file
            // descriptor; anything else is read as a file from its URL.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    boolean newStatus = hasNewStatus(audioItem.url);
                    if (newStatus) {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoTask.Callback callbacks =
                                new TrackInfoTask.Callback() {
                            @Override
                            public void onFinished(AudioItem item, Result result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        RemoteInfoTask task =
                                new RemoteInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, Result.none());
                    return;
                }
                gettingTrackInfoItem = audioItem;
                TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                    @Override
                    public void onFinished(AudioItem item, Result result) {
                        // Tags read from the file are merged into the item through withTags before
                        // they are shown.
                        showTrackInfo(audioItem.withTags(item), result);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String filename = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is put before the file name inside assets: folder
                        // "music" and "a.mp3" give "music/a.mp3", and a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.url});
                return;
            }
            // Reached after recreation without a saved item; the spinner is removed because
            // nothing is there to fetch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean isSequential =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int id = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode = subMenu.findItem(id);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode modeValue = getRepeatMode();
                switch (modeValue) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMode = subMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request from checkPermissionAndSet. An empty grantResults
     * array, which the system returns when the request is interrupted, counts as denied. The
     * pending request and track are cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted = (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE_REQUEST_CODE:
                if (granted) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_REQUEST_CODE:
                if (granted) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_REQUEST_CODE:
                if (granted) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED triggers a new expansion, SAVED a load with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Audio571678_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the title text and the menu flags. The dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise the last stored offset
     * is skipped.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(AND_START_PENDING_KEY, progressAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to AudioService with its START action unless a binding exists or is in progress,
     * registers the three local receivers once each and redraws the player. Everything registered
     * here is released in onStop.
     */
    @Override
    public void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop nulls the fields so the
        // next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            iFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter itFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            itFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            itFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, itFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the player, unregisters every receiver and drops cached views. Broadcasts that
     * arrive while stopped are lost, and onStart catches up through updatePlayerUi.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean managerSaving =
                    Audio571678_PlaylistManager.isSaving(this);
            if (!managerSaving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceConnected || serviceBinding) {
            // Unbinding also happens while the bind is still in progress, so a connection still
            // pending is not leaked past onStop.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The toolbar color is passed on, and
     * -1 there makes applyToolbarColors derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsBox =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBox != null) {
                controlsBox.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("CanBeFinal")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. All broadcasts are ignored while the
     * service plays another list. The STATE extra must name a PlaybackState constant, since
     * valueOf throws for anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisList = isPlayingThisPlaylist();
            if (!playingThisList) {
                return;
            }
            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position on screen and blinks the elapsed time until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and resets the position to 0 before
                    // the track actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. When the service is
                // stopped and a real title is showing, the new text is replaced by an empty one.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else {
                    boolean showNewTitle = true;
                    if (audioService != null) {
                        AudioService.PlaybackState serviceState = audioService.getState();
                        if (serviceState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    showNewTitle = false;
                                }
                            }
                        }
                    }
                    if (!showNewTitle) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's copy, reapply the stored modes, merge it into the service and redraw.
     * NOT_LOADED falls back to expanding from resources. ERROR stops the refresh animation when
     * expansion failed.
     */
    @SuppressWarnings("CanBeFinal")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUpdate = false;
            if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist currentServerPlaylist =
                            audioService.getPlaylist();
                    // Computed before playlist is replaced below, so the service is updated only
                    // if it had no list or was playing the previous version of this one.
                    serviceUpdate =
                            ((currentServerPlaylist == null)
                                    || (currentServerPlaylist.matches(playlist)));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio571678_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored shuffle and repeat modes are read before the replacement and win
                    // over whatever the loaded file contains.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistUi();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, so the saved file carries the
                    // merged state and modes.
                    savePlaylist();
                    if (serviceUpdate) {
                        // serviceUpdate can only be true when audioService was non-null above, so
                        // the call is guarded.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state =
                                    audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist currentService =
                            audioService.getPlaylist();
                    serviceUpdate =
                            (currentService == null)
                                    || (currentService.matches(
                                    playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio571678_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistUi();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded case there is no savePlaylist here; the expand request
                    // already asked the manager to save.
                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Receives SetRingtoneService results; both actions are matched and leave the screen
     * unchanged.
     */
    @SuppressWarnings("CanBeFinal")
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
     * Background pass that reconciles the cache service's records with the playlist. For each
     * track that has a record, it fixes the downloaded flag against the file on disk, queues
     * downloads when auto-download is on, and stops stale playing records. With the service
     * playing this list, it also writes the current track's live state. It returns whether any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio571678 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheInternally =
                        CacheSettings.isCacheEnabled();
                boolean playWhileDownloading =
                        CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, an empty item stands in so isSameAs gets a
                        // non-null argument.
                        currentItem = AudioItem.empty();
                    }
                    int itemIndex = activity.playlist.size();
                    for (int index = 0; index < itemIndex; ++index) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the loop early; onPostExecute then skips the redraw.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    // A flagged record loses its flag when internal caching is off
                                    // or its file is gone.
                                    if (!(cacheInternally && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheInternally && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records are started, but only for
                                // items that can be cached and are not live streams.
                                if (playWhileDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.download(item.url);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the track the service is playing for this list.
                                    if (!playingThisPlaylist || !sameItem) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change in other states.
                            if (playingThisPlaylist && sameItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming =
                                            activity.audioService.isStreaming();
                                    if (streaming) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(itemUri, cacheState);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemState(itemUri, cacheState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the flag and downloaded-state fixes run, since no
                    // track can be current.
                    int itemIndex = activity.playlist.size();
                    for (int index = 0; index < itemIndex; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.url;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    if (!(cacheInternally && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheInternally && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService =
                            activity.audioCacheService;
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // doInBackground always returns a Boolean, so the cast holds; the adapter is refreshed
            // only when something changed and the task was not cancelled.
            Boolean result = (Boolean) value;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
