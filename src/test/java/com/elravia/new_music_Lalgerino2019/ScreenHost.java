/*
 * Sets up and drives the app for the tests. Each new instance clears static state, creates the
 * real AudioService, registers its binder for bindService, and then launches the launcher activity
 * from the package's launch intent. A screen opens by clicking a launcher row and building the
 * activity that click started. Robolectric does not run started services, so
 * deliverStartedServices drains them and hands each to an instance kept by class name, recording
 * actions and intents in order. Static helpers list the screens for parameterized runs, fix track
 * durations and read a screen's rows.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: a device with storage mounted; starts the app
 * from the launcher the manifest names, hands AudioService's real binder to bindService, and
 * delivers what the app starts to the real services.
 */
final class ScreenHost {
    /**
     * Created before the launcher, and kept in services too, so intents for AudioService reach the
     * same instance the screens bind to.
     */
    final AudioService audioService;
    final ActivityController<? extends Activity> launcher;
    /**
     * One instance per service class name, created on demand by service().
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * The actions of the intents delivered to services, in order.
     */
    final List<String> delivered = new ArrayList<String>();
    /**
     * The intents delivered to services, in order.
     */
    final List<Intent> deliveredIntents = new ArrayList<Intent>();

    /**
     * The screens of the launcher, by row: its index and the screen's class name, for the tests
     * that run over every screen.
     */
    static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Tests pass this index to open(row), so SCREENS is relied on to match the launcher list's
        // row order.
        for (int row = 0; row < LauncherActivity.SCREENS.length; ++row) {
            screens.add(new Object[]{row, LauncherActivity.SCREENS[row].getSimpleName()});
        }
        return screens;
    }

    ScreenHost() {
        // Runs before anything is created, so nothing built by this host sees state left by an
        // earlier test.
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        // Any bindService call for AudioService then receives this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                audioService.onBind(null));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the launcher through create, start and resume, so its list exists for
        // open().
        launcher = Robolectric.buildActivity(launcherClass(launch), launch).setup();
    }

    /**
     * Robolectric keeps the app's classes loaded from test to test; a new process starts with
     * no static state left by an earlier one.
     */
    private static void freshProcess() {
        try {
            // Clearing the singleton makes the next getInstance build a new manager, without
            // receivers registered by earlier tests' activities.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        forgetPlaylists();
    }

    /**
     * What a new process would have: the playlist managers hold no playlist in memory.
     */
    static void forgetPlaylists() {
        for (Class<?> screen : LauncherActivity.SCREENS) {
            try {
                // Each screen is expected to have a <screen>_PlaylistManager class; a missing one
                // ends in IllegalStateException.
                for (Field field : Class.forName(screen.getName() + "_PlaylistManager").getDeclaredFields()) {
                    // Only static fields declared exactly as Playlist are cleared.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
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
        // The launcher's content root is expected to hold its ListView as the first child.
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
        // indexOf gives -1 for an unknown title, which is turned into an IllegalArgumentException.
        int row = launcherRows().indexOf(title);
        if (row < 0) {
            throw new IllegalArgumentException("No launcher row " + title);
        }
        return open(row);
    }

    /**
     * Taps this row of the launcher and starts the activity it asks for.
     */
    <T extends Activity> ActivityController<T> open(int row) {
        ListView list = launcherList();
        // The item click makes the launcher start an activity; its intent is read back from the
        // launcher's shadow.
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) launcherClass(started);
        // Built with the started intent, so the screen receives the launcher's extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        // Delivers the jobs the new screen started while being set up.
        deliverStartedServices();
        return controller;
    }

    /**
     * Delivers the intents the app started to the real services, as Android would, and runs
     * what they posted: an IntentService handles each intent on its worker thread, played here
     * by the test's thread.
     */
    void deliverStartedServices() {
        // Idles first so work posted on the main looper has started its services before draining.
        ShadowLooper.idleMainLooper();
        // The queue is read again on each round, so services started during a delivery are
        // delivered in the same call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            delivered.add(intent.getAction());
            deliveredIntents.add(intent);
            deliver(intent);
        }
    }

    /**
     * Hands one intent to its service and runs what it posted.
     */
    void deliver(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService) {
            try {
                // The method is looked up on IntentService and invoked on the instance, so the
                // subclass's override runs on the test thread instead of a worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Other services get onStartCommand with flags 0 and start id 0.
            service.onStartCommand(intent, 0, 0);
        }
        // Runs anything the service posted before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The running instance of a service, created on its first intent.
     */
    @SuppressWarnings("unchecked")
    Service service(String className) {
        // AudioService is already in the map, so only other services are created here.
        if (!services.containsKey(className)) {
            try {
                services.put(className, Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className)).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(className);
    }

    /**
     * Tells the media player stand-in that every track lasts durationMs.
     */
    static void tracksLast(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports durationMs and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            }
        });
    }

    /**
     * The titles of the screen's rows, as its adapter draws them.
     */
    static List<String> trackRows(Activity screen) {
        // Titles are taken from the adapter's items rather than from views, so rows not yet laid
        // out are included.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            rows.add(((AudioItem) adapter.getItem(i)).title);
        }
        return rows;
    }
}
