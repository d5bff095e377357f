/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * CANCEL is also acted on at once in onStartCommand on the main thread. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the static one
 * plus four string-array resources. SAVE writes the static playlist. A successful load or expand
 * replaces the static playlist, which all instances share. Every status change goes through
 * setStatus, which updates the in-memory field used in broadcasts and the preferences entry read
 * by the static isLoading, isExpanding and isSaving queries.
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

// Loads, expands and saves the current playlist in the background and reports every step through local
// broadcasts. The last status is also kept in the shared preferences so other components can query it.
public class Audio571675_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance; EXPAND and SAVE read it, and it is replaced
   * only after a successful load or expand.
   */
  private static Playlist playlist; // the playlist loaded via intents

  private LocalBroadcastManager broadcastManager; // local broadcast manager for status broadcasts
  /**
   * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
   * the main thread; holds the loader of the latest load or save.
   */
  private volatile Playlist.PlaylistLoader playlistFile; // the saved playlist file
  private volatile Playlist.PlaylistExpander expander; // the playlist expander
  /**
   * Mirrored into shared preferences by setStatus; broadcastError reads this copy, so callers must
   * set the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current playlist status, reported with error broadcasts
  private volatile boolean cancelled; // set once a cancel intent has been received

  static Playlist getPlaylist() {
    return Audio571675_PlaylistManager.playlist;
  }

  /**
   * Sets the max age to 0, which loadPlaylist treats as no age limit, so any saved file is
   * accepted; without the extra, onHandleIntent would use one day.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent ret =
        new Intent("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.LOAD", null, ctx, Audio571675_PlaylistManager.class);
    ret.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", filename);
    ret.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

    return ret;

  }

  /**
   * IntentService needs a no-argument constructor so the system can create it; the string passed
   * up names the worker thread.
   */
  @SuppressWarnings("unused")
  public Audio571675_PlaylistManager() {
    super("Audio571675_PlaylistManager");
  }

  /**
   * Returns a built playlist only when the load neither failed nor was cancelled and the file is
   * young enough; it also notifies AudioService. Otherwise it returns null and leaves the reason
   * in the status: STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    Playlist ret = null;

    this.playlistFile = new Playlist.PlaylistLoader();

    if (this.playlistFile != null) {
      try {
        // The time is taken before loading, so time spent reading the file does not add to the
        // measured age.
        long currentTime = System.currentTimeMillis();
        this.playlistFile.load(this, playlistFilename);

        // If the load is cancelled, the status stays LOADING; if it fails, it becomes
        // ERROR_LOADING. Either way null is returned.
        if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
          long age = currentTime - this.playlistFile.loadedAt;

          // Example: with a limit of 86,400,000 ms (one day) and a file loaded two hours earlier,
          // age is 7,200,000, which is within the limit, so the result is FRESH. A negative age,
          // meaning loadedAt is after the clock reading, counts as STALE unless the limit is 0 or
          // less.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            ret = this.playlistFile.build(this);

            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
          } else {
            this.setStatus(PlaylistStatus.STALE);
          }
        } else if (this.playlistFile.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return ret;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored string is not an enum constant name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    // The substring drops the prefix's trailing dot to form the preferences file name; it must
    // match the name used in storeStatus.
    SharedPreferences prefs = ctx.getSharedPreferences(Audio571675_PlaylistManager.getPrefix().substring(0, Audio571675_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return ret;
  }

  public static String getPrefix() {
    return "com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist) {
    Audio571675_PlaylistManager.playlist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast; only a completed save returns early with SAVED.
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p != null) {
      if (filename != null && !"".equals(filename)) {
        this.setStatus(PlaylistStatus.SAVING);

        // Replacing playlistFile lets a CANCEL reach this save, while onDestroy leaves the loader
        // alone as long as the status is SAVING.
        this.playlistFile = new Playlist.PlaylistLoader(p);

        if (this.playlistFile != null) {
          try {
            this.playlistFile.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);

            this.broadcastSaved(filename);

            return;
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);

    this.broadcastError(filename, null);
  }

  /**
   * Keeps both copies in step: the field feeds broadcasts, and preferences serve the static
   * queries made from other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    this.storeStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", filename);

    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * commit writes synchronously, so it blocks the calling thread (the worker, when called from
   * onHandleIntent) until the status is stored.
   */
  private void storeStatus(String name, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(Audio571675_PlaylistManager.getPrefix().substring(0, Audio571675_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;

    if (prefs != null) {
      editor = prefs.edit();

      if (editor != null) {
        editor.putString(name, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Both extras are optional; the status extra is always taken from the current field.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    
    i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) { // kept out of the filename block in case the filename is null but the id is not
      i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(i);
  }

  /**
   * Reads the persisted status, so the answer reflects the last status written, not whether a
   * service instance is running.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    boolean ret = false;
    PlaylistStatus s;

    s = getStoredStatus(ctx);

    if (s == PlaylistStatus.EXPANDING) {
      ret = true;
    }

    return ret;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper ctx) {
    boolean ret = false;
    PlaylistStatus s;

    s = getStoredStatus(ctx);

    if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
      ret = true;
    }

    return ret;
  }

  /**
   * EXPANDING also counts as saving, since an expand may end with a save.
   */
  static boolean isSaving(ContextWrapper ctx) {
    boolean ret = false;
    PlaylistStatus s;

    s = getStoredStatus(ctx);

    if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
      ret = true;
    }

    return ret;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set before any intent is handled; every broadcast helper depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not marked cancelled, so a write in progress is not cut off; the
    // expander is cancelled regardless.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistFile != null) {
        if (this.playlistFile.isRunning() || this.playlistFile.isPaused()) {
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

      }
    }

    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPaused()) {
        this.expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
        // The default of 86,400,000 ms applies only when the extra is missing; createLoadIntent
        // always sets it to 0.
        long maxPlaylistAgeMillis = intent.getLongExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day in milliseconds

        if (filename != null && !"".equals(filename)) { // make sure playlist filename is provided
          Playlist p = this.loadPlaylist(filename, maxPlaylistAgeMillis);

          // A cancel flag, a cancelled loader or a cancelled expander each turn the outcome into
          // CANCELLED_LOADING, even when a playlist was built.
          if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
            if (p != null) { // send the playlist back only if it has been loaded
              if (p != null) {
                Intent i = new Intent();
                i.setAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before broadcasting, so receivers calling
                // getPlaylist see the new one.
                Audio571675_PlaylistManager.playlist = p;

                i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", filename);
                i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", p.id);

                this.broadcastManager.sendBroadcast(i);
              }
            } else {
              Intent i = new Intent();
              i.setAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the reason left by loadPlaylist, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS", this.status.name());
              i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", filename);

              this.broadcastManager.sendBroadcast(i);
            }
          } else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);

            this.broadcastError(filename, null);
          }
        } else {
          // A missing or empty filename is reported as a load error.
          this.setStatus(PlaylistStatus.ERROR_LOADING);

          this.broadcastError(filename, null);
        }
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);

        int fileResourceId;
        int titlesResourceId;
        int descriptionsResourceId;
        int trackTypesResourceId;

        Playlist p = null;
        // EXPAND works on the playlist currently held in the static field; without one it ends
        // with ERROR_EXPANDING and no id.
        Playlist p2 = Audio571675_PlaylistManager.playlist;

        if (p2 !=null) {
          String playlistId = p2.id;
          Resources r;

          // Each id defaults to 0, and Resources.getStringArray throws NotFoundException for an id
          // that does not exist, so callers must supply all four.
          fileResourceId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResourceId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResourceId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResourceId = intent.getIntExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty filename; a null filename passes this
          // check, but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Checked before any resource access, so a cancel that arrived earlier skips the work.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            this.broadcastError(null, p2.id);

            return;
          } else {
            if (p2 != null) {
              r = this.getResources();

              if (r != null) {
                // expand the playlist with the track arrays from the resources
                this.expander = new Playlist.PlaylistExpander(p2.id, p2.name);

                if (this.expander != null) {
                  String[] t;
                  String[] t2;
                  String[] t3;
                  String[] t4;
                  Playlist.PlaylistExpander ex;

                  t = r.getStringArray(fileResourceId);
                  t2 = r.getStringArray(titlesResourceId);
                  t3 = r.getStringArray(descriptionsResourceId);
                  t4 = r.getStringArray(trackTypesResourceId);

                  ex = this.expander;

                  // Source fields are copied so the expanded playlist keeps the origin of the
                  // original.
                  ex.source = p2.source;
                  ex.sourceKey = p2.sourceKey;
                  ex.sourceUrl = p2.sourceUrl;
                  ex.flags = p2.flags;

                  p = ex.expand(t, t2, t3, t4).build();
                }
              }
            }
          }

          // A cancel during expansion stops the result from being published, even if it was built.
          if (this.expander != null) {
            if (this.expander.isCancelled()) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError(null, playlistId);

              return;
            }
          }

          if (p != null) { // send the playlist back only if it has been expanded
            this.setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told before the static field is replaced and the broadcast goes out.
            AudioService.onPlaylistExpanded(p); // p is the expanded playlist, p2 the original one

            if (p != null) {
              Intent i = new Intent();
              i.setAction("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);

              Audio571675_PlaylistManager.playlist = p;

              i.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", p.id);

              this.broadcastManager.sendBroadcast(i);
            }

            // The save uses the expanded playlist, and its SAVING and SAVED statuses overwrite
            // EXPANDED.
            if (saveAfterExpanding) {
              this.savePlaylist(p, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again when its inputs are valid; otherwise it goes straight to
        // ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);

        this.savePlaylist(Audio571675_PlaylistManager.playlist, intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.CANCEL".equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags,  int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.elravia.new_music_Lalgerino2019.Audio571675.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;

        if (this.playlistFile != null) {
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null) {
          this.expander.cancel();
        }

        // stopSelf leads to onDestroy, which cancels any loader or expander still running or
        // paused.
        this.stopSelf();
      }
    }

    // this enqueues the intent for onHandleIntent(intent)
    return super.onStartCommand(intent, flags, startId);
  }
}
