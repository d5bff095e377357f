/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for
 * playback, and mirrors the service's state in the seek bar, time labels, track title and
 * play/pause buttons. Commands go out to the service as intents. The service's state, position,
 * title and error broadcasts come back through AudioServiceReceiver, which acts only while the
 * service holds a playlist matching this one. Expandable playlists are loaded, expanded and saved
 * by Audio571675_PlaylistManager, whose results arrive through PlaylistManagerReceiver and replace
 * the shared playlist field. Receivers and the service binding are set up in onStart and torn down
 * in onStop, while context-menu actions cover ringtones behind permission checks, sharing, caching
 * and a track-info dialog filled by background tasks.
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
 * The activity is its own click listener for the player buttons and the listener PlaylistAdapter
 * calls for row taps and long presses. A row tap arrives in onItemClick and a long press in
 * onItemContextMenu, which builds the menu that onContextItemSelected later dispatches by group
 * id.
 */
public class Audio571675 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * A single ThemeLookup is shared by every instance because it is static; isParentReachable
     * asks it whether this activity matches "material" each time the base class checks for a
     * reachable parent.
     */
    private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();

    /**
     * The value -1 means no color index has been chosen yet; onCreate replaces it with
     * AppInfo.getDefaultColor, and the share fallback text passes it to AppInfo.getName.
     */
    int themeIndex = -1;

    // ----- Permissions state -----

    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a ringtone request is for while the write-settings
     * screen or a permission prompt is open. The value -1 means nothing is pending, and each
     * outcome path puts both back to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so a preference change takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // ----- Toasts -----

    private Toast toast = null;

    // ----- Toolbar color state -----

    private int primaryColor = 0xdfffffff;
    /**
     * Shuffle and repeat indicators are tinted with this color when their mode is off and with
     * primaryColor when it is on. applyThemeColors sets it from the toolbar theme's secondary
     * color, or leaves it equal to primaryColor when no toolbar theme resolves.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Holds the primary color last passed to onToolbarSwatchReady, which also paints it on the
     * music controls background.
     */
    private int toolbarColor;

    // ----- Audio service connection state -----

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected runs. This stops onStart
     * from binding twice and lets onStop unbind a connection that was requested but never
     * completed.
     */
    private boolean bindRequested = false;

    // ----- Ringtone settings -----

    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags decides both whether onItemContextMenu adds the matching entry and
     * whether onContextItemSelected acts on it, so turning one off hides and disables the action
     * together.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // ----- Share settings -----

    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned to the bar with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareActionEnabled = true;

    // ----- Blink animation state -----

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Track-info
     * callbacks use it to run dialog and toast work there whatever thread the callback arrives on.
     */
    private final Handler handler = new Handler();

    // ----- Display rotation state -----

    private int displayRotation = -1;

    /**
     * The last text given to setTrackTitle. It survives recreation through the saved state, and it
     * is compared against the no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;

    // ----- Auto-play tracking state -----

    private int autoPlayTrack = -1;

    // ----- Media state -----

    private AudioService audioService;
    /**
     * Only cacheConnection assigns this. Whenever it is null, the cache actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // ----- Metadata management state -----

    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2. onPrepareDialog fills its fields, and onSaveInstanceState reads
     * its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved only while the dialog is showing and is
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog. They are
     * also stored in the saved state so the dialog can be filled again after recreation. An empty
     * or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. A non-null value restored in onCreate counts as
     * a pending track-info view, and case 3 of onPrepareDialog starts the fetch task for it.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it
     * and clears this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose status query returned Result.none(). hasChangedHtml
     * compares against it so that stream is not queried again, and it is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // ----- Playlist management state -----

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources describe an expandable playlist. It selects loading or
     * expanding through the playlist manager at startup and on restart, and it makes onStop save
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track play once both a playlist and the service exist. It is
     * consumed either in onServiceConnected or in refreshAdapter, whichever runs with both
     * present.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu was built without it because needsRefresh
     * was false.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made before refreshItem existed, so onCreateOptionsMenu
     * can start the progress once the item is found.
     */
    private boolean refreshRunning;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user confirms or cancels it. It
     * is saved so the dialog's state is kept across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It is replaced wholesale by the service's copy when they
     * match, or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCheck;

    // ----- Player controls -----

    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily on first use and cached. onStop clears trackTitleView
     * and seekBar so they are found again on the next start.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connect, the activity adopts the service's playlist when both describe the same one, or
     * seeds an empty service with its own. It then runs any requested auto-play and refreshes the
     * mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service, and its get() may yield null, so each
            // later use of audioService is guarded.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the controls show the service's current track and
            // position at once.
            updateSeekBar();

            if ((audioService != null) &&
                isServicePlayingThisPlaylist())
            {
                // A service already paused on this playlist restarts the blinking time label, the
                // same cue the Paused broadcast gives.
                if ((audioService.getState() == AudioService.PlaybackState.Paused) &&
                    (blinkTimer != null))
                {
                    blinkTimer.start();
                }
            }

            // Make sure the service and this activity work on the same
            // playlist.

            if ((playlist != null) &&
                (audioService != null))
            {
                Playlist pl = audioService.getPlaylist();

                // A service that already holds tracks keeps its playlist object. The local one is
                // replaced only when matches() says both describe the same playlist.
                if ((pl != null) &&
                    (pl.size() != 0))
                {
                    // If the audio service's playlist and the playlist we are
                    // managing are the same, take over the service's version.

                    if (playlist.matches(pl))
                    {
                        // Taking the service's instance makes the adapter and the service share
                        // one object, so current-index and state changes made by the service show
                        // in the list.
                        playlist = pl;

                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else
                {
                    // If the audio service's playlist is empty, set it from
                    // ours. Also reset the position to the beginning.

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An index from the launch intent's AutoPlayTrack extra takes priority over the
                // general auto-play request. Both flags are cleared, so the play starts only once
                // even if the service reconnects.
                if (autoPlayTrack >= 0)
                {
                    // An explicitly requested playlist item is played now.

                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode can now fall
            // back to playlist or service values that were unavailable before binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache data file is selected before this screen's own cache file is
     * loaded and merged.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio571675_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnect also drops pendingCheck along with the bound flag.
            pendingCheck = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * playback is paused and stopped by hideLoadingText, which also forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Visibility is taken from the flag before the flag flips, so successive ticks
                // alternate: invisible, visible, invisible, and so on.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label, then schedules itself again one second later for as
     * long as the service reports playing. Once playback stops or the service is gone, the chain
     * ends.
     */
    private Runnable seekUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // The service reports -1 when no position is known. SeekBar clamps progress into
                // its range, so -1 draws as 0, and the label is forced to "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        // Supplies the layout to the base activity, which calls this hook instead of the caller
        // passing a layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // True only when the shared ThemeLookup matches this activity against "material".
        return parentChecker.matches(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio571675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. If the permission is now granted and a ringtone request is
        // pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        case 50:
            {
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) &&
                        (permissionTrackIndex != -1))
                    {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
            break;
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            // Pause, stop, previous and next go to the service as start intents with its own
            // action strings, not as direct method calls.
            case R.id.pause:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }
                break;
            case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands the current local playlist to the service and starts at the
                        // playlist's current index, or 0 without a playlist. If the user moved the
                        // cursor to track 3 with next while nothing played, playback starts at
                        // track 3.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }
                break;
            case R.id.prev:
                {
                    // When the service holds this playlist it moves the track itself. Otherwise
                    // only the local cursor moves and the list is redrawn to show the new current
                    // row; without a playlist the user gets an error toast.
                    if (isServicePlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                {
                    // Mirrors the previous button, but advances with reason MANUAL when the
                    // service is not on this playlist.
                    if (isServicePlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on
                    // and switches to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                    // announced by a toast.
                    switch (repeatMode)
                    {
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
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index, the group id selects the action.

        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Every listed group returns true even when its guard skipped the action, such as a
        // disabled feature or a missing playlist; only unknown groups reach the base class.
        boolean started = true;

        switch (groupId)
        {
        // Groups 1, 2 and 3 share one path. On Android M and later the write-settings grant comes
        // first, then the storage permission, then startSetRingtone with the matching
        // RingtoneManager type.
        case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
        case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
        case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

        case 4:
            {
                if (shareEnabled)
                {
                    AudioItem item2 = null;
                    String text = null;
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // Sharing a row uses that row's item. buildTrackLabel formats it, and an
                        // empty label falls back to the app-name text.
                        item2 = playlist.getItem(index);

                        if (item2 != null)
                        {
                            String msg = buildTrackLabel(item2);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                                AppInfo.getName(this, themeIndex));
                            }

                            text = msg;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
        case 6:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null)
                    {
                        // The item is parked in pendingItem before dialog 3 is shown, because
                        // onPrepareDialog reads it there to start the info query.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
            }
            break;
        case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    // Download-and-play applies only to items that can be cached and are not live
                    // streams.
                    if ((item2 != null) &&
                        (item2.canCache()) &&
                        (!item2.source.isLive()))
                    {
                        // A fresh request code per PendingIntent keeps intents for different
                        // tracks apart. Android treats intents that differ only in extras as
                        // equal, so a repeated code would reuse an earlier PendingIntent and lose
                        // its extras.
                        int notificationId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                        {
                            playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571675_PlaylistManager.getPrefix());

                        if ((title != null) &&
                            (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
                        }

                        // The load intent is wrapped as its own PendingIntent and carried inside
                        // the play intent, so the service can reload the saved playlist before it
                        // plays the downloaded track.
                        Intent loadIntent = Audio571675_PlaylistManager.createLoadIntent(this, "Audio571675_playlist.json");
                        int requestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                                   requestCode,
                                                                                   loadIntent,
                                                                                   0);

                        playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               notificationId,
                                                                               playIntent,
                                                                               0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with AUTOPLAY true and the play PendingIntent to
                            // fire after the download.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(item2.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if ((item2 != null) &&
                        (item2.canCache()) &&
                        (!item2.source.isLive()))
                    {
                        // Group 12 downloads without playing, by direct call or by a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);

                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.download(item2.url);
                        }
                    }
                }
            }
            break;
        case 13:
            {
                // Cancelling needs the bound cache service; when it is not bound the request is
                // silently ignored.
                if ((playlist != null) &&
                    (cacheService != null))
                {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.url);
                    }
                }
            }
            break;
        case 14:
            // Fall through...
        case 15:
            {
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case 16:
            {
                // Pause and stop apply only when the service holds this playlist and the chosen
                // index is playable; the intent acts on whatever the service is currently playing.
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.canPlay(index)))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            break;
        case 17:
            {
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.canPlay(index)))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            break;
        case 18:
            {
                boolean updated = false;

                // Group 18 restarts from the beginning. When the service holds this playlist,
                // playback seeks to 0 and the stored cache progress is reset; otherwise only the
                // stored progress is reset, if the cache service is bound. The list redraws only
                // when something changed.
                if ((audioService != null) &&
                    (playlist != null))
                {
                    if ((playlist.matches(audioService.getPlaylist())) &&
                        (playlist.canPlay(index)))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.urlAt(index), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.urlAt(index), 0);

                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        case 19:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null)
                    {
                        // Deleting uses a DELETE intent when the cache service is not bound, so
                        // the file is removed in either case.
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);

                            deleteIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", item2.url);

                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(item2.url);
                        }
                    }
                }
            }
            break;

        default:
            started = false;
            break;
        }

        if (started)
        {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571675_activity_title);

        // Load any controls we need
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) tells the stub to keep the id declared in the inflated layout
            // instead of giving the root a new one.
            stub.setInflatedId(-1);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick only if the inflated controls contain it, so a layout
        // without some controls still works.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.stop);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets RecyclerView skip a full relayout on
        // item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Done once per instance; a value set earlier is kept.
        if (themeIndex == -1)
        {
            themeIndex = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // trackInfoPending starts as the saved ShowingTrackInfo flag and becomes true when a
            // fetch was in progress, so either case counts as track info on screen.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed to the view at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means the launch intent requested no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // copy, whose result arrives as a broadcast. Otherwise the playlist is built at once from
        // the track resources.
        if (!Audio571675_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571675_track_types, R.array.Audio571675_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // 86400000 ms is 24 * 60 * 60 * 1000, one day. When track info is showing or
                // pending, 0 is passed instead.
                loadPlaylistFromCache((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // The non-expandable playlist is built synchronously from the parallel file,
                // title, description and type arrays and takes the saved shuffle and repeat modes.
                // Its id is the class name, which the PLAYLIST_ID extras elsewhere carry.
                Playlist.Builder playlistExpander = new Playlist.Builder(this);
                playlistExpander.path = "Audio571675/playlist_7";

                Playlist.Builder resourceExpander = playlistExpander.withResources(this,
                                                                                            R.array.Audio571675_track_files,
                                                                                            R.array.Audio571675_track_titles,
                                                                                            R.array.Audio571675_track_descriptions,
                                                                                            R.array.Audio571675_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // A load is already running, so its result will arrive through
            // PlaylistManagerReceiver. Only a fresh start recomputes the flags, and the progress
            // indicator is shown if the manager is expanding.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio571675_track_types, R.array.Audio571675_track_files);
            }

            if (Audio571675_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get and save the screen rotation.

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve colors from the toolbar theme rather than from a
        // given title color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched; other ids go to the base class.
        switch (id)
        {
        case 2:
            {
                LayoutInflater mInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                                    .create();
            }
            break;
        case 3:
            {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears pendingItem.
                // removeDialog drops the cached instance, so the next showDialog(3) builds it
                // fresh.
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A progress request recorded before
        // the menu existed is applied now that the item can be found.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's menu overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        case R.id.refresh:
            {
                // The scroll position is stored before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
        // The shuffle items leave handled false, so the base class also receives them after the
        // mode changes.
        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
        case R.id.repeat_mode_single:
            {
                // The repeat items change anything only with a playlist present, and they count as
                // handled only then.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
        case R.id.share:
            {
                String msg = "";

                // The text prefers what the service is playing: the listening_to message for its
                // title, unless it is empty or the no_track placeholder, followed by a space and
                // the item's URL. Without a service track, the playlist's current item is
                // formatted by buildTrackLabel, and empty text falls back to the app name.
                if ((audioService != null) &&
                    (audioService.hasTrack()))
                {
                    String s = audioService.getTrackTitle();

                    if ((s != null) &&
                        (s.length() > 0) &&
                        (!s.equals(getString(R.string.no_track))))
                    {
                        msg = getString(R.string.listening_to, s);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) &&
                        (item2.hasUrl()))
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += item2.url;
                    }
                }
                else if ((playlist != null) &&
                         (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item2 = playlist.getCurrentItem();

                    msg = buildTrackLabel(item2);
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to,
                                    AppInfo.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);

                handled = true;
            }
            break;
        case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the info task ensures its callbacks find no pending state once the activity
        // is gone.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index from the adapter means no valid row and is ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index)
    {
        // Entries are added only for a valid index. Every entry uses the track index as its item
        // id and the action as its group id, which onContextItemSelected decodes.
        if ((playlist != null) &&
            (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // The ringtone entry is offered only on devices with telephony, while notification
                // and alarm entries need just their flags.
                if (hasPhone())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here covers every way of leaving the screen, since onPause always runs before
        // stop or destroy.
        saveScrollState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the status stored by the manager decides what happens on
        // return: EXPANDED re-expands, and SAVED reloads the saved copy if it is at most one day
        // old.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio571675_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch runs. On restore it marks track info as pending,
        // though the task itself is not resumed by onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if ((showingTrackInfo) &&
            (trackInfoView != null))
        {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScroller != null)
            {
                trackInfoScrollY = trackInfoScroller.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 0 travel with the bind intent.
        if ((!serviceBound) &&
            (!bindRequested))
        {
            bindRequested = true;

            Intent bindIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);
            bindIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts arrive through LocalBroadcastManager, so only senders in this app
        // process reach these receivers.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");

            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes controls from any service that is already bound; a new binding refreshes them
        // again in onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The current playlist is written out before the activity hides, unless the manager is
        // already saving.
        if (playlistExpandable &&
            (!Audio571675_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound even when the bind was only requested, and both flags are
        // reset so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views forces fresh lookups on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int title)
    {
        // A primary color of -1 means none was found, which leaves the controls background
        // unchanged.
        if (primary != -1)
        {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The title color becomes primaryColor unless it is -1, in which case colors come from the
        // toolbar theme.
        applyThemeColors(title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void loadPlaylistFromCache(long maxAgeMillis)
    {
        // Ask the playlist manager service to load the saved playlist,
        // accepting it only if it is not older than the given age.

        Intent loadIntent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio571675_PlaylistManager.class);
        loadIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571675_playlist.json");
        loadIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver then
        // adopts the result or falls back to expandPlaylist.
        startService(loadIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. Nothing happens without both a service and a playlist. When the service's playlist is
     * the local object, the new list is handed over as is. When it does not match the new list,
     * the method returns without handing it over.
     */
    private void setPlaylistFromService(Playlist pl)
    {
        if ((audioService != null) &&
            (pl != null))
        {
            Playlist pl2 = audioService.getPlaylist();

            if (pl2 != null)
            {
                Playlist.reset();

                if (!pl2.isSame(playlist))
                {
                    if (!pl2.matches(pl))
                    {
                        return;
                    }

                    // The service's stored index is trusted only if the item there is the one
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URL. If it sits at index 5, the new list's
                    // current index becomes 5; -1 leaves the index alone.
                    int trackIndex = pl2.getCurrentIndex();

                    if ((trackIndex == -1) ||
                        (!AudioItem.areSame(pl2.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = pl.indexOf(item);

                            if (trackIndex == -1)
                            {
                                trackIndex = pl.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (pl.isValidIndex(trackIndex))
                    {
                        pl.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the new list draws the current row as playing or
                // paused.
                pl.playbackState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.trackIndex = 0;
        }
    }

    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // Both buttons report to the same listener, which tells them apart by the which argument.
        builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffling.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl = null;

        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }

        if (pl != null)
        {
            pl.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled separately only when it does not already hold
                // the same tracks as the local one, which was shuffled just above.
                if ((playlist == null) ||
                    (!pl.hasSameTracks(playlist)))
                {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode.

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with
                // valueOf, which throws IllegalArgumentException for a name that is not a
                // constant.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            // SEQUENTIAL resets the icon and tints it with the accent color; SHUFFLE keeps the
            // icon and tints it with the primary color.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode goes to the service and the local playlist separately, because they may hold
        // different playlist objects.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode.

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored as the enum name under REPEAT_MODE for loadRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0))
        {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs()
    {
        // This named preferences file holds the shuffle and repeat modes, while getPreferences
        // holds this activity's scroll and track state.
        return getSharedPreferences("com.example.new_music_Lalgerino2019.AudioActivity", MODE_PRIVATE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            // ONE_TRACK shows the repeat-one icon. ALL_TRACKS first tints with the theme's
            // colorPrimary, but the final setColorFilter after the switch replaces it with
            // primaryColor.
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference wins. Playlist and service values are consulted only when
        // loadShuffleMode returns null, which happens only when no preferences object is
        // available.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            repeatMode = Playlist.RepeatMode.OFF;

            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            // When the key is missing, the default name OFF is parsed, so the result is non-null
            // whenever the preferences object exists.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void showToast(String msg)
    {
        // Null or empty messages are ignored. A single Toast is reused and retexted, so rapid mode
        // changes replace the message instead of queueing several toasts.
        if ((msg != null) &&
            (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Called from the info-task callbacks. Pending state is cleared at once, while the dialog work
     * is posted to the handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final Result result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(3);

                    // A null or none() result shows only the item title and blanks the stream
                    // status, which hides that section.
                    if ((result == null) ||
                        (result == Result.none()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");

                        // With item title "Radio" and result title "Live set", the dialog title
                        // becomes "Radio", two line separators, then "Live set"; an empty result
                        // title leaves only "Radio".
                        trackInfoTitle = result.getTitle().length() > 0 ? item.title + lineSep + lineSep + result.getTitle() : item.title;

                        // The status text has five lines: online or offline, current listeners
                        // against the limit, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                            getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year come from the track's tags and are hidden when empty, since
                    // onPrepareDialog hides empty fields.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;

                    // The scroll is reset so new content opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog() reads the track info from the member
                    // fields set above.

                    showDialog(2);

                    // A stream whose status page could not be read is not asked again.
                    if ((result == Result.none()) &&
                        (item.source.isLive()))
                    {
                        // Remembering the URL makes hasChangedHtml return false for this stream,
                        // so later info requests skip the network query.
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    private void hideLoadingText()
    {
        // Stopping the blink and forcing the label visible are done together, so the label never
        // stays hidden after a blink.
        if ((blinkTimer != null) &&
            (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Without a service on this playlist the controls are reset: disabled bar, zero times,
            // no_track title, play button shown and the list redrawn.
            if ((audioService == null) ||
                (!isServicePlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideLoadingText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so progress values are in the same
                    // unit as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown title only when no title view is
                    // cached, no title was set, or the title is the no_track placeholder, so error
                    // text already on screen is kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    String text;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(text);

                    if (audioService.isPlaying())
                    {
                        // Starts the seekUpdater chain, which keeps itself running once a second
                        // while the service plays.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist. The time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isServicePlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Play and pause buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean enabled)
    {
        // Pause is shown only when the caller says playing and the service holds this playlist;
        // otherwise play is shown. Exactly one of the two buttons is visible.
        boolean playingThisPlaylist = (enabled && isServicePlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter and later calls only swap its playlist, so the
        // adapter's listeners stay the same.
        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571675));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved list position is restored after every playlist change.
        restoreScrollPosition();

        if ((playlist != null) &&
            (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only when the service is ready, or paused on a different
                // playlist, so a track paused on this playlist is not restarted.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isReady() ||
                    ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isReady() ||
                    ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrackAt(0);
                }
            }


            // The auto-play request is consumed even when the conditions above skipped playback.
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The current index is set first, so the list shows the selection even when no service
            // is available to play it.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, and nothing is played if the adapter has no item at
        // that index.
        AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                // The index selects the track inside the playlist just handed to the service.
                playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached title view lets updateSeekBar's first check pass, so the
                // service's new track title replaces the old one.
                trackTitleView = null;

                // If the service is not bound yet, the play intent itself is used to bind; the
                // connection callback then refreshes the controls.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even if the view is missing, so the title is saved and reapplied
        // later.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager telephotyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        if ((telephotyManager != null) &&
            (telephotyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and ringtone only with a phone. Any failure shows a toast naming the sound type;
     * success starts SetRingtoneService with the item, folder and type.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                }
                else if ((!hasPhone()) &&
                         (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Below Android M (API 23), writing system settings needs no runtime grant, so this is
        // always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The request is recorded before the confirm dialog, so onActivityResult can resume it
        // with request code 50.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page for this app directly.
                    permissionsIntent.setData(Uri.parse("package:" + getPackageName()));

                    startActivityForResult(permissionsIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. Without the
     * storage permission it is requested, behind a rationale dialog when Android asks for one, and
     * onRequestPermissionsResult continues. With it, the ringtone is set at once and the pending
     * fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode is read when the user confirms, and it still
                            // holds the code stored above unless a later request replaced it.
                            ActivityCompat.requestPermissions(Audio571675.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The track index comes from the field stored before the prompt, since the result carries
        // only the request code. The pending fields are cleared for every code, including those
        // passed to the base class.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return typeName;
    }

    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, when no row is fully visible, is saved as
            // 0.
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (offset == -1)
            {
                offset = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", offset);

                    if (playlist != null)
                    {
                        // The playback state name and current index are stored next to the scroll
                        // position in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.SAVE",
                                          null,
                                          this,
                                          Audio571675_PlaylistManager.class);
        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571675_playlist.json");

        // The playlist passes to the manager through a static setter before the intent starts it,
        // so the manager finds it when it handles SAVE.
        Audio571675_PlaylistManager.setPlaylist(playlist);

        startService(serviceIntent);
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback never changes these controls.
            if (!isServicePlayingThisPlaylist())
            {
                return;
            }

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                // Preparing shows the new title and the pause button, and resets progress to zero
                // before playback starts.
                case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        hideLoadingText();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideLoadingText();
                    }
                    break;
                // Paused shows the play button and starts the blinking time label.
                case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    break;
                case Stopped:
                    {
                        // The seek bar is looked up again because onStop may have cleared it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideLoadingText();

                        // A stopped track's title is blanked, but the no_track placeholder is left
                        // in place.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Every state change redraws the list so rows show their current playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int progress = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. While the service is stopped, a non-empty
                // text is shown as blank unless the placeholder is currently displayed.
                if ((title == null) ||
                    (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");

                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist is also handed to the service if the
                // service was managing the same playlist as we are.

                boolean playlistServiceWasSame = true;

                // The match against the service is tested before playlist is replaced, because
                // afterwards the old playlist would be gone. A null service gives false, and a
                // service with no playlist gives true.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     (!audioService.getPlaylist().matches(playlist))))
                {
                    playlistServiceWasSame = false;
                }

                // Modes are read before the swap, so the loaded playlist takes the user's saved
                // shuffle and repeat modes instead of those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio571675_PlaylistManager.getPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();

                    // audioService is non-null here, because a null service makes
                    // playlistServiceWasSame false.
                    if (playlistServiceWasSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on the newly loaded playlist restarts the blinking time
                    // label.
                    if ((audioService != null) &&
                        (isServicePlayingThisPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand the original one.

                expandPlaylist();
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded playlist is also handed to the service if the
                // service was managing the same playlist as we are.

                boolean playlistServiceWasSame = true;

                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     (!audioService.getPlaylist().matches(playlist))))
                {
                    playlistServiceWasSame = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio571675_PlaylistManager.getPlaylist();

                if (expanded != null)
                {
                    // Same handover as PLAYLIST_LOADED, without the immediate save, since
                    // expandPlaylist asks the manager to save after expanding.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistServiceWasSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The progress stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here...
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");

                if (text != null)
                {
                    // valueOf throws IllegalArgumentException when STATUS holds an unknown name.
                    // Only ERROR_EXPANDING has handling, which stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void showRefreshProgress()
    {
        // With the item present, its action view is expanded at once; otherwise the request is
        // kept in refreshRunning until onCreateOptionsMenu finds the item.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshRunning = false;
        }
        else
        {
            // Start the progress once the refresh action is available.
            refreshRunning = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without an item, so a delayed start does not fire after the work finished.
        refreshRunning = false;
    }

    /**
     * Hands the manager a playlist built from path, modes and id, plus the resource ids of the
     * track arrays. The manager expands them, saves the result to the same JSON file and answers
     * with PLAYLIST_EXPANDED or an ERROR status, while the refresh progress runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.EXPAND",
                                          null,
                                          getApplicationContext(),
                                          Audio571675_PlaylistManager.class);

        Playlist.Builder playlistExpander = new Playlist.Builder(this);
        playlistExpander.path = "Audio571675/playlist_7";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        // The built playlist passes through the manager's static setter, the same handoff
        // savePlaylist uses.
        Audio571675_PlaylistManager.setPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571675_track_files);
        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571675_track_titles);
        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571675_track_descriptions);

        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571675_track_types);

        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571675_playlist.json");
        serviceIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshProgress();
    }

    private void applyThemeColors(int toolbarTitle)
    {
        // A title color other than -1 becomes primaryColor directly. With -1, the primary color of
        // the toolbar theme is used, and when no theme resolves the previous primaryColor stays.
        if (toolbarTitle != -1)
        {
            primaryColor = toolbarTitle;
        }
        else
        {
            int toolbarTheme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, toolbarTheme));
            }
        }

        // The accent starts as the primary color and is replaced by the theme's secondary color,
        // with primary as its fallback, when the toolbar theme resolves.
        accentColor = primaryColor;

        int toolbarTheme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next and the time and title text take the primary color, while the
        // shuffle and repeat indicators take the accent color.
        ImageView v = (ImageView)findViewById(R.id.play);

        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);

        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        v = (ImageView)findViewById(R.id.prev);

        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);

        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_shuffle);

        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the service is playing. The activity field must be set before execute, because
     * every step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio571675 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Update the audio cache state of all items in our playlist.

            boolean refresh = false;

            if ((activity.playlist != null) &&
                (activity.cacheService != null))
            {
                // Both cache settings are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    boolean samePlaylistAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in as current,
                    // so no row is treated as the one being played.
                    AudioItem currentItem = samePlaylistAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks for cancellation before each track and stops early when
                    // cancelled.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String key = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            // A flagged record stays flagged only while offline keeping is on and
                            // its file exists; otherwise the flag is cleared.
                            if (cacheItem.flagged)
                            {
                                if (!(keepOffline && hasCachedFile(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(key, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepOffline && hasCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, a QUEUED record starts downloading if its
                            // item is cacheable and not live.
                            if ((autoDownload) &&
                                (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.canCache()) &&
                                    (!item.source.isLive()))
                                {
                                    activity.cacheService.download(item.url);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                      (cacheState == CacheItem.CacheState.STREAMING)) &&
                                     ((!samePlaylistAsService) ||
                                      (!isCurrentItem)))
                            {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. In any other state the item is
                        // skipped without marking a refresh.
                        if ((samePlaylistAsService) &&
                            (isCurrentItem))
                        {
                            // Reflect the current item's playback in its cache state.

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }

                            refresh = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only flags and downloaded states are reconciled; playback
                    // states are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String key = item.url;

                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            if (cacheItem.flagged)
                            {
                                if (keepOffline && hasCachedFile(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(key, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (keepOffline && hasCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                            }

                            refresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return refresh;
        }

        private boolean hasCachedFile(String key)
        {
            // An empty or null name, or an unbound cache service, counts as no file; otherwise the
            // service's path for the name is checked on disk.
            return (activity.cacheService != null) &&
                   (key != null) &&
                   (key.length() > 0) &&
                   (new File(activity.cacheService.getFilePath(key)).exists());
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boolean from doInBackground arrives here on the main thread, where the list can
            // be touched.
            boolean refresh = (Boolean)result;

            // A cancelled run never redraws, even if it changed records before stopping.
            if (!isCancelled())
            {
                if (refresh)
                {
                    // The cache state of one or more tracks changed, so the
                    // list needs to be redrawn.

                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private boolean hasChangedHtml(String lastHtml)
    {
        // A null URL gives false; otherwise true unless it equals the URL whose last query failed.
        return (lastHtml != null) && (!lastHtml.equals(lastBadHtml));
    }

    private boolean isServicePlayingThisPlaylist()
    {
        // True whenever the service's playlist matches this one, whether it is playing, paused or
        // stopped.
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.matches(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a fully mounted, writable state counts; read-only media does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called on every showDialog, including reuse of an existing dialog, so the content is
        // refreshed each time.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            {
                // Dialog 2 is filled only while track info is flagged as showing; otherwise the
                // previous content stays.
                if (!showingTrackInfo)
                {
                    break;
                }

                View view = trackInfoView;

                if (view == null)
                {
                    break;
                }

                TextView titleText = (TextView)view.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null) &&
                                      (trackInfoTitle.length() > 0) ?
                                          trackInfoTitle :
                                          getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider and text are shown or hidden together, so an
                // empty field leaves no blank heading behind.
                View trackInfoHeading = view.findViewById(R.id.artist_heading);
                View trackInfoLine = view.findViewById(R.id.artist_line);
                TextView trackInfoText = (TextView)view.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0))
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = view.findViewById(R.id.album_heading);
                trackInfoLine = view.findViewById(R.id.album_line);
                trackInfoText = (TextView)view.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0))
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = view.findViewById(R.id.year_heading);
                trackInfoLine = view.findViewById(R.id.year_line);
                trackInfoText = (TextView)view.findViewById(R.id.year_text);

                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0))
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = view.findViewById(R.id.shoutcast_heading);
                trackInfoLine = view.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView)view.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0))
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = view.findViewById(R.id.description_heading);
                trackInfoLine = view.findViewById(R.id.description_line);
                trackInfoText = (TextView)view.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0))
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        final ScrollView trackInfoScroller = (ScrollView)view.findViewById(R.id.scrollview);

                        if (trackInfoScroller != null)
                        {
                            // Scrolling is posted so it runs after the dialog lays out its new
                            // text; an immediate scrollTo would use the old content height.
                            trackInfoScroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    trackInfoScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackInfoHeading != null)
                    {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoLine != null)
                    {
                        trackInfoLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null)
                    {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            {
                // Starts the info query for the parked item. With no item, the progress dialog is
                // simply removed.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // A live stream is queried remotely unless it is the last stream whose
                        // query failed, in which case the dialog opens at once with only the
                        // title.
                        if (hasChangedHtml(item.url))
                        {
                            pendingItem = item;

                            RemoteInfoTask queryTask = new RemoteInfoTask(new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onFinished(final AudioItem queryItem, final Result result)
                                {
                                    // The callback passes the original item, not queryItem, so the
                                    // dialog shows the playlist's own title and tags.
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    final String message = getString(R.string.unable_to_get_track_info);
                                    // Clearing the pending state before posting keeps a late
                                    // onFinished from being matched to this item.
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);

                                                if ((message != null) &&
                                                    (message.length() > 0))
                                                {
                                                    showToast(message);
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                            pendingTask = queryTask;
                            queryTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, Result.none());
                        }
                    }
                    else
                    {
                        // Local tracks read their tags from the file. onFinished merges those tags
                        // into the playlist item before showing them.
                        pendingItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onFinished(final AudioItem queryItem, final Result info)
                            {
                                showTrackInfo(item.withTags(queryItem), info);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                final String message = getString(R.string.unable_to_get_track_info);
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            if ((message != null) &&
                                                (message.length() > 0))
                                            {
                                                showToast(message);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask queryTask = new AssetInfoTask(callback);

                            pendingTask = queryTask;

                            try
                            {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                // A playlist folder is prepended to the asset path, so folder
                                // "music" and url "a.mp3" open "music/a.mp3".
                                if ((folder != null) &&
                                    (!"".equals(folder)))
                                {
                                    url = folder + "/" + url;
                                }

                                queryTask.execute(getAssets().openFd(url));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask queryTask = new FileInfoTask(callback);

                            pendingTask = queryTask;
                            queryTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Removal is posted because this runs while the dialog itself is being
                    // prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle mode menu state.

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item2 = shuffleMenu.findItem(id);

                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }

        // Update the repeat mode menu state.

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off item, and ONE_TRACK or ALL_TRACKS select their own
                // item.
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                default:
                    break;
                }

                MenuItem item2 = repeatMenu.findItem(id);

                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, year) url" from the parts that are present, then wraps it in
     * the listening_to string. Title "Song", artist "A" and year "1999" give "Song (A, 1999)" plus
     * the URL if it has one. Without a title only the URL is used, and a null item wraps an empty
     * string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackLabel = "";

        if (audioItem != null)
        {
            if ((audioItem.title != null) &&
                (audioItem.title.length() > 0))
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackLabel = audioItem.title;

                // The parenthesis opens only when at least one of artist, album or year is
                // present, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackLabel += " ";
                    trackLabel += "(";

                    if (hasArtist)
                    {
                        trackLabel += artist;

                        if (hasAlbum)
                        {
                            trackLabel += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackLabel += album;

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (audioItem.hasUrl())
                {
                    // The space before the URL is added only when text precedes it, though a title
                    // always does on this path.
                    if (trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }

                    trackLabel += audioItem.url;
                }
            }
            else
            {
                final String url = audioItem.url;

                if ((url != null) &&
                    (url.length() > 0))
                {
                    trackLabel = audioItem.url;
                }
            }
        }

        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }
}
