// Stands in for the image loader's ImageLoadingInfo (Universal Image Loader 1.8.6, renamed b2.h_2
// by R8): what one display call asks for.
package b2;

import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

import app.imageio.ImageSize;
import util.ValueFormatter;

public final class h_2 {
    public final String a;
    public final ImageView b;
    public final ImageSize c;
    /** Memory cache key: the URI, "_" and the target size. */
    public final String d;
    public final c e;
    public final ValueFormatter f;
    /** Lock of the URI. */
    public final ReentrantLock g;

    public h_2(String uri, ImageView imageView, ImageSize targetSize, String memoryCacheKey, c options, ValueFormatter listener, ReentrantLock lock) {
        this.a = uri;
        this.b = imageView;
        this.c = targetSize;
        this.d = memoryCacheKey;
        this.e = options;
        this.f = listener;
        this.g = lock;
    }
}
