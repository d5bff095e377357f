/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. The last loaded or expanded playlist is
 * kept in a static field, so it outlives any one service instance and is shared with the static
 * accessors. Expand and save both work on that field, so a load or setCurrentPlaylist must come
 * first. Every status change goes to a volatile field and also to SharedPreferences, so other
 * components can read it through readStatus. A cancel request is caught in onStartCommand on the
 * main thread and sets flags that the worker checks after each step.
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

public class Audio571677_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent switches on; CANCEL is also caught earlier in
     * onStartCommand, so it takes effect while other work is still running.
     */
    private static final String ACTION_LOAD = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers inside this app's
     * process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that keeps the status under PREF_STATUS; saveStatus and
     * readStatus must use the same name for reads to see writes.
     */
    private static final String PLAYLIST_MANAGER_PREF_KEY = "com.exampledev.new_music_Lalgerino2019.Audio571677.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist survives after the service stops once its queue is empty; LOAD and
     * EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by onStartCommand on the main thread and never cleared, so once a cancel arrives
     * every later request to this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile references to the loader and expander in use, so the main thread can cancel the
     * work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio571677_PlaylistManager() {
        super(Audio571677_PlaylistManager.class.getSimpleName());
    }


    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, which overrides the 24
     * hour default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio571677_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return playlistIntent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers depend on this, so it has to be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is in progress, playlistLoader is the saving loader, so it is left alone;
        // an expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader) {
                if (playlistLoader.isPaused() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != playlistExpander) {
            if (playlistExpander.isPaused() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Guards against a null intent so that getAction is never called on null.
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l/* 24 hours */);
            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // When this returns null, loadPlaylist has set the status to STALE, NOT_FOUND or
                // ERROR_LOADING, or left it at LOADING if the loader was cancelled.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins even when a playlist was built; an expander left over from an
                // earlier EXPAND in this instance also counts.
                if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != loadedPlaylist) {
                    if (loadedPlaylist != null) {
                        intent = new Intent();
                        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loadedPlaylist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. A failure reported
                    // without throwing also gives ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied to a local so that a setCurrentPlaylist call during
            // expansion cannot change the playlist being expanded.
            final Playlist playlist = currentPlaylist;
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;

                // A missing resource id extra becomes 0, and that 0 is passed to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then sets ERROR_SAVING and
                // broadcasts an error.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts ends the request here, before any
                // string arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != playlistExpander) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The source fields are copied from the loaded playlist so that the
                            // expanded playlist keeps them.
                            playlistExpander.sourceKey = playlist.sourceKey;
                            playlistExpander.source = playlist.source;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            playlistExpander.flags = playlist.flags;

                            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation during expand is checked before the result, so a built playlist is
                // thrown away if the expander was cancelled.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != expandedPlaylist) {
                    // EXPANDED is set before the optional save, which then moves the status on to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service, the broadcast and currentPlaylist all carry expandedPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist) {
                        intent = new Intent();
                        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread, so the next queued request
                        // waits until it finishes.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds now; if it is null, or the filename is null or
            // empty, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand that is already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // The time is taken before loading, so the file age is measured from the start of
                // the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(Audio571677_PlaylistManager.this, playlistFilename);
                if ((!playlistLoader.isCancelled()) && !(playlistLoader.hasFailed())) {
                    long fileAge = now - playlistLoader.loadedAt;
                    // Example: with a max age of 86,400,000 and loadedAt two hours before now,
                    // fileAge is 7,200,000 and the playlist is FRESH; a loadedAt later than now
                    // gives a negative age and STALE, unless maxAge is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        loadedPlaylist = playlistLoader.build(Audio571677_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader only to use its save method; because this
            // replaces playlistLoader, onDestroy sees it and, with the status at SAVING, does not
            // cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(Audio571677_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The status is read when the broadcast is sent, so callers must call setStatus first; a null
     * filename or playlist id is left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Reads the stored status, not the instance field, so it works while no service instance
     * exists; a status stored as LOADING or EXPANDING stays that way until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, MODE_PRIVATE);
        if (null != sharedPreferences) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                // contains was checked first, so the UNKNOWN default is never used here; a stored
                // string that matches no constant makes valueOf throw IllegalArgumentException.
                return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }


    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before storing, so broadcastError and the NOT_LOADED broadcast send the
        // new status even if storing fails.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }


    private void saveStatus(String key, PlaylistStatus data) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, data.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // as soon as setStatus returns; this blocking write happens on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Shared prefix of the action and broadcast names, so receivers can match on it; the extra
     * keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.";
    }
}
