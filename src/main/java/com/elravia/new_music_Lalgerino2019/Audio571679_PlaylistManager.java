/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome with a local broadcast. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll progress through the static isLoading, isSaving and
 * isExpanding helpers. A loaded or expanded playlist is kept in a static field shared across
 * service instances. EXPAND and SAVE work on that field, so they need a prior LOAD or a call to
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running job instead of waiting in the queue behind it.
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

public class Audio571679_PlaylistManager extends IntentService
{
    /**
     * Written on the main thread by CANCEL and read by the worker thread between steps; volatile
     * makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the running job are kept here so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is reachable through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * The field feeds the STATUS extra of broadcasts; the stored copy is what readStatus sees from
     * other contexts.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String what, PlaylistStatus how)
    {
        // Mode 0 is MODE_PRIVATE, and commit() writes synchronously, so a readStatus right after
        // this sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(what, how.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Appending "action.LOAD" to this prefix gives exactly the LOAD action string checked in
     * onHandleIntent.
     */
    public static String getActionPrefix()
    {
        return "com.sampledev.new_music_Lalgerino2019.Audio571679" + ".PlaylistManager.";
    }

    public Audio571679_PlaylistManager()
    {
        // The string only names the worker thread.
        super("Audio571679_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every branch there may broadcast through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another job is still being handled. super.onStartCommand still queues the CANCEL intent,
        // where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Marking the loader CANCELLED is what loadPlaylist picks up through isCancelled
                // once load returns.
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is cancelled only when status is not SAVING, so a save in progress keeps
        // running; a paused or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPaused() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPaused() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent intent1;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist pl = null;
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    pl = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: even a built playlist is dropped and
                    // CANCELLED_LOADING is reported.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        intent1 = new Intent();
                        intent1.setAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets it.
                        currentPlaylist = pl;
                        intent1.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                        intent1.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    // loadPlaylist has already set the reason (NOT_FOUND, STALE or ERROR_LOADING),
                    // so it is sent as the STATUS extra.
                    intent1 = new Intent();
                    intent1.setAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(intent1);
                }
            } else
            if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                // Expansion needs a current playlist; without one, ERROR_EXPANDING is reported
                // with no id.
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist oldPl = null;
                if (pl != null)
                    oldPl = pl;
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                int trackTypesResourceId = 0;
                String oldPlId = null;
                boolean save = false;
                if (oldPl != null)
                    oldPlId = oldPl.id;
                // Each extra names a string-array resource; the four arrays go to expand in this
                // order: files, titles, descriptions, track types.
                filesResourceId = intent.getIntExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResourceId = intent.getIntExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResourceId = intent.getIntExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResourceId = intent.getIntExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                // A missing file name is null, and "".equals(null) is false, so
                // SAVE_AFTER_EXPANDING is still read; savePlaylist then rejects the null name with
                // ERROR_SAVING.
                if (!"".equals(fileName))
                    save = intent.getBooleanExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPl = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlId);
                    return;
                } else {
                    if (oldPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the old id and name. It copies sourceKey,
                            // source, sourceUrl and flags before the resource tracks are
                            // added.
                            expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.sourceKey = oldPl.sourceKey;
                                expander.source = oldPl.source;
                                expander.sourceUrl = oldPl.sourceUrl;
                                expander.flags = oldPl.flags;
                                expandedPl = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander wins over any playlist it built, which is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlId);
                } else if (expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPl);
                    if (expandedPl != null) {
                        intent1 = new Intent();
                        intent1.setAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedPl;
                        intent1.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    // savePlaylist overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                    // and sends its own broadcast.
                    if (save) {
                        savePlaylist(expandedPl, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlId);
                }
            } else
            if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Works on whatever playlist is current; if it is null or the name is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME"));
            } else if ("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status. On cancellation it returns
     * without setting a status, so the caller must set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load, so the age is measured from the start of loading.
                long threshold = System.currentTimeMillis();
                storage.load(Audio571679_PlaylistManager.this, fileName);
                if (storage.isCancelled())
                    return result;
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // For example, a loadedAt 5 ms later than threshold gives an age of -5, which is
                // also treated as stale when a limit is set.
                long pl_age = threshold - storage.loadedAt;
                // a non-positive max age disables the staleness check
                if (maxAgeMillis > 0 && (pl_age < 0 || pl_age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // FRESH is set and AudioService is told only after build succeeds.
                result = storage.build(Audio571679_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Replaces storage with a loader wrapping pl, so CANCEL during a save reaches this loader.
     * Success returns early; bad input or an IOException falls through to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName)
    {
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(pl);
            if (storage == null)
                return;
            try {
                storage.save(Audio571679_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ioexc) {
                ioexc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * STATUS is always attached; the file name and playlist id are attached only when non-null, so
     * receivers must tolerate missing extras.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a stored playlist of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent("com.sampledev.new_music_Lalgerino2019.Audio571679.PlaylistManager.action.LOAD", null, ctx, Audio571679_PlaylistManager.class);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Lets callers set a current playlist for EXPAND or SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

}
