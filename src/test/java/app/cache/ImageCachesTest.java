/*
 * Checks two caches. One is FileSizeCache, which scans a directory on its own thread to total its
 * files. The other is RecordManager, used as a memory cache whose keys are a URI plus a size.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import app.cache.limit.FileSizeCache;
import app.data.RecordManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.ValueFormatter;

/** J35: the disc caches count their files by size or by number; the fuzzy-key memory cache keeps one size per URI. */
@RunWith(RobolectricTestRunner.class)
public class ImageCachesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void discCacheCountsItsFilesBySizeOrByNumber() throws Exception {
        // Three files of 100, 250 and 50 bytes, so a count by size gives 400 and a count by files
        // gives 3.
        File dir = folder.newFolder();
        write(new File(dir, "a"), 100);
        write(new File(dir, "b"), 250);
        write(new File(dir, "c"), 50);

        // The first scan starts once the constructor has set the mode; a later scan agrees.
        FileSizeCache bySize = new FileSizeCache(dir);
        assertEquals(400, scannedTotal(bySize));
        // Running a scan again on this thread must leave the total at 400, not add to it.
        new CacheScanTask(bySize).run();
        assertEquals(400, bySize.totalSize.get());
        assertEquals(3, scannedTotal(new FileSizeCache(dir, new ValueFormatter(4), 0)));
    }

    @Test
    public void fuzzyKeyCacheKeepsOneSizePerUri() {
        // Keys end in _WIDTHxHEIGHT. Adding h001 at 20x20 must drop its 10x10 entry while h002
        // stays, leaving two keys.
        RecordManager cache = new RecordManager(new a2.a_2(1 << 20), new c2.d_2(), 10);
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Bitmap other = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        cache.put("assets://h001_pic.jpg_10x10", small);
        cache.put("assets://h002_pic.jpg_10x10", other);
        cache.put("assets://h001_pic.jpg_20x20", large);

        assertNull(cache.get("assets://h001_pic.jpg_10x10"));
        assertSame(large, cache.get("assets://h001_pic.jpg_20x20"));
        assertSame(other, cache.get("assets://h002_pic.jpg_10x10"));
        assertEquals(2, cache.keys().size());
    }

    private static void write(File file, int length) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds length zero bytes, since only its size matters.
            out.write(new byte[length]);
        }
    }

    // The scan runs on its own thread and sets the total once it is done.
    private static int scannedTotal(FileCache cache) throws InterruptedException {
        // Polls up to 200 times at 10 ms each, about 2 s, while the total is still 0. A scan that
        // never finishes shows up as a total of 0 in the assert.
        for (int i = 0; i < 200 && cache.totalSize.get() == 0; i++) {
            Thread.sleep(10);
        }
        return cache.totalSize.get();
    }
}
