/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Callers build intents (createLoadIntent for loading), and
 * onHandleIntent dispatches on the action to loadPlaylist, savePlaylist or the expand branch. Each
 * of these goes through setStatus, which keeps the status both in a field and in private shared
 * preferences, so readStatus and the isLoading, isSaving and isExpanding checks work from any
 * component. The loaded or expanded playlist is kept in a static field read by getCurrentPlaylist,
 * and a save job writes whatever that field holds. Cancel intents are handled in onStartCommand on
 * the main thread, so they can stop a job already running on the worker thread.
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

public class Audio571687_PlaylistManager extends IntentService {

	/**
	 * Prefix for actions and broadcasts, also returned by getPackagePrefix; extras use the
	 * separate prefix below, so receivers must build names from the matching one.
	 */
	private static final String PACKAGE_PREFIX="com.sampledev.new_music_Lalgerino2019.Audio571687.PlaylistManager.";
	private static final String PACKAGE_PREFIX0="com.sampledev.new_music_Lalgerino2019.PlaylistManager.";
	
	/**
	 * Last playlist loaded or expanded. It is static, so it outlives the service instance, which
	 * IntentService stops once its queue is empty; SAVE_ACTION and EXPAND_ACTION jobs read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String FILENAME_ARG = PACKAGE_PREFIX0+"extra.FILENAME";
	private static final String PLAYLIST_ID_ARG = PACKAGE_PREFIX0+"extra.PLAYLIST_ID";
	private static final String FILES_RESOURCE_ARG = PACKAGE_PREFIX0+"extra.FILES_RES_ID";
	private static final String TITLES_RESOURCE_ARG = PACKAGE_PREFIX0+"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESOURCE_ARG = PACKAGE_PREFIX0+"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ARG = PACKAGE_PREFIX0+"extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS_ARG = PACKAGE_PREFIX0+"extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPanDING_ARG = PACKAGE_PREFIX0+"extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_ARG =  PACKAGE_PREFIX0+"extra.STATUS";
	
	private static final String LOAD_ACTION = PACKAGE_PREFIX+"action.LOAD";
	private static final String SAVE_ACTION = PACKAGE_PREFIX+"action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE_PREFIX+"action.CANCEL";
	private static final String EXPAND_ACTION = PACKAGE_PREFIX+"action.EXPAND";
	private static final String ERROR_BROADCAST = PACKAGE_PREFIX+"broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Preference file that holds the status under STATUS_PREF, so other components can read it
	 * without binding to the service.
	 */
	private static final String PREFERENCES_FILENAME =
            "com.sampledev.new_music_Lalgerino2019"+".Audio571687.PlaylistManager";
	private static final String STATUS_PREF =  "STATUS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the current load or save job, replaced by each one; onStartCommand and onDestroy
	 * set its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * Expander of the current expand job, cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * IntentService needs a no-argument constructor; the superclass uses the given name for its
	 * worker thread.
	 */
	public Audio571687_PlaylistManager(){
		super("Audio571687_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD_ACTION intent for this service with a max age of 0, which loadPlaylist treats
	 * as no age limit, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context,String filename){
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio571687_PlaylistManager.class);
		intent.putExtra(FILENAME_ARG, filename);
		intent.putExtra(MAX_AGE_MILLISECS_ARG, 0L);
		return intent;
	}
	
	/**
	 * Loads the named file and returns the built playlist, or null when the load is cancelled,
	 * fails, is too old or the file is missing; the status set here tells which.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis){
		Playlist p=null;
		store = new Playlist.PlaylistLoader();
		if (store != null){
			try{
				// Taken before loading, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load sets no status here, leaving the LOADING set by onHandleIntent,
				// and returns null.
				if (!store.isCancelled() && !store.hasFailed()){
				    final long ageMillis = now - store.loadedAt;
			        // A max age of zero or less accepts any age. With the 86400000 ms default, a
			        // copy saved two hours ago has age 7200000 and is FRESH; a loadedAt later than
			        // now gives a negative age and is STALE.
			        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)){
					    p = store.build(this);
					    setStatus(PlaylistStatus.FRESH);
					    // AudioService is told about the playlist here, before onHandleIntent
					    // stores it in currentPlaylist and broadcasts it.
					    AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					    p = null;
					}
				} else if (store.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;		
	}
	
	/**
	 * Returns the status last stored by setStatus, or UNKNOWN if none; valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)){
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF,PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	public static String getPackagePrefix(){
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist plist){
		currentPlaylist = plist;
	}
	
	/**
	 * Writes p to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist p,String filename){
		if (p != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(p);
			if (store != null){
				try{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path below, which every other route reaches.
					return;
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(STATUS_PREF,status);
	}
	
	private void broadcastSaved(String filename){
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);      
        broadcastIntent.putExtra(FILENAME_ARG, filename);        
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key,PlaylistStatus status){
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME,MODE_PRIVATE);
		if (settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a readStatus made right
				// after sees the new value.
				editor.commit();
			}
        }		
	}
	
	/**
	 * Sends ERROR_BROADCAST carrying the current status name, so the status must be set before
	 * calling; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename,String playlistId){
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_ARG, status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME_ARG, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_ARG, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);		
	}	

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * These read the stored status rather than the field, so they work without a service instance;
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()  {
		// A running load is marked cancelled unless the status is SAVING, so a save in progress is
		// not cut off; a running or paused expander is cancelled.
		if (status != PlaylistStatus.SAVING && store != null && store.isRunning()){
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPaused())){
			expander.cancel();
		}
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
	        String action = intent.getAction();
            if (LOAD_ACTION.equals(action)){
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(FILENAME_ARG);
			    // A missing extra defaults to 86400000 ms, one day; createLoadIntent always sets
			    // 0.
			    long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_ARG,86400000L);
            	if (filename != null && !"".equals(filename)){
            		Playlist p = loadPlaylist(filename,maxAgeMillis);
            	   	// Cancellation is checked after loading: the cancelled flag, or a loader or
            	   	// expander marked cancelled, turns the result into CANCELLED_LOADING with an
            	   	// error broadcast.
            	   	if (!cancelled &&
            	   		(store == null || !store.isCancelled()) &&
            	   		(expander == null || !expander.isCancelled()))
	                {
	                	if (p != null)
		            	{
	                		if (p != null){
			            		Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Stored before sending, so receivers that call getCurrentPlaylist
			                    // get the new playlist.
			                    setCurrentPlaylist(p);
			                    broadcastIntent.putExtra(FILENAME_ARG, filename);
			                    broadcastIntent.putExtra(PLAYLIST_ID_ARG,p.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
	                		}
		            	}
	                	else {
			            	Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                    
		                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
		                    // ERROR_LOADING, so receivers can tell why nothing loaded.
		                    broadcastIntent.putExtra(STATUS_ARG, status.name());
		                    broadcastIntent.putExtra(FILENAME_ARG, filename);                    
		                    broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename,null);
	                }
            	} else {
            		// A null or empty filename is reported as ERROR_LOADING without touching any
            		// file.
            		setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename,null);
				}
		    } else if (EXPAND_ACTION.equals(action)){
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the current playlist; with none, the job ends at
            	// ERROR_EXPANDING with an error broadcast that has neither filename nor id.
            	Playlist p = getCurrentPlaylist();
            	boolean broadcastExpanded = false;
            	if (p != null){
            		String playlistId = p.id;
		            Resources res = null;
		            int filesResId=0;
		            int titlesResId=0;
		            int descriptionsResId=0;
		            int trackTypesResId=0;
		            String[] files = null;
		            String[] titles = null;
		            String[] descriptions = null;
		            String[] trackTypes = null;
		            String newFilename = null;
		            boolean saveAfterExpanding = false;
		            Playlist expandedPlaylist = null;
				    // Resource ids of four string arrays (files, titles, descriptions, track
				    // types), each 0 when its extra is missing.
				    filesResId = intent.getIntExtra(FILES_RESOURCE_ARG, 0);
				    titlesResId = intent.getIntExtra(TITLES_RESOURCE_ARG, 0);
				    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ARG, 0);
				    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ARG, 0);
			        newFilename = intent.getStringExtra(FILENAME_ARG);
			        // An empty filename disables saving; a null one passes here, but savePlaylist
			        // then rejects it and reports ERROR_SAVING.
			        saveAfterExpanding = !("".equals(newFilename)) && intent.getBooleanExtra(SAVE_AFTER_EXPanDING_ARG, false);
	                // A cancel that arrived before this job ran stops it before any expanding.
	                if (cancelled){
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null,p.id);
	                	return;
	                } else if (p != null && (res = getResources())!= null){
					    //Start expanding the playlist
	            		expander = new Playlist.PlaylistExpander(p.id,p.name);
	    			    if(expander != null){
	    				    files = res.getStringArray(filesResId);
	    				    titles = res.getStringArray(titlesResId);
	    				    descriptions = res.getStringArray(descriptionsResId);
	    				    trackTypes = res.getStringArray(trackTypesResId);
		                    // The new playlist keeps the source fields and flags of the one it
		                    // expands.
		                    expander.sourceKey = p.sourceKey;
	                        expander.source = p.source;
	                        expander.sourceUrl = p.sourceUrl;
	                        expander.flags = p.flags;
	    				    expandedPlaylist = expander.expand(files, titles, descriptions,trackTypes)
	    						               .build();
	    			    }
	    			}
			        // A cancel during expand takes precedence over any result; otherwise a null
			        // result ends at ERROR_EXPANDING.
			        if (expander != null && expander.isCancelled()){
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null,playlistId);
					} else if (expandedPlaylist != null){
			            setStatus(PlaylistStatus.EXPANDED);
			            // AudioService hears of the expanded playlist before it replaces
			            // currentPlaylist and is broadcast.
			            AudioService.onPlaylistExpanded(expandedPlaylist);
			            if (expandedPlaylist != null){
				            Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    setCurrentPlaylist(expandedPlaylist);
		                    broadcastIntent.putExtra(PLAYLIST_ID_ARG,expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                    broadcastExpanded = true;
		            	}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null,playlistId);
			        }
	    			// Saving runs only after the expanded broadcast was sent and saving was
	    			// requested; savePlaylist then sets its own SAVING, SAVED or ERROR_SAVING
	    			// after EXPANDED.
	    			if (broadcastExpanded && saveAfterExpanding){
	    				savePlaylist(expandedPlaylist,newFilename);
	    			}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null,null);
				}
	    	} else if (SAVE_ACTION.equals(action)){
	    	    // savePlaylist sets SAVING again itself; whatever currentPlaylist holds is
	    	    // written, and a null one ends at ERROR_SAVING.
	    	    setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_ARG);
                savePlaylist(Audio571687_PlaylistManager.getCurrentPlaylist(),filename);
            }
	    	else if (CANCEL_ACTION.equals(action)){
	    		// cancelling is handled in onStartCommand
	    	}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		if (intent != null){
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)){
            	cancelled = true;
            	if (store != null){
            		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null){
        			expander.cancel();
        		}
            	stopSelf();            	
            }
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
