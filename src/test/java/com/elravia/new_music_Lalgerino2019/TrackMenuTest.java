/*
 * Runs every track-menu test once per screen from ScreenHost.screens(), where each parameter pair
 * gives a launcher row and a screen name. The tests pick entries from a row's context menu through
 * TrackMenus and check what follows: the info dialog and its tags, Shoutcast status fetched from a
 * local HttpServer, the ringtone, notification and alarm flows with their permission steps,
 * refusals, and sharing. The server and the release latch are per test. stopServer opens the latch
 * before stopping the server, so a handler held in "slow" mode can finish.
 */
package com.elravia.new_music_Lalgerino2019;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.awaitInfoDialog;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.choose;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.contextMenu;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.entry;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.infoDialog;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.shown;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.tagAssets;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.text;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuTest {
    private final int row;
    private final String screenName;
    /**
     * A new host per test instance, so each parameterised run opens its screens afresh.
     */
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    /**
     * Counts every request on any path, including ones that end in 404, so a test can prove a
     * second lookup never reached the network.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Holds "slow" handlers until it is counted down, either by the test or by stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    public TrackMenuTest(int row, String screenName) {
        this.row = row;
        this.screenName = screenName;
    }

    /**
     * "{1}" names each run after its screen name rather than its index.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return ScreenHost.screens();
    }

    @After
    public void stopServer() {
        // The latch is released first, because a handler blocked in await would otherwise keep
        // running while the server shuts down.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A Shoutcast server on localhost whose /7.html answers with its status, fails with 404
     * ("bad") or waits until the test ends ("slow"). Returns a stream URL on it.
     */
    private String startStatusServer(final String mode) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL. A backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so requests for the stream itself are counted and
        // answered too.
        server.createContext("/", exchange -> {
            // The count is taken before any wait, so a slow request is counted as soon as it
            // arrives.
            statusRequests.incrementAndGet();
            try {
                if (mode.equals("slow")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through, so the exchange is still answered
                // and closed.
                Thread.currentThread().interrupt();
            }
            // Only "ok" mode on /7.html gets the page. Every other path, and every path in "bad"
            // or "slow" mode, gets a 404.
            if (mode.equals("ok") && exchange.getRequestURI().getPath().equals("/7.html")) {
                // By the assertions below, this line yields 5 current listeners out of 100, a peak
                // of 10, a bitrate of 128, and the song title in the last field.
                byte[] page = "<html><body>5,1,10,100,7,128,Artist - Song</body></html>"
                        .getBytes(StandardCharsets.ISO_8859_1);
                // The length is the byte count of the ISO-8859-1 encoding, which is what is
                // written.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The stream path is /stream. The tests expect the screen to ask for the status page at
        // /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private ActivityController<Activity> openWith(AudioItem... items) throws Exception {
        return TrackMenus.openWith(host, screenName, items);
    }

    private static AudioItem live(String url) {
        return new AudioItem(url, "Radio", "A live stream", AudioItem.Source.LIVE);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndSurvivesRecreation() throws Exception {
        tagAssets("Tone A", "The Oscillators", "2019");
        ActivityController<Activity> controller = host.open(row);

        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitInfoDialog();
        // A screen may show the title tag under the track's title.
        assertTrue(text(dialog, R.id.title_text).startsWith("Low Tone"));
        assertEquals("One second at 440 Hz.", text(dialog, R.id.description_text));
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading));

        controller.recreate();
        // Android shows again the dialogs that a recreated screen had showing; Robolectric's
        // activity keeps no managed dialogs, so the host does it.
        controller.get().showDialog(2);
        // Waits for a dialog owned by the recreated activity, so the one left from the old
        // instance does not count.
        Dialog restored = awaitInfoDialog(controller.get());
        assertTrue(text(restored, R.id.title_text).startsWith("Low Tone"));
        assertEquals("The Oscillators", text(restored, R.id.artist_text));
    }

    @Test
    public void aLookupShownAgainBeforeTheListLoadsShowsTheAssetsTags() throws Exception {
        tagAssets("Tone A", "The Oscillators", "2019");
        List<Runnable> lookups = new ArrayList<Runnable>();
        ActivityController<Activity> controller = host.open(row);
        // The executor is swapped after the screen opens, so only tasks started from here on,
        // including the lookup, are captured instead of run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose(controller.get(), 0, R.string.audio_context_menu_track_info);

        controller.recreate();
        // Android shows again the progress dialog, while the recreated screen's list is loading.
        controller.get().showDialog(3);
        // The real executor is restored, so that the recreated screen's own loading runs normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.deliverStartedServices();
        // The last captured task is taken to be the lookup. If nothing was captured, get(-1)
        // throws.
        lookups.get(lookups.size() - 1).run();
        assertEquals("The Oscillators", text(awaitInfoDialog(controller.get()), R.id.artist_text));
    }

    @Test
    public void liveInfoShowsTheShoutcastStatus() throws Exception {
        // Opens a one-track playlist whose live item points at the local server in "ok" mode.
        Activity screen = openWith(live(startStatusServer("ok"))).get();

        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitInfoDialog();
        // The title keeps the item's own name, "Radio", and ends with the song field from the
        // status page.
        assertTrue(text(dialog, R.id.title_text).startsWith("Radio"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Artist - Song"));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 100)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_peak_listeners, 10)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhosePageCannotBeReadIsNotAskedAgain() throws Exception {
        String bad = startStatusServer("bad");
        Activity screen = openWith(live(bad)).get();

        choose(screen, 0, R.string.audio_context_menu_track_info);
        assertFalse(shown(awaitInfoDialog(), R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());

        // The first dialog is dismissed so that the second await finds the new one.
        awaitInfoDialog().dismiss();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        awaitInfoDialog();
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Activity screen = openWith(live(startStatusServer("slow"))).get();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        // The handler is released only after the cancel, so any late result would come after
        // cancellation.
        release.countDown();
        // Idles for about a second, 50 times 20 ms, so a result posted to the main thread would
        // have had time to show a dialog.
        for (int i = 0; i < 50; ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull("a cancelled request shows no track info", infoDialog(null));
    }

    /**
     * Every answer broadcast by SetRingtoneService, in arrival order.
     */
    private final List<Intent> ringtoneAnswers = new ArrayList<Intent>();

    private void listenToRingtoneService() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches a filter only if the filter holds each of its categories, so answers
        // that carry the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with the local broadcast manager, so it sees only local
        // broadcasts from the app's process.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ringtoneAnswers.add(intent);
                    }
                }, filter);
    }

    /**
     * The user's choice on the system's write-settings screen.
     */
    private static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // The write-settings grant is an app op for this uid and package, and MODE_ERRORED stands
        // for refusal.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneAsksForWriteSettingsAndStorageThenIsSet() {
        listenToRingtoneService();
        allowWriteSettings(false);
        Activity screen = host.open(row).get();
        choose(screen, 1, R.string.audio_context_menu_ringtone);

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        allowWriteSettings(true);
        // Write settings are allowed before the result is returned, so the screen sees the grant
        // when it checks after the result.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result reuses the request code the screen itself used, so the screen
        // matches it to its pending ringtone request.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The answers are checked only after the host delivers the started services, so the
        // service has run by then.
        host.deliverStartedServices();

        assertEquals(SetRingtoneService.RINGTONE_SET, ringtoneAnswers.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSet() {
        listenToRingtoneService();
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.open(row).get();

        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        host.deliverStartedServices();

        assertEquals(2, ringtoneAnswers.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theScreenRefusesWhatCannotBeASound() throws Exception {
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 9 appears only in the URL. Nothing in this test listens there.
        Activity screen = openWith(live("http://127.0.0.1:9/stream"),
                new AudioItem("tone_low.wav", "Low Tone", "", AudioItem.Source.ASSET)).get();

        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // entry returns null when no menu item has the ringtone title.
        assertNull(entry(contextMenu(screen, 1), R.string.audio_context_menu_ringtone));
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> SetRingtoneService.class.getName().equals(i.getComponent().getClassName())).count());
    }

    @Test
    public void shareSendsTheTrackWithItsTagsAndUrl() throws Exception {
        AudioItem song = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "", AudioItem.Source.URL);
        song.artist = "Artist";
        song.album = "Album";
        song.year = "2001";
        Activity screen = openWith(song).get();

        choose(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A screen names the artist or the album first, in its own way.
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.equals(screen.getString(R.string.listening_to, "Song (Artist, Album, 2001) http://127.0.0.1:9/song.mp3"))
                || text.equals(screen.getString(R.string.listening_to, "Song (Album, Artist, 2001) http://127.0.0.1:9/song.mp3")));
    }
}
