/*
 * Applies one finished download to a named cache on the worker thread and writes that cache back
 * to its file. It prefers the map registered with AudioCacheService, so the in-memory copy stays
 * current. Otherwise it loads the file or starts from an empty map, and a map built here is saved
 * but not registered. It runs in the foreground under the saver's notification and reports the
 * outcome with a local broadcast.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the selected one: marks the entry
 * KEY downloaded to PATH in the file AUDIO_CACHE_FILENAME, and answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA = "com.example.new_music_Lalgerino2019.extra.";
    static final String ACTION_SET_DOWNLOADED =
            "com.example.new_music_Lalgerino2019.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.example.new_music_Lalgerino2019.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without a broadcast, so the sender hears nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCapacity());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the first download recorded for a cache
                    // creates its file when save runs below.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path segment is kept, because AudioCacheMap.getPath rebuilds the full
            // path from getDirectory.
            map.putFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The name and flag are set before updateState, so a status listener that reads the
            // entry sees it complete.
            map.updateState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
