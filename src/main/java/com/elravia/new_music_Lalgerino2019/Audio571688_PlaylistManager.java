/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as getStatus and
 * isLoading can read the last state from any context. A loaded or expanded playlist is kept in a
 * static field and handed to AudioService before the broadcast goes out. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after its
 * long steps.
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

public class Audio571688_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built from this prefix. With its trailing dot removed, it
   * also names the shared preferences file that holds the status.
   */
  private static final String actionPrefix="com.example.new_music_Lalgerino2019.Audio571688.".concat("PlaylistManager.");

  /**
   * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process get
   * them.
   */
  private static final String broadcastPrefix=actionPrefix.concat("broadcast.");
  private static final String broadcastPlaylistLoaded=broadcastPrefix.concat("PLAYLIST_LOADED");
  private static final String broadcastPlaylistNotLoaded=broadcastPrefix.concat("PLAYLIST_NOT_LOADED");
  private static final String broadcastPlaylistExpanded=broadcastPrefix.concat("PLAYLIST_EXPANDED");
  private static final String broadcastPlaylistSaved=broadcastPrefix.concat("PLAYLIST_SAVED");
  private static final String broadcastError=broadcastPrefix.concat("ERROR");

  /**
   * Actions handled by onHandleIntent, except CANCEL, which takes effect earlier in
   * onStartCommand.
   */
  private static final String actionPrefixLoad=actionPrefix.concat("action.LOAD");
  private static final String actionPrefixExpand=actionPrefix.concat("action.EXPAND");
  private static final String actionPrefixSave=actionPrefix.concat("action.SAVE");
  private static final String actionPrefixCancel=actionPrefix.concat("action.CANCEL");

  /**
   * Extra keys use a shorter prefix than the actions, without the Audio571688 segment, so they
   * can't be rebuilt from actionPrefix.
   */
  private static final String extraPrefix="com.example.new_music_Lalgerino2019.PlaylistManager.extra.";
  private static final String extraFileName=extraPrefix.concat("FILENAME");
  private static final String extraPlaylistId=extraPrefix.concat("PLAYLIST_ID");
  private static final String extraStatus=extraPrefix.concat("STATUS");
  /**
   * Age limit in milliseconds for a loaded playlist; zero or less means no limit.
   */
  private static final String extraMaxAge=extraPrefix.concat("MAX_AGE_MILLISECS");                                                 
  private static final String extraFilesResId=extraPrefix.concat("FILES_RES_ID");
  private static final String extraTitlesResId=extraPrefix.concat("TITLES_RES_ID");
  private static final String extraDescriptionsResId=extraPrefix.concat("DESCRIPTIONS_RES_ID");
  private static final String extraTrackTypesResId=extraPrefix.concat("TRACK_TYPES_RES_ID");
  /**
   * Only read for EXPAND, and an empty FILENAME turns it off.
   */
  private static final String extraSaveAfterExpanding=extraPrefix.concat("SAVE_AFTER_EXPANDING");
  
  /**
   * Volatile because the main thread (onDestroy) reads what the worker thread writes. setStatus
   * mirrors it into preferences.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

  /**
   * Static and not persisted, so it lasts only while the process lives and is shared by every
   * instance.
   */
  private static Playlist currentPlaylist=null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set on the main thread by a CANCEL intent and never cleared within this instance, so later
   * loads with a file name and later expands also end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Kept in fields so the main thread can cancel them while the worker runs them. The loader is
   * also reused for saving.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio571688_PlaylistManager() {
    super("Audio571688_PlaylistManager");
  }

  /**
   * The action string equals actionPrefixLoad. A max age of 0 accepts the file however old it is,
   * unlike the one-day default used when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent=new Intent("com.example.new_music_Lalgerino2019.Audio571688.PlaylistManager.action.LOAD", null, context, Audio571688_PlaylistManager.class);

    intent.putExtra(extraFileName, fileName);

    intent.putExtra(Audio571688_PlaylistManager.extraMaxAge, 0L);

    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist=playlist;
  }

  /**
   * Reads what setStatus persisted, so it works without a running service, and gives UNKNOWN when
   * nothing was stored. A stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus=PlaylistStatus.UNKNOWN;

    SharedPreferences prefs=context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);

    if (prefs!=null && prefs.contains("STATUS")) {
      playlistStatus=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }

  /**
   * isLoading and isSaving both report true during EXPANDING; only isExpanding singles out that
   * step.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status=getStatus(context);

    return (status==PlaylistStatus.LOADING ||
            status==PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context)==PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status=getStatus(context);

    return (status==PlaylistStatus.SAVING ||
            status==PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix() {
    return actionPrefix;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Needs a Context, so it is created here after super.onCreate. Every broadcast method depends
    // on it.
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, while queued work runs
    // on the worker thread. Cancelling here therefore reaches a load or expand already in
    // progress.
    if (intent!=null && actionPrefixCancel.equals(intent.getAction())) {
      cancelled=true;
      
      if (playlistLoader!=null) {
        playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander!=null) {
        playlistExpander.cancel();
      }

      // The cancel intent is still passed to super below and queued, and onHandleIntent does
      // nothing with it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader is writing the playlist and is left to finish; otherwise a paused
    // or running loader is cancelled. The expander is cancelled in both cases.
    if (status!=PlaylistStatus.SAVING) {
      if (playlistLoader!=null && (playlistLoader.isPaused() || playlistLoader.isRunning())) {
        playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (playlistExpander!=null && (playlistExpander.isPaused() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent!=null) {
      String action=intent.getAction();

      if (actionPrefixLoad.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String fileName=intent.getStringExtra(extraFileName);
        // Default maximum age is one day.
        long maxAge=intent.getLongExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        Playlist playlist=null;

        if (fileName!=null && !"".equals(fileName)) {
          playlist=loadPlaylist(fileName, maxAge);

          // loadPlaylist may return a playlist or null when cancelled, so cancellation is checked
          // first and wins. CANCELLED_LOADING replaces whatever status loadPlaylist set.
          if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
        
            return;
          }
      
          // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells
          // them apart.
          if (playlist==null) {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(broadcastPlaylistNotLoaded);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio571688_PlaylistManager.extraStatus, status.name());
            broadcastIntent.putExtra(extraFileName, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // A null or empty file name gives ERROR_LOADING. broadcastError leaves out the FILENAME
          // extra when the name is null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
    
        if (playlist!=null) {
          if (playlist!=null) {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(broadcastPlaylistLoaded);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            setCurrentPlaylist(playlist);
            
            broadcastIntent.putExtra(Audio571688_PlaylistManager.extraFileName, fileName);
            broadcastIntent.putExtra(Audio571688_PlaylistManager.extraPlaylistId, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (actionPrefixExpand.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist=currentPlaylist;

        if (playlist!=null) {
          String playlistId=playlist.id;
      
          // All four ids default to 0, which getStringArray cannot resolve, so an EXPAND intent
          // must set every one of them.
          int filesResourceId=intent.getIntExtra(extraFilesResId, 0);    
          int titlesResourceId=intent.getIntExtra(extraTitlesResId, 0);    
          int descriptionsResourceId=intent.getIntExtra(extraDescriptionsResId, 0);    
          int trackTypesResourceId=intent.getIntExtra(extraTrackTypesResId, 0);

          String fileName=intent.getStringExtra(Audio571688_PlaylistManager.extraFileName);
          // An empty file name disables saving. A null name does not, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveAfterExpanding="".equals(fileName) ? false : intent.getBooleanExtra(Audio571688_PlaylistManager.extraSaveAfterExpanding, false);

          Playlist expandedPlaylist=null;
      
          // This flag is only checked before expanding. A cancel during expand is caught below
          // through playlistExpander.isCancelled.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist!=null) {
            Resources res=getResources();
      
            if (res!=null) {
              playlistExpander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
      
              if (playlistExpander!=null) {
                String[] files=res.getStringArray(filesResourceId);
                String[] titles=res.getStringArray(titlesResourceId);
                String[] descriptions=res.getStringArray(descriptionsResourceId);
                String[] trackTypes=res.getStringArray(trackTypesResourceId);
      
                // Source fields and flags are copied so the expanded playlist keeps those of the
                // current one.
                playlistExpander.sourceKey=playlist.sourceKey;
                playlistExpander.source=playlist.source;
                playlistExpander.sourceUrl=playlist.sourceUrl;
                playlistExpander.flags=playlist.flags;
      
                expandedPlaylist=playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
    
          // Cancellation wins over a built result, so a playlist expanded just before a cancel is
          // neither stored nor broadcast.
          if ((playlistExpander!=null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist!=null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist!=null) {
              Intent broadcastIntent=new Intent();
              broadcastIntent.setAction(broadcastPlaylistExpanded);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Stored before sending, for the same reason as in the load path.
              setCurrentPlaylist(expandedPlaylist);
              
              broadcastIntent.putExtra(Audio571688_PlaylistManager.extraPlaylistId, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
    
            // The save runs on the same worker thread before the next queued intent. Its SAVED or
            // ERROR_SAVING status replaces EXPANDED.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (actionPrefixSave.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String fileName=intent.getStringExtra(extraFileName);

        // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded yet, this
        // ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
      else if (actionPrefixCancel.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }
  
  /**
   * Any path that does not return after a successful save falls through to ERROR_SAVING: a null
   * playlist, a null or empty name, or an IOException from save.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist!=null && fileName!=null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader=new Playlist.PlaylistLoader(playlist);

      if (playlistLoader!=null) {
        try {
          playlistLoader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);

          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Writes the field and the preferences together. broadcastError reads the field, so each caller
   * sets the status before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status=status;

    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences.Editor editor=null;
    SharedPreferences preferences=getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);

    if (preferences!=null) {
      editor=preferences.edit();
    }

    if (editor!=null) {
      editor.putString(key, status.name());
      // commit writes synchronously here on the worker thread, unlike apply.
      editor.commit();
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist=null;

    // A new loader is created for each load, and cancel and onDestroy act on the latest one.
    playlistLoader=new Playlist.PlaylistLoader();

    if (playlistLoader!=null) {
      try {
        long now=System.currentTimeMillis();

        playlistLoader.load(this, fileName);

        // A cancelled load sets no status here and returns null; a failed one sets ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example: loadedAt 10:00 and now 10:30 give age 1,800,000 ms, within the 86,400,000 ms
          // default, so the playlist is FRESH. If loadedAt is later than now, age is negative, and
          // the playlist is STALE unless maxAge is zero or less.
          long age=now-playlistLoader.loadedAt;

          // A non-positive maxAge accepts a playlist of any age.
          if (maxAge<=0L || (age>=0L && age<=maxAge)) {
            playlist=playlistLoader.build(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void broadcastSaved(String fileName) {
    Intent broadcastIntent=new Intent();
    broadcastIntent.setAction(broadcastPlaylistSaved);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(extraFileName, fileName);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent=new Intent();
    broadcastIntent.setAction(broadcastError);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name comes from the field, so it reflects the caller's last setStatus.
    broadcastIntent.putExtra(extraStatus, status.name());
    
    if (fileName!=null) {
      broadcastIntent.putExtra(extraFileName, fileName);
    }

    if (playlistId!=null) {
      broadcastIntent.putExtra(Audio571688_PlaylistManager.extraPlaylistId, playlistId);
    }
    
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
