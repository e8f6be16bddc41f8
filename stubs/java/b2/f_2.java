// Stands in for the image loader's ImageLoaderEngine.submit runnable (Universal Image Loader 1.8.6,
// renamed b2.f_2 by R8): a task whose image is in the disc cache goes to the executor for cached
// images, any other to the one for downloads; executors that were shut down are made again first.
package b2;

public final class f_2 implements Runnable {
    public final g_2 a;
    public final k_2 b;

    public f_2(g_2 engine, k_2 task) {
        this.a = engine;
        this.b = task;
    }

    @Override
    public void run() {
        g_2 engine = this.a;
        e_2 configuration = engine.a;
        boolean cached = configuration.h.cacheFile(this.b.b.a).exists();
        if (!configuration.c && engine.b.isShutdown()) {
            // Remade here always in first in, first out order; the library remakes a shut down
            // executor with the configuration's queue order.
            engine.b = a_2.a(configuration.e, configuration.f, 1);
        }
        if (!configuration.d && engine.c.isShutdown()) {
            engine.c = a_2.a(configuration.e, configuration.f, 1);
        }
        if (cached) {
            engine.c.execute(this.b);
        } else {
            engine.b.execute(this.b);
        }
    }
}
