package app.cache.limit;

import java.io.File;

import app.cache.CacheScanTask;
import app.cache.FileCache;

import util.ValueFormatter;

/**
 * A file cache sized either by the number of files (mode 0) or by their length in bytes.
 */
public final class FileSizeCache extends FileCache {

    public int mode;

    public FileSizeCache(final File directory, final ValueFormatter fileNameGenerator, final int mode) {
        super(directory, fileNameGenerator);
        this.mode = mode;
        // scan the existing files in the background, now that sizeOf can read the mode
        new Thread(new CacheScanTask(this)).start();
    }

    public FileSizeCache(final File directory) {
        // By default the cache is sized in bytes (mode 1).
        this(directory, new ValueFormatter(4), 1);
    }

    @Override
    public int sizeOf(File file) {
        final int units;

        // Every mode other than 0 counts bytes.
        switch (mode) {
            case 0:
                units = 1;
                break;
            default:
                // File.length() gives 0 for a missing file. The cast wraps for files of 2 GiB or
                // more.
                units = (int) file.length();
                break;
        }

        return units;
    }
}
