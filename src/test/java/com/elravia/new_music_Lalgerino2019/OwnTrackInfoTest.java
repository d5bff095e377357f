/*
 * Checks, under Robolectric, how particular screens build and report a track's info when they
 * behave differently from the rest. Each test opens a screen through a ScreenHost with one or more
 * AudioItems, then picks the track-info entry of row 0's context menu through the TrackMenus
 * helpers. It then inspects the dialog, the latest toast or the intent the screen started. Stream
 * cases run a local HttpServer that counts requests, so a test can assert how often a screen
 * fetched a stream's page. Tests that set asset tags call tagAssets before opening the screen.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static com.elravia.new_music_Lalgerino2019.TrackMenus.awaitInfoDialog;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.choose;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.infoDialog;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.openWith;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.shown;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.tagAssets;
import static com.elravia.new_music_Lalgerino2019.TrackMenus.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What some screens do with a track's info in their own way, where the others do as Audio571668.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnTrackInfoTest {
    /**
     * The expected title puts two of these between the track title and its title tag, so this must
     * be the separator of the JVM that runs the tests.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * JUnit makes a new instance per test, so each test gets a fresh host. Its constructor clears
     * static state and launches the launcher activity.
     */
    private final ScreenHost host = new ScreenHost();

    /**
     * An asset item whose file the tests expect not to open. Its description is empty, so only the
     * title can show in a message.
     */
    private static AudioItem missingAsset() {
        return new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
    }

    /**
     * Opens the screen on these tracks and asks for the first one's info.
     */
    private Activity askInfo(String screenName, AudioItem... items) throws Exception {
        // When no items are given, the screen gets a single "Low Tone" asset. The first test
        // checks that track's description against the dialog.
        Activity screen = items.length > 0 ? openWith(host, screenName, items).get()
                : openWith(host, screenName, new AudioItem("tone_low.wav", "Low Tone", "One second at 440 Hz.",
                AudioItem.Source.ASSET)).get();
        // Row 0 is the first or only track. Choosing this entry starts the request that each test
        // then awaits, or whose toast it reads.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        return screen;
    }

    @Test
    public void theTitleTagStandsUnderTheTrackTitle() throws Exception {
        // By what the assertion below expects, the first argument becomes the title tag shown
        // under the track title.
        tagAssets("Tone A", "The Oscillators", null);
        for (String screenName : new String[]{"Audio571671", "Audio571684"}) {
            Dialog dialog = awaitInfoDialog(askInfo(screenName));
            // For example, "Low Tone" + NEWLINE + NEWLINE + "Tone A". The screen name is the
            // failure message, so a failing run names its screen.
            assertEquals(screenName, "Low Tone" + NEWLINE + NEWLINE + "Tone A", text(dialog, R.id.title_text));
            assertEquals(screenName, "One second at 440 Hz.", text(dialog, R.id.description_text));
            dialog.dismiss();
        }
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadIsToldAndShownAsItStands() throws Exception {
        // The test expects no status to be read from this address. The screen must still show the
        // dialog with the list's title and report the failure in a toast.
        Activity screen = askInfo("Audio571675",
                new AudioItem("http://127.0.0.1:9/stream", "Radio", "A live stream", AudioItem.Source.LIVE));

        assertEquals("Radio", text(awaitInfoDialog(screen), R.id.title_text));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedIsToldInAToastWithNoInfo() throws Exception {
        // The same missing asset gives three different toasts on three screens: a literal text, a
        // format resource filled with the file name, and one filled with the track title. None of
        // them shows a dialog.
        Activity screen = askInfo("Audio571672", missingAsset());
        assertEquals("Could not get track info for track: Missing", ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog(screen));

        screen = askInfo("Audio571679", missingAsset());
        assertEquals(screen.getString(R.string.error_could_not_load_sound_file, "missing.wav"),
                ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog(screen));

        screen = askInfo("Audio571686", missingAsset());
        assertEquals(screen.getString(R.string.track_moved_or_missing, "Missing"), ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog(screen));
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsTheRequestSilently() throws Exception {
        // On these screens, the latest toast stays null through the loop because neither screen
        // shows one. Robolectric clears toasts between tests.
        for (String screenName : new String[]{"Audio571680", "Audio571690"}) {
            Activity screen = askInfo(screenName, missingAsset());
            assertNull(screenName, infoDialog(screen));
            assertNull(screenName, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theTagsReadForTheInfoGoWithTheSharedTrack() throws Exception {
        // Only artist and year tags are set, so the share text reads "Low Tone (The Oscillators,
        // 2019)". That comes from tags read during the info request, not from the list.
        tagAssets(null, "The Oscillators", "2019");
        Activity screen = askInfo("Audio571691");
        // The info request must finish before sharing, because the shared text depends on the tags
        // it read.
        awaitInfoDialog(screen).dismiss();

        choose(screen, 0, R.string.audio_context_menu_share);
        // The share intent is the next activity the screen started; its EXTRA_TEXT carries the
        // formatted listening text.
        assertEquals(screen.getString(R.string.listening_to, "Low Tone (The Oscillators, 2019)"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A server on localhost whose page holds no Shoutcast status, counting the requests.
     */
    private static HttpServer noStatusServer(AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which stream() reads back. A backlog of 0
        // leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's own thread, so the count is kept in an
            // AtomicInteger that the test thread reads.
            requests.incrementAndGet();
            // A 200 page containing no status, sent as ISO-8859-1 bytes with its exact length in
            // the header.
            byte[] page = "<html><body>No status here</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static AudioItem stream(HttpServer server) {
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio",
                "A live stream", AudioItem.Source.LIVE);
    }

    @Test
    public void aStreamWhosePageHoldsNoStatusIsAskedOnce() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = noStatusServer(requests);
        try {
            // One server serves all five screens, so the counter is reset for each screen.
            for (String screenName : new String[]{"Audio571669", "Audio571674", "Audio571681", "Audio571682",
                    "Audio571687"}) {
                requests.set(0);
                Activity screen = askInfo(screenName, stream(server));
                Dialog dialog = awaitInfoDialog(screen);
                // A page with no status leaves the status row hidden.
                assertFalse(screenName, shown(dialog, R.id.shoutcast_text));
                dialog.dismiss();
                // A second request on the same screen must reuse the first result, so the server
                // count stays at 1.
                choose(screen, 0, R.string.audio_context_menu_track_info);
                awaitInfoDialog(screen);
                assertEquals(screenName, 1, requests.get());
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsWhatTheListKnowsAndNothingPendingIsTold() throws Exception {
        for (String screenName : new String[]{"Audio571669", "Audio571674", "Audio571681", "Audio571682",
                "Audio571687"}) {
            Activity screen = askInfo(screenName, new AudioItem("missing.wav", "Missing", "Not in the assets.",
                    AudioItem.Source.ASSET));
            Dialog dialog = awaitInfoDialog(screen);
            // With the asset unreadable, the title and description shown come from the AudioItem
            // itself, and the artist row stays hidden.
            assertEquals(screenName, "Missing", text(dialog, R.id.title_text));
            assertEquals(screenName, "Not in the assets.", text(dialog, R.id.description_text));
            assertFalse(screenName, shown(dialog, R.id.artist_text));
            dialog.dismiss();

            // As Android shows again the progress dialog a recreated screen had showing.
            ShadowToast.reset();
            // Toasts were cleared just above, so the toast checked below can only come from
            // re-showing this dialog with no request pending.
            screen.showDialog(3);
            // Runs what the dialog's creation posted on the main looper before the toast is read.
            ShadowLooper.idleMainLooper();
            assertEquals(screenName, screen.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void audio571682KeepsAStreamWhosePageHoldsNoStatusWhenRecreated() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = noStatusServer(requests);
        try {
            // The controller is kept so the same screen can be recreated, as after a configuration
            // change.
            ActivityController<Activity> controller = openWith(host, "Audio571682", stream(server));
            choose(controller.get(), 0, R.string.audio_context_menu_track_info);
            awaitInfoDialog(controller.get()).dismiss();
            controller.recreate();
            // The recreated screen's started intents reach the services only through the host, as
            // in open().
            host.deliverStartedServices();
            choose(controller.get(), 0, R.string.audio_context_menu_track_info);
            assertEquals("Radio", text(awaitInfoDialog(controller.get()), R.id.title_text));
            // Still one request after recreation: the recreated screen kept the stream's no-status
            // result instead of asking again.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
