/*
 * Exercises four small library helpers under Robolectric. They are clipboard copying, the text of
 * an image size after rotation, full skipping over a stream that skips nothing, and posting work
 * to the main looper from another thread.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import app.clipboard.ClipboardUtil;
import app.imageio.ImageSize;
import app.imageio.SkipFullyInputStream;
import app.tasks.UiThread;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs of the library code that stands on its own: J35 (image sizes, skipping), J37 (main thread), J38 (clipboard). */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardUtil.copyToClipboard("120/80 mmHg", context);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("120/80 mmHg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A null text is expected to leave the earlier clip in place rather than clear it.
        ClipboardUtil.copyToClipboard(null, context);
        assertEquals("120/80 mmHg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void imageSizeSwapsSidesWhenRotated() {
        // An image of 640 by 480 turned 90 degrees reads as 480x640, while one turned 180 degrees
        // keeps its sides.
        assertEquals("480x640", new ImageSize(640, 480, 90).toString());
        assertEquals("640x480", new ImageSize(640, 480, 180).toString());
    }

    @Test
    public void skipFullyKeepsSkippingUntilDoneOrEnd() throws IOException {
        // A stream whose skip never moves: only reads get past its bytes.
        InputStream lazy = new FilterInputStream(new ByteArrayInputStream(new byte[10])) {
            @Override public long skip(long n) { return 0; }
        };
        SkipFullyInputStream in = new SkipFullyInputStream(lazy);
        // The wrapped skip returns 0, so these 4 bytes can only be passed by reading. Next, 100
        // asks for more than the 6 bytes left and gets 6, and at the end a skip gets 0.
        assertEquals(4, in.skip(4));
        assertEquals(6, in.skip(100));
        assertEquals(0, in.skip(5));
    }

    @Test
    public void mainExecutorRunsOnTheMainLooper() throws InterruptedException {
        AtomicBoolean onMain = new AtomicBoolean();
        Thread worker = new Thread(() -> UiThread.mainExecutor.execute(
                () -> onMain.set(Looper.myLooper() == Looper.getMainLooper())));
        worker.start();
        // join makes sure the task has been posted before the checks run. The task stays unrun
        // until the paused main looper is idled.
        worker.join();
        assertFalse(onMain.get());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain.get());
    }
}
