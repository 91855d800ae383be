/*
 * Runs the app's first screen against fresh stub data under Robolectric and dumps what it shows.
 * It starts MainActivity and idles the main looper until the log-in button or the retry button
 * exists, or until 15 seconds pass. If the window has no size it is laid out, and then every
 * visible non-empty text is printed depth first. Last, the window is drawn into a bitmap and
 * written as a PNG.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.app.activities.MainActivity;
import com.ezhavamangalyam.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (no test): the stub server, then MainActivity under Robolectric as the app opens it.
 * Prints the texts the screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The deadline is 15000 ms from now, and if neither button appears by then the screen is
        // captured as it is.
        long end = System.currentTimeMillis() + 15000;
        while (activity.findViewById(R.id.buttonLogInNav) == null && activity.findViewById(R.id.buttonRetry) == null
                && System.currentTimeMillis() < end) {
            // Idling runs the work queued on the main thread, and the short sleep gives other
            // threads time to post their results before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has width 0, and createBitmap rejects a zero size.
        // So it is measured at exactly 1080 by 1920 pixels and laid out at that size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        System.out.println("=== The screen shows:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // The target folder is created if it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so texts inside
        // invisible containers are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in index order, so texts print depth first in the order of the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
