// Stands in for the image loader's ImageLoader (Universal Image Loader 1.8.6, renamed b2.d_2 by
// R8): the shared instance, its configuration and engine, and the listener that displayImage passes
// when it is given none. FaqContentFragment holds the inlined getInstance, init and displayImage.
package b2;

import util.ValueFormatter;

public final class d_2 {
    /** The shared instance; created under the class lock. */
    public static volatile d_2 d;

    /** Configuration; null until the first init. */
    public e_2 a;
    /** Engine that runs the loading tasks. */
    public g_2 b;
    /** Loading listener whose callbacks do nothing. */
    public final ValueFormatter c = new ValueFormatter(0);
}
