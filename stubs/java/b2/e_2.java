// Stands in for the image loader's ImageLoaderConfiguration (Universal Image Loader 1.8.6, renamed
// b2.e_2 by R8), built from its Builder (e_2.a_2) once FaqContentFragment has filled the builder's
// defaults. Besides the builder's values it keeps the reserve disc cache: FileSizeCache in
// "uil-images" under the app's cache directory, used when the disc cache's directory can't be made.
package b2;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;

import app.cache.limit.FileSizeCache;
import app.cache2.BitmapCache;
import app.data2.BarcodeBuilder;
import util.ValueFormatter;

public final class e_2 {
    /** Task executors for images to download and for images in the disc cache. */
    public final ExecutorService a, b;
    /** Whether the executors were given to the builder rather than made by it. */
    public final boolean c, d;
    /** Pool size and thread priority of the executors the loader makes. */
    public final int e, f;
    /** Memory cache. */
    public final BitmapCache g;
    /** Disc cache; its handle is the cache directory. */
    public final BarcodeBuilder h;
    public final g2.a_2 i;
    public final e2.a_2 j;
    /** Options for a display call given none. */
    public final c k;
    /** Reserve disc cache. */
    public final FileSizeCache l;

    public e_2(a_2 builder) {
        this.a = builder.b;
        this.b = builder.c;
        this.c = builder.d;
        this.d = builder.e;
        this.e = builder.f;
        this.f = builder.g;
        this.g = builder.j;
        this.h = builder.k;
        this.i = builder.m;
        this.j = builder.n;
        this.k = builder.o;
        this.l = new FileSizeCache(new File(builder.a.getCacheDir(), "uil-images"));
    }

    // The configuration's Builder; FaqContentFragment sets every field.
    public static final class a_2 {
        public final Context a;
        public ExecutorService b, c;
        public boolean d, e;
        public int f, g;
        public boolean h;
        public int i;
        public BitmapCache j;
        public BarcodeBuilder k;
        public ValueFormatter l;
        public g2.a_2 m;
        public e2.a_2 n;
        public c o;

        public a_2(Context context) {
            this.a = context;
        }
    }
}
