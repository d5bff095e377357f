/*
 * Shows a playlist of tracks in a RecyclerView with play, pause, stop, previous, next, shuffle,
 * repeat and a seek bar, and drives playback by sending intents to a bound AudioService. onStart
 * binds the service and registers local broadcast receivers, whose playback, position and title
 * broadcasts update the controls; onStop unbinds, unregisters and drops cached views. A fixed
 * playlist is built directly from resource arrays, while an expandable one is loaded or expanded
 * by Audio571677_PlaylistManager, whose broadcasts swap in the new playlist and sync it into the
 * service. The long-press menu sets tracks as ringtone, notification or alarm sound after
 * permission checks, shares, shows track info fetched by background tasks, and manages cached
 * downloads. Shuffle and repeat modes are stored in SharedPreferences and read back through
 * getShuffleMode and getRepeatMode.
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

public class Audio571677 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {}
  }

  /**
   * Registered in onStart for the service's state, position, title, track and error broadcasts; it
   * turns each of them into updates of the title, time labels, seek bar and play/pause buttons.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // This guard comes before the action dispatch, so every broadcast, errors included, is
      // dropped while no service is bound or while the service plays a different playlist; the
      // controls only ever show this screen's own playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.STATE");

        intent.getIntExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState and
        // NullPointerException when the state extra is missing, so every state broadcast must
        // carry a valid name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A new track is starting: show its title, show the pause button, stop any paused-state
          // flashing and reset the seek bar and elapsed time to zero.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getTrackTitle());
            }

            updatePlayPauseButtons(true);
            startTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            break;

          // onStop nulls seekBar, so a stop broadcast arriving before updateSeekBar has run again
          // finds the view once more before resetting it.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();

            // The "no track" message is left in place; any other title is blanked, so a stopped
            // player shows no stale track name.
            if (statusText != null
                && !statusText.equals(Audio571677.this.getString(R.string.no_track))) {
              setTitleText("");
            }

            break;

          // updateSeekBar re-reads duration and position from the service and, while playing,
          // schedules progressRunnable to tick the seek bar each second.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            startTitleBlink();

            break;

          // The blinker toggles the elapsed-time view between visible and invisible, so the time
          // flashes for as long as playback stays paused; startTitleBlink in the other states ends
          // the flashing.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinker != null) {
              blinker.start();
            }

            break;

          default:
            break;
        }

        // After every state change the list is rebound so its rows are drawn against the service's
        // new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in the same units as the seek bar's maximum, which updateSeekBar takes
          // from getDuration, and a missing extra shows as 0.
          final int seekPos = intent.getIntExtra("com.example.new_music_Lalgerino2019.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.NOW_PLAYING_TEXT");

        // Missing or empty text falls back to the "no track" string; with the service stopped, any
        // other text is blanked as long as the screen is not already showing "no track", matching
        // the Stopped case above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(Audio571677.this.getString(R.string.no_track))) {
            text = "";
          }
        }

        setTitleText(text);
      }
      else if ("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED".equals(action)) {}
      else if ("com.example.new_music_Lalgerino2019.broadcast.ERROR".equals(action)) {
        // Only a non-null message replaces the title; the buttons and seek bar are left as they
        // are.
        final String errorMsg = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");

        if (errorMsg != null) {
          setTitleText(errorMsg);
        }
      }
    }
  }

  /**
   * Runs off the main thread to reconcile the cache entry of every track in the current playlist
   * with the files on disk and, when the service is bound, with what it is playing; it returns
   * true when any entry changed so that onPostExecute redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The task reads the playlist and both services through this field, so it has to be set before
     * execute.
     */
    Audio571677 activity;

    @Override
    protected final Boolean doInBackground(final Void... params) {
      final Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Both the playlist and the cache service are needed; whether the audio service is bound
      // then picks one of two loops, the first also keeping play, pause and stream states in step,
      // the second only checking downloaded files.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        final boolean isSelectedForCaching = CacheSettings.isCacheEnabled();
        final boolean enableQueuedDownloads = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          // When the service plays another playlist, AudioItem.empty() is used as the comparison
          // item, and isAudioItemPlaying is computed against it for each track.
          final boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentAudioItem =
              isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();

          for (int i = 0; i < count; ++i) {
            // Checked once per track so that cancel(true) from onStop ends the scan early instead
            // of finishing the whole playlist.
            if (isCancelled()) {
              break;
            }

            final AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem == null) {
              continue;
            }

            final String uriString = audioItem.url;
            final boolean isAudioItemPlaying = audioItem.isSameAs(currentAudioItem);

            if (activity.audioCacheService.hasItem(uriString)) {
              final CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

              // A flagged entry whose file is missing, or any flagged entry while caching is
              // disabled, loses its flag and counts as a change.
              if (cacheItem.flagged) {
                final boolean ok = isSelectedForCaching && activity.isCachedFileAvailable(cacheItem.fileName);

                if (!ok) {
                  activity.audioCacheService.setItemFlag(uriString, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                final boolean ok = isSelectedForCaching && activity.isCachedFileAvailable(cacheItem.fileName);

                if (ok) {
                  activity.audioCacheService.setItemFlag(uriString, true);
                }
                else {
                  activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                }

                changed = true;
              }

              final CacheItem.CacheState state = cacheItem.state;

              // Queued entries are only sent to download when auto-download is on, and only for
              // items that can be cached and are not live streams.
              if (enableQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                if (audioItem.canCache() && !audioItem.source.isLive()) {
                  activity.audioCacheService.download(audioItem.url);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isPlaylistActive || !isAudioItemPlaying) {
                  activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The track the service is on gets STREAMING or PLAYING while it plays and PAUSED
            // while it is paused; in any other service state the continue skips the change flag
            // for this track.
            if (isPlaylistActive && isAudioItemPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                }
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
              }
              else {
                continue;
              }

              changed = true;
            }
          }
        }
        else {
          // Without the audio service only the file checks run: a flagged entry with its file
          // present and any entry neither flagged nor downloaded are skipped by continue, and
          // every other entry counts as a change.
          final int count = activity.playlist.size();

          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            final AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem == null) {
              continue;
            }

            final String uriString = audioItem.url;

            if (activity.audioCacheService.hasItem(uriString)) {
              final CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

              if (cacheItem.flagged) {
                final boolean ok = isSelectedForCaching && activity.isCachedFileAvailable(cacheItem.fileName);

                if (ok) {
                  continue;
                }

                activity.audioCacheService.setItemFlag(uriString, false);
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                final boolean ok = isSelectedForCaching && activity.isCachedFileAvailable(cacheItem.fileName);

                if (ok) {
                  activity.audioCacheService.setItemFlag(uriString, true);
                }
                else {
                  activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                }
              }
              else {
                continue;
              }

              changed = true;
            }
          }
        }
      }
      else if (activity.playlist != null) {
        final AudioCacheService audioCache = activity.audioCacheService;
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(final Boolean result) {
      // A cancelled task never redraws; otherwise the adapter is refreshed only when the scan
      // reported a change and the list view exists.
      if (!isCancelled() && result) {
        if (activity.recyclerView == null) {
          return;
        }

        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the current
   * one and are synced into the service, a failed load falls back to expanding, and an expansion
   * error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the bound service has no
        // playlist or plays one matching the old playlist, so the service is switched to the new
        // instance below.
        boolean needResync = audioService != null
                             && (audioService.getPlaylist() == null
                                 || audioService.getPlaylist().matches(playlist));

        // The current modes are captured before the swap and written onto the loaded playlist, so
        // it keeps the user's shuffle and repeat choice; getRepeatMode and getShuffleMode read the
        // stored preferences first.
        final Playlist.RepeatMode save_repeatMode = getRepeatMode();
        final Playlist.ShuffleMode save_playlistMode = getShuffleMode();
        final Playlist newPlaylist = Audio571677_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = save_repeatMode;
          playlist.shuffleMode = save_playlistMode;
          // syncServicePlaylist carries the service's current track over into the new playlist and
          // hands the playlist to the service before refreshList gives it to the adapter.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Asks the manager to write the freshly loaded playlist back to the playlist file.
          savePlaylist();

          if (needResync) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          updateSeekBar();

          // If the service is paused on this playlist, the elapsed time starts flashing again, as
          // it does in onServiceConnected.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
        // Nothing could be loaded from the playlist file, so the playlist is rebuilt by expanding
        // it from the resource arrays.
        expandPlaylist();
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
        // Same handling as PLAYLIST_LOADED except that nothing is saved here, since the expand
        // request already carries SAVE_AFTER_EXPANDING, and the refresh progress is hidden even
        // when no playlist arrived.
        boolean needResync = audioService != null
                             && (audioService.getPlaylist() == null
                                 || audioService.getPlaylist().matches(playlist));

        final Playlist.RepeatMode save_repeatMode = getRepeatMode();
        final Playlist.ShuffleMode save_shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio571677_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = save_repeatMode;
          playlist.shuffleMode = save_shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (needResync) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {}
      else if ("com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.ERROR".equals(action)) {
        // If we're expanding and there's an error then remove the progress spinner
        final String statusString =
            intent.getStringExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.STATUS");

        // Without a status extra the error is ignored; valueOf throws for an unknown status name,
        // and only ERROR_EXPANDING ends the refresh progress, so other errors leave it running.
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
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
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  private static boolean enabled = true;
  /**
   * Used by isParentReachable to test this activity against the "material" theme.
   */
  private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is set once the connection arrives; bindingService is set as soon as bindService
   * is called, so onStart never binds twice and onStop also releases a bind still in progress.
   */
  private boolean serviceBound;
  private boolean cacheBound;
  private boolean bindingService;

  String trackInfoTitle;

  String trackInfoArtist;

  String trackInfoAlbum;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * URL of the last live stream whose info lookup returned Result.none(); hasNewHtml refuses to
   * query it again, and it survives recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /**
   * The running metadata lookup, cancelled from the progress dialog's cancel listener and from
   * onDestroy.
   */
  TrackInfoTask infoTask;

  /**
   * Item whose track info is being fetched: set before showDialog(3), read by onPrepareDialog,
   * cleared when a lookup ends, and saved in the instance state so onCreate knows a lookup was
   * under way.
   */
  AudioItem pendingItem;

  /**
   * True while the track info dialog is up; onPrepareDialog fills the dialog only when it is set,
   * and both dialog buttons clear it.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  private View trackInfoView;

  private Playlist playlist;
  /**
   * playlistExpandable selects the manager-driven loading path, needRefreshAction keeps the
   * refresh menu item, and startProgressWhenReady remembers a progress request made before that
   * menu item existed.
   */
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  private boolean retainingConfig;

  protected LinearLayoutManager layoutManager;

  protected RecyclerView recyclerView;
  private CacheSyncTask cacheTask;
  private AudioCacheApi activeLoader;

  private int displayRotation = -1;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int activeColor = 0xdfffffff;

  private int inactiveColor = 0xdfffffff;

  /**
   * Last text given to setTitleText, compared against the "no track" string in several places and
   * restored by onCreate from the saved state.
   */
  private String statusText;

  /**
   * -1 means not yet chosen; onCreate replaces it with the app's default color.
   */
  int themeColor = -1;
  private int swatchColor;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  private boolean showShareAction = true;
  private BlinkTimer blinker;
  private boolean titleBlinkVisible = false;
  private final Handler handler = new Handler();

  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * pendingRequest holds the menu request (1 ringtone, 2 notification, 3 alarm) and pendingIndex
   * the track position while a permission prompt or the settings screen is open; -1 in both means
   * nothing is waiting.
   */
  private int pendingRequest = -1;
  private int pendingIndex = -1;
  /**
   * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList
   * or onServiceConnected consumes it once and resets it.
   */
  private int autoPlayTrack;
  private boolean pendingAutoPlay;
  /**
   * A single Toast is reused by showToast, so each new shuffle or repeat message replaces the text
   * of the one before.
   */
  private Toast toast = null;

  public Audio571677() {
    serviceBound = false;
    cacheBound = false;
    bindingService = false;
    // Each tick flips the elapsed-time view between 0 and 4, View.VISIBLE and View.INVISIBLE;
    // invisible keeps its layout space, so the controls do not shift while it flashes.
    blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(titleBlinkVisible ? 0 : 4);
          titleBlinkVisible = !titleBlinkVisible;
        }
      }
    });

    autoPlayTrack = -1;
    pendingAutoPlay = false;
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onItemContextMenu(final ContextMenu menu, final int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    final AudioItem audioItem = playlist.getItem(position);

    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio571677_activity_title);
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
    return parentChecker.matches(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Request 50 comes back from the write-settings screen opened by setTrackAsSoundWithSettings;
    // once the permission is granted the waiting request resumes through setTrackAsSound, which
    // may still ask for storage permission, and otherwise it is discarded.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequest != -1 && pendingIndex != -1) {
          setTrackAsSound(pendingRequest, pendingIndex);
        }
      }
      else {
        pendingRequest = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int viewId = v.getId();

      // Play hands this playlist to the service and starts it at the playlist's current index, 0
      // when there is no playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;

          final Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          intent.putExtra(
              "com.example.new_music_Lalgerino2019.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this playlist it moves to the previous track itself; otherwise
        // only the local playlist's index moves and the list redraws, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        // Same split as previous: the service advances when it plays this playlist, otherwise the
        // local playlist advances with reason MANUAL and only the list redraws.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
        // state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        final Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the list position chosen in onItemContextMenu; entries with id -1 are not
    // track actions and go to the base class.
    final int position = item.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    final int group = item.getGroupId();

    switch (group) {
      // Setting a system sound needs WRITE_SETTINGS; without it the user is first sent to the
      // settings screen, with the request kept in pendingRequest and pendingIndex.
      case 1: // Ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(1, position);
          }
          else {
            setTrackAsSoundWithSettings(1, position);
          }
        }

        break;

      case 2: // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(2, position);
          }
          else {
            setTrackAsSoundWithSettings(2, position);
          }
        }

        break;

      case 3: // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(3, position);
          }
          else {
            setTrackAsSoundWithSettings(3, position);
          }
        }

        break;

      case 4: // Share
        if (shareEnabled) {
          Intent intent = null;

          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          else {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              // buildNowPlayingText wraps the text in the listening_to string; if the result is
              // empty the app name is shared instead.
              String shareText = buildNowPlayingText(audioItem);

              if (shareText.length() == 0) {
                shareText =
                    getString(R.string.listening_to, AppInfo.getName(this, themeColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(
                     this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          }

          if (intent != null) {
            startActivity(intent);
          }
        }

        break;

      case 6: // Track info
        if (playlist != null) {
          final AudioItem infoItem = playlist.getItem(position);

          if (infoItem != null) {
            pendingItem = infoItem;
            showDialog(3);
          }
        }

        break;

      // Download and play: a PendingIntent for AudioService's PLAY action on this position is
      // handed over with the download request, so the cache service can start this track when the
      // download finishes.
      case 11: // Download and play
        if (playlist != null) {
          final AudioItem audioItem2 = playlist.getItem(position);

          if (audioItem2 != null && audioItem2.canCache()
              && !audioItem2.source.isLive()) {
            // IdGenerator gives each PendingIntent its own request code; with flags 0,
            // PendingIntents with equal intents and request code would be reused and keep their
            // old extras.
            final int requestCode = IdGenerator.next();
            final Playlist currentPlaylist = playlist;
            final String title = audioItem2.title;
            final Intent playIntent =
                new Intent(
                    "com.example.new_music_Lalgerino2019.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_MANAGER_PREFIX",
                Audio571677_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.elravia.new_music_Lalgerino2019.extra.TITLE", title);
            }

            // A nested PendingIntent that loads the saved playlist file travels with the play
            // intent, together with the playlist id and the manager prefix.
            final Intent loadIntent =
                Audio571677_PlaylistManager.createLoadIntent(
                    this, "Audio571677_playlist.json");

            playIntent.putExtra(
                "com.elravia.new_music_Lalgerino2019.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            final PendingIntent pendingIntent = PendingIntent.getService(
                this, requestCode, playIntent, 0);

            if (pendingIntent != null) {
              // A bound cache service takes the request directly; otherwise the cache service is
              // started with a DOWNLOAD intent carrying the same URL and the autoplay
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem2.url, false, true, pendingIntent);
              }
              else {
                final Intent downloadIntent =
                    new Intent(
                        "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                downloadIntent.putExtra(
                    "com.example.new_music_Lalgerino2019.extra.FROM_URI", audioItem2.url);
                downloadIntent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", true);
                downloadIntent.putExtra(
                    "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventKey();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(
                     this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }

        break;

      // Plain download, without autoplay; live streams and items that cannot be cached are
      // skipped.
      case 12:  // Download
        if (playlist != null) {
          final AudioItem downloadItem = playlist.getItem(position);

          if (downloadItem != null && downloadItem.canCache()
              && !downloadItem.source.isLive()) {
            if (audioCacheService == null) {
              final Intent intent =
                  new Intent(
                      "com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

              intent.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", downloadItem.url);
              intent.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
              startService(intent);
            }
            else {
              audioCacheService.download(downloadItem.url);
            }
          }
        }

        break;

      case 13: // Queue
        // Queueing is only possible while the cache service is bound; otherwise the entry does
        // nothing.
        if (playlist == null || audioCacheService == null) {
          break;
        }

        final AudioItem queueItem = playlist.getItem(position);

        if (queueItem != null) {
          audioCacheService.download(queueItem.url);
        }

        break;

      case 14: // Play track
      case 15:
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
        break;

      case 16: // Pause
        // Pause and stop only act when the service plays this playlist and canPlay accepts the
        // position; autostart is turned off first.
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

          if (isSamePlaylist) {
            isSamePlaylist = playlist.canPlay(position);
          }
          else {
            isSamePlaylist = false;
          }

          if (isSamePlaylist) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }

        break;

      case 17: // Stop
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

          if (isSamePlaylist) {
            isSamePlaylist = playlist.canPlay(position);
          }
          else {
            isSamePlaylist = false;
          }

          if (isSamePlaylist) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }

        break;

      // Rewind seeks the service to 0 when it plays this playlist at an accepted position and
      // resets the stored progress of the track's URL to 0; the list redraws whenever something
      // was reset.
      case 18: // Rewind to the start
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          boolean refreshList;

          if (isSamePlaylist) {
            isSamePlaylist = playlist.canPlay(position);
          }
          else {
            isSamePlaylist = false;
          }

          if (isSamePlaylist) {
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.urlAt(position), 0);
            }

            refreshList = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
            refreshList = true;
          }
          else {
            refreshList = false;
          }

          if (refreshList) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      // A bound cache service deletes the cached file directly; otherwise the cache service is
      // started with a DELETE intent for the URL.
      case 19: // Delete file
        if (playlist == null) {
          break;
        }

        final AudioItem deleteItem = playlist.getItem(position);

        if (deleteItem != null) {
          if (audioCacheService == null) {
            final Intent intent2 =
                new Intent(
                    "com.example.new_music_Lalgerino2019.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            intent2.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", deleteItem.url);
            startService(intent2);
          }
          else {
            audioCacheService.deleteCachedFile(deleteItem.url);
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every recognised group returns true, even when its enabled flag blocked the action.
    return true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio571677_activity_title);

    // The stub is replaced by the controls layout; with NO_ID as inflated id the inflated root
    // keeps the id from its own layout, and a failed inflate hides the stub.
    final ViewStub controlsPlaceholder = (ViewStub)findViewById(R.id.music_controls);

    if (controlsPlaceholder != null) {
      controlsPlaceholder.setLayoutResource(R.layout.music_controls);
      controlsPlaceholder.setInflatedId(ViewStub.NO_ID);

      final View controlsLayout = controlsPlaceholder.inflate();

      if (controlsLayout == null) {
        controlsPlaceholder.setVisibility(View.GONE);
      }
    }

    // Set up button click handlers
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

    final ImageButton stopButton = (ImageButton)findViewById(R.id.stop);

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleIndicator =
        (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Get the RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Set the LayoutManager
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Initialize other values
    if (themeColor == -1) {
      themeColor = AppInfo.getDefaultColor(this);
    }

    boolean tasksStarted = false;
    Intent intent;

    // Restores the dialog and title state; tasksStarted is true when a track info lookup was under
    // way at save time.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      tasksStarted = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTitleText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // Set up the playlist
    if (Audio571677_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio571677_track_types,
            R.array.Audio571677_track_files
            );

        needRefreshAction = playlistExpandable;
      }

      if (Audio571677_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    else {
      // When the manager is idle, a fixed playlist is built at once from the resource arrays with
      // the stored modes and the class name as id, while an expandable one is loaded from the
      // playlist file.
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio571677_track_types,
          R.array.Audio571677_track_files
          );

      if (!playlistExpandable) {
        final Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio571677/playlist_8";

        final Playlist.Builder tracksBuilder = builder.withResources(
            this,
            R.array.Audio571677_track_files,
            R.array.Audio571677_track_titles,
            R.array.Audio571677_track_descriptions,
            R.array.Audio571677_track_types);

        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshList();
      }
      else {
        needRefreshAction = true;

        // The load accepts a file up to one day old (86400000 ms) on a normal start and passes 0
        // when a track info dialog or lookup is being restored.
        loadPlaylist(!showingTrackInfo && !tasksStarted ? 86400000L : 0L);
      }
    }

    // Makes the volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager
        .show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    final Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the toolbar theme's colors until onToolbarSwatchReady
    // supplies a text color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    switch (id) {
      case 2: // Track info
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view; OK and cancel both clear showingTrackInfo.
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(
                          final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;

      case 3: // Getting track info
        // Indeterminate progress shown while metadata is fetched; cancelling stops the running
        // task, drops pendingItem and removes the dialog so the next showDialog(3) builds a fresh
        // one.
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
            });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a progress requested before the
    // menu existed is started now that refreshItem is set.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager
        .show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled and the service reference dropped so no callback runs against a
    // destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        break;

      // The share text comes from the service's current track when it has one (title plus URL),
      // else from the local playlist's current item, and falls back to the app name when empty.
      case R.id.share:
        String trackString = "";

        if (audioService != null && audioService.hasTrack()) {
          final String title = audioService.getTrackTitle();

          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            trackString = getString(R.string.listening_to, title);
          }

          final AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.hasUrl()) {
            if (trackString.length() > 0) {
              trackString += " ";
            }

            trackString += audioItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackString = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (trackString.length() == 0) {
          // Nothing to share about a track; share the app name instead
          trackString =
              getString(R.string.listening_to, AppInfo.getName(this, themeColor));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackString);
        startActivity(intent);

        break;

      // The mode items return false after applying the mode, so the base class's
      // onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;

        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;

        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }

        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshList can scroll back to it when
        // the expanded playlist arrives.
        saveListPosition();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the list scroll position, the playlist's playback state and its current index into the
    // activity's preferences.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields; each section whose value is empty hides its
    // heading, divider and text.
    if (id == 2) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

      if (tv != null) {
        tv.setText(
            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
      }

      View child = trackInfoView.findViewById(R.id.artist_heading);
      View child2 = trackInfoView.findViewById(R.id.artist_line);

      tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (child != null) {
          child.setVisibility(View.VISIBLE);
        }

        if (child2 != null) {
          child2.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (child != null) {
          child.setVisibility(View.GONE);
        }

        if (child2 != null) {
          child2.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      child = trackInfoView.findViewById(R.id.album_heading);
      child2 = trackInfoView.findViewById(R.id.album_line);

      tv = (TextView)trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (child != null) {
          child.setVisibility(View.VISIBLE);
        }

        if (child2 != null) {
          child2.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (child != null) {
          child.setVisibility(View.GONE);
        }

        if (child2 != null) {
          child2.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      child = trackInfoView.findViewById(R.id.year_heading);
      child2 = trackInfoView.findViewById(R.id.year_line);

      tv = (TextView)trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (child != null) {
          child.setVisibility(View.VISIBLE);
        }

        if (child2 != null) {
          child2.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (child != null) {
          child.setVisibility(View.GONE);
        }

        if (child2 != null) {
          child2.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      child = trackInfoView.findViewById(R.id.shoutcast_heading);
      child2 = trackInfoView.findViewById(R.id.shoutcast_line);

      tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (child != null) {
          child.setVisibility(View.VISIBLE);
        }

        if (child2 != null) {
          child2.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (child != null) {
          child.setVisibility(View.GONE);
        }

        if (child2 != null) {
          child2.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      child = trackInfoView.findViewById(R.id.description_heading);
      child2 = trackInfoView.findViewById(R.id.description_line);

      tv = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (child != null) {
          child.setVisibility(View.VISIBLE);
        }

        if (child2 != null) {
          child2.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after the dialog's layout, restoring the position
          // saved by onSaveInstanceState.
          final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            scrollView.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
          }
        }
      }
      else {
        if (child != null) {
          child.setVisibility(View.GONE);
        }

        if (child2 != null) {
          child2.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;

      if (item != null) {
        // A live stream is queried over the network unless its URL is lastBadHtml, in which case
        // the dialog opens straight away with Result.none().
        if (item.source.isLive()) {
          // Live stream
          if (hasNewHtml(item.url)) {
            pendingItem = item;

            final RemoteInfoTask shoutcastMetadataTask =
                new RemoteInfoTask(
                    new TrackInfoTask.Callback() {
                      @Override
                      public void onFinished(final AudioItem found, final Result result) {
                        showTrackInfo(item, result);
                      }
                    });

            infoTask = shoutcastMetadataTask;
            shoutcastMetadataTask.execute(new String[] {item.url});
          }
          else {
            showTrackInfo(item, Result.none());
          }
        }
        else {
          // Asset or local file
          pendingItem = item;

          // The callback runs off the UI thread, so the dialog swap is posted to handler; artist,
          // album and year come from the found item.
          final TrackInfoTask.Callback metadataListener =
              new TrackInfoTask.Callback() {
                @Override
                public void onFinished(final AudioItem found,
                    final Result result) {
                  infoTask = null;
                  pendingItem = null;

                  if (handler != null) {
                    handler.post(
                        new Runnable() {
                          @Override
                          public final void run() {
                            removeDialog(3);
                            // The playlist item's title stands; the tags give artist, album, year.
                            trackInfoTitle = item.title;
                            trackInfoArtist = found.artist;
                            trackInfoAlbum = found.album;
                            trackInfoYear = found.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                          }
                        });
                  }
                }
              };

          if (item.isAsset()) {
            final AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataListener);

            infoTask = assetMetadataTask;

            try {
              // Asset names are prefixed with the playlist's folder when it has one, e.g. folder
              // "music" and file "a.mp3" give "music/a.mp3".
              final String filename = item.url;
              final String folder = playlist != null ? playlist.folder : null;
              final String assetName;

              if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + filename;
              }
              else {
                assetName = filename;
              }

              assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
            }
            catch (final IOException e) {
              // If the asset cannot be opened there is no lookup, and the progress dialog is
              // removed.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        removeDialog(3);
                      }
                    });
              }
            }
          }
          else {
            final FileInfoTask fileMetadataTask = new FileInfoTask(metadataListener);

            infoTask = fileMetadataTask;
            fileMetadataTask.execute(new String[] {item.url});
          }
        }
      }
      else if (handler != null) {
        // No item is pending, for example after the lookup was cancelled, so the progress dialog
        // is removed.
        handler.post(
            new Runnable() {
              @Override
              public final void run() { removeDialog(3); }
            });
      }
    }
  }

  /**
   * Runs each time the menu opens, checking the radio items that match the current shuffle and
   * repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Update to show current setting for shuffle mode and repeat mode
    final MenuItem shuffleAction = menu.findItem(R.id.shuffle_mode);

    if (shuffleAction != null) {
      final SubMenu shuffleSubMenu = shuffleAction.getSubMenu();

      if (shuffleSubMenu != null) {
        MenuItem radioItem =
            shuffleSubMenu.findItem(
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);

        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }

    final MenuItem repeatAction = menu.findItem(R.id.repeat_mode);

    if (repeatAction != null) {
      final SubMenu repeatSubMenu = repeatAction.getSubMenu();

      if (repeatSubMenu != null) {
        final Playlist.RepeatMode curRepeatMode = getRepeatMode();
        int radioItemId = R.id.repeat_mode_off;

        switch (curRepeatMode) {
          case ONE_TRACK:
            radioItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            radioItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        final MenuItem radioItem = repeatSubMenu.findItem(radioItemId);

        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request codes 1, 2 and 3 mirror the menu groups and map to sound types 1, 2 and 4;
    // getSoundTypeName has no type 3. Pending state is cleared after every result, unrelated codes
    // included.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, 1);
        }

        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, 2);
        }

        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, 4);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequest = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // If the playlist is expandable then expand or reload it
    if (playlistExpandable) {
      AdManager.resume();

      final PlaylistStatus status = Audio571677_PlaylistManager.readStatus(
          this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L); // 1 day
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here must match those read in onCreate; the scroll position is read from the live dialog
   * view just before saving.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and BIND_AUTO_CREATE; audioConnection finishes the setup once
    // the service connects.
    if (!serviceBound && !bindingService) {
      bindingService = true;

      final Intent intent =
          new Intent("com.example.new_music_Lalgerino2019.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.elravia.new_music_Lalgerino2019.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Create the receivers and register for playback related broadcasts
    if (audioServiceReceiver == null) {
      final IntentFilter audioServiceFilter =
          new IntentFilter("com.example.new_music_Lalgerino2019.broadcast.STATE_CHANGED");

      audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.example.new_music_Lalgerino2019.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
            audioServiceReceiver,
            audioServiceFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter setRingtoneFilter =
          new IntentFilter("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_SET");

      setRingtoneFilter.addAction("com.example.new_music_Lalgerino2019.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(
            setRingtoneReceiver,
            setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter playlistManagerFilter =
          new IntentFilter(
              "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_LOADED");

      playlistManagerFilter.addAction(
          "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction(
          "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction(
          "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      playlistManagerFilter.addAction(
          "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(
            playlistManagerReceiver,
            playlistManagerFilter);
      }
    }

    // Called before the service connects, this shows the idle state: disabled seek bar, zero times
    // and "no track".
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist
    if (playlistExpandable && !Audio571677_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindingService) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingService = false;
    }

    // Stop listening for broadcasts
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Force the seekbar and title to be reinitialized
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
    // -1 means no swatch color; the text color goes to applyThemeColors either way, where -1 means
    // use the toolbar theme.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      final LinearLayout musicLayout =
          (LinearLayout)findViewById(R.id.music_controls);

      if (musicLayout != null) {
        musicLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyThemeColors(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds "title (artist, album, year)" with any missing part left out, e.g. title "Song", artist
   * "A", album "B" gives "Song (A, B)", or "Song (B)" without an artist; remote items get a space
   * and the URL appended; with no title the URL alone is used, then everything is wrapped by
   * listening_to.
   */
  private String buildNowPlayingText(final AudioItem audioItem) {
    // Get the track title and the artist, album and date if possible
    String nowPlaying = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String date = audioItem.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasDate = date != null && date.length() > 0;

        if (hasArtist || hasAlbum || hasDate) {
          title += " (";

          if (hasArtist) {
            title += artist;

            if (hasAlbum) {
              title += ", " + album;
            }

            if (hasDate) {
              title += ", " + date;
            }
          }
          else if (hasAlbum) {
            title += album;

            if (hasDate) {
              title += ", " + date;
            }
          }
          else if (hasDate) {
            title += date;
          }

          title += ")";
        }

        nowPlaying = title;

        // Append the address of remote items
        if (audioItem.hasUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }

          nowPlaying += audioItem.url;
        }
      }
      else {
        final String uri = audioItem.url;

        if (uri != null && uri.length() > 0) {
          nowPlaying = audioItem.url;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * A textColor of -1 takes the toolbar theme's primary color and keeps the current activeColor
   * when no theme resolves; the secondary color, with activeColor as argument, becomes
   * inactiveColor for the shuffle and repeat indicators.
   */
  private void applyThemeColors(final int textColor) {
    // Set up the appropriate colors
    if (textColor == -1) {
      final int themeDefinition =
          ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);

      if (themeDefinition != 0) {
        activeColor = ThemeAttributes.getPrimaryColor(
            ThemeAttributes.loadTheme(this, themeDefinition));
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;

    final int toolbarThemeId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);

    if (toolbarThemeId != 0) {
      inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.loadTheme(this, toolbarThemeId),
                                                       activeColor);
    }

    ImageView iv = (ImageView)findViewById(R.id.play);

    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.pause);

    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView tv = (TextView)findViewById(R.id.track_title);

    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    final TextView t = (TextView)findViewById(R.id.time_current);

    if (t != null) {
      t.setTextColor(activeColor);
    }

    iv = (ImageView)findViewById(R.id.prev);

    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.next);

    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.indicator_shuffle);

    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.indicator_repeat);

    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTime = (TextView)findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Before Android 6.0 WRITE_SETTINGS is granted at install time, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
           : Settings.System.canWrite(this);
  }

  /**
   * The manager gets a playlist built here without track resources, carrying name, expand mode,
   * modes and id, plus the resource ids of the track arrays; it answers with PLAYLIST_EXPANDED or
   * ERROR and saves the result to the playlist file.
   */
  private void expandPlaylist() {
    // Start the playlist manager service to expand the playlist
    final Intent intent =
        new Intent(
            "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio571677_PlaylistManager.class);

    final Playlist.Builder builder = new Playlist.Builder(this);

    builder.name = "Audio571677/playlist_8";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio571677_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio571677_track_files);
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio571677_track_titles);
    intent.putExtra(
        "com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio571677_track_descriptions);
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio571677_track_types);
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                    "Audio571677_playlist.json");
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Collapses the refresh action's progress view and cancels any progress still waiting for the
   * menu item.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * False for a null URL and for the live stream whose last lookup failed.
   */
  private boolean hasNewHtml(final String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean hasTelephony() {
    final TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
    return telephonyManager == null
           || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean isCachedFileAvailable(final String fileName) {
    // False when the cache service is not bound or the name is empty; otherwise checks the file
    // under the cache service's path.
    return audioCacheService != null && fileName != null && fileName.length() > 0
           && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private static boolean isExternalStorageMounted() {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Asks the manager to load the playlist file if it is no older than maxAge milliseconds; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent =
        new Intent(
            "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.LOAD",
            null, this, Audio571677_PlaylistManager.class);

    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                    "Audio571677_playlist.json");
    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names; anything else, 3 included, throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int soundType) {
    switch (soundType) {
      case 1:
        return getString(R.string.ringtone);

      case 2:
        return getString(R.string.notification_sound);

      case 4:
        return getString(R.string.alarm_sound);

      default:
        break;
    }

    throw new IllegalArgumentException("Invalid type: " + soundType);
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll position.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_audio571677));
    }
    else {
      final PlaylistAdapter adapter =
          (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Auto-play waits for a bound service; in that case autoPlayTrack stays set for
    // onServiceConnected.
    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      final boolean isPlaylistPlaying =
          playlist.matches(audioService.getPlaylist());

      // The requested track starts only when the service is ready, or paused on a different
      // playlist; autoPlayTrack is reset either way, so the request runs at most once.
      if (audioService.isReady() || (audioService.isPaused() && !isPlaylistPlaying)) {
        playTrackAt(autoPlayTrack);
      }

      autoPlayTrack = -1;
    }
    else if (pendingAutoPlay) {
      final boolean isPlaylistPlaying =
          playlist.matches(audioService.getPlaylist());

      if (audioService.isReady() || (audioService.isPaused() && !isPlaylistPlaying)) {
        playTrackAt(0);
      }
    }
    else {
      return;
    }

    pendingAutoPlay = false;
  }

  private SharedPreferences getPrefs() {
    // Mode 0 is Context.MODE_PRIVATE; the file holds the REPEAT_MODE and PLAYLIST_MODE settings.
    return getSharedPreferences(
        "com.elravia.new_music_Lalgerino2019.AudioActivity",
        0);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
    // fallbacks are reached only when no preferences object comes back.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        return Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL, then playlist,
    // then service.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        return Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    final SharedPreferences prefs = getPrefs();

    // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
    return prefs != null
           ? Playlist.RepeatMode.valueOf(
               prefs.getString(
                   "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
           : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    final SharedPreferences prefs = getPrefs();

    return prefs != null
           ? Playlist.ShuffleMode.valueOf(
               prefs.getString(
                   "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
           : null;
  }

  private boolean isPlayingThisPlaylist() {
    // Matches the local playlist against the service's playlist through Playlist.matches; false
    // whenever the service is unbound or no playlist is loaded.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Moves the playlist's current index, gives the playlist to the service and starts the track at
   * trackNumber; with no bound service or no adapter item nothing is sent.
   */
  private void playTrackAt(final int trackNumber) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem audioItem =
        adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoStart(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.example.new_music_Lalgerino2019.extra.TRACK_INDEX", trackNumber);
      startService(intent);
      // Nulling the cached title view makes the next setTitleText look it up again.
      titleView = null;  // Force it to be updated

      // If no bind has completed, the play intent is also bound and updateSeekBar runs on connect;
      // otherwise the seek bar is updated now.
      if (!serviceBound) {
        bindingService = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private void restoreListPosition() {
    // Reads the position stored by saveListPosition from the activity's own preferences, 0 when
    // none was stored.
    final SharedPreferences prefs = getPreferences(0);

    if (prefs == null) {
      return;
    }

    final int listIndex = prefs.getInt("listIndex", 0);

    if (layoutManager != null) {
      layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    // Get the index of the first visible child
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

    // -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
    if (listIndex == -1) {
      listIndex = 0;
    }

    final SharedPreferences prefs = getPreferences(0);

    if (prefs == null) {
      return;
    }

    final SharedPreferences.Editor edit = prefs.edit();

    if (edit == null) {
      return;
    }

    edit.putInt("listIndex", listIndex);

    if (playlist != null) {
      edit.putString("playerState", playlist.playbackState.name());
      edit.putInt("currentTrack", playlist.getCurrentIndex());
    }

    // commit writes synchronously before onPause returns.
    edit.commit();
  }

  private void savePlaylist() {
    // Start the playlist manager service to save the playlist
    final Intent intent =
        new Intent(
            "com.elravia.new_music_Lalgerino2019.Audio571677.PlaylistManager.action.SAVE",
            null, this, Audio571677_PlaylistManager.class);

    intent.putExtra("com.elravia.new_music_Lalgerino2019.PlaylistManager.extra.FILENAME",
                    "Audio571677_playlist.json");
    // The manager reads the playlist from this static handoff, so it must be set before the SAVE
    // intent is sent.
    Audio571677_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setCurrentTimeText(final String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Checks external storage, the playlist, the index and the item, refuses live streams and, for
   * ringtones, devices without telephony, then sends item, folder and type to SetRingtoneService.
   */
  private void setItemAsSound(final int trackNumber, final int soundType) {
    if (isExternalStorageMounted()) {
      AudioItem audioItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(trackNumber)) {
          audioItem = playlist.getItem(trackNumber);
        }

        if (audioItem != null) {
          if (audioItem.source.isLive()) {
            Toast.makeText(
                   this, getString(R.string.unable_to_set_live_stream,
                                   getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
          }
          else if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          }
          else {
            final Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.new_music_Lalgerino2019.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the indicator and stores it;
   * callers from the options menu pass null, so they show no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
    // Set the repeat mode and write the setting for the future
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    final SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
    // Set the shuffle mode and write the setting for the future
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Choosing SHUFFLE reorders the local playlist at once.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // When the service's playlist has the same tracks as the local one it is not reshuffled
          // here; otherwise, or when there is no local playlist, it is.
          if (!servicePlaylist.hasSameTracks(playlist)) {
            servicePlaylist.shuffle();
          }
        }
        else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    final SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  private void setTitleText(final String titleText) {
    // The text is stored even when the view is missing, so it can be saved and shown after
    // recreation.
    statusText = titleText;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  private void setTotalTimeText(final String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Stores the request so the permission callbacks can resume it; without storage permission it
   * shows a rationale dialog or asks directly, and the answer arrives in
   * onRequestPermissionsResult.
   */
  private void setTrackAsSound(final int requestCode, final int trackNumber) {
    pendingRequest = requestCode;
    pendingIndex = trackNumber;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(
                final DialogInterface dialog, final int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The stored pendingRequest is used as the permission request code, so the
                  // result is matched against the same 1, 2 or 3.
                  ActivityCompat.requestPermissions(Audio571677.this,
                                                    new String [] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, pendingRequest);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequest = -1;
                  pendingIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
              pendingRequest = -1;
              pendingIndex = -1;
            }
          });
      }
      else {
        // No explanation needed, we can request the permission
        ActivityCompat.requestPermissions(this, new String [] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
      }
    }
    else {
      // With permission already held the sound is set at once, mapping request 3 to sound type 4,
      // and the pending state is cleared.
      switch (requestCode) {
        case 1:
          setItemAsSound(trackNumber, 1);
          break;

        case 2:
          setItemAsSound(trackNumber, 2);
          break;

        case 3:
          setItemAsSound(trackNumber, 4);
          break;

        default:
          break;
      }

      pendingRequest = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Opens the system screen for this package's WRITE_SETTINGS permission with request code 50;
   * onActivityResult resumes the stored request, and negative or cancel clears it.
   */
  private void setTrackAsSoundWithSettings(final int requestCode, final int trackNumber) {
    pendingRequest = requestCode;
    pendingIndex = trackNumber;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.elravia.new_music_Lalgerino2019"));
                startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequest = -1;
                pendingIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingRequest = -1;
            pendingIndex = -1;
          }
        });
  }

  private void showConfirmDialog(final String msg,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener and are told apart by which; dismissing without a button
    // goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
   * progress.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      // Start the progress once the refresh action exists
      startProgressWhenReady = true;
    }
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Clears the lookup state and posts the dialog swap to the UI thread; without a result only the
   * item's title and description are shown.
   */
  private void showTrackInfo(final AudioItem item, final Result result) {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);

              String bufferText = "";

              if (result != null && result != Result.none()) {
                // Let the user view the data
                final String newline = System.getProperty("line.separator");

                // With a result, the stream's title follows the item title after a blank line, and
                // status, listeners against the limit, peak, maximum and bitrate are listed one
                // per line.
                trackInfoTitle = result.getTitle().length() > 0 ? item.title + newline
                                 + newline + result.getTitle() : item.title;
                bufferText += getString(result.online != 0
                                                    ? R.string.metadata_status_online
                                                    : R.string.metadata_status_offline)
                                                    + newline;
                bufferText += getString(
                    R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.listenerLimit))
                                       + newline;
                bufferText += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                    + newline;
                bufferText += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                    + newline;
                bufferText += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
              }
              else {
                // Just display the title for the item that was selected
                trackInfoTitle = item.title;
              }

              trackInfoShoutcast = bufferText;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              // A stream whose status page could not be read is not asked again.
              if (result == Result.none() && item.source.isLive()) {
                lastBadHtml = item.url;
              }

            }
          });
    }
  }

  /**
   * Ends the paused-state flashing and leaves the elapsed time visible; it does nothing until
   * currentTimeView has been looked up.
   */
  private void startTitleBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hands newPlaylist to the bound service; when the service's playlist is not the same instance
   * as the playlist field but matches newPlaylist, its current track is carried over first, and
   * when it matches neither the method returns without handing anything over.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.reset();

        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          int servicePlaylistTrack = servicePlaylist.getCurrentIndex();

          // The service's own index is kept if it still points at the service's current item;
          // otherwise the item is searched in newPlaylist, first as an item and then by URL, e.g.
          // a track at 3 that moved to 5 in the reloaded list is found at 5.
          if (servicePlaylistTrack == -1
              || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack),
                                          audioService.getCurrentItem())) {
            final AudioItem serviceAudioItem = audioService.getCurrentItem();

            if (serviceAudioItem != null) {
              servicePlaylistTrack = newPlaylist.indexOf(serviceAudioItem);

              if (servicePlaylistTrack == -1) {
                servicePlaylistTrack = newPlaylist.indexOfUrl(serviceAudioItem.url);
              }
            }
            else {
              servicePlaylistTrack = -1;
            }
          }

          if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
            newPlaylist.setCurrentIndex(servicePlaylistTrack);
          }
        }

        // Copies the service's playback state onto the new playlist, so it shows the same state as
        // the service.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * A playing state is shown only when the service plays this playlist; exactly one of the play
   * and pause buttons is visible.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean isPlaying = playing;

    if (isPlaying && !isPlayingThisPlaylist()) {
      isPlaying = false;
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active color and OFF the
   * inactive one.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(
            ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateSeekBar() {
    // Looked up every call, since onStop nulls the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      // With no service, or a service on another playlist, everything resets to the idle display
      // and the list redraws.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        startTitleBlink();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is only replaced while the "no track" message or nothing is showing, so text
        // set from broadcasts stays.
        if (titleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getTrackTitle());
        }

        final int curPos = audioService.getPosition();
        String timeStr;

        // -1 means the service has no position yet, shown as 0:00; while playing, progressRunnable
        // takes over every second.
        if (curPos != -1) {
          seekBar.setProgress(curPos);
          timeStr = TimeFormatter.format(curPos);
        }
        else {
          seekBar.setProgress(0);
          timeStr = "0:00";
        }

        setCurrentTimeText(timeStr);
        final int duration = audioService.getDuration();
        timeStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
        setTotalTimeText(timeStr);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // Only user drags seek, and only while the service plays this playlist; the elapsed label
      // follows the thumb whenever the service is bound. Each call installs a new listener.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(
                final SeekBar seekBar, final int progress, final boolean fromUser) {
              if (fromUser) {
                if (audioService != null) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }

                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {}
          });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    final ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (view != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * On connect the service is taken from the binder's reference, the seek bar and blink state are
   * updated, the playlists are synced and any pending auto-play starts.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      audioService = (AudioService)((ServiceBinder)service)
                         .serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Get the playlist so we can sync it
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();

        // A service without tracks gets this playlist; a service already on a matching playlist
        // keeps its own, which then replaces the local one in the field and adapter so both share
        // one index and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);

          final PlaylistAdapter adapter =
              (PlaylistAdapter)recyclerView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Unlike refreshList, this starts the requested track without checking whether the service
        // is ready.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects it selects the shared cache file and merges this screen's
   * cache file into it; on disconnect the loader reference is dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service)
                             .serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio571677_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      activeLoader = null;
    }
  };

  /**
   * Ticks the seek bar and elapsed time every 1000 ms while the service plays, stopping once
   * playback stops or onStop has nulled seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        final int seekPos = audioService.getPosition();

        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
        else {
          // A position of -1 is passed on unchanged, and SeekBar clamps progress into its range,
          // so the bar shows 0 along with the 0:00 label.
          seekBar.setProgress(seekPos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
}
