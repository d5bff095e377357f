/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the shared playlist in the static currentPlaylist and announcing each outcome as an
 * in-process LocalBroadcastManager broadcast. A load reads a file through Playlist.PlaylistLoader
 * and becomes currentPlaylist only if it is not stale; an expand builds a full playlist from
 * currentPlaylist plus four string-array resources and may then save it; a save writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in the volatile status field
 * and in SharedPreferences, so static helpers such as isLoading can read progress from any
 * context. Cancel intents are handled in onStartCommand on the main thread, setting flags that the
 * worker checks after each long step.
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

/*
 * An IntentService subclass to manage a Playlist:
 *
 * 	1) Load a "serialised" Playlist from a file into a Playlist instance
 * 	2) Expand a "compact" Playlist into a "full" Playlist
 * 	3) Save a "full" Playlist to a file
 * 	
 */
public class Audio571671_PlaylistManager extends IntentService
{
 private static final String TAG = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager";
 /**
  * Every action and broadcast string below begins with this prefix, which getActionPrefix exposes
  * so receivers can match them.
  */
 private static final String ACTION_PREFIX = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.";
 private static final String ACTION_LOAD = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.action.CANCEL";

 private static final String EXTRA_FILENAME = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";

 private static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";

 private static final String PLAYLIST_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String PLAYLIST_NOT_LOADED = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String PLAYLIST_EXPANDED = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String PLAYLIST_SAVED = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String ERROR = "com.elravia.new_music_Lalgerino2019.Audio571671.PlaylistManager.broadcast.ERROR";

 /**
  * Static so the playlist outlives a service instance; LOAD and EXPAND replace it and EXPAND and
  * SAVE read it, so a load or setCurrentPlaylist must come before either.
  */
 private static Playlist currentPlaylist = null;
 
 /**
  * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads them
  * on the worker thread.
  */
 private volatile boolean cancelled;
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
 private LocalBroadcastManager broadcastManager;
 
 public Audio571671_PlaylistManager()
 {
  super("Audio571671_PlaylistManager");
 }
 
 /**
  * Builds a LOAD request; the max age of 0 turns off the staleness check in loadPlaylist, whereas
  * a LOAD intent lacking this extra gets the one-day default of 86400000 ms in onHandleIntent.
  */
 static Intent buildLoadIntent(Context ctx, String filename)
 {
  Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio571671_PlaylistManager.class);
  
  loadIntent.putExtra(EXTRA_FILENAME, filename);
  loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  
  return loadIntent;
 }
 
 /**
  * Returns the built playlist only when loading succeeds and the data is fresh enough, otherwise
  * null with status saying why; a cancelled loader leaves status unchanged for onHandleIntent to
  * report.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillis)
 {
  loader = new Playlist.PlaylistLoader();
  Playlist playlist = null;
  
  if (loader != null)
  {
   try
   {
    // Taken before load so the time spent reading the file doesn't count toward the age.
    long nowMs = System.currentTimeMillis();
    
    loader.load(this, filename);
    
    if (!loader.isCancelled() && !loader.hasFailed())
    {
     long ageMs = nowMs - loader.loadedAt;
     
     // The age check applies only when maxAgeMillis is positive, and a negative age (loadedAt
     // after now) also counts as stale. Example: maxAgeMillis 86400000 with loadedAt 90000000 ms
     // before now gives ageMs 90000000 > 86400000, so status becomes STALE and null is returned.
     if ((maxAgeMillis > 0) && ((ageMs < 0) || (ageMs > maxAgeMillis)))
     {
      setStatus(PlaylistStatus.STALE);
     }
     else
     {
      playlist = loader.build(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told of the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
     }
    }
    else if (loader.hasFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
   }
   catch (FileNotFoundException fnfe)
   {
    // FileNotFoundException is caught ahead of the general IOException so a missing file is
    // reported as NOT_FOUND rather than ERROR_LOADING.
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException ioe)
   {
    ioe.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  
  return(playlist);
 }
 
 /**
  * Reads the last status persisted by saveStatus under the key "STATUS", giving UNKNOWN when none
  * has been stored; the stored text must be a PlaylistStatus constant name, as valueOf throws
  * otherwise.
  */
 static PlaylistStatus readStatus(ContextWrapper ctx)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences sharedPreferences = ctx.getSharedPreferences(TAG, MODE_PRIVATE);
  
  if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
  {
   status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  
  return(status);
 }
 
 public static String getActionPrefix()
 {
  return(ACTION_PREFIX);
 }
 
 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

 /**
  * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED, or
  * sets ERROR_SAVING and broadcasts ERROR when the playlist is null, the filename is null or
  * empty, or the write throws IOException.
  */
 private void savePlaylist(Playlist savedPlaylist, String filename)
 {
  if ((savedPlaylist == null) || (filename == null) || "".equals(filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   
   return;
  }
  
  setStatus(PlaylistStatus.SAVING);
  
  loader = new Playlist.PlaylistLoader(savedPlaylist);
  
	 if (loader == null) return;

	 try
  {
   loader.save(this, filename);
   setStatus(PlaylistStatus.SAVED);
   broadcastSaved(filename);
  }
  catch (IOException ioe)
  {
   ioe.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
 }
 
 /**
  * Keeps the in-memory status, used in broadcast extras, and the persisted copy, read by the
  * static helpers, in step.
  */
 private void setStatus(PlaylistStatus newStatus)
 {
  status = newStatus;
  
  saveStatus("STATUS", status);
 }
  
 private void broadcastSaved(String filename)
 {
  // Broadcast that a "full" Playlist has been saved
  
  Intent intent = new Intent();
  
  intent.setAction(PLAYLIST_SAVED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_FILENAME, filename);
  
  broadcastManager.sendBroadcast(intent);
 }
 
 /**
  * commit() writes synchronously, so a readStatus call made after setStatus returns sees the new
  * value.
  */
 private void saveStatus(String preference, PlaylistStatus status)
 {
  SharedPreferences sharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
  
  if (sharedPreferences != null)
  {
   SharedPreferences.Editor editor = sharedPreferences.edit();
   
   if (editor != null)
   {
    editor.putString(preference, status.name());
    editor.commit();
   }
  }
 }
 
 /**
  * The error broadcast carries the current status name, so status must be set before calling this;
  * filename and playlist id are added only when non-null.
  */
 private void broadcastError(String filename, String filesDownloadedId)
 {
  Intent intent = new Intent();
  
  intent.setAction(ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_STATUS, status.name());
  
  if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
  if (filesDownloadedId != null) intent.putExtra(EXTRA_PLAYLIST_ID, filesDownloadedId);
  
  broadcastManager.sendBroadcast(intent);
 }
 
 static Playlist getCurrentPlaylist()
 {
  return(currentPlaylist);
 }
 
 static boolean isExpanding(ContextWrapper ctx)
 {
  return(readStatus(ctx) == PlaylistStatus.EXPANDING);
 }
 
 /**
  * EXPANDING counts as loading here and as saving in isSaving.
  */
 static boolean isLoading(ContextWrapper ctx)
 {
  PlaylistStatus status = readStatus(ctx);
  
  return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
 }
 
 static boolean isSaving(ContextWrapper ctx)
 {
  PlaylistStatus status = readStatus(ctx);
  
  return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
 }
 
 @Override
 public void onCreate()
 {
  super.onCreate();
  
  // Created here because every broadcast method uses it, and onCreate runs before any intent is
  // handled.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }
 
 @Override
 public void onDestroy()
 {
  // A loader is not cancelled while status is SAVING, so a write in progress continues; otherwise
  // a running loader and a running expander are cancelled when the service is destroyed.
  if ((status != PlaylistStatus.SAVING) && (loader != null) && loader.isRunning())
  {
   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  
  if ((expander != null) && expander.isRunning())
  {
   expander.cancel();
  }
  
  super.onDestroy();
 }
 
 @Override
 protected void onHandleIntent(Intent intent)
 {
  Resources res = null;
  
  if (intent == null) return;
  
  final String action = intent.getAction();
  
  if (ACTION_LOAD.equals(action)) // Load a "serialised" Playlist
  {
   final String filename = intent.getStringExtra(EXTRA_FILENAME);
   // Without the extra the maximum age is one day; buildLoadIntent always passes 0, which disables
   // the check.
   final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
   
   // LOADING is persisted first so isLoading reports true while the file is read.
   setStatus(PlaylistStatus.LOADING);
   
   if ((filename == null) || "".equals(filename))
   {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(filename, null);
    return;
   }

   Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
   
   // Checked after loading so a cancel that arrived during the load wins over any result; the
   // loaded playlist is then discarded and currentPlaylist keeps its old value.
   if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
   {
    setStatus(PlaylistStatus.CANCELLED_LOADING);
    broadcastError(filename, null);
    return;
   }

   if (loadedPlaylist != null)
   {
    if (loadedPlaylist != null)
    {
     // Broadcast that a "serialised" Playlist has been loaded
     
     Intent loadedPlaylistBroadcastIntent = new Intent();
     
     loadedPlaylistBroadcastIntent.setAction(PLAYLIST_LOADED);
     loadedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     // currentPlaylist is replaced only on a successful, fresh, uncancelled load.
     currentPlaylist = loadedPlaylist;
     loadedPlaylistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
     loadedPlaylistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
     
     broadcastManager.sendBroadcast(loadedPlaylistBroadcastIntent);
    }
   }
   else
   {
    // Broadcast that a "serialised" Playlist has not been loaded
    
    Intent loadedPlaylistBroadcastIntent = new Intent();
    
    loadedPlaylistBroadcastIntent.setAction(PLAYLIST_NOT_LOADED);
    loadedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra tells receivers why nothing loaded, such as STALE, NOT_FOUND or
    // ERROR_LOADING.
    loadedPlaylistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    loadedPlaylistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    
    broadcastManager.sendBroadcast(loadedPlaylistBroadcastIntent);
   }
  }
  else if (ACTION_EXPAND.equals(action)) // Expand a "compact" Playlist that's already been loaded
  {
   // Expansion reads currentPlaylist as its compact source; with none, it fails at once with
   // ERROR_EXPANDING.
   setStatus(PlaylistStatus.EXPANDING);

   Playlist compactPlaylist = currentPlaylist;
   
   if (compactPlaylist == null)
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   
   // Kept so the later cancel and error broadcasts can name the compact playlist.
   String compactPlaylistId = compactPlaylist.id;
   // Each resource id defaults to 0 when absent; Resources.getStringArray throws NotFoundException
   // for an id that doesn't exist, so all four extras must be supplied.
   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
   String filename = intent.getStringExtra(EXTRA_FILENAME);
   // Saving needs the flag and a filename other than ""; a null filename passes this test, but
   // savePlaylist then reports ERROR_SAVING.
   boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
   Playlist savedPlaylist = null;

   if (cancelled)
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, compactPlaylist.id);
    return;
   }
   else if (compactPlaylist != null)
   {
    res = this.getResources();
    if (res != null)
    {
     expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
     if (expander != null)
     {
      // The four arrays are passed to expand in this order: files, titles, descriptions, track
      // types.
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] trackTypes = res.getStringArray(trackTypesResId);

      // Copy the details of the compact Playlist to the expander
      expander.sourceKey = compactPlaylist.sourceKey;
      expander.source = compactPlaylist.source;
      expander.sourceUrl = compactPlaylist.sourceUrl;
      expander.flags = compactPlaylist.flags;

      savedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
     }
    }
   }

   // A cancel from onStartCommand during expand() makes the expander report cancelled, and the
   // built playlist is then dropped.
   if ((expander != null) && expander.isCancelled())
   {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, compactPlaylistId);
    return;
   }

   if (savedPlaylist != null)
   {
    setStatus(PlaylistStatus.EXPANDED);
    // AudioService gets the full playlist before currentPlaylist is replaced and PLAYLIST_EXPANDED
    // is sent.
    AudioService.onPlaylistExpanded(savedPlaylist);

    if (savedPlaylist != null)
    {
     // Broadcast that a "compact" Playlist has been expanded

     Intent expandedPlaylistBroadcastIntent = new Intent();

     expandedPlaylistBroadcastIntent.setAction(PLAYLIST_EXPANDED);
     expandedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     currentPlaylist = savedPlaylist;
     expandedPlaylistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);

     broadcastManager.sendBroadcast(expandedPlaylistBroadcastIntent);
    }

    // Saving follows the broadcast, so receivers learn of the expansion before PLAYLIST_SAVED or a
    // save error.
    if (save) savePlaylist(savedPlaylist, filename);
   }
   else
   {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, compactPlaylistId);
   }
  }
  else if (ACTION_SAVE.equals(action)) // Save a "full" Playlist
  {
   // SAVE writes whatever currentPlaylist holds, so a load or expand must have set it first.
   Playlist savedPlaylist = currentPlaylist; 
   String filename = intent.getStringExtra(EXTRA_FILENAME);
   
   setStatus(PlaylistStatus.SAVING);
   
   savePlaylist(savedPlaylist, filename);
  }
  else if (ACTION_CANCEL.equals(action)) // Cancellation is handled in onStartCommand()
  {
  }
 }
 
 /**
  * Runs on the main thread for each start, so a cancel takes effect at once even while
  * onHandleIntent is busy on the worker thread; the cancel intent is still queued by super and
  * reaches the empty ACTION_CANCEL branch.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // Cancel any current loader or expander operation
  
  if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
  {
   // Set before stopSelf so the worker sees it once the current loader or expander step returns.
   cancelled = true;
   
   if (loader != null)
   {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
   
   if (expander != null)
   {
    expander.cancel();
   }
   
   stopSelf();
  }
  
  return(super.onStartCommand(intent, flags, startId));
 }
}
