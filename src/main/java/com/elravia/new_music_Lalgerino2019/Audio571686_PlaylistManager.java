/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * back to a file. The static currentPlaylist holds the result of the last successful load or
 * expand, or whatever setPlaylist installed, and EXPAND and SAVE read it, so they need one of
 * those first. Each step records a PlaylistStatus both in the status field and in shared
 * preferences, so other components can poll it through the static helpers without binding.
 * Outcomes go out as LocalBroadcastManager broadcasts carrying the file name, playlist id or
 * status name. A CANCEL intent is caught in onStartCommand on the main thread and flags the loader
 * and expander that the worker thread is using.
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

public class Audio571686_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across service instances and threads; EXPAND and SAVE take their
     * input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while
     * onHandleIntent runs it on the worker thread; a new loader replaces it for every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it so the static helpers can read
     * it from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age of 0 disables the age check in loadPlaylist, which needs a positive limit;
     * without this extra onHandleIntent would default to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.LOAD", null, context, Audio571686_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the value persisted by saveStatus and returns UNKNOWN when none was stored yet;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager", 0);
        if ((preferences != null) && (preferences.contains("STATUS")))
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return savedStatus;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will use.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = getStatus(wrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = getStatus(wrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs the loader synchronously and returns a built playlist only when the load neither failed
     * nor was cancelled and passed the age check; otherwise it returns null after recording STALE,
     * ERROR_LOADING or NOT_FOUND. The caller picks its broadcast from the returned value and the
     * cancel flags.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        // Stored in the field before loading starts so that a CANCEL arriving on the main thread
        // reaches this loader.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = this.loader;
        Playlist playlist = null;
        if (newLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Taken before the load, so age runs from the start of the request: a loadedAt one
                // hour earlier gives 3600000 ms, which counts as stale only when maxAgeMillis is
                // positive and below that.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long age = now - this.loader.loadedAt;
                    // with a positive limit, files that are too old or dated in the future count as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new playlist before onHandleIntent sets
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancellation the status stays LOADING here and null comes back;
                // onHandleIntent then records CANCELLED_LOADING.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException has to be caught before its superclass IOException so that
                // a missing file reports NOT_FOUND.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty name skips writing and ends in ERROR_SAVING with an error
     * broadcast; a successful write reports SAVED and sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING means onDestroy leaves this save
            // running instead of cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null)
                return;
            try {
                if (false) throw (IOException) null;
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void sendSavedBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * All status changes go through here so that the field and the preferences agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager", 0);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        editor.putString(key, newStatus.name());
        // commit blocks until the value is written, so a getStatus call made right after a
        // broadcast sees the new status.
        editor.commit();
    }

    /**
     * The current status name is always attached; file name and playlist id are added only when
     * they are not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the action and broadcast names, but not the extra keys, which use a different
     * prefix.
     */
    public static String getPackagePrefix()
    {
        return "com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.";
    }

    public Audio571686_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio571686_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled on destroy, but a save in progress is left alone; an
        // expansion that is running or paused is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPaused())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handled here rather than in onHandleIntent so it can stop work that is already running
        if ((intent != null) && ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        if (intent != null)
        {
            action = intent.getAction();
            Intent broadcast;
            if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the file name is checked, so pollers see work in
                // progress right away.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day (86400000 ms).
                long maxAgeMillis = intent.getLongExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            broadcast = new Intent();
                            broadcast.setAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist changes only after a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A null result that was not cancelled, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, is reported together with that status name.
                        broadcast = new Intent();
                        broadcast.setAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the file name is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null)
                {
                    String playlistId = current.id;
                    // Missing ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers have to
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                    // A save happens only when the flag is set; an empty name turns it off, while
                    // a null name passes here and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;
                    // A CANCEL received before this intent reached the worker stops the expansion
                    // before any resources are read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    }
                    else
                    {
                        Resources resources;
                        if ((current != null) && ((resources = getResources()) != null))
                        {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Source fields and flags are copied so the expanded playlist
                                // keeps the current one's metadata.
                                this.expander.sourceKey = current.sourceKey;
                                this.expander.source = current.source;
                                this.expander.sourceUrl = current.sourceUrl;
                                this.expander.flags = current.flags;
                                // expand runs synchronously on this thread, and a CANCEL during it
                                // shows up through isCancelled afterwards.
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            broadcast = new Intent();

                            broadcast.setAction("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so a failed save adds a
                        // second, ERROR broadcast carrying ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again and reports the outcome; a null currentPlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            else
            {
                "com.elravia.new_music_Lalgerino2019.Audio571686.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
}
