/*
 * Runs the app against a local backend on port 8787 and reports what the first screen shows. It
 * builds and resumes the activity, then keeps running the main looper until the queued network
 * requests finish. It then counts the start-up data held in Global, walks the view tree for
 * visible texts, and draws the window into a bitmap. The server is stopped in a finally block, so
 * a failing step still frees the port.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;

/**
 * The app's start command (see README): starts the backend stand-in, opens SplashActivity through MainApplication
 * under Robolectric as a user would, waits for its prefetches, prints the texts on the screen and saves a
 * screenshot to target/start-screen.png. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(8787);
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            long end = System.currentTimeMillis() + 10000;
            // The do-while sleeps and idles at least once before the counter is read. The loop
            // ends when NetworkQueueHandler's counter reaches zero or 10 seconds have passed,
            // whichever comes first.
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } while (NetworkQueueHandler.getRequestCounter() > 0 && System.currentTimeMillis() < end);
            Global global = Global.getInstance();
            System.out.println("Start-up data from the backend: " + global.goalOptions.size() + " goals, "
                    + global.challengeOptions.size() + " challenges, " + global.countries.size() + " countries, "
                    + global.woFrequency.size() + " workout days");
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // EXACTLY specs force the decor view to 480x800, the size of the bitmap it is drawn
            // into, so the drawing fills it; NATIVE graphics mode makes draw render real pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk: a view that isn't VISIBLE is skipped together with its whole subtree, so
     * texts in hidden containers aren't printed. Empty TextViews, buttons included since they
     * extend TextView, print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
