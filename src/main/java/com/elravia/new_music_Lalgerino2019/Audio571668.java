/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and controls playback by sending Intents to a bound AudioService. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved through Audio571668_PlaylistManager. The manager's results come back as local
 * broadcasts and are read from its shared playlist slot. onStart binds the service and registers
 * three local receivers, and onStop unbinds and unregisters them, so the screen follows the
 * service's broadcasts only while the activity is started. Shuffle and repeat choices live in
 * SharedPreferences and take priority over the playlist's and the service's values. A per-track
 * context menu offers sharing, tag or stream-status info, and setting the track as ringtone,
 * notification or alarm sound once the needed permissions are granted.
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

import java.io.File;
import java.io.IOException;

public class Audio571668 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean CACHE_ENABLED = true;
	/**
	 * Shared by all instances and built once in the static block; its only use here is
	 * isParentReachable, which asks whether this activity's theme matches "material".
	 */
	private static AndromoActivity.ThemeLookup themeLookup = null;
	static {
		themeLookup = new AndromoActivity.ThemeLookup();
	}

	/**
	 * These three request codes also serve as the pending sound type. setSoundWithPermission and
	 * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's ringtone, notification and
	 * alarm types, so the code returned with a permission result is enough to finish the request.
	 */
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Kept apart from 1 to 3 so onActivityResult can tell the return from the system
	 * write-settings screen apart from a permission request code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Preferences file that holds the shuffle and repeat modes. The list scroll position and
	 * playback checkpoint are not kept here; they go to getPreferences, the activity's own default
	 * file.
	 */
	private static final String PREFS_NAME = "com.example.new_music_Lalgerino2019.AudioActivity";

	private static final String PREFS_LISTINDEX = "listIndex";
	/**
	 * The checkpoint keys store the playlist's playbackState name and its current index; both are
	 * written by saveListPosition.
	 */
	private static final String PREFS_CHECKPOINT = "playerState";
	private static final String PREFS_CHECKPOINT_TRACK = "currentTrack";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	protected LinearLayoutManager layoutManager;

	/**
	 * Set by startRefresh when it runs before the refresh menu item exists. onCreateOptionsMenu
	 * sees the flag and expands the item then, and the flag survives recreation through the saved
	 * state.
	 */
	private boolean progressWhenReady;
	/**
	 * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
	 * item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Flipped on each blinkTimer tick to alternate the current-time text between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * True while the track info dialog (id 2) should be open. It is saved across recreation, and
	 * onPrepareDialog fills that dialog only when the flag is set.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;

	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Starting colours, replaced by applyTheme: primary tints the transport buttons and time
	 * texts, secondary tints the shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * When set, the first track starts as soon as both the playlist and the service are ready.
	 * onCreate clears it, so within this class only autoPlayTrack triggers that path.
	 */
	private boolean playFirstTrack;
	private boolean playlistIsExpandable;
	private boolean retainingInstance;
	/**
	 * -1 means no pending request. setSoundWithPermission and requestWriteSettings store the sound
	 * type (1 to 3) and the list position here so the request can be finished after a permission
	 * dialog or the settings screen returns; every outcome resets both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra. It is played once, after
	 * the service connects or the list is refreshed, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Per-feature switches that onItemContextMenu and onContextItemSelected check; here all start
	 * true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	protected RecyclerView recyclerView;

	/**
	 * serviceConnected is set once onServiceConnected has run and serviceBinding once bindService
	 * has been called. onStart binds only when both are false, and onStop unbinds when either is
	 * true, which keeps binds and unbinds paired.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi audioCacheApi;
	private AudioCacheService audioCacheService;
	private Playlist currentPlaylist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * When present, onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the looper of the thread that builds the activity. Task callbacks post through
	 * it so that dialog changes and track info updates run there.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it and
	 * onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up. A non-null value
	 * in the saved state marks an interrupted fetch.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * URL of the live stream whose last status fetch gave Result.none. isNewHtml then skips a
	 * remote fetch for that same URL. The value is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means unset; onCreate then takes AppInfo.getDefaultColor.
	 */
	int themeColor = -1;
	/**
	 * Mirrors the text last shown as the track title. Code compares it with the no_track string to
	 * decide whether a new title may replace it.
	 */
	private String statusText;

	/**
	 * Returns true when there is no TelephonyManager at all, so only a device that reports
	 * PHONE_TYPE_NONE counts as not a phone. The ringtone menu entry and setSound use this check.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns "audio_event", because "Audio".toLowerCase() yields "audio".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Below API 23 (M) the write-settings permission is granted at install time, so the runtime
	 * check applies only from M on.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571668_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeLookup.matches(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen opened by requestWriteSettings. If
	 * permission is now granted and a request is pending, it resumes through
	 * setSoundWithPermission, which may still ask for storage permission. Otherwise the pending
	 * request is dropped. super is called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist and its trackIndex field is set to 0, but
				// the TRACK_INDEX extra carries the playlist's own current index. For example,
				// with the current index at 4 the play intent carries 4; with no playlist it
				// carries 0.
				audioService.setPlaylist(currentPlaylist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				int currentIndex = 0;
				if (currentPlaylist != null) {
					currentIndex = currentPlaylist.getCurrentIndex();
				}
				intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, it moves the track itself. Otherwise only the
			// playlist's current index moves back and the list is redrawn to show the new
			// selection; no playback starts.
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else if (currentPlaylist != null) {
				// MANUAL is the reason passed to advance for a user-requested skip when the
				// service is not on this playlist; only the highlighted row changes.
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows a toast with the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a tap while in
			// ONE_TRACK selects ALL_TRACKS and toasts repeating_all_songs.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onItemContextMenu adds entries with the list position as item id and the action as group
		// id. A -1 id is left to super, and so is any group not listed below.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId()) {

			case 1: //Ringtone
				// Storage permission is requested only after write-settings access exists. Without
				// it, the user is first sent to the settings screen, and the position is kept in
				// the pending fields until they return.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}
				break;

			case 2: //Notification sound
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case 3: //Alarm
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
					} else {
						requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
					}
				}
				break;

			case 4: //Share
				// The share text comes from getListeningToText for the selected track; if that
				// yields an empty string, a listening_to text with the app name is used instead.
				// No chooser is opened when the playlist or item is missing.
				if (showShareOption) {
					intent = null;
					if (currentPlaylist != null) {
						AudioItem item2 = currentPlaylist.getItem(position);
						if (item2 != null) {
							String text = getListeningToText(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: //Show Track Info
				// Only records the track and shows progress dialog 3; onPrepareDialog(3) then
				// starts the fetch that fills the info dialog.
				if (currentPlaylist != null) {
					AudioItem selected = currentPlaylist.getItem(position);
					if (selected != null) {
						trackInfoItem = selected;
						showDialog(3);
					}
				}
				break;

			case 12: //Cache track
				if (currentPlaylist != null) {
					AudioItem selected = currentPlaylist.getItem(position);
					// Live streams and items that cannot be cached are skipped. The bound cache
					// service is used directly when present; otherwise a DOWNLOAD intent with
					// AUTOPLAY false reaches the cache service through startService.
					if (selected != null && selected.canCache() &&
							!selected.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.url);
						} else {
							intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
									selected.url);
							intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 11: //Download the track and play it when ready
				if (currentPlaylist != null) {
					AudioItem selected = currentPlaylist.getItem(position);
					if (selected != null && selected.canCache() &&
							!selected.source.isLive()) {
						// Builds a PLAY intent for AudioService (position, playlist id, manager
						// prefix, title, and a PendingIntent that reloads
						// "Audio571668_playlist.json") and wraps it in a PendingIntent for the
						// cache service. Each PendingIntent gets a fresh IdGenerator request code
						// because, with flags 0, the platform hands back an existing matching
						// PendingIntent with its old extras when the code and intent match.
						int autoplayRequestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = selected.title;
						Intent playerIntent = new Intent(
							"com.example.new_music_Lalgerino2019.audio.action.PLAY",
							null, this, AudioService.class);
						playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
						playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_ID",
									playlist.id);
						}
						playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
								Audio571668_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio571668_PlaylistManager.createLoadIntent(
								this, "Audio571668_playlist.json");
						playerIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										playlistLoadIntent, 0));
						// pendingPlayer is passed to the bound cache service through
						// enqueueDownload, or as the AUTOPLAY_INTENT extra when the service is not
						// bound.
						PendingIntent pendingPlayer = PendingIntent.getService(this,
								autoplayRequestCode, playerIntent, 0);
						if (pendingPlayer != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selected.url, false, true,
										pendingPlayer);
							} else {
								intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI",
										selected.url);
								intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
								intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pendingPlayer);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 13: //Cancel caching
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem selected = currentPlaylist.getItem(position);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.url);
					}
				}
				break;

			case 14: //Play selected
			// Groups 14 and 15 both start the selected track.
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: //Pause the selected track if it is the current one
				// Acts only when the service is on this playlist and the position can be played.
				// The position itself is not sent; the service pauses or stops whatever it is
				// playing.
				if (audioService != null && currentPlaylist != null) {
					if (currentPlaylist.matches(audioService.getPlaylist()) &&
							currentPlaylist.canPlay(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: //Stop the selected track if it is the current one
				if (audioService != null && currentPlaylist != null) {
					if (currentPlaylist.matches(audioService.getPlaylist()) &&
							currentPlaylist.canPlay(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: //Rewind the selected track and reset its saved progress
				// If this playlist is playing, the service seeks to 0 and the track's saved cache
				// progress is zeroed. Otherwise only the saved progress is zeroed, and only when
				// the cache service is bound. The list is redrawn when either change happened.
				if (audioService != null && currentPlaylist != null) {
					boolean updated = false;
					if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.canPlay(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.urlAt(position), 0);
						}
						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.urlAt(position), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: //Delete cached file
				if (currentPlaylist != null) {
					AudioItem selected = currentPlaylist.getItem(position);
					if (selected != null) {
						if (audioCacheService != null) {
							// Delete goes to the bound cache service, or as a DELETE intent when
							// it is not bound.
							audioCacheService.deleteCachedFile(selected.url);
						} else {
							intent = new Intent("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", selected.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers the three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio571668_activity_title);
		// The stub becomes the music_controls layout. setInflatedId(-1) (View.NO_ID) lets the
		// inflated root keep the id from its own layout, which onToolbarSwatchReady looks up to
		// recolour the bar.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Looked up only after the stub is inflated, since the buttons live in music_controls.
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout is expected to contain R.id.recycler; the list is used without a null check
		// here and later.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getDefaultColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track info, refresh and status state written by onSaveInstanceState. A
		// non-null "GettingTrackInfo" item means a fetch was interrupted, and that changes the
		// load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no track is to start on its own.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// An expandable playlist gets the refresh action and is loaded from its saved file: with
		// maxAge 0 when an info dialog is pending, otherwise 86400000 ms (24 hours). A fixed
		// playlist is built at once from four resource arrays, with the saved modes and the class
		// name as its id, and shown immediately.
		if (!Audio571668_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio571668_track_types, R.array.Audio571668_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio571668/playlist_0";
				Playlist.Builder resourceBuilder = builder.
					withResources(this, R.array.Audio571668_track_files,
						R.array.Audio571668_track_titles,
						R.array.Audio571668_track_descriptions,
						R.array.Audio571668_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running, so the list waits for the manager's LOADED or EXPANDED
			// broadcast. On first creation the expandable flag is recomputed; after recreation the
			// saved flag stands. A running expansion restarts the refresh spinner.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio571668_track_types, R.array.Audio571668_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio571668_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager manager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyTheme take its primary colour from the toolbar theme.
		applyTheme(-1); //Get default theme color
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so a later recreation does
						// not bring the dialog back.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one through onCreateDialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							Audio571668.this.removeDialog(3);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before expanding so that refreshList can restore it
				// when the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Prefers the service's track: the title goes into listening_to unless it is the
				// no_track placeholder, then a space and the item's URL are appended. For example,
				// title Song with URL u gives listening_to formatted with Song, then " u". Without
				// a service track it uses the playlist's current item, and with nothing at all the
				// app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0  &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text += currentItem.url;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = getListeningToText(currentPlaylist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						AppInfo.getName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem selected = currentPlaylist.getItem(position);
			if (selected != null) {
				menu.setHeaderTitle(selected.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Without the flag, or before onCreateDialog has inflated the view, the dialog is
				// left unfilled.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each have a heading, a line
				// and a text. All three are shown when the field is non-empty and set to GONE
				// otherwise, so no empty section takes space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, once the ScrollView has
							// content height to move into; scrollTo before then would have nothing
							// to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				final AudioItem selected = trackInfoItem;
				if (selected != null) {
					// For a live stream whose URL is not the last bad one, RemoteInfoTask fetches
					// the status. Otherwise the info dialog is shown at once with Result.none, so
					// a stream that gave no status is not asked again.
					if (selected.source.isLive()) {
						if (isNewHtml(selected.url)) {
							trackInfoItem = selected;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void onFinished(final AudioItem item, final Result result) {
									showTrackInfo(selected, result);
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{selected.url});
							return;
						} else {
							showTrackInfo(selected, Result.none());
							return;
						}
					} else {
						trackInfoItem = selected;
						// For files, the callback merges the tags the task read into the selected
						// item through withTags before the dialog is filled.
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onFinished(AudioItem item, Result result) {
								showTrackInfo(selected.withTags(item), result);
							}
						};
						if (selected.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							String filePath = selected.url;
							// Assets sit under the playlist folder when one is set. For example,
							// folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
							// folder opens "a.mp3".
							String directory = currentPlaylist != null ? currentPlaylist.folder : null;
							if (directory != null && !"".equals(directory)) {
								filePath = directory + "/" + filePath;
							}
							try {
								AssetFileDescriptor assetFd = getAssets().openFd(filePath);
								task.execute(new AssetFileDescriptor[]{assetFd});
								return;
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Result result = Result.none();
											Audio571668.this.updateTrackInfo(selected, result);
											trackInfoScrollY = 0;
											Audio571668.this.showingTrackInfo = true;
											Audio571668.this.showDialog(2);
										}
									});
								}
								return;
							}
						}
						// Tracks that are neither live nor assets are read by FileInfoTask from
						// their URL.
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{selected.url});
						return;
					}
				}
				// With no selected track, the progress dialog is removed through a posted
				// runnable, so removal happens after the current showDialog call has finished.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem = submenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = submenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus =
				Audio571668_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle svedInstanceState) {
		super.onRestoreInstanceState(svedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog shows; otherwise the key is
		// left out and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.example.new_music_Lalgerino2019.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");
			filter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Audio571668_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next setTrackTitle and updateControls look them up
		// again. A null seekBar also ends the progressRunnable loop.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchLight, int swatchDark) {
		if (swatchLight != -1) {
			toolbarColor = swatchLight;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(swatchDark);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service is on this
	 * playlist; all broadcasts are dropped otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			} else if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for a null or unknown name.
				String stateString = intent.getStringExtra(
					"com.example.new_music_Lalgerino2019.extra.STATE");
				intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and zeroes the position.
					// Stopped clears the title unless it is already the no_track placeholder.
					// Playing redraws all controls. Paused starts the time blink. Every state
					// change redraws the list.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updateControls sets from the service's duration.
					int position = intent.getIntExtra(
						"com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A real text is blanked while the
				// service is stopped and a non-placeholder title shows, which keeps a stopped
				// track's title from coming back.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMessage = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlists that Audio571668_PlaylistManager finished loading or expanding, runs an
	 * expansion when loading fails, and stops the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is worked out before currentPlaylist is replaced, so it compares the
				// service with the old list. A service with no playlist counts as playing this
				// one.
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list replaces currentPlaylist and gets the saved modes, not the ones
				// stored with it. It is then synced with the service, shown, saved back, and
				// handed to the service when that was playing this list.
				Playlist playlist = Audio571668_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylistState(currentPlaylist);
					refreshList();
					refreshIndicators();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}
					updateControls();
					// After the controls are redrawn the blink is restarted, because the service
					// may have been paused before this list was loaded.
					if (audioService != null && isPlayingCurrent() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the list is rebuilt from resources through an expansion,
				// whose result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, without the save and control redraw. The spinner
				// stops even when the manager has no shared playlist.
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio571668_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylistState(currentPlaylist);
					refreshList();
					refreshIndicators();
					if (playing) {
						audioService.setPlaylist(currentPlaylist);
						audioService.trackIndex = 0;
					}
				}
				stopRefresh();
			} else if ("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops the
				// spinner.
				String status = intent.getStringExtra(
						"com.example.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback. It returns
	 * whether the list needs a redraw. The activity field must be set before execute, since
	 * doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio571668 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean updateList = false;
			if (activity.currentPlaylist == null || activity.audioCacheService == null) {
				if (activity.currentPlaylist != null) {
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
			} else {
				// With caching off, useCache is false, so every flagged entry is unflagged and
				// every DOWNLOADED entry falls back to NONE.
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.currentPlaylist.matches(
							activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem current = playingCurrent?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean currentTrack = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry whose file is gone loses the flag. A DOWNLOADED
								// entry gains the flag if its file exists and drops to NONE if
								// not. For example, a DOWNLOADED entry whose file is present
								// becomes flagged and the list is redrawn.
								if (cacheItem.flagged) {
									boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setItemFlag(url, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, QUEUED cacheable non-live tracks start
								// downloading. PLAYING or STREAMING marks on any track other than
								// the one being played become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.canCache() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)) {
									if (playingCurrent && currentTrack) {
										//Keep status, which is current
									} else {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED when paused. In any other state the
							// loop moves on without asking for a redraw.
							if (playingCurrent && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(
												url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(
												url, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(
											url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								updateList = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; a flagged entry whose file still
					// exists needs no change and is skipped.
					int count = activity.currentPlaylist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									boolean cached = useCache &&
											activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setItemFlag(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = useCache &&
											activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								updateList = true;
							}
						}
					}
				}
			}
			return updateList;
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean)result;
			if (!isCancelled()) {
				if (updateList && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * On connect, reads the service through ServiceBinder's serviceRef and brings it and this
	 * screen into line. On disconnect, only the flag changes; the service reference stays.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;
			updateControls();
			if (audioService != null && isPlayingCurrent() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// An empty service receives this playlist without autostart. A service whose playlist
			// matches has that instance adopted here and put into the adapter, so the screen and
			// the service share one playlist object.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else if (currentPlaylist.matches(playlist)) {
					currentPlaylist = playlist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A pending autoPlayTrack wins over playFirstTrack, and both are cleared once a
				// track has been started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};

	/**
	 * Points the cache service at "audio_cache.dat" and then merges "Audio571668_cache.dat" into
	 * it; the file is selected before the merge runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio571668_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// audioCacheService keeps its reference on disconnect; only cacheBound and
			// audioCacheApi are cleared.
			audioCacheApi = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. stopBlink stops the
	 * timer and forces the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Sets the playlist's current index and reads the item from the adapter, so adapter positions
	 * must match playlist indexes. It then asks the service to play that position.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateControls replace the title, since it sets
			// the title only when this view is null or the status is empty or the placeholder.
			trackTitleView = null;
			// If the service is not yet connected, the play intent is also used to bind.
			// onServiceConnected then redraws the controls, so this call returns without doing so.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void expandPlaylist() {
		// Puts a new playlist with only path, modes and id into the manager's shared slot before
		// starting EXPAND with the four resource array ids. The manager saves the result to
		// "Audio571668_playlist.json" and reports it as PLAYLIST_EXPANDED.
		Intent intent = new Intent(
			"com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio571668_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio571668/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist tempPlaylist = builder.build();
		Audio571668_PlaylistManager.setSharedPlaylist(tempPlaylist);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio571668_track_files);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio571668_track_titles);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio571668_track_descriptions);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio571668_track_types);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571668_playlist.json");
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing state counts only when the service is on this playlist. Exactly one of the
		// play and pause buttons is then visible.
		playing = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the seek bar and time each second while the service plays. It stops reposting once the
	 * service is not playing, and returns early when the service or seek bar is null, which onStop
	 * causes by clearing seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int currentPos = audioService.getPosition();
			// A position of -1 means unknown and is shown as "0:00".
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.format(currentPos));
			} else {
				seekBar.setProgress(currentPos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call. When the service is absent or on another playlist,
	 * it draws a disabled empty state with the no_track title.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		// The seek bar's maximum is the track duration, so progress values from the service and
		// from the user share its units. The title is replaced only when none is shown yet or the
		// placeholder is showing. A duration of -1 shows "0:00".
		if (audioService.hasTrack()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTrackTitle());
			}
			int currentPos = audioService.getPosition();
			String currentTime = "0:00";
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				currentTime = TimeFormatter.format(currentPos);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(currentTime);
			duration = audioService.getDuration();
			String totalTime = "0:00";
			if (duration != -1) {
				totalTime = TimeFormatter.format(duration);
			}
			setTotalTime(totalTime);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
											  int progress,
											  boolean fromUser) {
					// Only user drags seek, and only while this playlist is the one playing; the
					// time text follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrent()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			}
		);
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Copies the service's current track and playback state into a freshly loaded playlist and
	 * hands it to the service. Nothing happens without a service or playlist, and the hand-over is
	 * skipped when the service's playlist is a different list that does not match.
	 */
	private void syncPlaylistState(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.reset();
			if (!servicePlaylist.isSame(currentPlaylist)) {
				if (!servicePlaylist.matches(playlist)) {
					return;
				}
				// The service's index is trusted when its item is the service's current item.
				// Otherwise the current item is looked up in the new playlist, first as an item
				// and then by URL. For example, a service at index 3 whose current item sits at 5
				// in the new list sets the current index to 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = playlist.indexOf(currentItem);
						if (index == -1) {
							index = playlist.indexOfUrl(currentItem.url);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even when the view cannot be found, because other methods compare
		// against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Does nothing before currentTimeView is first looked up; otherwise it also leaves the
		// text visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as context, click listener and
	 * context-menu listener; after that it swaps in the current playlist. The saved scroll
	 * position is then restored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				currentPlaylist, R.layout.audio_list_row_audio571668));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		// A pending track starts only when the service is ready, or paused on another playlist.
		// For example, a service paused on this same list leaves playback alone, but the pending
		// request is still cleared.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				boolean playing = audioService.isReady() ||
						(audioService.isPaused() && !playingThisPlaylist);
				if (playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else if (playFirstTrack) {
				boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				boolean playing = audioService.isReady() ||
						(audioService.isPaused() && !playingThisPlaylist);
				if (playing) {
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * readSavedRepeat returns OFF when no mode is stored and is non-null whenever a preferences
	 * object exists. So the playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeat();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved mode, then the playlist's, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffle();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeat() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREFS_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffle() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREFS_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		int listIndex = 0;
		// Reads from getPreferences, the activity's own file, not from PREFS_NAME.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt(PREFS_LISTINDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
		// commit writes synchronously, so the value is on disk before onPause returns.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putInt(PREFS_LISTINDEX, listIndex);
			if (currentPlaylist != null) {
				editor.putString(PREFS_CHECKPOINT, currentPlaylist.playbackState.name());
				editor.putInt(PREFS_CHECKPOINT_TRACK, currentPlaylist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * The playlist travels through the manager's static shared slot, and the intent carries only
	 * the target file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.action.SAVE", null,
			this, Audio571668_PlaylistManager.class);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571668_playlist.json");
		Audio571668_PlaylistManager.setSharedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds and is sent with the LOAD intent; onCreate uses 0 or 86400000 (24
	 * hours).
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.action.LOAD",
			null, this, Audio571668_PlaylistManager.class);
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME", "Audio571668_playlist.json");
		intent.putExtra("com.example.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year)", listing only the fields present, then a space and the
	 * URL when the item has one. For example, title Song, artist A and year 1999 give "Song (A,
	 * 1999)". With no title only the URL is used, and a null item gives an empty text. The result
	 * is put into the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		StringBuilder builder = new StringBuilder("");
		if (item != null) {
			String text = "";
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text = text + artist;
						if (haveAlbum) {
							text = text + ", " + album;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
			builder.append(text);
		}
		return this.getString(R.string.listening_to, builder.toString());
	}

	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reuses one Toast, so quick taps on shuffle or repeat replace the shown text rather than
	 * queue more toasts. Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {
			return;
		}
		int scaleColor;
		// SEQUENTIAL sets the shuffle icon in the secondary colour. SHUFFLE keeps the current
		// drawable and tints it with the primary colour.
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				scaleColor = secondaryColor;
				break;
			case SHUFFLE:
				scaleColor = primaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIndicator.setColorFilter(scaleColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffles the activity's playlist when SHUFFLE is chosen. The service's playlist is shuffled
	 * too, unless it has the same tracks as currentPlaylist, which was just shuffled. The mode is
	 * then shown and stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if (currentPlaylist != null) {
						if (!playlist.hasSameTracks(currentPlaylist)) {
							playlist.shuffle();
						}
					} else {
						playlist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		int scaleColor;
		// The final SRC_IN tint below replaces the theme colour filter set for ALL_TRACKS, so
		// ALL_TRACKS and ONE_TRACK both end up in the primary colour and OFF in the secondary
		// colour.
		switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeAttributes.getThemeColor(
								Audio571668.this,
								R.attr.colorPrimary));
				scaleColor = primaryColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				scaleColor = primaryColor;
				break;

			case OFF:
				repeatIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				scaleColor = secondaryColor;
				break;

			default:
				repeatIndicator.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatIndicator.setColorFilter(scaleColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the service and the playlist, updates the indicator, and stores the mode so
	 * that getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Central check that the service exists and plays a playlist matching this one; controls,
	 * receivers and menu actions depend on it.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null &&
			currentPlaylist != null &&
			currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Maps the cache entry's file name to a path through the cache service and checks that the
	 * file exists. Returns false when the service is unbound or the name is null or empty.
	 */
	private boolean isCachedFile(String filepath) {
		boolean exists = false;
		if (audioCacheService != null &&
				filepath != null && filepath.length() > 0) {
			String cachedFilePath = audioCacheService.getFilePath(filepath);
			exists = (new File(cachedFilePath)).exists();
		}
		return exists;
	}

	/**
	 * With -1, the primary colour comes from the toolbar theme when that theme resolves, and
	 * otherwise stays as it was. The secondary colour is derived from the theme and the primary,
	 * or equals the primary. Primary tints transport buttons and texts; secondary tints the
	 * shuffle and repeat indicators.
	 */
	private void applyTheme(int swatchLight) {
		if (swatchLight == -1) {
			int ref = ThemeAttributes.resolveThemeRef(
					this, R.attr.toolbar_theme);
			if (ref != 0) {
				swatchLight = ThemeAttributes.getPrimaryColor(
						ThemeAttributes.loadTheme(this, ref));
				primaryColor = swatchLight;
			}
		} else {
			primaryColor = swatchLight;
		}
		int ref = ThemeAttributes.resolveThemeRef(
				this, R.attr.toolbar_theme);
		if (ref != 0) {
			secondaryColor = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.loadTheme(this, ref),
					primaryColor);
		} else {
			secondaryColor = primaryColor;
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(primaryColor);
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefresh() {
		boolean offFrame = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			offFrame = false;
		}
		progressWhenReady = offFrame;
	}

	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Clears the fetch state at once, then posts the switch from progress dialog 3 to info dialog
	 * 2 to the handler, with the info fields filled and the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem selected, final Result result) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Audio571668.this.updateTrackInfo(selected, result);
						trackInfoScrollY = 0;
						Audio571668.this.showingTrackInfo = true;
						Audio571668.this.showDialog(2);
						// A stream whose status page could not be read is not asked again.
						if (result == Result.none() && selected.source.isLive()) {
							lastBadHtml = selected.url;
						}
					}
				}
			);
		}
	}

	/**
	 * With a real result, the title gains two line breaks and the stream title, and the stream
	 * section lists status, current and limit listeners, peak, maximum and bitrate on five lines.
	 * Without one, the stream section is empty and so hidden.
	 */
	private void updateTrackInfo(AudioItem selected, Result result) {
		if (result != null && result != Result.none()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (result.getTitle().length() > 0)?
					selected.title + lineSeparator + lineSeparator + result.getTitle() :
					selected.title;
			trackInfoShoutcast = this.getString((result.online != 0)?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					this.getString(R.string.metadata_current_listeners,
							result.currentListeners, result.listenerLimit) + lineSeparator +
					this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
					this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
					this.getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = selected.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the track's tags; a section without them is hidden.
		trackInfoArtist = selected.artist;
		trackInfoAlbum = selected.album;
		trackInfoYear = selected.year;
		trackInfoDescription = selected.description;
	}

	/**
	 * A null URL counts as not new, so it gets Result.none without a remote fetch.
	 */
	private boolean isNewHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * Stores the request as pending, then checks storage permission. Without it, a rationale
	 * dialog or a direct request follows, with the sound type as request code so
	 * onRequestPermissionsResult can finish the job. With it, the ringtone type is mapped and the
	 * pending fields are cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingSoundType when the user
								// confirms, not from the parameter.
								ActivityCompat.requestPermissions(Audio571668.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					positiveListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}
		switch (requestCode) {
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refuses with a toast when storage is not mounted, the playlist or item is missing, the item
	 * is a live stream, or a ringtone is asked for on a non-phone. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setSound(int position, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selected = null;
		if (currentPlaylist.isValidIndex(position)) {
			selected = currentPlaylist.getItem(position);
		}
		if (selected == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		} else {
			if (selected.source.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", selected);
			intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER",
				currentPlaylist.folder);
			intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Records the pending request and asks the user to allow changing system settings. OK opens
	 * the system screen for this package, and onActivityResult picks up the result under code 50.
	 * Cancel or back clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				positiveListener, cancelListener);
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument. Back or
	 * an outside tap reaches cancelListener instead.
	 */
	private void showConfirmDialog(String prompt,
								   DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(prompt).
				setPositiveButton(android.R.string.ok, positiveListener).
				setNegativeButton(android.R.string.cancel, positiveListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

}
