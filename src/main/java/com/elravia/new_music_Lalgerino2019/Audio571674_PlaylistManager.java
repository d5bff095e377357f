/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static readStatus-based helpers. A successful load
 * stores its playlist in the static currentPlaylist; expand and save read it from there, and
 * expand replaces it with the expanded playlist and can chain a save. Outcomes go out as local
 * broadcasts: loaded, not-loaded, expanded, saved, or an error that carries the status name.
 * Cancel is handled in onStartCommand, where it sets a flag and cancels any live loader or
 * expander that the queued work later checks.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.new_music_Lalgerino2019.Playlist.PlaylistExpander;
import com.elravia.new_music_Lalgerino2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio571674_PlaylistManager extends IntentService {
    /**
     * Prefix for every command and broadcast action, returned by getActionPrefix; the extra keys
     * below use a different prefix that lacks the Audio571674 segment.
     */
    static final String ACTION_PREFIX = "com.elravia.new_music_Lalgerino2019.Audio571674.PlaylistManager.";

    // Command actions for this Service
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    /**
     * Cancel is acted on in onStartCommand as soon as it arrives; onHandleIntent does nothing with
     * it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Broadcast intent actions for this Service
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading was not cancelled but produced no playlist; it carries the status
     * loadPlaylist left, such as STALE or NOT_FOUND, plus the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the current status name, and the filename or playlist id when the failing path knows
     * them.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    // Keys for auxiliary data contained in the Intent that starts this Service
    public static final String EXTRA_FILENAME = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long value; if absent, onHandleIntent uses one day, and zero or a negative value accepts a
     * file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string; a null filename passes that
     * check, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() at the moment the broadcast is built.
     */
    static final String EXTRA_STATUS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file; the PREFS_STATUS key holds the status name written by putStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.elravia.new_music_Lalgerino2019.Audio571674.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is visible to the static accessors; only a
     * successful load or expand, or setCurrentPlaylist, assigns it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Also replaced by savePlaylist, so cancel and onDestroy always reach the most recently
     * created loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an Intent for the "load playlist" command.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sends a max age of 0L, so loadPlaylist accepts a file of any age for intents built here.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571674_PlaylistManager.class);
        intent.putExtra(Audio571674_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio571674_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio571674_PlaylistManager() {
        super("Audio571674_PlaylistManager");
    }

    /**
     * Loads the playlist from the file specified by filename.
     * @param maxAgeMillis the maximum acceptable file age. If not positive, files of any age are accepted
     * @return the playlist on success, null on failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader cancelled while load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load starts, so age is measured against the time of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !(loader.hasFailed())) {
                    // Example: with maxAgeMillis 86,400,000 and loadedAt 90,000,000 ms before now,
                    // age exceeds the limit and the method sets STALE and returns null; a negative
                    // age, a timestamp after now, is also treated as stale.
                    long age = now - loader.loadedAt;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            // file is too old
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences
     *
     * @return the value of the status from the preferences, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Static so callers can check progress without a service instance; it reads the value
        // persisted by putStatus, and gives UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Saves playlist in file filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast before anything is written.
        boolean success = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
        // while the status is SAVING, and only a cancel command reaches it.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Success means save returned without an IOException; any other exception propagates out
        // of this method without a status change.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, which the broadcasts of this instance read, and the preferences, which
     * static readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given value of the status to the preferences
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field when the intent is built, which is why each caller calls setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this manager, and it is set here before the first intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish while the
        // service is being destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPaused() || loader.isRunning())) {
            // The loader is still busy and not saving; cancel it
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPaused() || expander.isRunning())) {
            // The expander is still busy; cancel it
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see activity even
                // when the request is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any one of the cancelled flag, a cancelled loader or a cancelled expander
                    // sends the load to CANCELLED_LOADING; the flag is never reset, so it stays
                    // true for the rest of this service instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Report that loading failed
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failedIntent);
                        }
                    } else {
                        // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist, so a later reassignment does not change what
                // this expand works on.
                final Playlist playlist = currentPlaylist;
                Playlist result = null;

                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resource is read, and this path
                    // returns without trying to expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel on the main thread can reach it while
                            // expand runs.
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // The four parallel arrays come from the resource ids in the
                                // intent; the source fields and flags copied below carry over from
                                // the loaded playlist to the expanded one.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(trackTypesResID);

                                // copy to playlist expander
                                expander.sourceKey = playlist.sourceKey;
                                expander.source = playlist.source;
                                expander.sourceUrl = playlist.sourceUrl;
                                expander.flags = playlist.flags;

                                // add the tracks from the resource arrays and build the expanded playlist
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any result it may have produced.
                    if (expander != null && expander.isCancelled()) {
                        // expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before any save.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // announce the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same thread after the expanded broadcast, so
                        // listeners see EXPANDED and then SAVING followed by SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // report that expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist unless it rejects its input
                // first; the saved playlist is whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * An override of the onStartCommand() for handling gracefully the cancel
     * command and stopping the service
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, so cancel takes
            // effect even while the worker thread is still handling an earlier command.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }

                // The cancel intent is still passed to super below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        // The IntentService implementation queues the intent for onHandleIntent and returns its
        // redelivery mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
