/*
 * Robolectric tests that drive AudioCacheService through its intents against an HttpServer on the
 * loopback address, collecting every local broadcast the service sends. received() turns the
 * collected broadcasts into a list of names, with each status change replaced by its status, so a
 * test can compare the whole sequence at once. The tests cover a first download, a repeat and a
 * forced overwrite, duplicate requests with autoplay, cancelling, a server error, deleting, and
 * saving, loading and merging cache map files.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from this prefix by hand, so they must stay equal to the
     * names the service uses.
     */
    private static final String PREFIX = "com.example.new_music_Lalgerino2019.";
    /**
     * The body every path not starting with /broken serves; the cached file's length is checked
     * against it.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt placeholder audio".getBytes();

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/broken")) {
                // A length of -1 sends the 500 with no body; this path drives the error test.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new ScreenHost();
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        // The receiver hears these eight actions. addCategory is needed because an intent carrying
        // CATEGORY_DEFAULT only matches a filter that lists it.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private List<String> received() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
            // A STATUS_CHANGE becomes its STATUS extra, so a download reads as QUEUED, DOWNLOADING
            // and so on, rather than as repeated STATUS_CHANGE entries.
            actions.add(action.equals("STATUS_CHANGE") ?
                    intent.getStringExtra(PREFIX + "extra.STATUS") : action);
        }
        return actions;
    }

    private Intent request(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        return intent;
    }

    /**
     * Runs the main looper until a task finished in the background has told its result.
     */
    private void awaitBroadcast(String action) throws InterruptedException {
        // Waits at most 250 rounds of 20 ms, about five seconds. On timeout it returns quietly,
        // and the caller's assertions fail instead.
        for (int i = 0; i < 250 && !received().contains(action); ++i) {
            Thread.sleep(20);
            // Work posted to the main looper runs only when the looper is idled, so each round
            // idles it.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aDownloadLandsInTheCacheFolder() {
        String url = base + "tone.wav";
        app.startService(request("DOWNLOAD", url));
        host.deliverStartedServices();

        // DOWNLOADING and DOWNLOADED each appear twice, since status changes and the download's
        // own broadcasts share the list; entry 4 must carry TO_PATH.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), received());
        File file = new File(cache.getFilePath(url));
        // The file must lie directly in the cache folder, not in a subfolder.
        assertEquals(new File(cache.getAudioCacheDir()), file.getParentFile());
        assertEquals(file.getPath(), broadcasts.get(4).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(cache.isDownloaded(url));
        assertEquals(AUDIO.length, file.length());

        broadcasts.clear();
        app.startService(request("DOWNLOAD", url));
        host.deliverStartedServices();
        // A URL already cached is not fetched again; only READY and ALREADY_IN_CACHE follow.
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), received());
        assertTrue("no download notification for a track already in the cache",
                shadowOf(cache).isForegroundStopped());
        // An empty URL must also leave the service out of the foreground.
        cache.enqueueDownload("", false, false, null);
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        // OVERWRITE forces the full download sequence even though the file exists.
        app.startService(request("DOWNLOAD", url).putExtra(PREFIX + "extra.OVERWRITE", true));
        host.deliverStartedServices();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), received());
    }

    @Test
    public void aPendingDownloadIsNotStartedTwiceAndAutoplaysWhenDone() {
        String url = base + "song.wav";
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        Intent download = request("DOWNLOAD", url);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play,
                PendingIntent.FLAG_IMMUTABLE));
        // The same intent arrives twice, with start ids 1 and 2, before any delivered intent is
        // handled.
        cache.onStartCommand(download, 0, 1);
        cache.onStartCommand(download, 0, 2);

        host.deliverStartedServices();
        // Exactly one delivered entry may be null, and ACTION_PLAY must be among the entries,
        // showing that the autoplay intent was sent.
        assertEquals(1, host.delivered.stream().filter(a -> a == null).count());
        assertTrue(host.delivered.contains(AudioService.ACTION_PLAY));
    }

    @Test
    public void aCancelledDownloadDoesNotEndDownloaded() {
        String url = base + "long.wav";
        app.startService(request("DOWNLOAD", url));
        ShadowLooper.idleMainLooper();
        // The intent just started is taken from the shadow queue and handed to the cache directly;
        // the next started intent is then the downloader's.
        cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        // cancelDownload starts a further intent, the cancel request that is later given to the
        // downloader.
        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();

        FileDownloader downloader = (FileDownloader) host.service(FileDownloader.class.getName());
        // The cancel is delivered before onHandleIntent runs the download, so the test covers a
        // download cancelled before it began.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.isDownloaded(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aServerErrorEndsInTheErrorBroadcast() {
        String url = base + "broken.wav";
        app.startService(request("DOWNLOAD", url));
        host.deliverStartedServices();

        // Only the last broadcast is checked; its FILE extra must name the HTTP status 500.
        assertEquals("ERROR", received().get(received().size() - 1));
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.FILE").contains("500"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "tone.wav";
        app.startService(request("DOWNLOAD", url));
        host.deliverStartedServices();
        File file = new File(cache.getFilePath(url));

        app.startService(request("DELETE", url));
        host.deliverStartedServices();
        // Deletion finishes in the background, so the test waits for DELETED before it checks the
        // file.
        awaitBroadcast("DELETED");

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // The last broadcast must carry the removed file's path in TO_PATH.
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    private Intent cacheFile(String action, String filename) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        return intent;
    }

    @Test
    public void theCacheMapIsSavedAndReadBack() {
        cache.selectFile("audio_cache.dat");
        host.deliverStartedServices();
        cache.setItemState(base + "a.wav", CacheItem.CacheState.QUEUED);

        // SAVE_CACHE is sent with a null FILENAME, yet audio_cache.dat, the name given to
        // selectFile, must appear.
        app.startService(cacheFile("SAVE_CACHE", null));
        host.deliverStartedServices();
        assertTrue(received().contains("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // registerCache with a null second argument comes before LOAD_CACHE; the loaded state is
        // then read through getCache under the same name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        app.startService(cacheFile("LOAD_CACHE", "audio_cache.dat"));
        host.deliverStartedServices();
        assertTrue(received().contains("LOADED"));
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheService.getCache("audio_cache.dat").getState(base + "a.wav"));
    }

    @Test
    public void aMergedFileJoinsTheMapAndIsDeleted() throws Exception {
        // A second map, saved under its own file name, holds b.wav as STOPPED, while the service's
        // map holds a.wav as QUEUED.
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        screenCache.updateState(base + "b.wav", CacheItem.CacheState.STOPPED);
        screenCache.save(app, "Audio571668_cache.dat");
        cache.selectFile("audio_cache.dat");
        host.deliverStartedServices();
        cache.setItemState(base + "a.wav", CacheItem.CacheState.QUEUED);

        cache.loadAndMerge("Audio571668_cache.dat");
        host.deliverStartedServices();
        // After the merge the service's map holds both entries, b.wav with its saved state.
        assertTrue(cache.hasItem(base + "a.wav"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(base + "b.wav").state);
        // The merged file is removed off the test thread, so the test polls for up to about five
        // seconds until it is gone.
        for (int i = 0; i < 250 && app.getFileStreamPath("Audio571668_cache.dat").exists(); ++i) {
            Thread.sleep(20);
        }
        assertFalse(app.getFileStreamPath("Audio571668_cache.dat").exists());
    }

    @Test
    public void aMissingMergeFileIsRememberedAsNotFound() {
        cache.selectFile("audio_cache.dat");
        host.deliverStartedServices();
        cache.loadAndMerge("missing.dat");
        host.deliverStartedServices();
        // Clears what the first merge delivered, so only the second attempt's deliveries are
        // compared.
        host.delivered.clear();

        cache.loadAndMerge("missing.dat");
        host.deliverStartedServices();
        // A name already found missing is not tried again, so the second merge delivers nothing.
        assertEquals(Arrays.asList(), host.delivered);
    }
}
