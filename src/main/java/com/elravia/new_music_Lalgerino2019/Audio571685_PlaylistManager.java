/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this application through LocalBroadcastManager. Each
 * step records a PlaylistStatus in a volatile field and also under the key "STATUS" in a private
 * SharedPreferences file. Other components can therefore read the status through getStatus and the
 * isXxx helpers without binding to the service. A playlist that loads or expands successfully
 * becomes the static currentPlaylist, which later expand and save requests work on, so a load or
 * setCurrentPlaylist call has to come first. Cancel requests are caught on the main thread in
 * onStartCommand, which flags the loader and expander and stops the service.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s in a background thread.
 */
public class Audio571685_PlaylistManager extends IntentService {
	
	/**
	 * Action strings that onHandleIntent compares against to pick a branch; ACTION_CANCEL is also
	 * checked earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions sent through the local broadcast manager; ERROR and PLAYLIST_NOT_LOADED carry
	 * EXTRA_STATUS with the status name, so a receiver can tell why the request failed.
	 */
	static final String BROADCAST_ERROR =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys read from request Intents in onHandleIntent or written into result broadcasts.
	 */
	public static final String EXTRA_STATUS =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file where setStatus keeps the last status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME =
		"com.elravia.new_music_Lalgerino2019.Audio571685.PlaylistManager";
	
	/**
	 * Static, so it is shared by successive requests and service instances, and by callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; it makes later loads and expands handled by this service
	 * instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	
	
	public static String getPrefix() {
		return "com.example.new_music_Lalgerino2019.Audio571685.PlaylistManager.";
	}
	
	/**
	 * Persists the {@link PlaylistStatus} to a {@link SharedPreferences} file keyed by the
	 * specified key.
	 * 
	 * @param key
	 * @param status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the status is stored before the worker thread continues
		// and a getStatus call from elsewhere sees it.
		SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Notifies listeners that a {@link Playlist} has been saved to the specified file.
	 * 
	 * @param file
	 */
	private void broadcastPlaylistSaved(String file) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, file);
    	broadcastManager.sendBroadcast(intent);	    	
	}
	
	/**
	 * Notifies listeners that an error has occurred. The Intent carries the name of the
	 * current status and, where given, the name of the file and the playlist id.
	 * 
	 * @param file
	 * @param playlistId
	 */
	private void broadcastError(String file, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the status field as it is at call time, so every caller runs setStatus first to
    	// make the broadcast carry the failure reason.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (file != null)
    		intent.putExtra(EXTRA_FILENAME, file);    	
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);	    	
	}
	
	// ================================ CONSTRUCTOR METHODS ==============================================================================
	
	public Audio571685_PlaylistManager() {
		super("Audio571685_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// The broadcast manager sends the result Intents to receivers within this application.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a save is not flagged as cancelled;
		// otherwise a running loader is marked cancelled and a running or paused expander is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && playlistLoader.isRunning())
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPaused() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	// ================================ PUBLIC ACCESSORS ================================================================================

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; the stored string always comes from
		// status.name(), so valueOf maps it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
			context.
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load Intent without
	 * this extra defaults to one day.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
    	Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio571685_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// ================================ PRIVATE METHODS ==============================================================
	
	/**
	 * Sets {@link #status} and calls {@link #putStatus(String,PlaylistStatus) putStatus} to persist 
	 * it. 
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated before the preferences, so broadcasts that read the field and
		// components that read the preferences both see the new value.
		putStatus("STATUS", status);
	}
	
	/**
	 * Loads the {@link Playlist} stored in the specified file. If {@code maxAgeMillisecs} is
	 * positive and the stored playlist is older than that, nothing is loaded.
	 * 
	 * @param resource
	 * @param maxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String resource, long maxAgeMillisecs) {
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
		// load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		try {
			// Taken before load, so the time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, resource);
			// A cancelled load returns null without changing the status; onHandleIntent then
			// reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// With a max age of 86,400,000 and loadedAt 90,000,000 ms before now, age exceeds the
			// limit, so the playlist is STALE; a negative age (loadedAt after now) is also stale;
			// a max age of 0 or less skips the check.
			long age = now - playlistLoader.loadedAt;
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				// The saved playlist is stale.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.build(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist before onHandleIntent makes it current
			// and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Expands the current playlist...
	 */
	private void expandPlaylist(
		int filesResId,
		int titlesResId,
		int descriptionResId,
		int trackTypesResId,
		String saveAfterExpansion) {			
		// Works on a local copy, so a change to currentPlaylist during expansion does not affect
		// this run.
		Playlist playlist = currentPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = playlist.id;
		Resources resources = null;
		String[] filenames = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;
		Playlist expandedPlaylist = null;
		// A cancel that arrived before this request started stops it before any resources are
		// read.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		} else {
			resources = this.getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander != null) {
					// The four string arrays come from the resource ids in the request, which
					// default to 0 when an extra is absent.
					filenames = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					// Source fields and flags are copied over, so the expanded playlist keeps the
					// origin of the current one.
					playlistExpander.sourceKey = playlist.sourceKey;
					playlistExpander.source = playlist.source;
					playlistExpander.sourceUrl = playlist.sourceUrl;
					playlistExpander.flags = playlist.flags;
					expandedPlaylist =
						playlistExpander.
							expand(filenames, titles, descriptions, trackTypes).
							build();
				}
			}
		}
		// The expander can be cancelled from the main thread during expand, so this check comes
		// before the success branch.
		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);		
			return;
		}
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				// Announce the expanded playlist and make it the current one.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so a receiver that calls getCurrentPlaylist gets
				// the expanded playlist.
				currentPlaylist = expandedPlaylist;
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(intent);
			}
			// An empty string means no save was requested; otherwise the save runs on this same
			// worker thread, and the status moves from EXPANDED to SAVING and then to SAVED or
			// ERROR_SAVING.
			if (!"".equals(saveAfterExpansion))
				savePlaylist(expandedPlaylist, saveAfterExpansion);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	
	/**
	 * Saves a {@link Playlist} in a background thread.
	 * 
	 * @param playlist
	 * @param file
	 */
	private void savePlaylist(Playlist playlist, String file) {
		// A null playlist (nothing loaded yet) or a null or empty file name skips the save and
		// reports ERROR_SAVING, with the file name when one is given.
		if ((playlist != null) && (file != null) && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it out and is stored in the field; onDestroy
			// leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(file,null);	    		
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file,null);	
		}
	}
	
	// ================================ OVERRIDDEN METHODS ===========================================================	
	
	/**
	 * Executed sequentially in a separate worker thread for each start request.
	 * The IntentService stops itself when all requests have been processed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String resource = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 							
				// loadPlaylist is called only when a non-empty file name is given; otherwise the
				// next check reports ERROR_LOADING.
				Playlist playlist = (((resource == null) || "".equals(resource)) ? null : loadPlaylist(resource, maxAgeMillisecs));
				if ((resource == null) || "".equals(resource)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(resource, null);
					return;
				}
				// Checked after the load, so a cancel that arrives mid-load replaces whatever
				// status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) || 
					((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(resource, null);
					return;
				}
				// A non-null playlist means loadPlaylist set FRESH; it is made current before
				// PLAYLIST_LOADED is sent.
				if (playlist != null) {
					if (playlist != null) {
						currentPlaylist = playlist;
			        	Intent retIntent = new Intent();
			        	retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        	retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						retIntent.putExtra(EXTRA_FILENAME, resource);
				        retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(retIntent);	    	
					}
					return;
				}
				// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING, also when open reported a
				// failure.
				Intent retIntent = new Intent();
				retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				retIntent.addCategory(Intent.CATEGORY_DEFAULT);
				retIntent.putExtra(EXTRA_STATUS, status.name());
				retIntent.putExtra(EXTRA_FILENAME, resource);
				broadcastManager.sendBroadcast(retIntent);	    	
			} else if (ACTION_EXPAND.equals(action)) {					
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the flag is true and the file name is not empty; a
				// null name with the flag set still gets passed on, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpansion =
					(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				expandPlaylist(
						filesResId, titlesResId, descriptionsResId, trackTypesResId,
						(saveAfterExpansion ? filename : ""));
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; when none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation from the application is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * A cancel request takes effect here at once, before the worker thread reaches it;
	 * every Intent is still queued for {@link #onHandleIntent}.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	// The flag stays set for this instance, so loads and expands still waiting in the
        	// queue report cancellation.
        	cancelled = true;
    		if (playlistLoader != null)
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (playlistExpander != null)
        		playlistExpander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
