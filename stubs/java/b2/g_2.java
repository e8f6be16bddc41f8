// Stands in for the image loader's ImageLoaderEngine (Universal Image Loader 1.8.6, renamed b2.g_2
// by R8): the executors, the cache key last asked for each view (by the view's hash code) and one
// lock per URI. FaqContentFragment holds the inlined stop, getLockForUri and submit.
package b2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public final class g_2 {
    public final e_2 a;
    /** Executors for images to download and for images in the disc cache. */
    public ExecutorService b, c;
    /** Hands each task to one of the two executors. */
    public final Executor d = Executors.newCachedThreadPool();
    public final Map<Integer, String> e = Collections.synchronizedMap(new HashMap<Integer, String>());
    public final WeakHashMap<String, ReentrantLock> f = new WeakHashMap<String, ReentrantLock>();

    public g_2(e_2 configuration) {
        this.a = configuration;
        this.b = configuration.a;
        this.c = configuration.b;
    }
}
