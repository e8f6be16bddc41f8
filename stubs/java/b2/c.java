// Stands in for the image loader's DisplayImageOptions (Universal Image Loader 1.8.6, renamed b2.c
// by R8), built from its Builder (c.a_2): no stub image and no image for an empty URI (0), the view
// not reset before loading, the display posted on the calling thread's Handler (null), and the
// cache flags the builder sets.
package b2;

import android.os.Handler;

public final class c {
    /** Image shown while loading; 0 for none. */
    public int a;
    /** Image shown for an empty URI; 0 for none. */
    public int b;
    /** Whether the view is cleared before loading. */
    public boolean d;
    /** Whether the loaded bitmap goes into the memory cache. */
    public final boolean e;
    /** Whether the image is kept in the disc cache. */
    public final boolean f;
    /** Handler the display is posted to; null for the calling thread's. */
    public Handler l;

    /**
     * Takes only the two cache flags from the builder; the library's constructor copies every
     * builder setting.
     */
    public c(a_2 builder) {
        this.e = builder.e;
        this.f = builder.f;
    }

    public static final class a_2 {
        public boolean e, f;
    }
}
