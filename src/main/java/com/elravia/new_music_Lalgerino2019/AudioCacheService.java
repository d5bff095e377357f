/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, plus a process-wide static
 * registry of such maps keyed by cache filename, and coordinates separate loader, saver, updater
 * and downloader services through local broadcasts. Requests arrive as start commands or as direct
 * calls through the binder. Each enqueued download raises a foreground counter, and each finished,
 * cancelled or failed download lowers it. When the counter reaches zero, the service saves if
 * needed and leaves the foreground. Loads and saves run one per filename at a time. A change
 * timestamp and a save timestamp decide whether a save is needed.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a service for managing a cache of audio files. The cache
 * is represented by an AudioCacheMap and methods are implemented for getting
 * the status and state of files, and for downloading and deleting them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Filename of the selected cache map, or empty before any selection. It is sent to
     * FileDownloader with each request so that downloader broadcasts can be matched back to this
     * map. When it is empty, the next selection copies the entries gathered so far into the new
     * map.
     */
    private String currentKey = "";

    /**
     * Filename of the load in progress, or empty when none is running. startLoader skips a request
     * equal to it, and the loader receiver reacts only to results carrying this name.
     */
    private String loadingFilename;

    /**
     * Filename of the save in progress, or empty when none is running. startSaver skips a request
     * equal to it, and the saver receiver clears it when SAVED, CANCELLED or ERROR arrives for
     * that name.
     */
    private String savingFilename;

    /**
     * A load to start once the running save ends. Each saver outcome starts it and clears it, and
     * startLoader clears it when the same name is started directly.
     */
    private String queuedFilename = "";

    /**
     * Initial capacity of the cache.
     */
    static int defaultCapacity() {
        // Used for the field initializer, for onCreate and for every new map made in selectCache,
        // so all maps start with the same capacity.
        return 1024;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Needed before any receiver is registered or any broadcast helper runs, because all of
        // them send through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the (SDK 26+) notification channel:
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id must match the one given to NotificationCompat.Builder in
            // getNotificationBuilder, or the download notification has no channel on API 26 and
            // above. Low importance with no badge, lights or vibration keeps the frequent progress
            // updates quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        int capacity = defaultCapacity();
        // The field initializer has already built a map, so this only replaces a null map or the
        // EMPTY sentinel and keeps entries that already exist.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(capacity, deleteListener);
        }

        // Attaching the listener here makes every state change stamp lastChangeTime and broadcast
        // STATUS_CHANGE, which is what later lets saveIfChanged detect unsaved work.
        cache.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and sets the field back to null. A second onCreate on the same instance
        // therefore does not register twice.
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes. FileDownloaderReceiver turns them into
            // entry state, pending bookkeeping and notification updates.
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to empty marks that no save is in flight, so the first startSaver call
                // for any filename goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first startLoader call is not mistaken for a
                // duplicate.
                loadingFilename = "";
            }
        }

        // Listens for results from AudioCacheUpdater, which handles downloads whose entry belongs
        // to a map other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Receivers are removed first so that no worker broadcast can touch the map while it is
        // being saved and released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because save passes the current map to startSaver.
        // startSaver also stores that map in the static registry, so it stays reachable after the
        // field below is cleared.
        saveIfChanged();

        // The map may live on in the static registry. Clearing both listeners stops it from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Bound clients get this instance through the binder and call its public methods directly
        // on the same map.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and any unrecognised action is ignored. START_NOT_STICKY
     * keeps the system from restarting the service with a null intent after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.START")) {
            // Nothing:
        } else if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current key. If both are empty,
            // startSaver returns without saving.
            if ((filename == null || filename.length() == 0) && currentKey != null &&
                    currentKey.length() > 0)
                filename = currentKey;

            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. Without it, the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.example.new_music_Lalgerino2019.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChangedSinceSave())
                save(filename);
        } else if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentKey as SAVE_CACHE. startLoader then ignores an
            // empty name or a name that is already loading.
            String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null &&
                    currentKey.length() > 0)
                filename = currentKey;

            startLoader(filename);
        } else if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto enqueueDownload. A missing FROM_URI makes it return
            // false, and a missing AUTOPLAY_INTENT is simply left off the downloader request.
            String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.example.new_music_Lalgerino2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    (PendingIntent) intent.getParcelableExtra(
                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.new_music_Lalgerino2019.AudioCache.action.DELETE")) {
            // The boolean result of deleteCachedFile is dropped here. Success or failure reaches
            // listeners only through the DELETED or ERROR broadcasts.
            String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * filename must not be null, because its length is read first. Selecting the name that is
     * already current does nothing. When there is no current key, the new map takes a copy of the
     * entries gathered so far. Otherwise the current map is registered and saved first, and the
     * switch happens without copying. With a null cache, the selection goes ahead without copying.
     */
    public final void selectFile(String filename) {
        if (filename.length() == 0)
            return;

        if (cache != null) {
            if (filename.equals(currentKey)) {
                return;
            }

            if (currentKey == null || currentKey.length() <= 0) {
                selectCache(filename, true);
                return;
            }

            persistCurrent();
        }

        selectCache(filename, false);
    }

    public final void loadAndMerge(String filename) {
        // The merge is skipped for an empty name, for a name recorded as not found in preferences,
        // and for the current file. This keeps the current map from being merged into itself and
        // stops retries of files that earlier loads reported missing.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename
                .equals(currentKey)) {
            Intent start = new Intent(this, AudioCacheLoader.class);
            start.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);
            // This flag sends the LOADED result into the merge branch of the loader receiver,
            // which merges and then deletes the file, instead of into the plain selection branch.
            start.putExtra("com.example.new_music_Lalgerino2019.extra.MERGE_AND_DELETE", true);

            startService(start);
        }
    }

    /**
     * Every getter below falls back to an empty string, CacheItem.empty() or false when cache is
     * null, for example after onDestroy, so callers never see a null map.
     */
    public final String getAudioCacheDir() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getEntry(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri) {
        return cache != null ? cache.hasDownloadedFile(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return cache != null ? cache.getName(fromUri) : "";
    }

    /**
     * Every setter below is a no-op while cache is null. Otherwise the map's status listener
     * reports the change, which stamps lastChangeTime.
     */
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null)
            cache.updateState(fromUri, state);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null)
            cache.setDownloaded(fromUri, flag);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null)
            cache.updateProgress(fromUri, progress);
    }

    public final void setItemProgressState(String fromUri, int progress,
                                           CacheItem.CacheState state) {
        if (cache != null)
            cache.updateProgressAndState(fromUri, progress, state);
    }

    /**
     * Returns false when there is no map or URI, when storage is unavailable, or when the entry
     * has no downloaded file. Otherwise it returns true at once, even though the actual file
     * deletion finishes later on a background task.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0 ||
                !CacheSettings.isCacheAvailable() || !cache.hasDownloadedFile(fromUri))
            return false;

        // Final copies are needed because the asynchronous callback below captures them, and it
        // runs after this method has returned.
        final String filename = fromUri;
        final String path = cache.getPath(filename);
        if (path != null && path.length() > 0) {
            // The deletion runs off the calling thread. On success the callback clears the
            // downloaded flag, sets the entry to READY and broadcasts DELETED. On failure it
            // broadcasts an error message naming the path.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public void onDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(filename, false);
                            cache.updateState(filename, CacheItem.CacheState.READY);

                            broadcastDeleted(filename, path);
                        } else
                            broadcastErrorMessage(filename,
                                    getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // When the file is already gone from disk, only the entry is reset, and no DELETED
                // broadcast is sent. An empty path leaves the entry untouched, but the method
                // still returns true.
                cache.setDownloaded(filename, false);
                cache.updateState(filename, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    public final boolean download(String fromUri) {
        // A plain download never overwrites, never autoplays and carries no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the download was started, is already pending, or is satisfied by a file
     * already on disk. It returns false when the URI or map is missing or storage is unavailable.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // The pending check comes before the null checks, so a repeat request for a URI already
        // handed to FileDownloader returns true without a second request or a second foreground
        // count.
        if (isPending(fromUri))
            return true;

        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // Without overwrite, a downloaded entry whose file still exists is marked READY and
        // reported as ALREADY_IN_CACHE. If the flag is set but the file is missing, control falls
        // through and the file is downloaded again.
        if (!overwrite && cache.hasDownloadedFile(fromUri)) {
            String filename = cache.getPath(fromUri);
            File file = new File(filename);
            if (file.exists()) {
                cache.updateState(fromUri, CacheItem.CacheState.READY);

                broadcastAlreadyInCache(fromUri, filename);
                return true;
            }
        }

        if (!CacheSettings.isCacheAvailable())
            return false;

        // Setting QUEUED fires the status listener. cancelDownload also relies on this state to
        // decide whether a cancel request is sent.
        cache.updateState(fromUri, CacheItem.CacheState.QUEUED);

        // Every enqueue raises foregroundCount through showForeground. The matching decrement
        // happens when the download's DOWNLOADED, CANCELLED or ERROR result is handled.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        showForeground(notification);

        // The directory is created before the downloader writes into it. putFileName records the
        // generated name so that getPath on the next lines returns the target path.
        new File(cache.getDirectory()).mkdirs();
        String filename = cache.createFileName(fromUri);
        cache.putFileName(fromUri, filename);

        Intent start = new Intent(this, FileDownloader.class);
        start.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
        start.putExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH", cache.getPath(fromUri));
        start.putExtra("com.example.new_music_Lalgerino2019.extra.ACCEPT_HEADER", "audio/*");
        start.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY", autoplay);
        // The downloader echoes this key back. When it no longer matches currentKey, the
        // DOWNLOADED result is passed to AudioCacheUpdater for that other map.
        start.putExtra("com.example.new_music_Lalgerino2019.extra.AUDIO_CACHE_FILENAME", currentKey);
        start.putExtra("com.example.new_music_Lalgerino2019.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            start.putExtra("com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT", autoplayIntent);

        start.putExtra("com.example.new_music_Lalgerino2019.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        start.putStringArrayListExtra("com.example.new_music_Lalgerino2019.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(start);

        // Marked pending only after the downloader service has been started. The DOWNLOADING
        // broadcast adds the same URI again, which a set absorbs.
        addPending(fromUri);

        return true;
    }

    /**
     * A cancel is sent only while the entry is QUEUED or DOWNLOADING. The outcome arrives later as
     * a CANCELLED broadcast, which releases the pending mark and the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return;

        CacheItem.CacheState state = cache.getState(fromUri);

        if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancel = new Intent("com.example.new_music_Lalgerino2019.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancel.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
            cancel.putExtra("com.example.new_music_Lalgerino2019.extra.TIMESTAMP",
                    System.currentTimeMillis());
            cancel.putExtra("com.example.new_music_Lalgerino2019.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(cancel);
        }
    }

    /**
     * Registering before saving lets startSaver find the same map object under currentKey.
     * startSaver then ignores the request if a save of that name is already running.
     */
    private void persistCurrent() {
        registerCache(currentKey, cache);
        save(currentKey);
    }

    /**
     * Looks the filename up in the static registry. If no map is registered, a fresh map is made,
     * optionally filled from the previous map, registered, and a load from storage is started. If
     * a map is registered, it is reused with both listeners reattached, because onDestroy clears
     * them, and it takes the current entries when copyEntries is set. currentKey is set last in
     * both cases.
     */
    private void selectCache(String filename, boolean copyEntries) {
        AudioCacheMap c = getCache(filename);

        if (c == null) {
            int capacity = defaultCapacity();
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(capacity, deleteListener);
            cache.statusListener = statusListener;
            if (copyEntries && previous != null)
                cache.mergeFrom(previous);

            registerCache(filename, cache);
            startLoader(filename);

        } else {
            c.removalListener = deleteListener;
            c.statusListener = statusListener;

            // The identity check stops a map from merging into itself when the registered map is
            // already the current one.
            if (copyEntries && cache != null && c != cache)
                c.mergeFrom(cache);

            cache = c;
        }

        currentKey = filename;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * notification carries the most recent label and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. Using one fixed notification id means repeated
     * calls, and the PROGRESS updates, replace the same notification instead of adding new ones.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;

        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            save(currentKey);
        }
    }

    private boolean hasChangedSinceSave() {
        // Both times are wall-clock milliseconds. For example, a change at 5000 and a save at 4000
        // gives true, and after a SAVED result stamps 6000 it gives false until the next change. A
        // failed or cancelled save does not stamp, so the answer stays true.
        return lastChangeTime > lastSaveTime;
    }

    private void save(String filename) {
        // Always saves the current map object, whatever filename is given.
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // Null, empty, or equal to the load already running means no new request. For example,
        // asking for the same file twice before LOADED arrives starts only one loader.
        if (filename == null || filename.length() == 0 ||
                filename.equals(loadingFilename))
            return;

        Intent load = new Intent(this, AudioCacheLoader.class);
        load.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);

        // Recorded before the service starts, so the loader receiver can match the result and a
        // repeat request made in the meantime is skipped.
        loadingFilename = filename;
        startService(load);

        // A direct start satisfies any deferred load of the same name, so the saver receiver does
        // not start it again.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null)
            return;

        // Only one save per filename at a time. A second request while the first is running is
        // dropped, not queued.
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent save = new Intent(this, AudioCacheSaver.class);
        // The map is placed in the static registry under the filename before the saver starts, so
        // it can be looked up by that name in this process.
        registerCache(filename, cache);

        save.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);

        savingFilename = filename;
        // Started as a foreground service, so on API 26 and above the platform requires
        // AudioCacheSaver to call startForeground soon after it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, save);
    }

    /**
     * The registry is static, so it is shared by every instance and outlives any single service
     * instance. ConcurrentHashMap rejects null values, which is why a null map removes the entry
     * instead of being stored. An empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (caches != null) {
            if (map != null)
                caches.put(filename, map);
            else
                caches.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name or before anything has been registered, and selectCache
        // treats that as the signal to create and load a new map.
        return (filename != null && filename.length() > 0 && caches != null) ?
                caches.get(filename) : null;
    }

    /**
     * Reads a per-file flag from private preferences. For example, filename "a.cache" is looked up
     * under the key "notfound_a.cache". An empty name is never treated as not found.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        return prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false;
    }

    /**
     * Writes the flag that isNotFound reads, so loadAndMerge skips this file from then on. apply()
     * commits the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    final boolean isPending(String fromUri) {
        // A null set means nothing is pending. Receivers set it back to null once the last URI is
        // removed.
        return pendingDownloads != null && fromUri != null && pendingDownloads
                .contains(fromUri);
    }

    private void addPending(String fromUri) {
        // Created lazily, because the receivers drop the set to null whenever it becomes empty.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    @SuppressWarnings("ConstantConditions")
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @SuppressWarnings("ConstantConditions")
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles AudioCacheLoader results. A result is acted on only when it matches the load this
     * service expects: the merge flag for loadAndMerge requests, or loadingFilename and currentKey
     * for plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");
                // A result without a filename cannot be matched to any request, so it is dropped.
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.new_music_Lalgerino2019.extra.MERGE_AND_DELETE",
                                false);

                // Merge path: when the loaded file is not current and its map is registered, that
                // map takes in the current entries, becomes the current map and is registered
                // under currentKey. The source file is then deleted in the background, marked not
                // found, and dropped from the registry, so it is neither merged nor loaded by name
                // again.
                if (mergeAndDelete) {
                    boolean merged = false;

                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentKey)) {
                            AudioCacheMap c = AudioCacheService.getCache(filename);
                            if (c != null) {
                                if (c != null) {
                                    c.removalListener = deleteListener;
                                    c.statusListener = statusListener;

                                    if (c != cache && cache != null)
                                        c.mergeFrom(cache);
                                    cache = c;

                                    // After this, looking up currentKey returns the merged map
                                    // instead of the map that was current before.
                                    AudioCacheService.registerCache(currentKey, cache);
                                }

                                File f = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override public void onDeleted(boolean deleted) {}
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this,
                                        filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                merged = true;
                            }
                        }
                    }

                    // The change stamp makes the merged result count as unsaved, so the next
                    // saveIfChanged writes it out.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Plain load: only a result for the current key is applied. selectCache merges
                    // the live entries into the registered map for that name. If no map is
                    // registered, its startLoader call is skipped, because loadingFilename still
                    // equals this name until it is cleared below.
                    if (filename.equals(currentKey)) {
                        selectCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        // Stamped so the entries just combined count as unsaved for the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                // Only the load that is currently expected reports a cancel. Stale results for
                // older names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.new_music_Lalgerino2019.extra.MERGE_AND_DELETE",
                                false);

                if (mergeAndDelete) {
                    // For a merge request, a missing file is only recorded, so loadAndMerge will
                    // not ask for it again. No error is broadcast.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.new_music_Lalgerino2019.extra.MERGE_AND_DELETE",
                                false);

                // Errors from merge loads are dropped. A plain load error is broadcast only when
                // it belongs to the load in progress.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save in progress. Each of the three outcomes clears
     * savingFilename and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Cleared before the deferred load starts, so a later save of the same name is
                    // no longer seen as a duplicate.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported without stamping lastSaveTime, then any
                    // deferred load still runs.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported as a generic error, then any deferred load still
                    // runs.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads whose entry belongs to a map
     * other than the current one. The result names the URI in KEY and the file in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                String filename = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(
                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                PendingIntent pendingIntent =
                        (PendingIntent) intent.getParcelableExtra(
                                "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT");
                // The autoplay intent fires before any bookkeeping. A CanceledException means the
                // intent's target no longer accepts it, and it is ignored.
                if (autoplay && pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }

                // Only a URI this instance still counts as pending lowers foregroundCount. Other
                // results are just relayed as DOWNLOADED.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // An empty set is dropped to null, which is the state isPending and
                        // addPending expect.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, filename);

                    --foregroundCount;
                    // Clamped at zero, so extra decrements cannot push the count negative. The
                    // last active download triggers a save of unsaved changes and removes the
                    // foreground notification.
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, filename);
                }

            } else if ("com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // A cancelled update releases the pending mark and the foreground count the same
                // way a success does, but sends no broadcast.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // A failed update is handled like a cancel: the pending mark and foreground count
                // are released, and nothing is broadcast.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts as belonging here when its echoed cache
     * filename equals currentKey, or when the current map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.example.new_music_Lalgerino2019.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the map now current was selected
            // under the same filename.
            boolean isInCurrentCache = (filename != null) && filename.equals(currentKey);

            if ("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
                // Progress for a URI that belongs to neither the current key nor the current map
                // is ignored.
                if (fromUri == null || fromUri.length() <= 0 ||
                        !(isInCurrentCache || cache.contains(fromUri)))
                    return;

                String toPath = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH");

                // Marks the entry DOWNLOADING and records it as pending, so the completion
                // handling further down treats it as active.
                cache.updateState(fromUri, CacheItem.CacheState.DOWNLOADING);

                addPending(fromUri);

                Intent broadcast = new Intent();
                broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcast);

            } else if ("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Sets the downloaded flag and the DOWNLOADED state, fires any autoplay intent,
                // clears the pending mark, and relays DOWNLOADED to listeners.
                if (isInCurrentCache || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH");

                    cache.setDownloaded(fromUri, true);
                    cache.updateState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.new_music_Lalgerino2019.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = null;
                    if (autoplay) {
                        pendingIntent =
                                intent.getParcelableExtra(
                                        "com.example.new_music_Lalgerino2019.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the URI is removed from the set. Afterwards, isPending would
                    // always be false.
                    boolean wasPending = isInCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only a download counted as active lowers foregroundCount. The last one saves
                    // unsaved changes and leaves the foreground.
                    if (wasPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If current cache doesn't have this entry, pass the event to
                // the updater service:
                if (!isInCurrentCache) {
                    // The updater gets all of the downloader's extras, plus the cache filename,
                    // key and path, so it can record the download in that filename's map. The
                    // request is dropped if any of the three is missing.
                    String path = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH");

                    if (filename == null || filename.isEmpty() ||
                            fromUri == null || fromUri.isEmpty() ||
                            path == null || path.isEmpty())
                        return;

                    Intent set = new Intent(
                            "com.example.new_music_Lalgerino2019.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        set.putExtras(intent.getExtras());
                    set.putExtra("com.example.new_music_Lalgerino2019.extra.AUDIO_CACHE_FILENAME", filename);
                    set.putExtra("com.example.new_music_Lalgerino2019.extra.KEY", fromUri);
                    set.putExtra("com.example.new_music_Lalgerino2019.extra.PATH", path);
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, set);
                }

            } else if ("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !(isInCurrentCache || cache.contains(fromUri)))
                    return;

                // Both counts default to 0 when the downloader omits them.
                long progress = intent.getLongExtra("com.example.new_music_Lalgerino2019.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.example.new_music_Lalgerino2019.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.TO_PATH");
                String label = "";
                // The label is the last path segment. For example, "/music/a/song.mp3" gives
                // "song.mp3". A backslash is used as the separator only when the path contains no
                // slash.
                if (toPath != null) {
                    int n = toPath.lastIndexOf('/');
                    int m = toPath.lastIndexOf('\\');
                    label = toPath;
                    if (n >= 0)
                        label = toPath.substring(n + 1);
                    else if (m >= 0)
                        label = toPath.substring(m + 1);
                }

                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText(label)
                        .setProgress((int) max, (int) progress, false).build();

                // The same id as startForeground, so the foreground notification is updated in
                // place instead of a second one being added.
                notificationManager.notify(R.id.audio_download_notification,
                        notification);

            } else if ("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // The entry is marked CANCELLED only when it belongs to the current key or map.
                // The pending mark and count are released separately below.
                if (isInCurrentCache || cache.contains(fromUri)) {
                    cache.updateState(fromUri, CacheItem.CacheState.CANCELLED);
                }

                // As in the DOWNLOADED branch, the last active download saves unsaved changes and
                // removes the foreground notification.
                if (isInCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.example.new_music_Lalgerino2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // The error is relayed with the downloader's message when one is present, and as a
                // generic error otherwise.
                if (isInCurrentCache || cache.contains(fromUri)) {
                    cache.updateState(fromUri, CacheItem.CacheState.ERROR);

                    String message =
                            intent.getStringExtra("com.example.new_music_Lalgerino2019.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();
                }

                // A failed download releases its pending mark and foreground count, so the
                // notification goes away once nothing else is running.
                if (isInCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Package-private and set in onCreate. Every broadcast helper and receiver sends through it.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    /**
     * URIs handed to FileDownloader whose final result has not yet been handled, or null when
     * there are none.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of showForeground calls not yet matched by a finished, cancelled or failed download.
     * Reaching zero ends the foreground state.
     */
    private int foregroundCount;

    /**
     * Wall-clock time of the last entry state change or merge.
     */
    private long lastChangeTime;

    /**
     * Wall-clock time of the last SAVED result from the saver. It is compared with lastChangeTime
     * to decide whether a save is needed.
     */
    private long lastSaveTime;

    /**
     * Static registry of maps by cache filename, created on first registration and shared across
     * instances.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Default listener for item delete events.
     */
    private AudioCacheMap.EntryRemovalListener deleteListener =
            new AudioCacheMap.EntryRemovalListener() {
                @Override
                public final void onEntryRemoved(String fromUri, String toPath, boolean
                        deleted) {
                    if (!deleted)
                        broadcastErrorMessage(fromUri, getString(
                                R.string.unable_to_delete_file, toPath));
                    else
                        broadcastDeleted(fromUri, toPath);
                }
            };

    /**
     * Created with the instance, so the getters have a map even before onCreate runs. onCreate
     * keeps this map unless it is null or EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Fired by the map on every state change. It stamps lastChangeTime, broadcasts STATUS_CHANGE
     * with the enum constant's name, and forwards the change to listener when that is set.
     */
    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.new_music_Lalgerino2019.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.STATUS", newState.name());
                    broadcast.putExtra("com.example.new_music_Lalgerino2019.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(broadcast);

                    if (listener != null)
                        listener.onStatusChanged(fromUri, newState);
                }
            };

    /**
     * An optional extra receiver of state changes, called after the broadcast whenever it is
     * non-null.
     */
    private AudioCacheApi.StatusListener listener;
}
