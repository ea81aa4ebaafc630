/*
 * Base for all app tests: each runs under Robolectric with the stub server started first.
 * Background requests finish on their own threads while their callbacks wait on the main looper.
 * Tests therefore advance with waitUntil, which idles that looper, and with frames, which also
 * moves the looper's clock.
 */
package ir.pellafen.del;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric against the API server replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A subclass override of this method runs in its place, as the offline test does to stop the
     * server.
     */
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper, while the app's requests finish on their threads, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Allows fifteen seconds of wall time before the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs whatever the background work has posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the request threads time without busy-waiting; a condition met on the
                // third check takes about 60 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs the callbacks queued together with the one that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        // Looking up from the decor view finds views anywhere in the window.
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Moves the main looper's clock on in frame steps and draws the screen each frame, so layouts,
     * view animations, scrolls, the drawer's slide and delayed posts run.
     */
    static void frames(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a nonzero size, because createBitmap rejects zero
        // dimensions.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Each frame is 16 ms, so 500 ms gives 32 frames (t = 0 to 496).
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
