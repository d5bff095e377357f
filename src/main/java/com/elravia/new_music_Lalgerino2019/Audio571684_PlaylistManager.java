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

/**
 * An {@link IntentService} for loading, expanding and saving playlists.
 * It can also be started with the command to cancel a LOAD or EXPAND action.
 */
public class Audio571684_PlaylistManager extends IntentService {

    // name of SharedPreferences storage for playlist manager status (also read by the static status checks)
    private static final String PREFERENCES_KEY = "com.sampledev.new_music_Lalgerino2019.Audio571684.PlaylistManager";
    // key for status persisted in Shared Preferences
    private static final String STATUS_KEY = "STATUS";

    // actions corresponding to manager commands
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * These are built through getActionPrefix(), a method, so the prefix exists while static
     * fields initialise, whatever their declaration order. Senders must use the same strings.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// object for sending local broadcasts
	private LocalBroadcastManager broadcastManager;
    // replies sent via local broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions. These two are package-visible so other
     * classes can read the filename and playlist ID from broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    /**
     * Only createLoadIntent sets this. A LOAD intent without it falls back to the 24-hour default
     * in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // objects for processing the requests
    private volatile Playlist.PlaylistLoader loader;              // reads and writes playlist files
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * running in onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;          // expands the current playlist from resource arrays

	// the current playlist
    private static Playlist currentPlaylist;
	// status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// set once a CANCEL command has been received
	private volatile boolean cancelled;

    /**
     * IntentService gives this name to its worker thread.
     */
    public Audio571684_PlaylistManager() {
        super("Audio571684_PlaylistManager");
    }

	/**
	 * Creates an {@link Intent} for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component, so only this service receives the intent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio571684_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the expiry check in loadPlaylist and overrides the 24-hour default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no expiration of the loaded playlist

		return loadIntent;
	}

    /**
     * Loads the current playlist from a saved file.
     *
     * @param filename - filename of the saved playlist
     * @param maxAgeMillisecs - max age of the playlist in milliseconds relative to the current timestamp; 0
     *                          means no expiry
     * @return the newly loaded playlist if this was a fresh playlist, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // load playlist file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Only the catch blocks set this. Every path through the try returns, so the setStatus
            // below never receives null.
            PlaylistStatus errorStatus = null;
            try {
                // current time
                long now = System.currentTimeMillis();
                // open the saved playlist file
                loader.load(this, filename);
                // A cancelled open returns null without setting a status; the LOAD command then
                // sets it. A failed open returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Both values are milliseconds. A file written 2 hours ago gives 7,200,000,
                    // which is fresh under a 24-hour limit of 86,400,000.
                    long fileAge = now - loader.loadedAt;
                     // Zero or a negative limit disables expiry. With a positive limit, a
                     // timestamp in the future gives a negative age and counts as stale.
                     if (maxAgeMillisecs > 0) {
                         // auto-expire old playlists; check for time reversal just in case
                         if (fileAge < 0 || fileAge > maxAgeMillisecs) {
                             // A stale file is never read. The caller then broadcasts NOT_LOADED
                             // carrying STALE.
                             setStatus(PlaylistStatus.STALE);

                             return null;
                         }
                     }
                    Playlist playlist = loader.build(this);
                    // FRESH is persisted before AudioService is told and before the caller
                    // broadcasts success.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException nf) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // set error status on error or not found
            setStatus(errorStatus);
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service.
     * Returns UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusStr = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.example.new_music_Lalgerino2019.Audio571684.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Serialises playlist data into a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist, or a null or empty filename, writes nothing and ends in ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && filename!=null && !"".equals(filename)) {
            // saving the playlist
            setStatus(PlaylistStatus.SAVING);
            // new loader holding the playlist to be written
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, so receivers that read the status
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast the filename of the saved playlist
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    error = true;
                    ioe.printStackTrace();
                }
            }
        } else  {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast the error with the filename, if any
            broadcastError(filename, null);
        }
    }

    /**
     * The field is used by onDestroy and the broadcasts. The persisted copy is what the static
     * status checks read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persist status
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before returning, so the status is stored before any following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is now, so callers must set the error status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoadSuccess(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // the loaded playlist becomes the current one
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoadFailure(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpansionSuccess(Playlist playlist) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // the expanded playlist becomes the current one
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // dont interrupt serialisation on save
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so a file write is not cut off.
            if (loader != null && (loader.isPaused() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander is cancelled whatever the status.
        if (expander != null && (expander.isPaused() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE commands.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time. CANCEL is acted on in
        // onStartCommand, because here it would only run after the job it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than 24 hours (86,400,000 ms) count as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // discard the results of a cancelled loading operation
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // update status to be persisted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast
                        broadcastError(filename, null);

                        // A playlist that did load is dropped here and never becomes current.
                        return;
                    }
                    // Null covers stale, not found, I/O errors and a failed open. The broadcast
                    // status tells them apart.
                    if (playlist != null) {
                        // broadcast playlist load success
                        broadcastPlaylistLoadSuccess(playlist, filename);
                    } else {
                        // broadcast playlist load failure with the current status
                        broadcastPlaylistLoadFailure(filename);
                    }
                } else {
                    // no filename. This is an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get the Playlist to be expanded
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // its ID is sent with the error broadcasts
                    String playlistId = sourcePlaylist.id;
                    // get command parameters
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then turns it into
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // All four arrays must exist. An ID of 0, the default when an
                                // extra is missing, makes getStringArray throw
                                // Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the directories from the source playlist
                                expander.sourceKey = sourcePlaylist.sourceKey;
                                expander.source = sourcePlaylist.source;
                                // set playlist name and description from the source playlist
                                expander.sourceUrl = sourcePlaylist.sourceUrl;
                                expander.flags = sourcePlaylist.flags;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // provide the playlist id with the error
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current in
                        // the broadcast below.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast playlist expansion success
                        broadcastPlaylistExpansionSuccess(playlist);

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or the save error.
                        if (save) {
                            // savePlaylist broadcasts its own success or failure
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // broadcast error if playlist wasn't expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // provide the playlist id with the error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist ID to report when there is no current playlist.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // the current playlist is saved under the given filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy. It flags and cancels whatever loader or expander is in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even with intents still queued;
            // onDestroy then cancels again.
            stopSelf();
        }

        // super queues every intent for onHandleIntent, including CANCEL, which does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    };
}
