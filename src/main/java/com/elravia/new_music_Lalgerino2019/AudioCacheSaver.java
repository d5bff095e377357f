/*
 * Runs save requests in order on IntentService's worker thread while holding the service in the
 * foreground. Each request names a file; the map registered with AudioCacheService under that name
 * is written there, and a local broadcast reports SAVED or ERROR. The notification shows from the
 * first start command until the service is destroyed after its queue drains.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file, and
 * answers SAVED or ERROR. It runs in the foreground, as it is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.new_music_Lalgerino2019.extra.FILENAME";
    static final String BROADCAST = "com.example.new_music_Lalgerino2019.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's background work, on AudioCacheService's channel.
     */
    static Notification workNotification(Service service) {
        // The channel id "audio_cache" must already exist on API 26 and above for this
        // notification to show.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts on every start command, before the intent is queued. The updater uses
        // the same notification id, so both services show one notification.
        startForeground(R.id.audio_download_notification, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the name, the file is left untouched and the answer is
        // ERROR.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back in the answer, unlike the loader and updater, which copy
        // all of the request's extras.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, which leads here, and the
        // notification is removed.
        stopForeground(true);
        super.onDestroy();
    }
}
