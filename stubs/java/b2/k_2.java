// Stands in for the image loader's LoadAndDisplayImageTask (Universal Image Loader 1.8.6, renamed
// b2.k_2 by R8). Under the URI's lock it takes the bitmap from the memory cache, or else has the
// downloader (g2.a_2) copy the image into the disc cache (when the options keep it there) and the
// decoder (e2.a_2) decode it to the target size, and puts it in the memory cache (when the options
// say so). The display is posted to the handler; it is skipped when the view has been asked for
// another image since.
package b2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.ValueFormatter;

public final class k_2 implements Runnable {
    public final g_2 a;
    public final h_2 b;
    public final Handler c;

    public k_2(g_2 engine, h_2 info, Handler handler) {
        this.a = engine;
        this.b = info;
        this.c = handler;
    }

    // Whether the view now waits for another key than this task's.
    public final boolean d() {
        return !this.b.d.equals(this.a.e.get(Integer.valueOf(this.b.b.hashCode())));
    }

    @Override
    public void run() {
        final h_2 info = this.b;
        e_2 configuration = this.a.a;
        Bitmap loaded;
        info.g.lock();
        try {
            if (d()) {
                return;
            }
            loaded = (Bitmap) configuration.g.get(info.d);
            if (loaded == null) {
                try {
                    loaded = load(configuration, info);
                } catch (IOException e) {
                    // The failure is only logged here; the library also reports it to the loading
                    // listener.
                    ValueFormatter.e0(6, e, e.toString());
                    return;
                }
                if (loaded == null) {
                    return;
                }
                if (info.e.e) {
                    configuration.g.put(info.d, loaded);
                }
            }
        } finally {
            info.g.unlock();
        }
        final Bitmap bitmap = loaded;
        this.c.post(new Runnable() {
            @Override
            public void run() {
                if (!d()) {
                    ImageView imageView = info.b;
                    // Set on the view directly here; the library shows the bitmap through the
                    // options' displayer and then tells the listener the load completed.
                    imageView.setImageBitmap(bitmap);
                    a.e.remove(Integer.valueOf(imageView.hashCode()));
                }
            }
        });
    }

    // Decodes the image from its disc cache file, copying it there first when the options keep it
    // on disc, or else straight from its URI.
    public static Bitmap load(e_2 configuration, h_2 info) throws IOException {
        String uri = info.a;
        File file = configuration.h.cacheFile(uri);
        File dir = file.getParentFile();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            file = configuration.l.cacheFile(uri);
            dir = file.getParentFile();
            dir.mkdirs();
        }
        String source = uri;
        if (file.exists()) {
            source = ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath());
        } else if (info.e.f) {
            InputStream in = configuration.i.getStream(uri, null);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                IoUtils.copyStream(in, out);
            } finally {
                IoUtils.closeSilently(out);
                IoUtils.closeSilently(in);
            }
            source = ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath());
        }
        ImageSize targetSize = new ImageSize(info.c.width, info.c.height);
        // Decoded with simple default options here; the library decodes with the task's own
        // display options.
        return configuration.j.decode(new ImageDecodingInfo(info.d, source, targetSize, ViewScaleType.fromImageView(info.b), configuration.i, DisplayImageOptions.createSimple()));
    }
}
