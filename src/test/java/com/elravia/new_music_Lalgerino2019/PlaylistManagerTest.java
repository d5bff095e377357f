/*
 * Runs once per launcher screen and checks the playlist manager service that screen starts. The
 * manager is found by the naming rule <package>.<screen>_PlaylistManager, and each job by the last
 * dot-separated word of its action. The status is read without knowing its key, by scanning
 * preference files whose name holds both the screen name and "PlaylistManager". Errors and
 * cancellations are provoked by re-delivering a captured job with changed filename extras, or
 * after the in-memory playlists are cleared. The host's recorded intents feed jobs() and sent(),
 * and close() clears them between screens.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each screen's playlist manager, driven through its screen: the jobs the screen sends it, the
 * list it shows, the file it saves and the status it keeps in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The rows after the first expansion, in order; the saved file must hold the same count.
     */
    private static final List<String> EXPANDED =
            Arrays.asList("Low Tone", "High Tone", "Low Tone Again", "High Tone Again");

    private final int row;
    private final String screenName;
    private ScreenHost host;

    public PlaylistManagerTest(int row, String screenName) {
        this.row = row;
        this.screenName = screenName;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return ScreenHost.screens();
    }

    @Before
    public void start() {
        // A new host per test clears LocalBroadcastManager and the managers' in-memory playlists.
        host = new ScreenHost();
    }

    private Context context() {
        return host.launcher.get();
    }

    private String managerName() {
        // For example, com.elravia.new_music_Lalgerino2019.Audio571669_PlaylistManager for the
        // screen "Audio571669".
        return getClass().getPackage().getName() + "." + screenName + "_PlaylistManager";
    }

    private File savedFile() {
        // For example, Audio571669_playlist.json in the app's files directory.
        return new File(context().getFilesDir(), screenName + "_playlist.json");
    }

    /**
     * The jobs the screen sent its playlist manager, by the last word of their actions.
     */
    private List<String> jobs() {
        List<String> jobs = new ArrayList<String>();
        for (Intent intent : host.deliveredIntents) {
            if (intent.getComponent().getClassName().equals(managerName())) {
                // An action "a.b.LOAD" gives "LOAD". An action without a dot gives the whole
                // action, since lastIndexOf returns -1.
                jobs.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return jobs;
    }

    private Intent sent(String job) {
        for (Intent intent : host.deliveredIntents) {
            if (intent.getComponent().getClassName().equals(managerName())
                    && intent.getAction().endsWith("." + job)) {
                // Returns a copy of the first match, so the extras a test changes leave the
                // recorded intent as it was.
                return new Intent(intent);
            }
        }
        throw new AssertionError("no " + job + " sent");
    }

    /**
     * The status the manager keeps in its preferences, for the screens to read.
     */
    private String status() {
        File[] files = new File(context().getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            // The preference file's exact name is not known here, so it is matched by both parts
            // of its name.
            if (name.contains(screenName) && name.contains("PlaylistManager")) {
                for (Object value : context().getSharedPreferences(name, 0).getAll().values()) {
                    try {
                        // valueOf throws for any value that names no constant, so the first value
                        // naming a PlaylistStatus is the status.
                        return PlaylistStatus.valueOf(String.valueOf(value)).name();
                    } catch (IllegalArgumentException notAStatus) {
                        // another preference
                    }
                }
            }
        }
        throw new AssertionError("no status kept by " + managerName());
    }

    private void setStatus(PlaylistStatus status) {
        // The current status is read first, so only the entry holding that value is rewritten.
        String now = status();
        for (File file : new File(context().getApplicationInfo().dataDir, "shared_prefs").listFiles()) {
            String name = file.getName().replace(".xml", "");
            SharedPreferences prefs = context().getSharedPreferences(name, 0);
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (name.contains(screenName) && now.equals(entry.getValue())) {
                    // commit writes synchronously, so a screen opened next reads the new status.
                    prefs.edit().putString(entry.getKey(), status.name()).commit();
                }
            }
        }
    }

    private void close(ActivityController<Activity> screen) {
        // Taking the screen down fully lets it send its closing jobs. Those are delivered, then
        // the records are cleared so jobs() sees only the next screen's.
        screen.pause().stop().destroy();
        host.deliverStartedServices();
        host.delivered.clear();
        host.deliveredIntents.clear();
    }

    private MenuItem refresh(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Hands the manager a job as the system would, with the extras changed.
     */
    private void handle(Intent job, String filename) {
        // Every extra whose key ends in FILENAME gets the given name, which may be null.
        Bundle extras = job.getExtras();
        for (String key : extras.keySet()) {
            if (key.endsWith("FILENAME")) {
                job.putExtra(key, filename);
            }
        }
        // deliver() does not add to the records, so sent() still finds the original jobs
        // afterwards.
        host.deliver(job);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheList() throws Exception {
        Activity screen = host.open(row).get();

        // On a first start the screen asks to LOAD and then to EXPAND, and the expanded list is
        // saved with status SAVED.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), jobs().subList(0, 2));
        assertEquals(EXPANDED, ScreenHost.trackRows(screen));
        assertEquals(PlaylistStatus.SAVED.name(), status());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(EXPANDED.size(), saved.getJSONArray("tracks").length());
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        // After a first run has saved a fresh file, reopening sends LOAD and no EXPAND.
        close(host.open(row));
        ActivityController<Activity> screen = host.open(row);
        assertEquals("LOAD", jobs().get(0));
        assertFalse(jobs().contains("EXPAND"));
        assertEquals(EXPANDED, ScreenHost.trackRows(screen.get()));

        close(screen);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Puts savedAt 25 × 3600 × 1000 = 90,000,000 ms in the past, and reopening must expand
        // again.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.open(row);
        assertEquals(Arrays.asList("LOAD", "EXPAND"), jobs().subList(0, 2));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedOrFails() {
        Activity screen = host.open(row).get();
        MenuItem refresh = refresh(screen);

        screen.onOptionsItemSelected(refresh);
        // The spinner is the refresh item's expanded action view. It shows as soon as refresh is
        // chosen, before any job is delivered.
        assertTrue(refresh.isActionViewExpanded());
        host.deliverStartedServices();
        assertEquals(PlaylistStatus.SAVED.name(), status());
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        // Clearing the playlists between choosing refresh and delivering its job makes the
        // expansion fail, and the spinner must still close.
        ScreenHost.forgetPlaylists();
        host.deliverStartedServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aScreenOpenedWhileItsManagerExpandsWaitsWithTheSpinner() {
        close(host.open(row));
        // The status makes the manager appear to be mid-expansion, so the new screen sends no jobs
        // and waits with the spinner.
        setStatus(PlaylistStatus.EXPANDING);

        Activity screen = host.open(row).get();
        assertEquals(Arrays.asList(), jobs());
        assertTrue(refresh(screen).isActionViewExpanded());
    }

    @Test
    public void theManagerReportsItsErrors() throws Exception {
        host.open(row);
        Intent load = sent("LOAD");

        // A null filename gives ERROR_LOADING, a missing file gives NOT_FOUND, and a file that is
        // not a JSON list gives ERROR_LOADING again.
        handle(new Intent(load), null);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status());

        handle(new Intent(load), "missing.json");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), status());

        Files.write(new File(context().getFilesDir(), "broken.json").toPath(), "no list".getBytes(StandardCharsets.UTF_8));
        handle(new Intent(load), "broken.json");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status());

        Intent expand = sent("EXPAND");
        // With no playlist in memory, the EXPAND job fails with ERROR_EXPANDING.
        ScreenHost.forgetPlaylists();
        handle(expand, screenName + "_playlist.json");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status());
    }

    @Test
    public void aCancelledManagerCancelsItsLoadsAndExpansions() {
        host.open(row);
        Intent load = sent("LOAD");
        Intent expand = sent("EXPAND");
        // "LOAD$" replaces only the end of the action, so the cancel intent keeps the manager as
        // its component.
        Intent cancel = new Intent(load).setAction(load.getAction().replaceAll("LOAD$", "CANCEL"));
        // Sent through onStartCommand instead of deliver(), which for an IntentService would call
        // onHandleIntent. The jobs handed afterwards must report their cancelled statuses.
        host.service(managerName()).onStartCommand(cancel, 0, 1);
        ShadowLooper.idleMainLooper();

        handle(load, screenName + "_playlist.json");
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status());

        handle(expand, screenName + "_playlist.json");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status());
    }
}
