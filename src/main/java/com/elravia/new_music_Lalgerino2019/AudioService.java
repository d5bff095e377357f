/*
 * Screens bind it through ServiceBinder to set the Playlist and then drive it with start intents.
 * Each PLAY builds a fresh MediaPlayer and prepares it asynchronously, and onPrepared starts it or
 * holds it paused according to autoStart. Every state change goes through setState, which mirrors
 * the state into the playlist, broadcasts it, and starts or drops the foreground notification.
 * Completion advances the playlist or stops. Errors release the player and broadcast a message.
 * The static instance lets playlist managers swap in a reloaded copy of the list being played.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets, files and URLs. Screens bind it to hand over their
 * playlist and send it play, pause, stop, next and previous intents; it reports through local
 * broadcasts and keeps a notification with controls while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play sets Preparing, onPrepared moves to Playing or Paused, and stop, fail or the end of the
     * list returns to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String PREFIX = "com.example.new_music_Lalgerino2019.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, which playlist managers tell of playlists they load or expand.
     */
    private static AudioService instance;

    /**
     * The track a PLAY intent without a TRACK_INDEX extra starts with.
     */
    public int trackIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Whether a prepared track starts playing at once or waits paused; a PLAY request sets it.
     */
    private boolean autoStart;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26, and low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            // autoStart is set before play or resume, so onPrepared starts the new track instead
            // of holding it paused.
            autoStart = true;
            // Only a paused player on the requested index resumes. Example: while Playing at index
            // 2, PLAY with index 2 still calls play(2) and prepares the track again from the
            // start.
            if (state == PlaybackState.Paused && playlist != null
                    && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the current track keeps playing untouched.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * A playlist manager loaded or expanded another copy of the list being played: the service
     * takes it on, on the same track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // The swap happens only for a different object that matches the playing list. The player
        // is not restarted; only the list object, its current index and its playbackState change.
        if (service != null && loaded != null && loaded.matches(service.playlist)
                && loaded != service.playlist) {
            int index = loaded.indexOf(service.getCurrentItem());
            // If indexOf returns -1 because the current track is missing from the new copy, the
            // copy's own current index stays.
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playbackState = service.state;
            service.playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Free to take a new track: nothing is being prepared or played.
     */
    public boolean isReady() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.hasUrl() && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return player != null && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
    }

    /**
     * Milliseconds into the track, or -1 when none is ready.
     */
    public int getPosition() {
        // Preparing is excluded because no track is ready in the player yet; callers read -1
        // instead.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index falls back to the first track. Example: with 3 tracks, index 5 plays
        // index 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before a new one is made, so only one MediaPlayer and one set
        // of callbacks is ever live.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                        asset.getLength());
                // The descriptor can be closed once setDataSource has returned.
                asset.close();
            } else {
                player.setDataSource(item.url);
            }
            // State and text broadcasts go out before prepareAsync, so listeners see Preparing and
            // the new title before onPrepared can fire.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlaying(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (autoStart) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance with COMPLETED decides whether another track follows. When none does, stop
        // clears the now-playing text and drops foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Unlike stop, the now-playing text is not cleared here; the error broadcast carries the track
     * title, or "" when there is no item.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reached only when the state is Paused, which onPrepared or pause set only while a prepared
     * player exists.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pausing while Preparing does nothing, so the track still starts on onPrepared if
        // autoStart is set.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The player is released in every case, but the Stopped broadcast and the cleared text go
        // out only on a real change.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastNowPlaying("");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries a copy of the state, which onPlaylistLoaded also hands to a
            // replacing list.
            playlist.playbackState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(broadcast);
        // Foreground is held in every state but Stopped, and each call rebuilds the notification
        // so the play/pause button follows the state.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcastNowPlaying(String text) {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Its buttons send the service's own actions; tapping it opens the playlist's screen, named
     * by the playlist's id.
     */
    private Notification buildNotification() {
        AudioItem item = getCurrentItem();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item != null ? item.title : getString(R.string.no_track))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.menu_previous),
                        actionIntent(ACTION_PREV))
                .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(isPlaying() ? R.string.menu_pause : R.string.menu_play),
                        actionIntent(isPlaying() ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.menu_next),
                        actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                        actionIntent(ACTION_STOP));
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the class name of the activity to open.
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one content PendingIntent and
            // refreshes its intent each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // PLAY carries the current index, so tapping it while paused matches the current index in
        // onStartCommand and resumes rather than restarting.
        if (ACTION_PLAY.equals(action) && playlist != null) {
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        }
        // The action's hash serves as the request code, giving each button its own PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
