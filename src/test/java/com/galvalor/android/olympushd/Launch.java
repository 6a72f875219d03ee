/*
 * Follows the app from the launcher activity that its manifest names to whichever activity ends up
 * on top, then renders that window to a PNG. It asserts nothing; its results are the printed class
 * name and the image.
 */
package com.galvalor.android.olympushd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvalor.android.ohdlibrary.Host;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: runs the launcher activity as Android would,
 * builds each activity the app then starts, and saves the screen on top to target/launch.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent and its class name come from the manifest, so this keeps working if
        // the launcher activity is renamed.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Fifty passes, each sleeping 20 ms after Host.idle, give background work at least a
        // second. Each pass follows at most one newly started activity.
        for (int settle = 0; settle < 50; settle++) {
            Host.idle();
            if (shadowOf(top).peekNextStartedActivity() != null) {
                top = Host.next(top);
            }
            Thread.sleep(20);
        }

        View screen = top.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode is what makes
        // the draw below produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + top.getClass().getSimpleName() + " (target/launch.png)");
    }
}
