/*
 * Walks the files directly inside the cache's directory and adds up the subclass's sizeOf for
 * each. It records each file's last-modified time and then stores the sum in totalSize. If
 * listFiles returns null, neither the total nor any time is recorded.
 */
package app.cache;

import java.io.File;

public final class CacheScanTask implements Runnable {

    public final FileCache cache;

    public CacheScanTask(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        final FileCache cache = this.cache;
        final File baseDir = (File) cache.handle;
        int totalSize = 0;
        final File[] files = baseDir.listFiles();
        if (null != files) {
            for (File file : files) {
                final int size = cache.sizeOf(file);
                totalSize += size;
                cache.modifiedTimes.put(file, file.lastModified());
            }
            cache.totalSize.set(totalSize);
        }
    }
}
