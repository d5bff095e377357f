/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. The playlist being worked on sits in a static field. A successful
 * load or expand replaces it, and a save writes whatever it holds at that moment. Every phase
 * records its status both in a volatile field and in a private SharedPreferences file, so other
 * components can query progress through readStatus and the isX helpers. A cancel intent is acted
 * on at once on the main thread in onStartCommand, which flags the running loader or expander so
 * the worker reports a cancelled status once it returns.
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

public class Audio571670_PlaylistManager extends IntentService {

    private static final String TAG = "Audio571670_PlaylistManager";

    /**
     * Action and broadcast names are built from this prefix. With its trailing dot removed, it
     * also names the preferences file that holds the status.
     */
    private static final String PACKAGE_PREFIX = "com.example.musicapp.Audio571670.PlaylistManager.";
    // Extras use a prefix without the "Audio571670" part.
    private static final String EXTRA_PREFIX = "com.example.musicapp.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which the status enum's name is stored in that preferences file.
     */
    private static final String STATUS_PREFKEY = "STATUS";
    /**
     * Static, so it outlives a single intent and a single service instance within the process. It
     * is read and written by the static accessors and by the load, expand and save handlers.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies when a load intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. The load and expand branches read it after or before their
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio571670_PlaylistManager() {
        super(TAG);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Builds an explicit intent that queues a load of the given file when it is started.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio571670_PlaylistManager.class);
        intent.putExtra(Audio571670_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(Audio571670_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // For example, the file is
        // com.example.musicapp.Audio571670.PlaylistManager, the same one putStatus
        // writes.
        final String metaDataKey = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
        // Stays UNKNOWN when nothing has been written yet. Enum.valueOf throws if the stored
        // string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(metaDataKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFKEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, status.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled. super still queues the cancel,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop. onDestroy then cancels anything that is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so an in-progress save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so readStatus reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test because loadPlaylist also returns null on
                    // cancel. A cancel sends BROADCAST_ERROR with CANCELLED_LOADING instead of
                    // not-loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting, so receivers can
                        // fetch it with getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setSharedPlaylist cannot change the base
                // halfway through.
                final Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    final String playlistId = basePlaylist.id;
                    // All four array ids default to 0, so the caller must supply every one for
                    // getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only for a non-empty filename. A null filename still
                    // passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A cancel that arrived before expansion ends the intent without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The base playlist's source fields are copied so the expanded
                                // playlist keeps them.
                                expander.sourceKey = basePlaylist.sourceKey;
                                expander.source = basePlaylist.source;
                                expander.sourceUrl = basePlaylist.sourceUrl;
                                expander.flags = basePlaylist.flags;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expand overrides any result, so expandedPlaylist is then
                    // neither published nor saved.
                    boolean interrupted = false;
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            interrupted = true;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    if (!interrupted) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out and before the
                            // shared playlist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        }
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (expandedPlaylist != null && saveAfterExpanding) {
                            // The expanded playlist is saved under the filename from the expand
                            // intent. This moves the status from EXPANDED through SAVING to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist holds now. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final String metaDataKey = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
        final SharedPreferences prefs =
                getSharedPreferences(metaDataKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFKEY, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio571670_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, which is why every caller sets the status first. The
        // filename and id are added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel the
     * status stays LOADING; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // This local shadows the cancelled field and is also true when the loader failed.
        boolean cancelled = false;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long started = System.currentTimeMillis();
                loader.load(this, filename);
                cancelled = loader.isCancelled() || loader.hasFailed();
                if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!cancelled) {
                    // For example, loadedAt 1,000 and started 5,000 give an elapsed of 4,000. That
                    // is within the one-day default, so the playlist is FRESH. A negative elapsed,
                    // where loadedAt is later than started, is treated as STALE.
                    final long elapsed = started - loader.loadedAt;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads. A stale file leaves playlist
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's SAVING check protects this save loader
            // from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
