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
 * An {@link android.app.IntentService} subclass for managing the loading, expanding and saving of
 * playlists in the background.
 * Each of the load, expand and save operations implemented here is started or cancelled using an
 * intent, and each sends a local broadcast on completion or error.
 */
public class Audio571672_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names share this prefix. EXTRA_PREFIX below is a different string, so
   * extras must be keyed with the EXTRA_ constants, never built from this prefix.
   */
  private static final String ACTION_PREFIX = "com.elravia.new_music_Lalgerino2019.Audio571672.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.elravia.new_music_Lalgerino2019.PlaylistManager.";

  /**
   * This private preferences file holds the last status, so other components can read it through
   * readStatus without binding to the service.
   */
  private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.Audio571672.PlaylistManager";

  /**
   * Action for loading playlists in the background. This expects EXTRA_FILENAME and
   * EXTRA_MAX_AGE_MILLISECS params.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Action for expanding the current playlist on a background thread. This expects
   * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
   * EXTRA_TRACK_TYPES_RES_ID params.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   * Action for saving a playlist in the background. This expects an EXTRA_FILENAME param,
   * and will get the one and only current playlist to be saved.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * Action for cancelling any previous background load/expand action.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Broadcast indicating playlist was loaded. Use EXTRA_FILENAME and EXTRA_PLAYLIST_ID to identify
   * the playlist that was loaded.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast indicating playlist did not load. Use EXTRA_FILENAME to identify the playlist that
   * was not loaded, and EXTRA_STATUS for the reason.
   * @see #BROADCAST_ERROR
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast indicating playlist was expanded. Use EXTRA_PLAYLIST_ID to identify the playlist.<br/>
   * Note that the playlist will also be saved if EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING
   * are set in the expand intent; then BROADCAST_PLAYLIST_SAVED will also be broadcast.
   * @see #BROADCAST_ERROR
   * @see #BROADCAST_PLAYLIST_SAVED
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast indicating playlist was saved. Use EXTRA_FILENAME to identify the playlist that
   * was saved.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast indicating an error loading, expanding or saving a playlist occurred. Use
   * EXTRA_STATUS to discover the type of error that took place.
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Expected number of milliseconds in a day - ie. 24hrs x 60mins x 60secs x 1000millisecs.
   */
  private static final long ONE_DAY_MILLISECS = 24l * 60l * 60l * 1000l;

  /**
   * Extra key to indicate what kind of playlist-related action the
   * PlaylistManager successfully completed, or why it failed. Mainly for
   * BROADCAST_ERROR intent handling.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Extra key for the filename to use when loading and saving playlists. Expected on ACTION_LOAD
   * and ACTION_SAVE intents.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * Extra key for the target playlist's ID only. Only found in outbound broadcasts for handling in
   * the BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED & BROADCAST_ERROR intents.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Extra key for passing the resource id of a string array of file names. Used in ACTION_EXPAND
   * intents to pass the collection of tracks to be expanded to a PlaylistExpander.
   *
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_TRACK_TYPES_RES_ID
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  /**
   * Extra key for passing the resource id of a string array of track titles. Used in ACTION_EXPAND
   * intents to pass the collection of track titles to be expanded to a PlaylistExpander.
   *
   * @see #EXTRA_TRACK_TYPES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_FILES_RES_ID
   */
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  /**
   * Extra key for passing the resource id of a string array of track descriptions. Used in
   * ACTION_EXPAND intents to pass the collection of track descriptions to be expanded to a
   * PlaylistExpander.
   *
   * @see #EXTRA_TRACK_TYPES_RES_ID
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_FILES_RES_ID
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra key for passing the resource id of a string array of track types. Used in ACTION_EXPAND
   * intents to pass the collection of track types to be expanded to a PlaylistExpander.
   *
   * @see #EXTRA_TITLES_RES_ID
   * @see #EXTRA_DESCRIPTIONS_RES_ID
   * @see #EXTRA_FILES_RES_ID
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Extra key for passing the maximum number of milliseconds a cached playlist may be deemed not
   * stale. Used in ACTION_LOAD intents.<br/>
   * Caches whose age is greater than this value are considered stale and are not loaded; a value
   * of 0 or less accepts a cache of any age.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Extra key to indicate whether a newly expanded playlist should be saved to the filename
   * passed with the ACTION_EXPAND intent.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * This field is static, so every instance shares it and it outlives the service between intents.
   * Receivers of the loaded and expanded broadcasts read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are written on the worker thread in onHandleIntent and read on the main thread in
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Only an ACTION_CANCEL in onStartCommand sets this. onHandleIntent checks it after a load and
   * before an expansion.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an intent that loads the named playlist; a maximum age of 0 accepts a cached playlist
   * of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audio571672_PlaylistManager.class);

    result.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
    // to one day (86,400,000 ms).
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Reads the latest status from the PlaylistManager's SharedPreferences.
   * @return status value that was last written to prefs.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    // Only setStatus writes this key, always with an enum constant name, so valueOf round-trips. A
    // stored value that is not a constant name would make valueOf throw IllegalArgumentException.
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as loading, so callers see a load in progress for the whole expand
    // step.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING is included because an expansion ends with a save when EXTRA_SAVE_AFTER_EXPANDING
    // is set.
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Creates a new PlaylistManager.
   */
  public Audio571672_PlaylistManager() {
    // This name labels the worker thread that runs onHandleIntent, one intent at a time.
    super("Audio571672_PlaylistManager");
  }


  private void broadcastSaved(String filename) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the specified playlist to file.
   *
   * @param playlist can be any non-null Playlist instance; an error is broadcast if it is null
   * @param filename nominal name of file to save the playlist to - does not necessarily indicate
   *                 its absolute location
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null filename and an empty filename all fall through to ERROR_SAVING
    // below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      this.storage = new Playlist.PlaylistLoader(playlist);

      if (this.storage == null) {
        return;
      }

      try {
        this.storage.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // If we get here we've not managed to save the playlist, so broadcast an error
    setStatus(PlaylistStatus.ERROR_SAVING);
    // filename may be null here, in which case broadcastError leaves out EXTRA_FILENAME.
    broadcastError(filename, null);
  }

  /**
   * Broadcast an error message, carrying the current status.
   *
   * @param filename name of the affected playlist file, or null
   * @param playlistId id of the affected playlist, or null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries whatever status was set last, so setStatus must be called before broadcasting
    // an error.
    intent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * A convenience method for setting this manager's current status. This is also written to the
   * PlaylistManager's SharedPreferences.
   *
   * @param status The latest verdict of the PlaylistManager.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    writeStatusPref("STATUS", status);
  }

  /**
   * Utility for writing to the PlaylistManager's shared prefs.
   */
  private void writeStatusPref(String key, PlaylistStatus value) {
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so once setStatus returns, readStatus on another thread
        // sees the new status.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Obtain a reference to the singleton instance once, so we can use it to send out intents
    // to indicate changes in status or playlist availability.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If there's a PlaylistLoader running, and the current operation is not saving, tell it to
    // cancel before we exit this service.
    if (this.status != PlaylistStatus.SAVING) {
      // During a save the loader is left alone, so the file write is not marked cancelled as the
      // service exits.
      if ((this.storage != null) && (this.storage.isPaused()||this.storage.isRunning())) {
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // Cancel any active builder, as we abandon this service (i.e. manager).
    if ((this.builder != null) && (this.builder.isPaused()||this.builder.isRunning())) {
      this.builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Check intent specified, and if so, determine what action it expects
    if (null != intent) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Load a cached playlist, unless it is older than the specified maximum age.
        setStatus(PlaylistStatus.LOADING);

        // The filename is used as the playlist storage key, and also identifies the playlist to
        // the caller.
        String storageKey = intent.getStringExtra(EXTRA_FILENAME);

        // The caller may specify the maximum age after which a cache file is considered stale.
        // The second param is the default if the extra parameter cannot be found.
        long maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1l * ONE_DAY_MILLISECS);

        // Validate params & do stuff, or whinge if can't.
        if ((storageKey == null) || ("".equals(storageKey))) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(storageKey, null);
        } else {
          // Ok, storage key isn't empty, so go ahead & try to load it...
          Playlist playlist = loadPlaylist(storageKey, maxAgeMillisecs);

          // If the loading process was cancelled, notify who cares & bail out.
          if (cancelled
              || ((this.storage != null) && (this.storage.isCancelled()))
              || ((this.builder != null) && this.builder.isCancelled())) {
            // The cancel check runs after loadPlaylist returns, because a cancelled loader yields
            // a null playlist that must not be reported as NOT_LOADED. A cancelled builder left
            // from an expand in this instance also counts.
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            // We cancelled, so there is no specific id to put in the intent.
            broadcastError(storageKey, null);
          } else {
            // We didn't cancel, so continue processing...
            if (playlist != null) {
              if (playlist != null) {
                Intent playlistIntent = new Intent();

                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // This is set before the broadcast goes out, so receivers calling
                // getCurrentPlaylist already see the loaded playlist.
                Audio571672_PlaylistManager.currentPlaylist = playlist;

                // Send the filename along, to help broadcast listeners identify the specific playlist.
                playlistIntent.putExtra(EXTRA_FILENAME, storageKey);
                // Same for playlist id
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Publish news of the successful loading of the playlist...
                this.broadcastManager.sendBroadcast(playlistIntent);
              }
            } else {
              // No playlist was loaded: it was stale, missing or could not be read.
              Intent playlistIntent = new Intent();

              playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, also for a loader that failed without throwing.
              playlistIntent.putExtra(EXTRA_STATUS, this.status.name());

              // Send the filename along, to help broadcast listeners identify the specific playlist.
              playlistIntent.putExtra(EXTRA_FILENAME, storageKey);

              this.broadcastManager.sendBroadcast(playlistIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand contents into current playlist, using res arrays
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist;
        Playlist currentPlaylist = getCurrentPlaylist();

        if (currentPlaylist != null) {
          // Extract params, using 0 as the default resource id.
          String failId         = currentPlaylist.id;
          // Each id must name a string-array resource. getStringArray throws
          // Resources.NotFoundException for the default 0 or an unknown id, and nothing here
          // catches it.
          int tracksId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename       = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename passes this test. savePlaylist then rejects the null name and
          // broadcasts ERROR_SAVING.
          boolean saveOnExpand  = ((!"".equals(filename))
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // If the loading/expansion process was cancelled, bail out.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            playlist = null;

            broadcastError(null, currentPlaylist.id);
            return;
          } else {
            if (null != currentPlaylist) {
              // Load a PlaylistExpander with contents of current playlist, but not tracks...
              Resources resources = getResources();
              String[] tracks, titles, descriptions, trackTypes;

              if (resources != null) {
                // The expander starts from the current playlist's id and name. The other
                // properties are copied below, and the tracks come from the resource arrays.
                this.builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                if (this.builder != null) {
                  // Load expansion arrays from the specified resources.
                  tracks = resources.getStringArray(tracksId);
                  titles = resources.getStringArray(titlesId);
                  descriptions = resources.getStringArray(descriptionsId);
                  trackTypes = resources.getStringArray(trackTypesId);

                  // Set the playlist properties to the same as in the original
                  this.builder.sourceKey = currentPlaylist.sourceKey;
                  this.builder.source = currentPlaylist.source;
                  this.builder.sourceUrl = currentPlaylist.sourceUrl;
                  this.builder.flags = currentPlaylist.flags;

                  // Expand the playlist, then complete it.
                  playlist = builder.expand(tracks, titles, descriptions, trackTypes).build();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            } else {
              // We can't do anything if there was no playlist in the first place.
              playlist = null;
            }
          }

          // This is checked even when playlist is non-null, so a cancel during expand or build
          // wins over success and the static playlist is not replaced.
          if ((null != this.builder) && (this.builder.isCancelled())) {
            // If the expansion process was cancelled, bail out.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // failId holds the id of the playlist as it was before expansion.
            broadcastError(null, failId);

            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist; the static field is only replaced just below.
            AudioService.onPlaylistExpanded(playlist);

            // Now let the outside world know about it...
            if (playlist != null) {
              Intent playlistIntent = new Intent();

              playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The static playlist is replaced before the broadcast, so receivers see the
              // expanded playlist through getCurrentPlaylist.
              Audio571672_PlaylistManager.currentPlaylist = playlist;

              // Send the playlist id along, to help broadcast listeners identify the playlist.
              playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              // Publish news of the expansion...
              this.broadcastManager.sendBroadcast(playlistIntent);
            }

            if (saveOnExpand) {
              // The save runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
              // before PLAYLIST_SAVED or an error.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, failId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          // With no current playlist there is neither a filename nor an id to report.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save current playlist out to cache file
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when the
        // playlist or filename is missing.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // This action is handled in onStartCommand, so it is ignored here.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the loader and builder while an earlier intent is still being handled on the worker
      // thread.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel any operations taking place now, and stop the service.
        cancelled = true;

        // If there's a PlaylistLoader, mark it as cancelled.
        if (this.storage != null) {
          this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // And if there's a builder, cancel it too.
        if (this.builder != null) {
          this.builder.cancel();
        }

        stopSelf();
      }
    }

    // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;

    this.storage = new Playlist.PlaylistLoader();

    if (this.storage != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();

        this.storage.load(this, filename);

        if (this.storage.isCancelled() || this.storage.hasFailed()) {
          // Cancelled or failed, so the playlist can't be used.
          playlist = null;
          if (this.storage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long age = now - this.storage.loadedAt;

          // Only a positive maximum turns on the check, and a future timestamp (negative age) also
          // counts as stale. For example, a maximum of 86,400,000 and an age of 90,000,000 gives
          // STALE.
          if ((maxAgeMilliSecs > 0) && ((age < 0) || age > maxAgeMilliSecs)) {
            // The cache is older than the caller's acceptable age, so it is not used.
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.storage.build(this);

            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the freshly loaded playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fe) {
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
}
