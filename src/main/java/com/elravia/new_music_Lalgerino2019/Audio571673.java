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
 * Audio player screen. Playback runs in AudioService, which this activity binds to and
 * controls; the track list comes from resources or from the saved playlist.
 */
public class Audio571673 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Path handed to Playlist.Builder for this screen's expanded playlist, both when
     * expandPlaylist seeds the playlist manager and when onCreate builds the list straight from
     * resources.
     */
    private static final String EXPANDED_PLAYLIST = "Audio571673/playlist_5";

    /**
     * Name of the shared preferences file that keeps PLAYLIST_MODE and REPEAT_MODE across
     * launches; the list scroll position goes to the activity's own getPreferences file instead,
     * so the two never share keys.
     */
    private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.AudioActivity";

    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance shares one checker; isParentReachable is the only code here that
     * uses it.
     */
    private static ThemeLookup parentChecker = new ThemeLookup();

    /**
     * Toolbar swatch color from onToolbarSwatchReady, painted behind the music controls; it keeps
     * its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Play and pause buttons are looked up lazily and cached; when both exist,
     * updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found again on each refreshPlaybackUi and set to null in onStop, so code running after
     * onStop sees null and skips seekbar work.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null value means it is currently registered.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; receivers registered through it get only broadcasts sent through
     * LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Track whose info the progress dialog (3) is loading; it is saved as "GettingTrackInfo", read
     * back in onCreate where it marks the info as restoring, and cleared once the load finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running info task, if any; the progress dialog's cancel listener and onDestroy cancel it,
     * and each task callback sets it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState,
     * applied in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * Text for the sections of the info dialog, filled just before showDialog(2) and read by
     * onPrepareDialog; a null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated in onCreateDialog(2) and kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;

    /**
     * URL of the last live stream whose remote metadata load reported an error; hasNewHtml returns
     * false for it, so asking again for that stream's info shows it without a new request.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and when
     * restored as true onCreate refreshes an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Whether Playlist.isExpandable accepts the resource arrays; it routes loading through the
     * playlist manager and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * When true, track 0 starts as soon as both the playlist and the bound service exist; onCreate
     * sets it false, and the code that acts on it clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the current options menu, or null when the menu is not built yet or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Switches for the row context menu entries and the share action; all start true and are read
     * by onItemContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink run; the blink runner uses it to alternate the current-time view
     * between visible and invisible.
     */
    private boolean titleVisible = false;

    /**
     * Request code waiting for a permission answer: 1 ringtone, 2 notification sound, 3 alarm; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index that callers pass as ringtoneType; it reaches setRingtone as its
     * trackIndex argument. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls; these starting values hold until applyThemeColors
     * replaces them from the theme or the toolbar color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Cache state sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without checking
     * recyclerView for null, so they depend on onCreate having found the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by cacheConnection when the cache service binds and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called, so onStart does not bind twice and onStop still
     * unbinds a connection that has not reported back yet.
     */
    private boolean bindRequested = false;
    /**
     * Player service taken from the binder; onServiceDisconnected and onStop leave it set and only
     * onDestroy clears it, so audioService can be non-null while unbound.
     */
    private AudioService audioService;
    /**
     * Bound cache service, or null; several cache actions fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi pendingLoader;
    /**
     * This screen's playlist: built from resources, replaced by loaded or expanded playlists from
     * the manager, or swapped for the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1 once
     * acted on so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultColor; AppInfo.getName receives it
     * when building the fallback share text.
     */
    int sourceId = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder living in the same process, since the service
            // object is read straight from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the seekbar and buttons reflect the service before any
            // track is started below.
            refreshPlaybackUi();

            // A paused track from this screen's playlist makes the current time blink, just as the
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Playlist hand-off: if the service holds a matching, non-empty playlist, its instance
            // is adopted so both sides share one object; if it holds none or an empty one, this
            // screen's playlist is given to it; a non-matching, non-empty service playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Continue with the service's copy of our playlist
                        playlist = servicePlaylist;
                        // trackIndex is reset to 0 and auto start turned off each time a playlist
                        // is handed to or adopted from the service in this class.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted instance so the rows read from the
                        // same object the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives this screen's.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the intent takes priority over autoPlayPending, and both
                // are cleared so the request runs once; this only happens when the local playlist
                // exists, otherwise updateRecycler handles the request after the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge on every connection, first with the shared cache
            // file name and then with this screen's own cache file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio571673_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped when the cache service goes away.
            pendingLoader = null;
        }
    };

    /**
     * Each run toggles the current-time view, which makes it blink while a track is paused;
     * stopBlinking stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Moves the seekbar along while a track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without a service or before the seekbar has been found.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Re-posts itself every 1000 ms only while playing, so the loop ends by itself
                    // after a pause or stop and is started again by refreshPlaybackUi.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track and wraps it in the listening_to string. With a title it forms
     * "title (album, artist, year)", keeping only non-empty parts, then appends the URL after a
     * space; for example title "Song", album "Live", artist "Band" and URL "u" give "Song (Live,
     * Band) u". Without a title only the URL is used, and a null item gives an empty tag, which is
     * still formatted through listening_to.
     */
    private String describeTrack(AudioItem item) {
        String tag = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String str = title;

                // The parentheses appear only when at least one of album, artist or year is
                // present, and commas go only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }

                // The title is non-empty on this branch, so the space before the URL is always
                // added.
                if (item.hasUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.url;
                }

                tag = str;
            } else {
                String str;
                String link = item.url;
                if (link != null && link.length() > 0) {
                    str = item.url;
                } else {
                    str = "";
                }
                tag = str;
            }
        }

        return getString(R.string.listening_to, tag);
    }

    /**
     * requestCode picks the sound type (1 ringtone, 2 notification, 3 alarm) and ringtoneType
     * carries the track index from callers. Both are stored first because the answer may arrive
     * later, in the confirm dialog or in onRequestPermissionsResult. With storage permission
     * already granted the sound is set at once and the pending state cleared.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request; OK asks for the permission with the stored code, while Cancel or dismissing
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571673.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Without a rationale the system permission prompt opens directly; its answer
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds, as the extra's name says; onCreate passes 0 while the info dialog is involved
     * and otherwise 86,400,000 (1000 × 60 × 60 × 24, one day), as onRestart also does. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.action.LOAD",
                null,
                Audio571673.this,
                Audio571673_PlaylistManager.class);

        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571673_playlist.json");

        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Called from the remote task's callbacks and when a known failed stream is asked for again.
     * The loader and pending item are cleared at once, and the dialog work is posted to the
     * main-thread handler so removeDialog and showDialog run on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final Result result) {
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;

                    // A null or empty result keeps only the item's title and leaves the stream
                    // section out. Result.none() is compared by identity.
                    if (result == null || result == Result.none()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // The platform line separator joins the parts; for example item title
                        // "Radio" and result title "Now" give "Radio", a blank line, then "Now".
                        String newline = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream status section as five lines: online or offline,
                        // current listeners with the limit, peak listeners, maximum listeners and
                        // bitrate.
                        String onlineStatus = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcast =
                                onlineStatus + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.listenerLimit)
                                        + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top for the new info, and showingTrackInfo is set
                    // before showDialog so onPrepareDialog fills the dialog.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active color; SEQUENTIAL and any other mode
     * also reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the indicator, saves the
     * mode as PLAYLIST_MODE and optionally shows a toast; a null or empty toast string keeps the
     * change silent, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only when hasSameTracks says it differs from the
        // local one, which was shuffled just above; with no local playlist it is always shuffled.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameTracks(playlist)) {
                        shouldShuffle = true;
                    }
                } else {
                    shouldShuffle = true;
                }

                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads, so getShuffleMode
            // returns this mode from now on and in later launches.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * saves it as REPEAT_MODE, which getRepeatMode reads first; the toast follows the same
     * null-or-empty rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One click listener handles both OK and Cancel and tells them apart by its which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    /**
     * Shows the pause button while our playlist is playing, the play button otherwise.
     *
     * @param show Whether the audio is playing
     */
    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when playing and the service holds this screen's playlist,
        // so playback of another playlist still shows play here.
        boolean showPauseButton = show && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null link other than the last failed one, false for null. For example,
     * after a failure on "u", hasNewHtml("u") is false while hasNewHtml("v") is true.
     */
    private boolean hasNewHtml(String link) {
        boolean newHtml;
        newHtml = (link != null) && (!link.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Stores the pending request, then offers to open the system screen where this package may be
     * allowed to modify system settings; it returns through onActivityResult with request code 50,
     * which retries the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Adopts a freshly loaded playlist into the service, keeping the service's current track.
     */
    private void mergeLoadedPlaylist(Playlist loaded) {
        // Gives a freshly loaded or expanded playlist to the service while trying to keep the
        // service's current track. Both callers assign the loaded playlist to the playlist field
        // first, so isSame compares the service's playlist with the loaded one itself. A service
        // playlist that is neither that object nor a match for it leaves the service untouched.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.isSame(playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }

                    // When the stored current index is -1 or points at a different item than the
                    // one the service is playing, the playing item is looked up in the loaded
                    // list, first by indexOf and then by URL; with no playing item the index
                    // becomes -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the loaded list, such as -1, leaves the loaded
                    // list's current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded playlist;
                // saveListPosition later stores it under playerState.
                loaded.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, held this same object, or held a playlist
            // matching the loaded one.
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Set the active and inactive colors of the player controls
     *
     * @param color The new active color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // 0xffffffff is -1 as an int, the value the Javadoc and onCreate use to mean taking the
        // active color from the toolbar theme's primary color; when no toolbar theme resolves (id
        // 0), activeColor keeps its previous value.
        if (color == 0xffffffff) {
            int toolbarThemeId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.loadTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and, when a toolbar theme exists, is
        // replaced by its secondary color computed with activeColor as the second argument.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryColor(
                    ThemeAttributes.loadTheme(this, toolbarThemeId), activeColor);
        }

        // Playback buttons and texts get the active tint; the shuffle and repeat indicators get
        // the inactive tint here, and updateShuffleIndicator and updateRepeatIndicator set them by
        // mode when they next run.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid track, not a live stream,
     * and telephony when setting a ringtone. Each failure shows a long toast; on success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type, and its result comes back as a local broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                String error = null;

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams cannot be set as a sound; getRingtoneTypeLabel names the
                    // requested kind in the message.
                    if (item.source.isLive()) {
                        error = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type));
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }

                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display the total time of the current track next to the seekbar
     *
     * @param text The text to display
     */
    private void setTotalTimeText(String text) {
        // Looked up once and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play a track of the playlist
     *
     * @param trackIndex Which track to play
     */
    private void playTrackAt(int trackIndex) {
        // Marks the track as current locally before the service gets the playlist, so both hold
        // the same current index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist; nothing plays unless both the
        // item and the service are present.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(
                trackIndex) :
                null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            // Start playing
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The track index travels with the play intent, which startService delivers to the
            // service.
            intent.putExtra(
                    "com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);

            // Looked up again on next use
            titleView = null;

            // audioService can still be set while unbound, after a disconnect or onStop; then the
            // same intent binds again and onServiceConnected refreshes the UI, otherwise the UI
            // refreshes right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Display text on the seekbar as the current position within the current track
     *
     * @param text The text to display, such as the time into the track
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        String str = "Audio".toLowerCase();
        return str + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException. Callers in this class pass only the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int typeLabel = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return getString(typeLabel);
    }

    /**
     * Display the status text, such as the track title, and remember it
     *
     * @param text The text to display
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved text and later
        // comparisons still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it after
     * expanding. A builder-made playlist with the expanded path, AUTOMATIC expansion, the current
     * modes and this class name as id is handed over through the static setLoadedPlaylist before
     * the service starts; the result comes back as PLAYLIST_EXPANDED and is read with
     * getLoadedPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio571673_PlaylistManager.class);

        Playlist.Builder expander =
                new Playlist.Builder(this);
        expander.path = EXPANDED_PLAYLIST;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571673_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571673_track_files);
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571673_track_titles);
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571673_track_descriptions);
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571673_track_types);
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571673_playlist.json");
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Create or update the adapter for the recyclerview
     */
    private void updateRecycler() {
        // Shows the current playlist, restores the last scroll position and runs any pending
        // autoplay request.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio571673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        boolean playlistMatches = false;

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is ready, or paused on a different playlist;
            // while it plays anything, or is paused on this playlist, the request is dropped.
            // autoPlayTrack is cleared whether or not the track played.
            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.matches(audioService.getPlaylist());

                if (audioService.isReady() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistMatches = playlist.matches(audioService.getPlaylist());

                if (audioService.isReady() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            } else {
                // With neither request pending there is nothing to clear.
                return;
            }

            // Without a playlist or service nothing is cleared, so onServiceConnected can still
            // run the request later.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a value whenever preferences exist (OFF by default), so the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same order as getRepeatMode: saved preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsId = "REPEAT_MODE";
            Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(prefsId, defaultMode.name()));
        }
        return repeatMode;
    }

    /**
     * PLAYLIST_MODE holds a ShuffleMode name written by setShuffleMode; valueOf throws for any
     * other string.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsId = "PLAYLIST_MODE";
            Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(prefsId, defaultMode.name()));
        }
        return shuffleMode;
    }

    /**
     * Scroll to the position in the list that the user last saw.
     *
     */
    private void restoreListPosition() {
        // Uses the activity-private preferences, not PREFS_NAME; with nothing saved the list
        // scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Store the first visible list position, the player state and the current track in the
     * preferences so that the list can jump back to the same spot.
     *
     */
    private void saveListPosition() {
        // Saves listIndex, plus the playlist's playback state name and current index under
        // playerState and currentTrack when a playlist exists.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible or the list is empty, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    prefsEditor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Check if the service could be playing audio from our playlist
     *
     * @return if so
     */
    private boolean isPlayingPlaylist() {
        // False when either the service or the playlist is missing; otherwise whether the
        // service's playlist matches this one.
        boolean samePlaylists = false;

        if (audioService != null && playlist != null) {
            samePlaylists = playlist.matches(audioService.getPlaylist());
        }

        return samePlaylists;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23 (M); earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE
        // is treated as having none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
        String externalStorageState = Environment.getExternalStorageState();
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return storageMounted;
    }

    /**
     * Expands the refresh item's action view as the animation; with no item yet, refreshAnimating
     * records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a recorded request is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Update the seekbar, times, title and buttons from the service's state
     */
    private void refreshPlaybackUi() {
        // Found again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this screen's playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track only the bar resets; the seek listener and buttons are
                // still set below.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when no title view is cached,
                    // nothing was shown yet, or the no_track text is shown, so a newer text from a
                    // broadcast is kept.
                    if (titleView == null || statusText == null ||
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
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop, which progressUpdater keeps re-posting
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user changes (fromUser) seek, and only on this screen's playlist; the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this screen's playlist: the bar is disabled, times reset to 0:00, the title
                // shows no_track, the blink stops and the rows are redrawn.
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
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to save to
     * the same JSON file that refreshPlaylist loads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.action.SAVE",
                null,
                this,
                Audio571673_PlaylistManager.class);
        intent.putExtra(
                "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                "Audio571673_playlist.json");
        Audio571673_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Only once the time view has been found; it is forced visible so a stop mid-blink does
        // not leave it hidden.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play the selected track's audio
     *
     * @param trackIndex The zero-based index within the playlist
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids here are the cases of onContextItemSelected: 6 info, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share; the item id carries the track index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571673_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. The result code is not
        // consulted; canWriteSettings is checked again, and when allowed a stored request
        // continues to the storage-permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionForRingtone(
                            pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play gives the service this screen's playlist and starts it at the playlist's
            // current index, or 0 without one; nothing happens before the service has bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Tell the service to use the current playlist
                    audioService.setPlaylist(playlist);

                    audioService.trackIndex = 0;

                    // Start playing
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play and start intent in this class.
                    intent.putExtra(
                            "com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventName();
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 goes straight to the
        // superclass.
        int track = item.getItemId();
        if (track != -1) {
            boolean shouldGotoTrack = false;

            switch (item.getGroupId()) {
                // Group 12 downloads a cacheable, non-live track without playing it: through the
                // bound cache service when present, or by starting AudioCacheService with a
                // DOWNLOAD intent and AUTOPLAY false.
                case 12:
                    // Download into the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                        audioItem.url);

                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            } else {
                                cacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, when it is not bound, out as a DELETE
                // intent.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                        audioItem.url);

                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                // Group 11 downloads a track and plays it afterwards. A PLAY intent for
                // AudioService carrying the track, playlist id, manager prefix and title is
                // wrapped in a PendingIntent that goes along with the download request.
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0, an existing PendingIntent with the same code and an equal
                            // intent would be returned instead of a new one.
                            int pendingIntentId = IdGenerator.next();

                            Playlist loadedPlaylist = this.playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                                    track);

                            playIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                                    0);

                            if (loadedPlaylist != null) {
                                playIntent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio571673_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.TITLE",
                                        title);
                            }

                            // A second PendingIntent wraps the manager's load intent for the saved
                            // JSON playlist, so the play intent carries a way to load that
                            // playlist.
                            Intent loadIntent = Audio571673_PlaylistManager.newLoadIntent(
                                    Audio571673.this,
                                    "Audio571673_playlist.json");

                            playIntent.putExtra(
                                    "com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            Audio571673.this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    pendingIntentId,
                                    playIntent,
                                    0);

                            // A null PendingIntent ends the action with a toast.
                            if (pendingIntent == null) {
                                Toast.makeText(this,
                                        getString(
                                                R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // With the cache service bound, the download is queued together
                                // with the play PendingIntent; otherwise the same request goes out
                                // as a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
                                            audioItem.url,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.FROM_URI",
                                            audioItem.url);

                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY",
                                            true);

                                    intent.putExtra(
                                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Group 18 restarts a track: when this playlist is in the service and canPlay
                // accepts the track, the service seeks to 0. Either way the cached progress for
                // the URL is reset to 0 when the cache service is bound, and the rows are redrawn
                // after any change.
                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.canPlay(track);

                        if (wasPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.urlAt(track), 0);

                            }
                            shouldGotoTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.urlAt(track), 0);
                            shouldGotoTrack = true;
                        }

                        if (shouldGotoTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(track);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this screen's playlist and
                // canPlay accepts the track.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.canPlay(track)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(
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
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.canPlay(track)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Track info: the item is parked in pendingItem and the progress dialog opened;
                // onPrepareDialog(3) starts the actual load.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null) {
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm pass first through the write-settings check and
                // then through the storage permission; the group id doubles as the request code.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                // Share builds text with describeTrack; an empty result is replaced by
                // listening_to with the app name.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        String shareText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getName(this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        getString(
                                                R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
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
     * Initialize UI
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571673_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With inflated id -1 (View.NO_ID) the inflated controls keep the id from their own
            // layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getDefaultColor(this);
        }

        // True when the track info dialog is being shown or loaded again
        boolean restoringTrackInfo;
        // Managed dialogs opened with showDialog are recreated by the Activity; these fields let
        // onPrepareDialog refill them. A saved pendingItem means a load was running, which also
        // counts as restoring.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = state.getString("LastBad7Html");

            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString(
                    "TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the flags that control the refresh item and its animation, so the menu
            // built after recreation matches the one before.
            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = state.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to play on start, -1 when absent.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);

            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it,
        // with max age 0 while the info dialog is shown or restoring and one day (86,400,000 ms)
        // otherwise; any other playlist is built straight from the resource arrays and shown at
        // once.
        if (!Audio571673_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio571673_track_types,
                    R.array.Audio571673_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24 * 1;
                }

                refreshPlaylist(maxAge);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = EXPANDED_PLAYLIST;
                Playlist.Builder resourceExpander = expander.withResources(this,
                        R.array.Audio571673_track_files,
                        R.array.Audio571673_track_titles,
                        R.array.Audio571673_track_descriptions,
                        R.array.Audio571673_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateRecycler();
            }
        } else {
            // A load is already running: on a fresh start the expandable flag is computed again,
            // and a running expansion restarts the refresh animation.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio571673_track_types,
                        R.array.Audio571673_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio571673_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 as an int: take the active color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Create the track info dialog (2) or the progress dialog shown while loading it (3)
     *
     * @param id The ID of the dialog
     * @return The new dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog built around trackInfoView, dialog 3 the indeterminate
        // progress shown while info loads; other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing either way clears showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog's scroll position.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(
                                R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels a running task and removes dialog 3 so it
                // is built fresh next time; without a task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needed, and an animation requested earlier starts now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Content ad
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the pending item cleared; this is the only place
        // audioService is set back to null.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle action bar item clicks.
     *
     * @param item The selected item
     * @return true if the item was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first so updateRecycler, which restores it, returns the
            // list to the same spot once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Repeat choices count as handled only with a playlist; shuffle choices leave handled
            // false, so the superclass also sees them.
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing title and current URL; for example title "Song"
            // and URL "u" give listening_to("Song") followed by " u". Without a service track it
            // describes the playlist's current item, and empty text falls back to listening_to
            // with the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            // Counts as handled even when there is no service to stop.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown; artist, album,
        // year, stream status and description each show their heading, divider and text only when
        // the field is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, after the description
                        // text has been set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts loading info for pendingItem. Live streams use RemoteInfoTask unless their
            // URL is the last failed one; other items read tags from an asset file descriptor or
            // from their URL. A null pendingItem closes the progress dialog with an error toast.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        RemoteInfoTask loader = new RemoteInfoTask(new TrackInfoTask.Callback() {
                            public void onFinished(AudioItem found, Result taskResult) {
                                showTrackInfo(item, taskResult);
                            }

                            // On error the URL is remembered and the info is shown without the
                            // stream section.
                            public void onError(String url, int errorCode) {
                                // Remember the address so its metadata isn't fetched again
                                lastBadHtml = item.url;
                                showTrackInfo(item, Result.none());
                            }
                        });
                        trackInfoLoader = loader;
                        loader.execute(item.url);
                    } else {
                        showTrackInfo(item, Result.none());
                    }
                } else {
                    pendingItem = item;

                    // Shared by the asset and file tasks: on success the dialog shows the title,
                    // the album, artist and year from the tags, and the item's description; on
                    // error the progress dialog closes with a toast. Both clear the loader and
                    // pending item first and post the UI work to the handler.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        public void onFinished(final AudioItem tags, Result result) {
                            trackInfoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        infoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onError(String url, int errorCode) {
                            trackInfoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio571673.this,
                                                getString(R.string.error_could_not_get_selected_item),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors relative to the playlist folder; an
                    // IOException still opens the info dialog, with only the title and
                    // description.
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;

                        try {
                            String assetPath = item.url;

                            // With folder "music" and URL "a.mp3" the path becomes "music/a.mp3".
                            // The playlist is still null while it loads.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            loader.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Show what is known without the file's tags
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        infoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item passes its URL to FileInfoTask.
                        FileInfoTask loader = new FileInfoTask(callback);

                        trackInfoLoader = loader;
                        loader.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);

                            Toast.makeText(Audio571673.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match getShuffleMode and
        // getRepeatMode; an unknown repeat mode checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem shuffleItem = submenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }

                MenuItem repeatItem = submenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored track when
        // the first result is granted, and a denial does nothing; other codes go to the
        // superclass. The pending state is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: a stored status of EXPANDED triggers a new expansion and
        // SAVED a reload with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571673_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(1000 * 60 * 60 * 24 * 1);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog's state and the list and playlist flags.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the info dialog text fields, the loading item, the last failed URL and the refresh
        // and expand flags. The scroll offset is read from the live view only while the info
        // dialog is shown; otherwise no TrackInfoScrollY is written and onCreate reads 0.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent; bindRequested blocks a second bind before the
        // connection reports back.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.example.new_music_Lalgerino2019.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens only to local broadcasts and is registered once; onStop
        // unregisters it and sets it to null so the next onStart registers it again.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this runs before the service connects, so the reset state shows until
        // onServiceConnected refreshes the UI.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio571673_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, so this unbindService
        // pairs with every bindService made in onStart or playTrackAt.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int statusBarColor) {
        // -1 means no swatch, and the controls keep their background; statusBarColor then goes to
        // applyThemeColors, where -1 means taking the color from the toolbar theme.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Handles the playlist manager's replies: loaded, not loaded, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the previous local one, in which case the
                // service receives the new list too.
                boolean samePlaylists = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap and applied to the loaded playlist, so the saved
                // preferences take priority over the modes the file held.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist playlist = Audio571673_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    Audio571673.this.playlist = playlist;
                    Audio571673.this.playlist.repeatMode = playlistRepeatMode;
                    Audio571673.this.playlist.shuffleMode = playlistMode;
                    mergeLoadedPlaylist(Audio571673.this.playlist);
                    updateRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is sent straight back to the manager to be saved.
                    savePlaylist();

                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState playerState = audioService.getState();

                            if (playerState == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, the UI refresh and the blink
                // restart, since the expand request already asked the manager to save; the refresh
                // animation always stops.
                boolean samePlaylists = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist playlist = Audio571673_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    Audio571673.this.playlist = playlist;
                    Audio571673.this.playlist.repeatMode = playlistRepeatMode;
                    Audio571673.this.playlist.shuffleMode = playlistMode;
                    mergeLoadedPlaylist(Audio571673.this.playlist);

                    updateRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Turns the player service's broadcasts into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra(
                        "com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws. Preparing
                // shows the service title and resets the bar, Playing refreshes everything, Paused
                // shows play and blinks, and Stopped resets the bar and blanks the title unless it
                // already shows no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped:
                        // Looked up here if it has not been cached yet.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }  else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; the bar and time text move only once the
                    // seekbar has been found.
                    int currentTime = intent.getIntExtra(
                            "com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, a new text is blanked when a real
                // title is on screen, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");

                // An error message replaces the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity read from the background thread; it must be set before execute, since every
         * step dereferences it.
         */
        Audio571673 owner;

        /**
         * For each playlist item with a cache entry, checks that a flagged or DOWNLOADED entry
         * still has its file and that caching is on, unflagging it or setting it to NONE
         * otherwise, and flags a DOWNLOADED entry whose file exists. With the player service
         * present it also stops stale PLAYING or STREAMING entries, resumes QUEUED downloads and
         * marks the current track's state. Returns whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateView = false;
            Playlist playlist = owner.playlist;

            if (playlist != null && owner.cacheService != null) {
                // Both settings are read once per run.
                boolean enableCaching = CacheSettings.isCacheEnabled();
                boolean continueDownloads = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    boolean samePlaylists = owner.playlist.matches(owner.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item, and matchesCurrentItem is only used together with
                    // samePlaylists.
                    AudioItem currentTrack = samePlaylists ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Checked per item so the cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean matchesCurrentItem = item.isSameAs(currentTrack);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    if (!enableCaching || owner.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(owner.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!enableCaching || owner.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(owner.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    updateView = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // PLAYING or STREAMING entries are set to STOPPED unless they are
                                // the service's current track in this playlist; a QUEUED entry
                                // resumes downloading only when auto download is on and the item
                                // is cacheable and not live.
                                if (!continueDownloads ||
                                        cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylists || !matchesCurrentItem) {
                                            owner.cacheService.setItemState(url,
                                                    CacheItem.CacheState.STOPPED);
                                            updateView = true;
                                        }
                                    }
                                } else if (item.canCache() && !item.source.isLive()) {
                                    owner.cacheService.download(item.url);
                                }
                            }

                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // otherwise.
                            if (samePlaylists && matchesCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemState(url,
                                            owner.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    updateView = true;
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.CacheState.PAUSED);
                                        updateView = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    if (!enableCaching || owner.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(owner.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!enableCaching || owner.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(owner.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return updateView;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // some entry changed.
            Boolean updateView = (Boolean) result;

            if (!isCancelled() && updateView && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
