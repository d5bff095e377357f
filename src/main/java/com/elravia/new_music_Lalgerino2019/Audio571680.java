/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when it must be
 * expanded, loaded or expanded by the Audio571680_PlaylistManager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. The playlist and audioService fields are the
 * shared state that the service connection, the receivers, the buttons and the menus all read and
 * replace. onStart binds the service and registers three local receivers, and onStop undoes both,
 * so any callback that touches audioService has to cope with it being null. Context-menu actions
 * open track info dialogs, share, manage cached downloads, and set a track as ringtone,
 * notification or alarm sound once the settings and storage permissions are granted.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces let PlaylistAdapter call back into this instance for row clicks
 * and row context menus; refreshAdapter passes this activity to the adapter for all three roles,
 * and the transport buttons found in onCreate use onClick.
 */
public class Audio571680 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme matches
	 * "material" to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ThemeLookup themeChecker = new AndromoActivity.ThemeLookup();

	/**
	 * Name of the app-wide preferences file that loadAppPrefs opens; only the repeat and shuffle
	 * modes are kept there, while list position and player state go to the activity-private
	 * preferences from getPreferences.
	 */
	private static final String SharedPreferencesName = "com.example.new_music_Lalgerino2019.AudioActivity";
	/**
	 * One file name is used for every playlist manager request (load, save, expand, and the load
	 * intent nested in the download-and-play PendingIntent), so all of them read and write the
	 * same saved playlist.
	 */
	private static final String PlaylistFileName = "Audio571680_playlist.json";

	/**
	 * Both mode keys store the enum constant's name(), and the loaders turn it back with valueOf,
	 * so renaming a RepeatMode or ShuffleMode constant breaks any value already saved.
	 */
	private static final String RepeatModePreferenceKey = "REPEAT_MODE";
	private static final String ShufflePlaylistPreferenceKey = "PLAYLIST_MODE";
	/**
	 * These three keys live in the activity-private preferences written by saveListPosition;
	 * restoreListPosition reads back only the list index.
	 */
	private static final String ListIndexPreferenceKey = "listIndex";
	private static final String CurrentTrackPreferenceKey = "currentTrack";
	private static final String PlayerStatePreferenceKey = "playerState";

	/**
	 * Keys for the instance-state Bundle; onSaveInstanceState writes them and onCreate reads them
	 * back, so the two methods must keep using the same constants.
	 */
	private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
	private static final String NeedRefreshActionKey = "NeedRefreshAction";
	private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
	private static final String GettingTrackInfoKey = "GettingTrackInfo";
	private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
	private static final String LastBad7HtmlKey = "LastBad7Html";
	private static final String TrackInfoTitleKey = "TrackInfoTitle";
	private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
	private static final String TrackInfoArtistKey = "TrackInfoArtist";
	private static final String TrackInfoYearKey = "TrackInfoYear";
	private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
	private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
	private static final String StatusTextKey = "StatusText";

	/** Context menu groups */
	private static final int MENU_RINGTONE = 1;
	/**
	 * These group ids have two jobs: onItemContextMenu puts the action in the menu item's group
	 * and the list position in its item id, and the values 1 to 3 are reused as permission request
	 * codes that onRequestPermissionsResult switches on.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_CACHED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

	/** Dialog ids */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids belong to showDialog/onCreateDialog, a separate number space from menu groups, so
	 * the shared value 2 with MENU_NOTIFICATION causes no clash.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Indicates whether the activity is being retained across a configuration change. */
	private boolean retainingConfig;

	private static boolean sFirstRun = true;

	/** Playlist manager and playlist status */
	private boolean playlistExpandable;

	/** Should start playing when playlist is established */
	private boolean autoPlayPending;

	/** Action to refresh the list (also used for progress bar) */
	private MenuItem refreshItem;
	/**
	 * True when progress should appear on the refresh action but the menu item did not yet exist;
	 * onCreateOptionsMenu applies it later, and the flag is saved across rotation.
	 */
	private boolean refreshShown;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and removed otherwise.
	 */
	private boolean refreshNeeded;
	/**
	 * The receiver fields double as "is registered" markers: onStart registers only when a field
	 * is null, and onStop unregisters and nulls it, so nothing is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Play track at this offset on startup */
	private int autoPlayTrack = -1;

	/** Reusable toast object. */
	private Toast toast = null;

	/** Colors for playback buttons. */
	private int activeColor = 0xdfffffff;
	/**
	 * Both colours are recomputed by applyToolbarColors; the shuffle and repeat indicators use
	 * inactiveColor when their mode is off and activeColor when it is on.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultColor, and it is then
	 * passed to AppInfo.getName when share text falls back to the app name.
	 */
	int accentColorRes = -1;

	/**
	 * serviceBound becomes true only once onServiceConnected runs, while bindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
	 * point the UI code runs, which is why nearly every use is guarded.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheSession;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/** Permission request pending */
	private int pendingPermRequest = -1;
	/**
	 * Together with pendingPermRequest, remembers which sound type and which track to set while
	 * the user is away on a permission prompt or the system settings screen; -1 in either means
	 * nothing is pending.
	 */
	private int pendingPermTrack = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it lies
	 * outside the 1 to 3 range used as permission request codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private Playlist playlist;
	private TextView titleView;
	private String statusText;
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Blinking current time */
	private boolean blinkVisible = false;
	/**
	 * Each run shows the current-time view if blinkVisible is set and hides it otherwise, then
	 * flips the flag, so repeated runs make the time alternate; startTimeBlink and stopTimeBlink
	 * drive it while playback is paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (null == currentTimeView)
				return;

			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/** Track info dialog */
	View trackInfoView;
	/**
	 * These fields hold the text of the track info dialog so onPrepareDialog can refill it, and
	 * onSaveInstanceState keeps them so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	boolean trackInfoShowing;

	/** Get Track Info task and helpers */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose remote lookup returned Result.none(); isHtmlChanged
	 * compares against it so the same stream is not queried again. volatile makes a write from a
	 * task callback visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Built when the activity is constructed, so posted runnables run on that thread, which lets
	 * task callbacks swap dialogs there.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/** Manage audio service (start/connect). */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the binder's serviceRef; get() may still yield null,
			// and the steps below check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update UI to reflect current state
			updatePlayerView();

			// When the service is already paused on this playlist, as after a rotation, the time
			// display goes back to blinking.
			if (null != audioService && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
				startTimeBlink();

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours; trackIndex is reset
				// to 0 and auto start switched off so the hand-over does not by itself start a
				// track.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(svcPlaylist)) {
					// Once the service's instance is adopted, the current index and playback state
					// the list shows are the service's own, and the adapter below is rebound to
					// that same instance.
					playlist = svcPlaylist;	// sync with the latest playlist state
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}

				// A track number from the launching intent wins over autoPlayPending; both are
				// cleared after use so a later reconnection does not replay. Nothing plays here
				// unless both playlist and audioService are non-null.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators read the modes through getShuffleMode and getRepeatMode, which prefer
			// the saved preferences over the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// After connecting, the service first selects the shared cache file and then merges
			// this screen's own cache file into it, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio571680_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache session is tied to the connection and is dropped when the service
			// disconnects.
			cacheSession = null;
		}
	};

	/** While playing, keep updating the progress */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Started by updatePlayerView; each run copies the service position into the seek bar
			// and the time label, then schedules itself again one second later only while the
			// service is playing, so it stops by itself after a pause or stop.
			if (null == audioService)
				return;

			if (null != seekBar) {
				int position = audioService.getPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else {
					// A position of -1 means the service has no position; SeekBar clamps a
					// negative progress to its minimum, so the bar sits at the start and the label
					// reads 0:00.
					seekBar.setProgress(position);
					text = "0:00";
				}
				setCurrentTimeText(text);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts only reach receivers in this process; the receivers registered in
		// onStart use this same manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio571680_activity_title);

		// Attach the controls if used
		ViewStub contents = (ViewStub) findViewById(R.id.music_controls);
		if (null != contents) {
			contents.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from the
			// music_controls layout instead of overriding it; if inflation returns null the stub
			// is hidden.
			contents.setInflatedId(-1);
			View inflated = contents.inflate();
			if (null == inflated)
				contents.setVisibility(View.GONE);
		}

		// Locate UI widgets
		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton)
			playButton.setOnClickListener(this);
		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (null != stopButton)
			stopButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
			repeatButton.setOnClickListener(this);

		// Set the layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is allowed because item changes do not resize the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == accentColorRes)
			accentColorRes = AppInfo.getDefaultColor(this);

		// ready ends up true when the track info dialog was showing or a lookup was pending before
		// recreation; it is then used to load the saved playlist with no maximum age.
		boolean ready;
		if (null != savedInstanceState) {
			// Get the previous context
			ready = savedInstanceState.getBoolean(ShowingTrackInfoKey);
			trackInfoShowing = ready;
			lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
			if (null != pendingTrackItem)
				ready = true;
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
			statusText = savedInstanceState.getString(StatusTextKey);
			if (null != statusText)
				setTrackTitle(statusText);

			refreshShown = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
			refreshNeeded = savedInstanceState.getBoolean(NeedRefreshActionKey);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
		}
		else
			ready = false;

		// AutoPlayTrack asks to start a given track once the playlist and service are both
		// available; -1 means no autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, a new request is not issued; its result reaches
		// PlaylistManagerReceiver once onStart has registered it.
		if (!Audio571680_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio571680_track_types,
					R.array.Audio571680_track_files);

			// Either start loading the saved playlist, or build it directly from resources
			if (playlistExpandable) {
				// Expandable playlists come back asynchronously, so the refresh action is kept in
				// the menu for them.
				refreshNeeded = true;
				// Skip the cache timeout if track info is showing or pending
				long duration = (!trackInfoShowing && !ready) ? DateUtils.DAY_IN_MILLIS : 0L;
				// The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, for a normal start;
				// with track info pending it is 0.
				startLoadPlaylist(duration);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes; its id is this class's name, the same
				// id expandPlaylist uses, and refreshAdapter shows it at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio571680/playlist_11";
				Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio571680_track_files,
						R.array.Audio571680_track_titles, R.array.Audio571680_track_descriptions,
						R.array.Audio571680_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// A fresh start during a load still works out whether the playlist is expandable so
			// the refresh action is kept; after recreation these values came from the Bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio571680_track_types,
						R.array.Audio571680_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Configuration changed while playlist was being expanded, show the progress bar
			if (Audio571680_PlaylistManager.isExpanding(this)) {
				// If expansion was running across the configuration change, progress is shown
				// again, or deferred through refreshShown until the menu exists.
				updateRefreshMenu();
			}
		}

		// Make the volume controls in this activity apply to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the initial display rotation
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation returns one of the Surface.ROTATION_* constants; -1 stays when no display is
		// returned.
		if (null != d) {
			rotation = d.getRotation();
		}

		// -1 means no palette colour yet, so the colours come from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !bindRequested) {
			// The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running, and the connection callback does the rest.
			bindRequested = true;

			Intent audioIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
			// binding is asynchronous; audioService stays null until onServiceConnected, so the UI
			// shows its idle state meanwhile.
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// One filter per receiver lists every broadcast action it handles; adding a new broadcast
		// means adding its action here as well as in the receiver.
		if (null == audioServiceReceiver) {
			IntentFilter f = new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
			f.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
			f.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
			f.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				broadcastManager.registerReceiver(audioServiceReceiver, f);
		}

		if (null == ringtoneReceiver) {
			IntentFilter f = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
				broadcastManager.registerReceiver(ringtoneReceiver, f);
		}
		if (null == playlistReceiver) {
			IntentFilter f = new IntentFilter(
					"com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
				broadcastManager.registerReceiver(playlistReceiver, f);
		}

		// Update UI to reflect current state
		updatePlayerView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause so that the scroll position and the playlist's playback state and
		// current index reach the activity preferences even if the process is then killed.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists depend on the manager; an EXPANDED status triggers another
		// expansion and returns, while SAVED reloads the saved file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio571680_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		// Save our context
		if (null != pendingTrackItem) {
			outState.putParcelable(GettingTrackInfoKey, pendingTrackItem);
		}
		outState.putString(LastBad7HtmlKey, lastBadHtml);
		outState.putBoolean(ShowingTrackInfoKey, trackInfoShowing);
		// trackInfoView stays null until DIALOG_TRACK_INFO is first created.
		if (trackInfoShowing && null != trackInfoView) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (null != v) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitleKey, trackInfoTitle);
		outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
		outState.putString(TrackInfoArtistKey, trackInfoArtist);
		outState.putString(TrackInfoYearKey, trackInfoYear);
		outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
		outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

		// Save the flag so that Refresh button state will persist rotation
		outState.putBoolean(StartProgressWhenActionReadyKey, refreshShown);

		// Save whether we need to show the Refresh button on the options menu
		outState.putBoolean(NeedRefreshActionKey, refreshNeeded);

		// Save whether playlist is expandable
		outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

		// Save the item status
		outState.putString(StatusTextKey, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only on the retain path of a configuration change; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Cleanup before the activity is destroyed */
	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the worker thread if it is running; clearing the pending
		// fields stops a recreated instance from resuming this lookup.
		if (pendingTask != null) {
			pendingTask.cancel(true);	// may have already finished
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio571680_PlaylistManager.isSaving(this))
			savePlaylistState();

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A requested or completed binding is undone. Clearing bindRequested lets the next
		// onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Don't retain pointers to other views
		titleView = null;
		seekBar = null;

		// Collapses any refresh progress and clears refreshShown, so a restarted screen starts
		// with no progress showing.
		hideRefreshMenu();
	}

	/** Create the action bar and its menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned as an action with its icon, or removed when sharing from the
		// menu is off.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide the share action if not enabled
		if (shareMenuEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (null != actionItem) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != actionItem) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Locate the refresh item in case we need to restart
		if (refreshNeeded) {
			// The refresh item is looked up here because it only exists after inflation;
			// updateRefreshMenu and hideRefreshMenu act on it through this field.
			refreshItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed is applied now that the item is
			// available.
			if (refreshShown)
				updateRefreshMenu();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Called before each display, so the checked sub-items always follow the current modes;
		// SEQUENTIAL checks shuffle_mode_off and anything else shuffle_mode_on.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeItem) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (null != subMenu) {
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (null != item)
					item.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (null != subMenu) {
				int itemId = R.id.repeat_mode_off;
				// ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, and any other
				// mode falls back to repeat_mode_off.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (null != item)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBarColor, int swatchTextColor) {
		// -1 means the palette produced no bar colour, so the control strip keeps its background;
		// the text colour is passed on either way.
		if (-1 != swatchBarColor) {
			toolbarColor = swatchBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatchTextColor);
	}

	private void applyToolbarColors(int swatchTextColor) {
		// With no palette colour, activeColor is the toolbar theme's primary colour, when that
		// theme resolves to a non-zero id; inactiveColor starts equal to it and is replaced by the
		// theme's secondary colour, with activeColor as the fallback argument.
		if (swatchTextColor == -1) {
			// If color swatch failed, fall back to the color assigned to the toolbar
			int id = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.loadTheme(this, id));
			}
		}
		else
			activeColor = swatchTextColor;
		inactiveColor = activeColor;
		int id = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, id), activeColor);
		}

		// Apply active color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView)
			textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Apply inactive color

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		// Unlike the shuffle and repeat indicators, the total-time label is drawn in activeColor.
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView)
			textView.setTextColor(activeColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571680_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Respond to menu options presses */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// handled stays false for the shuffle items, so they also reach
		// super.onOptionsItemSelected; every other case listed here consumes the item.
		switch (item.getItemId()) {
			case R.id.stop:
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			// The menu path passes null as the message, so no toast is shown, unlike the indicator
			// buttons.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Saving the list position first lets refreshAdapter scroll back to it when the
			// expanded playlist arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				Intent share = null;
				// With a current service track, the text is the listening_to string built from its
				// title, unless that title equals the no_track placeholder, followed by a space
				// and the item's URL; for title T and URL U that gives listening_to(T) + " " + U.
				if (null != audioService && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (null != trackTitle && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem item2 = audioService.getCurrentItem();
					if (null != item2) {
						if (item2.hasUrl()) {
							if (text.length() > 0)
								text += " ";
							text += item2.url;
						}
					}
				}
				else if (null != playlist && -1 != playlist.getCurrentIndex()) {
					// Without a service track, the playlist's current item is described instead,
					// but only when the playlist has a current index.
					AudioItem item2 = playlist.getCurrentItem();
					text = buildNowPlayingText(item2);
				}
				// An empty text falls back to listening_to with the app name.
				if (0 == text.length())
					text = getString(R.string.listening_to, AppInfo.getName(this, accentColorRes));
				share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
				break;
			}
			// This screen shows the same "no current track" toast every time.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/** Handle button clicks */
	@Override
	public void onClick(View v) {
		if (null == v)
			return;

		int id = v.getId();
		// Play hands the whole playlist to the service and asks for the playlist's current index,
		// or 0 when there is no playlist.
		if (id == R.id.play) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
						(null != playlist) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (null != audioService)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (null != audioService)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// With the service on this playlist, prev and next are service actions; otherwise they
			// only move the local playlist's current item and redraw the list, and nothing plays.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else {
				if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else {
				if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The indicator toggles between the two modes, and the toast confirms the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Each press moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/** Respond to a list item click. */
	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/** Build string to describe currently playing stream or track */
	private String buildNowPlayingText(AudioItem item) {
		// With a title, tags are added in brackets in the order artist, album, year, separated by
		// commas, and then the URL; for title T, artist A and year Y with no album the text is "T
		// (A, Y)" followed by a space and the URL. Without a title only the URL is used, and the
		// text always goes through the listening_to format.
		String text = "";
		String title = null;
		if (item != null && (item.title != null && item.title.length() > 0)) {
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			final boolean haveArtist = null != artist && artist.length() > 0;
			final boolean haveAlbum = null != album && album.length() > 0;
			final boolean haveYear = null != year && year.length() > 0;

			if (haveArtist || haveAlbum || haveYear) {
				text += " (";
				if (haveArtist) {
					text += artist;
					if (haveAlbum)
						text += ", " + album;
					if (haveYear)
						text += ", " + year;
				}
				else if (haveAlbum) {
					text += album;
					if (haveYear)
						text += ", " + year;
				}
				else if (haveYear)
					text += year;
				text += ")";
			}
			// The URL is appended after a single space only when the item has one.
			if (item.hasUrl()) {
				if (text.length() > 0)
					text += " ";
				text += item.url;
			}
		}
		else if (item != null && (null != (title = item.url) && title.length() > 0)) {
			// A titleless item with a URL is described by its URL alone.
			text = item.url;
		}
		return getString(R.string.listening_to, text);
	}

	/** Provide a context menu for the current list item */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position or when there is no playlist, so the menu stays
		// empty.
		if (null == playlist || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			// The menu item id carries the list position and the group carries the action;
			// onContextItemSelected reads both back.
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry needs a telephony-capable device as well as the enabled flag.
		if (ringtoneEnabled && hasTelephony())
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	/** Respond to a list item context menu selection */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onItemContextMenu; -1 means the item did not
		// come from that menu.
		int position = item.getItemId();
		if (-1 == position) {
			return super.onContextItemSelected(item);
		}

		Intent share = null;
		AudioItem playlistItem;
		switch (item.getGroupId()) {
			// This only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case MENU_TRACK_INFO:
				if (null != playlist && null != (playlistItem = playlist.getItem(position))) {
					pendingTrackItem = playlistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (null != playlist && null != audioCacheService
						&& null != (playlistItem = playlist.getItem(position))) {
					audioCacheService.cancelDownload(playlistItem.url);
				}
				break;
			case MENU_DOWNLOAD_ONLY:
				if (null != playlist && null != (playlistItem = playlist.getItem(position))
						&& playlistItem.canCache()) {
					// Live streams are never downloaded; with no bound cache service, the request
					// goes to AudioCacheService as a DOWNLOAD intent with autoplay off.
					if (!playlistItem.source.isLive()) {
						if (null == audioCacheService) {
							Intent intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", playlistItem.url);
							intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.download(playlistItem.url);
					}
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (null != playlist && null != (playlistItem = playlist.getItem(position))
						&& playlistItem.canCache()) {
					if (!playlistItem.source.isLive()) {

						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras are treated as the same one
						// and would overwrite each other.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = playlistItem.title;

						// When autoplay is true, the cache service will
						// start playing when the download is received
						Intent playIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

						if (null != pl)
							playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
								Audio571680_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty())
							playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
						// A nested PendingIntent for loading the saved playlist file travels with
						// the play request, so whoever later fires the play intent can also reload
						// this playlist.
						Intent loadIntent = Audio571680_PlaylistManager.createLoadIntent(this, PlaylistFileName);
						playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// With flags 0, getService creates or reuses the PendingIntent; a null
						// result is answered below with an error toast and nothing is queued.
						PendingIntent updateIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != updateIntent) {
							if (null != audioCacheService)
								audioCacheService.enqueueDownload(playlistItem.url, false, true, updateIntent);
							else {
								Intent cacheIntent = new Intent(
										"com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
										playlistItem.url);
								cacheIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT",
										updateIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case MENU_PLAY:
			case MENU_PLAY_CACHED:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Only applies when current item is pause-able
				if (null != audioService && null != playlist
						&& playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
					// Pause and stop reach the service only when it holds this playlist and the
					// position can be played.
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_STOP:
				// Only applies to the current item
				if (null != audioService && null != playlist
						&& playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_RESET:
				// Allowed when this is the current item or when this
				// isn't the current playlist
				boolean stopped = false;
				// On this playlist, reset rewinds playback to 0 and clears the cached progress; on
				// another playlist only the cached progress is cleared. The list is redrawn only
				// when one of these happened.
				if (null != audioService && null != playlist) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (null != audioCacheService)
							audioCacheService.setItemProgress(playlist.urlAt(position), 0);
						stopped = true;
					}
					else if (null != audioCacheService) {
						audioCacheService.setItemProgress(playlist.urlAt(position), 0);
						stopped = true;
					}
					if (stopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_DELETE:
				if (null != playlist && null != (playlistItem = playlist.getItem(position))) {
					// With no bound cache service, deletion goes to AudioCacheService as a DELETE
					// intent; otherwise it is called directly.
					if (null == audioCacheService) {
						Intent cacheIntent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", playlistItem.url);
						startService(cacheIntent);
					}
					else
						audioCacheService.deleteCachedFile(playlistItem.url);
				}
				break;
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					// The write-settings permission is checked first; requestRingtoneSet then
					// deals with storage permission, and a missing permission sends the request
					// through requestWriteSettings.
					if (canWriteSettings())
						requestRingtoneSet(MENU_RINGTONE, position);
					else
						requestWriteSettings(MENU_RINGTONE, position);
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestRingtoneSet(MENU_NOTIFICATION, position);
					else
						requestWriteSettings(MENU_NOTIFICATION, position);
				}
				break;
			case MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestRingtoneSet(MENU_ALARM, position);
					else
						requestWriteSettings(MENU_ALARM, position);
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					if (null != playlist) {
						AudioItem item2 = playlist.getItem(position);
						if (null != item2) {
							String text = buildNowPlayingText(item2);
							if (0 == text.length())
								text = getString(R.string.listening_to, AppInfo.getName(this, accentColorRes));
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the selection as handled, even when its conditions skipped
		// the action.
		return true;
	}

	/** Intent/activity result callback */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system settings screen, the saved request is replayed only if writing
		// is now allowed and both pending values are set; if writing is still not allowed, the
		// pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermTrack != -1) {
					requestRingtoneSet(pendingPermRequest, pendingPermTrack);
				}
			}
			else {
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Create a dialog */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is inflated once per dialog creation and kept in trackInfoView, where
				// onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();

				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// removeDialog discards the managed dialog, so the next showDialog builds
						// a new one instead of reusing this instance.
						if (null == pendingTask)
							return;
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});

				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Prepare to show a dialog */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The fields are filled only while trackInfoShowing is set.
			if (!trackInfoShowing || null == trackInfoView)
				return;

			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (null != tv)
				tv.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			// For each of artist, album, year, shoutcast and description, the heading, separator
			// line and text are shown together when the value is non-empty and hidden together
			// otherwise.
			View ah = trackInfoView.findViewById(R.id.artist_heading);
			View al = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != ah)
					ah.setVisibility(View.VISIBLE);
				if (null != al)
					al.setVisibility(View.VISIBLE);
				if (null != tv) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (null != ah)
					ah.setVisibility(View.GONE);
				if (null != al)
					al.setVisibility(View.GONE);
				if (null != tv)
					tv.setVisibility(View.GONE);
			}
			ah = trackInfoView.findViewById(R.id.album_heading);
			al = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != ah)
					ah.setVisibility(View.VISIBLE);
				if (null != al)
					al.setVisibility(View.VISIBLE);
				if (null != tv) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (null != ah)
					ah.setVisibility(View.GONE);
				if (null != al)
					al.setVisibility(View.GONE);
				if (null != tv)
					tv.setVisibility(View.GONE);
			}
			ah = trackInfoView.findViewById(R.id.year_heading);
			al = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != ah)
					ah.setVisibility(View.VISIBLE);
				if (null != al)
					al.setVisibility(View.VISIBLE);
				if (null != tv) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (null != ah)
					ah.setVisibility(View.GONE);
				if (null != al)
					al.setVisibility(View.GONE);
				if (null != tv)
					tv.setVisibility(View.GONE);
			}
			ah = trackInfoView.findViewById(R.id.shoutcast_heading);
			al = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != ah)
					ah.setVisibility(View.VISIBLE);
				if (null != al)
					al.setVisibility(View.VISIBLE);
				if (null != tv) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (null != ah)
					ah.setVisibility(View.GONE);
				if (null != al)
					al.setVisibility(View.GONE);
				if (null != tv)
					tv.setVisibility(View.GONE);
			}
			ah = trackInfoView.findViewById(R.id.description_heading);
			al = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != ah)
					ah.setVisibility(View.VISIBLE);
				if (null != al)
					al.setVisibility(View.VISIBLE);
				if (null != tv) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// The scroll is posted so it runs after the dialog has been laid out; an
						// earlier scrollTo would have no content height to move within.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (null != ah)
					ah.setVisibility(View.GONE);
				if (null != al)
					al.setVisibility(View.GONE);
				if (null != tv)
					tv.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			// With no item, as when a restored dialog lost its request, the dialog is removed in a
			// posted runnable so it runs after the current show finishes.
			if (null == item) {
				if (null != handler)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				return;
			}

			if (item.source.isLive()) {
				// Skip loading if the last attempt for this stream failed
				if (isHtmlChanged(item.url)) {
					// Live streams are queried remotely unless the same URL failed last time, in
					// which case the dialog opens with no remote data.
					pendingTrackItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public final void onFinished(AudioItem found, Result result) {
							// A Result.none() answer records the URL as failed, but the info is
							// still shown.
							if (result == Result.none()) {
								lastBadHtml = item.url;
							}
							showTrackInfo(item, result);
						}

						@Override
						public final void onError(String url, int errorCode) {
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					};
					// pendingTask is kept so onDestroy and the progress dialog's cancel can stop
					// the lookup.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					pendingTask = task;
					task.execute(new String[] { item.url });
				}
				else
					showTrackInfo(item, Result.none());
			}
			else {
				this.pendingTrackItem = item;
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public final void onFinished(final AudioItem info, final Result result) {
						// Local items show their own fields merged with the tags the task read.
						showTrackInfo(item.withTags(info), result);
					}

					@Override
					public final void onError(final String url, final int errorCode) {
						pendingTask = null;
						pendingTrackItem = null;
						if (null != handler)
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						// Asset paths are prefixed with the playlist's folder when it has a
						// non-empty one, so an item "a.mp3" in folder F opens "F/a.mp3".
						String path = item.url;
						String folder = (null != playlist) ? playlist.folder : null;
						if (null != folder && !"".equals(folder))
							path = folder + "/" + path;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e) {
						// openFd throws for missing or compressed assets; the pending state is
						// then cleared and the progress dialog removed.
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrackItem = null;
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				else {
					// Any item that is neither live nor an asset is read as a file path.
					FileInfoTask fileTask = new FileInfoTask(listener);
					pendingTask = fileTask;
					fileTask.execute(new String[] { item.url });
				}
			}
		}
	}

	/* Internal helper methods */

	/** Set track info and show the dialog */
	private void showTrackInfo(final AudioItem item, final Result result) {
		// Pending state is cleared at once, while the dialog swap is posted to the handler's
		// thread.
		pendingTask = null;
		pendingTrackItem = null;
		if (null != handler)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					// A new dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(item.url);
				}
			});
	}

	/** Set the contents of the dialog's text fields */
	private void fillTrackInfo(AudioItem item, Result result) {
		String shoutcast;
		// With a real result, the title becomes the item title, two line separators, then the
		// stream's current title, and the stream section gets five lines: status, current
		// listeners over limit, peak, maximum and bitrate.
		if (null != result && result != Result.none()) {
			String lineSep = System.getProperty("line.separator");
			String shoutcastTitle = result.getTitle();
			if (shoutcastTitle.length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + result.getTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero online value selects the online status text; 0 selects offline.
			String status = getString((result.online != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcast = status + lineSep;
			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
					result.listenerLimit) + lineSep;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from the track's tags, and onPrepareDialog hides those
		// sections that are empty.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}

	private boolean isFileCached(String fileName) {
		// False without a cache service or a file name; otherwise the cache service's path for the
		// name is checked on disk.
		if (null == audioCacheService || null == fileName || 0 == fileName.length())
			return false;
		String filePath = audioCacheService.getFilePath(fileName);
		return new File(filePath).exists();
	}

	private boolean isHtmlChanged(String url) {
		// True for a non-null URL that differs from the last failed one, so a null URL is never
		// queried and only the most recent failure is remembered.
		return null != url && !url.equals(lastBadHtml);
	}

	/** Ask for permission to write settings if not allowed */
	private void requestWriteSettings(final int menuGroupId, final int track) {
		// Save the request for after user grants permission
		pendingPermRequest = menuGroupId;
		// The request is stored before the dialog opens so onActivityResult can replay it after
		// the settings screen returns.
		pendingPermTrack = track;

		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI opens the write-settings page for this app only.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// We didn't get permission
						pendingPermRequest = -1;
						pendingPermTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// We didn't get permission
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener,
				onCancelListener);
	}

	/** Ask for permission to write external storage if not allowed, then set the sound */
	private void requestRingtoneSet(final int menuGroupId, final int track) {

		// Save the request for after user grants permission
		pendingPermRequest = menuGroupId;
		pendingPermTrack = track;

		// Without storage permission, the request is not carried out now; it resumes in
		// onRequestPermissionsResult.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android reports that a rationale should be shown, the explanation dialog comes
			// first and its OK button sends the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored menu group, set just above from
								// menuGroupId.
								ActivityCompat.requestPermissions(Audio571680.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// We didn't get permission
								pendingPermRequest = -1;
								pendingPermTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// We didn't get permission
						pendingPermRequest = -1;
						pendingPermTrack = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogOnClickListener,
						onCancelListener);
			}
			else {
				// The menu group id is used directly as the request code, so
				// onRequestPermissionsResult knows which sound type was asked for.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroupId);
			}
		}
		else {
			// With permission already granted, the sound is set at once and the pending request is
			// cleared.
			switch (menuGroupId) {
				case MENU_RINGTONE:
					startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION:
					startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM:
					startSetRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermTrack = -1;
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener dialogOnClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel; it tells them apart through its which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/* Callback when request for write external storage permission is granted or denied. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu groups passed to requestPermissions; an empty
		// grantResults, as when the request is interrupted, counts as a refusal.
		switch (requestCode) {
			case MENU_RINGTONE:
				// The track comes from pendingPermTrack, since the callback itself carries no
				// track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingPermTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Pass through to super method
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every request code, whether permission was granted or
		// not.
		pendingPermRequest = -1;
		pendingPermTrack = -1;
	}

	/** Carry the service's current track over to a newly loaded playlist and hand it to the service */
	private void syncWithService(Playlist newPlaylist) {
		// Returns without handing anything over when the service or the new playlist is missing.
		if (null == audioService || null == newPlaylist)
			return;
		Playlist svcPlaylist = audioService.getPlaylist();
		if (null != svcPlaylist) {
			Playlist.reset();
			// Carrying the current track over only happens when the service's playlist is not the
			// current local instance and matches the new one.
			if (!svcPlaylist.isSame(playlist)) {
				if (!svcPlaylist.matches(newPlaylist))
					return;
				int index = svcPlaylist.getCurrentIndex();
				// The service's index is trusted only if the item at it is the service's current
				// item; otherwise that item is searched for in the new playlist, first as an item
				// and then by URL. For example, index 4 holding a different track while the
				// current track sits at 7 gives 7.
				if (-1 == index || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (null != current) {
						index = newPlaylist.indexOf(current);
						if (-1 == index)
							index = newPlaylist.indexOfUrl(current.url);
					}
					else
						index = -1;
				}
				// An index of -1 or one past the end leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Whenever the service has a playlist, its playback state is copied, and the service
			// then takes the new playlist with trackIndex reset.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/** Synchronize the Adapter with our playlist */
	private void refreshAdapter() {
		if (null == recyclerView)
			return;
		// The adapter is created on first use and later only given the new playlist, so its
		// listeners and row layout are set once.
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio571680));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		// Scrolling back to the saved position happens before any autoplay.
		restoreListPosition();
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean isSamePl = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is ready, or when it is paused on a
				// different playlist, so a paused track of this playlist is not restarted.
				if (audioService.isReady() || (audioService.isPaused() && !isSamePl))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isSamePl = playlist.matches(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !isSamePl))
					playTrack(0);
			}
			else
				return;
			// Pending autoplay is cleared here even if the conditions above did not play anything;
			// with no service, both requests are kept for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/** Scroll to the saved list position */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			// Without a saved value the list starts at position 0.
			int index = prefs.getInt(ListIndexPreferenceKey, 0);
			if (null != layoutManager)
				layoutManager.scrollToPosition(index);
		}
	}

	/** Save the list position, player state and current track */
	private void saveListPosition() {
		if (null != layoutManager) {
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, NO_POSITION (-1) becomes 0 so the list restores to the
			// top.
			if (firstCompletelyVisible == RecyclerView.NO_POSITION)
				firstCompletelyVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt(ListIndexPreferenceKey, firstCompletelyVisible);
					if (null != playlist) {
						editor.putString(PlayerStatePreferenceKey, playlist.playbackState.name());
						editor.putInt(CurrentTrackPreferenceKey, playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning, so the values are stored by
					// the time the pause finishes.
					editor.commit();
				}
			}
		}
	}

	/** Record the playlist's state in case activity is killed */
	private void savePlaylistState() {
		Intent managerIntent = new Intent("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.SAVE",
				null, this, Audio571680_PlaylistManager.class);
		managerIntent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PlaylistFileName);
		// The playlist travels through the manager's static setCurrentPlaylist rather than in the
		// intent, so it has to be set before the service is started.
		Audio571680_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private boolean isPlayingThisPlaylist() {
		// Being on this playlist means the service's playlist matches the local one; a null local
		// playlist or service always gives false.
		return (null != audioService) && (null != playlist)
				&& playlist.matches(audioService.getPlaylist());
	}

	private void startLoadPlaylist(long duration) {
		Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.LOAD", null,
				this, Audio571680_PlaylistManager.class);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PlaylistFileName);
		// The maximum age is in milliseconds; the answer arrives as PLAYLIST_LOADED, or as
		// PLAYLIST_NOT_LOADED, which in turn starts an expansion.
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
		startService(intent);
	}

	/** Expand the playlist as a background operation */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio571680_PlaylistManager.class);
		// An empty playlist with the same path, id and current modes is handed to the manager,
		// which fills it from the resource arrays named in the extras.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio571680/playlist_11";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio571680_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio571680_track_files);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio571680_track_titles);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio571680_track_descriptions);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio571680_track_types);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", PlaylistFileName);
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the same playlist file.
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays on the refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast hides it.
		updateRefreshMenu();
	}

	/** Set/unset repeat mode and save in app prefs */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

		// The mode goes to the service, the local playlist, the icon and the app preferences, so
		// all of them agree.
		if (null != audioService)
			audioService.setRepeatMode(mode);

		if (null != playlist)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = loadAppPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(RepeatModePreferenceKey, mode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast, which is how the menu path stays silent.
		if (null != msg && msg.length() > 0)
			showToast(msg);
	}

	/** Activate the current repeat mode icon */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int id = R.id.indicator_repeat;
		ImageView imageView = (ImageView) findViewById(id);
		if (null != imageView) {
			int drawableId;
			// OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
			// activeColor, and ALL_TRACKS the plain icon in activeColor.
			switch (mode) {
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
					imageView.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawableId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Get the current repeat mode (saved as string name) */
	private Playlist.RepeatMode getRepeatMode() {
		// Once preferences exist, loadSavedRepeatMode returns OFF when nothing is saved, so the
		// playlist and service fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (null == mode) {
			if (null != playlist)
				mode = playlist.repeatMode;
			else if (null != audioService)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/** Get the saved repeat mode from app prefs */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = loadAppPrefs();
		if (null != prefs) {
			String name = prefs.getString(RepeatModePreferenceKey, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	/** Set/unset shuffle mode and save in app prefs */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

		if (null != playlist) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the local playlist each time; switching back to
			// SEQUENTIAL only changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist pl = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != pl) {
			pl.shuffleMode = mode;
			// The service's playlist is shuffled on its own only when it does not share tracks
			// with the local one, which was already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((null == playlist) || !pl.hasSameTracks(playlist)))
				pl.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = loadAppPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(ShufflePlaylistPreferenceKey, mode.name());
				editor.commit();
			}
		}
		if (null != msg && msg.length() > 0)
			showToast(msg);
	}

	/** Activate the current shuffle mode icon */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int id = R.id.indicator_shuffle;
		ImageButton imageButton = (ImageButton) findViewById(id);
		if (null != imageButton) {
			int drawableId;
			int color;
			switch (mode) {
				case SEQUENTIAL:
					drawableId = R.drawable.ic_shuffle_black_24dp;
					imageButton.setImageDrawable(getResources().getDrawable(drawableId));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the drawable already set and only changes the tint to activeColor.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					drawableId = R.drawable.ic_shuffle_black_24dp;
					imageButton.setImageDrawable(getResources().getDrawable(drawableId));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Get shuffle mode (saved as string name) */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (null == mode) {
			if (null != playlist)
				mode = playlist.shuffleMode;
			else if (null != audioService)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/** Get the saved shuffle mode from app prefs */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = loadAppPrefs();
		if (null != prefs) {
			String name = prefs.getString(ShufflePlaylistPreferenceKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/** Get the app-wide audio preferences */
	private SharedPreferences loadAppPrefs() {

		// MODE_PRIVATE keeps the file to this app; every caller above shares this one file.
		return getSharedPreferences(SharedPreferencesName, MODE_PRIVATE);
	}

	/** Ask AudioService to start playing a track. */
	private void playTrack(int index) {

		// The local current index changes even when the method then returns early for lack of an
		// adapter item or a service.
		if (null != playlist)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		Object item = (null != adapter) ? adapter.getItem(index) : null;
		if (null == item || null == audioService)
			return;

		// The whole playlist is handed over before the play request, and the index goes in the
		// intent extra.
		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", index);
		startService(intent);

		// titleView is cleared so the next setTrackTitle looks the view up again.
		titleView = null;
		// If the service is not bound yet, the play intent is reused to bind it, and the UI update
		// is left to onServiceConnected.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlayerView();
	}

	/** Hand the selected track to SetRingtoneService as ringtone, notification or alarm sound */
	private void startSetRingtone(int trackIndex, final int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and telephony when the type is ringtone; each failure shows a toast and stops.
		if (!isStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the RingtoneManager type are sent to
		// SetRingtoneService, which answers through SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/** Show a custom toast message, creating the Toast if needed */
	private void showToast(String text) {
		if (null == text || 0 == text.length())
			return;

		// A single Toast is reused, so quick successive mode changes replace its text instead of
		// queueing several toasts.
		if (null == toast) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (null != toast) {
			toast.setText(text);
			toast.show();
		}
	}

	/** Get the event name for analytics */
	private static String getEventName() {
		// Always returns "audio_event".
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		return eventName + "_event";
	}

	/**
	 * Its onReceive does nothing for any broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Receive broadcast messages from AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored completely, so this screen's controls
			// react only to its own playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
				String sPlaybackState = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");
				intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw, as does a name that is not a
				// PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sPlaybackState);

				switch (state) {
					case Preparing:
						if (null != audioService)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						// Set progress to zero
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the title unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopTimeBlink();
						String text = statusText;
						if (null != text && !text.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerView();
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// After every state change the list is redrawn so each row shows the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
			else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder, while a stopped
				// service blanks any other text.
				if (null == text || text.length() == 0)
					text = getString(R.string.no_track);
				else if (null != audioService) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
						String s = statusText;
						if (null != s && !s.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
				// An error message replaces the title; an error with no message leaves the title
				// unchanged.
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Receive broadcast messages from SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone results are received but neither changes anything on screen.
			if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Receive broadcast messages from the playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is worked out before the playlist is replaced: true when the service has no
				// playlist or holds one matching the old local playlist.
				boolean isSamePlaylist = null != audioService
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist foundPlaylist = Audio571680_PlaylistManager.getCurrentPlaylist();
				if (null != foundPlaylist) {
					// The manager's playlist replaces the local one but takes the saved repeat and
					// shuffle modes.
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again at once through the manager.
					savePlaylistState();
					// When the service was on the old version of this playlist, it is moved onto
					// the new instance.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerView();
					if (null != audioService && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist; the manager broadcasts when that is done
				expandPlaylist();
			}
			else if ("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except that nothing is saved here, since the expansion
				// request already asked the manager to save, and the refresh progress is hidden
				// even when the manager had no playlist.
				boolean isSamePlaylist = null != audioService
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist foundPlaylist = Audio571680_PlaylistManager.getCurrentPlaylist();
				if (null != foundPlaylist) {
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.example.new_music_Lalgerino2019.Audio571680.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Update the player view and subviews */
	private void updatePlayerView() {

		// The seek bar is looked up again on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Must be same playlist, and audioService is needed for
			// some operations
			if (null == audioService || !isPlayingThisPlaylist()) {
				// With no service, or a service on another playlist, the controls drop back to
				// their idle state and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The seek bar range equals the service's duration, so positions from the service
				// and from user drags share the same units.
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is showing yet or it still
				// reads no_track, so an error message or now-playing text is not overwritten.
				if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getTrackTitle());
				int position = audioService.getPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(text);

				// The progress updater starts again only while the service is playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on each call; only user drags seek, and only while the
			// service is on this playlist, though the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (null != audioService) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}
				}
			});

			// Play or pause visibility finally follows whether the service is playing.
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/** Show the current time */
	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and then cached.
		if (null == currentTimeView)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeView)
			currentTimeView.setText(text);
	}

	/** Show the total time */
	private void setTotalTimeText(String text) {
		if (null == totalTimeView)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (null != totalTimeView)
			totalTimeView.setText(text);
	}

	/** Show the current player state */
	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is not found, so onSaveInstanceState and the
		// state checks still see the latest title.
		statusText = text;
		if (null == titleView)
			titleView = (TextView) findViewById(R.id.track_title);
		if (null != titleView)
			titleView.setText(text);
	}

	/** Start blinking the current time */
	private void startTimeBlink() {
		if (null != timeBlinker)
			timeBlinker.start();
	}

	/** Stop blinking the current time and leave it visible */
	private void stopTimeBlink() {
		// Returns without stopping the blinker when the time view has not been looked up yet.
		if (null == timeBlinker || null == currentTimeView)
			return;
		timeBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/** Reset the player to initial state */
	private void resetProgress() {

		if (null == seekBar)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Activate the current play/pause icons
	 * Pause is shown while playing this playlist, Play otherwise
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause shows only when playing and the service is on this playlist; exactly one of the
		// two buttons is visible.
		boolean pausing = isPlaying && isPlayingThisPlaylist();

		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton) {
			if (pausing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton) {
			if (pausing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no runtime check, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	/** Does the device have telephony? (Some devices don't) */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Get the word for the ringtone e.g. ringtone, alarm, notification */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by startSetRingtone are accepted; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/** Show progress on the refresh action, or remember to do so once it exists */
	private void updateRefreshMenu() {
		// With the item present, its action view is expanded and refreshShown cleared; without it,
		// refreshShown asks onCreateOptionsMenu to do this later.
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshShown = false;
		}
		else
			refreshShown = true;
	}

	/** Hide the progress on the refresh action */
	private void hideRefreshMenu() {
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared in every case, so a pending request made before the menu existed is dropped too.
		refreshShown = false;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Whether the parent screen can be reached depends only on the theme matching "material".
		return themeChecker.matches(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Bring the cache states of the playlist's items in line with the files and the player */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task is executed; doInBackground reads the activity's playlist
		 * and services through it from the worker thread.
		 */
		Audio571680 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Returns false, meaning nothing changed, without a playlist or a cache service.
			if (null == activity.playlist || null == activity.audioCacheService) {
				return false;
			}
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean queueEnabled = CacheSettings.isAutoDownload();
			boolean changed = false;

			if (null != activity.audioService) {
				boolean isSamePl = activity.playlist.matches(activity.audioService.getPlaylist());
				// For another playlist, AudioItem.empty() stands in for the current item, so no
				// row counts as current.
				AudioItem currentItem = isSamePl ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (null == item)
						continue;
					String url = item.url;
					// isCurrent tells the cache markers below whether this row is the track the
					// service is handling.
					boolean isCurrent = item.isSameAs(currentItem);

					// Compare flags and states with actual file presence
					if (activity.audioCacheService.hasItem(url)) {
						// The loop compares each cache record with what is actually on disk.
						CacheItem ci = activity.audioCacheService.getItem(url);
						// A pinned item whose file is gone, or whose cache is disabled, loses its
						// pin.
						if (ci.flagged) {
							// File was pinned and then deleted
							if (!cacheEnabled || !activity.isFileCached(ci.fileName)) {
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							// File was downloaded and then deleted/moved
							if (cacheEnabled && activity.isFileCached(ci.fileName)) {
								// A downloaded item still on disk with caching enabled is pinned;
								// otherwise it goes back to NONE, and both cases count as a
								// change.
								activity.audioCacheService.setItemFlag(url, true);
							}
							else {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// File was queued for download; if queuing is enabled, start the download
						CacheItem.CacheState cs = ci.state;
						// With auto download on, a queued item that can be cached and is not live
						// is downloaded now.
						if (queueEnabled && cs == CacheItem.CacheState.QUEUED) {
							if (item.canCache() && !item.source.isLive()) {
								activity.audioCacheService.download(item.url);
							}
						}
						else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
							// Item is marked as playing but isn't the current item of this playlist
							if (!isSamePl || !isCurrent) {
								// A playing or streaming marker is reset to STOPPED unless the row
								// is the current track of the playlist the service holds.
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Set cache state to match AudioService state
					if (isSamePl && isCurrent) {
						// The current track's marker is set to STREAMING, PLAYING or PAUSED to
						// match the service.
						CacheItem.CacheState cacheState;
						if (activity.audioService.isPlaying()) {
							cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						}
						else {
							// A current track that is neither playing nor paused keeps its marker.
							if (!activity.audioService.isPaused())
								continue;
							cacheState = CacheItem.CacheState.PAUSED;
						}
						activity.audioCacheService.setItemState(url, cacheState);
						changed = true;
					}
				}
			}
			else {
				// With no service, only the pin and downloaded markers are checked against the
				// disk.
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (null == item)
						continue;

					String url = item.url;
					if (activity.audioCacheService.hasItem(url)) {
						CacheItem ci = activity.audioCacheService.getItem(url);
						// A pinned item whose file is still present with caching enabled is left
						// alone; otherwise its pin is removed.
						if (ci.flagged) {
							// File was pinned and then deleted
							if (cacheEnabled && activity.isFileCached(ci.fileName))
								continue;
							activity.audioCacheService.setItemFlag(url, false);
						}
						else {
							// Only DOWNLOADED items are re-examined here, becoming pinned if the
							// file is present and caching enabled, and NONE otherwise.
							if (ci.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							// File was downloaded and then deleted/moved
							if (cacheEnabled && activity.isFileCached(ci.fileName)) {
								activity.audioCacheService.setItemFlag(url, true);
							}
							else {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			// true when any marker changed, telling onPostExecute to redraw the list.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground.
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Cancellation needs no cleanup, because onPostExecute is skipped for a cancelled task.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
}
