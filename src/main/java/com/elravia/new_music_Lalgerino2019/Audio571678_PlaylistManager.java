/*
 * Loads, expands and saves playlists as an IntentService: onHandleIntent runs LOAD, EXPAND and
 * SAVE requests one at a time on the worker thread, while onStartCommand catches CANCEL on the
 * main thread so it can set the cancelled flag and stop the running loader or expander at once.
 * Every status change goes through setStatus, which keeps the value in a volatile field and in
 * SharedPreferences, so other components can poll progress through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Outcomes go out as local broadcasts. The last loaded or
 * expanded playlist sits in a static field that EXPAND and SAVE read, so without an earlier load
 * or setCurrentPlaylist call they end in an error status.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.new_music_Lalgerino2019.Playlist.PlaylistExpander;
import com.elravia.new_music_Lalgerino2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571678_PlaylistManager extends android.app.IntentService
{
  /**
   * Latest status, written only by setStatus on the worker thread; volatile because onDestroy
   * reads it on the main thread, and broadcastError copies its name into error broadcasts.
   */
  private volatile PlaylistStatus status = com.elravia.new_music_Lalgerino2019.PlaylistStatus.UNKNOWN;

  /**
   * Loader of the current load or save, held in a field so CANCEL and onDestroy on the main thread
   * can mark it cancelled while the worker thread is inside it.
   */
  private volatile PlaylistLoader loader;

  /**
   * Expander of the current EXPAND, reachable from the main thread for the same reason.
   */
  private volatile PlaylistExpander expander;

  /**
   * Set by a CANCEL intent in onStartCommand and read by the worker thread after a load and before
   * an expansion; nothing in this class resets it.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it is shared by every instance and outlives this service; it is set after a
   * successful load or expansion and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  public Audio571678_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio571678_PlaylistManager");
  }

  /**
   * Returns the built playlist only when the load succeeded and the data is young enough; a stale,
   * cancelled, missing or unreadable file gives null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist returnValue = null;

    // Stored in the field before loading so a CANCEL arriving during load() can set its state to
    // CANCELLED.
    PlaylistLoader loader = this.loader = new PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Sampled before load(), so the age is measured from the start of this request, not from
        // when reading finished.
        long timeNow = System.currentTimeMillis();
        long ageMillisecs;

        loader.load(this, filename);

        // A cancelled open returns null and leaves status as the caller set it; a failed one sets
        // ERROR_LOADING. The caller checks loader.isCancelled() to report the cancel.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          ageMillisecs = timeNow - loader.loadedAt;

          // A max age of zero or less skips the check; otherwise the age must lie in
          // 0..maxAgeMillisecs. With the one-day default of 86,400,000, a loadedAt two hours back
          // gives 7,200,000 and FRESH, 25 hours back gives 90,000,000 and STALE, and a loadedAt
          // later than timeNow gives a negative age and STALE.
          if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
          {
            returnValue = loader.build(this);

            setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.FRESH);
            // Called before onHandleIntent stores the playlist in the static field and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(returnValue);
          }
          else
          {
            setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.STALE);
          }
        }
        else if (!loader.isCancelled())
        {
          setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch has to come before the
        // general one for a missing file to report NOT_FOUND rather than ERROR_LOADING.
        setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.ERROR_LOADING);
      }
    }

    return returnValue;
    
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; success gives SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ( (playlist != null) &&
         (filename != null) &&
         (!filename.equals(""))
       )
    {
      // Set before writing so onDestroy, seeing SAVING, leaves this loader running instead of
      // cancelling it.
      setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.SAVING);

      // Replaces any loader from an earlier load in the shared field.
      loader = new PlaylistLoader(playlist);

      if (loader == null)
      {
        return;
      }

      try
      {
        loader.save(this,filename);

        setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.SAVED);
        broadcastSaved(filename);

        // A successful save returns here and skips the error path below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached for invalid arguments and for a failed write.
    setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * Updates the field and persists the same value, keeping this service and readers using
   * readStatus in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    putStatus("STATUS",status);
    
  } // setStatus

  private void putStatus(String key, PlaylistStatus status)
  {
    // Same preferences file that readStatus reads; mode 0 is MODE_PRIVATE.
    SharedPreferences prefs = getSharedPreferences("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager",0);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key,status.name());
        // commit() writes synchronously, so once setStatus returns, a readStatus call from another
        // component sees the new value.
        editor.commit();
      }
    }
    
  } // putStatus

  /**
   * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
   * it; broadcastManager is set in onCreate, which runs before any intent is handled.
   */
  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();

    broadcast.setAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(broadcast);
    
  } // broadcastSaved

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();

    broadcast.setAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.ERROR" );
    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Read from the field, so callers set the error status first; that value tells receivers which
    // failure or cancel happened. Filename and playlist id are added only when known.
    broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS",status.name());

    if (filename != null)
    {
      broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",filename);
    }

    if (playlistId != null)
    {
      broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID",playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
    
  } // broadcastError

  /**
   * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip its age
   * check, whereas a LOAD intent without the extra gets the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent =
      new Intent("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.LOAD",null,context,Audio571678_PlaylistManager.class);

    loadIntent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",filename);
    loadIntent.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS",0L); // load it always

    return loadIntent;

  } // createLoadIntent

  /**
   * Common start of the action and broadcast strings used here, such as the LOAD action and the
   * PLAYLIST_SAVED broadcast; the extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.";

  } // getActionPrefix
	
  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
   * text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus returnValue = com.elravia.new_music_Lalgerino2019.PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
      contextWrapper.getSharedPreferences("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager",0);

    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        String stringValue = prefs.getString("STATUS",returnValue.name());

        returnValue = PlaylistStatus.valueOf(stringValue);
      }
    }

    return returnValue;
    
  } // readStatus

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;

  } // getCurrentPlaylist

  /**
   * Lets other classes supply the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;

  } // setCurrentPlaylist
	
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == com.elravia.new_music_Lalgerino2019.PlaylistStatus.EXPANDING);
  }
	
  /**
   * Counts EXPANDING as well as LOADING.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return ( (status == com.elravia.new_music_Lalgerino2019.PlaylistStatus.LOADING) ||
             (status == com.elravia.new_music_Lalgerino2019.PlaylistStatus.EXPANDING)
           );
  }

  /**
   * Counts EXPANDING as well as SAVING.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return ( (status == com.elravia.new_music_Lalgerino2019.PlaylistStatus.SAVING ) ||
             (status == com.elravia.new_music_Lalgerino2019.PlaylistStatus.EXPANDING)
           );    
  }
	
 // ================================= Service lifecycle methods ========================================


 // ==============================================================================

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Needed by every broadcast helper; IntentService calls onCreate before any onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
  } // onCreate


 // ==============================================================================

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; otherwise a running loader is stopped by setting its
    // state directly, as CANCEL does.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isRunning())
        {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }    
      }
    }

    if (expander != null)
    {
      if (expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
    
  } // onDestroy


  // ==============================================================================

  @Override
  protected void onHandleIntent(android.content.Intent intent)
  {
    // Runs on the IntentService worker thread, one intent at a time in arrival order.
    if (intent != null)
    {
      final String action = intent.getAction();

      if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");

        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; the product fits in an int before
        // widening to long.
        final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
        final long maxAgeMillisecs =
          intent.getLongExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS",DEFAULT_MAX_AGE_MILLISECS);

        if ( (filename != null) &&
             (!"".equals(filename))
           )
        {
          Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);

          // The flag, the loader or the expander being cancelled turns the outcome into
          // CANCELLED_LOADING, even when a playlist was built.
          if (cancelled || 
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled())
             )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();

                broadcast.setAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
                // playlist.
                com.elravia.new_music_Lalgerino2019.Audio571678_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",filename);
                broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else
            {
              Intent broadcast = new Intent();

              // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, telling
              // receivers why nothing was loaded.
              broadcast.setAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.STATUS",status.name());
              broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",filename);
              broadcastManager.sendBroadcast(broadcast);
            }              
          }
        }
        else
        {
          // A null or empty filename fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
  
        }
      }
      else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.EXPANDING);

        Playlist currentPlaylist = getCurrentPlaylist();

        if (currentPlaylist != null)
        {
          // Taken from the playlist being expanded, so cancel and error broadcasts name it rather
          // than the new one.
          String playlistId = currentPlaylist.id;
          Playlist newPlaylist = null;

          // All four resource ids are required: a missing extra gives 0, for which getStringArray
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",0);
          int titlesResId = intent.getIntExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",0);
          int descriptionsResId = intent.getIntExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
          int trackTypesResId = intent.getIntExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
          String filename = intent.getStringExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs SAVE_AFTER_EXPANDING true and a filename other than ""; a
          // missing filename is null, passes this test, and savePlaylist then reports
          // ERROR_SAVING.
          boolean afterExpanding = (!"".equals(filename));

          afterExpanding =
            afterExpanding &&
            (intent.getBooleanExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null,currentPlaylist.id);
          }
          else if (currentPlaylist != null)
          {
            Resources resources = this.getResources();

            if (resources != null)
            {
              // Stored in the field before expand() runs so a CANCEL can reach it; the source
              // fields below are copied onto it from the current playlist.
              this.expander = new PlaylistExpander(currentPlaylist.id,currentPlaylist.name);

              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.sourceKey = currentPlaylist.sourceKey;
                expander.source = currentPlaylist.source;
                expander.sourceUrl = currentPlaylist.sourceUrl;
                expander.flags = currentPlaylist.flags;

                // The four arrays are handed to expand() together, and build() produces the new
                // playlist.
                newPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
              }
            }

          }

          // Checked before success, so an expander cancelled mid-run reports CANCELLED_EXPANDING
          // even if build() returned a playlist.
          if ( (this.expander != null) && (this.expander.isCancelled()))
          {
            // broadcast expansion cancelled instead of success/failure

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null,playlistId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; the static field is replaced only at the broadcast
            // below.
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null)
            {
              Intent broadcast = new Intent();

              broadcast.setAction("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // Replaces the shared playlist before the broadcast so receivers read the expanded
              // one.
              Audio571678_PlaylistManager.currentPlaylist = newPlaylist;
              broadcast.putExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Runs after the EXPANDED broadcast; a failed save then moves status on to
            // ERROR_SAVING.
            if (afterExpanding)
            {
              savePlaylist(newPlaylist,filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null,playlistId);
          }
        }
        else
        {
          // No playlist has been loaded or set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null,null);
        }
      }
      else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.SAVE".equals(action))
      {
        // Set here even when savePlaylist then rejects its arguments and switches to ERROR_SAVING.
        setStatus(com.elravia.new_music_Lalgerino2019.PlaylistStatus.SAVING);

        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.tunedev.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist,filename);
      }
      else if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand

      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
   * CANCEL takes effect while a long job is still running instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.tunedev.new_music_Lalgerino2019.Audio571678.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          // The loader is stopped by writing its state, the expander through cancel().
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // Ends the service, which leads to onDestroy.
        stopSelf();
      }
    }

    // CANCEL is still passed on and queued, where onHandleIntent ignores it.
    return super.onStartCommand(intent,flags,startId);
  }


}
