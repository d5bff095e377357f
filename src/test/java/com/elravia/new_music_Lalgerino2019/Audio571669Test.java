package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/**
 * Audio571669's own track-info callbacks, Audio571669$16 to $19, on their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571669Test {
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Opens the screen on a fresh saved list of this one track.
     */
    private Activity openWith(AudioItem item) throws Exception {
        JSONObject playlist = new JSONObject().put("id", Audio571669.class.getName())
                .put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("tracks", new org.json.JSONArray().put(item.toJson())).put("savedAt", System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication()
                .getFileStreamPath("Audio571669_playlist.json"))) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        return host.open("Sonatas").get();
    }

    /**
     * Asks for the first track's info and returns the dialog that shows it, or null.
     */
    private static Dialog trackInfo(Activity screen) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        return infoDialog();
    }

    private static Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 100; ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                    return dialog;
                }
            }
        }
        return null;
    }

    @Test
    public void aStreamWhosePageHoldsNoStatusIsNotAskedAgain() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Activity screen = openWith(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Radio", "A live stream", AudioItem.Source.LIVE));

        Dialog info = trackInfo(screen);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        trackInfo(screen).dismiss();
        assertEquals(1, requests.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Activity screen = openWith(new AudioItem("gone.wav", "Gone", "No such asset.", AudioItem.Source.ASSET));

        Dialog info = trackInfo(screen);
        assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("No such asset.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aProgressDialogShownAgainWithNothingToAskSaysSo() throws Exception {
        Activity screen = host.open("Sonatas").get();
        // As Android shows again the dialog a recreated screen had showing.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
