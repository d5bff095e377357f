/*
 * Runs a track-list screen with player controls and drives a bound playback service that does the
 * actual playing. The playlist comes straight from the track resource arrays, or from a playlist
 * manager service that loads or expands it in the background, hands it over through a static
 * shared slot and announces it by local broadcast. Broadcasts from the playback service update the
 * seek bar, times, title and buttons, but only while that service plays a playlist matching this
 * one. Shuffle and repeat modes persist in shared preferences. onStart binds the service and
 * registers all receivers, and onStop undoes both.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener. List taps, control taps and the menu entries built in
 * onItemContextMenu all end up in this class.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio571670 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Permission request
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 are both the request code handed to requestPermissions and the selector that
     * requestStoragePermissionAndSet and onRequestPermissionsResult map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. They are also stored in permissionRequestCode while a
     * permission step is pending, so they must stay distinct from each other and from -1.
     */
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, once
     * canWriteSettings passes, continues with the storage step for the pending sound.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Stays -1 until onCreate replaces it with AppInfo.getDefaultColor. It is later passed to
     * AppInfo.getName when the share text falls back to the app name.
     */
    int themeResId = -1;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * With permissionRequestCode, this remembers which playlist row and which sound type are
     * waiting for a permission answer while a dialog, the settings screen or the runtime prompt is
     * open. -1 in both means nothing is pending. Every outcome path, whether grant, denial or
     * cancel, resets both to -1.
     */
    private int permissionItemId = -1;

    /**
     * The item whose details the progress dialog (id 3) is fetching. The track-info menu entry
     * sets it and onPrepareDialog reads it to start the fetch. It is saved in instance state so
     * the fetch starts again after recreation, and it is cleared once the info is shown or the
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     * Finishing callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info query gave no usable result. isNewHtml compares
     * against it so that stream is not queried again, and it survives recreation through saved
     * state. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The single Toast used by showToast. A new message replaces the text of the current toast
     * rather than queuing a second one.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for play, pause, prev, next and the texts, and
     * inactiveColor for shuffle and repeat when they are off. Both start as white with alpha 0xDF
     * and are replaced in applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * true from the bindService call until onStop. onStart checks both so a second bind is not
     * issued, and playTrack binds only while serviceBound is false. onStop unbinds when either
     * flag is set, which also covers a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Feature switches. Each one decides whether its context menu entry is added in
     * onItemContextMenu and whether the matching handler in onContextItemSelected acts. All four
     * start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share options item is pinned to the toolbar or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Toolbar colour last reported by onToolbarSwatchReady. It is also used as the background of
     * the music controls strip.
     */
    private int toolbarSwatch;
    /**
     * Remembers that the refresh spinner should run while the refresh menu item does not exist
     * yet, so onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True only for expandable playlists. It keeps the refresh item in the options menu.
     */
    private boolean needsRefresh;
    /**
     * Request to start track 0 once both a playlist and the service exist. onServiceConnected and
     * refreshList each consume it, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It
     * takes priority over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent matches the "material"
     * lookup.
     */
    private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();

    /**
     * The activity's own playlist, which may be a different object from the service's.
     * isPlayingCurrentPlaylist compares the two with matches. The playlist receiver replaces this
     * field whenever the manager delivers a new list.
     */
    private Playlist playlist;
    /**
     * Refresh options item whose action view is expanded to show a spinner. It is null when the
     * menu has not been created, or when the item was removed because the playlist is not
     * expandable.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playback service taken from the binder's serviceRef.get(), so it can be null even after a
     * connection and every use checks it first. onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Cache service, set when cacheConnection connects. While it is null, the download, delete and
     * autoplay actions send explicit intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Receivers created and registered in onStart, then unregistered and set to null in onStop. A
     * null value therefore means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Delivers only broadcasts sent inside this app's process. The playback service, the ringtone
     * service and the playlist manager report back here through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when Playlist.isExpandable says the track resource arrays need expanding. The playlist
     * then goes through the manager service (load, expand, save) instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingRequest;
    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Play and pause buttons are looked up lazily. updatePlayPauseButtons keeps one of them
     * visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio activity
    private static boolean autoPlayEnabled = true;
    /**
     * Last text put into the title view, recorded even when the view is missing. Several handlers
     * compare it with the no_track string before overwriting it, and it is restored from saved
     * state.
     */
    private String statusText;

    /**
     * Blink phase: the visibility the blinker gives the current-time text on its next tick. It
     * flips on every tick.
     */
    private boolean titleVisible = false;
    /**
     * Cached views found lazily by the setters. onStop sets progressBar and titleView to null, and
     * playTrack clears titleView, so the next use looks them up again.
     */
    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True while the track-info dialog (id 2) should be showing. It is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, written by the info callbacks and saved in instance state.
     * onPrepareDialog hides a section, together with its heading and divider, when its text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Handler on the thread that constructs the activity, which is the main thread. Info callbacks
     * post their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Connection to the playback service. It is bound in onStart or playTrack and unbound in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. A
            // null result leaves audioService null, and the checks below handle that.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();

            serviceBound = true;

            // Runs first so the controls show the service's real state at once. When the service
            // plays another playlist, updateSeekBar resets the controls to the no-track state.
            updateSeekBar();

            // Blinking is not kept across recreation, so it is restarted here when the service is
            // paused on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused)
                    startTitleBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                // The service has nothing to play, so it takes this playlist without starting
                // playback.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(p))
                {
                    // The service already plays an equivalent list, so the activity adopts the
                    // service's instance and points the adapter at it; both then share the current
                    // index and state. Example: the user leaves while track 3 plays and comes
                    // back. The freshly built list is swapped for the service's list, whose
                    // current index is 3.
                    playlist = p;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // Auto play waits until this point because playTrack needs the service. An
                // explicit track takes priority over the generic request, and both flags are
                // cleared so it happens only once. If no playlist has arrived yet, refreshList
                // performs it later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow getShuffleMode and getRepeatMode, which read the saved
            // preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last value and bindRequested stays
            // set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder)
        {
            // Like the playback service, the cache service is read from the binder's serviceRef.
            Audio571670.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;

            // Audio requires following cache files:
            Audio571670.this.audioCacheService.selectFile("audio_cache.dat");
            // Runs right after selectFile on every connect: once the shared file is selected, this
            // activity's own cache file is passed to loadAndMerge.
            Audio571670.this.audioCacheService.loadAndMerge("Audio571670_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // A disconnect also drops pendingRequest.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class finishes its delayed ad load, the ad goes into contentAdLayout, the
        // same container onCreate uses.
        super.onDelayedAdLoad();

        AdManager.show(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Each tick flips the current-time text between visible and invisible, which makes the paused
     * display blink. It does nothing until that view has been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. Each run re-posts itself on the seek
     * bar only while the service reports playing, so the chain ends by itself after a pause or
     * stop. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio571670.this.audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {

                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Finds the total-time view on first use and keeps it. A layout without that view makes the
     * call do nothing. The current-time and title setters below follow the same pattern.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String title)
    {
        // statusText is stored before the view check, so later comparisons and the saved state see
        // the text even without a title view.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and this is its playlist; otherwise play
        // is shown. Example: while another screen's playlist plays, this screen still shows play
        // even though audio is running.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }


        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar again on every call. Without a service, or while it plays another
     * playlist, the whole strip goes to an idle no-track state and the list is redrawn so row
     * highlights clear. Otherwise the bar takes the track's duration and position, the times are
     * formatted, the one-second updater starts while playing, and a seek listener is installed.
     */
    private void updateSeekBar()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService == null ||
                    !isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            progressBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced with the service's track title only when the view is
                // unknown or still shows the placeholder. That way a now-playing text delivered by
                // broadcast is not overwritten.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getTrackTitle());

                int position = audioService.getPosition();

                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                progressBar.setProgress(0);
            }

            // Setting a listener replaces the previous one, so repeated calls do not stack
            // listeners. Only drags by the user seek, and only when this playlist is the one
            // playing. The time text follows the drag either way.
            progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses (only the ones
     * present), then a space and the URL when the item has one. With no title, the URL alone is
     * used. Example: title Song, artist A, year 1999 and no album give Song (A, 1999). The result
     * always passes through the listening_to format string, even when empty.
     */
    private String buildListeningText(AudioItem item)
    {
        String statusText = "";

        if (item != null)
        {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);

            if (hasTitle)
            {
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is non-empty,
                // and commas separate only the parts that are present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Show song title (album name, artist name, year)

                    String details = title + " (";

                    if (hasAlbum)
                    {
                        details += album;

                        if (hasArtist)
                            details += ", " + artist;

                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;

                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }

                    details += ")";

                    title = details;
                }

                statusText = title;

                // The URL goes after a space, and the length check keeps that space out when the
                // text so far is empty.
                if (item.hasUrl())
                {
                    // Show URL

                    if (statusText.length() > 0)
                        statusText += " ";

                    statusText += item.url;
                }


            }
            else
            {
                String uri = item.url;
                boolean hasUri = (uri != null && uri.length() > 0);

                if (hasUri)
                    statusText = item.url;
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside taps, which never reach the click listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound type and row first, because the rationale dialog and the
     * permission result read them later. If storage permission is already granted, the sound is
     * set at once and the pending values are cleared. Otherwise either the rationale dialog comes
     * first or the runtime request is made directly, with the sound type as its request code.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int itemId)
    {
        permissionRequestCode = ringtoneType;
        permissionItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio571670.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // again once the user confirms.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // NEGATIVE and any other button clear the pending request. POSITIVE
                        // requests the permission with the stored code, so
                        // onRequestPermissionsResult can finish the job.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                            // Cancel
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                        }
                        else if (which == DialogInterface.BUTTON_POSITIVE)
                        {

                            ActivityCompat.requestPermissions(Audio571670.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                        else
                        {
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio571670.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type. A code outside 1 to 3 sets nothing
            // but still clears the pending values.
            switch (ringtoneType)
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything other than
     * PHONE_TYPE_NONE. A device without phone hardware therefore gives false, which hides the
     * ringtone menu entry and stops setAsRingtone for ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL gets the plain icon with the inactive tint. SHUFFLE keeps the current icon with
     * the active tint. Any other value resets the icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = ((ImageButton)
                findViewById(R.id.indicator_shuffle));

        if (imageView != null)
        {
            int colorFilter;

            switch (mode)
            {
                case SEQUENTIAL:
                    colorFilter = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    colorFilter = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF ends with the repeat icon and the inactive tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the repeat icon; both end with the active tint applied after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            int colorFilter;

            switch (mode)
            {
                case OFF:
                    colorFilter = inactiveColor;
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    colorFilter = activeColor;
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    colorFilter = activeColor;
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeAttributes.getThemeColor(this,
                            R.attr.colorPrimary));
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored. The toast is created once with empty text and
        // reused afterwards.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only media or any other state makes setAsRingtone refuse.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Turns a RingtoneManager type into its display label for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int typeId)
    {
        int id;

        switch (typeId)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(id);
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the row is valid, the item is not a
     * live stream, and (for ringtones only) the device has telephony. Any failure shows a long
     * toast and stops. Otherwise the item, the playlist folder and the sound type go to
     * SetRingtoneService, which does the work apart from this screen.
     */
    private void setAsRingtone(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);

                    // The extra keys must match the ones SetRingtoneService reads. AudioItem
                    // travels whole as a Parcelable, the same type onCreate reads back with
                    // getParcelable.
                    service.putExtra(
                            "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra(
                            "com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    service.putExtra(
                            "com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(service);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23, writing system settings needs a separate grant, checked with
     * Settings.System.canWrite. Earlier versions need nothing extra.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            // No need for additional verification before API 23.
            return true;
        }
    }

    /**
     * Stores the pending sound type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package, whose return reaches onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST. Cancel, back or any other button clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId)
    {
        permissionRequestCode = ringtoneType;
        permissionItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);

    }

    /**
     * Expands the refresh item's action view to show the spinner. If the item does not exist yet,
     * refreshSpinning is set so onCreateOptionsMenu starts the spinner later. If it exists, the
     * flag is cleared because the spinner is already running.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        refreshSpinning = (refreshItem == null);
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * The intent carries only the file name. The playlist itself travels through the manager's
     * static shared slot, which must be filled before the service starts.
     */
    private void savePlaylist()
    {
        Intent service = new Intent(
                "com.example.musicapp.Audio571670.PlaylistManager.action.SAVE", null,
                this, Audio571670_PlaylistManager.class);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME",
                "Audio571670_playlist.json");

        Audio571670_PlaylistManager.setSharedPlaylist(playlist);

        startService(service);
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age it will accept.
     * The answer arrives as PLAYLIST_LOADED, read through getSharedPlaylist, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources instead. Callers pass
     * either 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Load the previously saved playlist.

        Intent service = new Intent(
                "com.example.musicapp.Audio571670.PlaylistManager.action.LOAD", null,
                this, Audio571670_PlaylistManager.class);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME",
                "Audio571670_playlist.json");
        service.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(service);
    }

    /**
     * Puts an empty template playlist (path, expand mode, current modes, class name as id) into
     * the shared slot and sends the manager the resource ids of the track arrays. The manager
     * expands it in the background, saves it, and broadcasts PLAYLIST_EXPANDED or ERROR. The
     * spinner runs until one of those arrives.
     */
    private void expandPlaylist()
    {
        // Expand this playlist in a background thread.
        Intent service = new Intent(
                "com.example.musicapp.Audio571670.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio571670_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio571670/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio571670_PlaylistManager.setSharedPlaylist(expander.build());
        service.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio571670_track_files);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio571670_track_titles);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio571670_track_descriptions);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571670_track_types);
        service.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME",
                "Audio571670_playlist.json");
        service.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. When auto play is pending and the service exists, playback starts
     * only if the service is ready, or paused on a different playlist, so playback already under
     * way is not interrupted. The request is dropped either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio571670);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylistIsSame = playlist.matches(
                        audioService.getPlaylist());

                // && binds tighter than ||, so this reads as ready, or paused and not the same
                // playlist.
                if (audioService.isReady() ||
                        audioService.isPaused() && !currentPlaylistIsSame)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean currentPlaylistIsSame = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isReady() ||
                        audioService.isPaused() && !currentPlaylistIsSame)
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both objects exist and the service's playlist matches this one. Most UI
        // updates from the service depend on it.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the track current in this playlist, looks the item up through the adapter, gives the
     * service this playlist, and sends a play intent carrying the index. If not yet bound, a bind
     * follows and audioConnection finishes the UI update; otherwise the seek bar refreshes now.
     * Without an adapter item or a service, nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The current index changes even when the item lookup below comes back empty.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();

        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                // Set new playlist
                audioService.setPlaylist(playlist);
                // Whenever the service receives a playlist here, its trackIndex is reset to 0 and
                // auto start is turned off. The track to play travels in the intent extra instead.
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                titleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    // Binds with the play intent; audioConnection then refreshes the controls and
                    // may run a pending auto play.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs telephony, and info is offered only when the row has an item.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to this playlist, then to the service's playlist. The service's list is
     * reshuffled only when hasSameTracks reports it differs from this one, or when there is no
     * local playlist. The indicator updates and the mode is stored under PLAYLIST_MODE with
     * commit, which writes synchronously. A non-empty toast text is shown last.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set in playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // The list is reordered only when switching to SHUFFLE. Switching to SEQUENTIAL just
            // records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set in audio service
        Playlist p = (audioService != null ?
                audioService.getPlaylist() :
                null);

        if (p != null)
        {
            p.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = (playlist != null) ?
                        !p.hasSameTracks(playlist) :
                        true;

                if (needsShuffle)
                    p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode for next time
        SharedPreferences p2 = getPrefs();

        if (p2 != null)
        {
            SharedPreferences.Editor editor = p2.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, and stores the
     * mode under REPEAT_MODE with commit. A non-empty toast text is shown last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save repeat mode for next time
        SharedPreferences p = getPrefs();

        if (p != null)
        {
            SharedPreferences.Editor editor = p.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file shared by every instance of this class, holding the shuffle and
        // repeat modes. The list position uses the activity-private getPreferences file instead.
        return getSharedPreferences("com.example.musicapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks to the playlist, the service and OFF run only when
     * loadRepeatMode returns null, which happens only without a preferences object; a missing key
     * already yields OFF. Example: on first launch the result is OFF even if the playlist holds
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            return Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences p = getPrefs();
        Playlist.RepeatMode mode = null;

        if (p != null)
        {
            String modeName = p.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant. The value is only ever written with name(), so it round-trips.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences p = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (p != null)
        {
            String modeName = p.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private void restoreListPosition()
    {
        // Scrolls to the first row saved in the activity-private preferences, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    private void saveListPosition()
    {
        // Save list position in case user leaves to another activity.
        if (layoutManager != null)
        {
            // First fully visible row. NO_POSITION, for example with an empty list, is stored as
            // 0, so restoreListPosition never scrolls to -1. The playlist's playback state name
            // and current index are written alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track selected.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Runs only when the service already holds a playlist. If that list is not this activity's
        // but matches the new one, the service's track is located in the new list: its own index
        // is used when that row holds the service's current item, otherwise indexOf and then
        // indexOfUrl search for it. A list matching neither returns unchanged. Example: service on
        // index 2, same track at 4 after reload, so 4 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.reset();

                if (!current.isSame(playlist))
                {
                    if (!current.matches(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                // Could be custom track index
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's current playback state before the service takes
                // it over.
                newPlaylist.playbackState = audioService.getState();
            }

            // With no service playlist at all, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String filename)
    {
        // Needs the cache service to resolve the file path. Null or empty names, and files missing
        // on disk, give false.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Mirrors the playback service's local broadcasts onto the controls, ignoring all of them
     * while the service plays a playlist that does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure this playlist is the one playing
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.STATE");
                intent.getIntExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; valueOf throws for
                // anything else.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows the pause button and resets progress before any sound
                    // starts, so a buffering stream already looks active.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlinking();

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();

                        break;

                    // The seek bar is looked up again because onStop clears it. The title is
                    // blanked unless it already shows the placeholder.
                    case Stopped:

                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;

                    // Paused shows the play button and starts the blinking of the elapsed time.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startTitleBlinking();

                        break;
                }

                // Every state change redraws the list so the row that marks the playing track
                // stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only after updateSeekBar has found the bar.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped with real text on screen, the
                // title is blanked instead. Example: stopped and showing a song title, an update
                // arrives and the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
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
    
    /**
     * Handles the playlist manager's replies. A loaded or expanded list is adopted and passed to
     * the service, a missing saved list triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced; afterwards matches would compare the
                // service's list with the freshly loaded one and give a different answer.
                boolean updatePlayer = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the current playlist. They are then copied onto
                // the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio571670_PlaylistManager.getSharedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is told first so its current track is located in the new list.
                    // refreshList then redraws the rows and may start a pending auto play.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // When the service had no playlist or was playing the old one, it switches to
                    // the new instance, even if updateServicePlaylist returned early.
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTitleBlinking();
                    }
                }
            }
            else if ("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved list, so one is built from the track resources.
                expandPlaylist();
            }
            else if ("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded list but not saved again, since the expansion was
                // requested with SAVE_AFTER_EXPANDING. The spinner stops even when no list
                // arrived.
                boolean updatePlayer = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio571670_PlaylistManager.getSharedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.example.musicapp.Audio571670.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs action:
                // it stops the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra(
                        "com.example.musicapp.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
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

    // AUDIO ACTIVITY
    private void startTitleBlinking()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stopping the blinker and making the text visible again both depend on the current-time view,
     * so the text is not left hidden mid-blink.
     */
    private void stopTitleBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private static String getAnalyticsEventName()
    {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio571670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Asks the shared lookup whether the parent matches the "material" theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = parentChecker.matches(this, "material");

        return reachable;
    }

    /**
     * True for any non-null URL other than the last one that gave no info. Example: stream X
     * fails, so the next info request for X skips the query until some other stream fails.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Does its dialog work on the main thread through mainHandler, whatever thread calls it. With
     * a result, the title gains the result's title after a blank line when one is present, and a
     * block with status, listener counts and bitrate is built. Without one, the URL is remembered
     * in lastBadHtml. The progress dialog is then removed and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final Result result)
    {
        // Cleared at once, so the progress dialog's cancel no longer tries to cancel a finished
        // task.
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcasterInfo;

                    if (result != null &&
                            result != Result.none())
                    {
                        String newLine = System.getProperty("line.separator");

                        // line.separator gives the platform line break. Two of them leave a blank
                        // line between the item title and the result's title.
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero online value counts as online.
                        String isOnline = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcasterInfo = isOnline + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.listenerLimit) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        // Without a result there is no stream block, and the URL is remembered so
                        // isNewHtml skips it next time.
                        trackInfoTitle = item.title;
                        shoutcasterInfo = "";
                        lastBadHtml = item.url;
                    }

                    trackInfoShoutcast = shoutcasterInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Artist, album and year are set empty here, so those sections stay hidden for
                    // live streams.
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor)
    {
        // -1 means no swatch was found; the controls are still recoloured with the foreground
        // colour.
        if (swatch != -1)
        {
            toolbarSwatch = swatch;

            // Set music controls background color.
            LinearLayout videoTitle = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (videoTitle != null)
            {
                videoTitle.setBackgroundColor(toolbarSwatch);
            }
        }

        // Set control colors.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Opaque white as input means no colour was given: the toolbar theme's primary colour is used
     * when that theme attribute resolves, otherwise activeColor stays. inactiveColor is the
     * theme's secondary colour, with activeColor as fallback, or activeColor itself without a
     * theme. Playback buttons and texts get activeColor; shuffle and repeat get inactiveColor
     * until their own update methods tint them by mode.
     */
    private void applyThemeColors(int controlColor)
    {
        // Apply control color.
        if (controlColor == 0xFFFFFFFF)
        {
            int toolbarThemeId = ThemeAttributes.resolveThemeRef(
                    this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                controlColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.loadTheme(this, toolbarThemeId));

                activeColor = controlColor;
            }
        }
        else
        {
            activeColor = controlColor;
        }

        // Apply the inactive control color
        int toolbarThemeId = ThemeAttributes.resolveThemeRef(
                this, R.attr.toolbar_theme);

        inactiveColor = activeColor;

        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeAttributes.getSecondaryColor(
                    ThemeAttributes.loadTheme(this, toolbarThemeId), activeColor);
        }

        ImageView v = ((ImageView)
                findViewById(R.id.play));

        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = ((ImageView)
                findViewById(R.id.pause));

        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)
                findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView)
                findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(activeColor);

        v = ((ImageView)
                findViewById(R.id.prev));

        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = ((ImageView)
                findViewById(R.id.next));

        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);


        v = ((ImageView)
                findViewById(R.id.indicator_shuffle));

        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);


        v = ((ImageView)
                findViewById(R.id.indicator_repeat));

        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);


        tv = (TextView)
                findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(activeColor);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved fields are already read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For codes 1 to 3, the remembered row is set as the matching sound only when the first result
     * is a grant. An empty result array, which arrives when the request is interrupted, counts as
     * a denial. Other codes go to the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // Set selected item as ringtone
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // Set selected item as notification sound
                    setAsRingtone(permissionItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_SOUND_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // Set selected item as alarm sound
                    setAsRingtone(permissionItemId,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                // Other permission requests.
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is ignored and canWriteSettings is checked again. A grant with a pending
        // request continues to the storage step, which may prompt once more. Anything else clears
        // the pending values.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                // Permission was requested.
                if (permissionRequestCode != -1 &&
                        permissionItemId != -1)
                    requestStoragePermissionAndSet(
                            permissionRequestCode, permissionItemId);
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Decodes the menu item: getItemId holds the playlist position and getGroupId holds the
     * action. Groups 11 to 19 are handled here next to the ones added in onItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // If not context menu, call base method right away.
        if (position == -1)
            return super.onContextItemSelected(item);

        // Group ids 1 to 4 and 6 come from onItemContextMenu. Any group not listed below goes to
        // the base class through default.
        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId)
        {
            // Remembers the item and shows the progress dialog. onPrepareDialog for id 3 then
            // starts the matching info fetch.
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null)
                    {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 4: // Share
            {
                intent = null;

                if (shareEnabled)
                {
                    int messageId;

                    // Get message
                    if (playlist != null)
                    {
                        AudioItem focusedItem = playlist.getItem(position);

                        if (focusedItem != null)
                        {
                            String nowListeningToMessage = buildListeningText(focusedItem);

                            if (nowListeningToMessage.length() != 0)
                            {
                                // Prepare to send message.

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListeningToMessage);
                            }
                            else
                            {
                                // Fall back to app description if not playing anything
                                String appDescription = getString(
                                        R.string.listening_to,
                                        AppInfo.getName(this, themeResId));

                                // Prepare to send message.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, appDescription);
                            }
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            // From API 23 the write-settings grant comes first. Without it, the dialog and the
            // settings screen run and onActivityResult continues to the storage step. The full
            // chain on such a device is: confirm dialog, settings screen, onActivityResult,
            // requestStoragePermissionAndSet, runtime prompt, onRequestPermissionsResult,
            // setAsRingtone. Cases 2 and 3 follow the same chain with their own codes.
            case 1: // Set as ringtone
            {
                if (ringtoneEnabled)
                {
                    boolean isOkay = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (!canWriteSettings())
                        {
                            isOkay = false;
                            requestWriteSettingsPermission(
                                    RINGTONE_PERMISSION_REQUEST,
                                    position);
                        }
                    }

                    if (isOkay)
                    {
                        // Get and save storage permission
                        requestStoragePermissionAndSet(
                                RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
            }
            break;

            case 2: // Set as notification sound
            {
                if (notificationEnabled)
                {
                    boolean isOkay = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (!canWriteSettings())
                        {
                            isOkay = false;
                            requestWriteSettingsPermission(
                                    NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                    position);
                        }
                    }

                    if (isOkay)
                    {
                        // Get and save storage permission
                        requestStoragePermissionAndSet(
                                NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                position);
                    }
                }
            }
            break;

            case 3: // Set as alarm sound
            {
                if (alarmEnabled)
                {
                    boolean isOkay = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (!canWriteSettings())
                        {
                            isOkay = false;
                            requestWriteSettingsPermission(
                                    ALARM_SOUND_PERMISSION_REQUEST,
                                    position);
                        }
                    }

                    if (isOkay)
                    {
                        // Get and save storage permission
                        requestStoragePermissionAndSet(
                                ALARM_SOUND_PERMISSION_REQUEST,
                                position);
                    }
                }
            }
            break;

            // Queues a download that starts playback when it completes. A play intent for this
            // row, carrying the playlist id, manager prefix and title, is wrapped in a service
            // PendingIntent and handed to the cache service. A second PendingIntent inside it
            // reloads the saved playlist first. Live and non-cacheable items are ignored silently.
            case 11: // Download and play when ready
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null && selected.canCache() && !selected.source.isLive())
                    {
                        // Each PendingIntent gets its own IdGenerator.next() request code.
                        // PendingIntents with equal request codes and equal intents are treated by
                        // the system as one.
                        int requestId = IdGenerator.next();

                        // Local copy of the field, used for the playlist id extra.
                        Playlist playlist = this.playlist;

                        String trackTitle = selected.title;

                        intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
                        intent.putExtra(
                                "com.example.musicapp.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intent.putExtra("com.example.musicapp.extra.PLAYLIST_ID",
                                    playlist.id);

                        intent.putExtra(
                                "com.example.musicapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571670_PlaylistManager.getPackagePrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.example.musicapp.extra.TITLE", trackTitle);

                        // Reload the playlist before starting playback.
                        Intent loadServiceIntent = Audio571670_PlaylistManager.createLoadIntent(this,
                                "Audio571670_playlist.json");

                        intent.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadServiceIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, intent, 0);

                        if (pendingIntent != null)
                        {
                            // When the cache service is bound, it queues the download directly.
                            // Otherwise a DOWNLOAD intent carries the URL, the autoplay flag and
                            // the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(selected.url,
                                        false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selected.url);
                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Shown when no PendingIntent could be obtained.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Plain download without autoplay: done directly when bound, otherwise through a
            // DOWNLOAD intent. Live and non-cacheable items are skipped.
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null && selected.canCache() && !selected.source.isLive())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selected.url);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                            audioCacheService.download(selected.url);
                    }
                }
            }
            break;

            case 13: // Stop download
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }
            }
            break;

            case 14:
            // Both groups play the row.
            case 15: // Play
            {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: // Pause
            {
                // Pause and stop are sent only when this playlist is the one in the service and
                // canPlay accepts the row.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                {
                    // As everywhere the service is addressed before an action intent, trackIndex
                    // is reset and auto start is turned off.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    // Send the pause action to the Audio Service
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: // Stop
            {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    // Send the stop action to the Audio Service
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18: // Reset position to the start
            {
                // When this playlist is playing and the row can play, the service also seeks to 0.
                // The cached progress for the row's URL is reset whenever the cache service is
                // bound, and the list is redrawn so the displayed progress updates.
                if (audioService != null && playlist != null)
                {
                    boolean updateAdapter = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(
                                    playlist.urlAt(position), 0);

                        updateAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(
                                playlist.urlAt(position), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19: // Delete downloaded file
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        // Deletion goes directly to the cache service when bound, otherwise
                        // through a DELETE intent carrying the URL.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selected.url);

                            startService(intent);
                        }
                        else
                            audioCacheService.deleteCachedFile(selected.url);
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
     * Pins share as an always-visible action or removes it. The refresh item is kept only when
     * needsRefresh is set, and it is captured so a spinner requested before the menu existed can
     * start now. Otherwise it is removed and refreshItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through its own three-argument overload.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * The views looked up below are expected to exist once the base call returns. The controls
     * stub is inflated before any control lookups. The RecyclerView and its layout manager exist
     * before refreshList can run. Saved state is restored before the playlist load, which depends
     * on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the broadcast local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio571670_activity_title);

        // AUDIO ACTIVITY
        // Inflate the music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking the stub's id.
            viewStub.setInflatedId(-1);

            View inflatedView = viewStub.inflate();

            // A stub that produces no view is hidden.
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Set up the buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.stop);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // Find and set up custom list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide this view, because many methods call recyclerView.getAdapter()
        // without checking it.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1)
            themeResId = AppInfo.getDefaultColor(this);

        // Restore instance state
        boolean showTrackInfo = false;
        // The keys must match the ones written in onSaveInstanceState. showTrackInfo notes that an
        // info fetch was under way; that, like an open info dialog, makes the load below pass a
        // maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitleText(statusText);

            // The spinner and refresh flags are restored so onCreateOptionsMenu rebuilds the menu
            // in the same state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get track to start automatically, if any was specified
        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist if activity is not being re-created.
        autoPlayPending = false;

        // A load starts only when the manager is not already loading. Expandable playlists are
        // loaded from the saved file (maximum age 0 while info is involved, otherwise 24 hours)
        // and the refresh item is enabled. Other playlists are built at once from the four
        // resource arrays.
        if (!Audio571670_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio571670_track_types, R.array.Audio571670_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 86400000L);
            }
            else
            {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio571670/playlist_2";
                Playlist.Builder filledExpander = expander.withResources(this,
                        R.array.Audio571670_track_files, R.array.Audio571670_track_titles,
                        R.array.Audio571670_track_descriptions, R.array.Audio571670_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.id = getClass().getName();
                // Built synchronously, so no manager broadcast follows on this path.
                playlist = filledExpander.build();

                refreshList();
            }
        }
        else
        {
            // A load is already under way, so its result arrives through the receiver registered
            // in onStart. Only the refresh flags and the spinner are set up here.
            if (savedInstanceState == null)
            {
                playlistExpandable = needsRefresh = Playlist.isExpandable(this,
                        R.array.Audio571670_track_types, R.array.Audio571670_track_files);
            }
            if (Audio571670_PlaylistManager.isExpanding(this))
            {
                // Progress spinner as ActionView
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // Display Rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Opaque white makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog built around trackInfoView, and id 3 is the
     * indeterminate progress shown while info is fetched. removeDialog(3) discards the progress
     * dialog, so the next showDialog(3) creates it anew and onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                Dialog d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }
                ).create();

                return d;
            }

            case 3:
            {
                ProgressDialog d = new ProgressDialog(this);

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the fetch and forgets the item. Without a task,
                                // the dialog is simply dismissed.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return d;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For id 2, each optional section is shown with its heading and divider only when its text
        // is non-empty. For id 3, the fetch for pendingItem starts here, so every showing of the
        // progress dialog begins a new fetch.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set title
                TextView text = (TextView)
                        trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    // An empty or missing title falls back to track_has_no_title.
                    String s = (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    text.setText(s);
                }

                // Set artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    // Show artist
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide artist
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Set album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    // Show album
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide album
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Set year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    // Show year
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide year
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Set shoutcaster info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    // Show shoutcaster info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide shoutcaster info
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    // Show description
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // before layout the view cannot reach the saved offset.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Hide description
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams query remote stream info, unless this URL is the last one that
                // failed. In that case basic info is shown at once through Result.none().
                if (item.source.isLive())
                {
                    if (isNewHtml(item.url))
                    {
                        pendingItem = item;

                        TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onFinished(AudioItem info, Result result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask icTask = new RemoteInfoTask(callbacks);
                        infoTask = icTask;
                        icTask.execute(item.url);
                    }
                    else
                        showTrackInfo(item, Result.none());
                }
                else
                {
                    // Get file info for selected item
                    pendingItem = item;
                    // Shared by the asset and file paths. It clears the fetch state, removes the
                    // progress dialog, and fills the info texts from the returned metadata, or
                    // with empty strings when nothing came back.
                    TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onFinished(AudioItem info, Result result)
                        {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            if (info != null)
                            {
                                trackInfoTitle = item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset())
                    {
                        // Get asset info
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        infoTask = assetInfoTask;

                        try
                        {
                            String filename = item.url;
                            // playlist may still be null while loading. Asset uris are relative
                            // to the playlist folder when one is set.
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                // Prepend asset folder to filename
                                filename = assetFolder + "/" + filename;
                            }

                            // openFd throws for assets stored compressed, which also ends in the
                            // catch below and shows the basic info.
                            AssetFileDescriptor fd = getAssets().openFd(filename);

                            assetInfoTask.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // The dialog swap is posted to mainHandler rather than done inside
                            // onPrepareDialog.
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoTitle = item.title;
                                        trackInfoDescription =
                                                item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Get file info
                        FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
                        // Any other item is read as a file by its URL.
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(item.url);
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is removed.
                if (mainHandler != null)
                {
                    // Post again in case dialog hasn't been created yet.
                    mainHandler.post(new Runnable()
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
    }

    /**
     * Refreshes the player type, binds to the playback service once, registers the three receivers
     * that are not registered yet, and then updates the controls. BIND_AUTO_CREATE lets the system
     * create the service when needed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // AUDIO ACTIVITY
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it is running
        if (!serviceBound && !bindRequested)
        {
            // Set before binding, so a second onStart cannot bind again before the connection
            // arrives.
            bindRequested = true;

            Intent intent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.musicapp.Audio571670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.musicapp.Audio571670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls refresh even before the connection arrives, showing the idle state until
        // the service connects.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes everything onCreate reads back. The info dialog's scroll offset is read live from
        // its view while the dialog is open.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides
        // the step: EXPANDED expands again with the spinner, SAVED reloads the file with a 24-hour
        // limit, and any other status does nothing.
        if (playlistExpandable)
        {
            // Refresh playlist.
            AdManager.resume();

            PlaylistStatus status = Audio571670_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Show progress in refresh bar.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save list position in case user leaves to another activity.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving. It then cancels the
        // cache task, unbinds when a bind is pending or connected, unregisters all receivers,
        // drops cached views and stops the spinner. unbindService throws IllegalArgumentException
        // for a connection that is not bound, which is why the two flags guard it.
        super.onStop();

        // Save if playlist is expandable and currently not saving.
        if (playlistExpandable && !Audio571670_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service when the activity stops
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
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

        // These views are looked up again after a restart.
        titleView = null;
        progressBar = null;

        // hideRefreshProgress also clears refreshSpinning.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled here; the item and the service reference are dropped before
        // the base class finishes.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, read the same way
     * as for the indicators. Any repeat value other than ALL_TRACKS or ONE_TRACK checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int itemId;

                switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The list position is saved before the reload.
            case R.id.refresh:

                // Save list index
                saveListPosition();

                // Re-load playlist file
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    // Send the stopped intent to the Audio Service
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:

                // The share text is, in order of preference: the service's track title through
                // listening_to (skipping the placeholder) plus its URL when it has a track; this
                // playlist's current item through buildListeningText; or the app name.
                String statusText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    String message = "";

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasUrl())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += item2.url;
                    }

                    statusText = message;
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    statusText = buildListeningText(
                            playlist.getCurrentItem());
                }

                if (statusText.length() == 0)
                {
                    // Fall back to app description if not playing anything

                    statusText = getString(
                            R.string.listening_to,
                            AppInfo.getName(this, themeResId));
                }

                // Prepare to send message.

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat modes change only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;

            switch (v.getId())
            {
                case R.id.play:
                {
                    // Play hands the service this playlist and starts the playlist's current
                    // track, or index 0 when there is no playlist.
                    if (audioService != null)
                    {
                        // Set new playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        // Send the play action to the Audio Service
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        // Send the pause action to the Audio Service
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        // Send the stopped intent to the Audio Service
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev:
                {
                    // Prev and next go through the service only while it plays this playlist.
                    // Otherwise only the playlist's cursor moves and the list is redrawn, so the
                    // next play starts from there.
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Move to previous item in playlist.
                        if (playlist != null)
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
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Move to next item in playlist.
                        if (playlist != null)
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
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;

                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));

                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode mode = getRepeatMode();

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode.
                    switch (mode)
                    {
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

                    break;

            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the service's playback state. It returns whether any record changed, so onPostExecute can
     * redraw the list. It reads the owning activity's fields from the worker thread through
     * activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio571670 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The cache settings are read once per pass. canDownload decides whether a cached
                // file may be used, and canQueue whether queued downloads start.
                boolean canDownload = CacheSettings.isCacheEnabled();
                boolean canQueue = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    // Get current streaming track, if any
                    AudioItem current;
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared against each row.
                    boolean currentPlaylistIsSame = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    if (currentPlaylistIsSame)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    // Go through each audio item and check the cache
                    int snapshotSize = activity.playlist.size();

                    // The size is taken once at the start. isCancelled is checked on every row, so
                    // the cancel in onStop ends the pass early.
                    for (int i = 0; i < snapshotSize; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item2 = activity.playlist.getItem(i);

                        if (item2 != null)
                        {
                            String uri = item2.url;
                            boolean isCurrent = item2.isSameAs(current);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                // Item already in cache.
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                // A flagged record whose file is gone, or with caching disabled,
                                // loses its flag. An unflagged DOWNLOADED record gains the flag
                                // when its file exists, otherwise it drops back to NONE. Example:
                                // a track downloaded earlier whose file was later deleted becomes
                                // NONE and can be downloaded again.
                                if (ci.flagged)
                                {
                                    boolean canStream = canDownload &&
                                            activity.isCachedFileAvailable(ci.fileName);

                                    // If cached file was deleted, try re-downloading
                                    if (!canStream)
                                    {
                                        // Reset cached file
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canStream = canDownload &&
                                            activity.isCachedFileAvailable(ci.fileName);

                                    if (canStream)
                                    {
                                        // File is complete.
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Reset cached file
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued downloads start only when auto-download is on and only
                                // for cacheable, non-live items. Records still marked PLAYING or
                                // STREAMING for a row that is no longer current become STOPPED.
                                if (canQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads
                                    if (item2.canCache() && !item2.source.isLive())
                                        activity.audioCacheService.download(item2.url);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistIsSame || !isCurrent))
                                {
                                    // Not playing this item anymore, set as STOPPED
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If current item, check if playing or streaming
                            if (currentPlaylistIsSame && isCurrent)
                            {
                                // The current row's record follows the service: STREAMING or
                                // PLAYING while it plays, depending on isStreaming, and PAUSED
                                // while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    boolean streaming = activity.audioService
                                            .isStreaming();

                                    if (streaming)
                                    {
                                        // Set as STREAMING
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        // Set as PLAYING
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.
                                        audioService.isPaused())
                                {
                                    // Set as PAUSED
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Go through each audio item and check the cache
                    int size = activity.playlist.size();

                    // Without a service only the file checks run. No playback states are touched
                    // and no queued downloads start.
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                // Item already in cache.

                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.flagged)
                                {
                                    boolean canStream = canDownload &&
                                            activity.isCachedFileAvailable(ci.fileName);

                                    // If cached file was deleted, try re-downloading
                                    if (!canStream)
                                    {
                                        // Reset cached file
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canStream = canDownload &&
                                            activity.isCachedFileAvailable(ci.fileName);

                                    if (!canStream)
                                    {
                                        // Reset cached file
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        changed = true;

                                    }
                                    else
                                    {
                                        // File is complete.
                                        activity.audioCacheService.setItemFlag(uri, true);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                }
            }

            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object success)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            boolean changed = (Boolean) success;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
