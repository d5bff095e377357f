/*
 * Launches one screen the way a user would and saves a picture of it, under Robolectric with
 * native graphics so drawing produces real pixels. It reads the screen name from the system
 * property, looks up that screen's title string, and opens the launcher row with that title
 * through ScreenHost. It then prints the track rows and renders the decor view into a PNG.
 */
package com.elravia.new_music_Lalgerino2019;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host: run by the README's start command, not by the
 * test suite. Opens the screen named by -Dscreen (Audio571668 when none is given) from the
 * launcher, prints what it shows and saves the window as target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no -Dscreen given, the name falls back to Audio571668, so the title resource looked
        // up is Audio571668_activity_title.
        String name = System.getProperty("screen", "Audio571668");
        ScreenHost host = new ScreenHost();
        System.out.println("Launcher: " + host.launcherRows());
        Activity activity = host.launcher.get();
        // The title is resolved by resource name, so a screen name without a matching
        // "<name>_activity_title" string gets identifier 0, and getString then throws.
        String title = activity.getString(activity.getResources().getIdentifier(
                name + "_activity_title", "string", activity.getPackageName()));
        Activity screen = host.open(title).get();
        System.out.println("Screen: " + screen.getTitle());
        for (String row : ScreenHost.trackRows(screen)) {
            System.out.println("  " + row);
        }
        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        String file = "target/" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
