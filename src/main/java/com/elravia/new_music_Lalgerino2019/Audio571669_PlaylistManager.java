/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and, through setStatus, in private shared preferences, so the static is…Expanding
 * helpers can answer from any component without binding to the service. The loaded or expanded
 * playlist sits in a static field that load and expand write, expand and save read, and
 * getLoadedPlaylist exposes. Cancel requests skip the queue in onStartCommand and stop whichever
 * loader or expander the worker thread is running.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571669_PlaylistManager extends IntentService {
    /**
     * Root of every action and broadcast name; the static block appends "action." or "broadcast."
     * to it.
     */
    private static final String BROADCAST_ACTION_PREFIX;

    private static final String ACTION_LOAD_PREFIX;

    static final String ACTION_LOAD;

    /**
     * The save, expand and cancel prefixes alias the load prefix, so all four actions share one
     * "action." namespace and differ only in their suffix.
     */
    private static final String ACTION_SAVE_PREFIX;

    static final String ACTION_SAVE;

    private static final String ACTION_EXPAND_PREFIX;

    static final String ACTION_EXPAND;

    private static final String ACTION_CANCEL_PREFIX;

    static final String ACTION_CANCEL;

    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    private static final String EXTRA_PREFIX;

    static final String EXTRA_FILENAME;

    static final String EXTRA_FILES_RES_ID;

    static final String EXTRA_TITLES_RES_ID;

    static final String EXTRA_DESCRIPTIONS_RES_ID;

    static final String EXTRA_TRACK_TYPES_RES_ID;

    /**
     * A value of zero or below turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses 86400000 ms, one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS;

    static final String EXTRA_SAVE_AFTER_EXPANDING;

    static final String EXTRA_STATUS;

    static final String EXTRA_PLAYLIST_ID;

    static final String BROADCAST_PLAYLIST_LOADED;

    static final String BROADCAST_PLAYLIST_NOT_LOADED;

    static final String BROADCAST_PLAYLIST_EXPANDED;

    static final String BROADCAST_PLAYLIST_SAVED;

    static final String BROADCAST_PLAYLIST_ERROR;

    /**
     * Preferences file holding the last status; its text is the broadcast prefix without the
     * trailing dot.
     */
    static final String PLAYLIST_PREFERENCES = "com.appmaker.new_music_Lalgerino2019.Audio571669.PlaylistManager";

    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and other classes reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
     * thread runs it; savePlaylist also reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the status last passed to setStatus; sendError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread and only ever set to true, so it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The max-age extra is set to 0, which disables the staleness check, so a load started with
     * this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra("com.appmaker.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none is stored;
     * valueOf would throw on a string that is not a constant name, but setStatus only writes
     * name() values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_PREFERENCE_KEY)))
            storedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, storedStatus.name()));
        return storedStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    public Audio571669_PlaylistManager() {
        super("Audio571669_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cancel a save
        // in progress; during savePlaylist this field holds the saving loader.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPaused() || (this.loader.isRunning()))))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPaused() || this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request; the intent still goes
        // to super and later reaches the empty CANCEL branch.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86400000 ms is treated as stale;
                // createLoadIntent passes 0 to disable that check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of the three cancel signals wins over the load result, so a cancelled
                    // load reports CANCELLED_LOADING through the error broadcast even if a
                    // playlist was built.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced only on success, so stale, missing
                            // or failed loads keep the previous one.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever playlist the last load or expand left in the
                // static field; with none, it fails with ERROR_EXPANDING and an error broadcast
                // carrying neither a file name nor an id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent, and all four go straight to
                    // getStringArray, so a caller has to supply every one of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name disables the save; a null name passes this test and then
                    // makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts skips the expander entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander receives the id, name, source fields and flags of
                                // the loaded playlist before expand is given the four string
                                // arrays.
                                this.expander.sourceKey = playlist.sourceKey;
                                this.expander.source = playlist.source;
                                this.expander.sourceUrl = playlist.sourceUrl;
                                this.expander.flags = playlist.flags;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand is detected after it returns; any built playlist is
                    // then dropped and loadedPlaylist stays unchanged.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the expanded broadcast, so receivers first see the
                        // expansion and then a separate saved or error broadcast, while the status
                        // moves from EXPANDED to SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the named playlist and builds it only when it is fresh enough, returning null in every
     * other case with the reason left in the status; a cancelled load leaves the status at LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
            try {
                // The time is taken before load, so age is measured against the start of the
                // request; for example, maxAgeMillis 86400000 and loadedAt 90000000 ms before now
                // give age 90000000, which exceeds the limit, so the result is STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long age = now - this.loader.loadedAt;
                    // A negative age means loadedAt lies after the request time and is treated as
                    // stale too; with maxAgeMillis 0 neither test runs and every successful load
                    // is built.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it; success sets SAVED and sends the saved
     * broadcast, while a null playlist, a null or empty name or an IOException all fall through to
     * ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field exposes the saving loader to cancel requests, which mark
            // it cancelled, and to onDestroy, which skips it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name, so setStatus has to run first; the
     * file name and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes to memory and to preferences, so the static status queries reflect it as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_PREFERENCE_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, which for every setStatus
                // call here is the worker thread.
                editor.commit();
            }
        }
    }

    static {
        BROADCAST_ACTION_PREFIX = "com.appmaker.new_music_Lalgerino2019.Audio571669.PlaylistManager.";
        ACTION_LOAD_PREFIX = BROADCAST_ACTION_PREFIX + "action.";
        ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
        ACTION_SAVE_PREFIX = ACTION_LOAD_PREFIX;
        ACTION_SAVE = ACTION_SAVE_PREFIX + "SAVE";
        ACTION_EXPAND_PREFIX = ACTION_SAVE_PREFIX;
        ACTION_EXPAND = ACTION_EXPAND_PREFIX + "EXPAND";
        ACTION_CANCEL_PREFIX = ACTION_EXPAND_PREFIX;
        ACTION_CANCEL = ACTION_CANCEL_PREFIX + "CANCEL";
        String broadcastPrefix = BROADCAST_ACTION_PREFIX + "broadcast.";
        BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_ERROR = broadcastPrefix + "ERROR";
        // extras use a prefix without the "Audio571669." part
        EXTRA_PREFIX = "com.appmaker.new_music_Lalgerino2019.PlaylistManager.extra.";
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        loadedPlaylist = null;
    }
}
