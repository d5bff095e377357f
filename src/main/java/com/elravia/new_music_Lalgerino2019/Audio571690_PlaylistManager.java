/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so readStatus and the static
 * isLoading, isSaving and isExpanding checks can answer from outside the service. A successful
 * load or expand stores its result in the static currentPlaylist, and later expand and save
 * requests take that as their input, so a load has to come first. A cancel request is caught in
 * onStartCommand on the main thread, which sets a flag and stops the running loader or expander
 * while onHandleIntent is still busy.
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

// 游녢游낕 loads, expands and saves playlists in the background
//    --------------------------------------------------------
public class Audio571690_PlaylistManager extends IntentService {

    // 游녢游낕 save intent prefs for PlaylistManager
    static final String PREFS_NAME = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager";


    // 游녢游낕 intent actions for Audio571690 PlaylistManager
    static final String ACTION_LOAD = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.action.CANCEL";


    // 游녢游낕 intent broadcast actions for Audio571690 PlaylistManager
    static final String BROADCAST_LOADED = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_SAVED = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_NOT_LOADED = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = 
      "com.elravia.new_music_Lalgerino2019.Audio571690.PlaylistManager.broadcast.ERROR";


    // 游녢游낕 intent extras for Audio571690 PlaylistManager
    static final String EXTRA_FILENAME = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = 
      "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";

    /**
     * Mirrors the last status written by setStatus: the not-loaded and error broadcasts send its
     * name, and onDestroy checks it. It is volatile, like the loader, expander and cancelled
     * fields, because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only a cancel request sets this, and it stays true for the rest of this service instance. A
     * load queued after the cancel still reports CANCELLED_LOADING once it has loaded, and a
     * queued expand stops before expanding.
     */
    private volatile boolean cancelled = false;

    // 游녢游낕 LocalBroadcastManager for in-app messaging
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. Expand and save read it, and broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist replace it.
     */
    static private Playlist currentPlaylist = null;

    // 游녢游낕 define which prefs are associated with PlaylistManager
    public static String getPrefix() {
      return Audio571690_PlaylistManager.PREFS_NAME + ".";
    }

    // 游녢游낕 allow clients to determine if the PlaylistManager is busy expanding
    static boolean isExpanding(ContextWrapper context) { 
      return (readStatus(context) == PlaylistStatus.EXPANDING); 
    }

    // 游녢游낕 allow clients to determine if the PlaylistManager is busy loading
    static boolean isLoading(ContextWrapper context) { 
      PlaylistStatus status = readStatus(context); 
      // EXPANDING counts as loading too, so a client waiting for a load also waits through an
      // expand.
      return (status == PlaylistStatus.LOADING || 
        status == PlaylistStatus.EXPANDING); 
    }

    // 游녢游낕 allow clients to determine if the PlaylistManager is busy saving
    static boolean isSaving(ContextWrapper context) { 
      PlaylistStatus status = readStatus(context); 
      // EXPANDING counts as saving as well, because an expand may end with a save.
      return (status == PlaylistStatus.SAVING || 
        status == PlaylistStatus.EXPANDING); 
    }

    // 游녢游낕 allow others to delegate loading playlists to PlaylistManager
    static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, 
        null, context, Audio571690_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
      // accepted. Without this extra the handler would fall back to its one-day default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
      
      return intent;
    }

    // 游녢游낕 allow others to read playlistManager status
    static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // With no stored value, for example before any request has run, UNKNOWN is returned. The
      // stored string has to be a PlaylistStatus constant name for valueOf to succeed, and
      // saveStatus writes exactly that.
      if (prefs != null && prefs.contains("STATUS")) {
        status = 
          PlaylistStatus.valueOf(
            prefs.getString(
              "STATUS", 
              PlaylistStatus.UNKNOWN.name()
            )
          );
      }
      return status;
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist data) {
      currentPlaylist = data;
    }

    public Audio571690_PlaylistManager() {
        super("Audio571690_PlaylistManager");
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference
     * equal.
     */
    private void setStatus(PlaylistStatus aStatus) {
      status = aStatus;
      saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
      // A loader is left alone while status is SAVING, so a save in progress is not marked
      // cancelled when the service is destroyed, but a load in progress is.
      if (status != PlaylistStatus.SAVING && loader != null && 
        (loader.isPaused() 
        || loader.isRunning() 
        )
      ) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPaused() || expander.isRunning())) {
        expander.cancel();
      }
      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = 
              intent.getStringExtra(EXTRA_FILENAME);
            // 游녢游낕 defaults to one day
            final long maxAge = 
              intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 
                86400000L);

            // A missing or empty filename ends the request with ERROR_LOADING and no load attempt.
            if (filename == null || "".equals(filename)) {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
              return;
            }

            final Playlist playlist = 
              loadPlaylist(filename, maxAge);

            // Cancellation is checked after loading because onStartCommand can set these flags
            // while loadPlaylist runs. A cancel outranks a loaded playlist, which is then neither
            // broadcast as loaded nor made current.
            if (cancelled || 
              (loader != null && loader.isCancelled()) 
              || (expander != null && expander.isCancelled())
            ) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            } else if (playlist == null) {
              // The reason is in status as loadPlaylist left it: STALE, NOT_FOUND, ERROR_LOADING,
              // or still LOADING when the reader was cancelled.
              broadcastNotLoaded(filename);
            } else {
              broadcastLoaded(playlist, filename);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist expPlaylist = null;
            String playlistID;

            // Expansion works on the playlist left by an earlier load or expand. With none, the
            // request fails with ERROR_EXPANDING and sends no playlist id.
            playlist = Audio571690_PlaylistManager.currentPlaylist;
            if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
              return;
            }
            playlistID = playlist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // defaults to none
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set to true and a filename other than the empty string. A
            // null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {

              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistID);
              return;

            } else if (playlist != null) {

              Resources res = getResources();
              if (res != null) {
                // The expander starts from the current playlist's id and name, and the four string
                // arrays read from resources are handed to expand.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = 
                    res.getStringArray(filesResId);
                  String[] titles = 
                    res.getStringArray(titlesResId);
                  String[] descriptions = 
                    res.getStringArray(descriptionsResId);
                  String[] trackTypes = 
                    res.getStringArray(trackTypesResId);

                  expander.sourceKey = playlist.sourceKey;
                  expander.source = playlist.source;
                  expander.sourceUrl = playlist.sourceUrl;
                  expander.flags = playlist.flags;

                  expPlaylist = 
                    expander.expand(files, titles, descriptions, trackTypes)
                      .build();
                }
              }
            }

            // A cancel that arrives during expand is detected here and outranks a built playlist,
            // which is then neither broadcast nor stored.
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistID);
            } else if (expPlaylist != null) {

              // Status becomes EXPANDED before the broadcast. When a save follows, savePlaylist
              // moves it to SAVING and then to SAVED or ERROR_SAVING, so the stored status after
              // an expand-and-save is the outcome of the save.
              setStatus(PlaylistStatus.EXPANDED);

              // 游녢游낕 inform AudioService
              AudioService.onPlaylistExpanded(expPlaylist);

              // 游녢游낕 broadcast the expanded playlist
              broadcastExpanded(expPlaylist);

              if (saveAfterExpanding) {
                // broadcastExpanded has just made expPlaylist the current playlist, so the file
                // written matches what was broadcast.
                savePlaylist(expPlaylist, filename);
              }

            } else {

              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, playlistID);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expand left as current. savePlaylist turns a null
            // playlist or filename into ERROR_SAVING.
            Playlist playlist = Audio571690_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // 游녢游낕 handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // IntentService queues intents and runs onHandleIntent on one worker thread, but
      // onStartCommand runs on the main thread as each intent arrives, so a cancel is seen here
      // while an earlier request is still running.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          // The running loader and expander are stopped directly, because the queued cancel intent
          // would only reach onHandleIntent after the current request finishes.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf asks the service to stop, and onDestroy then checks the loader and expander
        // again.
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;

      // Each call replaces the field with a new loader, so onStartCommand and onDestroy reach the
      // one that is currently working.
      loader = new Playlist.PlaylistLoader();

      if (loader == null) return null;

      try {
        // now is taken before load, so the age is measured from the start of this request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        // A cancelled loader returns null without changing status, which leaves LOADING for the
        // caller to override. Only a failed loader sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }

        long age = now - loader.loadedAt;

        // With the one-day default of 86400000 ms, a file whose loadedAt is 36 hours before now
        // has an age of 129600000 and is STALE. A loadedAt later than now gives a negative age and
        // is STALE too, while a maxAge of 0 skips this check.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.build(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService is told of the loaded playlist here, on the worker thread, before any
        // broadcast goes out.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException ex) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for the
        // failure to be reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException exc) {
        exc.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // Every failure path returns null, and the status tells the failures apart.
      return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

      // Bad input sends ERROR_SAVING with the filename, which may be null or empty, and writes no
      // file.
      if (playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The loader field is reused for saving, and because status is SAVING, onDestroy will not
      // cancel it.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) return;
      
      try {
        loader.save(this, filename);

        // SAVED is stored before broadcastSaved, so receivers that call readStatus already see it.
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);

      } catch (IOException e) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          e.printStackTrace();
          broadcastError(filename, null);
      }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist
      // gets this playlist, whose id is also in the extras.
      currentPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      currentPlaylist = playlist;

      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status name tells receivers why nothing loaded, such as STALE or NOT_FOUND.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status name is always present and gives the kind of failure. The filename and playlist
      // id are added only when they are known.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistID != null) {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }

      broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus val) {
      SharedPreferences prefs = 
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString(key, val.name());
          // commit writes synchronously, so a readStatus right after setStatus returns the new
          // value.
          editor.commit();
        }
      }
    }

}
