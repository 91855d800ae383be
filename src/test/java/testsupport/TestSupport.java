/*
 * Test helpers for app code that answers on other threads and posts its results to the main
 * looper. waitUntil alternates running due main-looper tasks with short real sleeps, and
 * waitForToast and waitForPhoto build on it.
 */
package testsupport;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: fresh stub server data, and waiting for answers that arrive on other
 * threads and come back through the main looper.
 */
public class TestSupport {

    /** The stub server with its seed data again. */
    public static StubServer freshServer() {
        return StubServer.fresh();
    }

    /** Runs the main looper until condition holds (10 s at the most). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, taken once before the first round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks already due on the main looper, so answers posted by other threads
            // reach the views before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping gives other threads time to post; with 10 ms rounds the 10 s limit
                // allows roughly a thousand checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast and returns its text. */
    public static String waitForToast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // A toast shown earlier in the same test already satisfies the wait, so this returns the
        // latest toast, not necessarily a new one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper, including delayed tasks and animations, for ms. */
    public static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due meanwhile, unlike
        // waitUntil's idle, which only runs tasks due now.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static String text(TextView view) {
        return view.getText().toString();
    }

    /** Waits until the image view shows a picture of this colour (the stub's photos are one colour each). */
    public static void waitForPhoto(ImageView view, int colour) {
        waitUntil(() -> {
            idleFor(250); // Picasso hands the loaded pictures on in timed batches
            Drawable shown = view.getDrawable();
            // Samples only the pixel at (1, 1), which is enough because each stub photo is a
            // single colour; any other drawable keeps the wait going.
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getPixel(1, 1) == colour;
        });
    }
}
