package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: starts the app from the launcher the manifest
 * names, hands AudioService's real binder to bindService, and taps a screen's row.
 */
final class ScreenHost {
    final AudioService audioService;
    final ActivityController<? extends Activity> launcher;

    ScreenHost() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                audioService.onBind(null));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launcher = Robolectric.buildActivity(launcherClass(launch), launch).setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    ListView launcherList() {
        return (ListView) ((android.view.ViewGroup) launcher.get()
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    List<String> launcherRows() {
        ListView list = launcherList();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /**
     * Taps the launcher's row of the screen with this title and starts the activity it asks for.
     */
    <T extends Activity> ActivityController<T> open(String title) {
        ListView list = launcherList();
        int row = launcherRows().indexOf(title);
        if (row < 0) {
            throw new IllegalArgumentException("No launcher row " + title);
        }
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) launcherClass(started);
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Delivers the intents the app started to the real AudioService, as Android would, and runs
     * what they posted.
     */
    void deliverStartedServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audioService.onStartCommand(intent, 0, 0);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Tells the media player stand-in that every track lasts durationMs.
     */
    static void tracksLast(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            }
        });
    }

    static List<String> trackRows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); ++i) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }
}
