/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions: show tags, set as ringtone, notification or alarm
 * sound, share, and download, cache or delete through AudioCacheService. The playlist is either
 * built straight from resource arrays or, when expandable, requested from the playlist-manager
 * service, which loads or expands a JSON file and broadcasts the result back to
 * PlaylistManagerReceiver. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so service-driven UI updates arrive
 * only between those two calls. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service playlist. Track-info lookups run as background tasks
 * behind a progress dialog, and their results fill a second dialog whose contents survive
 * recreation through the saved instance state.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.net.Uri;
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

public class Audio571679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must be read
     * with the same type it was written with, or the restored value falls back to the getter's
     * default.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Carries lastBadHtml, the URL of the last live stream for which no status result was
     * obtained.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carries needRefreshAction: it is written from needRefreshAction in onSaveInstanceState and
     * restored into needRefreshAction in onCreate, so the pairing round-trips.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Carries refreshAnimating, written and restored under this key in the same two places.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
     * progress dialog is shown first and the track-info dialog replaces it when a lookup ends.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * File name handed to the playlist manager for load, save and expand requests, and inside the
     * pending load intent built for downloads, so all of them refer to one cached playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio571679_playlist.json";
    /**
     * Path set on each Playlist.Builder this activity creates, both for the direct build in
     * onCreate and for the expansion template.
     */
    private static final String RESOURCE_KEY = "Audio571679/playlist_10";
    /**
     * Preferences file read by getPrefs for the shuffle and repeat modes; the list scroll position
     * and player state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys used with getPreferences: saveListPosition writes all three, restoreListPosition reads
     * only the scroll index.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of the
     * cached playlist file.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * Sound-type codes used twice: as the soundType argument of setAsSound and as the request code
     * of the storage-permission request, so onRequestPermissionsResult can map the code back to a
     * RingtoneManager type.
     */
    private static final int STORAGE_REQUEST_RINGTONE = 1;
    private static final int STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action only for this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Group ids that, like a row tap, start playback of the track whose position is carried as the
     * menu item id.
     */
    private static final int STOP_EVENT_PLAY_TRACK = 14;
    private static final int STOP_EVENT_CONTEXT_MENU_PLAY_TRACK = 15;
    /**
     * Context-menu group ids; every entry carries the track position as its item id, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int MENU_DETAILS = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
    private static boolean enabled = true;
    /**
     * Shared lookup used by isParentReachable to test the current theme.
     */
    private static AndromoActivity.ThemeLookup themeLookup = new AndromoActivity.ThemeLookup();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getDefaultColor, and the value is later
     * passed to AppInfo.getName to build the share fallback text.
     */
    int appCode = -1;
    private int toolbarColor;
    /**
     * Track whose info the progress dialog is fetching; non-null also means a lookup is in flight,
     * which is why it is saved and forces trackInfoRequested after recreation.
     */
    private AudioItem pendingItem;
    /**
     * Sound type and track position held while a permission prompt or the write-settings screen is
     * open; -1 in either means nothing pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Background lookup currently running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    private TrackInfoTask infoTask;
    private Toast toast = null;
    /**
     * ARGB start values (alpha 0xdf, white) that applyColors replaces once a theme or swatch
     * colour is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Service reference taken from the binder; it stays set after a disconnect and is cleared only
     * in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * before onServiceConnected runs; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Runs after binding: refreshes the controls, then reconciles this activity's playlist with
     * the one the service holds and starts any requested autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // the null checks that follow cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlist is reconciled so the seekbar, buttons and title reflect
            // the service even when this activity has no playlist yet.
            updateControls();

            // A service that is paused on this playlist resumes the blinking elapsed-time display
            // that marks the paused state.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds a non-empty playlist that matches this one, this
            // activity adopts the service's instance so both sides share one current index and
            // playback state; a non-matching list is left untouched; an absent or empty list is
            // replaced by this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index from the launch intent wins over
                // pendingFirstTrack; both are cleared afterwards so a later rebind does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }

            // Icons are refreshed from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Binding to the cache service stores its reference, then selects the shared cache data file
     * and merges in the entries kept under this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio571679_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheApi on disconnect; audioCacheService itself keeps its last value.
            cacheApi = null;
        }
    };
    private AudioCacheApi cacheApi;
    private CacheSyncTask cacheSyncTask;
    /**
     * Feature switches read by onItemContextMenu, onContextItemSelected and onCreateOptionsMenu;
     * with all of them true every entry is offered, the ringtone entry also needing isNotPhone to
     * return true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Each tick applies the current blinkVisible state to the elapsed-time view and then flips it,
     * so successive ticks alternate visible and invisible; stopBlinking stops the timer and forces
     * the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service position once a second while it plays; it reschedules itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop, and a position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * refreshAnimating decides whether the refresh menu entry exists (true for an expandable
     * playlist); needRefreshAction records an animation requested before that entry was created,
     * so onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    private boolean playlistExpandable;
    /**
     * View of the track-info dialog, set each time onCreateDialog inflates it and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo, rendered by onPrepareDialog and
     * carried across recreation through the saved state; showingTrackInfo is true from
     * showTrackInfo until the dialog's OK or cancel.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * volatile, so a value written on one thread is seen by any thread that later reads it.
     */
    volatile String lastBadHtml;
    private int autoPlayTrack = -1;  // Index to play at startup
    /**
     * Request to play the first track once the service and playlist are both ready; onCreate
     * resets it to false, and updateList and onServiceConnected clear it after acting on it.
     */
    private boolean pendingFirstTrack;

    /**
     * Current playlist; replaced by the loaded or expanded playlist from the manager and, in
     * onServiceConnected, possibly by the service's own instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Returns "audio_event", the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, and the intent
                // carries the local current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrent is true only with a non-null audioService, so the service calls in
            // this branch have a service to address.
            if (isPlayingCurrent()) {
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
            if (isPlayingCurrent()) {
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a press turns it back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist cursor first so the service and the adapter see the new position, then
     * asks the service to play it; nothing reaches the service when the adapter has no item at
     * that position or the service reference is null, though the cursor has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio571679.this, audioService.getClass());
            // The play intent carries the tapped position, not the playlist's current index.
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again and, in
            // updateControls, forces the title to refresh for the new track.
            titleView = null;   // Update title when track changes
            // When not yet bound, binding with the same intent makes onServiceConnected run
            // updateControls; when bound, the controls are refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isNotPhone returns true, i.e. the device
            // reports a phone type or no telephony service at all.
            if (ringtoneEnabled && isNotPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        String shareText;
        Intent intent;

        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries need the write-settings permission first: with it, setAsSound goes on
            // to the storage permission; without it, askWriteSettings records the request and
            // onActivityResult resumes it.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(STORAGE_REQUEST_RINGTONE, itemId);
                    } else {
                        askWriteSettings(STORAGE_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(STORAGE_REQUEST_NOTIFICATION, itemId);
                    } else {
                        askWriteSettings(STORAGE_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(STORAGE_REQUEST_ALARM, itemId);
                    } else {
                        askWriteSettings(STORAGE_REQUEST_ALARM, itemId);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup for pendingItem.
            case MENU_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Shares a text built by describeItem, or a "listening to" line with the app name when
            // that text is empty; a missing playlist or item shows a toast and sends nothing.
            case MENU_SHARE:
                if (shareEnabled) {
                    shareText = "";
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appCode));
                            }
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
            default:
                // Groups not added by onItemContextMenu are handled here; any unknown group goes
                // to the superclass, which is the only path that does not return true.
                switch (groupId) {
                    case STOP_EVENT_PLAY_TRACK:
                    case STOP_EVENT_CONTEXT_MENU_PLAY_TRACK:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_PAUSE:
                        // Pause and stop reach the service only when it holds this playlist and
                        // canPlay accepts the position.
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.canPlay(itemId)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getPauseAction(), null, Audio571679.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_STOP:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.canPlay(itemId)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getStopAction(), null, Audio571679.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_RESTART:
                        // Restart seeks the service to 0 and resets the stored progress when the
                        // service plays this track's list; otherwise it only resets the stored
                        // progress in the cache service, and the rows are redrawn whenever either
                        // happened.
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
                    // Download is offered only for cacheable, non-live items; it attaches a
                    // pending play intent so the track can start once the file arrives, plus a
                    // pending load intent so the playlist file is reloaded first.
                    case MENU_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // from being matched to earlier ones created with flag 0, which
                                // would reuse the older extras.
                                int requestCode = IdGenerator.next();
                                Playlist intentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, Audio571679.this, AudioService.class);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                                if (intentPlaylist != null) {
                                    playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", intentPlaylist.id);
                                }
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571679_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio571679_PlaylistManager.createLoadIntent(Audio571679.this, PLAYLIST_FILENAME);
                                PendingIntent pendingLoadIntent = PendingIntent.getService(Audio571679.this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service gets the download queued directly;
                                    // otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the URI, the autoplay flag and the pending
                                    // play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_CACHE:
                        // Caching downloads the file without autoplay, directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.url);
                                }
                            }
                        }
                        break;
                    case MENU_CANCEL_DOWNLOAD:
                        // Cancelling needs a bound cache service; without one nothing happens.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    case MENU_DELETE:
                        // Deleting goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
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
    protected boolean isParentReachable() {
        // The parent is reachable only when the current theme matches "material".
        return themeLookup.matches(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571679_activity_title);

        // Replaces the stub with the music-controls layout; with NO_ID as the inflated id the
        // inflated view keeps the id from its own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need their click listener.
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

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check; fixed size
        // lets RecyclerView skip re-measuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appCode == -1) {
            appCode = AppInfo.getDefaultColor(this);
        }

        // trackInfoRequested is true when the info dialog was showing or a lookup was pending; in
        // that case the cached playlist is requested with a maximum age of 0 rather than one day.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // A saved status text is shown at once so the title does not flash "no track" before
            // the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            needRefreshAction = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshAnimating = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 (the default) means no track was asked for at launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // cache with the spinner flagged on, and a plain one is built synchronously from the four
        // resource arrays; when it is loading, the result arrives later by broadcast.
        if (!Audio571679_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571679_track_types, R.array.Audio571679_track_files);
            if (playlistExpandable) {
                refreshAnimating = true;
                // Example: a fresh start with no info dialog passes 86,400,000 ms; a recreation
                // with the info dialog open passes 0.
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoRequested ? MILLISECS_PER_DAY : 0L);
            } else {
                Playlist.Builder pe = new Playlist.Builder(this);
                pe.path = RESOURCE_KEY;
                Playlist.Builder trackExpander = pe.withResources(this, R.array.Audio571679_track_files, R.array.Audio571679_track_titles, R.array.Audio571679_track_descriptions, R.array.Audio571679_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updateList();
            }
        } else {
            // During an ongoing load, expandability is recomputed only on a fresh start; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio571679_track_types, R.array.Audio571679_track_files);
                refreshAnimating = playlistExpandable;
            }
            if (Audio571679_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation =  display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme's colours until onToolbarSwatchReady supplies
        // an accent colour.
        applyColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setAsSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571679_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, needRefreshAction);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAnimating);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        ScrollView scrollView;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the "no title" string instead.
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider line and text together when its value is non-empty, and
                    // hides all three otherwise.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out; scrolling before layout would have no range to
                                // move in. It is restored only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                break;
            }
            case PROGRESS_DIALOG: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams go to the remote status lookup, unless the URL is the last one
                    // that yielded no result, in which case the dialog opens at once with
                    // Result.none().
                    if (audioItem.source.isLive()) {
                        if (differsFromLastBad(audioItem.url)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Callback resultListener = new TrackInfoTask.Callback() {
                                public void onFinished(AudioItem item, Result result) {
                                    showTrackInfo(audioItem, result);
                                }

                                // Runs for a failed remote lookup: clears the pending task and
                                // item, closes the progress dialog, and shows a toast only while
                                // lastBadHtml is still null, so after any stream has been marked
                                // there are no further error toasts.
                                public void onError(String reason, int errorCode) {
                                    final String finalReason = reason;
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                            }
                                        });
                                        if (finalReason != null && lastBadHtml == null) {
                                            handler.post(new Runnable() {
                                                public final void run() {
                                                    String message = getString(R.string.error_getting_track_info);
                                                    // Adds a full stop when the message does not end
                                                    // with one, then a space and the reason; e.g.
                                                    // "Lookup failed" with reason "timeout" becomes
                                                    // "Lookup failed. timeout".
                                                    int pos = message.length();
                                                    StringBuilder builder = new StringBuilder(message);
                                                    if (pos > 0 && message.charAt(pos - 1) != '.') {
                                                        builder.append('.');
                                                    }
                                                    builder.append(' ');
                                                    builder.append(finalReason);
                                                    message = builder.toString();
                                                    Toast.makeText(Audio571679.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            RemoteInfoTask resultTask = new RemoteInfoTask(resultListener);
                            infoTask = resultTask;
                            resultTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, Result.none());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            // For files and assets the tags found are merged into the item, and
                            // the null result makes showTrackInfo show no stream-status section.
                            public void onFinished(AudioItem result, Result status) {
                                showTrackInfo(audioItem.withTags(result), null);
                            }

                            public void onError(String reason, int errorCode) {
                                final String finalReason = reason;
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            if (finalReason != null) {
                                                String message = getString(R.string.error_getting_track_info);
                                                int pos = message.length();
                                                StringBuilder builder = new StringBuilder(message);
                                                if (pos > 0 && message.charAt(pos - 1) != '.') {
                                                    builder.append('.');
                                                }
                                                builder.append(' ');
                                                builder.append(finalReason);
                                                message = builder.toString();
                                                Toast.makeText(Audio571679.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened by path inside the app's asset folder, prefixed with
                        // the playlist folder when it is set: folder "music" and URL "a.mp3" give
                        // "music/a.mp3". openFd fails with an IOException for a missing or
                        // compressed asset, which closes the dialog and shows an error toast.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String actualUri = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    actualUri = folder + "/" + actualUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(actualUri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            String message = getString(R.string.error_could_not_load_sound_file, audioItem.url);
                                            Toast.makeText(Audio571679.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                            Toast.makeText(Audio571679.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not differing, so a live item without a URL skips the remote
        // lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem audioItem, final Result result) {
        // Clears the lookup state, then does the dialog work through the handler so it runs on the
        // main thread whichever thread delivered the result.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";

                    // Result.none() is compared by identity and treated like a null result: only
                    // the item title is shown.
                    if (result != null && result != Result.none()) {
                        String NEW_LINE = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song"; an empty stream title leaves just "Radio".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + NEW_LINE + NEW_LINE + result.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        int statusResId;
                        // Any non-zero online value counts as online; the block then lists current
                        // and maximum listeners, peak, max and bitrate on separate lines.
                        if (result.online != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        stringBuilder.append(getString(statusResId)).append(NEW_LINE);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)).append(NEW_LINE);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(NEW_LINE);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(NEW_LINE);
                        stringBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year come from the track's tags; a section without them
                    // is hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;

                    // Each new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream whose status page could not be read is not asked again.
                    if (result == Result.none() && audioItem.source.isLive()) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface arg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog creates a fresh one; with no task running, the cancel
                // changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (refreshAnimating) {
            refreshItem = menu.findItem(R.id.refresh);
            if (needRefreshAction) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A manual refresh saves the scroll position and asks the manager to expand the
            // playlist again, which also starts the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio571679.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service: the "listening to" line with its track title
                // (unless that title is the "no track" text), then a space and its URL; without a
                // track it describes the local current item; an empty result falls back to the app
                // name.
                String serviceStatus = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        serviceStatus = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (serviceStatus.length() > 0) {
                            serviceStatus += " ";
                        }
                        serviceStatus += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    serviceStatus = describeItem(playlist.getCurrentItem());
                }
                if (serviceStatus.length() == 0) {
                    serviceStatus = getString(R.string.listening_to, AppInfo.getName(this, appCode));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, serviceStatus);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio571679.this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, Audio571679.this, AudioService.class);
            intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the controls with whatever service reference is present before the binding
        // completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio571679_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with the binding, requested or active.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Hands the manager an empty template playlist carrying the current modes and this class's id,
     * set before the EXPAND intent is sent; the intent names the four resource arrays, the
     * playlist file, and asks for the result to be saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571679_PlaylistManager.class);
        Playlist.Builder pe = new Playlist.Builder(this);
        pe.path = RESOURCE_KEY;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        Audio571679_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571679_track_files);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571679_track_titles);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571679_track_descriptions);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571679_track_types);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts now, or is deferred through needRefreshAction until the menu exists;
        // the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    private void updateList() {
        // Creates the adapter on first use and later only swaps its playlist, then restores the
        // saved scroll position and runs a pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571679);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 with a ready service plays track 3; with the service paused
            // on this same list nothing plays, yet the request is still cleared.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                // Autoplay runs when the service is ready, or when it is paused on another
                // playlist. A service paused on this list is left alone.
                if (audioService.isReady() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingFirstTrack) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isReady() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method returns before pendingFirstTrack is cleared,
                // which it already is.
                return;
            }
            pendingFirstTrack = false;
        }
    }

    private void loadPlaylistFromCache(long expirationInterval) {
        // The manager answers with a LOADED or NOT_LOADED broadcast; the maximum age tells it how
        // old the file may be.
        Intent intent = new Intent("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.LOAD", null, Audio571679.this, Audio571679_PlaylistManager.class);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Because getSavedShuffleMode falls back to SEQUENTIAL, it yields null only when getPrefs
        // returns null, and only then are the playlist, the service and finally SEQUENTIAL
        // consulted.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // No preference, use client object status.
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: saved preference, then the playlist, then the service, then
        // OFF.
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Stored as the enum name; valueOf throws IllegalArgumentException when the stored text is
        // not a ShuffleMode name.
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        String stringValue = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(stringValue);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Stored as the enum name; an unknown name makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        String stringValue = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(stringValue);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to the top (0) when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Records the first fully visible row; -1, returned when no row is fully visible, is
        // stored as 0, together with the playlist's playback state and current index.
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, index);

                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void applyColors(int secondaryColor) {
        // -1 means no colour was supplied, so the toolbar theme's primary colour is used; when no
        // toolbar theme resolves, activeColor keeps its previous value.
        if (secondaryColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme themeResourceId = ThemeAttributes.loadTheme(this, toolbarTheme);
                int toolbarColor = ThemeAttributes.getPrimaryColor(themeResourceId);
                secondaryColor = toolbarColor;
                activeColor = toolbarColor;
            }
        } else {
            activeColor = secondaryColor;
        }

        // The inactive colour defaults to the active one and becomes the theme's secondary colour
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.resolveThemeRef(this , R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme themeResourceId = ThemeAttributes.loadTheme(this, toolbarTheme);
            inactiveColor = ThemeAttributes.getSecondaryColor(themeResourceId, activeColor);
        }

        // Transport buttons, title and times get the active colour, the shuffle and repeat
        // indicators the inactive one; updateShuffleIcon and updateRepeatIcon later recolour the
        // indicators by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling reorders the local playlist, and the service playlist gets the same mode; the
        // new mode is saved to preferences, and a toast appears only when a message is given, i.e.
        // from the button but not the menu.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when hasSameTracks() is false for this activity's
        // list, or when this activity has no list.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
        // reset the drawable and tint it inactive.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int resolvedColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                resolvedColor = inactiveColor;
                break;
            case SHUFFLE:
                resolvedColor = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the mode on the service and the local playlist separately, then updates the icon
        // and saves the mode name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // The drawable shows single or all-track repeat; the closing setColorFilter call sets the
        // tint for every case, inactive for OFF and active for the other modes.
        final ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int resolvedColor = activeColor;
        switch (repeatMode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case OFF:
            default:
                resolvedColor = inactiveColor;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
        }
        indicator.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isPlayingCurrent() {
        // True only when a service and a playlist exist and the service's playlist matches this
        // one; most UI updates and broadcast handling depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFile(String path) {
        // True when the cache service maps the path to a file that exists on disk; null or empty
        // paths give false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the loaded playlist in line with the one the service is currently playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist is not this activity's current one but matches the loaded
        // list, the loaded list's cursor is set to the track the service plays, found by index,
        // then by item, then by URL; the service's playback state is copied and the loaded list
        // handed over; a non-matching service list returns before the hand-over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there equals the item the
                    // service is playing; otherwise the loaded list is searched, first by item and
                    // then by URL.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            currentTrack = loadedPlaylist.indexOf(audio);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUrl(audio.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's cursor unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private String describeItem(AudioItem audioItem) {
        // Builds "title (album, artist, year) url" from the non-empty parts and wraps it in the
        // "listening to" string; e.g. title "Song", artist "Band", year "1999", URL "song.mp3"
        // gives "Song (Band, 1999) song.mp3". Without a title only the URL is used, and a null
        // item yields an empty name.
        String itemName = "";
        if (audioItem != null) {
            StringBuilder textBuilder = new StringBuilder();
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                textBuilder.append(title);
                if (hasAlbum || hasArtist || hasYear) {
                    textBuilder.append(" (");
                    if (hasAlbum) {
                        textBuilder.append(album);
                        if (hasArtist) {
                            textBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            textBuilder.append(", ").append(year);
                        }
                    } else {
                        if (hasArtist) {
                            textBuilder.append(artist);
                            if (hasYear) {
                                textBuilder.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                textBuilder.append(year);
                            }
                        }
                    }
                    textBuilder.append(")");
                }
                if (audioItem.hasUrl()) {
                    if (textBuilder.length() > 0) {
                        textBuilder.append(" ");
                    }
                    textBuilder.append(audioItem.url);
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    textBuilder.append(audioItem.url);
                }
            }
            itemName = textBuilder.toString();
        }
        return getString(R.string.listening_to, itemName);
    }

    private boolean isNotPhone() {
        // True when telephony is unavailable or the device reports any phone type; false only for
        // PHONE_TYPE_NONE, which blocks the ringtone entry and ringtone setting.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // External storage must be mounted for the ringtone service to proceed.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void setAsSound(int soundType, int position) {
        // Records the pending request; without storage permission it either explains the need
        // first or requests it directly, using the sound type as request code, and
        // onRequestPermissionsResult finishes the job; with permission it starts the ringtone
        // service now and clears the pending state.
        pendingType = soundType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(Audio571679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio571679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is still the sound type here, so the request code
                                // matches the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio571679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(Audio571679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        switch (soundType) {
            case STORAGE_REQUEST_RINGTONE:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_REQUEST_NOTIFICATION:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_REQUEST_ALARM:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) system settings are writable without asking, so this returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void askWriteSettings(final int soundType, int position) {
        // Stores the pending request, then offers the system write-settings screen for this
        // package; its result comes back in onActivityResult with WRITE_SETTINGS_REQUEST, and a
        // negative answer or cancel clears the request.
        pendingType = soundType;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, which is why callers switch on the "which"
        // argument.
        final DialogInterface.OnClickListener clickListener = listener;
        final DialogInterface.OnCancelListener cancellationListener = cancelListener;
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancellationListener)
                .create()
                .show();
    }

    private void startRingtoneService(int trackIndex, int soundType) {
        // Checks in order: mounted storage, a playlist, a valid item, a non-live source, and for
        // ringtones a phone-capable device; each failure shows its own toast and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        int listItem = trackIndex;
        final AudioItem audioItem = playlist.isValidIndex(listItem) ? playlist.getItem(listItem) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            if (audioItem.source.isLive()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!isNotPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service receives the item, the playlist folder for resolving its path, and
                // the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
                intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used by the callers are accepted; any other value
        // throws IllegalArgumentException.
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private void showToast(String text) {
        // Reuses one Toast so repeated presses replace the text instead of queueing several
        // toasts; empty or null text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void updateControls() {
        // Looks up the seekbar on every call because onStop drops it; without a seekbar nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // While the service plays this playlist the bar is enabled and tracks the service;
        // otherwise every control is reset to "0:00", the "no track" title and the play button.
        if (audioService != null && isPlayingCurrent()) {
            // Update seekbar, current time and total time
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is re-read from the service when the title view was dropped or the
                // status shows nothing or "no track", so a chosen title is not overwritten on each
                // refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service, so programmatic setProgress calls do not
                    // feed back into playback.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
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
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of the two buttons: pause while this playlist is playing, play
        // otherwise.
        boolean currentlyPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up once and then kept for later calls and for the blink timer.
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

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state stays in step
        // with what should be shown.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // kept in needRefreshAction for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needRefreshAction = false;
        } else {
            needRefreshAction = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when present and always clears the deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        needRefreshAction = false;
    }

    private void stopBlinking() {
        // Needs both the timer and the time view; the view ends visible whatever phase the blink
        // was in.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void savePlaylistToFile() {
        // Publishes the current playlist to the manager before sending SAVE so the manager has it
        // when handling the intent.
        Intent intent = new Intent("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.SAVE", null, Audio571679.this, Audio571679_PlaylistManager.class);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio571679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist, so updates from another
         * playlist never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE"));
                intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Stopped resets position and buttons, ends blinking, and blanks the title
                    // unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while the service is stopped and a real title is
                // shown, incoming text blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio571679 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoKeepCacheFile = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Items of a playlist the service is not playing are compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem selectedItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            boolean selected = item.isSameAs(selectedItem);
                            if (activity.audioCacheService.hasItem(filePath)) {
                                boolean keepFile;
                                CacheItem fileInfo = activity.audioCacheService.getItem(filePath);
                                if (fileInfo.flagged) {
                                    keepFile = autoKeepCacheFile && activity.isCachedFile(fileInfo.fileName);
                                    if (!keepFile) {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (fileInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    keepFile = autoKeepCacheFile && activity.isCachedFile(fileInfo.fileName);
                                    if (keepFile) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = fileInfo.state;
                                // With auto-download on, a QUEUED entry starts downloading if it
                                // is cacheable and not live; every other state only gets the check
                                // for a stale playing or streaming marker.
                                if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !selected) {
                                            activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.canCache() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            // The item the service is playing on this playlist is marked STREAMING
                            // or PLAYING while it plays and PAUSED while paused.
                            if (isCurrent) {
                                if (selected) {
                                    if (activity.audioService.isPlaying()) {
                                        activity.audioCacheService.setItemState(filePath, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and downloaded-state reconciliation runs;
                    // kept flagged entries and entries in other states are skipped without
                    // counting as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            if (activity.audioCacheService.hasItem(filePath)) {
                                boolean keepFile;
                                CacheItem fileInfo = activity.audioCacheService.getItem(filePath);
                                if (fileInfo.flagged) {
                                    keepFile = autoKeepCacheFile && activity.isCachedFile(fileInfo.fileName);
                                    if (keepFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                } else {
                                    if (fileInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        keepFile = autoKeepCacheFile && activity.isCachedFile(fileInfo.fileName);
                                        if (keepFile) {
                                            activity.audioCacheService.setItemFlag(filePath, true);
                                        } else {
                                            activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or its playlist
                // matches the list being replaced, in which case the service is given the new one
                // below.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so any fallback to playlist fields uses the old
                // list, then applied to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the playlist file after syncing, so the
                    // file holds the cursor taken from the service.
                    savePlaylistToFile();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            // A service paused on this playlist resumes the blinking elapsed-time
                            // display.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached file, so a fresh expansion is requested from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike a load, an expansion is not saved here, since expandPlaylist already
                    // asked the manager to save after expanding.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner, other errors leave it as it is.
                    PlaylistStatus loaderStatus = PlaylistStatus.valueOf(status);
                    switch (loaderStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service results are accepted without any visible reaction.
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
