package com.elravia.new_music_Lalgerino2019;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheScreenWithTheTracksOfItsArraysExpanded() {
        ScreenHost host = new ScreenHost();
        Audio571668 screen = host.<Audio571668>open("Tones").get();

        assertEquals("Tones", screen.getTitle().toString());
        assertEquals(Arrays.asList("Low Tone", "High Tone", "Low Tone Again", "High Tone Again"),
                ScreenHost.trackRows(screen));
    }
}
