/*
 * An activity that plays a fixed audio playlist through a bound playback service and shows it as a
 * scrolling track list with play, pause, stop, previous, next, seek, shuffle and repeat controls.
 * The playlist is either built directly from resource arrays, or loaded and expanded by a playlist
 * manager service whose results come back as local broadcasts to PlaylistManagerReceiver. Playback
 * changes come back as broadcasts to AudioServiceReceiver, which updates the seek bar, times,
 * title and list. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters, so most UI updates check that audioService and playlist are non-null and that
 * the service holds a playlist matching this one. A track's context menu leads to a track info
 * dialog filled by background tasks, setting the track as a ringtone, notification or alarm sound
 * after permission checks, sharing, and cache download actions.
 */
package com.elravia.new_music_Lalgerino2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elravia.new_music_Lalgerino2019.Playlist.RepeatMode;
import com.elravia.new_music_Lalgerino2019.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, so all of these inputs are routed through the methods of this
 * one class.
 */
public class Audio571689 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	///////////////////////////////////////////////////////////////////////////
	// Constants

	// App internal status
	private static final String PLAYLIST_FILENAME = "Audio571689_playlist.json";
	/**
	 * The cache service selects this file when it connects and then merges in entries from the
	 * legacy file name below.
	 */
	private static final String AUDIOCACHE_FILENAME = "audio_cache.dat";
	private static final String LEGACY_AUDIOCACHE_FILENAME = "Audio571689_cache.dat";

	// Preference keys
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Both mode keys store an enum constant's name(), and the getSaved methods read them back with
	 * valueOf, so a stored value that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// State Keys
	private static final String CURRENT_TRACK_INDEX = "currentTrack";
	/**
	 * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK_INDEX are written by saveListState into this
	 * activity's own preferences rather than the saved-instance bundle, so the scroll position
	 * survives the activity being finished and created again.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";

	// Spinner states
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	// Temporary track data (while loading track info)
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	// Track information dialog contents
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// SavedInstance state Keys
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * These keys save the flags for the refresh spinner and refresh menu item, whether the
	 * playlist is expandable, and the title text, so that onCreate can restore them after
	 * recreation.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Dialog IDs
	private static final int SHOW_TRACK_INFO = 2;
	/**
	 * Dialog IDs passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * runs each time it is shown, which is where the progress dialog starts fetching track info.
	 */
	private static final int PROGRESS_DIALOG = 3;

	// Context menu group IDs
	private static final int ITEM_RINGTONE = 1;
	/**
	 * These are used as context menu group IDs, while each entry's item ID carries the track
	 * position, so onContextItemSelected switches on the group and uses the item ID as the
	 * playlist index.
	 */
	private static final int ITEM_NOTIFICATION = 2;
	private static final int ITEM_ALARM = 3;
	private static final int ITEM_SHARE = 4;
	private static final int ITEM_INFO = 6;
	private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_DOWNLOAD = 12;
	private static final int ITEM_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_PLAY = 14;
	private static final int ITEM_RESUME = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_RESET_PROGRESS = 18;
	private static final int ITEM_DELETE_FILE = 19;

	// Permission request codes
	private static final int SET_RINGTONE_STORAGE = 1;
	/**
	 * The storage request codes double as the pending action type: they are stored in
	 * pendingPermissionRequest, passed to requestPermissions and matched again in
	 * onRequestPermissionsResult. WRITE_SETTINGS_REQUEST is instead an activity-result code for
	 * the system settings screen.
	 */
	private static final int SET_NOTIFICATION_STORAGE = 2;
	private static final int SET_ALARM_STORAGE = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Progress bar handler tick, in ms
	private static final int PROGRESS_TICK_MS = 1000;

	// Maximum age of a saved playlist before it is reloaded
	private static final long ONE_DAY_MS = 86400000L;


	///////////////////////////////////////////////////////////////////////////
	// Class members

	private static boolean showDefaultStatus = true;

	// Parent activity name for incoming VIEW intents coming from external apps
	private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();

	/**
	 * -1 means not yet chosen; onCreate replaces it with the app default, and it is passed to
	 * AppInfo.getName when building fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * Set from a palette colour in onToolbarSwatchReady and painted as the background of the
	 * player controls.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view. It is saved in the bundle, and several places compare it
	 * with the no_track string to decide whether to replace or clear the title.
	 */
	private String statusText;

	// Connection to audio service
	private AudioService audioService;

	/**
	 * The receivers are created and registered in onStart and unregistered and set back to null in
	 * onStop, so a non-null receiver field means it is currently registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again when
	 * it is false.
	 */
	private boolean serviceBound;

	// UI widgets
	private SeekBar seekBar;

	// Pending storage access permission request data
	private int pendingPermissionRequest = -1;
	/**
	 * -1 means no pending action. The track index is kept together with pendingPermissionRequest
	 * while the user answers a permission dialog, and both are reset to -1 on every outcome.
	 */
	private int pendingTrackIndex = -1;

	// Cache state synchronization task
	private CacheSyncTask cacheSyncTask;

	// Player type for next play
	private PlayerType playerType = PlayerType.STREAM;

	// UI text views
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily on first use and then cached.
	 */
	private TextView totalTimeView;
	/**
	 * Setting this to null (done in playTrack and onStop) makes updatePlaybackUi replace the title
	 * with the service's track title on its next run.
	 */
	private TextView trackTitleView;

	/**
	 * The play and pause buttons are toggled so that only one of them is visible, depending on
	 * whether this playlist is playing.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of waiting behind
	 * it.
	 */
	private Toast toast = null;

	// Foreground color for player controls
	private int accentColor = 0xDFFFFFFF;

	// Foreground color for other controls
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Set by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheHelper;

	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
	 * time while a connection is still on its way, and onStop knows an unbind is due even before
	 * onServiceConnected has run.
	 */
	private boolean serviceBindPending;

	// Context menu options
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both the context menu entries added in onItemContextMenu and the matching
	 * actions in onContextItemSelected.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	// Current time blinking while paused
	private boolean timeBlinkHidden = false;

	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity; track
	 * info results are handed back to the UI through it.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed,
	 * and reset to -1, by onServiceConnected or refreshPlaylistView, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog. It is reset to 0 for new info
	 * and restored after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog is up. It is saved in the bundle
	 * so the fetch can restart after recreation, and cleared when the result dialog is shown or
	 * the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it through
	 * this field.
	 */
	TrackInfoTask trackInfoTask;
	// Last bad URL
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. The list is then loaded from a saved file, saved in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the playlist and service are both ready. onCreate sets it
	 * to false, and it is cleared after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange;

	///////////////////////////////////////////////////////////////////////////
	// Playlist view
	protected RecyclerView recyclerView;
	/**
	 * Used to restore and record the list scroll position.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only when the refresh action is kept in the menu; the refresh spinner expands and
	 * collapses this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start requested before the options menu existed, so that
	 * onCreateOptionsMenu can start it once refreshMenuItem is set.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh action; it is true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be visible. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the UI. After onServiceConnected it may be the very same object as the
	 * service's playlist.
	 */
	private Playlist playlist;

	///////////////////////////////////////////////////////////////////////////
	// Service connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service instance comes out of the binder's serviceRef; the following code checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first so they reflect the service's current state before the
			// playlist hand-over below.
			updatePlaybackUi();

			// Blink the current time if this playlist is paused in the service
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlinking();
			}

			// Decides which playlist object the UI and the service share. If the service already
			// holds a non-empty list matching this one, the UI adopts that instance so both sides
			// see one current index and state. If the service holds no list, this list is given to
			// it. If it holds a different non-empty list, nothing is handed over and the controls
			// stay idle.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// Service has this playlist: use its copy in the UI as well
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);

						// The adapter must also switch to the adopted instance, or the list would
						// draw track states from the old object.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// Send the current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}

				// Play initial track (if requested when starting the activity)
				if (autoPlayIndex >= 0) {
					// Auto-play waits for this point because playTrack needs audioService.
					// Clearing both flags here keeps refreshPlaylistView from starting the same
					// track a second time.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs last, because the mode getters may fall back to the service's modes when no
			// playlist is present.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Selects the current cache file and then merges entries from the older file name into
			// it.
			audioCacheService.selectFile(AUDIOCACHE_FILENAME);
			audioCacheService.loadAndMerge(LEGACY_AUDIOCACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Also drops the helper reference, so nothing keeps using the disconnected service
			// through it.
			cacheHelper = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time between visible and invisible, giving a blink while
			// playback is paused; stopTimeBlinking makes it visible again.
			if (currentTimeView != null) {
				if (timeBlinkHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkHidden = !timeBlinkHidden;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once per PROGRESS_TICK_MS and posts itself again
	 * only while the service is playing, so the loop ends by itself on pause or stop.
	 * updatePlaybackUi restarts it when playback resumes.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// A position of -1 means the service has no position yet; the text then falls back to
			// 0:00.
			int time = audioService.getPosition();
			if (time != -1)
			{
				seekBar.setProgress(time);
				setCurrentTimeText(TimeFormatter.format(time));
			}
			else
			{
				seekBar.setProgress(time);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, PROGRESS_TICK_MS);
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Private methods

	private String describeTrack(AudioItem item)
	{
		// Builds share text for a track. With a title, the present tags follow in parentheses:
		// title "Intro" with album "Live" and year "1999" but no artist gives "Intro (Live,
		// 1999)". A URL is appended after a space. Without a title only the URL is used, and a
		// null item leaves the text empty. The result is always wrapped in the listening_to
		// string.
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				title = itemTitle;

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += itemArtist;
						if (hasAlbum) {
							title += ", " + itemAlbum;
						}

						if (hasYear) {
							title += ", " + itemYear;
						}

					} else if (hasAlbum) {

						title += itemAlbum;
						if (hasYear) {
							title += ", " + itemYear;
						}

					} else if (hasYear) {

						title += itemYear;
					}

					title += ")";
				}

				if (item.hasUrl()) {
					if (title.length() > 0)
						title += " ";

					title = title + item.url;
				}

			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					title = item.url;
			}
		}

		return this.getString(R.string.listening_to, title);
	}

	/**
	 * Runs a set-sound action once storage write access exists. The action type and track are
	 * stored first, because the permission answer arrives later in onRequestPermissionsResult
	 * (keyed by the same type code) or through the rationale dialog. When access is already
	 * granted it dispatches straight to setAsSound, then clears the pending values.
	 */
	private void setSoundWithStoragePermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the user must confirm before the system request is
			// made; otherwise the request is made directly, with the type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// Allow -----------------------------
										ActivityCompat.requestPermissions(
												Audio571689.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest
										);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Deny ------------------------------
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Deny ------------------------------
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}

			// Returns without acting; the pending values stay set until the permission result or
			// the dialog answer arrives.
			return;
		}

		switch (type) {
			case SET_RINGTONE_STORAGE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_STORAGE:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_STORAGE:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the interval as its
	 * maximum age. The LOADED and NOT_LOADED replies are handled by PlaylistManagerReceiver, and
	 * NOT_LOADED leads to expandPlaylist. onCreate passes 0 instead of one day while a track info
	 * dialog is being restored.
	 */
	private void loadPlaylistIfStale(long interval) {
		// Saved playlist: check timestamp
		Intent intent = new Intent(
				"com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.action.LOAD",
				null /* uri */,
				this /* context */,
				Audio571689_PlaylistManager.class
		);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);

		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, Result result)
	{
		// Copies a track and its fetched stream info into the fields that onPrepareDialog shows
		// and onSaveInstanceState saves.
		String shoutcastText;
		// Result.none() is compared by identity, so only that shared instance counts as no info.
		if (result != null && result != Result.none())
		{
			// Taken from the system property so the blank line between the track title and the
			// stream title uses the platform line separator.
			final String NL = System.getProperty("line.separator");

			// With a non-empty stream title the dialog title becomes the track title, a blank
			// line, then the stream title; otherwise it is the track title alone.
			this.trackInfoTitle = result.getTitle().length() > 0
					? item.title + NL + NL + result.getTitle()
					: item.title;

			// Stream status section
			shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.listenerLimit)) + NL
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + NL
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + NL
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			this.trackInfoTitle = item.title;
			// An empty string hides the whole stream status section in onPrepareDialog.
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year come from the track's tags; onPrepareDialog hides empty rows.
		this.trackInfoArtist = item.artist;
		this.trackInfoAlbum = item.album;
		this.trackInfoYear = item.year;
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called with the outcome of an info fetch. The task and pending item are cleared first, so
	 * onSaveInstanceState no longer saves a fetch in progress. The dialog switch is then posted to
	 * uiHandler, which runs it after the current call returns, even when that call is
	 * onPrepareDialog of the progress dialog itself.
	 */
	private void showTrackInfoDialog(final AudioItem item, final Result result)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (this.uiHandler == null)
			return;

		this.uiHandler.post(
				new Runnable() {
					@Override
					public final void run() {
						// The progress dialog is removed rather than dismissed, so the next
						// showDialog(PROGRESS_DIALOG) builds it fresh.
						removeDialog(PROGRESS_DIALOG);

						fillTrackInfo(item, result);

						// New info, start at top
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(SHOW_TRACK_INFO);
						// A live stream that gave no info has its URL recorded, so isNewBadHtml
						// returns false next time and onPrepareDialog shows the dialog at once
						// without fetching again.
						if (result == Result.none() && item.source.isLive())
							lastBadHtml = item.url;
					}
				}
		);
	}

	/**
	 * In SHUFFLE mode only the tint changes to the accent colour; every other mode restores the
	 * shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

				case SHUFFLE:
				indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode is set on the UI playlist and on the service's playlist, which may be two objects
	 * or one. The button is updated and the mode persisted. An empty or null message shows no
	 * toast, which is how the menu callers stay silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			// Fix the random history
			if (shuffleMode == ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}

		Playlist audioServicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

		if (audioServicePlaylist != null)
		{
			// The service's list is shuffled only when there is no UI list or hasSameTracks
			// reports a difference from it, so a list that matches the one just shuffled above is
			// not reshuffled in the same call.
			audioServicePlaylist.shuffleMode = shuffleMode;

			// Fix the random history
			if (shuffleMode == ShuffleMode.SHUFFLE &&
					(this.playlist != null ? !audioServicePlaylist.hasSameTracks(this.playlist) : true))
				audioServicePlaylist.shuffle();
		}

		// Update the button graphic
		this.updateShuffleIndicator(shuffleMode);

		// Persist current mode
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
				// commit() writes synchronously, so the getters read the new value straight away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and ends
	 * with the accent tint; OFF and unknown values use the plain icon with the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

				case ONE_TRACK:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;

				case ALL_TRACKS:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the UI playlist, updates the button and persists the
	 * mode name. As with shuffle, a null message means no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);

		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		// Update the button graphic
		this.updateRepeatIndicator(repeatMode);

		// Persist current mode
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so callers must tell OK from Cancel by
		// buttonId. The cancel listener covers back-press or touch-outside dismissal.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when the caller says playback is active and the service's playlist
	 * matches this one. If the service is playing some other activity's list, the play button
	 * stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Toggle the play and pause button visibility
		final boolean isPlayingPlaylist = isPlaying && this.isPlaylistPlaying();

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlayingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlayingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks for the file on disk at the path the service gives for that name.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String uri)
	{
		// True for any non-null URL other than the last one that gave no info; null counts as not
		// new. Example: after a failed fetch for stream X, X gives false and a different stream Y
		// gives true.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used on Android M and later when settings cannot be written. It stores the pending action
	 * and opens the system screen where the user grants this app's package write-settings access;
	 * onActivityResult then checks again and retries the action.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Allow -----------------------------
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Deny ------------------------------
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Deny ------------------------------
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Hands the given playlist to the service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist loaded) {
		// Nothing is handed over without a service or a loaded list.
		if (this.audioService == null || loaded == null) {
			return;
		}

		Playlist mp = this.audioService.getPlaylist();
		if (mp != null) {
			Playlist.reset();
			// When the service is playing some other list (not the same as the UI's), the loaded
			// list is handed over only if it matches that list, and it first takes over the
			// service's current track so playback position is not lost.
			if (!mp.isSame(this.playlist)) {
				if (!mp.matches(loaded)) {
					return;
				}

				// The service list's current index is used only while its item is still the track
				// the service reports. Otherwise the service's current item is looked up in the
				// loaded list, first by item and then by URL, with -1 when there is no item or no
				// match.
				int trackIndex = mp.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(mp.getItem(trackIndex), this.audioService.getCurrentItem())) {
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null) {
						trackIndex = loaded.indexOf(item);
						if (trackIndex == -1) {
							trackIndex = loaded.indexOfUrl(item.url);
						}
					} else {
						trackIndex = -1;
					}
				}

				// The current index is applied only when valid. Example: the service is on track 3
				// and the loaded list has that track at 5; indexOf returns 5 and the loaded list
				// becomes current at 5.
				if (loaded.isValidIndex(trackIndex)) {
					loaded.setCurrentIndex(trackIndex);
				}
			}

			// Copies the service's playback state so the new list draws the same play or pause
			// state.
			loaded.playbackState = this.audioService.getState();
		}

		// trackIndex is reset to 0 after every hand-over here, as at the other setPlaylist calls.
		this.audioService.setPlaylist(loaded);
		this.audioService.trackIndex = 0;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means take the primary colour of the toolbar theme when the theme attribute resolves;
	 * otherwise the colour is used directly. accentColor tints the playback controls and text, and
	 * secondaryColor, derived from the toolbar theme with the accent as fallback, tints the
	 * shuffle and repeat indicators. If -1 is passed and no toolbar theme resolves, the previous
	 * accent is kept.
	 */
	private void applyToolbarTheme(int selectedColor) {
		if (selectedColor == -1) {
			int toolbarThemeIndex = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarThemeIndex != 0) {
				selectedColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, toolbarThemeIndex));
				this.accentColor = selectedColor;
			}
		} else {
			this.accentColor = selectedColor;
		}

		this.secondaryColor = this.accentColor;
		int toolbarThemeIndex = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarThemeIndex != 0) {
			this.secondaryColor = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.loadTheme(this, toolbarThemeIndex), this.accentColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView)this.findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(this.accentColor);
		}

		view = (TextView)this.findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(this.accentColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (TextView)this.findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone, the device has a phone radio. Each failed
	 * check shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
	 * the playlist folder and the sound type.
	 */
	private void setAsSound(int track, int soundOption) {
		if (!isExternalStorageMounted())
		{
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundOption)),
					Toast.LENGTH_LONG
			).show();

			return;
		}
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
			if (item != null)
			{
				if (item.source.isLive())
				{
					Toast.makeText(
							this,
							this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundOption)),
							Toast.LENGTH_LONG
					).show();

					return;
				}

				if (!this.hasCellularRadio() && soundOption == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent dlgIntent = new Intent(this, SetRingtoneService.class);
				dlgIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
				dlgIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				dlgIntent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", soundOption);
				this.startService(dlgIntent);
			}
			else
			{
				int id = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int id = R.string.error_no_playlist;
			Toast.makeText(this, id, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * The UI list's current index is moved first, and the item is read from the adapter. Without
	 * an item or a service the call stops there, leaving only the new current index. Otherwise the
	 * playlist goes to the service and the play action is started with the index as an extra.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem == null) {
			return;
		}

		if (this.audioService == null)
			return;

		this.audioService.setPlaylist(this.playlist);
		this.audioService.trackIndex = 0;
		this.audioService.setAutoStart(false);

		final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);

		this.startService(intent);

		// If not bound to the service, bind now
		this.trackTitleView = null;
		// When not bound, binding with the same play intent makes onServiceConnected refresh the
		// UI later; when bound, the UI is refreshed now.
		if (!this.serviceBound) {
			this.serviceBindPending = true;
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);

		// If already bound, update the state
		} else {
			this.updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts and throws
	 * IllegalArgumentException for anything else. Every caller in this class passes one of the
	 * three supported types.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

			case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}

		if (resId != 0) {
			return this.getString(resId);
		}

		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	private void setTrackTitleText(String title) {
		// statusText is recorded even when the view cannot be found, so saved state and the
		// no_track comparisons still see the latest text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. An empty playlist with the
	 * path, current modes and the class name as id is placed in the manager's static current slot
	 * before the EXPAND intent is sent, and the manager is asked to save after expanding. The
	 * refresh spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.action.EXPAND",
				null /* uri */,
				this.getApplicationContext(),
				Audio571689_PlaylistManager.class
		);

		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Audio571689/playlist_19";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();

		Audio571689_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571689_track_files);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571689_track_titles);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571689_track_descriptions);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571689_track_types);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call, with this activity as the context and both listeners;
	 * later calls only swap the playlist in. The saved scroll position is then restored, and any
	 * requested auto-play runs once both the playlist and the service exist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							this.playlist,
							R.layout.audio_list_row_audio571689
					)
			);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore last scroll position
		restoreListPosition();

		// Auto play the requested track once the playlist is ready
		if (this.playlist == null)
			return;

		if (this.audioService == null)
			return;

		if (this.autoPlayIndex >= 0) {
			final boolean isPlaylistLoaded = this.playlist.matches(this.audioService.getPlaylist());
			// With && binding tighter than ||, this plays when the service is ready, or when it is
			// paused on a list other than this one. A service paused on this same list keeps its
			// track.
			if (this.audioService.isReady() || this.audioService.isPaused() && !isPlaylistLoaded) {
				this.playTrack(this.autoPlayIndex);
			}

			// The requested index is cleared whether or not it played, so it is tried only once.
			this.autoPlayIndex = -1;

		} else if (this.autoPlayPending) {
			final boolean isPlaylistLoaded = this.playlist.matches(this.audioService.getPlaylist());
			if (this.audioService.isReady() || this.audioService.isPaused() && !isPlaylistLoaded) {
				this.playTrack(0);
			}
		} else {
			return;
		}

		// Reached only from the two auto-play branches; with no request the method has already
		// returned.
		this.autoPlayPending = false;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file opened with mode 0 (private); it holds the shuffle and repeat
		// modes.
		return this.getSharedPreferences("com.elravia.new_music_Lalgerino2019.AudioActivity", 0);
	}

	/**
	 * The saved preference wins. Because the lookup supplies OFF as its default, the fallbacks to
	 * the playlist, then the service, then OFF apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = this.getSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = this.getAudioPreferences();
		return preferences != null
				? RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = this.getAudioPreferences();
		return preferences != null
				? ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads the position saved by saveListState from the activity's own preferences, starting at 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null)
		{
			// -1 means no row is fully visible, for example while the list is empty; 0 is stored
			// instead.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);

					// The playback state name and current index are stored only when a playlist
					// exists.
					if(this.playlist != null)
					{
						editor.putString(PLAYER_STATE, this.playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if needed, then puts both the bar and the current time back to zero.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether playing, paused or
	 * stopped, so it acts as the test that the service's events and controls belong to this
	 * screen.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) the write-settings permission is not checked at run time, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a radio; only PHONE_TYPE_NONE means
		// none.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlinking() {
		if (this.timeBlinker != null) {
			this.timeBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		String volState = Environment.getExternalStorageState();
		// Only a fully mounted volume counts; a read-only mount gives a different state and
		// returns false.
		return Environment.MEDIA_MOUNTED.equals(volState);
	}

	/**
	 * If the options menu has not been created yet, the request is remembered in
	 * progressStartPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressStartPending = false;
		} else {
			this.progressStartPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressStartPending = false;
	}

	/**
	 * Redraws all playback controls from the service. When there is no service or the service is
	 * on another list, everything is reset to idle with the no_track title and the list is
	 * redrawn. Otherwise the seek bar range, position, times and title are taken from the service,
	 * the progress ticker is started when playing, and the seek listener is attached.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

		if (this.seekBar == null) {
			return;
		}

		if (this.audioService == null || !this.isPlaylistPlaying()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitleText(getString(R.string.no_track));

			this.stopTimeBlinking();

			// Update the recycler view's track state graphics
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		this.seekBar.setEnabled(true);

		if (this.audioService.hasTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());

			// The service title replaces the current one only when the title view has been reset
			// or nothing meaningful is shown yet, so a title set by a broadcast is not
			// overwritten.
			if (this.trackTitleView == null ||
					this.statusText == null || statusText.equals(getString(R.string.no_track))) {
				this.setTrackTitleText(this.audioService.getTrackTitle());
			}

			int time = this.audioService.getPosition();
			String timeText;
			if (time != -1) {
				this.seekBar.setProgress(time);
				timeText = TimeFormatter.format(time);
			} else {
				this.seekBar.setProgress(0);
				timeText = "0:00";
			}

			this.setCurrentTimeText(timeText);

			int totalTime = this.audioService.getDuration();
			this.setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

			// Each call while playing posts another progress tick, which then reposts itself until
			// playback stops.
			if (this.audioService.isPlaying())
				this.seekBar.postDelayed(this.progressRunnable, PROGRESS_TICK_MS);

		} else {
			this.seekBar.setProgress(0);
		}

		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
				// Only user drags seek, and only when this list is the one playing; programmatic
				// setProgress calls from the ticker do not reach the service.
				if (!byUser)
					return;

				if (audioService == null)
					return;

				if (isPlaylistPlaying())
					audioService.seekTo(progress);

				setCurrentTimeText(TimeFormatter.format(progress));
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent, because the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.action.SAVE",
				null /* uri */,
				this /* context */,
				Audio571689_PlaylistManager.class
		);
		intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio571689_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Does nothing until the current time view has been looked up; otherwise the blinker stops and
	 * the view is left visible.
	 */
	private void stopTimeBlinking() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist adapter callbacks

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		this.playTrack(position);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Builds the menu for one row. Every entry carries the row position as its item ID, and
		// the ringtone entry is offered only on devices with a phone radio.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneAllowed && this.hasCellularRadio()) {
			menu.add(ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationAllowed) {
			menu.add(ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmAllowed) {
			menu.add(ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareAllowed) {
			menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Main overrides

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio571689_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.matches(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, the stored action is retried through the storage
	 * permission step if access was granted, and dropped otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 &&
						this.pendingTrackIndex != -1)
					// Retry the pending operation
					this.setSoundWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts it at the UI list's current
			// index, or 0 without a list.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.trackIndex = 0;

					final Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass()
					);

					int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (this.audioService != null)
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

			} else if (id == R.id.stop) {
				if (this.audioService != null)
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

			} else if (id == R.id.prev) {
				// Previous and next go to the service when this list is playing. Otherwise only
				// the UI list's cursor moves and the rows are redrawn, with no playback started.
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}

			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
				ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
				// mode.
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

					case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

					case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item ID is the track position set in onItemContextMenu; -1 marks entries that did
		// not come from that menu and go to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case ITEM_INFO: {
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					// Only marks the track and shows the progress dialog; onPrepareDialog of that
					// dialog starts the actual info fetch.
					this.pendingTrackItem = audioItem;
					this.showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		}

			case ITEM_RINGTONE:
			if (this.ringtoneAllowed) {
				// Without write-settings access on API 23 and later, the user is sent to the
				// system settings first; otherwise the storage permission step runs directly.
				if (this.canWriteSettings()) {
					this.setSoundWithStoragePermission(SET_RINGTONE_STORAGE, itemId);
				} else {
					this.requestWriteSettingsPermission(SET_RINGTONE_STORAGE, itemId);
				}
			}
			break;

			case ITEM_NOTIFICATION:
			if (this.notificationAllowed) {
				if (this.canWriteSettings()) {
					this.setSoundWithStoragePermission(SET_NOTIFICATION_STORAGE, itemId);
				} else {
					this.requestWriteSettingsPermission(SET_NOTIFICATION_STORAGE, itemId);
				}
			}
			break;

			case ITEM_ALARM:
			if (this.alarmAllowed) {
				if (this.canWriteSettings()) {
					this.setSoundWithStoragePermission(SET_ALARM_STORAGE, itemId);
				} else {
					this.requestWriteSettingsPermission(SET_ALARM_STORAGE, itemId);
				}
			}
			break;

			case ITEM_SHARE:
			if (this.shareAllowed) {
				Intent intent = null;

				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						String playlistTitle = describeTrack(audioItem);
						// Falls back to a listening-to line with the app name when the described
						// track text is empty.
						if (playlistTitle.length() == 0)
							playlistTitle = getString(R.string.listening_to, AppInfo.getName(this, this.themeIndex));

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, playlistTitle);
					} else {
						int messageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					this.startActivity(intent);
				}
			}
			break;

			// Download a single track, then play it ---------------
			case ITEM_DOWNLOAD_AND_PLAY: {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so separate
					// downloads do not reuse one another's pending intent.
					int pIntentId = IdGenerator.next();

					final Playlist playlistOfTrackToDownload = this.playlist;
					final String trackTitle = audioItem.title;

					// The play intent is fired only after the download finishes. It carries the
					// track index, the playlist id, the manager's action prefix and the title, so
					// the service can find and play the track even if this activity is gone by
					// then.
					Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
					if (playlistOfTrackToDownload != null) {
						playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", playlistOfTrackToDownload.id);
					}
					playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX", Audio571689_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", trackTitle);
					}

					// Lets the service load the playlist from the file before playing
					Intent loadIntent = Audio571689_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// Nested PendingIntent for loading the saved playlist file, so the service can
					// reload it before playing.
					playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pIntent1 = PendingIntent.getService(this, pIntentId, playIntent, 0);
					if (pIntent1 != null) {
						// With the cache service bound the download is queued directly; otherwise
						// an AUTOPLAY DOWNLOAD intent with the same pending play intent starts the
						// service.
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(audioItem.url, false, true, pIntent1);

						} else {
							Intent intent2 = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
							intent2.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
							intent2.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pIntent1);
							startService(intent2);
						}

						getEventName();
						this.getActivityTitleForAnalytics();

					} else {
						int messageId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}

			// Download single --------------------------------------
			case ITEM_DOWNLOAD: {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null && audioItem.canCache() && !audioItem.source.isLive()) {
					// The same path as above without autoplay: a DOWNLOAD intent when the cache
					// service is not bound, a direct call when it is.
					if (this.audioCacheService == null) {
						Intent intent1 = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent1.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
						intent1.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
						startService(intent1);
					} else {
						this.audioCacheService.download(audioItem.url);
					}
				}
			}
			break;
		}

			case ITEM_CANCEL_DOWNLOAD: {
			// Cancelling needs the bound cache service; otherwise nothing happens.
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		}

			// Play single track ------------------------------------
			case ITEM_PLAY:
			// Play and resume both restart the track through playTrack.
			case ITEM_RESUME: {
			this.playTrack(itemId);

			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}

			case ITEM_PAUSE: {
			// Pause and stop act only when this list is the service's list and the index can play;
			// the command goes to the service as an intent.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.canPlay(itemId)) {
				this.audioService.trackIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			break;
		}

			case ITEM_STOP: {
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.canPlay(itemId)) {
				this.audioService.trackIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}

			// For the active list, the service also seeks back to 0; in both cases the cache
			// records progress 0 for the track's URL, and the rows are redrawn only when something
			// changed.
			case ITEM_RESET_PROGRESS: {
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
					this.audioService.trackIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
					changed = true;
				}

				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

			// The cached file is deleted through the bound service or, when it is not bound,
			// through a DELETE intent.
			case ITEM_DELETE_FILE: {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					if (this.audioCacheService == null) {
						Intent intent1 = new Intent(
								"com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
						);
						intent1.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem.url);
						this.startService(intent1);
					} else {
						this.audioCacheService.deleteCachedFile(audioItem.url);
					}
				}
			}

			break;
		}

			default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true; unknown groups went to the superclass above.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the player controls, wires the buttons, sets up the list,
		// restores saved dialog and refresh state, reads the auto-play request, then either builds
		// the playlist from resources or asks the manager for it. Audio volume keys are routed to
		// the music stream and the controls are tinted last.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		this.setToolbarTitle(R.string.Audio571689_activity_title);

		// Enable the view with the play, pause, prev, next, seek bar, etc.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music controls layout; setInflatedId(NO_ID) leaves the
		// inflated root with its own ID, and if inflation returns nothing the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeIndex == -1) {
			this.themeIndex = AppInfo.getDefaultColor(this);
		}

		// Restore prior UI state
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending track means the progress dialog was up when the activity was
			// destroyed, so this also counts as restoring track info.
			if (this.pendingTrackItem != null)
				restoringTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT);

			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}

			this.progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check for auto-play of a single track
		Intent intent = this.getIntent();
		if (intent != null){
			// -1 means no auto-play; the track is played once the service connects or the playlist
			// view is refreshed.
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is made here.
		if (!Audio571689_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio571689_track_types,
					R.array.Audio571689_track_files
			);

			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;

				// One day is the normal maximum age of the saved file; 0 is used while a track
				// info dialog is up or being restored.
				long interval = (!this.showingTrackInfo && !restoringTrackInfo) ? ONE_DAY_MS : 0L;
				this.loadPlaylistIfStale(interval);
			}
			else
			{
				// A non-expandable playlist is built straight from the four resource arrays with
				// the current modes and shown right away, without the manager.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.path = "Audio571689/playlist_19";
				expander = expander.withResources(
						this,
						R.array.Audio571689_track_files,
						R.array.Audio571689_track_titles,
						R.array.Audio571689_track_descriptions,
						R.array.Audio571689_track_types
				);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.id = this.getClass().getName();

				this.playlist = expander.build();

				this.refreshPlaylistView();
			}

		} else {
			// After recreation the expandable and refresh flags come from the bundle, so they are
			// only computed here on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio571689_track_types,
						R.array.Audio571689_track_files
				);

				this.refreshNeeded = this.playlistExpandable;
			}

			// If loading file or expanding, start progress animation
			if (Audio571689_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Set the player control colors.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case SHOW_TRACK_INFO: {
				// The inflated view is kept in trackInfoView; OK and cancel both clear
				// showingTrackInfo, so it is not restored after recreation.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case PROGRESS_DIALOG: {
				// An indeterminate spinner shown while info is fetched. Cancelling it stops the
				// task, forgets the pending track and removes the dialog, but only when a task is
				// running.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio571689.this.trackInfoTask != null) {
							Audio571689.this.trackInfoTask.cancel(true);
							Audio571689.this.trackInfoTask = null;
							Audio571689.this.pendingTrackItem = null;
							Audio571689.this.removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon when allowed, and removed from the menu
		// otherwise.
		if (this.showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner start requested
		// before the menu existed is replayed here.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressStartPending) {
				this.startRefreshProgress();
			}

		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running info task and drops the pending track and the service reference
		// before the activity goes away.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		RepeatMode repeatMode;

		// Share text comes from the service's current title and stream URL when the service has a
		// track, else from the UI list's current item via describeTrack, else a listening-to line
		// with the app name.
		if (id == R.id.share) {

			String shareText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getTrackTitle();
				// A title equal to the no_track string is not worth sharing and is skipped.
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
				{
					shareText = this.getString(R.string.listening_to, title);
				}

				// Append any stream address
				AudioItem item1 = this.audioService.getCurrentItem();
				if (item1 != null && item1.hasUrl()) {
					if (shareText.length() > 0)
						shareText += " ";

					shareText += item1.url;
				}
			}

			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem current = this.playlist.getCurrentItem();
				shareText = describeTrack(current);
			}

			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.themeIndex));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			this.startActivity(intent);
			handled = true;

		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;

		} else if (id == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				repeatMode = RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
				handled = true;
			}

		} else if (id == R.id.shuffle_mode_off) {
			// The two shuffle items leave handled false, so the return value for them comes from
			// the superclass.
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);

		} else if (id == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);

		} else if (id == R.id.goto_current_track) {
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
			).show();

			handled = true;

		} else if (id == R.id.refresh) {
			// The list position is saved first so that refreshPlaylistView can scroll back to it
			// once expansion finishes.
			this.saveListState();
			this.expandPlaylist();

			getEventName();
			this.getActivityTitleForAnalytics();

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Records the list position and the playlist state each time the activity leaves the
		// foreground.
		this.saveListState();
		this.retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case SHOW_TRACK_INFO:
			// Fills the info dialog from the fields set by fillTrackInfo. Each optional section's
			// heading, divider and text are shown only when its text is non-empty and hidden
			// (GONE) otherwise, and a missing title shows the track_has_no_title text.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			// Title
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String titleText = this.trackInfoTitle;
				if (titleText == null || titleText.length() == 0)
					titleText = this.getString(R.string.track_has_no_title);

				textView.setText(titleText);
			}

			// Artist (optional)
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}

			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			// Album (optional)
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null)
				{
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}

			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}

			// Year (optional)
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null)
				{
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}

			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}

			// Shoutcast info (optional)
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}

			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}

			// Description (optional)
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted because the dialog has not been laid out yet;
						// scrolling right away would have no content height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}

			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
			break;

			case PROGRESS_DIALOG:
			// With nothing pending, for example after recreation once the fetch had finished, the
			// dialog removes itself on the next handler turn instead of spinning forever.
			if (this.pendingTrackItem == null)
			{
				if (this.uiHandler != null)
				{
					this.uiHandler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(PROGRESS_DIALOG);
								}
							}
					);
				}

				return;
			}

			final AudioItem selected = this.pendingTrackItem;

			// Live streams skip the fetch when their URL last gave no info and show the dialog
			// with no stream status. Otherwise a remote fetch runs and its result goes to
			// showTrackInfoDialog unchanged.
			if (selected.source.isLive())
			{
				if (!this.isNewBadHtml(selected.url))
				{
					this.showTrackInfoDialog(selected, Result.none());
					return;
				}

				// Get stream info
				this.pendingTrackItem = selected;

				// pendingTrackItem stays set while the task runs, so onSaveInstanceState can save
				// it and the fetch restarts after recreation.
				final TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
					@Override
					public void onFinished(AudioItem item, Result result) {
						showTrackInfoDialog(selected, result);
					}
				};

				RemoteInfoTask streamTask = new RemoteInfoTask(streamCallback);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[] {selected.url});
				return;
			}

			this.pendingTrackItem = selected;
			// For files and assets, the tags read by the task are merged into the selected item
			// with withTags before display.
			final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
				@Override
				public void onFinished(AudioItem item, Result result) {
					showTrackInfoDialog(selected.withTags(item), result);
				}
			};

			if (selected.isAsset()) {
				// Asset file
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				this.trackInfoTask = assetTask;

				try
				{
					String src = selected.url;

					// Asset paths are relative to the playlist folder when it is non-empty; for
					// example, folder "music" with url "a.mp3" opens "music/a.mp3".
					String sourceFolder = this.playlist != null ? this.playlist.folder : null;

					if (sourceFolder != null && !"".equals(sourceFolder))
						src = sourceFolder + "/" + src;

					assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(src)});
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// If the asset cannot be opened, the task is dropped and the dialog is shown
					// with no info instead.
					this.trackInfoTask = null;
					this.pendingTrackItem = null;

					if (this.uiHandler != null)
					{
						this.uiHandler.post(
								new Runnable() {
									@Override
									public final void run() {
										showTrackInfoDialog(selected, Result.none());
									}
								}
						);
					}
				}
				return;
			}

			// Anything that is neither live nor an asset is read as a file from its URL.
			FileInfoTask fileTask = new FileInfoTask(callback);
			this.trackInfoTask = fileTask;
			fileTask.execute(new String[] {selected.url});
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the current effective modes; repeat defaults to
		// the OFF entry.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = this.getShuffleMode();

				MenuItem submenuItem = submenu.findItem(
						shuffleMode == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on
				);

				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = this.getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}

				MenuItem submenuItem = submenu.findItem(itemId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The set-sound action runs only when the first result is granted; pending values are
		// cleared in every case, including request codes handed to the superclass.
		switch (requestCode)
		{
			case SET_RINGTONE_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case SET_NOTIFICATION_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case SET_ALARM_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload playlist if expanded
		if (this.playlistExpandable)
		{
			AdManager.resume();

			// On return to an expandable list, the manager's status decides the next step:
			// EXPANDED rebuilds the list, SAVED reloads the saved file if it is older than one
			// day.
			PlaylistStatus status = Audio571689_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(ONE_DAY_MS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark.
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Save track info dialog invocation if pending
		if (this.pendingTrackItem != null) {
			// Saved only while a fetch is pending, and onCreate treats its presence as a track
			// info dialog being restored.
			state.putParcelable(GETTING_TRACK_INFO, this.pendingTrackItem);
		}

		state.putString(LAST_BAD_HTML, this.lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

		// Save track info dialog properties
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// the field's last value is saved.
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		// The refresh and playlist flags are saved so onCreate can restore them without asking the
		// manager again.
		state.putBoolean(START_PROGRESS_WHEN_READY, this.progressStartPending);
		state.putBoolean(NEED_REFRESH_ACTION, this.refreshNeeded);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		state.putString(STATUS_TEXT, this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set the player type
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (!this.serviceBound && !this.serviceBindPending)
		{
			// Binds with a START intent unless already bound or binding; onServiceConnected then
			// adopts or hands over the playlist.
			this.serviceBindPending = true;
			Intent intent = new Intent(
					"com.example.new_music_Lalgerino2019.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to service events
		if (this.audioServiceReceiver == null) {
			// Listens for state, now-playing text, position, track change and error broadcasts
			// from the service through LocalBroadcastManager.
			IntentFilter audioStateChangedFilter = new IntentFilter(
					"com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED"
			);
			audioStateChangedFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioStateChangedFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
			audioStateChangedFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
			audioStateChangedFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
			audioStateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null){
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioStateChangedFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneStateChangedFilter = new IntentFilter(
					"com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET"
			);

			ringtoneStateChangedFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
			ringtoneStateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null){
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneStateChangedFilter);
			}
		}

		// Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
		if (this.playlistManagerReceiver == null) {
			IntentFilter pmFilter = new IntentFilter(
					"com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);

			pmFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null){
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, pmFilter);
			}
		}

		// Set button states
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is still busy with it.
		if (this.playlistExpandable && !Audio571689_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind so it can be destroyed at any time
		if (this.serviceBound || this.serviceBindPending) {
			// Unbinding covers a bind still pending too, and clears both flags so onStart binds
			// again next time.
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}

		// De-register for broadcast intents while we're not visible
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again after the activity
		// returns.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textThemeColor) {
		// -1 means no palette colour; then only the text colour is applied to the controls.
		if (paletteColor != -1) {
			this.toolbarColor = paletteColor;

			LinearLayout audioControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(textThemeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	///////////////////////////////////////////////////////////////////////////
	// Ringtone receiving

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist manager

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Takes the manager's results. LOADED and EXPANDED install the manager's current playlist
		 * with the user's modes and pass it to the service, NOT_LOADED falls back to a full
		 * expansion, and an ERROR_EXPANDING status stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. True when the service exists and
				// either holds no list or holds one matching the old UI list; false with no
				// service or when the service plays another list. Those cases get the new list
				// pushed again below.
				boolean needsServiceSync = !(Audio571689.this.audioService == null ||
						(Audio571689.this.audioService.getPlaylist() != null &&
								!Audio571689.this.audioService.getPlaylist().matches(Audio571689.this.playlist)));

				// Keep the current modes
				RepeatMode repeatMode = Audio571689.this.getRepeatMode();
				// The modes are read before the replacement so the new list keeps the user's
				// current choices rather than its own.
				ShuffleMode shuffleMode = Audio571689.this.getShuffleMode();
				final Playlist loaded = Audio571689_PlaylistManager.getCurrentPlaylist();

				if (loaded == null)
					return;

				Audio571689.this.playlist = loaded;
				Audio571689.this.playlist.repeatMode = repeatMode;
				Audio571689.this.playlist.shuffleMode = shuffleMode;

				Audio571689.this.syncServicePlaylist(Audio571689.this.playlist);
				Audio571689.this.refreshPlaylistView();
				Audio571689.this.updateModeIndicators();
				// After a load the list is saved again through the manager.
				Audio571689.this.savePlaylist();

				if (needsServiceSync) {
					Audio571689.this.audioService.setPlaylist(Audio571689.this.playlist);
					Audio571689.this.audioService.trackIndex = 0;
				}

				Audio571689.this.updatePlaybackUi();

				// Blinking resumes if the service is paused on this list.
				if (Audio571689.this.audioService != null && Audio571689.this.isPlaylistPlaying()
						&& Audio571689.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio571689.this.startTimeBlinking();
				}

			} else if ("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist to parse and create a new list
				Audio571689.this.expandPlaylist();

			} else if ("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsServiceSync = !(Audio571689.this.audioService == null ||
						(Audio571689.this.audioService.getPlaylist() != null &&
								!Audio571689.this.audioService.getPlaylist().matches(Audio571689.this.playlist)));

				RepeatMode repeatMode = Audio571689.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio571689.this.getShuffleMode();
				// Like LOADED but without saving; the spinner is stopped even when no list came
				// back.
				final Playlist loaded = Audio571689_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					Audio571689.this.playlist = loaded;
					Audio571689.this.playlist.repeatMode = repeatMode;
					Audio571689.this.playlist.shuffleMode = shuffleMode;

					Audio571689.this.syncServicePlaylist(Audio571689.this.playlist);
					Audio571689.this.refreshPlaylistView();
					Audio571689.this.updateModeIndicators();

					if (needsServiceSync) {
						Audio571689.this.audioService.setPlaylist(Audio571689.this.playlist);
						Audio571689.this.audioService.trackIndex = 0;
					}
				}

				Audio571689.this.stopRefreshProgress();

			} else if ("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.elravia.new_music_Lalgerino2019.Audio571689.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException on an unknown status name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
						Audio571689.this.stopRefreshProgress();
						break;

						default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Audio service broadcast receiver

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Events are ignored unless the service's list matches this one, so another playlist's
		 * playback does not change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only take actions for the currently-loaded playlist
			if (!Audio571689.this.isPlaylistPlaying()) {
				return;
			}

			if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
				intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or unknown.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing shows the new title and pause button and zeroes the position;
					// Stopped resets to play and clears a shown title; Playing does a full
					// refresh, which restarts the progress ticker; Paused shows play and starts
					// blinking.
					case Preparing:
					if (Audio571689.this.audioService != null) {
						Audio571689.this.setTrackTitleText(Audio571689.this.audioService.getTrackTitle());
					}

					Audio571689.this.updatePlayPauseButtons(true);
					Audio571689.this.stopTimeBlinking();
					if (Audio571689.this.seekBar != null) {
						Audio571689.this.seekBar.setProgress(0);
					}
					Audio571689.this.setCurrentTimeText("0:00");
					break;

					case Stopped:
					Audio571689.this.resetSeekBar();
					Audio571689.this.updatePlayPauseButtons(false);
					Audio571689.this.stopTimeBlinking();

					if (Audio571689.this.statusText != null &&
							!Audio571689.this.statusText.equals(getString(R.string.no_track)))
						Audio571689.this.setTrackTitleText("");
					break;

					case Playing:
					Audio571689.this.updatePlaybackUi();
					Audio571689.this.updatePlayPauseButtons(true);
					Audio571689.this.stopTimeBlinking();
					break;

					case Paused:
					Audio571689.this.updatePlayPauseButtons(false);
					Audio571689.this.startTimeBlinking();
					break;

					default:
					break;
				}

				// Update the recycler view's track state graphics
				RecyclerView.Adapter adapter = Audio571689.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {

				if (Audio571689.this.seekBar != null)
				{
					// The seek position extra defaults to 0 when absent.
					int seekPosition = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
					Audio571689.this.seekBar.setProgress(seekPosition);
					Audio571689.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; when the service is stopped and a real title is still
				// shown, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio571689.this.getString(R.string.no_track);
				} else if (Audio571689.this.audioService != null &&
						Audio571689.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Audio571689.this.statusText != null &&
						!Audio571689.this.statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				Audio571689.this.setTrackTitleText(nowPlayingText);

			} else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title text.
				String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio571689.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Cache loading

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads owner's playlist and services directly
		 * without checking it.
		 */
		Audio571689 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			// Brings the cache records of every track in line with the files on disk and the
			// player. It returns whether any record changed, so onPostExecute knows whether to
			// redraw the list, and it stops early once cancelled.
			Playlist playlist = this.owner.playlist;

			// Update cache data in background task, since there can be many items
			boolean changed = false;

			if (playlist != null && this.owner.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (this.owner.audioService != null) {
					final boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
					// When this list is not the service's, an empty item stands in for the current
					// item, so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.owner.playlist.size();

					for (int index = 0; index < itemCount && !this.isCancelled(); ++index)
					{
						AudioItem audioItem = this.owner.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.url;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						// Fix cache problems
						if (this.owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);

							// A flagged record is unflagged when caching is off or its file is
							// gone. An unflagged DOWNLOADED record is flagged if its file exists
							// with caching on, and reset to NONE otherwise.
							if (cacheItem.flagged) {
								if (!(cachingEnabled && this.owner.cacheFileExists(cacheItem.fileName))) {
									this.owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && this.owner.cacheFileExists(cacheItem.fileName)) {
									this.owner.audioCacheService.setItemFlag(uri, true);
								} else {
									this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// The state checked here is the one read before the fixes above.
							// Queued tracks are downloaded when auto-download is on, and PLAYING
							// or STREAMING records for any track but the current one become
							// STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.canCache() && !audioItem.source.isLive()) {
									this.owner.audioCacheService.download(audioItem.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Mirror the player state for the current track
						if (isCurrentPlaylist && isCurrentItem) {
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as
							// is.
							if (this.owner.audioService.isPlaying()) {
								if (this.owner.audioService.isStreaming()) {
									this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;

							} else if (this.owner.audioService.isPaused()) {
								this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {
					// Only check the cached files
					int itemCount = this.owner.playlist.size();
					// Without the audio service only the flag and DOWNLOADED fixes run; each
					// record that needed one counts as a change.
					for (int index = 0; index < itemCount && !this.isCancelled(); ++index)
					{
						AudioItem audioItem = this.owner.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.url;

						// Fix cache problems
						if (this.owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);

							if (cacheItem.flagged) {
								if (cachingEnabled && this.owner.cacheFileExists(cacheItem.fileName)) {
									continue;
								}

								this.owner.audioCacheService.setItemFlag(uri, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cachingEnabled && this.owner.cacheFileExists(cacheItem.fileName)) {
									this.owner.audioCacheService.setItemFlag(uri, true);
								} else {
									this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}

			} else if (this.owner.playlist != null) {
				AudioCacheService cacheService = this.owner.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;

			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view exists.
			if (!this.isCancelled() && changed && this.owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
