/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with string-array resources, and saving a playlist to a
 * file. Each job moves a status through setStatus, which also writes it to shared preferences so
 * other components can poll it through readStatus and the is… helpers. Each job ends with a local
 * broadcast carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * handed to AudioService first, then becomes the static current playlist just before its
 * broadcast. Cancel requests are handled in onStartCommand on the main thread by flagging the
 * loader and expander that the worker checks.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571689_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
    	 "com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.";

	private static final String EXTRA_PREFIX =
    	 "com.elravia.new_music_Lalgerino2019.PlaylistManager.";

	/**
	 * Preferences file holding the last job status under the key STATUS; saveStatusPref writes it
	 * and readStatus reads it.
	 */
	private static final String PREFS_NAME =
    	 "com.example.new_music_Lalgerino2019.Audio571689.PlaylistManager";
	
	 static final String ACTION_LOAD =
    	 ACTION_PREFIX + "action.LOAD";
		 
	 static final String ACTION_EXPAND =
    	 ACTION_PREFIX + "action.EXPAND";
		 
	 static final String ACTION_SAVE =
    	 ACTION_PREFIX + "action.SAVE";
		 
	 static final String ACTION_CANCEL =
    	 ACTION_PREFIX + "action.CANCEL";
		 
	 static final String BROADCAST_PLAYLIST_LOADED =
    	 ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	 static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	 ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	 static final String BROADCAST_PLAYLIST_EXPANDED =
    	 ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	 static final String BROADCAST_PLAYLIST_SAVED =
    	 ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	 static final String BROADCAST_ERROR =
    	 ACTION_PREFIX + "broadcast.ERROR";

	 static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID"; 

	 static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	
	 static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	
	 static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	 static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	 static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	 static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	 static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	 /**
	  * A value of 0 or less turns off the staleness check in loadPlaylist; a load intent without
	  * this extra gets one day.
	  */
	 static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * LocalBroadcastManager delivers only to receivers in this process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance; it is assigned only in broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are touched both on the main thread (onStartCommand, onDestroy) and on the
	 * worker thread running onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving; savePlaylist replaces it with a loader wrapping the
	 * playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Max age 0 disables the age check, so the stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent (Context c, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, c, 
			Audio571689_PlaylistManager.class);

	   	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the built playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING, or null
	 * with the status still LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null == loader)
			return result;
		
		// The FileNotFoundException catch must come before the IOException one because it is a
		// subclass; a missing file gives NOT_FOUND, other read failures ERROR_LOADING.
		try {
			
			// Sampled before load, so the age is measured against the moment loading started.
			long nowMillis = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// Returns null, marking a failure as ERROR_LOADING; onHandleIntent then sees the cancel
			// or reports not loaded.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			// With maxAge one day (86,400,000 ms) and loadedAt two days back, age is 172,800,000,
			// which exceeds maxAge, so the result is STALE; a negative age (loadedAt later than
			// now) is stale too.
			long age = nowMillis - loader.loadedAt;
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = loader.build(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before any broadcast and before currentPlaylist changes in
			// broadcastLoaded.
			AudioService.onPlaylistLoaded(result);
			
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when no status was ever written; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
			cw.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Counts expansion as loading, whereas isBusy counts saving and expanding but not loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status ||
			PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status ||
			PlaylistStatus.EXPANDING == status;
	}
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
		
	public Audio571689_PlaylistManager (){
		super("Audio571689_PlaylistManager");
	}
	
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running loader is cancelled unless a save is in progress, because savePlaylist reuses the
	 * loader field for writing; a paused or running expander is cancelled.
	 */
	@Override 
	public void onDestroy() {
	
		if (PlaylistStatus.SAVING != status &&
			null != loader &&
			loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
		if (null != expander && (expander.isPaused() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
    @Override
    protected void onHandleIntent (Intent intent) {
		
		if (null == intent)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
		
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Defaults to one day when the extra is absent; createLoadIntent supplies 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DateUtils.DAY_IN_MILLIS);
			
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAge);
			
			// Checked after loadPlaylist returns because a cancel from onStartCommand can arrive
			// mid-load; it overrides any status loadPlaylist set, and an expander left cancelled
			// by an earlier expansion also counts.
			if (cancelled || 
				(null != loader && loader.isCancelled()) ||
				(null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
			if (null != result) {
				broadcastLoaded(result, filename);
			} else {
				// The not-loaded broadcast carries the status loadPlaylist left, such as STALE or
				// NOT_FOUND, so receivers can tell why.
				broadcastNotLoaded(filename);			
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the shared playlist; its id is kept so error broadcasts can name the
			// playlist that was being expanded.
			Playlist starter = currentPlaylist;
			Playlist result = null;
			
			if (null == starter) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String idToRestore = starter.id;
			
			// Missing ids default to 0, and getStringArray throws Resources.NotFoundException for
			// an id that does not exist.
			int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so a save may be requested;
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
				!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, starter.id);
				return;
			} else if (null != starter) {
				Resources res = getResources();
				if (null != res) {
					expander = new Playlist.PlaylistExpander(starter.id,
						starter.name);
					if (null != expander) {
						String filesString[] = 
							res.getStringArray(filesResId);
						String titlesArray[] =
							res.getStringArray(titlesResId);
						String descriptionsArray[] =
							res.getStringArray(descriptionsResId);
					    String trackTypesArray[] = 
							res.getStringArray(trackTypesResId);
					
						// The expanded playlist inherits the source fields and flags of the
						// playlist it extends.
						expander.sourceKey = starter.sourceKey;
						expander.source = starter.source;
						expander.sourceUrl = starter.sourceUrl;
						expander.flags = starter.flags;
						
						result = expander.expand(
							filesString, 
							titlesArray,
							descriptionsArray,
							trackTypesArray).build();
					}
				}
			}
			
			// A cancelled expansion is reported as CANCELLED_EXPANDING even if a result was built,
			// and this takes precedence over the null-result error.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, idToRestore);
				return;
			}

			if (null == result) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, idToRestore);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService gets the expanded playlist; result becomes current
			// only in broadcastExpanded.
			AudioService.onPlaylistExpanded(result);		
			
			// Receivers get EXPANDED before any SAVED or save error from the optional save that
			// follows.
			broadcastExpanded(result);
			
			if (saveAfterExpanding && null != result)
				savePlaylist(result, filename);
				
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, or with a null or empty filename, the
			// outcome is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
			return;
		}
		
		// The cancel is acted on in onStartCommand; by the time this queued intent is reached, the
		// job it targeted has already finished.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
		
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued behind the running job,
	 * so a cancel reaches the active loader or expander; the cancel intent is still passed to
	 * super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		boolean stopIt = false;
			
		if (null != intent) {
		
			String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
							
				cancelled = true;
				stopIt = true;
				
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
				if (null != expander)
					expander.cancel();
							
			}
			
		}
		
		// stopSelf leads to onDestroy, which again cancels the loader and expander if they are
		// still active.
		if (stopIt)
			stopSelf();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Keeps the in-memory status and the persisted one in step, so readStatus elsewhere sees each
	 * transition.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		saveStatusPref("STATUS", status);
	}
		
	private void savePlaylist(Playlist playlist, String filename) {
	
		// Starts true, so any path that does not finish a save, including bad arguments, ends in
		// ERROR_SAVING with an error broadcast.
		boolean error = true;
		
		if (null != playlist && null != filename && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (null == loader)
				return;

			try {
					loader.save(this, filename);
					error = false;
			} catch(IOException e) {
				e.printStackTrace();
			}
			
		} 
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}
	
    private void saveStatusPref(String key, PlaylistStatus value) {
	
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}		
    }

	private void broadcastSaved (String filename) {		
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastLoaded (Playlist p, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = p;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastNotLoaded (String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which job failed and how; filename and id are added only
		// when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			i.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);		
	}

	private void broadcastExpanded (Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastLoaded, the expanded playlist becomes current before receivers are told.
		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(i);			
	}
	
}
