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
 * IntentService class for persisting, loading, and expanding playlists,
 * broadcasting information regarding the processing of these tasks.
 *
 * This class is also responsible for persisting the Status of the Playlist
 * service as a SharedPreference variable, so that other components can
 * check what the service is currently doing.
 */

public class Audio571692_PlaylistManager extends IntentService {

    /**
     * This is static so the playlist outlives each service instance, which is destroyed when its
     * queue empties. Load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because they are written on the main thread in onStartCommand and
     * onDestroy and read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio571692_PlaylistManager() {
        super("Audio571692_PlaylistManager");
    }

    //Intent Actions handled by this service
    private static final String ACTION_LOAD =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.action.EXPAND";

    //Extra, filename for loading/saving
    private static final String EXTRA_FILENAME =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in an int and widens to long in
     * getLongExtra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    //Shared Preferences Name and Key Values: the status of this service is
    //persisted here so that other components can check it before loading,
    //saving or expanding at the same time.
    private static final String PREFERENCES_NAME =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager";
    /**
     * Other components read the status with this key, so it must match saveStatusPref.
     */
    static final String PREFERENCES_STATUS_KEY = "STATUS";

    //Broadcast Actions sent when a task finishes or fails.

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR =
            "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.broadcast.ERROR";

    /**
     * gets the playlist last stored in a Playlist object by this class
     * @return Playlist last stored by this class.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * check to see if the PlaylistManager service isExpanding
     *
     * @return a boolean: true if the PlaylistManager is currently expanding
     * a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status is read from the shared preferences rather than the instance field, because
        // callers have no reference to the running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * check to see if the PlaylistManager service isLoading or isExpanding
     * @return a boolean: true if the PlaylistManager is currently performing
     * any of the high disk access tasks (loading / expanding)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * check to see if the PlaylistManager service isSaving or isExpanding
     * @return a boolean: true if PlaylistManager is currently performing
     * any of the high disk access tasks (expand / save)
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    //create an Intent whose action is "LOAD", used to start the
    //PlaylistManager service; a max age of 0 loads regardless of age.
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                                       context, Audio571692_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,          filename);
        // 0 disables the age check, so intents built here always load. The one-day default applies
        // only when the extra is missing.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * uses a PlaylistLoader to read a playlist from the file if the file
     * exists and it is newer than the maxAge supplied.
     *
     * if maxAge <= 0, always loads regardless
     *
     * @param filename full filename of the persisted file to load
     * @param maxAgeMillisecs maximum acceptable age of the file
     * @return the Playlist that is read from the file, or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return playlist; }

        try {

            // The time is captured before open, so the time spent opening does not count toward
            // the file's age.
            final long timeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            // If the loader is cancelled after load, no status is set here and null is returned;
            // a failed load sets ERROR_LOADING. The caller then decides between a cancelled error
            // and NOT_LOADED.
            if (!loader.isCancelled() && !loader.hasFailed()) {

                //validate the lastModified date against the maximum age,
                //and if it fails, do not load:
                long diffTimeMilliSeconds = timeMillisecs - loader.loadedAt;
                // A positive max age rejects files older than the limit and also files whose
                // modification time is later than the captured time. For example, with a max age
                // of 86,400,000 and a file modified 25 hours earlier, the difference is
                // 90,000,000, which marks the file STALE. A max age of 0 or less skips this check
                // entirely.
                if ((maxAgeMillisecs > 0L) && (diffTimeMilliSeconds < 0L ||
                                               diffTimeMilliSeconds > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // This catch must stay before IOException because FileNotFoundException is a subclass
            // and would otherwise be swallowed as ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * return the persisted status of the PlaylistManager Service
     * @param context the ContextWrapper of the calling code
     * @return the persisted status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                context.getSharedPreferences(PREFERENCES_NAME,
                                             Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREFERENCES_STATUS_KEY)) {
                String statusString = sharedPref.getString(PREFERENCES_STATUS_KEY,
                                                           PlaylistStatus.UNKNOWN.name());
                // valueOf throws on any string that is not a constant name. The only writer,
                // saveStatusPref, stores name(), so values round-trip.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.elravia.new_music_Lalgerino2019.Audio571692.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist cplaylist) {
       currentPlaylist = cplaylist;
    }

    private void savePlaylist(final Playlist cplaylist, final String filename) {

        PlaylistStatus errorStatus = null;

        // A null playlist, null filename, or empty filename fails without touching the disk.
        if (cplaylist == null || filename == null || ("".equals(filename))) {
            errorStatus = PlaylistStatus.ERROR_SAVING;

        } else { //playlist is not null and has a valid filename path

            // SAVING is set again here because the expand path calls this directly, and onDestroy
            // checks for this status.
            setStatus(PlaylistStatus.SAVING);

            //create a Loader as a saver that can do its business
            loader = new Playlist.PlaylistLoader(cplaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_SAVING;
            }
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
            // filename may be null here, and broadcastError then omits the extra.
            broadcastError(filename, null);
        }
    }

    //keeps the status in memory and persists it in the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREFERENCES_STATUS_KEY, status);
    }

    /**
     * broadcast callback of successfully saving playlist
     *
     * @param filename the playlist filename that has been saved to disk
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Persists the PlaylistStatus variable to SharedPreferences as String.
     *
     * @param key (defined above), PlaylistStatus value
     */
    private void saveStatusPref(final String key, PlaylistStatus value) {
        SharedPreferences sharedPref =
                getSharedPreferences(PREFERENCES_NAME,
                                     Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so other components calling
                // readStatus see the new status as soon as it returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error status message when the service failed or was
     * cancelled.
     *
     * @param filename the filename used to load/save the playlist, or null
     * @param playlistId the id of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status starts as UNKNOWN and is only set to non-null values. Callers set it just before
        // this call so that EXTRA_STATUS carries the failure reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel running loader and expander work when destroying this Service
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so a save in progress
        // is not cut short by destroy.
        if (status != PlaylistStatus.SAVING &&
           (loader != null && (loader.isRunning() ||
                               loader.isPaused()))) {
            //cancel the loader only if this service is not saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPaused() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent loads, expands or saves a playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is rejected before the loader is created.
                if (filename != null && !("".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    //do not report the result if the service, the loader
                    //or the expander has been cancelled

                    if (cancelled ||
                       (loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is STALE when the file was too old, or ERROR_LOADING when
                        // the loader failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load, so a
                        // failed load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else { //filename is NULL or Empty String
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist does not
                // change the playlist mid-expansion.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent. Callers must supply
                    // all four, since 0 is never a valid resource id for getStringArray.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean needToRefreshView = false;

                    // A null filename also passes this test. If saving was requested, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!("".equals(expandedFileName))) {
                        //intent might not have save info,
                        //but if it does, and not empty, save
                        needToRefreshView = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, needToRefreshView);
                    }

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                           playlist.name);

                            if (expander != null) {

                                String[] fileNamesArray =
                                        resources.getStringArray(filesResId);

                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);

                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);

                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);

                                // The current playlist's tracks are handed over first, so the
                                // expanded playlist is built from them plus the resource arrays.
                                expander.sourceKey =         playlist.sourceKey;
                                expander.source =            playlist.source;
                                expander.sourceUrl =         playlist.sourceUrl;
                                expander.flags =             playlist.flags;

                                expandedPlaylist = expander.expand(fileNamesArray,
                                                                          titlesArray,
                                                                          descriptionsArray,
                                                                          trackTypesArray)
                                                           .build();
                            }
                        }
                    }

                    //do not report the result if the expander has been cancelled

                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful expansion, so later
                            // SAVE intents persist the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (needToRefreshView) {
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // EXPANDED before SAVED or ERROR. The final status becomes SAVED or
                            // ERROR_SAVING rather than EXPANDED.
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else { //nothing was expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else { //there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current when the intent is handled, not when it
                // was sent.
                Playlist playlist = currentPlaylist;

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing, handled by onStartCommand method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            //set cancelled if action is ACTION_CANCEL, stop the service
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread. Setting these flags here lets a cancel reach work that is already
                // running instead of waiting in the queue behind it. The flag is never reset, so
                // any later LOAD or EXPAND handled by this instance is reported as cancelled.
                cancelled = true;

                //mark the running load/save task as cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                //cancel any PlaylistExpander that is still running
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
