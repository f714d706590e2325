/*
 * Follows the real launch path. A plain host activity gives a context to look up the app's
 * launcher Intent. The splash is built from that Intent, 800 ms of looper time passes, and the
 * activity the splash then started is built too. show builds any activity from its Intent, settles
 * the looper and writes a PNG of its window.
 */
package com.obriro.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test): launches the app as a phone's launcher does, lets the splash delay pass,
 * prints the screen it opened and saves a screenshot of each screen under target/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity context = Robolectric.setupActivity(Activity.class);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = show(launch, "target/start-1.png");

        // If the splash started nothing within the 800 ms, next is null and getComponent throws.
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Opened: " + next.getComponent().getClassName());
        show(next, "target/start-2.png");
    }

    private static Activity show(Intent intent, String png) throws Exception {
        // The class is loaded by the name in the Intent's component, so only explicit Intents to
        // Activity subclasses work; asSubclass throws ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + type.getSimpleName() + " -> " + png);
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing it captures the whole
        // window; GraphicsMode NATIVE is what makes these real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(png))) {
            // The quality 100 has no effect for lossless PNG. The path is relative to the working
            // directory, and FileOutputStream throws if target/ does not exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}
