/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist from string-array resources, or saves it, chosen by the
 * intent action. Each step sets a PlaylistStatus in the volatile field and also in private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can report progress from
 * any context. Results go out as local broadcasts whose extras carry the filename, the playlist id
 * and, on failure, the status name. The static currentPlaylist is shared state: a successful load
 * or expand replaces it, and expand and save read it as their input.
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

public class Audio571682_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.action.EXPAND";
    /**
     * Local broadcast actions, delivered through LocalBroadcastManager to receivers in this
     * process; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = Audio571682_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = Audio571682_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audio571682_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio571682_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audio571682_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio571682_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = Audio571682_PlaylistManager.EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = Audio571682_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audio571682_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Age limit for a load intent that has no max-age extra; 86400000 ms is 24 hours, and a value
     * of 0 or below turns the age check off.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read by the worker; nothing in this class
     * resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the job in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; each new load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PREFS_NAME = "com.elravia.new_music_Lalgerino2019.Audio571682.PlaylistManager";
    private static final String KEY_SEPARATOR = ".";
    private static final String KEY_PREFIX = PREFS_NAME + KEY_SEPARATOR;
    private static final String KEY_STATUS = "STATUS";
    /**
     * Shared by all instances and callers: replaced by setCurrentPlaylist and by each successful
     * load or expand broadcast, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio571682_PlaylistManager() {
        super("Audio571682_PlaylistManager");
    }

    /**
     * Builds an explicit intent that makes this service load the named file; the max age is put as
     * 0, so loadPlaylist skips the staleness check and accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(Audio571682_PlaylistManager.ACTION_LOAD, null, context,
                Audio571682_PlaylistManager.class);
        intent.putExtra(Audio571682_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio571682_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancel, a failure, a stale file or a missing file, and every case but a
     * plain cancel leaves its status behind; on success it sets FRESH and passes the playlist to
     * AudioService before returning it, and the caller sends the broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel sets no status here; onHandleIntent then sees loader.isCancelled and
            // records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long age = now - loader.loadedAt;
            // Example with the 86400000 ms default: now 100000000 and loadedAt 10000000 give an
            // age of 90000000, which is over the limit, so the result is STALE; a loadedAt later
            // than now gives a negative age and is also STALE.
            if (maxAgeMillis > 0l && (age < 0l  || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last stored by any instance, or UNKNOWN when none was stored; a stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio571682_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio571682_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(Audio571682_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return Audio571682_PlaylistManager.KEY_PREFIX;
    }

    /**
     * Sets the playlist that the next expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio571682_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, moving the status from SAVING
     * to SAVED or ERROR_SAVING and broadcasting SAVED or ERROR to match; a null playlist or a null
     * or empty filename fails at once without touching the loader field.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step; commit
     * writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(Audio571682_PlaylistManager.KEY_STATUS, newStatus);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio571682_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio571682_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(Audio571682_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * The status extra is taken from the field, so callers must set the status first, and every
     * call site here does; a null filename or playlist id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio571682_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio571682_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio571682_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio571682_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio571682_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = Audio571682_PlaylistManager.readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = Audio571682_PlaylistManager.readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPaused() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPaused() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio571682_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true until the load ends.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audio571682_PlaylistManager.EXTRA_FILENAME);
                // An intent without the max-age extra gets the one-day default; intents from
                // createLoadIntent carry 0 and skip the check.
                final long maxAgeMillis = intent.getLongExtra(
                        Audio571682_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio571682_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading so that a cancel arriving meanwhile wins: the status
                // becomes CANCELLED_LOADING and no LOADED broadcast is sent, even if a playlist
                // was built and already passed to AudioService. An expander still held from an
                // earlier cancelled expand also counts.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoadedOrExpanded(
                            Audio571682_PlaylistManager.BROADCAST_PLAYLIST_LOADED, filename, playlist);
                } else {
                    // NOT_LOADED carries the status that loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent
                            .setAction(Audio571682_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Audio571682_PlaylistManager.EXTRA_STATUS,
                            status.name());
                    notLoadedIntent.putExtra(Audio571682_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (Audio571682_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once into a local, so a later setCurrentPlaylist
                // does not change the source while this job runs.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = source.id;
                // Each resource id falls back to 0 when its extra is missing, so callers must
                // supply all four string-array ids.
                final int filesResId = intent.getIntExtra(
                        Audio571682_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        Audio571682_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        Audio571682_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        Audio571682_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(Audio571682_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                Audio571682_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the list's details across so the expanded playlist keeps
                            // them.
                            expander.sourceKey = source.sourceKey;
                            expander.source = source.source;
                            expander.sourceUrl = source.sourceUrl;
                            expander.flags = source.flags;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during expansion is seen here, after expand
                // returns, and it overrides a playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set and broadcast before any save, so receivers get the expanded
                    // playlist first; the broadcast also makes it current, and the save then moves
                    // the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistLoadedOrExpanded(
                            Audio571682_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, null, playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (Audio571682_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; savePlaylist sets SAVING
                // again, or ERROR_SAVING when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(Audio571682_PlaylistManager.EXTRA_FILENAME));
                // broadcasting done by savePlaylist
            } else if (Audio571682_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // nothing to do, already done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (Audio571682_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the playlist current before sending, so a receiver that calls getCurrentPlaylist gets
     * it; the broadcast carries the playlist id and, for loads, the filename, and a null playlist
     * sends nothing.
     */
    private void broadcastPlaylistLoadedOrExpanded(final String action, final String filename,
            final Playlist playlist) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(action);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio571682_PlaylistManager.currentPlaylist = playlist;
            if (filename != null) {
                loadedIntent.putExtra(Audio571682_PlaylistManager.EXTRA_FILENAME, filename);
            }
            loadedIntent.putExtra(Audio571682_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }
}
