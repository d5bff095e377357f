package com.elravia.new_music_Lalgerino2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.example.new_music_Lalgerino2019.Audio571668.PlaylistManager.";
    private static final String EXTRA = "com.example.new_music_Lalgerino2019.PlaylistManager.extra.";
    private static final List<String> EXPANDED =
            Arrays.asList("Low Tone", "High Tone", "Low Tone Again", "High Tone Again");

    private ScreenHost host;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void start() {
        host = new ScreenHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.launcher.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Context context() {
        return host.launcher.get();
    }

    private PlaylistStatus status() {
        return Audio571668_PlaylistManager.readStatus(host.launcher.get());
    }

    /**
     * The jobs the screen sent its playlist manager.
     */
    private List<String> jobs() {
        List<String> jobs = new ArrayList<String>();
        for (String action : host.delivered) {
            if (action.startsWith(PREFIX)) {
                jobs.add(action.substring(PREFIX.length()));
            }
        }
        return jobs;
    }

    private void close(ActivityController<Audio571668> screen) {
        screen.pause().stop().destroy();
        host.deliverStartedServices();
        host.delivered.clear();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheList() {
        Audio571668 screen = host.<Audio571668>open("Tones").get();

        assertEquals(Arrays.asList("action.LOAD", "action.EXPAND"), jobs());
        assertEquals(EXPANDED, ScreenHost.trackRows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(context().getFilesDir(), "Audio571668_playlist.json").exists());
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        close(host.<Audio571668>open("Tones"));
        ActivityController<Audio571668> screen = host.open("Tones");
        assertEquals(Arrays.asList("action.LOAD", "action.SAVE"), jobs());
        assertEquals(EXPANDED, ScreenHost.trackRows(screen.get()));

        close(screen);
        File saved = new File(context().getFilesDir(), "Audio571668_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.open("Tones");
        assertEquals(Arrays.asList("action.LOAD", "action.EXPAND"), jobs());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedOrFails() {
        Audio571668 screen = host.<Audio571668>open("Tones").get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.deliverStartedServices();
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        Audio571668_PlaylistManager.setSharedPlaylist(null);
        host.deliverStartedServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aScreenOpenedWhileItsManagerExpandsWaitsWithTheSpinner() {
        context().getSharedPreferences("com.sample.new_music_Lalgerino2019.Audio571668.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audio571668_PlaylistManager.isLoading(host.launcher.get()));
        assertTrue(Audio571668_PlaylistManager.isSaving(host.launcher.get()));

        Audio571668 screen = host.<Audio571668>open("Tones").get();
        assertEquals(Arrays.asList(), jobs());
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)
                .isActionViewExpanded());
    }

    private Audio571668_PlaylistManager handle(Intent intent) {
        Audio571668_PlaylistManager manager = (Audio571668_PlaylistManager)
                host.service(Audio571668_PlaylistManager.class.getName());
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context(),
                Audio571668_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void theManagerReportsItsErrors() {
        handle(job("LOAD", null));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", lastStatus());

        handle(job("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", lastStatus());

        handle(job("EXPAND", "any.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void aCancelledManagerCancelsItsLoadsAndExpansions() {
        Audio571668_PlaylistManager manager = (Audio571668_PlaylistManager)
                host.service(Audio571668_PlaylistManager.class.getName());
        manager.onStartCommand(job("CANCEL", null), 0, 1);

        handle(job("LOAD", "Audio571668_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", lastStatus());

        Audio571668_PlaylistManager.setSharedPlaylist(new Playlist.Builder(context()).build());
        handle(job("EXPAND", "Audio571668_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", lastStatus());
    }
}
