/*
 * Runs one request at a time on IntentService's worker thread. It reads the named cache file into
 * an AudioCacheMap sized by AudioCacheService.defaultCapacity(), then hands that map to
 * AudioCacheService so later lookups by the same file name find it. It then reports the outcome
 * through a local broadcast whose action is BROADCAST followed by the result word.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file, registers it with AudioCacheService under the file's name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.new_music_Lalgerino2019.extra.FILENAME";
    static final String BROADCAST = "com.example.new_music_Lalgerino2019.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerCache runs only after load returns, so a failed read registers nothing and
            // leaves any earlier registration untouched.
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.load(this, filename, AudioCacheService.defaultCapacity()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request, the file name included, lets a receiver match the
        // answer to the request it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
