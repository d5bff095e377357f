/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and records each
 * step's PlaylistStatus in private SharedPreferences, so other components can poll it through
 * loadStatus and the is... helpers. A load builds the playlist, hands it to AudioService and
 * stores it as the static current playlist. An expand rebuilds that current playlist from resource
 * string arrays and can then save it, and a save writes the current playlist to a file. Outcomes
 * go out as local broadcasts carrying the file name, the playlist id or the status name. Cancel
 * intents are caught in onStartCommand on the main thread, which is why the loader, expander and
 * cancel flag are volatile.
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

public class Audio571681_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under the STATUS key;
     * saveStatus writes it and loadStatus reads it, so both must use this same name.
     */
    private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.Audio571681.PlaylistManager";
    private static final String STATUS = "STATUS";

    // Actions this IntentService can perform, e.g. ACTION_LOAD
    static final String ACTION_BASE = "com.example.new_music_Lalgerino2019.Audio571681.PlaylistManager.";
    /**
     * Actions are compared with equals in onHandleIntent and onStartCommand, so callers must build
     * intents with these exact strings, as createLoadIntent does.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Defines actions that the service broadcasts when it's done
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process that are registered for these actions get it.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    /**
     * NOT_LOADED is sent for a null load result without a cancel; ERROR covers cancels, a missing
     * load file name, and save and expand failures.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    // Extras for link with the calling activity
    private static final String EXTRA_BASE = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.";
    /**
     * Missing extras fall back to defaults: one day for the max age, 0 for the resource ids and
     * false for the save flag.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILE_NAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Replaced at the start of every load and every save, so a cancel only reaches the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;         // Main thread accesses the loader to cancel its task
    private volatile Playlist.PlaylistExpander expander;     // ..same with the expander
    /**
     * Only set, to true, in onStartCommand; it is checked after a load and before an expand reads
     * any arrays.
     */
    private volatile boolean cancelled;             // Set to true to abort a loading,saving or expanding in place
    // Status of the last Load,Save or Expand performed by this class.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and other classes can read it through
     * getCurrentPlaylist; it is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them can run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an Intent that makes this service load a playlist.
     * @param context Context of the call
     * @param filename Name of the file to load
     * @return An Intent for the IntentService to process
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        // An explicit component intent, so it is delivered to this service whatever other app
        // registers the same action.
        final Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio571681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day
        // default that applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audio571681_PlaylistManager() {
        super("Audio571681_PlaylistManager");
    }

    /**
     *
     * @param filename Name of the file to load
     * @param maxAgeMillisecs If > 0, only files not older than maxAgeMillisecs are loaded
     * @return The loaded Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null for a stale, cancelled, failed or missing file; the caller tells these cases
        // apart through status and its cancel checks.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts; the age below is this time minus loader.loadedAt.
                long timestamp = System.currentTimeMillis();
                loader.load(Audio571681_PlaylistManager.this, filename);

                // A cancelled load returns null without changing status, so it stays at the
                // LOADING set by onHandleIntent; a failed one sets ERROR_LOADING.
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Age in milliseconds, where a negative value counts as stale too. Example:
                    // with maxAge 86400000 and loadedAt 90000000 ms before timestamp, count is
                    // 90000000 > 86400000, so status becomes STALE and the result stays null.
                    long count = (timestamp - loader.loadedAt);
                    // Too old
                    if (maxAgeMillisecs > 0 && (count < 0 || count > maxAgeMillisecs)) {
                        // It didn't load (too old)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Built only for a fresh file; AudioService receives it before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        result = loader.build(Audio571681_PlaylistManager.this);
                        // Hand the playlist over to the audio service
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, and the
                // reverse order would not compile; a missing file maps to NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets code outside this class match the action strings by their shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Called by onHandleIntent after a load or expand; other classes in the package can also set
     * the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio571681_PlaylistManager.currentPlaylist = playlist;
    }
    // For PlaylistManager status access, including from other activities
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // Reads whatever status was last committed, even by an earlier service instance, and
        // returns UNKNOWN when nothing is stored; the stored text must be an enum constant name,
        // which saveStatus ensures by writing name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast, and so does an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel in onStartCommand reaches this save;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio571681_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING in EXTRA_STATUS because setStatus runs first.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits it to preferences right away, so a loadStatus call right after
     * sees the same value; commit blocks the calling thread, which is the worker for calls coming
     * from onHandleIntent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name parameter is the preference key, and every call passes STATUS.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // We need an Editor object to make preference changes.
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // Commit the edits!
                editor.commit();
            }

        }

    }
    /**
     * Puts the current status field in the intent, so callers set the failure status before
     * calling; the file name and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the service is expanding a playlist
     * @param contextWrapper Context
     * @return true if it's expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they report the last recorded step even when
        // no service instance is running.
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in a field initializer because the service's Context is attached
        // only by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(Audio571681_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {

        // Cancelled abruptly. Try to cancel the loader,expander,saving...
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPaused())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPaused())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so only one load,
        // expand or save is active and the loader and expander fields belong to it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the file name is checked, so a missing name shows
                // LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    // On return, status is already STALE, NOT_FOUND, ERROR_LOADING or FRESH,
                    // unless the load was cancelled.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel flag, a cancelled loader or a cancelled expander all report
                    // CANCELLED_LOADING instead of NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                     {
                        // A playlist that was built before the cancel is not stored as the current
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {

                        // Null result without cancellation. EXTRA_STATUS says why: STALE,
                        // NOT_FOUND or ERROR_LOADING, also when the loader itself failed.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from an earlier load or expand or from
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with an error
                // broadcast that has neither a name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                Playlist usePlaylist = getCurrentPlaylist();
                String existingPlaylistId = null;

                if (usePlaylist != null) {
                    existingPlaylistId = usePlaylist.id;
                    // A missing id defaults to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILE_NAME);
                    // An empty file name turns saving off, but a missing (null) name with the flag
                    // set still gives save true, and savePlaylist then records ERROR_SAVING.
                    boolean save = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent ran stops the expand before any
                    // arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Null playlist
                        broadcastError(null, usePlaylist.id);
                        return;
                    } else if (usePlaylist != null && (resources = getResources()) != null) {

                        // The expander gets the current playlist's id and name, then its source
                        // fields, before expand gets the four arrays and the result is built.
                        expander = new Playlist.PlaylistExpander(usePlaylist.id, usePlaylist.name);

                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.sourceKey = usePlaylist.sourceKey;
                            expander.source = usePlaylist.source;
                            expander.sourceUrl = usePlaylist.sourceUrl;
                            expander.flags = usePlaylist.flags;
                            playlist = expander.expand(files, titles,
                                descriptions, trackTypes).build();

                        }
                    }

                    // Checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING with the old id even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the newly built, expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the current playlist before the broadcast and before the
                                // optional save, which is passed this playlist directly.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);

                            }
                            // The save records its own SAVING, SAVED or ERROR_SAVING, so after a
                            // saved expand the stored status is no longer EXPANDED.
                            if (save) {
                                savePlaylist(playlist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when its inputs are valid; with
                // no current playlist the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Handles cancel requests as soon as they arrive, before queued work runs.
     * @param intent Intent
     * @param flags Flags
     * @param startId startId
     * @return The result of IntentService.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If it's just been requested to cancel a previous action,
        // set the cancelled flag.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside a load or expand, so the
            // cancel works through the volatile fields.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Without a start id, stopSelf asks for a stop whatever other starts are pending,
            // which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed on to IntentService, and onHandleIntent does nothing
        // for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
