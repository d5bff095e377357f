/*
 * Handles load, expand, save and cancel requests as an IntentService, processing queued intents
 * one at a time on its worker thread and reporting each outcome by local broadcast. A load reads a
 * file through Playlist.PlaylistLoader, checks its age, publishes the result in the static
 * sharedPlaylist and passes it to AudioService. An expand takes sharedPlaylist as its base,
 * rebuilds it from four string-array resources with Playlist.PlaylistExpander and can save it
 * afterwards, so it needs an earlier load or a setSharedPlaylist call. Every step goes through
 * setStatus, which writes the status to a volatile field and to shared preferences, so readStatus
 * works from any component. A cancel is handled in onStartCommand on the main thread, so it
 * reaches the running loader or expander without waiting in the queue.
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

// Global manager of playlists, from loading to expanding and saving.
public class Audio571691_PlaylistManager extends IntentService
{
    // The loader responsible for current operation.
    private volatile Playlist.PlaylistLoader playlistStore;

    // The expander responsible for current operation.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Current status of all operations.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // In-memory copy of the current playlist.
    private static Playlist sharedPlaylist;

    // This is true if cancel has been requested for current operation.
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every broadcast goes through this in-process manager, so receivers must
     * register with LocalBroadcastManager to get them.
     */
    private LocalBroadcastManager broadcaster;

    // Gets the prefix for all actions and broadcasts from this class.
    public static String getPackagePrefix()
    {
        // Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL", and broadcasts are this prefix plus "broadcast.…". Extra keys use a
        // separate string that is spelled out at each use.
        return "com.elravia.new_music_Lalgerino2019.Audio571691.PlaylistManager.";
    }

    // Gets the in-memory copy of the current playlist.
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    // Sets the in-memory copy of the current playlist.
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    // Returns true if we are currently in "expanding" state.
    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the stored status rather than the instance field, so they work
        // without the service running. The value is whatever the last setStatus wrote, which may
        // be left from an earlier operation.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if we are currently in "loading" or "expanding" states.
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if we are currently in "saving" or "expanding" states.
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Reads the current status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.example.new_music_Lalgerino2019.Audio571691.PlaylistManager",
                                                            Context.MODE_PRIVATE);
        // A missing file or key gives UNKNOWN. A stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        if ((sp != null) && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // Creates an intent for a load operation.
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD",
                                   null, context, Audio571691_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load started through
        // this method accepts a file of any age.
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    // Names the worker thread after this class.
    public Audio571691_PlaylistManager()
    {
        // IntentService uses this string to name its worker thread.
        super(Audio571691_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager needs a context, which the service has once it is created.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. Otherwise a running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
            if ((playlistStore != null) &&
                    playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // A paused or running expander is cancelled here as well.
        if ((playlistExpander != null) && (playlistExpander.isPaused() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // A load sets LOADING and then ends in exactly one broadcast: ERROR, PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            if ((getPackagePrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day. This default applies only when the extra is absent, and
                // createLoadIntent always puts 0.
                final long maxAgeMilliSecs =
                        intent.getLongExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if ((fileName != null) && !"".equals(fileName))
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns and can come from the flag
                    // set in onStartCommand, from the loader's own state, or from an expander left
                    // by an earlier expand. In that case no PLAYLIST_LOADED broadcast is sent and
                    // sharedPlaylist is unchanged, although loadPlaylist may already have passed
                    // the playlist to AudioService.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, (String)null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast the result.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before the broadcast is sent, so a receiver
                            // that calls getSharedPlaylist sees the new playlist.
                            sharedPlaylist = playlist;
                            resultIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                            // Receivers get only the id and read the playlist itself through
                            // getSharedPlaylist.
                            resultIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID",
                                                  playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        return;
                    }
                    // Broadcast that the playlist was not loaded.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
                    // or FRESH if the read gave null.
                    resultIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(resultIntent);
                    return;
                }
                // This branch is reached only when the file name is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, (String)null);
                return;
            }
            // An expand uses the current sharedPlaylist as its base. The track, title, description
            // and type arrays come from resource ids carried in the intent.
            if ((getPackagePrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    final Playlist sourcePlaylist = playlist;
                    // Callers must supply all four ids. The default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int tracksResId  = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId  = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId  = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId  = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                    // A null file name still passes this check, because "".equals(null) is false,
                    // and savePlaylist later rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                                            intent.getBooleanExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                   false);
                    // A cancel that arrived before this point stops the expand before any resource
                    // is read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts with only the id and name. The source fields and
                            // flags are copied below, and the content comes from the arrays.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id,
                                                              playlist.name);
                            if(playlistExpander != null)
                            {
                                String[] tracks = resources.getStringArray(tracksResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions  = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.sourceKey = playlist.sourceKey;
                                playlistExpander.source = playlist.source;
                                playlistExpander.sourceUrl = playlist.sourceUrl;
                                playlistExpander.flags = playlist.flags;
                                // build() gives a new playlist in the local variable, while
                                // sharedPlaylist keeps the base until the result is broadcast.
                                playlist = playlistExpander.expand(tracks, titles,
                                                                   descriptions,
                                                                   trackTypes).build();

                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    // This check runs after expand returns, so a cancel that arrives mid-expansion
                    // still turns a finished result into CANCELLED_EXPANDING, reported with the
                    // base playlist's id.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        // The status becomes EXPANDED before the AudioService handoff and the
                        // broadcast, so readStatus already reports it while they run.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded result.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Broadcast the result.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            resultIntent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID",
                                                  playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // The save runs on the same worker thread after the broadcast. The status
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            // The filename should be provided as a parameter.
                            savePlaylist(playlist, fileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                }
                else
                {
                    // When there is no shared playlist, ERROR_EXPANDING is reported with neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
                return;
            }
            if ((getPackagePrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
                // Saves whatever sharedPlaylist holds. If it is null, the result is ERROR_SAVING.
                savePlaylist(sharedPlaylist, fileName);
                return;
            }
            // Cancellation has already been acted on in onStartCommand, so the queued intent has
            // nothing left to do.
            if ((getPackagePrefix() + "action.CANCEL").equals(action))
                return;
        }
    }

    // onStartCommand() is invoked as soon as the Intent is received, which we use to set
    // the cancelled flag and stop the loader and the expander if present.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before super queues the intent. A cancel can therefore mark
        // the loader or expander of the operation in progress, instead of waiting behind it, and
        // then stopSelf requests that the service stop.
        if ((intent != null) && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // super still queues the intent, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads a given playlist, provided that it is new enough.
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
    {
        // Each load replaces playlistStore, so onStartCommand and onDestroy act on the loader of
        // the current operation.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null)
        {
            try
            {
                // Age is measured from the time the request starts, not from the time the read
                // ends.
                final long startMilliSecs = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // A cancelled header read sets no status here, so the caller still sees LOADING;
                // a failed one sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    final long ageMilliSecs = startMilliSecs - playlistStore.loadedAt;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie between 0
                    // and the max, inclusive. For example, with a max of 86400000 a file loaded
                    // 90000000 ms before the start is STALE, and a loadedAt later than the start
                    // gives a negative age, which is also STALE.
                    if ((maxAgeMilliSecs <= 0) ||
                            ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)))
                    {
                        // build runs only on fresh data, so a stale file returns null and the
                        // caller broadcasts PLAYLIST_NOT_LOADED.
                        playlist = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it, so a missing file maps to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves a given playlist under a given name.
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty name is reported before any loader is created.
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String)null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader that wraps the playlist replaces playlistStore. Because the status is SAVING,
        // onDestroy leaves this loader running.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try
        {
            playlistStore.save(this, fileName);
            // SAVED is set only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String)null);
            return;
        }
    }

    // Broadcasts an error with the current status.
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller calls setStatus first and the extra
        // carries the reason.
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", status.name());
        // A null file name or id is left out rather than put as a null extra.
        if (fileName != null)
            intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts that a playlist has been saved.
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Sets the status and saves it in the preferences.
    private void setStatus(PlaylistStatus status)
    {
        // The field is set for this instance and the same value is stored for readStatus.
        this.status = status;
        writeStatus("STATUS", status);
    }

    // Saves a given status to the shared preferences.
    private void writeStatus(String name, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences("com.example.new_music_Lalgerino2019.Audio571691.PlaylistManager",
                                                    Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the calling thread, so the stored value is in
                // place when setStatus returns.
                editor.commit();
            }
        }
    }
}
