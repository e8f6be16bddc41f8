// Stands in for the image loader's helpers that R8 merged into one class (reached as k2.a_2,
// format.ValueFormatter and util.ValueFormatter): the log call, the cache directory, the gate of the
// FAQ search, and the instances picked by the constructor's int: 4 is the disc cache's file-name
// generator (a URI's file is named by its hash code, which BarcodeBuilder.cacheFile computes
// inline); the loader's empty loading listener, whose callbacks do nothing, is another.
package util;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public final class ValueFormatter {
    public final int kind;

    public ValueFormatter(int kind) {
        this.kind = kind;
    }

    // Writes msg to the log under the image loader's tag at the given priority (5 is WARN).
    public static void e0(int priority, Throwable t, String msg) {
        // t is ignored, where the library's log call appends its stack trace to msg.
        Log.println(priority, ImageLoader.TAG, msg);
    }

    // The cache directory: the external app cache when mounted and writable, else the app's own.
    public static File P(Context context) {
        return StorageUtils.getCacheDirectory(context);
    }

    // True while there is a context to search in.
    public static boolean c0(Context context) {
        return context != null;
    }
}
