/*
 * onCreate builds the list either straight from the screen's arrays or, for an expandable list, by
 * sending the screen's playlist manager a LOAD. The manager answers with broadcasts under
 * managerPrefix; onManagerBroadcast takes sharedPlaylist() as currentPlaylist and hands it to
 * AudioService. The bound service's broadcasts move the controls only while it plays a list
 * matching currentPlaylist. Shuffle and repeat are kept in one set of preferences shared by every
 * screen. Setting a sound may need two permission steps, and track info passes from dialog 3
 * through a background task and a screen callback to dialog 2.
 */
package com.elravia.new_music_Lalgerino2019;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen that Audio571669, Audio571674, Audio571681, Audio571682 and Audio571687
 * are: the list of the screen's arrays and its controls, bound to AudioService and following its
 * broadcasts; shuffle and repeat; the options and track menus with the track info dialog (2) and
 * its progress dialog (3); the screen's playlist manager, which loads, expands and saves the list.
 * A screen names its resources and its manager in the constructor and implements the hooks below
 * with its own playlist manager and its own track-info callbacks.
 */
public abstract class AudioActivity extends AndromoActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One lookup serves every screen; it holds no state.
     */
    private static final AndromoActivity.ThemeLookup THEME_LOOKUP = new AndromoActivity.ThemeLookup();
    /**
     * Shuffle and repeat, kept for every screen.
     */
    private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.AudioActivity";
    /**
     * 86400000 ms is 24 hours, the age limit sent with a normal LOAD; 0 is sent when the saved
     * list must be taken whatever its age.
     */
    private static final long MAX_AGE_MS = 86400000L;
    /**
     * The request code for the system's write-settings screen, checked in onActivityResult;
     * runtime permission requests use the sound type as their code instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The track menu's groups; a sound's group, and its permission request, is its RingtoneManager type.
     */
    private static final int GROUP_SHARE = 5, GROUP_INFO = 6;
    /**
     * Every control here sends its clicks to onClick.
     */
    private static final int[] CONTROLS = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
            R.id.indicator_shuffle, R.id.indicator_repeat};
    /**
     * REPEAT_ITEMS and REPEAT_TOASTS are both indexed by RepeatMode.ordinal(), so their entries
     * must follow the enum's order.
     */
    private static final int[] REPEAT_ITEMS = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
    private static final int[] REPEAT_TOASTS = {R.string.repeat_is_off, R.string.repeating_current_song,
            R.string.repeating_all_songs};

    /**
     * Resource ids fixed by the subclass constructor. The four array ids go either to
     * Playlist.Builder or, for an expandable list, into the manager's EXPAND intent.
     */
    private final int titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayout;
    /**
     * The service class that LOAD, SAVE and EXPAND intents are sent to.
     */
    private final Class<?> manager;
    private final String managerPrefix;

    /**
     * A main-thread handler, used for the progress tick and for posting track info results back
     * from tasks.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcasts;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu offers refresh; startRefresh and stopRefresh spin it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the service binds and cleared on destroy. Each use either checks it for null or
     * runs behind isPlayingCurrent(), which does.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * The list on screen. It is replaced by the service's instance when that one matches, so both
     * share one cursor.
     */
    private Playlist currentPlaylist;
    /**
     * playlistIsExpandable means the list comes from the manager; needRefreshAction means the menu
     * offers refresh; progressWhenReady means a refresh spin is owed to a menu not made yet;
     * blinkVisible is the visibility the next blink step sets.
     */
    private boolean playlistIsExpandable, needRefreshAction, progressWhenReady, blinkVisible;
    /**
     * Used until onToolbarSwatchReady sets the theme's colours. The primary colour marks a mode
     * that is on, the secondary colour one that is off.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    /**
     * The last text put on the title line. It is kept across recreation and compared with
     * no_track.
     */
    private String statusText;
    /**
     * The sound type and track waiting for a permission; -1 when none waits.
     */
    private int pendingSoundType = -1, pendingTrackIndex = -1;
    /**
     * The view of dialog 2, made in onCreateDialog. It is null before then, which
     * updateTrackInfoText checks.
     */
    private View trackInfoView;
    /**
     * The scroll position of the info dialog, kept across recreation and reset to 0 for new text.
     */
    private int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is non-null while a request is pending, and that
     * is what onSaveInstanceState carries over.
     */
    private AudioItem trackInfoItem;
    /**
     * The running info task, cancelled on destroy or when dialog 3 is cancelled.
     */
    private TrackInfoTask<?> infoTask;
    /**
     * True while dialog 2 is meant to be open; both ways out of the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The text of dialog 2. It is package-visible so a screen's callbacks can fill it, and it is
     * saved with the instance state.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The stream whose status page could not be read; it is not asked again.
     */
    volatile String lastBadHtml;

    /**
     * @param managerPrefix the manager's own action prefix, "....AudioNNNNNN.PlaylistManager.";
     *                      its extras are spelled with the same prefix less "AudioNNNNNN."
     */
    protected AudioActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes,
                            int rowLayout, Class<?> manager, String managerPrefix) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayout = rowLayout;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
    }

    /**
     * The status the screen's playlist manager keeps in its preferences.
     */
    protected abstract PlaylistStatus managerStatus();

    /**
     * The playlist the manager loaded or expanded last, which it also saves.
     */
    protected abstract Playlist sharedPlaylist();

    /**
     * Makes the given list the one the manager will SAVE or EXPAND; it is called just before each
     * such intent.
     */
    protected abstract void setSharedPlaylist(Playlist playlist);

    /**
     * The screen's callback for the status of a live stream ($16).
     */
    protected abstract TrackInfoTask.Callback liveInfoCallback(AudioItem item);

    /**
     * The screen's callback for the tags of an asset or a file ($17).
     */
    protected abstract TrackInfoTask.Callback fileInfoCallback(AudioItem item);

    /**
     * What the screen shows of an asset that cannot be opened ($18).
     */
    protected abstract Runnable assetFallback(AudioItem item);

    /**
     * What the screen does when its progress dialog has no track to ask about ($19).
     */
    protected abstract Runnable infoFailure();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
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
        // Every screen leads Up to the first class named in activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up shows only under a theme whose resource name contains "material".
        return THEME_LOOKUP.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        // super.onCreate lays out audio_main and sets up the toolbar, so the views used below
        // exist.
        super.onCreate(state);
        broadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);
        ViewStub controls = findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        // The inflated controls keep their own id, R.id.music_controls.
        controls.setInflatedId(View.NO_ID);
        // The stub must be inflated before CONTROLS are looked up, since those views live in
        // music_controls.
        controls.inflate();
        for (int id : CONTROLS) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's own size, so adapter updates skip its
        // relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        // Restores what onSaveInstanceState wrote. Missing keys give false, 0 or null, which reads
        // as nothing pending.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = state.getParcelable("GettingTrackInfo");
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY");
            if ((statusText = state.getString("StatusText")) != null) {
                // The old status shows at once, before the service is bound.
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        // Read from the manager's preferences, so it outlives this screen; a request started by a
        // destroyed instance may still be running.
        PlaylistStatus status = managerStatus();
        if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            // An expandable list comes from the manager, a fixed one straight from the arrays.
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
            if (playlistIsExpandable) {
                // A screen recreated during track info takes the saved list whatever its age.
                loadPlaylist(trackInfoItem != null || showingTrackInfo ? 0 : MAX_AGE_MS);
            } else {
                // A fixed list is built and shown here, and handed to the service once it binds.
                // onStop saves only expandable lists, so this one is never saved.
                currentPlaylist = builder().withResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
                refreshList();
            }
        } else {
            // The manager is busy: the screen waits for its broadcast.
            if (state == null) {
                // Only a fresh start computes these flags; a recreated screen keeps its saved
                // values.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
            }
            if (status == PlaylistStatus.EXPANDING) {
                // The refresh item spins now, or as soon as the menu is made.
                startRefresh();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A binding may still be in place from an earlier start; bindService's result tells
        // whether onServiceConnected will follow.
        if (!serviceBound) {
            serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                    connection, BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter();
        // Service broadcasts and the manager's own are taken together; the receiver tells the
        // manager's apart by managerPrefix.
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR,
                managerPrefix + "broadcast.PLAYLIST_LOADED", managerPrefix + "broadcast.PLAYLIST_NOT_LOADED",
                managerPrefix + "broadcast.PLAYLIST_EXPANDED", managerPrefix + "broadcast.ERROR"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();
        PlaylistStatus status = managerStatus();
        // Back on the screen: an expanded list is expanded again, a saved one reloaded.
        if (playlistIsExpandable && status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playlistIsExpandable && status == PlaylistStatus.SAVED) {
            loadPlaylist(MAX_AGE_MS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is kept in this activity's preferences, and refreshList
        // scrolls back to it.
        saveListPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaylistStatus status = managerStatus();
        // No save is sent while the manager is saving, or while it is expanding, since an expand
        // is sent with SAVE_AFTER_EXPANDING.
        if (playlistIsExpandable && currentPlaylist != null && status != PlaylistStatus.SAVING
                && status != PlaylistStatus.EXPANDING) {
            savePlaylist();
        }
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
        // The receiver is registered in onStart, so each registration is paired with one removal.
        broadcasts.unregisterReceiver(receiver);
        // Otherwise the tick would keep reposting itself while the screen is stopped.
        handler.removeCallbacks(progress);
        // Drops both the refresh spin and any spin still owed to the menu.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            infoTask.cancel(true);
        }
        hideRefreshSpinner();
        // Stopped so the blink runnable no longer touches this screen's views.
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A track info request under way is asked again by the recreated screen.
        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        if (showingTrackInfo && trackInfoView != null) {
            // Read from the live view only while dialog 2 is open; otherwise the last stored
            // scroll position stays.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        out.putInt("TrackInfoScrollY", trackInfoScrollY);
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putString("StatusText", statusText);
        out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
        // -1 marks a swatch that is not given; AndromoActivity's onPostCreate gives -1 as the dark
        // one.
        if (swatchLight != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchLight);
        }
        // The controls take the toolbar theme's text colours unless a dark swatch is given.
        int theme = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (swatchDark != -1) {
            primaryColor = swatchDark;
        } else if (theme != 0) {
            primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, theme));
        }
        // Without a toolbar theme, a mode that is off shows in the same colour as one that is on.
        secondaryColor = theme != 0 ? ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, theme),
                primaryColor) : primaryColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(primaryColor);
        }
        // The indicators are recoloured last, once both colours are settled.
        refreshIndicators();
    }

    // The list and the controls.

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because this screen binds only to AudioService.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            Playlist playing = audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.matches(playing)) {
                // The service plays this list: its copy, with its cursor, is shown.
                currentPlaylist = playing;
                refreshList();
            } else if (currentPlaylist != null && (playing == null || playing.size() == 0)) {
                audioService.setPlaylist(currentPlaylist);
            }
            updateControls();
            // A service that is already paused sends no state broadcast on bind, so the blink is
            // started here.
            if (isPlayingCurrent() && audioService.isPaused()) {
                startBlink();
            }
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A manager action ends with its broadcast name after the last dot: managerPrefix +
            // "broadcast.PLAYLIST_LOADED" gives PLAYLIST_LOADED.
            if (action.startsWith(managerPrefix)) {
                onManagerBroadcast(action.substring(action.lastIndexOf('.') + 1), intent);
            } else if (isPlayingCurrent()) {
                // Another list's playback never moves these controls.
                onServiceBroadcast(action, intent);
            }
        }
    };

    private void onServiceBroadcast(String action, Intent intent) {
        if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
            // EXTRA_STATE holds an enum name; valueOf throws on any other string.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra(AudioService.EXTRA_STATE));
            if (state == AudioService.PlaybackState.Preparing) {
                setTrackTitle(audioService.getTrackTitle());
                showPosition(0);
            } else if (state == AudioService.PlaybackState.Playing) {
                updateControls();
            } else if (state == AudioService.PlaybackState.Stopped) {
                showPosition(0);
                if (!getString(R.string.no_track).equals(statusText)) {
                    setTrackTitle("");
                }
            }
            // Preparing counts as playing, so Pause shows while the track loads.
            updatePlayPauseButtons(state == AudioService.PlaybackState.Preparing
                    || state == AudioService.PlaybackState.Playing);
            // Every state broadcast either starts or stops the blink, so only Paused blinks.
            if (state == AudioService.PlaybackState.Paused) {
                startBlink();
            } else {
                stopBlink();
            }
            // The adapter redraws every row with the new state of the current track.
            notifyList();
        } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
            showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            // An empty text means nothing is loaded, so no_track shows.
            if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
            } else if (audioService.isReady() && !getString(R.string.no_track).equals(statusText)) {
                // A stopped service does not write over what the line shows.
                text = "";
            }
            setTrackTitle(text);
        } else if (intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE) != null) {
            setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        }
    }

    private void onManagerBroadcast(String broadcast, Intent intent) {
        if (broadcast.equals("PLAYLIST_NOT_LOADED")) {
            // No fresh saved list: it is made again from the arrays.
            expandPlaylist();
        } else if (broadcast.equals("ERROR")) {
            // Only a failed expand stops the spinner; other manager errors leave the list as it
            // is.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(extra("STATUS")))) {
                stopRefresh();
            }
        } else {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the manager's result in its shared
            // playlist.
            Playlist playlist = sharedPlaylist();
            if (playlist != null) {
                // The list takes the modes the user chose last.
                playlist.repeatMode = repeatMode();
                playlist.shuffleMode = shuffleMode();
                currentPlaylist = playlist;
                // Handed over before refreshList, so that a matching service instance's cursor is
                // copied in first.
                handOver(playlist);
                refreshList();
                refreshIndicators();
                updateControls();
                if (isPlayingCurrent() && audioService.isPaused()) {
                    startBlink();
                }
            }
            // A loaded list is saved again at once; an expanded one the manager saves itself.
            if (broadcast.equals("PLAYLIST_EXPANDED")) {
                stopRefresh();
            } else if (playlist != null) {
                savePlaylist();
            }
        }
    }

    /**
     * Gives the service a list it has none of, or another copy of the list it plays, on the same
     * track; another screen's list plays on.
     */
    private void handOver(Playlist playlist) {
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        // A different instance that matches takes the service's current item and state, so
        // switching to it does not jump tracks. For example, a service on the item at row 3 of an
        // old copy puts the new copy's cursor on that item's row.
        if (playing != null && playing != playlist && playing.matches(playlist)) {
            playlist.setCurrentIndex(playlist.indexOf(audioService.getCurrentItem()));
            playlist.playbackState = audioService.getState();
        }
        // With no service yet, the list waits for onServiceConnected, which hands it over.
        if (audioService != null && (playing == null || playing.matches(playlist))) {
            audioService.setPlaylist(playlist);
        }
    }

    private void refreshList() {
        // The adapter is made once and afterwards only given the new list, so its listeners stay
        // attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, rowLayout));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
        }
        // Scrolls back to the row saved by saveListPosition, or to 0 when none was saved.
        // getPreferences is keyed by the activity class, so each screen keeps its own row.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, so it is
        // raised to 0. commit writes at once.
        getPreferences(MODE_PRIVATE).edit()
                .putInt("listIndex", Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0)).commit();
    }

    private void notifyList() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isPlayingCurrent() {
        // The screen follows the service only while it plays a list matching this one; most of the
        // class branches on this.
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, AudioService.class);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(int position) {
        // An out-of-range position, no list or an unbound service does nothing.
        if (audioService != null && currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            currentPlaylist.setCurrentIndex(position);
            audioService.setPlaylist(currentPlaylist);
            // The service is handed the list first, then told by intent which row to play.
            startService(serviceIntent(audioService.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, position));
            updateControls();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.indicator_shuffle) {
            // on is true when shuffle is currently off, so one tap toggles it.
            boolean on = shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS, OFF...
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(repeatMode().ordinal() + 1) % 3];
            // From ONE_TRACK, ordinal 1 + 1 = 2 gives ALL_TRACKS, whose toast is REPEAT_TOASTS[2].
            // The % 3 rests on the enum having three values.
            setRepeatMode(mode, getString(REPEAT_TOASTS[mode.ordinal()]));
        } else if ((id == R.id.prev || id == R.id.next) && !isPlayingCurrent()) {
            // The service plays another list: only this list's cursor moves.
            if (currentPlaylist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next ? currentPlaylist.advance(Playlist.AdvanceReason.MANUAL) : currentPlaylist.previous()) {
                notifyList();
            }
        } else if (id == R.id.play && audioService != null && currentPlaylist != null) {
            // Play hands this list to the service first, then asks it to play the list's current
            // row.
            audioService.setPlaylist(currentPlaylist);
            startService(serviceIntent(audioService.getPlayAction())
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, currentPlaylist.getCurrentIndex()));
        } else if (id != R.id.play && audioService != null) {
            // Pause and stop reach the service whatever it plays, while next and prev arrive here
            // only when it plays this list. Play with no list falls through every branch and does
            // nothing.
            startService(serviceIntent(id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ?
                    audioService.getStopAction() : id == R.id.next ? audioService.getNextAction() : audioService.getPrevAction()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags seek, and only on this screen's list; setProgress in showPosition
        // also calls this method, with fromUser false.
        if (fromUser && isPlayingCurrent()) {
            audioService.seekTo(progress);
            ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The controls as the service stands, or at rest when it plays another list.
     */
    private void updateControls() {
        boolean current = isPlayingCurrent();
        boolean hasTrack = current && audioService.hasTrack();
        SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setEnabled(hasTrack);
        if (hasTrack) {
            // A negative duration is clamped to 0 for the bar's maximum.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            setTrackTitle(audioService.getTrackTitle());
        } else if (!current) {
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
        }
        showPosition(hasTrack ? audioService.getPosition() : 0);
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(hasTrack ? audioService.getDuration() : 0));
        updatePlayPauseButtons(current && audioService.isPlaying());
        // Any tick already posted is removed before a new one is posted, so at most one runs.
        handler.removeCallbacks(progress);
        if (current && audioService.isPlaying()) {
            handler.postDelayed(progress, 1000);
        }
    }

    /**
     * Moves the seek bar with the track, every second while it plays.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The tick stops reposting itself once the service pauses, stops or plays another
            // list; updateControls starts it again.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                showPosition(audioService.getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void showPosition(int position) {
        ((SeekBar) findViewById(R.id.seekbar)).setProgress(Math.max(position, 0));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
    }

    private void updatePlayPauseButtons(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the line, so the line survives recreation.
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    /**
     * The current time blinks while the track is paused.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(() -> {
        // Each tick applies blinkVisible and then flips it, so the time alternates between hidden
        // and shown on every tick.
        findViewById(R.id.time_current).setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
    });

    private void startBlink() {
        blinkTimer.start();
    }

    private void stopBlink() {
        blinkTimer.stop();
        // Reset so the next blink begins by hiding the time; the time itself is left visible.
        blinkVisible = false;
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    // Shuffle and repeat.

    private SharedPreferences prefs() {
        // All screens share one preferences name, so shuffle and repeat follow the user from list
        // to list.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode shuffleMode() {
        // SEQUENTIAL and OFF are the defaults before any choice is made; valueOf throws on a
        // stored name that is not in the enum.
        return Playlist.ShuffleMode.valueOf(prefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode repeatMode() {
        return Playlist.RepeatMode.valueOf(prefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The service's list is read before either list changes, because it may be the same
        // instance as currentPlaylist.
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (playing != null) {
            playing.shuffleMode = mode;
            // The service's own copy of this list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && !playing.hasSameTracks(currentPlaylist)) {
                playing.shuffle();
            }
        }
        // The mode is stored before refreshIndicators, which reads it back from the preferences.
        prefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        refreshIndicators();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        prefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        refreshIndicators();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A mode that is on shows in the primary colour.
     */
    private void refreshIndicators() {
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(shuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor,
                PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain icon and differ only by
        // colour.
        repeat.setImageResource(repeatMode() == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode() == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor,
                PorterDuff.Mode.SRC_IN);
    }

    // The options menu.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        menu.findItem(R.id.share).setIcon(R.drawable.ic_share_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Refresh is offered for a list the manager expands; a refresh asked for before the
        // menu was made starts now.
        refreshMenuItem = needRefreshAction ? menu.findItem(R.id.refresh) : null;
        if (!needRefreshAction) {
            menu.removeItem(R.id.refresh);
        } else if (progressWhenReady) {
            startRefresh();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored modes every time the menu opens, so changes
        // made through the indicators show.
        menu.findItem(shuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
                .setChecked(true);
        menu.findItem(REPEAT_ITEMS[repeatMode().ordinal()]).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(serviceIntent(audioService.getStopAction()));
                }
                return true;
            case R.id.refresh:
                // The scroll position is saved so refreshList returns to it when the expanded list
                // arrives.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : item.getItemId()
                        == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.share:
                share(nowPlayingText());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * What the service plays, or this list's current track, or the app's name.
     */
    private String nowPlayingText() {
        // A title of "Air" with a URL gives listening_to("Air"), a space, then the URL. A no_track
        // title with no URL falls through to the app name.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTrackTitle();
            String text = title.isEmpty() || title.equals(getString(R.string.no_track)) ? "" :
                    getString(R.string.listening_to, title);
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl()) {
                text = (text.isEmpty() ? "" : text + " ") + item.url;
            }
            if (!text.isEmpty()) {
                return text;
            }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentItem() != null) {
            // Without a service track, the row at this list's cursor is described through
            // listeningTo.
            return listeningTo(currentPlaylist.getCurrentItem());
        }
        return getString(R.string.listening_to, AppInfo.getName(this, AppInfo.getDefaultColor(this)));
    }

    /**
     * "Song (Artist, Album, 2001) url" in the listening_to text; the url alone when the track has
     * no title.
     */
    private String listeningTo(AudioItem item) {
        if (item.title == null || item.title.isEmpty()) {
            return getString(R.string.listening_to, item.url);
        }
        StringBuilder tags = new StringBuilder();
        // Artist "A", no album and year "2001" give "Song (A, 2001)"; with no tags at all the
        // parentheses are left out.
        for (String tag : new String[]{item.artist, item.album, item.year}) {
            if (tag != null && !tag.isEmpty()) {
                tags.append(tags.length() > 0 ? ", " : "").append(tag);
            }
        }
        String text = tags.length() > 0 ? item.title + " (" + tags + ")" : item.title;
        return getString(R.string.listening_to, item.hasUrl() ? text + " " + item.url : text);
    }

    private void share(String text) {
        // ACTION_SEND lets the user pick any app that accepts plain text.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    // The track menu.

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position is each item's id, so onContextItemSelected gets the row back from
            // getItemId.
            menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            // Ringtone is offered only when the device reports a phone type.
            if (isPhone()) {
                menu.add(RingtoneManager.TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(RingtoneManager.TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(RingtoneManager.TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
        // A missing item maps to -1, which no group uses, so the base class handles the selection.
        switch (item != null ? menuItem.getGroupId() : -1) {
            case GROUP_INFO:
                trackInfoItem = item;
                // Dialog 3 starts the request in onPrepareDialog, reading the trackInfoItem set
                // here.
                showDialog(3);
                return true;
            case GROUP_SHARE:
                share(listeningTo(item));
                return true;
            case RingtoneManager.TYPE_RINGTONE:
            case RingtoneManager.TYPE_NOTIFICATION:
            case RingtoneManager.TYPE_ALARM:
                // The group id is the RingtoneManager type, used as it is for the sound and for
                // its permission requests.
                if (canWriteSettings()) {
                    setSoundWithPermission(menuItem.getGroupId(), position);
                } else {
                    requestWriteSettings(menuItem.getGroupId(), position);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the ringtone
        // out.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime check of the write-settings permission exists, so none is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Asks the user to let the app write the settings, on the system's screen; the sound is set
     * when the user comes back with it allowed.
     */
    private void requestWriteSettings(int soundType, int position) {
        // Kept in fields because the answer comes back in onActivityResult, after the system's
        // screen.
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        confirm(R.string.write_settings_permission_request, (dialog, which) -> startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())),
                REQUEST_WRITE_SETTINGS));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user may come back without granting it; then the waiting sound is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS && canWriteSettings() && pendingSoundType != -1) {
            setSoundWithPermission(pendingSoundType, pendingTrackIndex);
        } else if (requestCode == REQUEST_WRITE_SETTINGS) {
            pendingSoundType = pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the sound once the app may write to the storage, asking for the permission first.
     */
    private void setSoundWithPermission(final int soundType, int position) {
        // Recorded again because the runtime permission result also arrives later, in
        // onRequestPermissionsResult.
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setSound(position, soundType);
            pendingSoundType = pendingTrackIndex = -1;
            return;
        }
        // The sound type doubles as the request code, so onRequestPermissionsResult can check it
        // against pendingSoundType.
        DialogInterface.OnClickListener request = (dialog, which) -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        // A rationale is shown first only when the system asks for one; otherwise the same
        // listener runs at once, with no dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            confirm(R.string.file_save_permission_request, request);
        } else {
            request.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result, granted or not, clears the waiting sound afterwards.
        if (requestCode == pendingSoundType && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setSound(pendingTrackIndex, requestCode);
        }
        pendingSoundType = pendingTrackIndex = -1;
    }

    /**
     * Asks the user; a refusal drops the waiting sound.
     */
    private void confirm(int message, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> pendingSoundType = pendingTrackIndex = -1)
                .setOnCancelListener(dialog -> pendingSoundType = pendingTrackIndex = -1).create().show();
    }

    private void setSound(int position, int soundType) {
        AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
        // The sound's name goes into the refusal messages.
        String sound = getString(soundType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone :
                soundType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        // Refusals are checked in order: no mounted storage, no item, a live stream, then a
        // ringtone on a device without a phone type. The first that applies is shown as a toast,
        // and nothing is set.
        String refusal = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                getString(R.string.unable_to_set_no_external_storage, sound) :
                item == null ? getString(R.string.error_could_not_get_selected_item) :
                item.source.isLive() ? getString(R.string.unable_to_set_live_stream, sound) :
                soundType == RingtoneManager.TYPE_RINGTONE && !isPhone() ?
                        getString(R.string.unable_to_set_ringtone_on_wifi) : null;
        if (refusal != null) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
        } else {
            // The work is left to SetRingtoneService, which is given the item, the list's folder
            // and the type.
            startService(new Intent(this, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.AUDIO_FOLDER, currentPlaylist.folder)
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, soundType));
        }
    }

    // The track info dialog (2) and its progress dialog (3).

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept so updateTrackInfoText can fill it each time dialog 2 is prepared.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Either way out, the dialog is not shown again after recreation.
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false).create();
        } else if (id == 3) {
            // Made anew after each removeDialog(3), so each showing starts its own request.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(dialog -> {
                // The request is dropped, and the next showDialog(3) makes a new one.
                if (infoTask != null) {
                    infoTask.cancel(true);
                    hideRefreshSpinner();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // onPrepareDialog runs on every showing of a managed dialog, so the text is written
            // each time.
            updateTrackInfoText();
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the request; after recreation, the restored
            // trackInfoItem is asked for again this way.
            requestTrackInfo(trackInfoItem);
        }
    }

    /**
     * Asks for what can be known of the track, through the screen's own callbacks: the status of
     * a live stream, or the tags of an asset or a file.
     */
    private void requestTrackInfo(AudioItem item) {
        if (item == null) {
            // Posted, so it runs after onPrepareDialog returns.
            handler.post(infoFailure());
        } else if (item.source.isLive() && !isNewHtml(item.url)) {
            showTrackInfo(item, Result.none());
        } else if (item.source.isLive()) {
            // The task is kept in infoTask so that destroy, or a cancelled dialog 3, can stop it.
            RemoteInfoTask task = new RemoteInfoTask(liveInfoCallback(item));
            infoTask = task;
            task.execute(item.url);
        } else if (!item.isAsset()) {
            FileInfoTask task = new FileInfoTask(fileInfoCallback(item));
            infoTask = task;
            task.execute(item.url);
        } else {
            try {
                // assetPath is given the list's folder, or null when there is no list.
                AssetFileDescriptor asset = getAssets().openFd(item.assetPath(
                        currentPlaylist != null ? currentPlaylist.folder : null));
                AssetInfoTask task = new AssetInfoTask(fileInfoCallback(item));
                infoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                // An asset that cannot be opened gets the screen's fallback, posted like the
                // failure runnable.
                handler.post(assetFallback(item));
            }
        }
    }

    /**
     * Shows the track with the status of its stream's server, from whatever thread the request
     * ends on.
     */
    void showTrackInfo(final AudioItem item, final Result result) {
        // Runs on the calling thread, clearing infoTask and trackInfoItem at once; the rest waits
        // for the main thread.
        hideRefreshSpinner();
        handler.post(() -> {
            removeDialog(3);
            String newline = System.getProperty("line.separator");
            // Result.none() and null both mean no server status, so the title stays the track's
            // and the empty server section is hidden.
            boolean status = result != null && result != Result.none();
            // A track "Jazz" whose server title is "Live" becomes "Jazz", two line breaks, then
            // "Live".
            trackInfoTitle = status && result.getTitle().length() > 0 ?
                    item.title + newline + newline + result.getTitle() : item.title;
            // The server block has five lines: online or offline, current out of limit listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = !status ? "" : getString(result.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoArtist = item.artist;
            trackInfoAlbum = item.album;
            trackInfoYear = item.year;
            trackInfoDescription = item.description;
            // Called before the flag is set, so a subclass override still sees showingTrackInfo as
            // it was; showDialog(2) then fills the view again through onPrepareDialog.
            updateTrackInfoText();
            showingTrackInfo = true;
            // New text starts at the top rather than at the scroll position kept from an earlier
            // track.
            refreshTrackInfo();
            showDialog(2);
        });
    }

    /**
     * Whether the stream's status page may be asked for: it was not found unreadable before.
     */
    boolean isNewHtml(String url) {
        // Only one URL is remembered; while lastBadHtml is null, every stream is asked.
        return !url.equals(lastBadHtml);
    }

    /**
     * The track info request has ended: its progress spinner goes, and nothing is pending.
     */
    void hideRefreshSpinner() {
        // Clearing trackInfoItem also means onSaveInstanceState no longer carries the request
        // over.
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog shows new text from its top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the track info fields into the dialog; a section with no text is hidden.
     */
    void updateTrackInfoText() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        // After the new text is laid out.
        scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
    }

    private void showSection(int heading, int line, int textView, String text) {
        // Null and empty text alike hide the heading, its line and the text view.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(textView)).setText(text);
        trackInfoView.findViewById(textView).setVisibility(visibility);
    }

    // The playlist manager.

    private String extra(String name) {
        // A prefix "p.Audio571682.PlaylistManager." on screen Audio571682 gives
        // "p.PlaylistManager.extra.NAME".
        return managerPrefix.replace(getClass().getSimpleName() + ".", "") + "extra." + name;
    }

    private Intent managerIntent(String job) {
        // Each screen names its own file after its simple class name, for example
        // Audio571682_playlist.json.
        return new Intent(managerPrefix + "action." + job, null, this, manager)
                .putExtra(extra("FILENAME"), getClass().getSimpleName() + "_playlist.json");
    }

    /**
     * A list of this screen, with the modes the user chose last; the notification leads back to
     * the screen its id names.
     */
    private Playlist.Builder builder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = getClass().getName();
        builder.path = getClass().getSimpleName() + "/playlist_0";
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        return builder;
    }

    private void loadPlaylist(long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // onManagerBroadcast expand instead.
        startService(managerIntent("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), maxAgeMs));
    }

    private void savePlaylist() {
        // The manager saves whatever the shared playlist holds, so the shared playlist is set
        // before the intent.
        setSharedPlaylist(currentPlaylist);
        startService(managerIntent("SAVE"));
    }

    /**
     * The manager fills an empty list of this screen from its arrays, then saves it.
     */
    private void expandPlaylist() {
        // The empty list is set first, so the manager has this screen's id, path and modes to fill
        // in.
        setSharedPlaylist(builder().build());
        startService(managerIntent("EXPAND").putExtra(extra("FILES_RES_ID"), filesRes)
                .putExtra(extra("TITLES_RES_ID"), titlesRes).putExtra(extra("DESCRIPTIONS_RES_ID"), descriptionsRes)
                .putExtra(extra("TRACK_TYPES_RES_ID"), typesRes).putExtra(extra("SAVE_AFTER_EXPANDING"), true));
        startRefresh();
    }

    /**
     * The refresh item spins while the manager expands; before the menu is made, it will.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
        // An expand asked for before the menu exists sets progressWhenReady, and
        // onCreateOptionsMenu then starts the spin.
        progressWhenReady = refreshMenuItem == null;
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }
}
