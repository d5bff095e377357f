/*
 * Runs download requests one at a time on the IntentService worker: FROM_URI is fetched over
 * HttpURLConnection into TO_PATH plus ".part", which is renamed onto TO_PATH when complete.
 * Cancels travel through the static cancelledAt map, written by onStartCommand on the main thread
 * and read by isCancelled on the worker before the transfer and between chunks. Each outcome goes
 * out through send as a local broadcast whose action is BROADCAST plus the result name.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL stops the download
 * of its URI that was requested before it, whether running or still queued.
 */
public class FileDownloader extends IntentService {
    static final String EXTRA = "com.example.new_music_Lalgerino2019.extra.";
    static final String ACTION_CANCEL = "com.example.new_music_Lalgerino2019.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.example.new_music_Lalgerino2019.FileDownloader.broadcast.";
    static final int TIMEOUT_MS = 15000;
    /**
     * At most one PROGRESS broadcast goes out per 65536 bytes written.
     */
    static final long PROGRESS_STEP = 64 * 1024;

    /**
     * When each URI was last cancelled.
     */
    private static final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs before the request is queued, so a cancel reaches a download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it covers every request
            // stamped up to now.
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent, fromUri)) {
            send("CANCELLED", intent, null);
            return;
        }
        // An existing target is reported DOWNLOADED without any request unless OVERWRITE is set.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        // Bytes go to a side file, so TO_PATH is only replaced by a finished download.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Codes of 400 and up end as ERROR, with the status line as ERROR_MESSAGE.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> unacceptable =
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
                long total = connection.getContentLength();
                long done = 0;
                long reported = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        if (isCancelled(intent, fromUri)) {
                            // Closed before the delete; try-with-resources closes it a second time
                            // on the way out.
                            out.close();
                            part.delete();
                            send("CANCELLED", intent, null);
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Example: with full 8192-byte reads the first report comes at 65536 bytes
                        // and the next at 131072.
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            Intent progress = new Intent();
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send("PROGRESS", intent, progress);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Any old target is removed before the rename; a failed rename becomes an ERROR.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Every failure, from connecting to renaming, drops the part file and sends the
            // exception message as ERROR_MESSAGE.
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send("ERROR", intent, error);
        }
    }

    private static boolean isCancelled(Intent request, String fromUri) {
        Long cancelled = cancelledAt.get(fromUri);
        // A cancel stamped at or after the request wins: a request stamped 2000 is stopped by a
        // cancel at 2000 but not by one at 1999, and a request without TIMESTAMP counts as 0.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(String result, Intent request, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which download the result belongs
        // to.
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
