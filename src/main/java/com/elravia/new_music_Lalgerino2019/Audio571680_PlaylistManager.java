/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, storing
 * each step's status in SharedPreferences and reporting results through LocalBroadcastManager.
 * onHandleIntent picks a branch by action. Load reads a file with PlaylistLoader, may reject it by
 * age, then stores it in the static currentPlaylist and tells AudioService. Expand rebuilds
 * currentPlaylist from four string-array resources with PlaylistExpander, replaces it and may then
 * save it. Every status change goes through setStatus, so static helpers such as isLoading can
 * read it from any context, while cancel requests reach the loader or expander early through
 * onStartCommand on the main thread.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571680_PlaylistManager extends IntentService {

    /**
     * onHandleIntent branches on these actions; a CANCEL intent also passes through
     * onStartCommand, which does the actual cancelling before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.CANCEL";

    /**
     * These actions are sent with LocalBroadcastManager, so only receivers in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME, PLAYLIST_ID and STATUS are read back by broadcast receivers as well as written
     * into request intents.
     */
    private static final String EXTRA_FILENAME = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";

    /**
     * Used both as the SharedPreferences file name and as the base of getActionPrefix; the action
     * and broadcast strings above start with it, the extra keys do not.
     */
    private static final String PACKAGE_NAME = "com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the load,
     * save or expansion the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so every later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio571680_PlaylistManager() {
        super("Audio571680_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the age check in loadPlaylist; an intent without the
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571680_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the read was cancelled, failed, was stale, was
     * missing or threw; each null case except cancellation leaves its own status behind for the
     * caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try  {
                // Current time taken before the read; after a good read, loader.loadedAt is
                // subtracted from it to give the saved playlist's age.
                long onDiskAge = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null without changing the status. A failed read
                // returns null and sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000 ms and loadedAt 4,000 ms gives age 6,000; with
                    // maxAgeMillis 5,000 the result is STALE and no playlist is built.
                    onDiskAge -= loader.loadedAt;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((onDiskAge < 0L) || (onDiskAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, which receivers see in the
                // NOT_LOADED broadcast's status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored string comes from saveStatus as
     * an enum name, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PACKAGE_NAME, 0);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * without writing anything; otherwise the playlist is wrapped in a loader that onDestroy
     * leaves running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted one equal; commit writes synchronously, so
     * readStatus sees the new value right after this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences
                = getSharedPreferences(PACKAGE_NAME, 0);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra takes the current field, so callers set the failing status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts both as loading and as saving in these helpers, because an expansion can
     * end with a save.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so it must be set here before any intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is in progress; a paused or running expander is
        // always cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPaused() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPaused() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before the read starts so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default, 24 * 60 * 60 * 1000 = 86,400,000 ms, applies only when the extra is
            // absent.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can arrive on the main thread during the load, so all three signals
                // are checked; a cancelled load sends only the error broadcast with
                // CANCELLED_LOADING.
                if ((cancelled)
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audio571680_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist; the
                    // status extra lets receivers tell them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A missing or empty filename fails without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // This local copy keeps the pre-expansion playlist. The static field is replaced
            // further down.
            Playlist currentPlaylist = Audio571680_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                String filename;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;
                int filesResId, titlesResId, descriptionsResId, typesResId;
                boolean saveAfter;
                // An absent resource ID comes back as 0, which getStringArray rejects with
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename keeps the extra's value, and
                // savePlaylist then fails with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfter = false;
                } else {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so onStartCommand can cancel it, and
                        // it copies the source fields so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(typesResId);
                            expander.sourceKey = currentPlaylist.sourceKey;
                            expander.source = currentPlaylist.source;
                            expander.sourceUrl = currentPlaylist.sourceUrl;
                            expander.flags = currentPlaylist.flags;
                            playlist = expander.expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }
                // Checked after expand returns, for a cancel that arrived while it ran.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Order here: status EXPANDED, AudioService told, static field replaced and
                    // broadcast sent, then an optional save that leaves SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio571680_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (!saveAfter) return;
                    savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING; it saves whatever
            // the static currentPlaylist holds at this moment.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio571680_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a running load or
     * expansion at once instead of waiting in the queue; the super call still queues the cancel
     * intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
