/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field that each step reads or replaces. A load builds a
 * playlist from a file and can reject it as stale. An expand rebuilds the shared playlist from
 * four string-array resources and may then save it, and a save writes the shared playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * the static is* helpers can query it, and reports its outcome as a local broadcast. A cancel
 * intent is handled in onStartCommand on the main thread, where it flags the running loader or
 * expander for the worker to notice.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results as local broadcasts.
 */
public class Audio571668_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built by adding a suffix to this prefix, so
     * changing it renames all of them together.
     */
    public static String getActionPrefix() {
        return "com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.";
    }

    private static final String ACTION_LOAD        = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND      = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE        = getActionPrefix() + "action.SAVE";
    /**
     * Unlike the other actions, a cancel takes effect in onStartCommand before it is queued.
     */
    private static final String ACTION_CANCEL      = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME                   = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below turns off the staleness check in loadPlaylist; a load intent without
     * this extra uses one day.
     */
    public  static final String EXTRA_MAX_AGE_MILLISECS          = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID               = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID              = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID         = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_STATUS                     = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_PLAYLIST_ID                = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED           = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                     = getActionPrefix() + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * The last playlist loaded or expanded, or the one given to setSharedPlaylist; expand and save
     * act on it, and because it is static it outlives a single service instance.
     */
    private static Playlist sharedPlaylist;

    /**
     * Sets a max age of 0, so loadPlaylist skips the staleness check and accepts a file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,Audio571668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, is missing or hits an I/O error.
     * Status is set for a failure and the last three; after a cancel it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader for each call; keeping it in the field lets onStartCommand and onDestroy
        // cancel it mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistFile == null)
            return p;
        try {

            long start = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            // Example: start 100000000 and loadedAt 10000000 give an age of 90000000, which
            // exceeds a one-day limit of 86400000 and yields STALE; a loadedAt later than start
            // gives a negative age, also STALE.
            long age = start - playlistFile.loadedAt;
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistFile.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation, so it can be told of a playlist whose load is then reported as
            // cancelled.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads the current status of the playlist manager from shared preferences.
     *
     * @param context the context used to open the preferences
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.sample.new_music_Lalgerino2019.Audio571668.PlaylistManager", Context.MODE_PRIVATE);
        // Stored values come from writeStatus, which saves the enum's name(); valueOf throws
        // IllegalArgumentException for a string that names no constant.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts report this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    public Audio571668_PlaylistManager() {
        super("Audio571668_PlaylistManager");
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand is stored.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    /**
     * Volatile so that a cancel set from the main thread is seen by the worker; playlistFile holds
     * the reading loader during a load and a loader wrapping the playlist during a save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method below uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so destroying the service
        // leaves a save alone; a load is cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPaused())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPaused()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the current job instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The cancel intent still goes to super and is queued; onHandleIntent then does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // defaults to one day
                    final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                    // A null or empty filename fails at once with ERROR_LOADING; the error
                    // broadcast carries no filename extra when it is null.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
                        // Cancellation is checked before the result, so a cancelled request
                        // reports CANCELLED_LOADING even if a playlist was built.
                        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the shared one that later expand
                                // and save intents act on.
                                sharedPlaylist = p;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                            // loader was cancelled without setting a status.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                {
                    Playlist p = null;
                    // An expand needs a shared playlist from an earlier load or setSharedPlaylist;
                    // without one it ends with ERROR_EXPANDING.
                    Playlist list = sharedPlaylist;
                    if (list == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = list.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for the default of 0.
                    int title = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int type = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test, savePlaylist then rejects it, and the request ends as
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that a cancel from onStartCommand or onDestroy
                            // can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(list.id, list.name);
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(files);
                                String[] titles = resources.getStringArray(title);
                                String[] descriptions = resources.getStringArray(desc);
                                String[] trackTypes = resources.getStringArray(type);
                                expander.sourceKey = list.sourceKey;
                                expander.source = list.source;
                                expander.sourceUrl = list.sourceUrl;
                                expander.flags = list.flags;
                                p = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                    } else if (p != null) {
                        // When shouldSave is set, EXPANDED is soon replaced by SAVING and then
                        // SAVED or ERROR_SAVING, so readers of the stored status may never see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (shouldSave)
                            savePlaylist(p, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                {
                    // Saves whatever playlist is shared at this moment; a null one gives
                    // ERROR_SAVING.
                    final Playlist p = sharedPlaylist;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(p, filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Ends with ACTION_PLAYLIST_SAVED on success, or with ERROR_SAVING and ACTION_ERROR when the
     * playlist is null, the filename is null or empty, or save throws IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Write the playlist to file
        if (p != null && filename != null && !"".equals(filename)) {
            // Set here as well as by ACTION_SAVE because expand calls this method while the status
            // is EXPANDED; onDestroy relies on SAVING to leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            // playlistFile now wraps the playlist for writing and replaces any loader from an
            // earlier load.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                // Returning here skips the error tail below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes go through here so the field and the stored copy agree; broadcastError
     * reads the field, so the status it reports must be set before it is called.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // Persist the status so that readStatus() can report it
        final SharedPreferences prefs = getSharedPreferences("com.sample.new_music_Lalgerino2019.Audio571668.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out rather than added as an extra, so receivers must allow
        // for either being absent.
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
