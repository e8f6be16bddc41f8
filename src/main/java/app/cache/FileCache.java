package app.cache;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.data2.BarcodeBuilder;

import util.ValueFormatter;

/**
 * A file based cache that tracks the total size and the last modified time of its files.
 */
public abstract class FileCache extends BarcodeBuilder {

    public final AtomicInteger totalSize;

    public final Map<File, Long> modifiedTimes;

    public FileCache(final File directory, final ValueFormatter fileNameGenerator) {
        super(directory, fileNameGenerator);

        this.totalSize = new AtomicInteger();
        // Synchronized because the scan thread and callers of cacheFile both write to it.
        this.modifiedTimes = Collections.synchronizedMap(new HashMap<File, Long>());
        // The scan of the existing files (CacheScanTask) calls the subclass's sizeOf, so the
        // subclass starts it once its own fields are set.
    }

    /**
     * Returns the size counted for the given file.
     */
    public abstract int sizeOf(File file);

    @Override
    public final File cacheFile(String key) {
        final File file = super.cacheFile(key);
        // The same timestamp goes to the file and the map, so the two agree.
        final Long now = System.currentTimeMillis();

        file.setLastModified(now);
        modifiedTimes.put(file, now);

        return file;
    }
}
