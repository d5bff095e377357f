/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and also commits it to shared preferences,
 * so readStatus, isLoading, isExpanding and isSaving can query it from any ContextWrapper. Results
 * and failures go out as local broadcasts that carry the filename, the status name or the playlist
 * id as extras. The last loaded or expanded playlist lives in a static field that expand and save
 * both read, so a successful load must come first. Cancel requests are caught in onStartCommand,
 * before they are queued, so they can interrupt work that is already running.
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

public class Audio571673_PlaylistManager extends IntentService {
	
    /**
     * Shared prefix for the action and broadcast names built below; getPrefix exposes it.
     */
    private static final String PREFIX = "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.";
    static final String PREFERENCES_NAME = "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    private static final int DEFAULT_MAX_AGE_HOURS = 24;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The cast to long happens before multiplying, so the
     * arithmetic is done in long. This value is used only when a load intent lacks the max age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = ((long) DEFAULT_MAX_AGE_HOURS)*60*60*1000;
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    
    /**
     * Volatile because the worker thread writes it, while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String ACTION_SAVE = PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    static final String EXTRA_FILENAME = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String BROADCAST_ERROR = "com.example.new_music_Lalgerino2019.Audio571673.PlaylistManager.broadcast.ERROR";
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist survives this service instance, which IntentService stops once its
     * queue is empty. Expand and save read it, and load and expand replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and polled by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio571673_PlaylistManager() {
        super("Audio571673_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0. loadPlaylist checks staleness only when
     * the max age is above 0, so loads from this intent are never reported as stale.
     */
    static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio571673_PlaylistManager.class);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
		);
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L
		);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. Only a failure, staleness and
	 * the two exceptions set a status here; a cancelled loader leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus loadFailedStatus = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if ((playlistLoader.isCancelled() == true) || (playlistLoader.hasFailed() == true)) {
					if (playlistLoader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with a max age of 86,400,000 and loadedAt 25 hours before now, age is
				// 90,000,000, which gives STALE. A loadedAt later than now gives a negative age,
				// which is also treated as stale.
				long age = now-playlistLoader.loadedAt;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND with no stack trace. Any other IOException
				// becomes ERROR_LOADING.
				loadFailedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadFailedStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadFailedStatus != null) {
				setStatus(loadFailedStatus);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		String statusString;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE) == true) {
				statusString = preferences.getString(STATUS_PREFERENCE,PlaylistStatus.UNKNOWN.name());
				_status = PlaylistStatus.valueOf(statusString);
			}
		}
		return _status;
	}

	public static String getPrefix() {
		return(PREFIX);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Falls through to ERROR_SAVING plus an error broadcast when the playlist is null, the
	 * filename is null or empty, or save throws IOException. Only a completed save returns early
	 * with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if ("".equals(filename) == false) {
					setStatus(PlaylistStatus.SAVING);
					// Wraps the given playlist in a loader, whose save writes it out.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader != null) {
						try {
							playlistLoader.save(this,filename);
							setStatus(PlaylistStatus.SAVED);
							broadcastPlaylistSaved(filename);
							return;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Every status change is also persisted, so code outside this service sees it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		putStatusPreference(
			Audio571673_PlaylistManager.STATUS_PREFERENCE,
			_status
		);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(i);
		return;
	}

	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				Audio571673_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key,value.name());
				// commit writes synchronously, so the stored status is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so receivers can tell which operation failed.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction(Audio571673_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			Audio571673_PlaylistManager.EXTRA_STATUS,
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				Audio571673_PlaylistManager.EXTRA_FILENAME,
				filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
                Audio571673_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		broadcastManager.sendBroadcast(intent);
		return;
	}

	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (Audio571673_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
        return false;
    }

	/**
	 * Treats EXPANDING as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
            return true;
        }else{
            return false;
        }
	}

	/**
	 * Reports true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
            return true;
        }else{
            return false;
        }
    }

	@Override
    public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast helper has a manager before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
    }

	@Override
    public void onDestroy() {
		// The loader is left alone during a save, so the file being written is not cut off when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() == true) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} else if (playlistLoader.isRunning() == true) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whether it is running or paused.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() == true) {
				playlistExpander.cancel();
			} else if (playlistExpander.isPaused() == true) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename,playlistId;
		long maxAgeMillis;
        Playlist playlist = null;
		if (intent != null) {
            // Until the action is matched, filename temporarily holds the action string. It is
            // then overwritten with the filename extra.
            filename = intent.getAction();
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			Resources resources;
			Intent i;
            if (ACTION_LOAD.equals(filename) == true) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                   // Without the extra, loads older than 24 hours are rejected as stale.
                   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null) {
                    if ("".equals(filename) == false) {
						    playlist = loadPlaylist(filename, maxAgeMillis);
                        // A success or not-loaded broadcast is sent only when no cancel has been
                        // seen, either through the flag or through the loader or expander state.
                        // Any cancel drops to CANCELLED_LOADING below.
                        if (cancelled == false) {
                            if ((playlistLoader == null) || (playlistLoader.isCancelled() == false)) {
								
                                if ((playlistExpander == null) || (playlistExpander.isCancelled() == false)) {
                                    if (playlist != null) {
                                        if (playlist != null) {
                                            i = new Intent();
                                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                                            i.addCategory(Intent.CATEGORY_DEFAULT);
                                            loadedPlaylist = playlist;
                                            i.putExtra(EXTRA_FILENAME,filename);
                                                i.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                                            broadcastManager.sendBroadcast(i);
                                        }
                                        return;
                                    }
                                    // The load was not cancelled, but there is no playlist. The
                                    // status set by loadPlaylist (STALE, NOT_FOUND or
                                    // ERROR_LOADING) is sent so receivers know why.
                                    i = new Intent();
                                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.putExtra(EXTRA_STATUS,status.name());
                                    i.putExtra(EXTRA_FILENAME,filename);
                                    broadcastManager.sendBroadcast(i);
                                    return;
                                }
                            }
                        }
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
					
                        return;
                    }
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            } else if (ACTION_EXPAND.equals(filename) == true) {
                Playlist origPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion adds to the playlist from a previous load or expand. With none present
                // it ends in ERROR_EXPANDING with no filename or id.
                origPlaylist = loadedPlaylist;
                if (origPlaylist != null) {
	                    playlistId = origPlaylist.id;
	                    // A missing resource id extra gives 0, which getStringArray rejects with
	                    // Resources.NotFoundException.
	                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns off the save step, because savePlaylist would only
                    // report ERROR_SAVING for it.
                    if ("".equals(filename) == true) {
                        saveAfterExpanding = false;
                    }
                    Playlist expansionPlaylist;
                    String[] files = null;
                    // A cancel that arrived before any expansion work stops here, with the
                    // original playlist's id in the error broadcast.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        expansionPlaylist = null;
                        return;
                    } else if (origPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist addPlaylist;
                                // Copies the source fields and flags so the expanded playlist
                                // keeps them from the original.
                                playlistExpander.sourceKey = origPlaylist.sourceKey;
                                playlistExpander.source = origPlaylist.source;
                                playlistExpander.sourceUrl = origPlaylist.sourceUrl;
                                playlistExpander.flags = origPlaylist.flags;
                                // The four string arrays are fed to the expander, and build
                                // produces the playlist that replaces the original.
                                addPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                expansionPlaylist = addPlaylist;
                            } else {
                                expansionPlaylist = null;
                            }
                        } else {
                            expansionPlaylist = null;
                        }
                    } else {
                        expansionPlaylist = null;
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion is
                    // reported as CANCELLED_EXPANDING and the result is discarded.
                    if ((playlistExpander == null) || (playlistExpander.isCancelled() == false)) {
                        if (expansionPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expansionPlaylist);
                            if (expansionPlaylist != null) {
                                i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later save request writes
                                // the expanded version.
                                loadedPlaylist = expansionPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID,expansionPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED before SAVING and SAVED, or ERROR_SAVING.
                            if (saveAfterExpanding == true) {
                                savePlaylist(expansionPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(filename) == true) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded. A null playlist gives
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(filename) == true) {
                // cancellation is handled in onStartCommand
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = ACTION_CANCEL;
			if (action.equals(intent.getAction()) == true) {
				cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
					playlistExpander.cancel();

				}
				stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
    }
}
