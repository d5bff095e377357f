/*
 * Runs once per screen listed by ScreenHost.screens(), each run named by the screen's class name.
 * Each run checks that the screen's launcher row opens that screen with the row's title and the
 * four expected track rows in order.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class LauncherTest {
    private final int row;
    private final String screenName;

    public LauncherTest(int row, String screenName) {
        this.row = row;
        this.screenName = screenName;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // Each entry is {row, screenName}, in the same order as the constructor's parameters.
        return ScreenHost.screens();
    }

    @Test
    public void launcherOpensTheScreenWithTheTracksOfItsArraysExpanded() {
        ScreenHost host = new ScreenHost();
        String title = host.launcherRows().get(row);
        Activity screen = host.open(row).get();

        // Each title must appear in exactly one launcher row, so the row looked up by its title is
        // the one tested.
        assertEquals("a row of its own", 1, Collections.frequency(host.launcherRows(), title));
        assertEquals(screenName, screen.getClass().getSimpleName());
        assertEquals(title, screen.getTitle().toString());
        assertEquals(Arrays.asList("Low Tone", "High Tone", "Low Tone Again", "High Tone Again"),
                ScreenHost.trackRows(screen));
    }
}
